/*
 * Operations a script can drive on an LMS session: starting it, reading and writing lesson core,
 * result, time and status, committing, ending, and observing state. The state constants are
 * distinct bits, so they can be combined and tested with masks.
 */
package pl.garrono.lms.simple2;

public interface ScriptableLMS {
  
  public int SESSION_STARTED          = 0x0001;
  public int SESSION_CLOSED           = 0x0002;
  public int SESSION_CLOSING          = 0x0004;
  public int LESSON_DATA_LOADED       = 0x0008;
  public int LESSON_DATA_FAILED       = 0x0010;  
  public int LESSON_DATA_IN_PROGRESS  = 0x0020;
  public int OUT_DATA_SENT            = 0x0040;
  public int OUT_DATA_FAILED          = 0x0080;  
  public int OUT_DATA_IN_PROGRESS     = 0x0100;
  
  /**
   * A mask for any pending operation, 0x0020|0x0100|0x0004 = 0x0124. Test getState() &
   * OPERATION_IN_PROGRESS against zero.
   */
  public int OPERATION_IN_PROGRESS    = LESSON_DATA_IN_PROGRESS | OUT_DATA_IN_PROGRESS | SESSION_CLOSING;
  /**
   * 0x0010|0x0080 = 0x0090, which matches either a failed load or a failed send.
   */
  public int OPERATION_FAILED         = LESSON_DATA_FAILED | OUT_DATA_FAILED;
  

  public void startSession();

  public String getLessonCore();

  public void setLessonCore(String core);

  public void setResult(String result);

  public void setSessionTime(int seconds);

  public void setStatus(String status);

  public void commit();

  public void endSession();

  public int getState();

  public String getProperty(String name);

  public void setNOAString(String noaString);

  public String getNOAString();

  public void syncLoadState();
  
  public void syncCommitAndExit();
  
  public void addStateChangedListener(LMSStateChangedListener listener);
  
  public void stop();
  
}
