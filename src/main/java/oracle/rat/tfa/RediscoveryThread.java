package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * One rediscovery run started by PeriodicChecker. Both modes register the diagnostic directories
 * listed in tfa_directories.txt again (lines with DIAGDEST, not ending in diag/rdbms); a "full" run
 * also requests an inventory run unless one is already requested or running.
 */
public class RediscoveryThread extends Thread
{
   private String mode;
   private volatile boolean keeprunning = true;

   public RediscoveryThread(String mode)
   {
      this.mode = mode;
      setName("RediscoveryThread");
   }

   public void run()
   {
      LogFile.writeLog("RediscoveryThread : " + mode + " rediscovery started");
      try (BufferedReader in = new BufferedReader(new FileReader(Properties.tfaDirectoriesFile)))
      {
         String line;
         while (keeprunning && (line = in.readLine()) != null)
         {
            if (line.contains("DIAGDEST") && !line.endsWith("diag" + File.separator + "rdbms"))
               TFADirectoryManager.addFromFileLine(line);
         }
      }
      catch (IOException e)
      {
         Output.printTrace("RediscoveryThread : cannot read " + Properties.tfaDirectoriesFile + " : " + e.getMessage(), 2);
      }
      if (keeprunning && mode.equals("full")
          && Action.getAction("runinventory", "REQUESTED", false).isEmpty()
          && Action.getAction("runinventory", "RUNNING", false).isEmpty())
      {
         new Action("runinventory", new Host().getHostname().trim(), "RediscoveryThread", "").store();
      }
      LogFile.writeLog("RediscoveryThread : " + mode + " rediscovery " + (keeprunning ? "completed" : "stopped"));
   }

   public void stopRediscovery()
   {
      keeprunning = false;
   }
}
