/*
 * Mutable record of one objective's id, saved state bytes, status, score text and accumulated
 * time. ObjectivesSupport and the InnerLMS built for it share the same record.
 */
package pl.garrono.lms.client.objectives;

public class ObjectiveImpl 
{
public ObjectiveImpl(String id)
{
	// The id is the lookup key in ObjectivesSupport, so null is refused.
	if (id==null)
		throw new NullPointerException("ObjectiveID");
	this.id=id;
	status="not attempted";
}

public String getID()
{
	return id;
}

public byte[] getState()
{
	return state;
}

public String getStatus()
{
	return status;
}

public String getScore()
{
	return score;
}

public long getTotalTime()
{
	return totalTime;
}

public void setState(byte[] state)
{
	this.state=state;
}

public void setStatus(String status)
{
	this.status=status;
}

public void setScore(Integer score)
{
	if (score!=null)
		this.score=score.toString();
	else
		this.score=null;
}

public void setScore(String scr)
{
	score=scr;
}

public void addTime(long time)
{
	// Session times add up until resetTime clears them.
	totalTime+=time;
}

public void resetTime()
{
	totalTime=0;
}

String id;
byte[] state;
String status;
String score;
long totalTime;

}
