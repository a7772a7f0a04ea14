/*
 * Callback for loader events, identified by the int codes declared here.
 */
package ds.url;

import java.net.URL;

public interface URLStreamObserver {
	int LOADED = 0; 
	int PROGRESS = 1;
	int FAILED = 2;
	int STARTED = 3;
	int CONNECTED = 4;
	
	void updateStream(URL url,int contentLength,int readed,int event,URLLoader loader);
}
