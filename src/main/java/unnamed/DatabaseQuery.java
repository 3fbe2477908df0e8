/*
 * Runs one select through a Database and keeps each result row as a map from column label to the
 * value read as a string.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DatabaseQuery {
	private final Database database;
	private final String sql;
	private final List<String> params;
	private final List<HashMap<String, String>> rows = new ArrayList<>();
	
	public DatabaseQuery(Database database, String sql, List<String> params) {
		this.database = database;
		this.sql = sql;
		this.params = params;
	}
	
	public DatabaseQuery execute() throws SQLException {
		// Database.prepare supplies the statement, so the query shares that database's single
		// connection; statement and result set close on leaving the block, even on failure.
		try (PreparedStatement statement = database.prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
			ResultSetMetaData metaData = resultSet.getMetaData();
			
			while (resultSet.next()) {
				HashMap<String, String> row = new HashMap<>();
				
				for (int column = 1; column <= metaData.getColumnCount(); ++column) {
					// getString gives null for SQL NULL, and two columns with the same label leave
					// only the last value in the map.
					row.put(metaData.getColumnLabel(column), resultSet.getString(column));
				}
				
				rows.add(row);
			}
		}
		
		// Returns itself so a caller can write execute().getRows().
		return this;
	}
	
	/**
	 * @return one map a row, keyed by column label
	 */
	public List<HashMap<String, String>> getRows() {
		return rows;
	}
}
