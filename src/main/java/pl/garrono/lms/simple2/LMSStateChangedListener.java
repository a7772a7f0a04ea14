/*
 * Callback that receives an LMS's new state and its previous state.
 */
package pl.garrono.lms.simple2;

public interface LMSStateChangedListener {
  
  public void stateChanged(int newState, int oldState);

}
