/*
 * Purges managed logs on a repeating schedule: after a 30-second start delay, it calls
 * triggerAutoPurge with the policy age, then waits the policy interval in minutes, and repeats. An
 * interrupt means one of two things, chosen by interruptForIntervalUpdate. If the flag is set, the
 * purge runs again at once with a freshly read interval. If it is not set, the thread stops. A
 * caller that wants a new interval must therefore set the flag before it interrupts the thread.
 */
package oracle.rat.tfa;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Utilities;

public class ManageLogsAutoPurge extends Thread
{
   private boolean stopThread = false;
   private boolean interruptForIntervalUpdate = false;

   public void run()
   {
      try
      {
         synchronized(this)
         {
            // Start delay; any exception here, an interrupt included, is ignored and the loop
            // still starts.
            wait(30*1000);
         }
      }
      catch( Exception e)
      {
      }

      while(!stopThread)
      {
         try
         {
            Utilities.triggerAutoPurge(Global.getManageLogsAutoPurgePolicyAge());

            // wait for interval(Number of minutes) of policy defined
            Output.printTrace("ManageLogsAutoPurge wait begins", 3);
            synchronized(this)
            {
               // Minutes to milliseconds, e.g. 60 gives 3,600,000 ms; an interval of 0 means
               // wait(0), which returns only on a notify or an interrupt.
               wait(Global.getManageLogsAutoPurgeInterval()*60*1000);
            }

            Output.printTrace("ManageLogsAutoPurge wait ends", 3);
         }
         catch( InterruptedException ie )
         {
            if (getInterruptForIntervalUpdate())
            {
               setInterruptForIntervalUpdate(false);
               // Skips the stop, so the purge runs again immediately and the interval is read anew
               // for the next wait.
               continue;
            }
            else
            {
               stopThread = true;
            }
         }
         catch( Exception e)
         {
            e.printStackTrace();
         }
      }
   }

   public synchronized void stopThread()
   {
      stopThread = true;
      // Wakes the interval wait, so the loop sees the flag and exits without waiting out the
      // interval.
      notifyAll();

      // Clearing the flag makes any later interrupt count as a stop, not as an interval update.
      setInterruptForIntervalUpdate(false);

      Output.printTrace("ManageLogsAutoPurge set to true", 3);
   }

   public void setInterruptForIntervalUpdate(boolean interruptForIntervalUpdate)
   {
      this.interruptForIntervalUpdate = interruptForIntervalUpdate;

      Output.printTrace("Setting ManageLogsAutoPurge " +
                         "interruptForIntervalUpdate set to " +
                         interruptForIntervalUpdate, 3);
   }

   public boolean getInterruptForIntervalUpdate()
   {
      return interruptForIntervalUpdate;
   }
}
