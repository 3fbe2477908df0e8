package unnamed;

import java.util.List;

public interface KnownChildrenProvider {
	/**
	 * @return the paths of the known children of the given path
	 */
	List<String> getChildren(String path);
}
