package pl.garrono.lms.client.noa;

/**A non-objective activity (NOA): an id, where it was done, its title and its content.
*/
public class NOActivity
{
/**
 * No argument is checked; the tests pass null for location and content.
 */
public NOActivity(String id,String location,String title,String content)
{
	this.id=id;
	this.location=location;
	this.title=title;
	this.content=content;
}

public String getId()
{
	return id;
}

public String getLocation()
{
	return location;
}

public String getTitle()
{
	return title;
}

public String getContent()
{
	return content;
}

public String getModificationDate()
{
	return modificationDate;
}

public void setModificationDate(String date)
{
	modificationDate=date;
}

String id;
String location;
String title;
String content;
/**
 * The constructor does not set this, so it stays null until setModificationDate is called.
 */
String modificationDate;
}
