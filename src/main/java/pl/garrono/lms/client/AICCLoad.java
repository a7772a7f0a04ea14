/*
 * Posts a parameter table as a URL-encoded form to an LMS and parses the reply into a key/value
 * table. The overridden connect step writes the form body and checks the status before the
 * inherited frame loop reads the reply. The overridden success parses the collected bytes before
 * marking completion. aicc_data is sent last, and in the reply everything from its line onward
 * becomes one multi-line value.
 */
package pl.garrono.lms.client;

import ds.url.SimpleLoadImpl;
import ds.url.URLStreamObserver;
import ds.url.Worker;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import pl.garrono.lms.common.HttpCodeException;

public class AICCLoad extends SimpleLoadImpl {
    /**
     * Java charset name for ISO-8859-1, used both to write the form body and to decode the reply.
     */
    static final String DEFAULT_ENCODING = "8859_1";
    Hashtable parameters;
    /**
     * Stays null until success has parsed the reply.
     */
    Hashtable
    		response;
	public AICCLoad(URL url,Hashtable inData) {
		super(url);
		this.parameters = inData;
	}
	public Hashtable getResponse(){
	    return response;
	}	
	/**
	 * A parse error turns the load into a failure instead of a success.
	 */
	protected void success(Worker worker) {
	    try{
	        InputStream data = 
	            new ByteArrayInputStream(getData());
	        BufferedReader reader = new BufferedReader(
	                new InputStreamReader(data,DEFAULT_ENCODING));
	        StringBuffer aicc_data = null;
	        String line = null;
	        Hashtable tresponse = new Hashtable();
	        do {
	            line = reader.readLine();
	            if (line!=null){
	                StringPair pair = CMIWrapper.parseParam(line);
	                // Other keys are stored lower-cased, so a reply key "Error" is looked up as
	                // "error".
	                if (pair.key.equalsIgnoreCase("aicc_data")){
	                    // Finding aicc_data ends the loop, so later lines are not parsed as pairs.
	                    aicc_data = new StringBuffer(pair.value + "\n");
	                } else 
	                    tresponse.put(pair.key.toLowerCase(),pair.value);
	            }
	        }while(aicc_data==null && line!=null);
	        if (aicc_data!=null){
	            char[] buf = new char[4096];
	            int l;
	            // The rest of the reply is appended verbatim, newlines included.
	            while((l=reader.read(buf))>-1) 
	                aicc_data.append(buf,0,l);
	            tresponse.put("aicc_data",aicc_data.toString());
	        }
	        this.response = tresponse;
	        // The response is set first, so succeeded() returning true means getResponse is
	        // filled.
	        super.success(worker);
	    }catch (Exception x){
	        x.printStackTrace();
	        fail(worker,x.getMessage());
	    }
	}
	protected URLConnection getConnectedConnection(Worker worker) throws IOException{
        URLConnection conn = url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestProperty("content-type","application/x-www-form-urlencoded");
        HttpURLConnection hconn = null;
        if (conn instanceof HttpURLConnection) {
			hconn = (HttpURLConnection) conn;
			// POST is set only for HTTP connections.
			hconn.setRequestMethod("POST");
		}
        conn.connect();
		worker.notifyListeners(url,-1,-1,URLStreamObserver.CONNECTED,this);
        System.out.println("Sending to LMS");
        try{
            OutputStream os = conn.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os,DEFAULT_ENCODING);
            String glue = "";
            // Hashtable order is unspecified, so a=1 and b=x y yield a=1&b=x+y or b=x+y&a=1; glue
            // puts "&" before every field after the first.
            for (Enumeration keys = this.parameters.keys();keys.hasMoreElements();){
                String key = keys.nextElement().toString();
                if (!key.equals("aicc_data"))
                {
	                String val = this.parameters.get(key).toString();
	                String output = glue + key+"="+URLEncoder.encode(val);
	                osw.write(output);
	                glue = "&";
                }
            }
	        Object tout_aicc_data = this.parameters.get("aicc_data");
	        String out_aicc_data = null;
	        if (tout_aicc_data!=null)
	            out_aicc_data = tout_aicc_data.toString();
	        if (out_aicc_data!=null){
	            String output = glue + "aicc_data="+URLEncoder.encode(out_aicc_data);
	            osw.write(output);
	        }
            // Closing the writer flushes the body, which must be complete before the response code
            // is read.
            osw.close();
            if (hconn!=null){
	            int rcode = hconn.getResponseCode();
	            if (rcode!=HttpURLConnection.HTTP_OK)
                    throw new HttpCodeException(rcode,hconn.getResponseMessage());
            }
            // PROGRESS is sent once the body is accepted, with -1 for both sizes.
            worker.notifyListeners(url,-1,-1,URLStreamObserver.PROGRESS,this);
            return conn;
        } catch (IOException x){
            // The connection is dropped before rethrowing, so frame's catch turns the error into
            // fail.
            if (hconn!=null)hconn.disconnect();
            throw x;
        } catch(RuntimeException x){
            if (hconn!=null)hconn.disconnect();
            throw x;
        }
    }
}
