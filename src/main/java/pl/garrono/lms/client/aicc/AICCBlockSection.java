/*
 * Holds a bracketed section whose body is kept as raw, ordered text lines instead of name=value
 * pairs. Lines come from the parser one at a time or from a multi-line string, and write emits the
 * header and then each line ending in CRLF.
 */
package pl.garrono.lms.client.aicc;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class AICCBlockSection extends AICCIniSection
{
public AICCBlockSection(String name)
{
	super(name);
}

public void addLines(String lns)
{
	// StringTokenizer skips empty tokens, so blank lines are dropped, and a "\r" before each "\n"
	// stays on its line.
	StringTokenizer st=new StringTokenizer(lns,"\n");
	while (st.hasMoreTokens())
	{
		String line=st.nextToken();
		lines.addElement(line);
	}
}

public void clear()
{
	lines.removeAllElements();
}

public Enumeration getLines()
{
	return lines.elements();
}
public void write(Writer w) throws IOException
{
	super.write(w);
	Enumeration vals=lines.elements();
	while (vals.hasMoreElements())
	{
		String line=vals.nextElement().toString();
		w.write(line+CRLF);
	}
}

public void readLine(String line)
{
	lines.addElement(line);
}

Vector lines=new Vector();
}
