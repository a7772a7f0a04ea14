/*
 * Builds a CMICompoundLMS from context parameters. It first requires both aicc_url and aicc_sid,
 * then collects a list of page identifiers using one of three parameter schemes, and passes that
 * list to the new object. It returns null when either required key is missing or when creating the
 * URL or the object throws an IOException, which includes a malformed URL.
 */
package pl.garrono.lms.simple2;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class CompoundLMS1 extends SimpleLMS1 {

  public ScriptableLMS createLMS(Hashtable contextParameters) {
    if (contextParameters.get("aicc_url") == null || contextParameters.get("aicc_sid") == null)
      return null;
    ScriptableLMS xlms = null;
    try {
      Vector pages = new Vector(contextParameters.size());
      // The indexed ps0/pe0 scheme wins. The single ps/pe pair is used only when ps0 is absent,
      // and a p0, p1, ... list is used when neither is present.
      if (contextParameters.containsKey("ps0")) {
         // Objectives - Method 1
        System.out.println("Objectives - Method 1");
        // The loop bound comes from the parameter count, so with 7 parameters it checks the pairs
        // 0 to 2. An index with a missing pair adds nothing.
        int count = contextParameters.size() / 3 + 1;
        for (int i=0; i<count; i++) {
          final String ps = (String)contextParameters.get("ps"+String.valueOf(i));
          final String pe = (String)contextParameters.get("pe"+String.valueOf(i));
           System.out.println("Values["+i+"]="+ps+", "+pe);
          // A range such as ps="j3", pe="j5" expands to j3, j4, j5. A range whose numbers don't
          // parse adds nothing, and so does an end below the start.
          if (ps!=null && pe!=null && ps.startsWith("j") && pe.startsWith("j"))
            try {
              int ips = Integer.parseInt(ps.substring(1));
              int ipe = Integer.parseInt(pe.substring(1));
              for (int index = ips; index <= ipe; index++)
                pages.addElement("j"+index);
            }
            catch (Exception e) {
            }
        }
      }
      else if (contextParameters.containsKey("ps") && contextParameters.containsKey("pe")) {
        // Objectives - Method 2
        System.out.println("Objectives - Method 2");
        String ps = (String)contextParameters.get("ps");
        String pe = (String)contextParameters.get("pe");
        System.out.println("Values="+ps+", "+pe);
        if (ps!=null && pe!=null && ps.startsWith("j") && pe.startsWith("j"))
          try {
            int ips = Integer.parseInt(ps.substring(1));
            int ipe = Integer.parseInt(pe.substring(1));
            for (int index = ips; index <= ipe; index++)
              pages.addElement("j"+index);
          }
          catch (Exception e) {
          }
      }
      else {
        // Objectives - Method 3
        System.out.println("Objectives - Method 3");
        // Reads p0, p1, ... in order and stops at the first missing index. The parameter count
        // bounds the loop.
        for (int i=0; i<contextParameters.size(); i++) {
          final String id = (String)contextParameters.get("p"+String.valueOf(i));
          if (id==null) break;
          pages.addElement(id);
        }
      }
      xlms = new CMICompoundLMS(new URL((String)contextParameters.get("aicc_url")),
                                        (String)contextParameters.get("aicc_sid"),
                                        null, pages);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return xlms;
  }
}
