/*
 * Checks that LocalLMS and ComppoundLocalLMS keep state, results, times and properties in a
 * directory, so that a later instance for the same course and page reads them back. Each test
 * writes to its own temporary directory, and two pages of one course share it with separate
 * entries.
 */
package pl.garrono.lms.client;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

import pl.garrono.lms.client.objectives.InnerLMS;

public class LocalLMSTest
{
    static String tempDir() throws Exception
    {
        return Files.createTempDirectory("locallms").toString();
    }

    @Test
    public void pageStateResultsAndPropertiesSeenByNextInstance() throws Exception
    {
        String dir = tempDir();
        // Both pages of one course use the same directory; each page keeps its own entry in
        // results.
        LocalLMS first = new LocalLMS("course", "p1", dir);
        LocalLMS otherPage = new LocalLMS("course", "p2", dir);
        otherPage.setScore("40");
        first.setState(new byte[] {1, 2, 3});
        first.setScore("80");
        // Session times add up: 30 + 20 is read back below as 50.
        first.setSessionTime(30);
        first.setSessionTime(20);
        first.setProperty("core", "lesson_status", "passed");
        first.commit();
        otherPage.commit();

        LocalLMS next = new LocalLMS("course", "p1", dir);
        InputStream state = next.getState();
        assertEquals(1, state.read());
        assertEquals(2, state.read());
        assertEquals(3, state.read());
        assertEquals(-1, state.read());
        assertEquals("passed", next.getProperty("core.lesson_status"));
        assertEquals("passed", next.getProperty("core", "lesson_status"));
        // A name with no section part gives null.
        assertNull(next.getProperty("lesson_status"));
        PageEntry entry = (PageEntry) next.results.get("p1");
        assertEquals("80", entry.result);
        assertEquals(50, entry.timeSpent);
        assertEquals("40", ((PageEntry) next.results.get("p2")).result);
        // The three-argument setState reaches storage without a commit, as the third instance
        // shows; its 10 seconds are added to the stored 50, giving 60.
        next.setState(new byte[] {9}, "90", 10);
        LocalLMS third = new LocalLMS("course", "p1", dir);
        third.readResults();
        assertEquals("90", ((PageEntry) third.results.get("p1")).result);
        assertEquals(60, ((PageEntry) third.results.get("p1")).timeSpent);
    }

    @Test
    public void propertyNamesSplitIntoExactlyThreeParts()
    {
        // After the $property$ prefix, the name must split on '~' into exactly three non-empty
        // parts; an empty last part, a fourth part or another prefix gives null.
        String[] parts = LocalLMS.propQNameSplit("$property$~p1~scores~o1");
        assertEquals("p1", parts[0]);
        assertEquals("scores", parts[1]);
        assertEquals("o1", parts[2]);
        assertNull(LocalLMS.propQNameSplit("$property$~p1~scores~"));
        assertNull(LocalLMS.propQNameSplit("$property$~p1~scores~o1~x"));
        assertNull(LocalLMS.propQNameSplit("other~p1~scores~o1"));
    }

    @Test
    public void objectiveScoresFoundInNextSession() throws Exception
    {
        String dir = tempDir();
        ComppoundLocalLMS first = new ComppoundLocalLMS("course", "p1", dir);
        RuntimeAPI o1 = first.getLMSForObjective("o1");
        o1.setScore("70");
        o1.setState(new byte[] {7});
        o1.commit();
        // The objective's score shows at once as property scores o1 of the page.
        assertEquals("70", first.getProperty("scores", "o1"));

        ComppoundLocalLMS next = new ComppoundLocalLMS("course", "p1", dir);
        InnerLMS again = (InnerLMS) next.getLMSForObjective("o1");
        assertEquals("70", next.objectives.get("o1").getScore());
        // Setting a score makes the objective's status complete.
        assertEquals("complete", next.objectives.get("o1").getStatus());
        assertEquals(7, again.getState().read());
        // stored as "$property$~p1~scores~", which the next session must skip
        RuntimeAPI unnamed = next.getLMSForObjective("");
        unnamed.setScore("10");
        unnamed.commit();

        // a page whose objectives were never looked up commits too
        ComppoundLocalLMS untouched = new ComppoundLocalLMS("course", "p2", dir);
        // commitChanges and commit must work even when no objective was ever looked up.
        untouched.commitChanges();
        untouched.commit();

        ComppoundLocalLMS third = new ComppoundLocalLMS("course", "p1", dir);
        // Even after the empty-named entry was written, o1 must still load with its score.
        third.getLMSForObjective("o1");
        assertEquals("70", third.objectives.get("o1").getScore());
    }
}
