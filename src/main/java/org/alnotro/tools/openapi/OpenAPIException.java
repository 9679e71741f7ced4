package org.alnotro.tools.openapi;

/**
 * An error reply of the server, or a call that cannot be made, with its code and message.
 */
public class OpenAPIException extends Exception {

	/**
	 * The server's code is kept apart from the message that is handed to Exception.
	 */
	private String code;

	public OpenAPIException(String code, String message) {
		super(message);
		this.code = code;
	}
}
