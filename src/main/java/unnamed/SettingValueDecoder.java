package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes the Base64 keys and values of the 2015 and 2016 clients' databases.
 */
public enum SettingValueDecoder {
	INSTANCE;
	
	public String decode(String encoded) {
		return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
	}
}
