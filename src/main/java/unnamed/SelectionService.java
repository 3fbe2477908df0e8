/*
 * Writes the selection to LocalContextStore's database through DatabaseTransaction objects run by
 * execute, which logs an SQL failure and returns false instead of throwing. The clear methods wrap
 * a single statement the same way but drop that result. listChildren reads the disk and does no
 * database work.
 */
package unnamed;

import com.securitycoverage.model.Category;
import com.securitycoverage.model.LocalRoot;
import com.securitycoverage.model.ScanDomain;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The manual selection, the selected categories and the filters, stored in the LocalContextStore. The notify flag
 * says whether to tell a running backup; none runs while the client starts.
 */
public class SelectionService {
	private static final Logger LOGGER = LogManager.getLogger(SelectionService.class);
	
	public void clearManualSelection() {
		update("delete from manual_selection");
	}
	
	public void clearCategories() {
		update("update categories set is_selected = 0");
	}
	
	public void clearFilters() {
		update("delete from filters");
	}
	
	public boolean setManualSelection(ScanDomain scanDomain, boolean notify) {
		DatabaseTransaction transaction = new DatabaseTransaction("Set manual selection");
		// Each path becomes one insert in a single transaction; a path already in manual_selection
		// breaks its unique constraint and rolls back every insert, so replacing a selection needs
		// clearManualSelection first.
		scanDomain.getPaths().forEach(path -> transaction.add(() -> LocalContextStore.INSTANCE.getDatabase().execute("insert into manual_selection (path) values (?)", List.of(path))));
		return execute(transaction);
	}
	
	/**
	 * Selects exactly the given categories.
	 */
	public boolean setCategories(List<Category> categories, boolean notify) {
		DatabaseTransaction transaction = new DatabaseTransaction("Set categories");
		// Clearing every flag in the same transaction leaves exactly the given list selected, say
		// ids 1 and 5 and no others; on failure the rollback keeps the earlier selection.
		transaction.add(() -> LocalContextStore.INSTANCE.getDatabase().execute("update categories set is_selected = 0", null));
		categories.forEach(category -> transaction.add(() -> LocalContextStore.INSTANCE.getDatabase().execute("update categories set is_selected = 1 where category_id = ?", List.of(String.valueOf(category.getId())))));
		return execute(transaction);
	}
	
	public List<Category> getCategories() {
		return LocalContextStore.INSTANCE.getCategories();
	}
	
	/**
	 * @return the children of the root on disk that the scan domain admits
	 */
	public List<LocalRoot> listChildren(LocalRoot root, ScanDomain scanDomain) {
		try (Stream<Path> children = Files.list(root.getPath())) {
			// Sorting happens on the paths before wrapping, so children come in Path order, and
			// each new LocalRoot records root as its parent.
			return children.filter(scanDomain::admits).sorted().map(child -> new LocalRoot(root, child)).collect(Collectors.toList());
		} catch (IOException ex) {
			LOGGER.warn("Could not list the children of " + root.getPathString(), ex);
			return List.of();
		}
	}
	
	private void update(String sql) {
		// The SQL also serves as the transaction name in the failure log.
		DatabaseTransaction transaction = new DatabaseTransaction(sql);
		transaction.add(() -> LocalContextStore.INSTANCE.getDatabase().execute(sql, null));
		execute(transaction);
	}
	
	private boolean execute(DatabaseTransaction transaction) {
		try {
			LocalContextStore.INSTANCE.getDatabase().execute(transaction);
			return true;
		} catch (SQLException ex) {
			LOGGER.error("Could not store the selection: " + transaction.getName(), ex);
			return false;
		}
	}
}
