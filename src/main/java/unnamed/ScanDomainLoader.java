package unnamed;

import com.securitycoverage.model.ScanDomain;

import java.io.File;
import java.nio.file.Paths;

public final class ScanDomainLoader {
	private ScanDomainLoader() {
	}
	
	/**
	 * @param file one selected path a line
	 * @return a scan domain of the file's paths, less the hidden and system ones that it leaves out
	 */
	public static ScanDomain load(File file, boolean skipHidden, boolean skipSystem) {
		ScanDomain scanDomain = new ScanDomain(skipHidden, skipSystem);
		FileUtils.readLines(file).stream()
				.filter(line -> !line.isBlank() && scanDomain.admits(Paths.get(line)))
				.forEach(line -> scanDomain.getPaths().add(line));
		return scanDomain;
	}
}
