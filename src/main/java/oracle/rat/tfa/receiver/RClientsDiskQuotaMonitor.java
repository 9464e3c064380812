package oracle.rat.tfa.receiver;

import oracle.rat.tfa.util.Output;

/**
 * Receiver side: watches the disk use of uploads from collector clients. There are no collector
 * clients here; the thread only wakes every 10 minutes until stopped.
 */
public class RClientsDiskQuotaMonitor extends Thread
{
   private volatile boolean keeprunning = true;

   public void run()
   {
      Output.printTrace("RClientsDiskQuotaMonitor started", 3);
      try
      {
         while (keeprunning)
         {
            synchronized (this)
            {
               if (keeprunning)
                  wait(600000);
            }
         }
      }
      catch (InterruptedException ie)
      {
      }
      Output.printTrace("RClientsDiskQuotaMonitor stopped", 3);
   }

   public synchronized void stopThread()
   {
      keeprunning = false;
      notifyAll();
   }
}
