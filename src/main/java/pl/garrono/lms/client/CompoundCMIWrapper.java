/*
 * Extends the AICC client with learning objectives. init lazily loads the objectives from the
 * objectives_status section of the fetched data into an ObjectivesSupport. commit and
 * getCommitString write them back as J_ID.N, J_Status.N and J_Score.N before delegating to the
 * base class. getLMSForObjective and defineObjective both call init first, so either may trigger
 * the getparam request. The auto* flags are passed to ObjectivesSupport when commitChanges runs,
 * and init also reads autoState once.
 */
package pl.garrono.lms.client;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import pl.garrono.lms.client.aicc.AICCIni;
import pl.garrono.lms.client.aicc.AICCPairsSection;
import pl.garrono.lms.client.objectives.ObjectiveImpl;
import pl.garrono.lms.client.objectives.ObjectivesSupport;
import pl.garrono.lms.client.objectives.OuterLMS;

public class CompoundCMIWrapper extends CMIWrapper implements CompoundRuntimeAPI, OuterLMS {
	public CompoundCMIWrapper(URL CMIServer, String sessionID, String pwd){
		super(CMIServer, sessionID, pwd);
	}//CompoundCMIWrapper - ctor.
	
	public CompoundCMIWrapper(URL CMIServer, String sessionID, String pwd, SyncLoader loader){
		super(CMIServer, sessionID, pwd, loader);
	}//CompoundCMIWrapper - ctor.
	
	public void validObjectives(Hashtable x){
		
	}

	/**
	 * Returns a runtime handle for one objective, built by ObjectivesSupport with this object as
	 * its outer LMS.
	 */
	public synchronized RuntimeAPI getLMSForObjective(String oID) throws IOException{
		init();
		return objectives.getLMSForObjective(oID, this);
	}//getLMSForObjective
	
	/**
	 * Adds a new objective only if that ID is not known yet, so repeated calls have no further
	 * effect.
	 */
	public void defineObjective(String objectiveID) throws IOException{
		init();
		if(objectives.get(objectiveID)==null) objectives.addObjective(new ObjectiveImpl(objectiveID));
	}

	/**
	 * Replaces any Objectives_Status section with one rebuilt from the current objectives, indexed
	 * from 0 in iterator order. If init never ran, the section is written empty.
	 */
	public String getCommitString(){
		AICCPairsSection obj_status = new AICCPairsSection("Objectives_Status");
		if(lastAICCdata==null) lastAICCdata = new AICCIni();
		lastAICCdata.setSection(obj_status);
		if(objectives!=null){
			int i=0;
			for(Enumeration objs = objectives.iterator(); objs.hasMoreElements(); i++){
				ObjectiveImpl objective = (ObjectiveImpl)objs.nextElement();
				obj_status.setValue("J_ID."+i, objective.getID());
				obj_status.setValue("J_Status."+i, objective.getStatus());
				obj_status.setValue("J_Score."+i, objective.getScore());
			}
		}
		return super.getCommitString();
	}//getCommitString

	/**
	 * Does the same Objectives_Status rebuild as getCommitString, then the base commit posts it.
	 */
	public void commit() throws IOException{
		AICCPairsSection obj_status = new AICCPairsSection("Objectives_Status");
		if(lastAICCdata==null) lastAICCdata = new AICCIni();
		lastAICCdata.setSection(obj_status);
		if(objectives!=null){
			int i=0;
			for(Enumeration objs = objectives.iterator(); objs.hasMoreElements(); i++){
				ObjectiveImpl objective = (ObjectiveImpl)objs.nextElement();
				obj_status.setValue("J_ID."+i, objective.getID());
				obj_status.setValue("J_Status."+i, objective.getStatus());
				obj_status.setValue("J_Score."+i, objective.getScore());
			}
		}
		super.commit();
	}//commit
	
	/**
	 * Does nothing until init has created the objectives.
	 */
	public void commitChanges() throws IOException{
		if(objectives!=null) objectives.commit(autoRes, autoTime, autoState, autoCommit);	
	}
	
	public void setAutoCalcLOResult(boolean autoCalc){
		autoRes = autoCalc;
	}//setAutoCalcLOResult
	
	
	public void setAutoCalcLOTime(boolean autoCalc){
		autoTime = autoCalc;
	}//setAutoCalcLOTime

	public void setAutoCommit(boolean autoCommit){
		this.autoCommit = autoCommit;
	}//setAutoCommit
	
	public void setAutoState(boolean autoState){
		this.autoState = autoState;
	}//setAutoState
	
	public String getLMSProperty(String name) throws IOException, InvocationTargetException{
		return getProperty(name);
	}
	public String getLMSProperty(String section, String name) throws IOException, InvocationTargetException{
		return getProperty(section, name);
	}

	
	
	
	
	/**
	 * Runs once. For each key starting with j_id. in any case, the suffix picks the matching score
	 * and status: J_ID.2=obj7 reads j_score.2 and j_status.2 into objective obj7. With autoState
	 * set, objectives.init() runs afterwards, so autoState must be set before the first init.
	 */
	synchronized void init() throws IOException{
		if(objectives==null){
			objectives = new ObjectivesSupport(this);
			AICCIni aicc_data = getAICC_data();
			if(aicc_data!=null){
				AICCPairsSection sObjectives = aicc_data.getPairs("objectives_status");
				if(sObjectives!=null){
					for(Enumeration o = sObjectives.getNames(); o.hasMoreElements(); ){
						String key = o.nextElement().toString();
						if(key.toLowerCase().startsWith("j_id.")){
							String o_id = key.substring("j_id.".length());
							
							String id = sObjectives.getValue(key);
							String score = sObjectives.getValue("j_score."+o_id);
							String status = sObjectives.getValue("j_status."+o_id);
							ObjectiveImpl obj = new ObjectiveImpl(id);
							obj.setScore(score);
							obj.setStatus(status);
							objectives.addObjective(obj);
						}//if starts with J.
					}
				}
				if(autoState) {
					try{
						objectives.init();
					}catch(InvocationTargetException x){
						// failure to restore the objectives' state is ignored
					}
				}
			}
		}
	}//init
	
	/**
	 * Defaults: automatic result and time calculation off, automatic commit and state restoring
	 * on.
	 */
	boolean 
		autoTime=false, autoRes=false, autoCommit=true, autoState=true;
	/**
	 * Null until init runs; the commit paths treat null as having no objectives.
	 */
	ObjectivesSupport objectives;
}
