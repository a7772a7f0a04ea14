/*
 * Services the enclosing LMS gives to InnerLMS: committing changes and reading LMS properties by
 * name, or by section and name.
 */
package pl.garrono.lms.client.objectives;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public interface OuterLMS 
{
	public void commitChanges()
		throws IOException, InvocationTargetException;
			
	public String getLMSProperty(String name)
		throws IOException, InvocationTargetException;
	public String getLMSProperty(String section,String name)
	throws IOException, InvocationTargetException;
}
