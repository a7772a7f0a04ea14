/*
 * Serves two fixed HTTP replies on the loopback interface: GET /getparams.html returns a preloaded
 * page, and GET /getparams.swf returns a preloaded header followed by the SWF bytes given to the
 * constructor. run binds the socket and accepts one connection at a time, handling and closing
 * each before the next. The done flag, set by stop or after the SWF is sent, ends the loop on its
 * next check. A ServerListener set before run hears when listening starts and stops.
 */
package pl.garrono.lms.simple.transfer;

import java.io.BufferedReader;
import java.net.ServerSocket;

import pl.garrono.lms.simple.transfer.flashgen.FlashGenerator;

public class SimpleServer implements Runnable {

	
	ServerSocket ssocket;
	
	ServerListener lst;


	
	SimpleServer(byte[] swf) {
		this(DEFAULT_PORT,swf);
	}	
	
	/**
	 * Both reply resources are read from the classpath beside this class here; a missing one
	 * becomes an Error, so construction fails instead of yielding a server without them.
	 */
	public SimpleServer(int port,byte[] swf) {
		this.port = port;
		this.getparamsSWF = swf;
		
		try {

			java.net.URL gp = this.getClass().getResource("res/getparams.http");
			java.net.URLConnection conn = gp.openConnection();		
			java.io.InputStream gps = conn.getInputStream();
			getparams = FlashGenerator.readStream(gps); 
			gps.close();
		} catch (Exception x) { x.printStackTrace(); throw new Error("missing file res/getparams.http"); }
		
		try {
			java.net.URL gp = this.getClass().getResource("res/getparamsswf.http");
			java.net.URLConnection conn = gp.openConnection();		
			java.io.InputStream gps = conn.getInputStream();
			getparamsSWF_HEADER = FlashGenerator.readStream(gps); 
			gps.close();
		} catch (Exception x) { x.printStackTrace(); throw new Error("missing file res/getparamsswf.http"); }

	}

	public void setServerListner(ServerListener sl) {
		this.lst = sl;
	}

    /**
     * Closing the socket makes a blocked accept throw, which leaves the loop through its finally
     * block, so the listener is still told of the stop.
     */
    public void stop() {
    	if (ssocket != null) {
	        try { 
	        	ssocket.close(); 
	        } catch (java.io.IOException e) { e.printStackTrace(); }
    	}
        done = true;
	}

	public void run() {

		
		try {

			java.net.InetAddress loopback = java.net.InetAddress.getByName("127.0.0.1");	
			ssocket  = new ServerSocket(port, 0, loopback);
	        // The one-second timeout makes accept throw InterruptedIOException, caught below, so
	        // the loop re-checks done at least once a second while idle.
	        ssocket.setSoTimeout(1000);
	        System.out.println("Server started ....");
	        if (lst != null) lst.serverConnected();
		    try {
		        while(!done) {
		            try {
			            java.net.Socket connection = ssocket.accept();
			            // With linger on, close waits up to 1000 seconds for unsent reply bytes to
			            // be delivered.
			            connection.setSoLinger(true,1000);
			            java.net.InetAddress peer = connection.getInetAddress();
			            try {
				            if (peer.equals(loopback)) { 
				            	handleRequest(connection);
				            } else {
				            	System.out.println("Connection from outside detected: " + peer);
				            }
			            } finally {
				            connection.close();
			            }
		            } catch (java.io.InterruptedIOException x) {
		            	// just check state
		            }
		        }
		    } finally {
		        // Runs however the loop ends, so the listener always hears of the stop and the
		        // socket is closed and cleared.
		        System.out.println("Server stopped...");
		        if (lst != null) lst.serverDisconnected();
		        if(ssocket != null) {
		            ssocket.close();
		            ssocket = null;
		        }			
		    }
	       
		} catch (java.net.UnknownHostException e) {
			e.printStackTrace();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Only the first request line is read, and the request headers are ignored. Unknown methods,
	 * paths or an empty request line get an empty reply.
	 */
	protected void handleRequest(java.net.Socket connection) throws java.io.IOException {
		java.io.InputStream input = connection.getInputStream();
		java.io.BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(input));
		String request_line = reader.readLine();
		// A connection closed before its request line gets no reply.
		if (request_line == null) return;
				
		// little bit hacky :)
		java.util.StringTokenizer st = new java.util.StringTokenizer(request_line, " ");
		// The method is the first space-separated token and the path the second; query strings are
		// not split off, so "/getparams.html?x" matches nothing.
		String req = st.hasMoreTokens() ? st.nextToken() : "";
		if (req.equalsIgnoreCase("get") && st.hasMoreTokens()) {
			String path = st.nextToken();
			if ( path.equalsIgnoreCase("/" + "getparams.html") ) {
				sendGetParams(connection.getOutputStream());
			} else if ( path.equalsIgnoreCase("/" + "getparams.swf") ) {
				sendGetParamsSWF(connection.getOutputStream());
			}
			
		} 

		

	}
	
	/**
	 * Writes the stored header, then the SWF bytes, then sets done, so the loop ends after this
	 * connection is closed.
	 */
	protected void sendGetParamsSWF(java.io.OutputStream stream) throws java.io.IOException {
		stream.write(this.getparamsSWF_HEADER);
		stream.write(this.getparamsSWF);		
		
		// stop working (server will be closed later as well)
		done = true;
	}

	protected void sendGetParams(java.io.OutputStream stream) throws java.io.IOException {
		stream.write(getparams);
	}
	
	
	static int DEFAULT_PORT = 34513;
	boolean done;
	int port;
	
	byte[] getparamsSWF_HEADER;
	byte[] getparamsSWF;	
	byte[] getparams;
}
