/*
 * Checks the movie bytes that FlashGenerator builds for a path, a state and a token, and the
 * SimpleServer that serves those bytes over a socket. The first test pins field offsets, which
 * shift with the string lengths. The second runs the server on its own thread, sends raw requests,
 * and checks that the server ends after serving the movie.
 */
package pl.garrono.lms.simple.transfer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

import pl.garrono.lms.simple.transfer.flashgen.FlashGenerator;

public class TransferTest
{
	/**
	 * Reads length bytes from offset as an unsigned little-endian number, so the last byte is the
	 * highest: bytes 0x3f, 0x03 give 0x033f.
	 */
	static int uint(byte[] b, int offset, int length) {
		int val = 0;
		for (int i = length - 1; i >= 0; i--) val = (val << 8) | (b[offset + i] & 0xff);
		return val;
	}

	@Test
	public void movieHoldsTheStringsWithLengthsRight() throws Exception {
		String path = "_root.lms", state = "stan żółwia", token = "t1";
		// Path and token lengths are counted in chars and the state in UTF-8 bytes: 'stan żółwia'
		// is 11 chars but 14 bytes, so the movie is 70 + 9 + 14 + 2 = 95 bytes.
		int p = path.length(), s = state.getBytes("UTF-8").length, t = token.length();
		byte[] swf = new FlashGenerator().build(path, state, token);
		assertEquals("FWS", new String(swf, 0, 3, "ISO-8859-1"));
		assertEquals(70 + p + s + t, swf.length);
		// Bytes 4 to 7 hold the total length.
		assertEquals(swf.length, uint(swf, 4, 4));
		assertEquals(0x033f, uint(swf, 21, 2));
		// The length at offset 23 covers the bytes from 27 up to 4 bytes before the end.
		assertEquals(swf.length - 27 - 4, uint(swf, 23, 4));
		// Each length field counts its strings plus fixed extra bytes: 2 + p for the path, 9 + s
		// for the name state and its value, and 9 + t for the token.
		assertEquals(2 + p, uint(swf, 28, 2));
		assertEquals(path, new String(swf, 31, p, "UTF-8"));
		assertEquals(0x20, swf[32 + p]);
		assertEquals(9 + s, uint(swf, 34 + p, 2));
		assertEquals("state", new String(swf, 37 + p, 5, "UTF-8"));
		assertEquals(state, new String(swf, 44 + p, s, "UTF-8"));
		assertEquals(0x1d, swf[45 + p + s]);
		assertEquals(9 + t, uint(swf, 47 + p + s, 2));
		assertEquals(token, new String(swf, 57 + p + s, t, "UTF-8"));
		assertEquals(0x1d, swf[58 + p + s + t]);
		// Null strings count as zero length, which gives the 70-byte minimum.
		assertEquals(70, new FlashGenerator().build(null, null, null).length);
	}

	/**
	 * Sends the request line and a blank line on a fresh connection and reads the reply with
	 * FlashGenerator.readStream; a zero-length result means the server closed the connection
	 * without answering.
	 */
	static byte[] get(int port, String requestLine) throws Exception {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
		socket.getOutputStream().write((requestLine + "\r\n\r\n").getBytes("ISO-8859-1"));
		InputStream is = socket.getInputStream();
		byte[] reply = FlashGenerator.readStream(is);
		socket.close();
		return reply;
	}

	@Test(timeout = 20000)
	public void serverSendsPageThenMovieAndStops() throws Exception {
		// Port 0 finds a free port, which is closed again so the server can bind it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		byte[] swf = new FlashGenerator().build("_root", "state", "token");
		SimpleServer server = new SimpleServer(port, swf);
		final Vector heard = new Vector();
		server.setServerListner(new ServerListener() {
			public void serverConnected() { heard.addElement("connected"); }
			public void serverDisconnected() { heard.addElement("disconnected"); }
		});
		Thread thread = new Thread(server);
		// The server runs on its own thread, and the loop that follows holds off connecting until
		// the listener has reported connected.
		thread.start();
		while (heard.isEmpty()) Thread.sleep(10);

		// A connection closed without a request, an empty line, a bare GET and an unknown page all
		// get no reply, and the server goes on serving.
		new Socket(InetAddress.getLoopbackAddress(), port).close();
		assertEquals(0, get(port, "").length);
		assertEquals(0, get(port, "GET").length);
		String page = new String(get(port, "GET /getparams.html HTTP/1.0"), "ISO-8859-1");
		assertTrue(page.startsWith("HTTP/1.0 200 OK\r\n"));
		assertTrue(page.indexOf("text/html") > 0 && page.indexOf("getparams.swf") > 0);
		assertEquals(0, get(port, "GET /other.html HTTP/1.0").length);

		// The movie reply must be this fixed header followed by exactly the bytes given to the
		// server.
		byte[] reply = get(port, "GET /getparams.swf HTTP/1.0");
		String header = "HTTP/1.0 200 OK\r\nContent-Type: application/x-shockwave-flash\r\nConnection: close\r\n\r\n";
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(header.getBytes("ISO-8859-1"));
		expected.write(swf);
		assertArrayEquals(expected.toByteArray(), reply);
		// The thread ends after serving the movie, and the listener has heard one connect and one
		// disconnect.
		thread.join();
		assertEquals("[connected, disconnected]", heard.toString());
	}
}
