/*
 * Extends the runtime contract with per-objective access: look up or define objectives by ID, and
 * toggle automatic result, time, commit and state handling.
 */
package pl.garrono.lms.client;

import java.io.IOException;
import java.util.Hashtable;

public interface CompoundRuntimeAPI extends RuntimeAPI {
	RuntimeAPI getLMSForObjective(String objectiveID) throws IOException;
	void defineObjective(String objectiveID) throws IOException;
	
	void validObjectives(Hashtable values);
	
	void setAutoCalcLOResult(boolean autoCalc);
	void setAutoCalcLOTime(boolean autoCalc);
	void setAutoCommit(boolean autoCommit);
	void setAutoState(boolean autoState);
}
