/*
 * Keeps a container's objectives by id and packs them into the container's single state blob. init
 * rebuilds the objectives from saved state, and getLMSForObjective gives nested content an
 * InnerLMS bound to its objective. commit serialises every objective, derives an overall
 * percentage and total time, and passes them to the container as the flags allow.
 */
package pl.garrono.lms.client.objectives;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;

import pl.garrono.lms.client.RuntimeAPI;

public class ObjectivesSupport
{

Hashtable objectives;
RuntimeAPI container;
public ObjectivesSupport(RuntimeAPI container)
{
	objectives=new Hashtable();
	this.container=container;
}

public void addObjective(ObjectiveImpl o)
{
	objectives.put(o.getID(), o);
}

public Enumeration iterator()
{
	return objectives.elements();
}

public ObjectiveImpl get(String oid)
{
	return (ObjectiveImpl)objectives.get(oid);
}

public synchronized RuntimeAPI getLMSForObjective(String oID,OuterLMS olms)
	throws IOException
{
	System.out.println("Looking for lms: "+oID);
	ObjectiveImpl oi=(ObjectiveImpl)objectives.get(oID);
	if (oi==null)
	{
		System.out.println("Creating lms for: "+oID);
		oi=new ObjectiveImpl(oID);
		objectives.put(oi.getID(),oi);
	}
	// Each call returns a new wrapper, but all wrappers for an id share the same ObjectiveImpl.
	return new InnerLMS(oi,olms);
}

public synchronized void init()
	throws IOException, InvocationTargetException
{
	InputStream stateStream=container.getState();
	DataInputStream dis=new DataInputStream(stateStream);
	ObjectiveState os;
	try
	{
		// Records are stored back to back, so the loop reads until the stream reports no bytes
		// left.
		while (stateStream.available()>0)
		{
			os=new ObjectiveState(dis);
			ObjectiveImpl oi=(ObjectiveImpl)objectives.get(os.id);
			if (oi==null)
			{
				oi=new ObjectiveImpl(os.id);
				objectives.put(os.id,oi);
			}
			oi.setState(os.data);
			oi.setStatus(os.status);
			oi.setScore(os.lastScore);
		}
	}
	catch (EOFException x)
	{
		// A truncated record stops loading, and the objectives read before it are kept.
		System.err.print("Ingoring exception: ");
		x.printStackTrace();
	}
}

public synchronized void commit(boolean autoRes,boolean autoTime, boolean autoState, boolean autoCommit)
	throws IOException
{
	ByteArrayOutputStream baos=new ByteArrayOutputStream();
	DataOutput data=new DataOutputStream(baos);
	ObjectiveImpl objective;
	int result=0;
	int total=0;
	int totalTime=0;
	// Stays empty when no objective counts, for example when every score is negative or
	// non-numeric.
	String obj_res="";
	for(Enumeration objs=objectives.elements();objs.hasMoreElements();)
	{
		objective=(ObjectiveImpl)objs.nextElement();
		ObjectiveState.store(data,objective.getID(),objective.getState(),objective.getStatus(),objective.getScore());
		// A null score counts as 0 out of 100, and a negative or non-numeric score is left out.
		// Scores "80", null and "abc" give 80/200, so the result is "40".
		if (objective.getScore()!=null)
		{
			//calculate result statistics
			try
			{
				System.out.println("Result for: "+objective.getID()+": "+objective.getScore());
				int cr=Integer.parseInt(objective.getScore());
				if (cr>=0)
				{
					result+=cr;
					total+=100;
				}
			}
			catch (NumberFormatException x)
			{
				
			}
		}
		else
			total+=100;
		totalTime+=objective.getTotalTime();
	}
	System.out.println("Result total: "+result+"/"+total);
	if (total>0)
		obj_res=String.valueOf(100*result/total);
	
	try
	{
		// Each step runs only when its flag is set, and a container failure is rethrown as an
		// IOException.
		if (autoState) container.setState(baos.toByteArray());
		if(autoRes) container.setScore(obj_res);
		
		if(autoTime) container.setSessionTime(totalTime);
		if(autoCommit) container.commit();
	}
	catch (InvocationTargetException x)
	{
		x.printStackTrace();
		throw new IOException(x.getMessage());
	}
}
}
