/*
 * Reports update outcomes to the director through ServerClient.post, each call sending an action
 * name with the key and username. reportSuccess and setMachineQuota return true only when the
 * trimmed answer is exactly "OK". sendEmailNotification logs failures instead of throwing them.
 * reportError builds a text report, keeps it for getReport, and turns any other answer or an I/O
 * failure into ReportException.
 */
package unnamed;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tells the director server how the update went.
 */
public class UpdateReporter {
	private static final Logger LOGGER = LogManager.getLogger(UpdateReporter.class);
	private static final String OK = "OK";
	
	/**
	 * volatile so a report set on one thread is visible to another that calls getReport; it is
	 * null until reportError runs.
	 */
	private volatile String report;
	
	public boolean reportSuccess(String key, String username, String machineId, String version) throws IOException {
		// Trimming lets an answer such as "OK\n" count as success; any other answer gives false,
		// while transport failures still throw IOException.
		return OK.equals(ServerClient.post("action", "reportSuccess", "key", key, "username", username, "machineId", machineId, "version", version).trim());
	}
	
	public boolean setMachineQuota(String key, String username, String machineId, String machineName, long quota) throws IOException {
		return OK.equals(ServerClient.post("action", "setMachineQuota", "key", key, "username", username, "machineId", machineId, "machineName", machineName, "quota", String.valueOf(quota)).trim());
	}
	
	public void sendEmailNotification(String key, String username, boolean failedBackupNotification) {
		try {
			ServerClient.post("action", "sendEmailNotification", "key", key, "username", username, "failedBackupNotification", String.valueOf(failedBackupNotification));
		} catch (IOException ex) {
			LOGGER.error("Could not send the failed backup e-mail notification choice", ex);
		}
	}
	
	/**
	 * Builds the error report, keeps it for getReport, and sends it.
	 */
	public void reportError(String username, String key, String machineId, String machineName, String fromVersion, String toVersion, String message, String detail) throws ReportException {
		report = "Update from " + fromVersion + " to " + toVersion + " failed: " + message + System.lineSeparator()
				+ "User: " + username + System.lineSeparator()
				+ "Machine: " + machineId + " (" + machineName + ")" + System.lineSeparator()
				+ "Detail: " + detail;
		
		// The report is stored before posting, so getReport returns it even when sending fails.
		try {
			if (!OK.equals(ServerClient.post("action", "reportError", "key", key, "username", username, "machineId", machineId, "report", report).trim())) {
				// A director that answers anything other than OK is a failure too, raised without
				// a cause.
				throw new ReportException("The director did not take the error report", null);
			}
		} catch (IOException ex) {
			throw new ReportException("Could not send the error report", ex);
		}
	}
	
	public String getReport() {
		return report;
	}
}
