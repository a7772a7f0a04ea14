/*
 * Section of name=value pairs stored under lowercased names and written back as "name=value" lines
 * in hash-table order.
 */
package pl.garrono.lms.client.aicc;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

public class AICCPairsSection extends AICCIniSection
{
public AICCPairsSection(String name)
{
	super(name);
}

public void setValue(String name,String val)
{
	// Hashtable rejects null values, so a null value removes the entry instead.
	if (val!=null)
	{
		values.put(name.toLowerCase(),val);
	}
	else
	{
		values.remove(name.toLowerCase());
	}
}

public String getValue(String name)
{
	return (String)values.get(name.toLowerCase());
}

public Enumeration getNames()
{
	return values.keys();
}

public void write(Writer w)
	throws IOException
{
	super.write(w);
	Enumeration vals=values.keys();
	while (vals.hasMoreElements())
	{
		Object key=vals.nextElement();
		Object value=values.get(key);
		w.write(key+"="+value+CRLF);
	}
}

public void readLine(String line)
{
			int ix=line.indexOf('=');
			// ix>0 skips lines that have no '=' or start with one. "Lesson_Status = passed"
			// becomes key "lesson_status" with value "passed" once its leading spaces are
			// stripped.
			if (ix>0)
			{
				String tname=line.substring(0,ix).trim();
				String val=line.substring(ix+1);
				while ((val.length()>0)&&
						(val.startsWith(" ")))
					val=val.substring(1);
				setValue(tname,val);
			}
}
Hashtable values=new Hashtable();
}
