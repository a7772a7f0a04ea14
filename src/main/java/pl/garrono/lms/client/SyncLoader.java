package pl.garrono.lms.client;

import ds.url.Load;

/** Provides synchronous loading of URLs. */
public interface SyncLoader
{

   /**
    * Loads URL synchronously.
    *
    * @param load Load object
    */
   void load(Load load);

}
