/*
 * Handles results grouped by item. The string is split on ';', each part is parsed into an
 * FCSItemResult, and its ID is looked up in the items table to find an FCSEntry. The entry names
 * the objective for the main score and the sub-objectives for the sub-scores. Each of these
 * objectives is scored, committed and exited in turn on the compound wrapper.
 */
package pl.garrono.lms.simple2;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import pl.garrono.lms.client.CompoundRuntimeAPI;
import pl.garrono.lms.client.RuntimeAPI;
import pl.garrono.lms.simple2.fcs.FCSEntry;
import pl.garrono.lms.simple2.fcs.FCSItemResult;

public class CMIFcsLMS extends CMICompoundLMS
{
   Hashtable items;
   public CMIFcsLMS(URL lmsURL, String sessionID, String pwd, Hashtable items)
   {
      // Passes null objective IDs, because the overriding setObjectivesResults reads items
      // instead.
      super(lmsURL, sessionID, pwd, null);
      this.items = items;
   }

   public void setObjectivesResults(String results)
   {
      CompoundRuntimeAPI ccw = (CompoundRuntimeAPI) wrapper;
      StringTokenizer elements = new StringTokenizer(results, ";");
      Vector ress = new Vector();
      while (elements.hasMoreTokens())
      {
         ress.addElement(new FCSItemResult(elements.nextToken()));
      }

      Enumeration e = ress.elements();
      while (e.hasMoreElements())
      {
         FCSItemResult res = (FCSItemResult) e.nextElement();
         FCSEntry entry = (FCSEntry) items.get(res.getID());
         // Results whose ID is not a key in items are skipped.
         if (entry != null)
            try
            {
               RuntimeAPI objective = ccw.getLMSForObjective(entry.getJID());
               objective.setScore(res.getMainRes());
               objective.commit();
               objective.exit();
               String sIds[] = entry.getSubIDs();
               String sRes[] = res.getSubRes();
               // Sub-scores go out only when their count equals the entry's sub-ID count;
               // otherwise only the main score is sent. An exception ends the rest of that item
               // but not later items.
               if (sIds.length == sRes.length)
               {
                  for (int i = 0; i < sIds.length; i++)
                  {
                     RuntimeAPI sobjective = ccw.getLMSForObjective(sIds[i]);
                     sobjective.setScore(sRes[i]);
                     sobjective.commit();
                     sobjective.exit();
                  }
               }
            }
            catch (Exception x) {x.printStackTrace();}
      }
   }
}
