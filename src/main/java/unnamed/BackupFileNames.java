package unnamed;

/**
 * The names of stored files end with ".lastModified.size".
 */
public final class BackupFileNames {
	private BackupFileNames() {
	}
	
	public static String stripLastSuffix(String fileName) {
		return fileName.substring(0, fileName.lastIndexOf('.'));
	}
	
	public static String getLastSuffix(String fileName) {
		return fileName.substring(fileName.lastIndexOf('.') + 1);
	}
}
