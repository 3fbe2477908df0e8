/*
 * Sends URL-encoded form posts to the director endpoint over one shared HTTP client and returns
 * the answers as text or paths. listBackedUpFiles builds its form through post and turns each
 * non-blank line of the answer into a path. post joins alternating name/value arguments into a
 * form body and sends it with a 60-second request timeout. It raises IOException on any status
 * other than 200 or when the thread is interrupted.
 */
package unnamed;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Asks the director server, at the system property director.url, about this machine's backup.
 */
public class ServerClient {
	private static final Logger LOGGER = LogManager.getLogger(ServerClient.class);
	/**
	 * The URL is read once when the class loads, so setting the property later has no effect.
	 */
	private static final String DIRECTOR_URL = System.getProperty("director.url", "https://director.example/director.php");
	/**
	 * One client serves every post; its 30-second limit covers connecting only, while each request
	 * sets its own 60-second limit.
	 */
	private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
	
	/**
	 * @return the stored paths of this machine, relative, each file name ending with ".lastModified.size"
	 */
	public List<Path> listBackedUpFiles(String key, String username, String machineId, String machineName, boolean allVersions) throws IOException {
		String listing = post("action", "listBackedUpFiles", "key", key, "username", username, "machineId", machineId, "machineName", machineName, "allVersions", String.valueOf(allVersions));
		// Blank lines, including a trailing empty one, are dropped, and each remaining line
		// becomes a path exactly as written.
		return listing.lines().filter(line -> !line.isBlank()).map(line -> Paths.get(line)).collect(Collectors.toList());
	}
	
	/**
	 * Posts the form of the given names and values to the director.
	 *
	 * @return the director's answer
	 */
	static String post(String... namesAndValues) throws IOException {
		StringBuilder form = new StringBuilder();
		
		// Arguments must come in name/value pairs, since an odd count makes index + 1 run past the
		// array. Only values are encoded, so ("action", "list", "key", "a b") gives
		// action=list&key=a+b.
		for (int index = 0; index < namesAndValues.length; index += 2) {
			form.append(index == 0 ? "" : "&").append(namesAndValues[index]).append('=')
					.append(URLEncoder.encode(String.valueOf(namesAndValues[index + 1]), StandardCharsets.UTF_8));
		}
		
		// Only the second argument is logged, which for every shown caller is the action name, not
		// the key.
		LOGGER.trace("Posting {} to {}", namesAndValues[1], DIRECTOR_URL);
		HttpRequest request = HttpRequest.newBuilder(URI.create(DIRECTOR_URL))
				.timeout(Duration.ofSeconds(60))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString()))
				.build();
		
		try {
			HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
			
			// Any other status, including other 2xx codes, becomes an IOException that carries the
			// body.
			if (response.statusCode() != 200) {
				throw new IOException("The director answered " + response.statusCode() + ": " + response.body());
			}
			
			return response.body();
		} catch (InterruptedException ex) {
			// Restores the interrupt flag before wrapping, so callers can still see that the
			// thread was interrupted.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while posting to the director", ex);
		}
	}
}
