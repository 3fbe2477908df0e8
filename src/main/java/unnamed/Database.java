/*
 * One lazily opened JDBC connection serves every statement, query and transaction on the instance,
 * and the synchronized methods lock on the instance. prepare is where SQL meets its parameters,
 * and DatabaseQuery goes through it too.
 */
package unnamed;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A SQLite database file. Connects on first use, and again after a disconnect.
 */
public class Database {
	private static final Logger LOGGER = LogManager.getLogger(Database.class);
	
	private final String name;
	private final File file;
	private Connection connection;
	
	public Database(String name, File file) {
		this.name = name;
		this.file = file;
	}
	
	public Database(String name, DatabaseType.Legacy legacyType) {
		this(name, legacyType.getFile());
	}
	
	/**
	 * The statement is closed after it runs; outside a transaction autocommit is on, so the change
	 * commits at once.
	 */
	public void execute(String sql, List<String> params) throws SQLException {
		try (PreparedStatement statement = prepare(sql, params)) {
			statement.execute();
		}
	}
	
	/**
	 * Runs all operations of the transaction in one transaction, rolled back when one fails.
	 */
	public synchronized void execute(DatabaseTransaction transaction) throws SQLException {
		Connection transactionConnection = connect();
		// Statements that operations run on this same Database join the transaction; the finally
		// block turns autocommit back on even after a rollback, so later single statements commit
		// on their own.
		transactionConnection.setAutoCommit(false);
		
		try {
			for (DatabaseTransaction.Operation operation : transaction.getOperations()) {
				operation.run();
			}
			
			transactionConnection.commit();
		} catch (Exception ex) {
			LOGGER.error("Transaction {} on {} failed, rolling back", transaction.getName(), name);
			transactionConnection.rollback();
			throw ex;
		} finally {
			transactionConnection.setAutoCommit(true);
		}
	}
	
	public synchronized void disconnect() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException ex) {
				LOGGER.warn("Could not disconnect from " + name, ex);
			}
			
			// Reset even when close fails, so the next call opens a fresh connection.
			connection = null;
		}
	}
	
	synchronized PreparedStatement prepare(String sql, List<String> params) throws SQLException {
		PreparedStatement statement = connect().prepareStatement(sql);
		
		// Parameters bind in order from index 1, all as strings, and a null list binds nothing;
		// for ["5", "x"] the first ? gets 5 and the second x.
		for (int index = 0; params != null && index < params.size(); ++index) {
			statement.setString(index + 1, params.get(index));
		}
		
		return statement;
	}
	
	private synchronized Connection connect() throws SQLException {
		if (connection == null) {
			LOGGER.trace("Connecting to {} at {}", name, file);
			connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
		}
		
		return connection;
	}
}
