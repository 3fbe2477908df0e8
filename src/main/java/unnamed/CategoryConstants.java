/*
 * The two built-in categories with fixed ids; LocalContextStore.init inserts those in PROTECTED
 * under these ids.
 */
package unnamed;

import com.securitycoverage.model.Category;

import java.util.List;

public final class CategoryConstants {
	private CategoryConstants() {
	}
	
	public static final class SYSTEM {
		public static final Category GENERAL = new Category(1, "standard_general");
		public static final Category DOCUMENTS = new Category(2, "standard_documents");
		/** The categories that are never removed. */
		public static final List<Category> PROTECTED = List.of(GENERAL, DOCUMENTS);
	}
}
