package unnamed;

import com.securitycoverage.model.LocalRoot;
import com.securitycoverage.model.ScanDomain;

import java.nio.file.Path;
import java.nio.file.Paths;

public class ManualSelectionController {
	private final ScanDomain scanDomain;
	
	public ManualSelectionController(ScanDomain scanDomain) {
		this.scanDomain = scanDomain;
	}
	
	public ScanDomain getScanDomain() {
		return scanDomain;
	}
	
	public void include(LocalRoot root) {
		scanDomain.getPaths().add(root.getPathString());
	}
	
	/**
	 * Removes the root if it is included. Where an ancestor is included instead, replaces that ancestor by its known
	 * children down the way to the root, all but the root's own branch.
	 */
	public void exclude(LocalRoot root, KnownChildrenProvider knownChildrenProvider) {
		if (scanDomain.getPaths().remove(root.getPathString())) {
			return;
		}
		
		Path excluded = root.getPath();
		String includedAncestor = scanDomain.getPaths().stream().filter(path -> excluded.startsWith(path)).findFirst().orElse(null);
		
		if (includedAncestor == null) {
			return;
		}
		
		scanDomain.getPaths().remove(includedAncestor);
		
		Path ancestor = Paths.get(includedAncestor);
		
		while (!ancestor.equals(excluded)) {
			Path branch = ancestor.resolve(excluded.getName(ancestor.getNameCount()));
			
			for (String child : knownChildrenProvider.getChildren(ancestor.toString())) {
				if (!Paths.get(child).equals(branch)) {
					scanDomain.getPaths().add(child);
				}
			}
			
			ancestor = branch;
		}
	}
}
