/*
 * Parses one item result written as id=main,sub1,sub2,... For example, "a=1,2,3" gives id a, main
 * result 1, and sub results 2 and 3. If there is no '=' after the first character, id and the main
 * result stay null and the sub-result array is empty.
 */
package pl.garrono.lms.simple2.fcs;

import java.util.StringTokenizer;
import java.util.Vector;

public class FCSItemResult {
    
  public FCSItemResult(String coded) {
    final int ix = coded.indexOf('=');
    Vector subRes = new Vector();
    if (ix>0) {
      id = coded.substring(0, ix);
      String vals = coded.substring(ix+1);
      StringTokenizer res = new StringTokenizer(vals, ",");
      // StringTokenizer skips empty tokens, so "a=1,,2" yields only the sub result 2. Nothing
      // after the '=' leaves mainRes null.
      if (res.hasMoreTokens()) {
        mainRes = res.nextToken();
        while (res.hasMoreTokens()) subRes.addElement(res.nextToken());
      }
    }
    sres = new String[subRes.size()];
    subRes.copyInto(sres);
  }
  
  public String getID() {
    return id;
  }
  
  public String getMainRes() {
    return mainRes;
  }
  
  public String[] getSubRes() {
    return sres;
  }  
  
  String id;
  
  String mainRes;
  
  String[] sres;    
};
