/*
 * Builds a CMIFcsLMS from context parameters. Each parameter whose value begins with "p=" becomes
 * an FCSEntry keyed by that parameter's name, and the table of entries is passed along with
 * aicc_url and aicc_sid. It returns null if an IOException is thrown.
 */
package pl.garrono.lms.simple2;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import pl.garrono.lms.simple2.fcs.FCSEntry;

public class FcsCompoundLMS1 extends SimpleLMS1 {
  
  public ScriptableLMS createLMS(Hashtable contextParameters) {
    ScriptableLMS xlms = null;
    try {
      Hashtable entries = new Hashtable();    
      for (Enumeration vars = contextParameters.keys(); vars.hasMoreElements();) {
        String key = (String)vars.nextElement();
        String val = ((String)contextParameters.get(key));
        // Only values that start exactly with "p=" count, for example "p=j1&ps=j2&pe=j4". Because
        // of that prefix, FCSEntry always finds a p entry for these values.
        if (val.indexOf("p=")==0) {
          entries.put(key, new FCSEntry(key, val));
        }
      }
      xlms = new CMIFcsLMS(new URL((String)contextParameters.get("aicc_url")),                       
                           (String)contextParameters.get("aicc_sid"), 
                           null, 
                           entries);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return xlms;
  }        

}
