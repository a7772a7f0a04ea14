/*
 * Presents one objective to nested content as if it were that content's own LMS. State, score and
 * time go into the ObjectiveImpl, while commits, properties and nested activities pass to the
 * shared OuterLMS. Activity ids and locations are rewritten with the objective's id to keep
 * different objectives apart.
 */
package pl.garrono.lms.client.objectives;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import pl.garrono.lms.client.RuntimeAPI;
import pl.garrono.lms.client.noa.NOARuntimeAPI;
import pl.garrono.lms.client.noa.NOActivity;

public class InnerLMS implements RuntimeAPI, NOARuntimeAPI
{
static final boolean modifyNOAID=true;
static final boolean modifyNOALOC=true;
ObjectiveImpl objective;
OuterLMS lms;
public InnerLMS(ObjectiveImpl objective, OuterLMS lms)
{
	this.objective=objective;
	this.lms=lms;
}

public void initFailed()
{}

public void addNOActivity(NOActivity noa)
	throws IOException
{
	// When the outer LMS lacks NOA support, the activity is not passed on and no error is raised.
	if(lms instanceof NOARuntimeAPI)
	{
		String id=noa.getId();
		String loc=noa.getLocation();
		// For objective "o1" and activity "a", the id becomes "o1.a". A null location becomes
		// "o1", and location "x" becomes "x,o1".
		if (modifyNOAID)
			id=objective.getID()+"."+id;
		if (modifyNOALOC)
		{
			if (loc==null)
				loc=objective.getID();
			else
				loc=loc+","+objective.getID();
		}
		NOActivity nnoa=new NOActivity(id,loc,noa.getTitle(),noa.getContent());
		((NOARuntimeAPI)lms).addNOActivity(nnoa);
	}
}

public void removeNOActivity(String noa)
	throws IOException
{
	if(lms instanceof NOARuntimeAPI)
	{
		// Uses the same "o1.a" prefix as addNOActivity so that the outer id matches.
		String id=objective.getID()+"."+noa;
		((NOARuntimeAPI)lms).removeNOActivity(id);
	}
}

public java.io.InputStream getState()
	throws IOException
{
	byte[] bytes=objective.getState();
	// When there is no stored state, the method returns an empty stream rather than null.
	if (bytes==null)
		bytes=new byte[0];
	return new ByteArrayInputStream(bytes);
}

public synchronized NOActivity[] getIncomingNOA()
	throws IOException
{
	return null;
}

public void commit()
	throws IOException, java.lang.reflect.InvocationTargetException
{
	int score=-1;
	try
	{
		// A missing or non-numeric score leaves -1, so only an exact "100" sets "pass" and every
		// other score sets "complete".
		score=Integer.parseInt(objective.getScore());
	}
	catch (Throwable x)
	{}
	if (score==100)
	{
		objective.setStatus("pass");
	}
	else
		objective.setStatus("complete");
	lms.commitChanges();
}

public void exit()
	throws IOException, java.lang.reflect.InvocationTargetException
{
}


public String getProperty(String name)
	throws IOException, java.lang.reflect.InvocationTargetException
{
	return lms.getLMSProperty(name);
}

public void setProperty(String section,String name,String value)
{}

public String getProperty(String section,String name)
	throws IOException, java.lang.reflect.InvocationTargetException
{
	return lms.getLMSProperty(section,name);
}

public void setState(byte[] data)
{
	objective.setState(data);
}

public void setScore(String score)
{
	objective.setScore(score);
}

public void setSessionTime(long time)
{
	objective.addTime(time);
}
}
