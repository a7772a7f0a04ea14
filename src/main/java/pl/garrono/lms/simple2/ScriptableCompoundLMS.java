/*
 * Adds to the scriptable LMS interface a single call that takes the results of objectives as one
 * string.
 */
package pl.garrono.lms.simple2;

public interface ScriptableCompoundLMS extends ScriptableLMS {

  public void setObjectivesResults(String results);
  
}
