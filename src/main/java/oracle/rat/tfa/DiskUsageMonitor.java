/*
 * Runs as a thread that calls check once a minute until stopThread is called. Check takes the
 * smaller free space of the TFA home and the repository, in MB, and stops a running real-time
 * scanner when that value is below the configured minimum. The monitor then restarts only a scan
 * it stopped itself, by storing a startrtscan action.
 */
package oracle.rat.tfa;

import java.io.File;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Every minute compares the free space of the repository and of the TFA home with
 * Global.getMinSpaceForRTScan() MB. Below it the running real-time scanner is stopped; once space
 * is back and the scan is still switched on, a startrtscan action restarts it.
 */
public class DiskUsageMonitor extends Thread
{
   private volatile boolean keeprunning = true;
   /**
    * Set only when this monitor stopped the scanner, so a scan that was switched off elsewhere is
    * not restarted here.
    */
   private boolean stoppedScan = false;

   public void run()
   {
      Output.printTrace("DiskUsageMonitor started", 3);
      try
      {
         while (keeprunning)
         {
            check();
            synchronized (this)
            {
               // keeprunning is tested again under the lock, so a stopThread call made between
               // check and wait is not missed and the thread does not sleep another minute.
               if (keeprunning)
                  wait(60000);
            }
         }
      }
      catch (InterruptedException ie)
      {
      }
      Global.setDiskUsageMonRunning(false);
      Output.printTrace("DiskUsageMonitor stopped", 3);
   }

   private void check()
   {
      // Bytes are divided by 1048576, so 5368709120 usable bytes give 5120 MB. If the repository
      // lookup throws, only the home value is used.
      long freeMB = new File(Properties.tfaHome).getUsableSpace() / (1024 * 1024);
      try
      {
         freeMB = Math.min(freeMB, new File(RepositoryManager.getInstance().getDirectory()).getUsableSpace() / (1024 * 1024));
      }
      catch (Exception e)
      {
         Output.printTrace("DiskUsageMonitor : repository not available : " + e.getMessage(), 2);
      }
      int minMB = Global.getMinSpaceForRTScan();
      Output.printTrace("DiskUsageMonitor : free " + freeMB + " MB, minimum " + minMB + " MB", 4);
      TFAScanningMainRT scan = Global.getRtScanThread();
      if (freeMB < minMB)
      {
         if (scan != null && scan.isAlive() && Boolean.TRUE.equals(Global.isRtScanRunning()))
         {
            LogFile.writeLog("DiskUsageMonitor : free space " + freeMB + " MB is below " + minMB + " MB, stopping the real-time scan");
            scan.stopRTScanner();
            Global.setRtScanRunning(false);
            stoppedScan = true;
         }
      }
      else if (stoppedScan)
      {
         // The flag is cleared first, so one recovery stores at most one startrtscan action.
         stoppedScan = false;
         if (Global.isRtScanOn())
         {
            LogFile.writeLog("DiskUsageMonitor : free space " + freeMB + " MB is back, restarting the real-time scan");
            new Action("startrtscan", new Host().getHostname().trim(), "DiskUsageMonitor", "").store();
         }
      }
   }

   public synchronized void stopThread()
   {
      keeprunning = false;
      notifyAll();
   }
}
