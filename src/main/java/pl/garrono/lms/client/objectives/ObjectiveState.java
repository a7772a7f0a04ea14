/*
 * Reads one objective record from a data stream and writes records in the current layout. A record
 * holds a UTF id tagged ",version=N", then UTF status and last score from version 2 on, then an
 * int length and that many state bytes.
 */
package pl.garrono.lms.client.objectives;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ObjectiveState
{
public ObjectiveState(DataInput indata)
	throws IOException
{
	int version=1;
	String tid=indata.readUTF();
	System.out.println("tid: "+tid);
	
	int commaIx=tid.lastIndexOf(',');
	// "o1,version=2" gives id "o1" and version 2, since commaIx+9 skips ",version=". An untagged
	// id counts as version 1, which has no status or score fields.
	if (commaIx>0&&tid.substring(commaIx+1).startsWith("version="))
	{
		id=tid.substring(0,commaIx);
		String sversion=tid.substring(commaIx+9);
		version=Integer.parseInt(sversion); 
	}
	else
	{
		id=tid;
	}
	System.out.println("version: "+version);

	if (version>1)
	{
		status=indata.readUTF();
		// Empty strings that were written for null are turned back into null.
		if (status.trim().length()==0)
			status=null;
		lastScore=indata.readUTF();		
		if (lastScore.trim().length()==0)
			lastScore=null;		
		
	}
	System.out.println("status: "+status+", last score: "+lastScore);
	int dataLength=indata.readInt();
	if (dataLength>0)
	{
		data=new byte[dataLength];
		indata.readFully(data);
	}
}

public static void store(DataOutput dao,String id,byte[] data,String status,String lastScore)
	throws IOException
{
	dao.writeUTF(id+",version="+CURRENT_VERSION);
	//version 2
	dao.writeUTF(status==null?"":status);
	dao.writeUTF(lastScore==null?"":lastScore);	
	if (data==null)
		dao.writeInt(0);
	else
	{
		dao.writeInt(data.length);
		dao.write(data);
	}
}

static final int CURRENT_VERSION=2;
public String status;
public String lastScore;

public String id;
public byte[] data;
}
