package tonga.util.svm;

/**
 * Exception used in getting and setting object data:
 * it is generated when the target field is not set yet
 */
public class SVMObjectAccessException extends Exception {

	/**
	 * Constructs an exception object with the message
	 * @param message The message to describe the exception
	 */
	public SVMObjectAccessException(String message) {
		super(message);
	}
}
