/*
 * Wraps tasks so they run inside AccessController.doPrivileged under a chosen
 * AccessControlContext. That context is either captured at construction or, if none was captured,
 * the context of whoever calls getSecureRunnable. Any Throwable from the wrapped task is printed
 * rather than propagated.
 */
package pl.garrono.lms.simple2;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class J2SecurityProvider extends SystemSecurityProvider {

  public J2SecurityProvider(boolean getCurrentContext) {
    // With false, context stays null, so each getSecureRunnable call captures its own caller's
    // context.
    if (getCurrentContext) context = AccessController.getContext();
  }

  public J2SecurityProvider(AccessControlContext ctx) {
    context = ctx;
  }

  public Runnable getSecureRunnable(Runnable r) {
    // The context is fixed when the wrapper is created, not when it later runs, possibly on
    // another thread.
    return new J2SecureRunnable(r, context==null ? AccessController.getContext() : context);
  }

  public class J2SecureRunnable implements Runnable {
  
    protected J2SecureRunnable(Runnable r, AccessControlContext ctx) {
      realWork = r;
      currentContext = ctx;
    }
  
    public void run() {
      try {      
        AccessController.doPrivileged(
          new PrivilegedAction() {
            public Object run() {
              realWork.run();
              return null;
            }
          },
          currentContext);
      }
      catch (Throwable x) {
        x.printStackTrace();
      }
    }

    Runnable realWork;
    AccessControlContext currentContext;
  }

  AccessControlContext context;
}
