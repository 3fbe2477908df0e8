/*
 * Runs the client's main class in a child JVM with its own home folder and checks what it leaves
 * behind: the exit status, its printed output, the settings file, the local SQLite store and the
 * calls printed by the director HTTP server process. Before each test, that server is started with
 * a temporary storage folder and its port is read from its output. Each test builds an earlier
 * installation under home/archive, then calls runProgram, and only then reads the results. The
 * 20141013 layout uses an HSQLDB database and text files. The 2015 and 2016 layouts use SQLite
 * databases with Base64 keys and values.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Starts the program as its users do, in a child JVM with its own home, against the director's stand-in.
 */
class UpdateMigratorTest {
	/**
	 * JUnit gives each test a fresh folder, so homes, storage and output files never carry over
	 * between tests.
	 */
	@TempDir
	Path temp;
	/**
	 * This folder is not created here; the program's main creates its subfolders.
	 */
	Path home;
	Path storage;
	Process director;
	/**
	 * Stays 0 if the server prints no port within the polling time; runProgram then passes port 0
	 * in the director URL.
	 */
	int directorPort;
	/**
	 * Set by runProgram; the assertions that follow it read this.
	 */
	String programOutput;
	
	@BeforeEach
	void startDirector() throws Exception {
		home = temp.resolve("home");
		storage = temp.resolve("storage");
		Files.createDirectories(storage);
		Path directorOutput = temp.resolve("director.out");
		// Runs the server's source file directly, resolved against the working directory, so tests
		// must start from the project root. Port "0" makes it take a free port.
		director = new ProcessBuilder(java(), "stubs/DirectorServer.java", "0", storage.toString())
				.redirectErrorStream(true).redirectOutput(directorOutput.toFile()).start();
		
		// Polls for at most 300 × 100 ms, that is 30 seconds.
		for (int attempt = 0; attempt < 300 && directorPort == 0; ++attempt) {
			Thread.sleep(100);
			String output = Files.readString(directorOutput);
			
			if (output.contains("listening on port ")) {
				// (?s) lets .* cross line breaks. For example, "DirectorServer listening on port
				// 51234\n" gives 51234.
				directorPort = Integer.parseInt(output.replaceAll("(?s).*listening on port (\\d+).*", "$1"));
			}
		}
	}
	
	@AfterEach
	void stopDirector() {
		// The server keeps its calls only in memory, so ending it leaves no state for the next
		// test.
		director.destroy();
	}
	
	@Test
	void withoutEarlierInstallationEndsAtOnce() throws Exception {
		assertEquals(0, runProgram());
		assertTrue(programOutput.contains("No earlier installation to update."), programOutput);
		// With no archive folder the program makes no server call, so nothing follows the port
		// line.
		assertEquals("", directorOutputAfterStart());
	}
	
	@Test
	void archiveWithoutSourceIsReportedAndEndsWithStatusOne() throws Exception {
		// An archive folder that holds no settings and no data.
		Files.createDirectories(home.resolve("archive"));
		
		assertEquals(1, runProgram());
		assertTrue(programOutput.contains("failed: Failed to load settings."), programOutput);
		// Neither username nor machine is known, so the server prints "null/null" for the machine.
		assertTrue(directorOutputAfterStart().startsWith("reportError null/null:\nUpdate from null to 20160509 failed: Failed to load settings."));
	}
	
	@Test
	void updatesFrom20141013() throws Exception {
		// Builds the 20141013 layout: a version file, category files under filters, the locations
		// file and the HSQLDB database "obg", all under archive/settings.
		Path settingsFolder = Files.createDirectories(home.resolve("archive/settings"));
		Path tree = temp.resolve("tree");
		
		for (String folder : List.of("a/b", "a/c", "a/d")) {
			Files.createDirectories(tree.resolve(folder));
		}
		
		Files.writeString(settingsFolder.resolve("version"), "20141013\n");
		Path filters = Files.createDirectories(settingsFolder.resolve("filters"));
		Files.copy(Paths.get("old_categories/20130619", PathSettings.Platform.IS_WINDOWS ? "win" : "osx", "standard_documents"), filters.resolve("docs"));
		Files.writeString(filters.resolve("music"), ".mp3\n");
		Files.writeString(filters.resolve("videos"), ".avi\n");
		Files.write(settingsFolder.resolve("bkexlocations2.properties"), List.of("#Backup locations", "#Mon Oct 13 10:00:00 CEST 2014",
				"-" + tree.resolve("a/b"), "+" + tree.resolve("a"), "f+docs", "f+music"));
		
		// HSQLDB file database, user SA with an empty password. SHUTDOWN at the end writes it to
		// disk so the child JVM can open it.
		try (Connection hsqldb = DriverManager.getConnection("jdbc:hsqldb:file:" + settingsFolder.resolve("obg"), "SA", "")) {
			execute(hsqldb, "CREATE TABLE SETTINGS (SETTING_NAME VARCHAR(100), SETTING_VALUE VARCHAR(1000))",
					"CREATE TABLE FILESYSTEM (PATH VARCHAR(1000), FILENAME VARCHAR(255), FILESIZE BIGINT, LASTMODIFIED BIGINT)",
					"CREATE TABLE FILTERS (FILE_PATH VARCHAR(1000), FILTER_NAME VARCHAR(100))",
					"INSERT INTO SETTINGS VALUES ('obg_key', 'KEY1'), ('obg_username', 'alice'), ('obg_pid', 'PID1'), ('obg_pcdescription', 'Alice PC'),"
							+ " ('obg_user_type', 'currentUser'), ('obg_username_allowed_to_use_app', 'alice'), ('current_user_home', '/home/alice'),"
							+ " ('schedule', '2'), ('scheduleStartHour', '10'), ('scheduleStartMinute', '30'), ('scheduleStartAM', '0'),"
							+ " ('scheduleEndHour', '12'), ('scheduleEndMinute', '0'), ('scheduleEndAM', '1')",
					"INSERT INTO FILESYSTEM VALUES ('" + tree.resolve("a/c") + "', 'x.txt', 100, 1000), ('" + tree.resolve("a/c") + "', 'y.mp3', 200, 2000),"
							+ " ('" + tree.resolve("a/d") + "', 'z.doc', 300, 3000)",
					"INSERT INTO FILTERS VALUES ('" + tree.resolve("a/c/y.mp3") + "', 'music')",
					"SHUTDOWN");
		}
		
		// The program's output serves as the failure message, so a failing run shows what it
		// printed.
		assertEquals(0, runProgram(), programOutput);
		
		Properties settings = settings();
		// obg_key, obg_username and obg_pid are expected under the new key names, and
		// current_user_home as SYNC_FOLDER_PARENT.
		assertEquals("KEY1", settings.getProperty("ACCOUNT_KEY"));
		assertEquals("alice", settings.getProperty("ACCOUNT_USERNAME"));
		assertEquals("PID1", settings.getProperty("CURRENT_MACHINE_IDENTIFIER"));
		assertEquals("20160509", settings.getProperty("CLIENT_VERSION"));
		assertEquals("/home/alice", settings.getProperty("SYNC_FOLDER_PARENT"));
		assertEquals("true", settings.getProperty("USE_EXCLUDED_INTERVAL_SCHEDULE"));
		assertEquals(String.valueOf(TimeUnit.MINUTES.toMillis(22 * 60 + 30)), settings.getProperty("DAILY_SCHEDULE_TIMESTAMP"));
		assertEquals("0", settings.getProperty("END_EXCLUDED_INTERVAL_TIMESTAMP"));
		
		try (Stream<Path> categoryFiles = Files.list(home.resolve("categories"))) {
			assertEquals(List.of("custom_music"), categoryFiles.map(file -> file.getFileName().toString()).collect(Collectors.toList()));
		}
		
		assertEquals(List.of("custom_music", "standard_documents"), localContext("select category_definition_file from categories where is_selected = 1 order by 1"));
		assertEquals(List.of(tree.resolve("a/c").toString(), tree.resolve("a/d").toString()), localContext("select path from manual_selection order by 1"));
		assertEquals(List.of(tree.resolve("a/c/x.txt") + "|100|1000|standard_general", tree.resolve("a/c/y.mp3") + "|200|2000|custom_music", tree.resolve("a/d/z.doc") + "|300|3000|standard_general"),
				localContext("select f.file_path, v.file_size, v.file_last_modified, c.category_definition_file from backup_set_files f"
						+ " join backup_set_files_versions v on v.file_id = f.file_id join backup_set_files_categories fc on fc.file_id = f.file_id"
						+ " join categories c on c.category_id = fc.category_id order by 1"));
		// The success report names the machine by the old username and pid, alice/PID1.
		assertTrue(directorOutputAfterStart().contains("reportSuccess alice/PID1 version=20160509"));
	}
	
	/**
	 * The quote character is set to '"' because the default quote, ', would break "Bob's PC"
	 * apart.
	 */
	@ParameterizedTest
	@CsvSource(value = {"20150629, Bob PC", "20150819, Bob's PC"}, quoteCharacter = '"')
	void updatesWithBackupSetFromServer(String version, String machineName) throws Exception {
		makeOldData(version, machineName, "FAILED_BACKUP_EMAIL_NOTIFICATION", "true", "NOT_A_SETTING", "x", "MAXIMUM_TRANSFER_SPEED", "500");
		Path data = home.resolve("archive/data");
		Files.write(data.resolve("manual_selection"), List.of("/data/photos", "/data/work"));
		Files.writeString(Files.createDirectories(data.resolve("categories")).resolve("custom_recipes"), ".recipe\n");
		sqlite(data.resolve("backup.db"), "insert into categories values (1, 'standard_general', 0), (2, 'standard_documents', 1), (7, 'custom_recipes', 1)",
				"insert into backup_set_files values (1, '/home/bob/docs/report.pdf', 1, 0, 0), (2, '/home/bob/docs/a.tar.gz', 1, 0, 0)",
				"insert into backup_set_files_categories values (1, 2), (2, 7), (2, 1)");
		
		for (String stored : List.of("docs/report.pdf.1000.111", "docs/report.pdf.2000.222", "docs/a.tar.gz.3000.333", "music/song.mp3.4000.444")) {
			Path file = storage.resolve("bob/PID2/home/bob").resolve(stored);
			Files.createDirectories(file.getParent());
			Files.writeString(file, stored);
		}
		
		// Here the backup set comes from the server's listing, joined to the old categories by
		// path.
		assertEquals(0, runProgram(), programOutput);
		
		assertEquals(List.of("/home/bob/docs/a.tar.gz|333|3000|custom_recipes", "/home/bob/docs/a.tar.gz|333|3000|standard_general",
				"/home/bob/docs/report.pdf|222|2000|standard_documents", "/home/bob/music/song.mp3|444|4000|"), backupSet());
		String directorOutput = directorOutputAfterStart();
		assertTrue(directorOutput.contains("setMachineQuota bob/PID2 quota=999"), directorOutput);
		assertTrue(directorOutput.contains("sendEmailNotification bob failedBackupNotification=true"), directorOutput);
		assertTrue(directorOutput.contains("reportSuccess bob/PID2 version=20160509"), directorOutput);
		Properties settings = settings();
		assertEquals("KEY2", settings.getProperty("ACCOUNT_KEY"));
		assertEquals("500", settings.getProperty("MAXIMUM_TRANSFER_SPEED"));
		assertEquals("true", settings.getProperty("RESTORE_ALERTS"));
		assertTrue(programOutput.contains("Illegal argument while migrating settings:NOT_A_SETTING"), programOutput);
		assertTrue(Files.exists(home.resolve("categories/custom_recipes")));
		assertEquals(List.of("custom_recipes", "standard_documents"), localContext("select category_definition_file from categories where is_selected = 1 order by 1"));
		assertEquals(List.of("/data/photos", "/data/work"), localContext("select path from manual_selection order by 1"));
	}
	
	/**
	 * 20150819 also appears in the test above. Only the machine name differs, Bob PC here against
	 * Bob's PC there, and the expected source of the backup set differs with it.
	 */
	@ParameterizedTest
	@CsvSource(value = {"20160129, Bob PC", "20150819, Bob PC"})
	void updatesWithBackupSetFromOldDatabase(String version, String machineName) throws Exception {
		makeOldData(version, machineName);
		sqlite(home.resolve("archive/data/backup.db"), "insert into categories values (1, 'standard_general', 0), (2, 'standard_documents', 1)",
				"insert into backup_set_files values (1, '/home/bob/report.pdf', 1, 0, 0), (2, '/home/bob/notes.txt', 1, 0, 0),"
						+ " (3, '/home/bob/draft.doc', 0, 0, 0), (4, '/home/bob/gone.txt', 1, 0, 0)",
				"insert into backup_set_files_versions values (1, 111, 1000, 1), (2, 222, 2000, 1), (3, 333, 3000, 0), (4, -1, 4000, 1)",
				"insert into backup_set_files_categories values (1, 2), (2, 1)");
		
		assertEquals(0, runProgram(), programOutput);
		
		assertEquals(List.of("/home/bob/notes.txt|222|2000|standard_general", "/home/bob/report.pdf|111|1000|standard_documents"), backupSet());
		String directorOutput = directorOutputAfterStart();
		assertTrue(directorOutput.contains("reportSuccess bob/PID2 version=20160509"), directorOutput);
		// This path makes no listing call and no quota call to the server.
		assertFalse(directorOutput.contains("listBackedUpFiles") || directorOutput.contains("setMachineQuota"), directorOutput);
	}
	
	@Test
	void scheduleTimestampIsMillisecondsAfterMidnightOfTwelveHourTime() {
		// 12 % 12 + 0 = 0 gives midnight; with the PM flag, 0 + 12 gives noon; 3 + 12 = 15 gives
		// 15:05.
		assertEquals(0, SettingsLoader.toScheduleTimestamp("12", "0", "1"));
		assertEquals(TimeUnit.HOURS.toMillis(12), SettingsLoader.toScheduleTimestamp("12", "0", "0"));
		assertEquals(TimeUnit.MINUTES.toMillis(15 * 60 + 5), SettingsLoader.toScheduleTimestamp("3", "5", "0"));
	}
	
	/**
	 * Makes the four key/value databases of a 2015 or 2016 client, with the given extra settings, and an empty backup.db.
	 */
	private void makeOldData(String version, String machineName, String... extraSettings) throws Exception {
		Path data = Files.createDirectories(home.resolve("archive/data"));
		// Alternating keys and values, so extraSettings must hold an even count, or get(index + 1)
		// fails.
		List<String> accountSettings = new ArrayList<>(List.of("CLIENT_VERSION", version, "ACCOUNT_KEY", "KEY2", "ACCOUNT_USERNAME", "bob",
				"CURRENT_MACHINE_IDENTIFIER", "PID2", "CURRENT_MACHINE_NAME", machineName, "SYNC", "true"));
		accountSettings.addAll(List.of(extraSettings));
		// SQLite accepts untyped columns. Each database has one table named after itself, and its
		// file name is that table name in lower case with ".db".
		List<String> inserts = new ArrayList<>(List.of("create table ACCOUNT_DATA (key, value)"));
		
		for (int index = 0; index < accountSettings.size(); index += 2) {
			// The key and the value are each Base64-encoded on their own, the way
			// SettingValueDecoder reads them.
			inserts.add("insert into ACCOUNT_DATA values ('" + base64(accountSettings.get(index)) + "', '" + base64(accountSettings.get(index + 1)) + "')");
		}
		
		sqlite(data.resolve("account_data.db"), inserts.toArray(new String[0]));
		sqlite(data.resolve("global_context_data.db"), "create table GLOBAL_CONTEXT_DATA (key, value)");
		sqlite(data.resolve("local_context_data.db"), "create table LOCAL_CONTEXT_DATA (key, value)");
		sqlite(data.resolve("preferences.db"), "create table PREFERENCES (key, value)",
				"insert into PREFERENCES values ('" + base64("RESTORE_ALERTS") + "', '" + base64("false") + "')");
		// Only the tables are made here; tests insert their rows afterwards through sqlite.
		sqlite(data.resolve("backup.db"), "create table categories (category_id, category_definition_file, is_selected)",
				"create table backup_set_files (file_id, file_path, is_backed_up, is_locally_deleted, is_removed_from_backup_set)",
				"create table backup_set_files_versions (file_id, file_size, file_last_modified, is_backed_up)",
				"create table backup_set_files_categories (file_id, category_id)");
	}
	
	private int runProgram() throws Exception {
		Path output = temp.resolve("program.out");
		// Reuses the test's classpath. backupco.home moves every client path under home, and
		// director.url points the client at the server started for this test.
		Process program = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"), "-Dbackupco.home=" + home,
				"-Ddirector.url=http://localhost:" + directorPort + "/director.php", "unnamed.BackupCoDriver")
				.redirectErrorStream(true).redirectOutput(output.toFile()).start();
		assertTrue(program.waitFor(120, TimeUnit.SECONDS), "The program did not end");
		programOutput = Files.readString(output);
		// 0 is a normal end; 1 comes from Sleeper.exit after a failed update.
		return program.exitValue();
	}
	
	private String directorOutputAfterStart() throws IOException {
		// Without (?s), .* stays on one line, so this removes only the start-up lines up to the
		// port line and keeps every call printed after it.
		return Files.readString(temp.resolve("director.out")).replaceFirst(".*listening on port \\d+\n", "");
	}
	
	private Properties settings() throws IOException {
		Properties settings = new Properties();
		
		// The same file that BackupCoDriverPaths names under the data folder.
		try (Reader reader = new FileReader(home.resolve("data/settings.properties").toFile())) {
			settings.load(reader);
		}
		
		return settings;
	}
	
	/**
	 * @return each file of the new backup set with its versions and categories, one a line
	 */
	private List<String> backupSet() throws SQLException {
		// The inner join on versions drops files that have no version. The left joins keep files
		// without a category, and ifnull turns those into "", as in "song.mp3|444|4000|". Sorting
		// by path and then category fixes the order of multi-category files.
		return localContext("select f.file_path, v.file_size, v.file_last_modified, ifnull(c.category_definition_file, '') from backup_set_files f"
				+ " join backup_set_files_versions v on v.file_id = f.file_id left join backup_set_files_categories fc on fc.file_id = f.file_id"
				+ " left join categories c on c.category_id = fc.category_id order by 1, 4");
	}
	
	private List<String> localContext(String sql) throws SQLException {
		List<String> rows = new ArrayList<>();
		
		// The client's local context store, the same file that BackupCoDriverPaths names.
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + home.resolve("data/local_context_store.db"));
				Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
			while (resultSet.next()) {
				List<String> columns = new ArrayList<>();
				
				for (int column = 1; column <= resultSet.getMetaData().getColumnCount(); ++column) {
					columns.add(resultSet.getString(column));
				}
				
				// A SQL NULL comes back from getString as null and is joined as the text "null".
				rows.add(String.join("|", columns));
			}
		}
		
		return rows;
	}
	
	/**
	 * The SQLite driver creates the file if it is missing.
	 */
	private static void sqlite(Path file, String... statements) throws SQLException {
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file)) {
			execute(connection, statements);
		}
	}
	
	private static void execute(Connection connection, String... statements) throws SQLException {
		// Statements run in the given order on one Statement; the HSQLDB setup uses this as well.
		try (Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}
	
	private static String base64(String text) {
		// Encodes UTF-8 bytes to match the decoder's UTF-8 decoding.
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
	
	private static String java() {
		// Child processes run on the same Java installation as the tests.
		return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	}
}
