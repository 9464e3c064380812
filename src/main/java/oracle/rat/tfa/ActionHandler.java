package oracle.rat.tfa;

import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Runs the stored Actions. Every 2 s it reads the actions in status REQUESTED, marks each RUNNING
 * and hands it to the class that does the work by its name. It then marks it COMPLETE, or
 * "FAILED-" with the reason; runinventory is marked by the inventory manager itself.
 */
public class ActionHandler extends Thread
{
   private boolean stopThread = false;

   public void run()
   {
      Output.printTrace("ActionHandler started", 3);
      while (!stopThread)
      {
         try
         {
            List<Action> actions = Action.getAction(null, "REQUESTED", false);
            for (int i = 0; i < actions.size() && !stopThread; i++)
            {
               handle(actions.get(i));
            }
            synchronized (this)
            {
               if (!stopThread)
                  wait(2000);
            }
         }
         catch (InterruptedException ie)
         {
            stopThread = true;
         }
         catch (Exception e)
         {
            Output.printTrace("ActionHandler : " + e, 1);
            e.printStackTrace();
            try { Thread.sleep(2000); } catch (InterruptedException ie) { stopThread = true; }
         }
      }
      Output.printTrace("ActionHandler stopped", 3);
   }

   /**
    * Runs one action. A null reason from the worker means success.
    */
   private void handle(Action action)
   {
      String name = action.getName();
      Output.printTrace("ActionHandler : running " + name + " from " + action.getRequestedBy() + " for " + action.getHost(), 3);
      LogFile.writeLog("ActionHandler : Running action " + name + " " + action.getArgs());
      action.setActionStatus("RUNNING");
      String reason = null;
      try
      {
         if (name.equals("runinventory"))
         {
            // The inventory manager marks the action COMPLETE or FAILED when it is done.
            TFAInventoryManager invMgr = new TFAInventoryManager(action);
            Thread inventoryThread = new Thread(invMgr, "InventoryThread");
            Global.inventoryManagerThread = invMgr;
            Global.inventoryThread = inventoryThread;
            inventoryThread.start();
            return;
         }
         else if (name.equals("startrtscan"))
            restartRTScanner();
         else if (name.equals("runodscan"))
            reason = TFAScanningMainRT.runODScan(action);
         else if (name.equals("startdiagcollection") || name.equals("ziptracesfordates") || name.equals("donebuildingremotezip"))
            reason = CollectionManager.runAction(action);
         else if (name.equals("changerepositorysize") || name.equals("changerepositorydir"))
            reason = RepositoryManager.runAction(action);
         else if (name.equals("readtfactldbutlschedule"))
         {
            if (TFADbUtlScheduleManager.readSchedules() != null)
               reason = "Error when reading catalog";
         }
         else
            reason = "Unknown action " + name;
      }
      catch (InterruptedException ie)
      {
         // Stopped while waiting for the old scanner: TFAMain has already marked the action interrupted.
         stopThread = true;
         return;
      }
      catch (Exception e)
      {
         e.printStackTrace();
         reason = name.equals("readtfactldbutlschedule") ? "Error when reading catalog" : String.valueOf(e);
      }
      action.setActionStatus(reason == null ? "COMPLETE" : "FAILED-" + reason);
      LogFile.writeLog("ActionHandler : Action " + name + (reason == null ? " completed" : " failed : " + reason));
   }

   /**
    * Stops the running real-time scanner, if any, and starts a new one.
    */
   private void restartRTScanner() throws InterruptedException
   {
      TFAScanningMainRT old = Global.getRtScanThread();
      if (old != null && old.isAlive())
      {
         old.stopRTScanner();
         while (old.isAlive() && !stopThread)
            old.join(1000);
      }
      if (stopThread)
         throw new InterruptedException();
      TFAScanningMainRT scanThread = new TFAScanningMainRT(new String[] { Properties.tfaHome });
      scanThread.start();
      Global.setRtScanThread(scanThread);
      Global.setRtScanRunning(true);
   }

   public synchronized void stopThread()
   {
      stopThread = true;
      notifyAll();
   }
}
