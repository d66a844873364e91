package salmng;

/**
 * Text for the EJBException that a failed job throws.
 */
public class ExceptionHandle {

	public static String exceptionHandle(int level, String message) {
		return "[" + level + "] " + message;
	}
}
