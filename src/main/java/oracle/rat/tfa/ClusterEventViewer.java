package oracle.rat.tfa;

import java.io.File;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Cluster event listener, started when crsHome/jlib/cha-diag-msg.jar is readable. Reading the
 * events needs that library of the cluster stack; this thread watches that the library stays
 * readable and ends when it goes (TFAMain restarts it later).
 */
public class ClusterEventViewer extends Thread
{
   private volatile boolean keeprunning = true;

   public void run()
   {
      File jar = new File(Properties.crsHome + File.separator + "jlib" + File.separator + "cha-diag-msg.jar");
      Output.printTrace("ClusterEventViewer started with " + jar, 3);
      try
      {
         while (keeprunning)
         {
            if (!jar.canRead())
            {
               Output.printTrace("ClusterEventViewer : " + jar + " is not readable, stopping", 1);
               break;
            }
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
      Output.printTrace("ClusterEventViewer stopped", 3);
   }

   public synchronized void stopThread()
   {
      keeprunning = false;
      notifyAll();
   }
}
