package pl.garrono.lms.client.noa;

import java.io.IOException;

/**This interface expresses Nested Objective Activity (NOA) support.
*/

public interface NOARuntimeAPI
{
/**Passes a NOA to the LMS.
*/
	void addNOActivity(NOActivity noa)
		throws IOException;

	/**
	 * Removes a previously added NOA by its id.
	 */
	void removeNOActivity(String id)
		throws IOException;	
/**Returns the incoming NOA information from
the LMS, or null if there is none.
*/
	NOActivity[] getIncomingNOA()
		throws IOException;

}
