/*
 * Downloads a URL into memory step by step as a Worker repeatedly calls frame, reporting events
 * through that worker. The first frame opens the connection and records the content length and,
 * for HTTP, the response message. Each later frame copies bytes through the worker's shared buffer
 * into collector. Success or failure closes the stream and removes the task from the worker, and
 * either flag turns frame into a no-op.
 */
package ds.url;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * One step per frame call: the first call connects, later calls each read at most one buffer's
 * worth without blocking on more than is available, or on one byte when nothing is.
 */
public class SimpleLoadImpl implements Load {
    /**
     * Outcome flags checked at the top of frame; each is set by success or fail.
     */
    boolean loaded = false;
    boolean failed = false;
    String result;
    /**
     * Bytes read so far, compared with contentLength to finish without waiting for the end of the
     * stream.
     */
    int totallyReaded;
    int contentLength;
    /**
     * Null until the first frame, so its presence selects between the connect step and a read
     * step.
     */
    InputStream source;
    ByteArrayOutputStream collector = new ByteArrayOutputStream();
    protected URL url;
    
    public SimpleLoadImpl(URL url){
        this.url = url;
    }
    public URL getURL(){
        return this.url;
    }
    public void frame(Worker worker){
        if (loaded || failed) return;
        try{
            if (source==null){
                URLConnection uconn = 
                    getConnectedConnection(worker);
                // A value of -1 means unknown length; the load then completes at the end of the
                // stream.
                contentLength = uconn.getContentLength();
                if (uconn instanceof HttpURLConnection){
                    HttpURLConnection huc = (HttpURLConnection) uconn;
                    result = huc.getResponseMessage();
                    // A non-200 status, such as 404 with message Not Found, becomes "HTTP error:
                    // Not Found (404)" and reaches fail through the catch below.
                    if (huc.getResponseCode()!=HttpURLConnection.HTTP_OK){
                        huc.disconnect();
                        throw new IOException("HTTP error: "+result+" ("+huc.getResponseCode()+")");
                    }
                    worker.notifyListeners(url,contentLength,collector.size(),URLStreamObserver.PROGRESS,this);
                } 
                source = uconn.getInputStream();
            } else {
                try{
                    int available = source.available();
                    if (available<0){
                        success(worker);
                    } else {
                        // The read size is available clamped to 1..buffer length: with a 4096-byte
                        // buffer, 0 available asks for 1 byte and 10000 asks for 4096.
                        byte[] sharedBuffer = worker.getSharedBuffer();
                        // At least one byte is asked for, so the end of the stream shows as -1.
                        int readed = source.read(sharedBuffer,
                                0,Math.min(Math.max(available,1),sharedBuffer.length));
                        if (readed==-1){
                            success(worker);
                        } else {
                            totallyReaded+=readed;
                            collector.write(sharedBuffer,0,readed);
                            // With a known length of 5000, reads of 4096 and 904 finish on the
                            // second read; a length of -1 skips this check.
                            if (contentLength>=0 && totallyReaded>=contentLength)
                                success(worker);
                            else worker.notifyListeners(url,contentLength,collector.size(),URLStreamObserver.PROGRESS,this);
                        }
                    }
                }catch(EOFException x){
                    success(worker);
                }
            }
        } catch(IOException x){
        	x.printStackTrace();
            fail(worker,x.getMessage());
        } catch (Exception x){
        	x.printStackTrace();
        	fail(worker,x.getMessage());
        }
    }
    /**
     * totallyReaded is not reset, so clearing the collected bytes does not delay completion.
     */
    public void clearBuffer(){
    	synchronized (collector){
    		collector.reset();
    	}
    }
    public byte[] getData(){
        synchronized (collector){
            return collector.toByteArray();
        }
    }
    public int getSize(){
    	synchronized (collector){
    		return collector.size();
    	}
    }
    public boolean succeeded(){
        return loaded;
    }
    public boolean failed(){
        return failed;
    }
    public String getResulString(){
        return result;
    }
    public void fail(Worker worker,String message){
        this.result = message;
        fail(worker);
    }
    /**
     * The flag check keeps close and worker removal from repeating on a second failure.
     */
    protected void fail(Worker worker){
        if (!failed){
            failed = true;
            close();
            worker.remove(this);
        }
    }
    protected void success(Worker worker){
        if (!loaded){
            loaded = true;
            close();
            worker.remove(this);
        }
    }
    /**
     * Close errors are only logged, not passed to fail.
     */
    void close(){
        try{
            if (source!=null) source.close();
        }catch(IOException x){
            x.printStackTrace();
        }
    }
    /**
     * Default connect step; AICCLoad overrides it to send a request body before the stream is
     * read.
     */
    protected URLConnection getConnectedConnection(Worker worker) throws IOException{
        URLConnection uconn = url.openConnection();
        uconn.connect();
        worker.notifyListeners(url,-1,-1,URLStreamObserver.CONNECTED,this);
        return uconn;
    }
}
