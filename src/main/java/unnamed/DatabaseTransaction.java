/*
 * Holds named operations in the order added; Database.execute runs them in that order and uses the
 * name only when logging a failure.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Operations that Database.execute runs in one transaction.
 */
public class DatabaseTransaction {
	private final String name;
	private final List<Operation> operations = new ArrayList<>();
	
	public DatabaseTransaction(String name) {
		this.name = name;
	}
	
	public void add(Operation operation) {
		operations.add(operation);
	}
	
	String getName() {
		return name;
	}
	
	List<Operation> getOperations() {
		return operations;
	}
	
	/**
	 * A thrown SQLException makes Database.execute roll back the whole transaction.
	 */
	public interface Operation {
		void run() throws SQLException;
	}
}
