/*
 * Adds per-objective scoring to the simple connector. The results string is a comma-separated list
 * matched by position to the objective IDs given at construction. Each objective gets its own
 * runtime from a compound wrapper, and that runtime is scored, committed and exited in turn.
 * createWrapper installs the compound wrapper with its automatic commit, state and learning-object
 * time behaviours switched off.
 */
package pl.garrono.lms.simple2;

import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import pl.garrono.lms.client.CompoundCMIWrapper;
import pl.garrono.lms.client.CompoundRuntimeAPI;
import pl.garrono.lms.client.RuntimeAPI;

public class CMICompoundLMS extends CMISimpleLMS implements ScriptableCompoundLMS
{
   /**
    * Order matters: token i of the results string is sent to the objective at index i.
    */
   Vector objectiveIDs;

   public CMICompoundLMS(URL lmsURL, String sessionID, String pwd, Vector ids)
   {
      super(lmsURL, sessionID, pwd);
      objectiveIDs = ids;
   }

   /**
    * StringTokenizer skips empty tokens, so "80,,90" gives two results, not three, and each token
    * is trimmed. If the result count differs from the ID count, the mismatch is printed and no
    * score is sent.
    */
   public void setObjectivesResults(String results)
   {
      CompoundRuntimeAPI ccw = (CompoundRuntimeAPI) wrapper;
      StringTokenizer st = new StringTokenizer(results, ",");
      Vector res = new Vector();
      while (st.hasMoreTokens()) res.addElement(st.nextToken().trim());
      if (res.size() != objectiveIDs.size())
      {
         System.out.println("Objective ID (" + objectiveIDs.size() + ") and results (" + res.size() + ") counts doesn't match");
         return;
      }

      for (int i = 0; i < objectiveIDs.size(); i++)
      {
         String id = (String) objectiveIDs.elementAt(i);
         String r = (String) res.elementAt(i);
         // A failure for one objective is printed and the loop goes on with the next, so earlier
         // objectives stay committed.
         try
         {
            RuntimeAPI objective = ccw.getLMSForObjective(id);
            objective.setScore(r);
            objective.commit();
            objective.exit();
         }
         catch (Exception x) {x.printStackTrace();}
      }
   }

   /**
    * Runs from the superclass constructor, while wrapper is still null and before objectiveIDs is
    * assigned, so a CompoundCMIWrapper is created there. Any exception is printed and not
    * rethrown.
    */
   protected void createWrapper(URL lmsURL, String sessionID, String pwd)
   {
      try
      {
         if (!(wrapper instanceof CompoundRuntimeAPI))
            wrapper = new CompoundCMIWrapper(lmsURL, sessionID, pwd);
         CompoundRuntimeAPI ccw = (CompoundRuntimeAPI) wrapper;
         ccw.setAutoCommit(false);
         ccw.setAutoState(false);
         ccw.setAutoCalcLOTime(false);
         ccw.setAutoCalcLOTime(false);
      }
      catch (Exception x) {x.printStackTrace();}
   }
}
