package oracle.rat.tfa;

import oracle.rat.tfa.util.Output;

/**
 * Watches the repository size every minute: closes the repository when it is above its maximum size
 * and reopens it when it is below again.
 */
public class RepositoryChecker extends Thread
{
   private boolean keeprunning = true;

   public RepositoryChecker()
   {
      setName("RepositoryChecker");
   }

   public synchronized void stopThread()
   {
      keeprunning = false;
      notifyAll();
   }

   @Override
   public void run()
   {
      while (keeprunning)
      {
         try
         {
            RepositoryManager.getInstance().checkSize();
            synchronized (this)
            {
               if (keeprunning)
                  wait(60000);
            }
         }
         catch (InterruptedException e)
         {
            keeprunning = false;
         }
         catch (Exception e)
         {
            Output.printTrace("RepositoryChecker : " + e.getMessage(), 2);
         }
      }
      Output.printTrace("RepositoryChecker stopped", 3);
   }
}
