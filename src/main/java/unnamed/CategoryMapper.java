package unnamed;

import com.securitycoverage.model.Category;

import java.util.HashMap;

/**
 * Maps the categories of an earlier client's backup database to this client's categories, by definition file.
 */
public final class CategoryMapper {
	private CategoryMapper() {
	}
	
	public static Category fromRow(HashMap<String, String> row) {
		return LocalContextStore.INSTANCE.findCategory(row.get("category_definition_file"));
	}
	
	public static int getIdForDefinition(String definitionFile) {
		return LocalContextStore.INSTANCE.findCategory(definitionFile).getId();
	}
}
