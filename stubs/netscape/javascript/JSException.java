package netscape.javascript;

/**
 * Stand-in for the browser's JavaScript bridge (no browser on this machine): an error raised by a
 * call into the page's JavaScript.
 */
public class JSException extends RuntimeException {
	public JSException(String message) {
		super(message);
	}
}
