/*
 * Watches the set of Oracle instances on this host and, when it changes, stores a "startrtscan"
 * action so the scanner restarts. Each pass reads the current list, sorts it and compares it with
 * the static list kept from the previous pass, then waits 30 seconds. A list that shrank or kept
 * its size first waits up to ten minutes before the restart, while a list that grew restarts at
 * once. stopThread sets the loop flag and calls notifyAll to wake whichever wait is running.
 */
package oracle.rat.tfa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

public class InstanceMonitor extends Thread
{
   private boolean stopThread = false;
   /**
    * Last instance list seen; it is static, so it is shared by every monitor and replaced whole on
    * each pass.
    */
   public static List<String> instances = new ArrayList<String>();
   
   public void run()
   {
      while(!stopThread)
      {
         try
         {
            List oracleInstanceList = Utilities.getOracleInstanceList(Properties.isWindows());

            // Both lists are sorted so that equals compares their contents regardless of the order
            // they were listed in.
            if (oracleInstanceList.size() != 0) Collections.sort(oracleInstanceList);
            
            if (instances.size() != 0) Collections.sort(instances);

            // An empty previous list, as on the first pass, never counts as a change, so startup
            // itself does not restart the scanner.
            boolean modified = ( instances.size() != 0 && ! instances.equals(oracleInstanceList));

            if (modified)
            {
               // Example: previous [A,B] and now [A] (1 <= 2) waits first; previous [A] and now
               // [A,B] restarts at once.
               if ( oracleInstanceList.size() <= instances.size())
               {
                  // either some instances were removed, or they were earlier same and changed
                  // If few instances were removed.. Wait for a while and see if they come back up ...
                  synchronized(this)
                  {
                     // A stopThread call wakes this wait early through notifyAll.
                     wait(10*60*1000);               
                  }
               }

               //Restart the scan.
               String hostname = new Host().getHostname().trim();
               LogFile.writeLog("InstanceMonitor restarting scanner: ");
               Action action = new Action("startrtscan", hostname, "InstanceMonitor", "");
               action.store();
            }
            
            instances = oracleInstanceList;
            Output.printTrace("Instance List : " + instances.toString(), 3);
            Output.printTrace("InstanceMonitor wait begins", 3);
            // Check every 30 seconds
            synchronized(this)
            {
               wait(30*1000);
            }
            Output.printTrace("InstanceMonitor wait ends", 3);            
         }
         catch( InterruptedException ie )
         {
            // An interrupt ends the loop at its next check.
            stopThread = true;
         }
         catch( Exception e)
         {
            // Other failures are printed, and the loop starts a new pass at once, skipping the
            // 30-second wait.
            e.printStackTrace();
         }
      }
   }
   
   public synchronized void stopThread()
   {
      stopThread = true;
      notifyAll();
   }
}
