package com.esri.agol.mapstreaming;

/**
 * Checked exception thrown when a basemap replacer or its tile provider cannot be created.
 */
public class MapStreamingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new exception with the specified detail message and cause.
	 *
	 * @param message
	 *        the detail message.
	 * @param cause
	 *        the cause. A {@code null} value is permitted, and indicates that the cause is nonexistent or unknown.
	 */
	public MapStreamingException(String message, Exception cause) {
		super(message, cause);
	}

	public MapStreamingException(String msg) {
		super(msg);
	}

}
