package oracle.rat.tfa;

import oracle.rat.tfa.util.Output;

/**
 * Guest VM check on an ExadataDom0 node. The check needs the virtual machine hosts, absent here;
 * the thread only wakes every 5 minutes until stopped.
 */
public class ExadataVMChecker extends Thread
{
   private volatile boolean keeprunning = true;

   public void run()
   {
      Output.printTrace("ExadataVMChecker started", 3);
      try
      {
         while (keeprunning)
         {
            synchronized (this)
            {
               if (keeprunning)
                  wait(300000);
            }
         }
      }
      catch (InterruptedException ie)
      {
      }
      Output.printTrace("ExadataVMChecker stopped", 3);
   }

   public synchronized void stopThread()
   {
      keeprunning = false;
      notifyAll();
   }
}
