/*
 * Runs a one-shot hand-off to the LMS. The constructor reads the applet parameters named in the
 * comma-separated all_params and decodes them with MozillaSupport. It then builds a connector and,
 * if the connector accepts plugins, installs one that answers getparam from the supplied incoming
 * AICC data. run, on its own thread via start, loads state synchronously and pushes the result,
 * lesson state, session time, NOA records, status and objective results. It then requests commit
 * and exit and asks the browser to close the window.
 */
package pl.garrono.lms.simple2;

import java.applet.Applet;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import pl.garrono.lms.client.PlugableClient;
import pl.garrono.lms.client.RequestPlugin;

public class CommitAndExitSender2 implements Runnable
{
   Hashtable params = new Hashtable();
   ScriptableLMS lms;
   Applet container;
   String incomingAICC_data;
   /**
    * Answers only getparam commands, in any letter case, and only when incoming AICC data was
    * supplied. Otherwise it returns false and leaves the response empty. A request without a
    * command throws NullPointerException.
    */
   class FastGetParamsPlugin implements RequestPlugin
   {
      public boolean handleRequest(Hashtable request, Hashtable response) throws IOException
      {
         System.out.println("trying request: " + request.get("command"));
         boolean valid = ((String) request.get("command")).equalsIgnoreCase("getparam") &&
            incomingAICC_data != null;
         if (valid)
         {
            System.out.println("overriding getparam command");
            response.put("error", "0");
            response.put("version","2.0");
            response.put("aicc_data", incomingAICC_data);
         }
         return valid;
      }
   }

   public CommitAndExitSender2(SimpleLMS1 lmsSupplier)
   {
      System.out.println("Initializing data sender...");
      String allParams = lmsSupplier.getParameter("all_params");
      // all_params must be present; a listed name with no applet value is left out of params.
      StringTokenizer st = new StringTokenizer(allParams,",");
      while (st.hasMoreTokens())
      {
         String name = st.nextToken();
         String val = lmsSupplier.getParameter(name);
         if (val != null) params.put(name, MozillaSupport.decodeUnicode(val));
      }
      incomingAICC_data = MozillaSupport.decodeUnicode((String)params.get("incoming_aicc_data"));
      if (incomingAICC_data != null) incomingAICC_data = MozillaSupport.decodeUnicode(incomingAICC_data);
      container = lmsSupplier;
      // The connector is built only when both aicc_url and aicc_sid are present. Without them, or
      // when createLMS returns null, the constructor throws.
      if (  params.get("aicc_url") != null && params.get("aicc_sid") != null)
         lms = lmsSupplier.createLMS(params);
      if (lms == null) throw new RuntimeException("Can't initialize lms connector, invalid params ???");
      if (lms instanceof PlugableClient)
      {
         System.out.println("installing plugin ...");
         ((PlugableClient)lms).setRequestPlugin(new FastGetParamsPlugin());
      }
   }

   public void start()
   {
      System.out.println("starting communication...");
      (new Thread(this)).start();
   }

   public void run()
   {
      System.out.println("loading data...");
      lms.syncLoadState();
      System.out.println("providing current data...");
      lms.setResult((String)params.get("result"));
      lms.setLessonCore(MozillaSupport.decodeUnicode((String)params.get("state_string")));
      // session_time must be a decimal integer; a missing or bad value throws
      // NumberFormatException and ends run before the commit.
      lms.setSessionTime(Integer.parseInt((String)params.get("session_time")));
      lms.setNOAString(MozillaSupport.decodeUnicode((String)params.get("noa_string")));
      lms.setStatus(MozillaSupport.decodeUnicode((String)params.get("lesson_status")));
      // Objective results are sent only to compound connectors.
      if (lms instanceof ScriptableCompoundLMS)
      {
         ScriptableCompoundLMS clms = (ScriptableCompoundLMS) lms;
         clms.setObjectivesResults((String)params.get("objectives_results"));
      }
      System.out.println("sending commit and exit...");
      lms.syncCommitAndExit();
      System.out.println("finished.");

      try
      {
         // Closing through JSObject is tried first; if the JavaScript bridge throws, the window is
         // closed through a javascript: URL instead.
         JSObject obj = JSObject.getWindow(container);
         obj.call("close",null);
      }
      catch (JSException x)
      {
         x.printStackTrace();
         try
         {
            container.getAppletContext().showDocument(new URL("javascript:close()"));
         }
         catch (MalformedURLException e)
         {
            e.printStackTrace();
         }
      }
      System.out.println("browser informed..");

   }
}
