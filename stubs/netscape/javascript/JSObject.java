package netscape.javascript;

import java.applet.Applet;
import java.util.Vector;

/**
 * Stand-in for the browser's JavaScript bridge (no browser on this machine): the JavaScript window
 * of the page that holds an applet. It knows one method, "close", which closes the window as a
 * browser does: the applet is stopped, then destroyed.
 */
public class JSObject {
	public static JSObject getWindow(Applet applet) throws JSException {
		return new JSObject(applet);
	}

	public Object call(String name, Object[] args) throws JSException {
		if (!"close".equals(name)) throw new JSException("window." + name + " is not a function");
		applet.stop();
		applet.destroy();
		synchronized (closed) {
			closed.addElement(applet);
			closed.notifyAll();
		}
		return null;
	}

	/**
	 * Waits until the window of this applet has been closed; used by the browser stand-in.
	 */
	public static void waitClosed(Applet applet) throws InterruptedException {
		synchronized (closed) {
			while (!closed.contains(applet)) closed.wait();
		}
	}

	JSObject(Applet applet) {
		this.applet = applet;
	}

	Applet applet;
	static Vector closed = new Vector();
}
