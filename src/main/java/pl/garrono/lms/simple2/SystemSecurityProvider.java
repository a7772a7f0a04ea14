/*
 * Holds the process-wide security provider, and as a base class it wraps tasks with no extra
 * privileges. getProvider creates the configured class by name through its public no-argument
 * constructor and caches the instance. setProviderClass clears the cache so the next getProvider
 * builds the new class, and setProvider installs an instance that already exists. All three static
 * methods are synchronized on the class.
 */
package pl.garrono.lms.simple2;

public class SystemSecurityProvider {

  public static synchronized SystemSecurityProvider getProvider() 
                                                  throws ClassNotFoundException,
                                                         IllegalAccessException,
                                                         InstantiationException {
    // With no class configured, it falls back to this base class.
    if (providerClass == null) {
      providerClass = SystemSecurityProvider.class.getName();
    }
    if (currentProvider==null) {
      System.out.println("Using security provider: "+providerClass);
      Class pClass = Class.forName(providerClass);
      // Any exception from the lookup or instantiation propagates. currentProvider stays null, so
      // the next call tries again.
      currentProvider = (SystemSecurityProvider)pClass.newInstance();
    }
    return currentProvider;
  }

  public static synchronized void setProviderClass(String providerClassName) {
    currentProvider = null;
    providerClass = providerClassName;
  }

  public static synchronized void setProvider(SystemSecurityProvider provider) {
    currentProvider = provider;
    // The provider must be non-null. Recording its class name keeps providerClass in step with the
    // cached instance.
    providerClass = provider.getClass().getName();
  }

  public Runnable getSecureRunnable(Runnable r) {
    return new SimpleRunnable(r);
  }

  static String providerClass;

  static SystemSecurityProvider currentProvider;

  public static class SimpleRunnable implements Runnable {
  
    protected SimpleRunnable(Runnable r) {
      realWork = r;
    }
  
    public void run() {
      realWork.run();
    }
    
    protected Runnable realWork;
  }
}
