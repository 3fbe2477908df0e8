/*
 * A checked exception that carries a report message together with the failure that caused it.
 */
package unnamed;

public class ReportException extends Exception {
	public ReportException(String message, Throwable cause) {
		super(message, cause);
	}
}
