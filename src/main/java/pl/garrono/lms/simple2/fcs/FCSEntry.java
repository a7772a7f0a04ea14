/*
 * Parses an FCS descriptor made of &-separated name=value pairs into an identifier, a main ID
 * taken from p, and an array of sub IDs. The sub IDs come from an explicit p0, p1, ... list, or,
 * when ps is present, from a j-numbered range running from ps to pe.
 */
package pl.garrono.lms.simple2.fcs;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class FCSEntry { 
    
  public FCSEntry(String csID, String descriptor) {
    this.csID = csID;
    StringTokenizer st = new StringTokenizer(descriptor, "&");    
    Hashtable entries = new Hashtable();
    while (st.hasMoreTokens()) {
      String paramString = st.nextToken();
      // A pair with no '=' or with an empty name is skipped. Names are lowercased, so "P0" matches
      // "p0", and a repeated name keeps its last value.
      int eix = paramString.indexOf('=');
      if (eix>0) {
        final String name = paramString.substring(0, eix);
        final String value = paramString.substring(eix+1);
        entries.put(name.toLowerCase(), value);
      }
    }
    Vector subIDs = new Vector();
    if (!entries.containsKey("ps")) {
      jID = (String)entries.get("p");
      // Both branches require p. Without it, construction fails with a NullPointerException.
      if (jID==null) throw new NullPointerException("FCS item entry 'p='");
      // Collects p0, p1, ... and stops at the first gap. For example, "p=j1&p0=j2&p1=j3" gives the
      // sub IDs j2 and j3.
      for (int i=0; i<entries.size(); i++) {
        String val = (String)entries.get("p"+i);
        if (val==null) break;
        subIDs.addElement(val);
      }
    }
    else {
      jID = (String)entries.get("p");
      if (jID==null) throw new NullPointerException("FCS item entry 'p='");
      final String ps = (String)entries.get("ps");
      final String pe = (String)entries.get("pe");
      // For example, ps=j2 and pe=j4 give j2, j3, j4. A missing pe, a missing "j" prefix or an
      // unparsable number leaves the list empty.
      if (ps!=null && pe!=null && ps.startsWith("j") && pe.startsWith("j"))
        try {
          int ips = Integer.parseInt(ps.substring(1));
          int ipe = Integer.parseInt(pe.substring(1));
          for (int index = ips; index <= ipe; index++)
            subIDs.addElement("j"+index);
        }
        catch (Exception e) {
        }
    }
    // The array is never null, though it may be empty.
    ssubIDs = new String[subIDs.size()];
    subIDs.copyInto(ssubIDs);
  }
  
  public String getCsID() {
    return csID;
  }
  
  public String getJID() {
    return jID;
  }
  
  public String[] getSubIDs() {
    return ssubIDs;
  }
  
  String csID;
  
  String jID;
  
  String[] ssubIDs;
}
