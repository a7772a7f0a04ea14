/*
 * Host that runs Load tasks, broadcasts their events and lends a read buffer.
 */
package ds.url;

import java.net.URL;

public interface Worker {
    void notifyListeners(URL url,int contentLength,int readed,int event,URLLoader loader);
    void remove(Load task);
    byte[] getSharedBuffer();
}
