package pl.garrono.lms.simple2;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import browser.AppletHost;
import lms.HacpServer;
import pl.garrono.lms.client.CMIWrapper;
import pl.garrono.lms.client.RequestPlugin;
import pl.garrono.lms.simple2.fcs.FCSEntry;

public class SimpleLMSTest
{
   static HacpServer lms = new HacpServer();
   static HttpServer server;
   static URL url;

   @BeforeClass
   public static void startLMS() throws Exception
   {
      server = HacpServer.start(0, lms);
      url = new URL("http://localhost:" + server.getAddress().getPort() + "/cmiapi/cmiapi");
   }

   @AfterClass
   public static void stopLMS()
   {
      server.stop(0);
   }

   static void waitFor(ScriptableLMS s, int bits) throws InterruptedException
   {
      for (int i = 0; i < 500 && (s.getState() & bits) != bits; i++) Thread.sleep(10);
      assertEquals(bits, s.getState() & bits);
   }

   /**
    * Loads what the LMS stand-in stored for a session, even one that has been exited.
    */
   static CMISimpleLMS stored(final String sid)
   {
      CMISimpleLMS s = new CMISimpleLMS(url, sid, null);
      s.setRequestPlugin(new RequestPlugin() {
         public boolean handleRequest(Hashtable params, Hashtable response)
         {
            response.put("error", "0");
            response.put("aicc_data", lms.sessions.get(sid));
            return true;
         }
      });
      s.syncLoadState();
      return s;
   }

   static Hashtable objectiveScores(ScriptableLMS s)
   {
      Hashtable scores = new Hashtable();
      for (int i = 0; s.getProperty("objectives_status.j_id." + i) != null; i++)
         scores.put(s.getProperty("objectives_status.j_id." + i), s.getProperty("objectives_status.j_score." + i));
      return scores;
   }

   static Hashtable committedScores(CMICompoundLMS compound, String sid, String results) throws Exception
   {
      compound.syncLoadState();
      compound.setObjectivesResults(results);
      compound.commit();
      waitFor(compound, ScriptableLMS.OUT_DATA_SENT);
      return objectiveScores(stored(sid));
   }

   static void assertSessionClosed(String sid)
   {
      try
      {
         new CMIWrapper(url, sid, null).getState();
         fail();
      }
      catch (Exception x) {assertTrue(x.getMessage().endsWith("Invalid Session ID"));}
   }

   @Test
   public void connectorSessionRoundTrip() throws Exception
   {
      final Object gate = new Object();
      final boolean[] open = {false};
      final Vector heard = new Vector();
      CMISimpleLMS first = new CMISimpleLMS(url, "c1", null);
      first.setRequestPlugin(new RequestPlugin() {
         public boolean handleRequest(Hashtable params, Hashtable response) throws IOException
         {
            synchronized (gate)
            {
               while (!open[0]) try {gate.wait();} catch (InterruptedException x) {}
            }
            return false;
         }
      });
      first.addStateChangedListener(new LMSStateChangedListener() {
         public void stateChanged(int newState, int oldState)
         {
            heard.addElement(new int[] {newState, oldState});
         }
      });
      first.startSession();
      assertEquals(ScriptableLMS.LESSON_DATA_IN_PROGRESS, first.getState());
      first.setResult("11");
      first.setLessonCore("lost");
      synchronized (gate)
      {
         open[0] = true;
         gate.notifyAll();
      }
      waitFor(first, ScriptableLMS.SESSION_STARTED | ScriptableLMS.LESSON_DATA_LOADED);
      assertArrayEquals(new int[] {ScriptableLMS.LESSON_DATA_IN_PROGRESS, 0}, (int[]) heard.firstElement());
      assertEquals(first.getState(), ((int[]) heard.lastElement())[0]);
      assertEquals("", first.getLessonCore());

      first.wrapper.setProperty("Core", "lms_vendor", "LEO");
      first.setLessonCore("Zażółć\r\ngęślą");
      first.setNOAString("a1,Title,one%2c two,loc1|broken,record");
      first.setSessionTime("61");
      first.commit();
      waitFor(first, ScriptableLMS.OUT_DATA_SENT);

      CMISimpleLMS next = new CMISimpleLMS(url, "c1", null);
      next.syncLoadState();
      assertEquals("Zażółć\r\ngęślą", next.getLessonCore());
      assertEquals("a1,Title,one%2c two,loc1,,", next.getNOAString());
      assertNull(next.getProperty("core.score"));
      assertEquals("00:01:01", next.getProperty("core.time"));
      next.setStatus("completed");
      next.setRequestPlugin(new RequestPlugin() {
         boolean refused;
         public boolean handleRequest(Hashtable params, Hashtable response) throws IOException
         {
            if (refused || !params.get("command").equals("exitau")) return false;
            refused = true;
            throw new IOException("exit refused");
         }
      });
      next.syncCommitAndExit();
      assertEquals(0, next.getState() & (ScriptableLMS.OUT_DATA_SENT | ScriptableLMS.SESSION_CLOSED));
      next.stop();
      // a refused exit leaves the session open, so the next stop exits
      assertEquals(ScriptableLMS.OUT_DATA_SENT | ScriptableLMS.SESSION_STARTED | ScriptableLMS.LESSON_DATA_LOADED,
                   next.getState());
      next.stop();
      assertEquals(ScriptableLMS.OUT_DATA_SENT | ScriptableLMS.SESSION_CLOSED | ScriptableLMS.LESSON_DATA_LOADED,
                   next.getState());
      assertSessionClosed("c1");
      assertEquals("completed", stored("c1").getProperty("core.lesson_status"));
   }

   @Test
   public void noaStringEncodingRoundTrip()
   {
      CMISimpleLMS s = new CMISimpleLMS(url, "e1", null);
      String text = "a,b|c%d\re ż";
      String encoded = s.noaEncode(text);
      assertEquals("a%2cb%7cc%25d%0de ż", encoded);
      assertEquals(text, s.noaDecode(encoded));
      assertEquals("", s.noaEncode(null));
   }

   @Test
   public void lessonCoreBytesWithAndWithoutPrefix() throws Exception
   {
      byte[] packed = CMISimpleLMS.lessonData2Bytes("żółw");
      assertTrue(CMISimpleLMS.startsWith(packed, CMISimpleLMS.COMPRESSED_PREFIX));
      assertEquals("żółw", CMISimpleLMS.bytes2lessonData(new java.io.ByteArrayInputStream(packed)));
      assertEquals("plain", CMISimpleLMS.bytes2lessonData(new java.io.ByteArrayInputStream("plain".getBytes("UTF8"))));
      assertEquals(0, CMISimpleLMS.lessonData2Bytes(null).length);
   }

   @Test
   public void objectiveResultsByPosition() throws Exception
   {
      Vector ids = new Vector();
      ids.addElement("j1");
      ids.addElement("j2");
      ids.addElement("j3");
      assertEquals(0, committedScores(new CMICompoundLMS(url, "k1", null, ids), "k1", "70,90").size());
      Hashtable scores = committedScores(new CMICompoundLMS(url, "k2", null, ids), "k2", "70, 90 ,100");
      assertEquals(3, scores.size());
      assertEquals("70", scores.get("j1"));
      assertEquals("90", scores.get("j2"));
      assertEquals("100", scores.get("j3"));
   }

   @Test
   public void fcsItemsAndSubItemsScored() throws Exception
   {
      Hashtable items = new Hashtable();
      items.put("a", new FCSEntry("a", "p=j1&p0=j2&p1=j3"));
      items.put("b", new FCSEntry("b", "p=j4&p0=j5"));
      Hashtable scores = committedScores(new CMIFcsLMS(url, "f1", null, items), "f1", "a=80,70,90;b=60,1,2;zz=5");
      assertEquals(4, scores.size());
      assertEquals("80", scores.get("j1"));
      assertEquals("70", scores.get("j2"));
      assertEquals("90", scores.get("j3"));
      assertEquals("60", scores.get("j4"));
   }

   @Test
   public void loadRunsThroughEachSecurityProvider() throws Exception
   {
      try
      {
         SystemSecurityProvider.setProvider(new J2SecurityProvider(true));
         CMISimpleLMS j2 = new CMISimpleLMS(url, "p1", null);
         j2.syncLoadState();
         assertEquals(ScriptableLMS.SESSION_STARTED | ScriptableLMS.LESSON_DATA_LOADED, j2.getState());

         SystemSecurityProvider.setProviderClass("pl.garrono.lms.simple2.MSSecurityProvider");
         assertTrue(SystemSecurityProvider.getProvider() instanceof MSSecurityProvider);
         CMISimpleLMS ms = new CMISimpleLMS(url, "p2", null);
         ms.startSession();
         waitFor(ms, ScriptableLMS.SESSION_STARTED | ScriptableLMS.LESSON_DATA_LOADED);
      }
      finally
      {
         SystemSecurityProvider.setProviderClass(null);
      }
   }

   static void runApplet(String appletClass, String sid, String[] params) throws Exception
   {
      String[] args = new String[params.length + 3];
      args[0] = "pl.garrono.lms.simple2." + appletClass;
      args[1] = "aicc_url=" + url;
      args[2] = "aicc_sid=" + sid;
      System.arraycopy(params, 0, args, 3, params.length);
      AppletHost.main(args);
      assertSessionClosed(sid);
   }

   static final String COMMON = "all_params=aicc_url,aicc_sid,result,state_string,session_time,lesson_status,"
         + "noa_string,incoming_aicc_data,objectives_results,ps0,pe0,ps1,pe1,ps,pe,p0,p1,a";

   @Test(timeout = 20000)
   public void simpleAppletCommitsAndExits() throws Exception
   {
      runApplet("SimpleLMS1", "A1", new String[] {COMMON, "result=85", "state_string=page 3\\u000aend",
            "session_time=125", "lesson_status=passed",
            "incoming_aicc_data=[Core]\\u000d\\u000alms_vendor=LEO\\u000d\\u000a",
            "noa_string=n1,Title,text\\u0020one,loc"});
      CMISimpleLMS s = stored("A1");
      assertEquals("85", s.getProperty("core.score"));
      assertEquals("page 3\nend", s.getLessonCore());
      assertEquals("00:02:05", s.getProperty("core.time"));
      assertEquals("passed", s.getProperty("core.lesson_status"));
      assertEquals("n1,Title,text one,loc,,", s.getNOAString());
   }

   @Test(timeout = 20000)
   public void compoundAppletTakesEachObjectiveForm() throws Exception
   {
      String[][] forms = {
         {"ps0=j1", "pe0=j2", "ps1=j3", "pe1=j3"},
         {"ps=j1", "pe=j3"},
         {"p0=j1", "p1=j2"}};
      int[] counts = {3, 3, 2};
      for (int f = 0; f < forms.length; f++)
      {
         String[] params = new String[forms[f].length + 4];
         params[0] = COMMON;
         params[1] = "session_time=5";
         params[2] = "result=90";
         params[3] = "objectives_results=" + (counts[f] == 3 ? "70,90,100" : "70,90");
         System.arraycopy(forms[f], 0, params, 4, forms[f].length);
         runApplet("CompoundLMS1", "B" + f, params);
         Hashtable scores = objectiveScores(stored("B" + f));
         assertEquals(counts[f], scores.size());
         assertEquals("70", scores.get("j1"));
         assertEquals("90", scores.get("j2"));
      }
   }

   @Test(timeout = 20000)
   public void fcsAppletScoresItems() throws Exception
   {
      runApplet("FcsCompoundLMS1", "C1", new String[] {COMMON, "session_time=5",
            "a=p=j10&ps=j11&pe=j12", "objectives_results=a=80,70,90"});
      Hashtable scores = objectiveScores(stored("C1"));
      assertEquals("80", scores.get("j10"));
      assertEquals("70", scores.get("j11"));
      assertEquals("90", scores.get("j12"));
   }

   @Test
   public void appletRefusesMissingSession() throws Exception
   {
      try
      {
         AppletHost.main(new String[] {"pl.garrono.lms.simple2.SimpleLMS1", "all_params=aicc_url,aicc_sid",
               "aicc_url=" + url});
         fail();
      }
      catch (RuntimeException x)
      {
         assertEquals("Can't initialize lms connector, invalid params ???", x.getMessage());
      }
   }
}
