/*
 * Adds worker-driven stepping, failure with a message, and the source URL to URLLoader.
 */
package ds.url;

import java.net.URL;

public interface Load extends URLLoader {
	void frame(Worker author);
	void fail(Worker author,String msg);
	URL getURL();
}
