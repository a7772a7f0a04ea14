/*
 * Reads and writes an INI-style AICC file as a case-insensitive map of sections. read walks the
 * lines and starts a new section at each bracketed header, then passes the lines that follow to
 * it. Names listed in blockSections get raw-line sections and all others get pair sections. write
 * emits sections in hash-table order, not input order.
 */
package pl.garrono.lms.client.aicc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

public class AICCIni
{
public AICCPairsSection getPairs(String name)
{return (AICCPairsSection)getSection(name);}
public AICCBlockSection getBlock(String name)
{return (AICCBlockSection)getSection(name);}

public AICCIniSection getSection(String name)
{return (AICCIniSection)sections.get(name.toLowerCase());}
public void removeSection(String name)
{sections.remove(name.toLowerCase());}
public void setSection(AICCIniSection section)
{
	// Keys are lowercased, so "[Core]" and "[core]" share one entry and the later section replaces
	// the earlier one.
	sections.put(section.getSectionName().toLowerCase(),section);
}

public void write(Writer w)
	throws IOException
{
	Enumeration secs=sections.elements();
	while (secs.hasMoreElements())
	{
		((AICCIniSection)secs.nextElement()).write(w);
	}
}

public void read(BufferedReader reader)
	throws IOException
{
	AICCIniSection section=null;
	String line;
	while ((line=reader.readLine())!=null)
	{
		line=line.trim();
		if (line.length()==0)
			continue;
		if (AICCIniSection.isComment(line))
			continue;
		String newSection=AICCIniSection.extractName(line);
		if (newSection!=null)
		{
			if (blockSections.containsKey(newSection.toLowerCase()))
			{
				section=new AICCBlockSection(newSection);
			}
			else
			{
				section=new AICCPairsSection(newSection);
			}
			setSection(section);
		}
		else
		{
			// Lines before the first header have no section and are dropped.
			if (section!=null)
				section.readLine(line);
		}
	}
}

/**
 * Only the keys are consulted, looked up by lowercased section name.
 */
static java.util.Hashtable blockSections=new java.util.Hashtable();
static
{
	blockSections.put("core_lesson",blockSections);
	blockSections.put("core_vendor",blockSections);
	blockSections.put("comments",blockSections);
}

Hashtable sections=new Hashtable();
}
