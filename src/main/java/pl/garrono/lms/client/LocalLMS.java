/*
 * Stores one page's data in a data directory. The page state goes as raw bytes to
 * "<pageID>.state", and results go to a serialized Hashtable in "results.bin" that all pages
 * share. In that table a PageEntry sits under the bare pageID, and properties sit under keys of
 * the form "$property$~page~section~name". The table is read lazily and cached. setScore,
 * setSessionTime and setProperty change only memory until commit, exit or the three-argument
 * setState calls storeResults. storeResults merges this page's keys into whatever the file holds
 * at that moment.
 */
package pl.garrono.lms.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import pl.garrono.lms.client.noa.NOActivity;

/*

  Low-level(or simple) LMS implementation
  - stores page state, results and properties in local file system

*/
public class LocalLMS implements RuntimeAPI
{

    public LocalLMS(String courseID, String pageID, String dataLocation)
    {
        this.courseID = courseID;
        this.pageID = pageID;
        this.dataLocation = dataLocation;
    }


    public void initFailed()
    {
    }


    public String getProperty(String name)
            throws IOException
    {
        readResults();
        // The name is split at its first dot, so "quiz.score" gives section "quiz" and name
        // "score", and "a.b.c" gives section "a" and name "b.c". A name with no dot, or one that
        // starts with a dot, returns null.
        int pix = name.indexOf('.');
        if (pix < 1)
            return null;
        String vsection = name.substring(0, pix);
        String vname = name.substring(pix + 1);
        String qName = getPropQName(vsection, vname);
        return (String) results.get(qName);
    }


    public String getProperty(String section, String name)
            throws IOException
    {
        readResults();
        String qName = getPropQName(section, name);
        return (String) results.get(qName);
    }


    public void setProperty(String section, String name, String val)
            throws IOException
    {
        readResults();
        String qName = getPropQName(section, name);
        // Passing null deletes the property instead of storing a null value.
        if (val != null)
            results.put(qName, val);
        else
            results.remove(qName);
    }


    public InputStream getState()
            throws IOException
    {
        File courseDir = getCourseDir();
        File stateFile = new File(courseDir, pageID + ".state");

        InputStream res = null;
        // The class object is a lock shared by every instance, so state file reads and writes do
        // not overlap within one JVM.
        synchronized (LocalLMS.class) {
            FileInputStream fis = new FileInputStream(stateFile);
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int readed;
                while ((readed = fis.read(buffer)) > -1) {
                    baos.write(buffer, 0, readed);
                }
                // The whole file is copied into memory so it can be closed before returning. A
                // missing state file raises FileNotFoundException.
                res = new ByteArrayInputStream(baos.toByteArray());
            }
            finally {
                fis.close();
            }
        }
        return res;
    }


    public synchronized NOActivity[] getIncomingNOA()
            throws InvocationTargetException, IOException
    {
        return null;
    }


    public void setState(byte[] state)
            throws IOException
    {
        File courseDir = getCourseDir();
        File stateFile = new File(courseDir, pageID + ".state");

        // Overwrites the page's state file; the results table is not touched.
        FileOutputStream fos = new FileOutputStream(stateFile);
        try {
            fos.write(state);
        }
        finally {
            fos.close();
        }
    }


    public void setScore(String result)
            throws IOException
    {
        readResults();
        // The existing entry is reused, so the session time stored earlier is kept while the
        // result is replaced.
        PageEntry pe = (PageEntry) results.get(pageID);
        if (pe == null) {
            pe = new PageEntry();
        }

        System.out.println("Storing result - " + pageID + " - " + result);
        pe.result = result;

        results.put(pageID, pe);
    }


    public void setSessionTime(long time)
            throws IOException
    {
        readResults();
        PageEntry pe = (PageEntry) results.get(pageID);
        if (pe == null) {
            pe = new PageEntry();
        }

        // Time is added, not replaced: calls with 30 and then 45 leave timeSpent at 75. It is kept
        // only in memory until results are stored.
        pe.timeSpent += time;

        results.put(pageID, pe);
    }


    public void commit()
            throws java.io.IOException
    {
        storeResults();
    }


    public void setState(byte[] state, String result, long timeSpent)
            throws IOException
    {
        File courseDir = getCourseDir();
        File stateFile = new File(courseDir, pageID + ".state");

        // Writing the state, updating the entry and storing results all happen under the shared
        // class lock, one after another.
        synchronized (LocalLMS.class) {
            FileOutputStream fos = new FileOutputStream(stateFile);
            try {
                fos.write(state);
            }
            finally {
                fos.close();
            }

            readResults();
            PageEntry pe = (PageEntry) results.get(pageID);
            if (pe == null) {
                pe = new PageEntry();
            }

            System.out.println("Storing result - " + pageID + " - " + result);
            pe.result = result;
            pe.timeSpent += timeSpent;

            results.put(pageID, pe);

            storeResults();
        }
    }


    public void exit()
            throws IOException
    {
        storeResults();
    }


    File getCourseDir()
            throws IOException
    {
        File dataDir = new File(dataLocation);
        // Missing parent directories are created as well; if creation fails the caller gets an
        // IOException.
        if (!dataDir.exists() && !dataDir.mkdirs())
            throw new IOException("cannot create course directory");
        return dataDir;
    }


    void readResults()
            throws IOException
    {
        File courseDir = getCourseDir();
        File resultFile = new File(courseDir, "results.bin");
        // Loads the file only on the first call. Later calls reuse the in-memory table and see
        // changes other instances write to the file only once storeResults reloads it. If the file
        // is missing or unreadable, the table stays empty and the stack trace is printed.
        if (results == null) {
            results = new Hashtable();
            try {
                FileInputStream rfis = new FileInputStream(resultFile);
                try {
                    results = (Hashtable) new ObjectInputStream(rfis).readObject();
                }
                finally {
                    rfis.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    protected String getPropQName(String section, String name)
    {
        // For page "p1", section "quiz" and name "score" this gives "$property$~p1~quiz~score".
        return "$property$" + "~" + pageID + "~" + section + "~" + name;
    }


    protected static String[] propQNameSplit(String qName)
    {
        // A key splits only into exactly four tokens whose first is "$property$", giving [page,
        // section, name]. Fewer tokens, more tokens or a different first token return null.
        // Because StringTokenizer skips empty tokens, "$property$~p1~~x" has just three tokens and
        // returns null.
        String[] parts = new String[3];
        StringTokenizer st = new StringTokenizer(qName, "~");
        int i;
        // The bound of 4 lets the loop read one token for the marker and three for the parts.
        for (i = 0; st.hasMoreTokens() && i < parts.length + 1; i++) {
            String token = st.nextToken();
            if (i == 0) {
                if (!token.equals("$property$"))
                    break;
            }
            else
                parts[i - 1] = token;
        }
        // For "$property$~p1~scores~o2" the loop ends with i at 4 and no tokens left, so the parts
        // are kept. A wrong marker breaks at i = 0 and gives null.
        if (i < parts.length + 1 || st.hasMoreTokens())
            parts = null;
        return parts;
    }


    void storeResults()
            throws IOException
    {
        File courseDir = getCourseDir();
        File resultFile = new File(courseDir, "results.bin");
        // Writes nothing when results were never read, so an existing file is not overwritten with
        // an empty table. Only this page's entries are written over the file as it stands now, so
        // what instances for other pages stored meanwhile is kept.
        if (results != null) {
            Hashtable own = results;
            // Clearing the cache makes readResults load the current file instead of returning the
            // table kept in memory.
            results = null;
            if (resultFile.exists())
                readResults();
            else
                results = new Hashtable();
            // The loop walks the keys of a clone, so removing keys from results does not disturb
            // the enumeration.
            Enumeration keys = ((Hashtable) results.clone()).keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                if (isPageKey(key))
                    results.remove(key);
            }
            keys = own.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                if (isPageKey(key))
                    results.put(key, own.get(key));
            }
            FileOutputStream fos = new FileOutputStream(resultFile);
            try {
                new ObjectOutputStream(fos).writeObject(results);
            }
            finally {
                fos.close();
            }
        }
    }


    /**
     * This page's entries: its PageEntry under the bare pageID and its properties.
     */
    boolean isPageKey(Object key)
    {
        // The trailing "~" in the prefix keeps page "p1" from matching the properties of page
        // "p10".
        return key.equals(pageID) || key.toString().startsWith("$property$" + "~" + pageID + "~");
    }


    Hashtable results;
    String courseID;
    String pageID;
    String dataLocation;
}
