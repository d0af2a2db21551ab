/*
 * Checked exception for a request body that cannot be read as a JSON object.
 */
package exception;

public class RequestParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public RequestParseException(String message) {
		super(message);
	}
}
