/*
 * Runs CMIWrapper and CompoundCMIWrapper against one HacpServer started for the whole class on a
 * free port, and each test keeps its data apart with its own session ids. Most tests write through
 * one wrapper, commit, and then open a second wrapper on the same session to check what the server
 * kept. An exit is checked by a later request on that session failing with Invalid Session ID. One
 * test drives requests through a SyncLoader on the calling thread and adds its own reply handlers
 * to the shared server.
 */
package pl.garrono.lms.client;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ds.url.Load;
import ds.url.URLLoader;
import ds.url.Worker;
import lms.HacpServer;
import pl.garrono.lms.client.noa.NOActivity;
import pl.garrono.lms.client.objectives.InnerLMS;

public class HacpTest
{
    /**
     * Shared by all tests: started in startLMS, stopped in stopLMS, and given an extra /parts
     * context by syncLoaderCarriesTheRequests.
     */
    static HttpServer server;
    static URL url;

    @BeforeClass
    public static void startLMS() throws Exception
    {
        // Port 0 lets the system choose a free port, and the URL below is built from the port
        // actually bound.
        server = HacpServer.start(0, new HacpServer());
        url = new URL("http://localhost:" + server.getAddress().getPort() + "/cmiapi/cmiapi");
    }

    @AfterClass
    public static void stopLMS()
    {
        server.stop(0);
    }

    static byte[] read(InputStream is) throws IOException
    {
        // Takes the whole stream in one read sized by available(), so it relies on the stream
        // reporting all its remaining bytes at once; otherwise the array is longer than what was
        // read and ends in zeros.
        byte[] data = new byte[is.available()];
        is.read(data);
        return data;
    }

    @Test
    public void stateScoreAndTimeCommittedThenReadByNextWrapper() throws Exception
    {
        byte[] state = new byte[600];
        // Each byte is i*7 cut to 8 bits, e.g. index 40 gives 280, stored as 24, so any reordering
        // or truncation of the state shows in the comparison below.
        for (int i = 0; i < state.length; i++) state[i] = (byte) (i * 7);
        CMIWrapper first = new CMIWrapper(url, "s1", null);
        // A fresh session has empty state and status not attempted; the mixed-case name used here
        // and the lowercase names used below show that property lookup ignores case.
        assertEquals(0, read(first.getState()).length);
        assertEquals("not attempted", first.getProperty("Core.Lesson_Status"));
        first.setState(state);
        first.setScore("75");
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds, read back below as 01:02:05.
        first.setSessionTime(3725);
        first.setProperty("Core", "Lesson_Status", "passed");
        first.commit();

        CMIWrapper next = new CMIWrapper(url, "s1", null);
        assertArrayEquals(state, read(next.getState()));
        assertEquals("75", next.getProperty("core.score"));
        assertEquals("01:02:05", next.getProperty("core.time"));
        assertEquals("passed", next.getProperty("core.lesson_status"));
        // Lesson location was never set, yet it reads back as 0.
        assertEquals("0", next.getProperty("core.lesson_location"));
        assertTrue(next.getProperty("ydp.hacp.incoming").startsWith("[Core]"));
        assertEquals(url.toExternalForm(), next.getProperty("ydp.hacp.url"));
        next.exit();

        // After the exit the server no longer knows s1, so even the first request of a new wrapper
        // fails with error 3.
        try {
            new CMIWrapper(url, "s1", null).getState();
            fail();
        }
        catch (IOException x) {
            assertEquals("AICC/CMI error: 3, message: Invalid Session ID", x.getMessage());
        }
    }

    @Test
    public void commitAndExitStringsForTheCaller() throws Exception
    {
        CMIWrapper wrapper = new CMIWrapper(url, "s2", "pw");
        wrapper.setScore("10");
        // The putparam request the wrapper would send, with session id and password in its query.
        String commit = wrapper.getProperty("ydp.commit.string");
        assertTrue(commit.startsWith("command=putparam&version=2.0&session_id=s2&au_password=pw&AICC_data="));
        // 10 is the length of AICC_data=; what follows is URL-encoded, so it is decoded before its
        // CRLF-ended lines are checked.
        String data = URLDecoder.decode(commit.substring(commit.indexOf("AICC_data=") + 10), "UTF-8");
        assertTrue(data.indexOf("lesson_location=0\r\n") >= 0);
        // With only a score set, the status goes out as I.
        assertTrue(data.indexOf("lesson_status=I\r\n") >= 0);
        assertTrue(data.indexOf("score=10\r\n") >= 0);
        // The exit request carries empty AICC data.
        assertEquals("command=exitau&version=2.0&session_id=s2&au_password=pw&AICC_data=",
                wrapper.getProperty("ydp.exit.string"));
    }

    @Test
    public void requestPluginAnswersGetparamItself() throws Exception
    {
        CMIWrapper wrapper = new CMIWrapper(url, "s3", null);
        wrapper.setRequestPlugin(new RequestPlugin() {
            public boolean handleRequest(Hashtable params, Hashtable response)
            {
                // Only getparam is answered here; returning false for any other command lets
                // putparam reach the server, as the last assert shows.
                if (!params.get("command").equals("getparam")) return false;
                response.put("error", "0");
                // standard Base64 with '+' and '/': written by an older encoder
                response.put("aicc_data", "[Core]\r\nScore=42\r\n[Core_Lesson]\r\n+/+/\r\n");
                return true;
            }
        });
        assertEquals("42", wrapper.getProperty("core.score"));
        // The standard-alphabet text +/+/ must decode to these three bytes, so state written with
        // '+' and '/' is still read.
        assertArrayEquals(new byte[] {(byte) 0xfb, (byte) 0xff, (byte) 0xbf}, read(wrapper.getState()));
        wrapper.commit();
        assertEquals("42", new CMIWrapper(url, "s3", null).getProperty("core.score"));
    }

    @Test(timeout = 20000)
    public void syncLoaderCarriesTheRequests() throws Exception
    {
        // Runs each load on the calling thread, calling frame until it succeeds or fails; the
        // worker ignores listener events and hands out a 16-byte shared buffer.
        SyncLoader loader = new SyncLoader() {
            public void load(Load load)
            {
                Worker worker = new Worker() {
                    byte[] buffer = new byte[16];
                    public void notifyListeners(URL u, int length, int readed, int event, URLLoader l) {}
                    public void remove(Load task) {}
                    public byte[] getSharedBuffer() {return buffer;}
                };
                while (!load.succeeded() && !load.failed()) load.frame(worker);
            }
        };
        CMIWrapper wrapper = new CMIWrapper(url, "s4", null, loader);
        assertEquals("not attempted", wrapper.getProperty("core.lesson_status"));
        wrapper.setScore("55");
        wrapper.commit();
        assertEquals("55", new CMIWrapper(url, "s4", null).getProperty("core.score"));
        wrapper.exit();
        try {
            // The first exit closed s4, so a second exit on the same wrapper is refused by the
            // server.
            wrapper.exit();
            fail();
        }
        catch (IOException x) {
            assertTrue(x.getMessage().endsWith("Invalid Session ID"));
        }

        // replies sent in two parts: without a declared length, and cut short of the declared one
        server.createContext("/parts", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException
            {
                exchange.getRequestBody().close();
                // A length of 0 makes the server send the body chunked with no declared length,
                // while 500 declares more bytes than the two writes supply, so that reply ends
                // short.
                exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().endsWith("chunked") ? 0 : 500);
                OutputStream os = exchange.getResponseBody();
                os.write("error=0\r\n".getBytes("ISO-8859-1"));
                os.flush();
                // The pause sends the first part apart from the second.
                try {Thread.sleep(200);} catch (InterruptedException x) {}
                os.write("error_text=Successful\r\naicc_data=[Core]\r\nScore=33\r\n".getBytes("ISO-8859-1"));
                os.close();
            }
        });
        // Both reply shapes must still give the score that comes only in the second part.
        assertEquals("33", new CMIWrapper(new URL(url, "/parts/chunked"), "s5", null, loader).getProperty("core.score"));
        assertEquals("33", new CMIWrapper(new URL(url, "/parts/cut"), "s5", null, loader).getProperty("core.score"));
    }

    @Test
    public void noActivitiesComeBackInNextSession() throws Exception
    {
        CMIWrapper first = new CMIWrapper(url, "n1", null);
        first.getState();
        first.setProperty("Core", "lms_vendor", "LEO LMS");
        first.addNOActivity(new NOActivity("q1", "page1", "Essay", "Zażółć, gęślą | 100%"));
        // Null location and content are accepted; q2 is removed before the commit, so only q1
        // comes back.
        first.addNOActivity(new NOActivity("q2", null, "Dropped", null));
        first.removeNOActivity("q2");
        first.commit();

        NOActivity[] noas = new CMIWrapper(url, "n1", null).getIncomingNOA();
        assertEquals(1, noas.length);
        assertEquals("q1", noas[0].getId());
        assertEquals("page1", noas[0].getLocation());
        assertEquals("Essay", noas[0].getTitle());
        // Non-ASCII letters, a comma, a pipe and a percent sign in the content survive the round
        // trip.
        assertEquals("Zażółć, gęślą | 100%", noas[0].getContent());

        // Session n2 commits the same kind of NOA without the Core lms_vendor value set in n1, and
        // gets none back.
        CMIWrapper other = new CMIWrapper(url, "n2", null);
        other.getState();
        other.addNOActivity(new NOActivity("q1", "page1", "Essay", "text"));
        other.commit();
        assertEquals(0, new CMIWrapper(url, "n2", null).getIncomingNOA().length);
    }

    @Test
    public void objectiveScoresAndStatusesFoundByNextSession() throws Exception
    {
        CompoundCMIWrapper first = new CompoundCMIWrapper(url, "o1", null);
        RuntimeAPI j1 = first.getLMSForObjective("j1");
        j1.setScore("100");
        j1.setState(new byte[] {5, 6});
        j1.commit();
        // Turned on between the two commits; the next session then reads core.score 75, the mean
        // of 100 and 50.
        first.setAutoCalcLOResult(true);
        RuntimeAPI j2 = first.getLMSForObjective("j2");
        j2.setScore("50");
        j2.commit();

        CompoundCMIWrapper next = new CompoundCMIWrapper(url, "o1", null);
        InnerLMS again = (InnerLMS) next.getLMSForObjective("j1");
        // A score of 100 gives status pass, and 50 gives complete.
        assertEquals("100", next.objectives.get("j1").getScore());
        assertEquals("pass", next.objectives.get("j1").getStatus());
        assertEquals("50", next.objectives.get("j2").getScore());
        assertEquals("complete", next.objectives.get("j2").getStatus());
        // Each objective keeps its own state, read back through that objective's InnerLMS.
        assertArrayEquals(new byte[] {5, 6}, read(again.getState()));
        assertEquals("75", next.getProperty("core.score"));
        assertEquals("75", again.getProperty("core", "score"));
    }
}
