package unnamed;

/**
 * The query of the categories selected in a 2015 or 2016 client's backup database.
 */
public class QueryOptions {
	public String build() {
		return "select category_id, category_definition_file from categories where is_selected = 1";
	}
}
