/*
 * Runs a loop that calls TFADbUtlHelper.deleteDocument whenever an indexer is set, removing
 * documents whose timestamps lie between "0" and six months ago, then waits an hour. stopThread
 * ends the loop by setting the flag and waking the wait.
 */
package oracle.rat.tfa.index;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

/**
 * Once an hour removes from the shared index every document whose timestamp is more than six months
 * old (the utility purge thread handles the newer ones by type).
 */
public class TFAIndexPurgeThread extends Thread
{
   private boolean stopThread = false;
   private long interval = 60 * 60 * 1000L;

   public TFAIndexPurgeThread()
   {
      setName("TFAIndexPurgeThread");
   }

   public void run()
   {
      LogFile.writeLog("TFAIndexPurgeThread : started");
      while (!stopThread)
      {
         if (IndexGlobals.dataIndexer != null)
         {
            Calendar c = Calendar.getInstance();
            // The cutoff is now minus six calendar months. It is formatted in the 17-digit
            // yyyyMMddHHmmssSSS form the index stores, so text order matches time order.
            c.add(Calendar.MONTH, -6);
            HashMap<String, String> query = new HashMap<String, String>();
            query.put("from", "0");
            query.put("to", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(c.getTime()));
            Output.printTrace("TFAIndexPurgeThread : removing documents older than " + query.get("to"), 3);
            TFADbUtlHelper.deleteDocument(query);
         }
         try
         {
            // The flag is checked again under the lock, so a stopThread call made between the loop
            // check and the wait is not missed: its notifyAll cannot come before wait starts.
            synchronized (this)
            {
               if (!stopThread)
                  wait(interval);
            }
         }
         catch (InterruptedException e)
         {
            // An interrupt ends the loop the same way stopThread does.
            stopThread = true;
         }
      }
      Output.printTrace("TFAIndexPurgeThread : stopped", 3);
   }

   public synchronized void stopThread()
   {
      stopThread = true;
      notifyAll();
   }
}
