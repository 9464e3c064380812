/*
 * Loops until stopped. When auto purge is on, it starts the collection and metadata purge threads
 * together and waits for both, then sleeps the configured number of hours before checking again.
 */
package oracle.rat.tfa;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

/**
 * Runs PurgeTFACollections and PurgeTFAMetadata every Global.getPurgeFrequency() hours (default 4)
 * while Global.isAutoPurge() is on.
 */
public class TFAPurgeManager extends Thread
{
   private boolean keeprunning = true;
   private PurgeTFACollections purgeCollections = null;
   private PurgeTFAMetadata purgeMetadata = null;

   public TFAPurgeManager()
   {
      setName("TFAPurgeManager");
   }

   /**
    * Takes the same lock that run holds while creating the purge threads, so a stop either
    * prevents their start or reaches the threads already running.
    */
   public synchronized void stopThread()
   {
      keeprunning = false;
      if (purgeCollections != null)
         purgeCollections.stopThread();
      if (purgeMetadata != null)
         purgeMetadata.stopThread();
      notifyAll();
   }

   @Override
   public void run()
   {
      while (keeprunning)
      {
         try
         {
            if (Global.isAutoPurge())
            {
               synchronized (this)
               {
                  if (!keeprunning)
                     break;
                  LogFile.writeLog("Starting TFA purge of collections and metadata");
                  purgeCollections = new PurgeTFACollections();
                  purgeMetadata = new PurgeTFAMetadata();
                  purgeCollections.start();
                  purgeMetadata.start();
               }
               // Joined outside the lock so stopThread can get in and stop the running purges.
               purgeCollections.join();
               purgeMetadata.join();
            }
            // A frequency of zero or less falls back to 4 hours, a wait of 14,400,000 ms; the long
            // literal keeps the product from overflowing int.
            int hours = Global.getPurgeFrequency() > 0 ? Global.getPurgeFrequency() : 4;
            synchronized (this)
            {
               if (keeprunning)
                  wait(hours * 3600000L);
            }
         }
         catch (InterruptedException e)
         {
            keeprunning = false;
         }
         catch (Exception e)
         {
            Output.printTrace("TFAPurgeManager : " + e.getMessage(), 2);
         }
      }
      Output.printTrace("TFAPurgeManager stopped", 3);
   }
}
