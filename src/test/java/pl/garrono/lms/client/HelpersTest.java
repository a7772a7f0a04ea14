/*
 * Unit checks of parsing and encoding helpers, with no server: ASCII round trips of text,
 * case-free keys, name=value reading, status-line parsing, AICC INI sections, and the FCS entry
 * and result formats.
 */
package pl.garrono.lms.client;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.Test;

import ds.util.String2ASCII;
import ds.util.StringIC;
import pl.garrono.lms.client.aicc.AICCBlockSection;
import pl.garrono.lms.client.aicc.AICCIni;
import pl.garrono.lms.common.HttpCodeException;
import pl.garrono.lms.common.Utilities;
import pl.garrono.lms.simple2.fcs.FCSEntry;
import pl.garrono.lms.simple2.fcs.FCSItemResult;

public class HelpersTest
{
    static BufferedReader reader(String text)
    {
        return new BufferedReader(new StringReader(text));
    }

    @Test
    public void string2asciiRoundTripOfNonAsciiText()
    {
        String text = "Zażółć gęślą jaźń ~~~ €?";
        String ascii = String2ASCII.string2ascii(text);
        // Each output char must be below 128 and neither '+' nor '/', and decoding must give back
        // the exact text.
        for (int i = 0; i < ascii.length(); i++)
            assertTrue(ascii.charAt(i) < 128 && ascii.charAt(i) != '+' && ascii.charAt(i) != '/');
        assertEquals(text, String2ASCII.ascii2string(ascii));
        // Null encodes to text that decodes to the empty string.
        assertEquals("", String2ASCII.ascii2string(String2ASCII.string2ascii(null)));
    }

    @Test
    public void stringICIgnoresCaseAsKey()
    {
        Hashtable table = new Hashtable();
        table.put(new StringIC("Lesson_Status"), "passed");
        assertEquals("passed", table.get(new StringIC("LESSON_status")));
    }

    @Test
    public void readVariablesSkipsLinesWithoutName() throws IOException
    {
        // Lines split at the first '=': the name is trimmed but the value keeps its leading space,
        // a value may hold more '=', and a line with no '=' or an empty name is skipped, which
        // leaves 3 entries.
        Hashtable vars = Utilities.readVariables(reader("error = 0\nerror_text=Bad = value\nnoequals\n=x\nempty=\n"));
        assertEquals(3, vars.size());
        assertEquals(" 0", vars.get("error"));
        assertEquals("Bad = value", vars.get("error_text"));
        assertEquals("", vars.get("empty"));
    }

    @Test
    public void parseErrorAcceptsOnly200() throws IOException
    {
        // A status line with code 200 and a reason passes, while 404 becomes an HttpCodeException
        // carrying the code and a code - reason message.
        Utilities.parseError(reader("200 OK\n"));
        try {
            Utilities.parseError(reader("404 Not Found\n"));
            fail();
        }
        catch (HttpCodeException x) {
            assertEquals(404, x.getError());
            assertEquals("404 - Not Found", x.getMessage());
        }
        // A code with no reason, an empty line, and a reason before the code each give a plain
        // IOException about the format; the HttpCodeException clause comes first, so an error of
        // that type fails the test instead of passing.
        String[] invalid = {"200", "", "OK 200"};
        for (int i = 0; i < invalid.length; i++)
            try {
                Utilities.parseError(reader(invalid[i]));
                fail(invalid[i]);
            }
            catch (HttpCodeException x) {
                fail(invalid[i]);
            }
            catch (IOException x) {
                assertTrue(x.getMessage().startsWith("Invalid response format"));
            }
    }

    @Test
    public void aiccIniReadsAndWritesPairsAndBlocks() throws IOException
    {
        AICCIni ini = new AICCIni();
        // Text before the first section is dropped, and key and value are trimmed, so ' s1 ' reads
        // as s1; Core_Lesson is a block section that keeps its lines as written, key=value
        // included, across a write and a second read.
        ini.read(reader("dropped\r\n[Core]\r\nStudent_ID =  s1 \r\n; comment\r\nnoequals\r\n[Core_Lesson]\r\nline 1\r\nkey=value\r\n"));
        StringWriter out = new StringWriter();
        ini.write(out);
        AICCIni again = new AICCIni();
        again.read(reader(out.toString()));
        // Section and key names match without regard to case.
        assertEquals("s1", again.getPairs("CORE").getValue("student_id"));
        assertNull(again.getPairs("core").getValue("noequals"));
        AICCBlockSection block = again.getBlock("core_lesson");
        Enumeration lines = block.getLines();
        assertEquals("line 1", lines.nextElement());
        assertEquals("key=value", lines.nextElement());
        assertFalse(lines.hasMoreElements());
    }

    @Test
    public void fcsEntriesAndItemResults()
    {
        // p gives the main id, and p0 and P1 give the sub ids, so key case is ignored; p3 is not
        // taken because p2 is missing, so the list stops at the first gap.
        FCSEntry listed = new FCSEntry("a", "p=j1&p0=j2&P1=j3&p3=j9");
        assertEquals("j1", listed.getJID());
        assertArrayEquals(new String[] {"j2", "j3"}, listed.getSubIDs());
        // ps and pe give a range expanded by number, j6 to j8 inclusive.
        FCSEntry ranged = new FCSEntry("b", "p=j5&ps=j6&pe=j8");
        assertArrayEquals(new String[] {"j6", "j7", "j8"}, ranged.getSubIDs());
        // An end id with a different prefix gives an empty range.
        assertEquals(0, new FCSEntry("c", "p=j5&ps=j6&pe=x8").getSubIDs().length);
        try {
            // Without p the constructor throws NullPointerException.
            new FCSEntry("d", "ps=j6&pe=j8");
            fail();
        }
        catch (NullPointerException x) {}

        // Text before '=' is the id; the first comma-separated value is the main result and the
        // rest are sub results.
        FCSItemResult result = new FCSItemResult("a=1,2,3");
        assertEquals("a", result.getID());
        assertEquals("1", result.getMainRes());
        assertArrayEquals(new String[] {"2", "3"}, result.getSubRes());
        // An empty id gives a null id and no sub results.
        FCSItemResult invalid = new FCSItemResult("=1,2");
        assertNull(invalid.getID());
        assertEquals(0, invalid.getSubRes().length);
    }
}
