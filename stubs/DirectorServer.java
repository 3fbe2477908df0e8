// Stand-in for the vendor's director server, which can't be had here. It answers the calls of ServerClient and
// UpdateReporter, keeps what they send in memory, and prints each call.
// Run: java stubs/DirectorServer.java PORT STORAGE (PORT 0 takes a free port; the port is printed).
// The stored files of a machine lie under STORAGE/<username>/<machineId>/, each name ending ".lastModified.size".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class DirectorServer {
	private static Path storage;
	private static final Map<String, String> QUOTAS = new ConcurrentHashMap<>();
	private static final Map<String, String> REPORTS = new ConcurrentHashMap<>();
	private static final Map<String, String> NOTIFICATION_CHOICES = new ConcurrentHashMap<>();
	
	public static void main(String[] args) throws IOException {
		storage = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/director.php", DirectorServer::handle);
		server.start();
		System.out.println("DirectorServer listening on port " + server.getAddress().getPort());
	}
	
	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		
		for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] nameAndValue = field.split("=", 2);
			form.put(nameAndValue[0], nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
		}
		
		String machine = form.get("username") + "/" + form.get("machineId");
		String action = String.valueOf(form.get("action"));
		int status = 200;
		String answer = "OK";
		
		switch (action) {
			case "listBackedUpFiles":
				answer = list(form.get("username"), form.get("machineId"), Boolean.parseBoolean(form.get("allVersions")));
				System.out.println("listBackedUpFiles " + machine + ":\n" + answer);
				break;
			case "setMachineQuota":
				QUOTAS.put(machine, form.get("quota"));
				System.out.println("setMachineQuota " + machine + " quota=" + form.get("quota"));
				break;
			case "sendEmailNotification":
				NOTIFICATION_CHOICES.put(String.valueOf(form.get("username")), form.get("failedBackupNotification"));
				System.out.println("sendEmailNotification " + form.get("username") + " failedBackupNotification=" + form.get("failedBackupNotification"));
				break;
			case "reportSuccess":
				REPORTS.put(machine, "success " + form.get("version"));
				System.out.println("reportSuccess " + machine + " version=" + form.get("version"));
				break;
			case "reportError":
				REPORTS.put(machine, form.get("report"));
				System.out.println("reportError " + machine + ":\n" + form.get("report"));
				break;
			default:
				status = 400;
				answer = "Unknown action " + action;
				System.out.println(answer);
		}
		
		System.out.flush();
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(body);
		}
	}
	
	/**
	 * @return the stored files of the machine, one relative path a line; the newest version of each unless all are asked for
	 */
	private static String list(String username, String machineId, boolean allVersions) throws IOException {
		Path machineFolder = storage.resolve(username).resolve(machineId);
		
		if (!Files.isDirectory(machineFolder)) {
			return "";
		}
		
		try (Stream<Path> files = Files.walk(machineFolder)) {
			Map<String, String> newestVersions = new TreeMap<>();
			StringBuilder listing = new StringBuilder();
			
			files.filter(Files::isRegularFile).map(file -> machineFolder.relativize(file).toString().replace('\\', '/')).sorted().forEach(file -> {
				if (allVersions) {
					listing.append(file).append('\n');
				} else {
					newestVersions.merge(withoutVersion(file), file, (first, second) -> lastModified(first) >= lastModified(second) ? first : second);
				}
			});
			
			newestVersions.values().forEach(file -> listing.append(file).append('\n'));
			return listing.toString();
		}
	}
	
	private static String withoutVersion(String file) {
		String withoutSize = file.substring(0, file.lastIndexOf('.'));
		return withoutSize.substring(0, withoutSize.lastIndexOf('.'));
	}
	
	private static long lastModified(String file) {
		return Long.parseLong(file.substring(withoutVersion(file).length() + 1, file.lastIndexOf('.')));
	}
}
