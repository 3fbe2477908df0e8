package unnamed;

public enum ProductInfo {
	INSTANCE;
	
	/**
	 * @return true: this product backs up files
	 */
	public boolean isBackupEnabled() {
		return true;
	}
}
