package pl.garrono.lms.simple2;

import java.applet.Applet;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

/**
 * Plain lesson applet: on start it hands the page's parameters to the LMS through a
 * CommitAndExitSender2; the commit and exit it asks for are carried out when the browser stops it.
 */
public class SimpleLMS1 extends Applet {

  CommitAndExitSender2 sender;

  /**
   * Returns null when aicc_url or aicc_sid is absent, or when the URL is malformed.
   */
  public ScriptableLMS createLMS(Hashtable contextParameters) {
    // A connector needs both parameters; without them none is built.
    if (contextParameters.get("aicc_url") == null || contextParameters.get("aicc_sid") == null)
      return null;
    try {
      return new CMISimpleLMS(new URL((String)contextParameters.get("aicc_url")),
                              (String)contextParameters.get("aicc_sid"), null);
    }
    catch (IOException e) {
      // MalformedURLException is an IOException, so a bad aicc_url ends here and gives null.
      e.printStackTrace();
    }
    return null;
  }

  public void start() {
    // Each start makes a new sender, and stop reaches only the latest one.
    sender = new CommitAndExitSender2(this);
    sender.start();
  }

  public void stop() {
    // sender is null when stop comes before any start.
    if (sender != null) sender.lms.stop();
  }
}
