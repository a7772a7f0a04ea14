/*
 * Connects scripted calls to a CMI runtime wrapper. Setters forward lesson state, score, status,
 * session time and NOA records to the wrapper, while loading, committing and exiting run as
 * Runnables on a new thread or on the caller's thread. A single int bit field, changed under the
 * object lock, holds three groups of flags: session, loaded data and outgoing commit. Each group
 * changes only through its own setter, which notifies the registered listeners. Lesson data is
 * stored as UTF-8, gzip-compressed behind a four-byte marker, and can be read back in either form.
 */
package pl.garrono.lms.simple2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import pl.garrono.lms.client.CMIWrapper;
import pl.garrono.lms.client.PlugableClient;
import pl.garrono.lms.client.RequestPlugin;
import pl.garrono.lms.client.RuntimeAPI;
import pl.garrono.lms.client.noa.NOARuntimeAPI;
import pl.garrono.lms.client.noa.NOActivity;

public class CMISimpleLMS implements ScriptableLMS, PlugableClient
{
   /**
    * The same charset name is used for writing and reading, so text written by lessonData2Bytes
    * decodes back unchanged in bytes2lessonData.
    */
   static public final String LESSON_DATA_ENCODING = "UTF8";
   /**
    * The wrapper comes from the overridable createWrapper, so a subclass override runs before that
    * subclass's own constructor body and field initializers.
    */
   public CMISimpleLMS(URL lmsURL, String sessionID, String pwd)
   {
      createWrapper(lmsURL, sessionID, pwd);
   }

   /**
    * The plugin is forwarded only if the wrapper accepts plugins; otherwise it is dropped without
    * notice.
    */
   public void setRequestPlugin(RequestPlugin rp)
   {
      if (wrapper instanceof PlugableClient)
         ((PlugableClient) wrapper).setRequestPlugin(rp);
   }

   public void addStateChangedListener(LMSStateChangedListener l)
   {
      stateListeners.addElement(l);
   }

   /**
    * Returns at once if any STATUS_MASK bit is set. The check and the switch to LOADING share one
    * lock, so two callers cannot both start a load. If the runnable or thread cannot be created,
    * the state becomes LOAD_ERROR, which is outside STATUS_MASK and so allows a later retry.
    */
   public void startSession()
   {
      synchronized (this)
      {
         if ((state & STATUS_MASK) != 0) return;
         setDataState(LOADING);
      }
      try
      {
         Runnable sRunnable = SystemSecurityProvider.getProvider().getSecureRunnable(new LoadLessonData());
         (new Thread(sRunnable)).start();
      }
      catch (Exception x) {setDataState(LOAD_ERROR);}
   }

   /**
    * Null until a load succeeds; after that it holds the text last loaded or last accepted by
    * setLessonCore.
    */
   public synchronized String getLessonCore()
   {
      return lessonData;
   }

   public synchronized void setLessonCore(String lessonCore)
   {
      try
      {
         if ((state & BUSY_MASK) != 0) return;
         wrapper.setState(lessonData2Bytes(lessonCore));
         // The cached copy changes only after the wrapper accepted the bytes, so a failed write
         // leaves getLessonCore returning the old text.
         lessonData = lessonCore;
      }
      catch (IOException x) {x.printStackTrace();}
      catch (Exception x) {x.printStackTrace();}
   }

   /**
    * Ignored while busy, like the other setters; an InvocationTargetException from the wrapper is
    * swallowed without output.
    */
   public synchronized void setResult(String result)
   {
      if ((state & BUSY_MASK) != 0) return;
      try
      {
         wrapper.setScore(result);
      }
      catch (IOException x) {x.printStackTrace();}
      catch (InvocationTargetException x) {}
   }

   /**
    * Writes the Lesson_Status element of the Core group, under the same busy rule.
    */
   public synchronized void setStatus(String status)
   {
      if ((state & BUSY_MASK) != 0) return;
      try
      {
         wrapper.setProperty("Core", "Lesson_Status", status);
      }
      catch (IOException x) {x.printStackTrace();}
      catch (InvocationTargetException x) {}
   }

   /**
    * Percent-escapes the characters that have meaning in the NOA string: '%', the record separator
    * '|', the field separator ',' and carriage return. Null or empty input gives "". Example:
    * "a,b|c" becomes "a%2cb%7cc". Because '%' itself is escaped, noaDecode gets back the exact
    * text.
    */
   public String noaEncode(String s)
   {
      String res = "";
      if (s != null && s.length() > 0)
      {
         StringBuffer mres = new StringBuffer();
         for (int i = 0; i < s.length(); i++)
         {
            char c = s.charAt(i);
            switch (c)
            {
            case '%':
               mres.append("%25");
               break;
            case '|':
               mres.append("%7c");
               break;
            case ',':
               mres.append("%2c");
               break;
            case '\r':
               mres.append("%0d");
               break;
            default:
               mres.append(c);
            }
         }
         res = mres.toString();
      }
      return res;
   }

   /**
    * s must not be null. A run of consecutive escapes is collected into one byte array of size
    * (remaining chars)/3, which is enough because each escape takes three chars. Example: for
    * "a%2cb" it reads "2c" at i=1, moves i to 4 and appends ",", then "b", giving "a,b". Bad hex
    * digits or a trailing "%x" throw IllegalArgumentException. Returns s itself when it has no
    * escape.
    */
   public String noaDecode(String s)
   {
      boolean needToChange = false;
      StringBuffer sb = new StringBuffer();
      int numChars = s.length();
      int i = 0;


      while (i < numChars)
      {
         char c = s.charAt(i);
         switch (c)
         {
         case '%':
            try
            {
               byte[] bytes = new byte[(numChars - i) / 3];
               int pos = 0;

               // The loop stops at the end of the string or at the first char that is not '%'. i
               // then points at the next unread char, so the outer loop continues from there
               // without its own increment.
               while (((i + 2) < numChars) && (c == '%'))
               {
                  bytes[pos++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                  i += 3;
                  if (i < numChars)
                  {
                     c = s.charAt(i);
                  }
               }

               // A trailing, incomplete byte encoding such as "%x" will
               // cause an exception to be thrown

               if ((i < numChars) && (c == '%'))
               {
                  throw new IllegalArgumentException
                                    ("URLDecoder: Incomplete trailing escape (%) pattern");
               }
               sb.append(new String(bytes, 0, pos));
               needToChange = true;
            }
            catch (NumberFormatException e)
            {
               throw new IllegalArgumentException
                                 ("URLDecoder: Illegal hex characters in escape (%) pattern - " + e.getMessage());
            }
            break;
         default:
            sb.append(c);
            i++;
         }
      }

      return (needToChange ? sb.toString() : s);
   }


   /**
    * Built by LoadLessonData, and null until a load has run with an NOA-capable wrapper.
    */
   public String getNOAString()
   {
      return incomingNOA;
   }

   /**
    * Does nothing while busy, for null input, or when the wrapper lacks NOA support.
    */
   public synchronized void setNOAString(String snoas)
   {
      if ((state & BUSY_MASK) != 0) return;
      if (snoas != null)
      {
         System.out.println("set noa string: " + snoas);
         if (wrapper instanceof NOARuntimeAPI)
         {
            NOARuntimeAPI nApi = (NOARuntimeAPI) wrapper;
            try
            {
               StringTokenizer noas = new StringTokenizer(snoas, "|");
               while (noas.hasMoreTokens())
               {
                  // Each '|' record must have at least id, title, content and location separated
                  // by ','; a record with fewer fields or a broken '%' escape is skipped silently.
                  StringTokenizer noa = new StringTokenizer(noas.nextToken(), ",");
                  try
                  {
                     String id = noaDecode(noa.nextToken());
                     String title = noaDecode(noa.nextToken());
                     String content = noaDecode(noa.nextToken());
                     String location = noaDecode(noa.nextToken());
                     // The id gets the location and '.' as a prefix, the inverse of
                     // LoadLessonData, which strips everything up to the last '.' before sending
                     // an id out.
                     NOActivity n = new NOActivity(location + "." + id, location, title, content);
                     nApi.addNOActivity(n);
                  }
                  catch (NoSuchElementException x) {}
                  catch (IllegalArgumentException x) {}
               }
            }
            catch (IOException x) {x.printStackTrace();}
            System.out.println("xit set noa string: " +  snoas);
         }
      }
   }

   /**
    * Null or non-numeric input is swallowed, so no time is sent.
    */
   public synchronized void setSessionTime(String sessionInSeconds)
   {
      try {setSessionTime(Integer.parseInt(sessionInSeconds));}catch (Exception x) {}
   }

   public synchronized void setSessionTime(int sessionInSeconds)
   {
      if ((state & BUSY_MASK) != 0) return;
      try {wrapper.setSessionTime(sessionInSeconds);}
      catch (IOException x) {x.printStackTrace();}
      catch (Exception x) {}
   }

   /**
    * Not gated by the busy bits; returns null after printing any failure.
    */
   public synchronized String getProperty(String name)
   {
      try {return wrapper.getProperty(name);}
      catch (IOException x) {x.printStackTrace();}
      catch (Exception x) {x.printStackTrace();}
      return null;
   }

   /**
    * Same guard and transition as startSession, but the load runs on the calling thread. Unless
    * the guard returned early, the state is LOADED_OK or LOAD_ERROR when this returns.
    */
   public void syncLoadState()
   {
      synchronized (this)
      {
         if ((state & STATUS_MASK) != 0) return;
         setDataState(LOADING);
      }
      try
      {
         Runnable sRunnable = SystemSecurityProvider.getProvider().getSecureRunnable(new LoadLessonData());
         sRunnable.run();
      }
      catch (Exception x)
      {
         x.printStackTrace();
         setDataState(LOAD_ERROR);
      }
   }

   boolean syncCommit = false;
   /**
    * Performs the deferred commit and exit only if syncCommitAndExit was called earlier; otherwise
    * it does nothing.
    */
   public void stop()
   {
      if (syncCommit) _syncCommitAndExit();
   }

   /**
    * Only records the request; the commit and exit run later, on whichever thread calls stop().
    */
   public void syncCommitAndExit()
   {
      syncCommit = true;
   }

   /**
    * Commits, then exits, on the calling thread. If the commit guard fails, the method returns and
    * the exit is skipped too. COMMIT_ERROR is not a busy bit, so after a failed commit the exit
    * still runs whenever SESSION is set. If the exit runnable cannot be created, SESSION is
    * restored.
    */
   public void _syncCommitAndExit()
   {
     synchronized (this)
      {
         if ((state & (BUSY_MASK | NO_SESSION)) != 0) return;
         if ((state & LOADED_OK) == 0) return;
         setOutDataState(COMMITING);
      }
      try
      {
         Runnable sRunnable = SystemSecurityProvider.getProvider().getSecureRunnable(new SendLessonData());
         sRunnable.run();
      }
      catch (Exception x)
      {
         x.printStackTrace();
         setOutDataState(COMMIT_ERROR);
      }

      synchronized (this)
      {
         if ((state & (BUSY_MASK | NO_SESSION)) != 0) return;
         if ((state & SESSION) == 0) return;
         setSessionState(EXITING);
      }
      try
      {
         Runnable sRunnable = SystemSecurityProvider.getProvider().getSecureRunnable(new ExitLesson());
         sRunnable.run();
      }
      catch (Exception x)
      {
         x.printStackTrace();
         setSessionState(SESSION);
      }
   }

   /**
    * Asynchronous commit with the same guard as the commit step of _syncCommitAndExit. COMMITING
    * is set under the lock before the thread starts, so a second call returns at once.
    */
   public void commit()
   {
      synchronized (this)
      {
         if ((state & (BUSY_MASK | NO_SESSION)) != 0) return;
         if ((state & LOADED_OK) == 0) return;
         setOutDataState(COMMITING);
      }
      try
      {
         Runnable sRunnable = SystemSecurityProvider.getProvider().getSecureRunnable(new SendLessonData());
         (new Thread(sRunnable)).start();
      }
      catch (Exception x)
      {
         setOutDataState(COMMIT_ERROR);
      }
   }

   /**
    * Asynchronous exit; needs SESSION and no busy or NO_SESSION bit. EXITING replaces SESSION in
    * the session group, which is why SESSION is put back when the thread cannot start.
    */
   public void endSession()
   {
      synchronized (this)
      {
         if ((state & (BUSY_MASK | NO_SESSION)) != 0) return;
         if ((state & SESSION) == 0) return;
         setSessionState(EXITING);
      }
      try
      {
         Runnable sRunnable = SystemSecurityProvider.getProvider().getSecureRunnable(new ExitLesson());
         (new Thread(sRunnable)).start();
      }
      catch (Exception x)
      {
         setSessionState(SESSION);
      }
   }

   /**
    * Returns the raw bits; for example 0x49 means SESSION, LOADED_OK and COMMIT_OK.
    */
   public int getState()
   {
      return state;
   }

   /**
    * Each mask covers one group of flags that replace one another: session 0x0007, load 0x0038,
    * outgoing data 0x01C0.
    */
   private final static int LOAD_MASK = 0x0038;
   private final static int OUT_DATA_MASK = 0x01C0;
   private final static int SESSION_MASK = 0x0007;
   /**
    * Equals COMMITING|LOADING|LOADED_OK|EXITING|NO_SESSION; any of these blocks a new load.
    */
   private final static int STATUS_MASK = 0x012E;
   // an operation is in progress: loading, exiting or committing
   private final static int BUSY_MASK = 0x0124;
   private static final int SESSION = 0x0001;
   private static final int NO_SESSION = 0x0002;
   private static final int EXITING = 0x0004;
   private static final int LOADED_OK = 0x0008;
   private static final int LOAD_ERROR = 0x0010;
   private static final int LOADING = 0x0020;
   private static final int COMMIT_OK = 0x0040;
   private static final int COMMIT_ERROR = 0x0080;
   private static final int COMMITING = 0x0100;

   /**
    * Volatile so that the unsynchronized getState sees the latest value; every write goes through
    * the synchronized setters below.
    */
   private volatile int state = 0;
   /**
    * Clears only the load group, then sets dataState, leaving the other groups alone. Example:
    * state 0x21 (SESSION|LOADING) with LOADED_OK gives 0x01, then 0x09. Listeners are called while
    * the lock is held.
    */
   protected synchronized void setDataState(int dataState)
   {
      int oldState = state;
      state &= (~LOAD_MASK);
      state |= dataState;
      stateChanged(oldState, state);
   }

   /**
    * Same replace-within-group rule, applied to the commit bits.
    */
   protected synchronized void setOutDataState(int dataState)
   {
      int oldState = state;
      state &= (~OUT_DATA_MASK);
      state |= dataState;
      stateChanged(oldState, state);
   }

   /**
    * Same rule for the session bits; for example EXITING applied to 0x09 gives 0x0C.
    */
   protected synchronized void setSessionState(int sessionState)
   {
      int oldState = state;
      state &= (~SESSION_MASK);
      state |= sessionState;
      stateChanged(oldState, state);
   }

   /**
    * Creates a plain CMIWrapper only when no wrapper exists yet; subclasses override this to
    * install other wrapper types.
    */
   protected void createWrapper(URL lmsURL, String sessionID, String pwd)
   {
      if (wrapper == null)
         wrapper = new CMIWrapper(lmsURL, sessionID, pwd);
   }

   /**
    * Notifies listeners in registration order, passing the new state as the first argument and the
    * old state second.
    */
   protected void stateChanged(int oldState, int newState)
   {
      Enumeration e = stateListeners.elements();
      while (e.hasMoreElements())
      {
         ((LMSStateChangedListener)e.nextElement()).stateChanged(newState, oldState);
      }
   }

   String     lessonData;
   String incomingNOA;
   RuntimeAPI wrapper;
   /**
    * addStateChangedListener appends without a duplicate check, so a listener added twice is
    * notified twice.
    */
   Vector stateListeners = new Vector();


   /**
    * The finally block sets NO_SESSION on success and SESSION on any failure, so EXITING is
    * cleared on every outcome.
    */
   class ExitLesson implements Runnable
   {
      public void run()
      {
         boolean success = false;
         try
         {
            wrapper.exit();
            success = true;
         }
         catch (IOException x) {x.printStackTrace();}
         catch (InvocationTargetException ite) {ite.printStackTrace();}
         finally {setSessionState(success ? NO_SESSION : SESSION);}
      }
   }

   /**
    * Ends with COMMIT_OK or COMMIT_ERROR in finally, so COMMITING is cleared on every outcome of
    * run.
    */
   class SendLessonData implements Runnable
   {
      public void run()
      {
         boolean success = false;
         try
         {
            wrapper.commit();
            success = true;
         }
         catch (IOException x) {x.printStackTrace();}
         catch (InvocationTargetException x) {x.printStackTrace();}
         finally
         {
            setOutDataState(success ? COMMIT_OK : COMMIT_ERROR);
         }
      }
   }

   /**
    * Reads and decodes the state bytes, then, for NOA-capable wrappers, builds incomingNOA. Each
    * record is id,title,content,location,modificationDate followed by a trailing ',', and records
    * are joined by '|'. Every field is escaped with noaEncode, so separators inside values
    * survive.
    */
   class LoadLessonData implements Runnable
   {
      public void run()
      {
         boolean success = false;
         try
         {
            String temp = bytes2lessonData(wrapper.getState());
            synchronized (CMISimpleLMS.this)
            {
               lessonData = temp;
            }
            if (wrapper instanceof NOARuntimeAPI)
            {
               NOActivity[] noas = ((NOARuntimeAPI) wrapper).getIncomingNOA();
               StringBuffer iNoas = new StringBuffer();
               if (noas != null)
                  for (int i = 0; i < noas.length; i++)
                  {
                     if (i > 0) iNoas.append('|');
                     String id = noas[i].getId();
                     int ix = id.lastIndexOf(".");
                     // For example "a.b.7" becomes "7"; an id with no '.' or only a leading '.'
                     // stays whole.
                     if (ix > 0) id = id.substring(ix + 1);
                     iNoas.append(noaEncode(id));
                     iNoas.append(',');
                     iNoas.append(noaEncode(noas[i].getTitle()));
                     iNoas.append(',');
                     iNoas.append(noaEncode(noas[i].getContent()));
                     iNoas.append(',');
                     iNoas.append(noaEncode(noas[i].getLocation()));
                     iNoas.append(',');
                     iNoas.append(noaEncode(noas[i].getModificationDate()));
                     iNoas.append(',');
                  }
               synchronized (CMISimpleLMS.this)
               {
                  incomingNOA = iNoas.toString();
               }
            }
            success = true;
         }
         catch (IOException x) {x.printStackTrace();}
         catch (InvocationTargetException ite) {ite.printStackTrace();}
         finally
         {
            synchronized (CMISimpleLMS.this)
            {
               // On success, SESSION and then LOADED_OK are set under one lock, giving two
               // listener calls. On failure only LOAD_ERROR is set, and the session group keeps
               // its bits.
               if (success) setSessionState(SESSION);
               setDataState(success ? LOADED_OK : LOAD_ERROR);
            }
         }
      }
   }

   /**
    * Written before the gzip data; bytes2lessonData uses it to tell compressed data from plain
    * UTF-8 text.
    */
   public final static byte[] COMPRESSED_PREFIX = new byte[] {1, 1, 1, 1};
   /**
    * Null or empty text gives an empty array. Otherwise the output is the four marker bytes
    * followed by the gzip stream of the UTF-8 text. If compression throws, the plain UTF-8 bytes
    * are returned without the marker, and bytes2lessonData reads these as plain text as long as
    * they do not begin with the marker bytes.
    */
   public static byte[] lessonData2Bytes(String lessonData) throws IOException
   {
      if (lessonData == null || lessonData.length() == 0) return new byte[0];
      ByteArrayOutputStream bdata = new ByteArrayOutputStream(lessonData.length());
      try
      {
         bdata.write(COMPRESSED_PREFIX);
         GZIPOutputStream ostream = new GZIPOutputStream(bdata);
         OutputStreamWriter writer = new OutputStreamWriter(ostream, LESSON_DATA_ENCODING);
         writer.write(lessonData);
         // Closing the writer finishes the gzip stream, so toByteArray runs only after both
         // closes.
         writer.close();
         ostream.close();
      }
      catch (IOException x)
      {
         x.printStackTrace();
         return lessonData.getBytes(LESSON_DATA_ENCODING);
      }
      return bdata.toByteArray();
   }

   /**
    * Peeks at up to four bytes. Only if all four match the marker is the rest gunzipped; otherwise
    * the stream is reset and read as plain text from its first byte. An empty stream yields "".
    * Closing the reader also closes istr.
    */
   public static String bytes2lessonData(InputStream istr) throws IOException
   {
      InputStream src = new BufferedInputStream(istr);
      // The read limit is one more than the bytes read before reset, so the mark is still valid
      // when reset is called.
      src.mark(COMPRESSED_PREFIX.length + 1);
      boolean isCompressed = true;
      for (int i = 0; isCompressed && i < COMPRESSED_PREFIX.length; i++)
      {
         int r = src.read();
         if (r != -1) isCompressed = (r == COMPRESSED_PREFIX[i]);
         else isCompressed = false;
      }
      if (!isCompressed) src.reset();
      if (isCompressed) src = new GZIPInputStream(src);


      Reader dataReader = new InputStreamReader(src, LESSON_DATA_ENCODING);
      StringBuffer dest = new StringBuffer();
      char[] buffer = new char[1024];
      int rd;
      while ((rd = dataReader.read(buffer)) >= 0)
         dest.append(buffer, 0, rd);
      dataReader.close();
      return dest.toString();
   }

   /**
    * Returns false when base is shorter than prefix; an empty prefix matches any array.
    */
   public static boolean startsWith(byte[] base, byte[] prefix)
   {
      if (base.length < prefix.length) return false;
      boolean res = true;
      for (int i = 0; res && i < prefix.length; i++)
         res = (base[i] == prefix[i]);
      return res;
   }
}
