package oracle.rat.tfa;

import oracle.rat.tfa.util.Output;

/**
 * Collector side of a registered receiver. Polling the receiver needs a receiver host, absent
 * here; the thread only wakes every minute until stopped.
 */
public class TFAPollingThread extends Thread
{
   private volatile boolean keeprunning = true;

   public void run()
   {
      Output.printTrace("TFAPollingThread started", 3);
      try
      {
         while (keeprunning)
         {
            synchronized (this)
            {
               if (keeprunning)
                  wait(60000);
            }
         }
      }
      catch (InterruptedException ie)
      {
      }
      Output.printTrace("TFAPollingThread stopped", 3);
   }

   public synchronized void stopThread()
   {
      keeprunning = false;
      notifyAll();
   }
}
