/*
 * Base for one bracketed section that keeps its name and writes the "[name]" header. It also
 * provides the header and comment tests the parser uses.
 */
package pl.garrono.lms.client.aicc;

import java.io.IOException;
import java.io.Writer;

public abstract class AICCIniSection
{
	AICCIniSection(String name)
	{
		this.name=name;
	}
	public String getSectionName()
	{return name;}

	public void write(Writer w)
		throws IOException
	{
		w.write("["+name+"]"+CRLF);
	}

	public abstract void readLine(String line);
	String name;

	public static String extractName(String line)
	{
		String nme=null;
		// Calls charAt(0), so the caller must pass a non-empty line. "[Core]" yields "Core", and
		// any other line yields null.
		if ((line.charAt(0)=='[')&&
			(line.charAt(line.length()-1)==']'))
			nme=line.substring(1,line.length()-1);
		return nme;
	}

	public static boolean isComment(String line)
	{return line.charAt(0)==';';}

	final static String CRLF=new String(new char[]{0xd,0xa});
}
