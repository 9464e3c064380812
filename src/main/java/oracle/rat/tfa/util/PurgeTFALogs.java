/*
 * Runs once as a thread. It lists the files beside Properties.logFile whose names start with that
 * file's name plus a dot, sorts them oldest first by modification time, and deletes the oldest
 * ones beyond Global.getMaxLogCount(). stopThread ends the deletion loop early.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * Thread started after a trace log switch: deletes the oldest rotated trace logs
 * (tfa_trace.log.*) beyond Global.getMaxLogCount().
 */
public class PurgeTFALogs extends Thread
{
   private boolean keeprunning = true;

   public PurgeTFALogs()
   {
      setName("PurgeTFALogs");
   }

   public void run()
   {
      if (Properties.logFile == null || Global.getMaxLogCount() <= 0)
         return;
      final File current = new File(Properties.logFile);
      File dir = current.getParentFile();
      File[] rotated = dir == null ? null : dir.listFiles((d, n) -> n.startsWith(current.getName() + "."));
      if (rotated == null || rotated.length <= Global.getMaxLogCount())
         return;
      Arrays.sort(rotated, Comparator.comparingLong(File::lastModified));
      // With 7 rotated files and a limit of 5, i runs through 0 and 1, so the two oldest files are
      // deleted.
      for (int i = 0; i < rotated.length - Global.getMaxLogCount() && keeprunning; i++)
      {
         if (rotated[i].delete())
            Output.printTrace("PurgeTFALogs : deleted " + rotated[i].getName(), 3);
      }
   }

   public void stopThread()
   {
      keeprunning = false;
   }
}
