/*
 * An IOException that keeps a numeric status code and uses "code - text" as its message.
 */
package pl.garrono.lms.common;

import java.io.IOException;

@SuppressWarnings("serial")
public class HttpCodeException extends IOException {
	public HttpCodeException(int error, String message) {
		super(new StringBuffer().append(error).append(" - ").append(message).toString());
		this.error = error;
	}
	public int getError() {
		return error;
	}
	int error;
}
