package lms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the LMS's AICC HACP endpoint (no LMS on this machine). It keeps each session's
 * aicc_data in memory: getparam sends it back (a new session starts from a plain [Core] block),
 * putparam stores the posted data, exitau closes the session. It binds the loopback address and
 * answers any path. Usage: java lms.HacpServer [port] (80 when none is given).
 */
public class HacpServer implements HttpHandler {
	static final String ENCODING = "8859_1";
	static final String CRLF = "\r\n";
	static final String NEW_SESSION_DATA = "[Core]" + CRLF + "Lesson_Status=not attempted" + CRLF;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port, new HacpServer());
		System.out.println("HACP LMS stand-in on http://localhost:" + port + "/cmiapi/cmiapi");
	}

	/**
	 * Port 0 takes a free port; the caller reads it from the server's address.
	 */
	public static HttpServer start(int port, HacpServer lms) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", lms);
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		Hashtable form = readForm(exchange.getRequestBody());
		String command = String.valueOf(form.get("command")).toLowerCase();
		String sid = (String) form.get("session_id");
		String error = "0", errorText = "Successful", aiccData = null;
		synchronized (this) {
			// Any id not yet closed is accepted and starts a session, unlike an LMS, which knows
			// only the ids it issued at launch.
			if (sid == null || closed.contains(sid)) {
				error = "3";
				errorText = "Invalid Session ID";
			} else if (command.equals("getparam")) {
				aiccData = (String) sessions.get(sid);
				if (aiccData == null) aiccData = NEW_SESSION_DATA;
			} else if (command.equals("putparam")) {
				aiccData = (String) form.get("aicc_data");
				sessions.put(sid, aiccData == null ? "" : aiccData);
			} else if (command.equals("exitau")) {
				closed.addElement(sid);
			} else {
				error = "1";
				errorText = "Invalid Command";
			}
		}
		System.out.println("HACP " + command + " session " + sid + ": error=" + error
				+ (aiccData == null ? "" : CRLF + aiccData));
		String reply = "error=" + error + CRLF + "error_text=" + errorText + CRLF + "version=2.0" + CRLF;
		if (command.equals("getparam") && error.equals("0")) reply += "aicc_data=" + aiccData;
		byte[] bytes = reply.getBytes(ENCODING);
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	/**
	 * Reads a form-encoded body; names are lower-cased, since clients send both aicc_data and
	 * AICC_data.
	 */
	static Hashtable readForm(InputStream is) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int readed;
		while ((readed = is.read(buffer)) > -1) body.write(buffer, 0, readed);
		is.close();
		Hashtable form = new Hashtable();
		StringTokenizer pairs = new StringTokenizer(new String(body.toByteArray(), ENCODING), "&");
		while (pairs.hasMoreTokens()) {
			String pair = pairs.nextToken();
			int ix = pair.indexOf('=');
			if (ix > 0)
				form.put(URLDecoder.decode(pair.substring(0, ix), ENCODING).toLowerCase(),
						URLDecoder.decode(pair.substring(ix + 1), ENCODING));
		}
		return form;
	}

	/**
	 * Session id -> the aicc_data last stored for it.
	 */
	public Hashtable sessions = new Hashtable();
	Vector closed = new Vector();
}
