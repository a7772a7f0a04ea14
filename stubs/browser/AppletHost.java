package browser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import netscape.javascript.JSObject;

/**
 * Stand-in for the browser's Java plug-in (no browser on this machine). It loads one applet as a
 * page would: the parameters given as name=value, the current directory as document and code base,
 * then init() and start(). It ends when the page's window is closed through the JavaScript window
 * object (netscape.javascript.JSObject stand-in), which stops and destroys the applet.
 * Usage: java browser.AppletHost appletClass [name=value ...]
 */
public class AppletHost implements AppletStub, AppletContext {
	public static void main(String[] args) throws Exception {
		Applet applet = (Applet) Class.forName(args[0]).newInstance();
		AppletHost host = new AppletHost(applet);
		for (int i = 1; i < args.length; i++) {
			int ix = args[i].indexOf('=');
			if (ix > 0) host.params.put(args[i].substring(0, ix).toLowerCase(), args[i].substring(ix + 1));
		}
		applet.setStub(host);
		applet.init();
		applet.start();
		JSObject.waitClosed(applet);
		System.out.println("browser: window closed");
	}

	AppletHost(Applet applet) throws Exception {
		this.applet = applet;
		base = new File(".").getCanonicalFile().toURI().toURL();
	}

	public String getParameter(String name) {
		return (String) params.get(name.toLowerCase());
	}

	public void showDocument(URL url) {
		System.out.println("browser: show document " + url);
	}

	public void showDocument(URL url, String target) {
		System.out.println("browser: show document " + url + " in " + target);
	}

	public void showStatus(String status) {
		System.out.println("browser: status " + status);
	}

	/**
	 * Always true here, unlike a browser, which reports an applet active only from just before
	 * start() until just before stop().
	 */
	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return base;
	}

	public URL getCodeBase() {
		return base;
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	/**
	 * A browser returns an image for the URL; this stub gives null.
	 */
	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration getApplets() {
		Vector applets = new Vector();
		applets.addElement(applet);
		return applets.elements();
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator getStreamKeys() {
		return null;
	}

	Applet applet;
	URL base;
	Hashtable params = new Hashtable();
}
