package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FileUtils {
	private static final Logger LOGGER = LogManager.getLogger(FileUtils.class);
	
	private FileUtils() {
	}
	
	/**
	 * @return the lines of the file in a list that the caller may change; empty when the file is missing
	 */
	public static List<String> readLines(File file) {
		try {
			return file.exists() ? new ArrayList<>(Files.readAllLines(file.toPath())) : new ArrayList<>();
		} catch (IOException ex) {
			LOGGER.error("Could not read " + file, ex);
			return new ArrayList<>();
		}
	}
	
	/**
	 * @return the file in the folder with the same content as the category file, or null
	 */
	public static Path findOldCategoryFile(Path folder, Path categoryFile) {
		try (Stream<Path> oldCategoryFiles = Files.list(folder)) {
			return oldCategoryFiles.filter(oldCategoryFile -> isSameContent(oldCategoryFile, categoryFile)).findFirst().orElse(null);
		} catch (IOException ex) {
			LOGGER.warn("Could not list " + folder, ex);
			return null;
		}
	}
	
	private static boolean isSameContent(Path first, Path second) {
		try {
			return Files.mismatch(first, second) == -1;
		} catch (IOException ex) {
			LOGGER.warn("Could not compare " + first + " with " + second, ex);
			return false;
		}
	}
}
