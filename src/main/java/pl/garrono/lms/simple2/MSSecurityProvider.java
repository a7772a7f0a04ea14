/*
 * Wraps tasks so that, just before a task runs, each permission in pid is asserted through
 * com.ms.security.PolicyEngine. By default the only permission is SYSTEM. The task runs even when
 * the assertions cannot be made.
 */
package pl.garrono.lms.simple2;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

public class MSSecurityProvider extends SystemSecurityProvider {

  PermissionID[] pid = { PermissionID.SYSTEM };

  public MSSecurityProvider() {
  }

  public MSSecurityProvider(PermissionID pid) {
    this.pid = new PermissionID[] { pid };
  }

  public MSSecurityProvider(PermissionID[] pid) {
    this.pid = pid;
  }

  public Runnable getSecureRunnable(Runnable r) {
    return new MSSecureRunnable(r);
  }

  public class MSSecureRunnable implements Runnable {
  
    protected MSSecureRunnable(Runnable r) {
      realWork = r;
    }
  
    public void run() {
      try {      
        // Class.forName throws when the class is missing instead of returning null, so the catch
        // below handles that case. If one assertion throws, the entries after it are not asserted.
        if (Class.forName("com.ms.security.PolicyEngine")!=null)
          for (int i=0; i<pid.length; i++)
            PolicyEngine.assertPermission(pid[i]);
      }
      catch (Throwable cnfe) {
        // runs without asserted permissions when the MS security classes are unavailable
      }
      realWork.run();
    }

    Runnable realWork;
  }
}
