/*
 * Adds per-objective scores on top of the file-based LMS for one page. init runs once and loads
 * objectives from this page's stored properties in the "scores" section. getLMSForObjective and
 * defineObjective both call init first, so objectives exist before use. commit writes every
 * objective's score back as a "scores" property and then persists the results through the parent
 * class. The four auto flags are passed to ObjectivesSupport only when commitChanges runs.
 */
package pl.garrono.lms.client;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;

import pl.garrono.lms.client.objectives.ObjectiveImpl;
import pl.garrono.lms.client.objectives.ObjectivesSupport;
import pl.garrono.lms.client.objectives.OuterLMS;

/*

  InterObjective Communication Validation via Local Filesystem
  - implementation of ICV

*/
public class ComppoundLocalLMS extends LocalLMS implements CompoundRuntimeAPI, OuterLMS
{

    public ComppoundLocalLMS(String courseID, String pageID, String dataLocation)
    {
        super(courseID, pageID, dataLocation);
    }


    public RuntimeAPI getLMSForObjective(String oID)
            throws IOException
    {
        init();
        // Passes this instance as the outer LMS, so the returned runtime reports back to this
        // object.
        return objectives.getLMSForObjective(oID, this);
    }


    public void validObjectives(Hashtable hash)
    {
    }


    public void defineObjective(String objectiveID)
            throws java.io.IOException
    {
        init();
        // An ID that is already present is left alone, so defining the same objective twice keeps
        // its loaded score.
        if (objectives.get(objectiveID) == null) {
            ObjectiveImpl oi = new ObjectiveImpl(objectiveID);
            objectives.addObjective(oi);
        }

    }


    public void setAutoCalcLOResult(boolean autoCalc)
    {
        autoRes = autoCalc;
    }


    public void setAutoCalcLOTime(boolean autoCalc)
    {
        autoTime = autoCalc;
    }

    public void setAutoState(boolean autoState)
    {
        this.autoState = autoState;
    }

    public void setAutoCommit(boolean autoCommit)
    {
        this.autoCommit = autoCommit;
    }

    public void commit()
            throws java.io.IOException
    {
        /* store scores for objectives */
        if (objectives != null) {
            Enumeration objs = objectives.iterator();
            while (objs.hasMoreElements()) {
                ObjectiveImpl oi = (ObjectiveImpl) objs.nextElement();
                // For page "p1" and objective "o2" this stores key "$property$~p1~scores~o2",
                // which init later splits into [p1, scores, o2] to rebuild the objective.
                setProperty("scores",
                        oi.getID(), oi.getScore());
            }
        }
        // The scores are put into memory first, so this write to results.bin includes them.
        super.commit();
    }


    public void commitChanges()
            throws java.io.IOException
    {
        // Does nothing before init has run; it does not write results.bin itself.
        if (objectives != null)
            objectives.commit(autoRes, autoTime, autoState, autoCommit);
    }


    public String getLMSProperty(String name)
            throws java.io.IOException
    {
        return getProperty(name);
    }


    public String getLMSProperty(String section, String name)
            throws java.io.IOException
    {
        return getProperty(section, name);
    }

    synchronized void init()
            throws IOException
    {
        // Objectives are built only once per instance, and the method is synchronized so two
        // callers cannot each create an ObjectivesSupport.
        if (objectives == null) {
            objectives = new ObjectivesSupport(this);
            readResults();
            /* retrieve objectives data */
            Enumeration keys = results.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement().toString();
                // Returns null for keys that are not properties, such as the bare pageID key of a
                // PageEntry, so those keys are skipped.
                String[] parts = propQNameSplit(key);
                if (parts != null && parts[0].equals(pageID) &&
                        parts[1].equals("scores")) {
                    ObjectiveImpl oi = new ObjectiveImpl(parts[2]);
                    oi.setScore(results.get(key).toString());
                    objectives.addObjective(oi);
                }
            }
            if (autoState) {
                try {
                    // An InvocationTargetException is dropped and an IOException is only printed;
                    // objectives is already set, so init is not retried.
                    objectives.init();
                }
                catch (InvocationTargetException x) {
                    // ignored
                }
                catch (IOException iox) {
                    iox.printStackTrace();
                }
            }
        }
    }


    boolean autoTime = false;
    boolean autoRes = false;
    /**
     * autoState is true by default, so ObjectivesSupport.init runs unless it is turned off before
     * the first init.
     */
    boolean autoState = true;
    boolean autoCommit = true;
    ObjectivesSupport objectives;
}
