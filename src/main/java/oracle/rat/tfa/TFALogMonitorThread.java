/*
 * Checks the trace log file every frequency seconds after a first 60-second pause, and when the
 * file has grown past Global.getMaxLogSize() it calls Properties.setTraceLogFile() and starts a
 * PurgeTFALogs thread. stopThread() sets the flag, wakes the wait and stops the latest purge
 * thread if it is alive.
 */
package oracle.rat.tfa;

import java.io.File;
import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.PurgeTFALogs;

public class TFALogMonitorThread extends Thread {

   /**
    * Seconds between size checks; the value is read at each wait.
    */
   private int frequency = 30;
   private Date lastRun = null;
   private boolean stopThread=false;
   /**
    * Null until the first log switch.
    */
   private PurgeTFALogs purgeTFALogs = null;

   public void setFrequency(int s)
   {
      frequency = s;
   }

   public int getFrequency()
   {
      return frequency;
   }

   public void setLastRun( Date d )
   {
      lastRun = d;
   }

   public Date getLastRun( )
   {
      return lastRun;
   }
   
   /**
    * notifyAll wakes run() from either of its waits, and the flag ends the loop at its next test.
    */
   public synchronized void stopThread()
   {
      stopThread = true;
      notifyAll();
      if ( purgeTFALogs != null && purgeTFALogs.isAlive() )
      {
         purgeTFALogs.stopThread();
      }
   }
   
   public void run()
   {
      Thread.currentThread().setName("TFALogMonitorThread");
      
      Output.printTrace("Starting TFALogMonitorThread...",3);
      
      // Wait for 60 seconds before the first check
      try
      {
        // Any exception here, an interrupt included, is ignored, so the loop still starts and only
        // the flag decides whether it runs.
        synchronized( this )
        {
          wait( 60000 );
        }
      }
      catch (Exception ex)
      {
      }

      while(!stopThread)
      {
         try
         {
            boolean started = false;   
            
            lastRun = new Date();
               
            File file = null;
            // A non-positive maximum size or no log file path turns the check off; the file must
            // also exist.
            if ( Global.getMaxLogSize() > 0 && Properties.logFile != null )
            {
               file = new File(Properties.logFile);
               if ( file.exists() )
               {
                  // Strictly greater: with a limit of 50000000 bytes, a 50000001-byte file
                  // triggers a switch and a file of exactly that size does not.
                  if ( file.length() > Global.getMaxLogSize()  )
                  {
                     Properties.setTraceLogFile();
                     started = true;
                  }
               }
            }

            if ( started )
            {
               // A new purge thread is started only after a switch. The field keeps only the
               // newest one for stopThread(), and is set under the same lock, so no purge thread
               // starts once stopThread() has run.
               synchronized( this )
               {
                  if ( !stopThread )
                  {
                     purgeTFALogs = new PurgeTFALogs();
                     purgeTFALogs.start();
                  }
               }
            }
            synchronized( this )
            {
               // Waiting on this monitor lets stopThread()'s notifyAll end the wait early.
               wait( frequency*1000 );
            }
         }
         catch( InterruptedException ignore )
         {
            Output.printTrace("InterruptedException in TFALogMonitorThread", 3);
            stopThread = true;
         }
         catch (Exception e)
         {
            // An exception raised before the wait skips it, so the next check starts at once and
            // the loop goes on.
            Output.print("Exception in TFALogMonitorThread "+e.getMessage());
            e.printStackTrace();
         }
      }
   }

   
}
