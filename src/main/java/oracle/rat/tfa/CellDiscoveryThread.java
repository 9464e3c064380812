/*
 * Each pass rereads both files from the internal directory and traces their non-blank, trimmed
 * lines at level 3, then waits on the thread's own monitor. stopThread clears the flag and calls
 * notifyAll under the same lock, so the five-minute wait ends at once.
 */
package oracle.rat.tfa;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Storage cell discovery on Exadata nodes: every 5 minutes reads the known cells from
 * internal/cellnames.txt and internal/cellips.txt (one per line). Reaching the cells needs hosts
 * absent here.
 */
public class CellDiscoveryThread extends Thread
{
   /**
    * Volatile because the while test reads it outside the lock.
    */
   private volatile boolean keeprunning = true;

   public void run()
   {
      Output.printTrace("CellDiscoveryThread started", 3);
      try
      {
         while (keeprunning)
         {
            Output.printTrace("CellDiscoveryThread : cells " + readLines("cellnames.txt") + " ips " + readLines("cellips.txt"), 3);
            synchronized (this)
            {
               // Testing again under the lock means a stop that lands between the loop test and
               // here is not missed for a full 300000 ms wait.
               if (keeprunning)
                  wait(300000);
            }
         }
      }
      catch (InterruptedException ie)
      {
      }
      Output.printTrace("CellDiscoveryThread stopped", 3);
   }

   /**
    * A missing file gives an empty list, and so does a read failure, which is traced at level 1.
    */
   private List<String> readLines(String name)
   {
      List<String> lines = new ArrayList<String>();
      File f = new File(Properties.internalDir + File.separator + name);
      try
      {
         if (f.exists())
            for (String l : Files.readAllLines(f.toPath()))
               if (l.trim().length() > 0)
                  lines.add(l.trim());
      }
      catch (Exception e)
      {
         Output.printTrace("CellDiscoveryThread : cannot read " + f + " : " + e.getMessage(), 1);
      }
      return lines;
   }

   public synchronized void stopThread()
   {
      keeprunning = false;
      notifyAll();
   }
}
