/*
 * Runs as a background thread that periodically deletes old index documents for this host. It
 * first polls, every freq seconds, for a COMPLETE readtfactldbutlschedule action and returns if
 * the action has failed instead. It then waits once and registers a purgethread_ping document
 * keyed by hostname and start timestamp. Each pass deletes documents dated between six months ago
 * and tfaDbUtlPurgeAge seconds ago: in simple mode for every configured data type, and in resource
 * mode only for resources whose schedule says a purge is due, after which those schedules get the
 * pass time as their new last purge. stopThread() sets the flag and calls notifyAll() to end any
 * wait on this object, and when the main loop ends the ping document is deleted.
 */
package oracle.rat.tfa;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * run() and the control methods share stopThread, purgeNow, freq and lastRun, and the control
 * methods are called on the same instance.
 */
public class TFADbUtlPurgeThread extends Thread {

  /**
   * Set by stopThread() or by any error or interrupt in run(); the waits and loop tests check it,
   * so setting it ends the thread at the next check.
   */
  private boolean stopThread = false;
  /**
   * Set and cleared by purgeNow() and cancelPurgeNow(); run() reads it only through isPurgeNow()
   * in an interrupt trace.
   */
  private boolean purgeNow = false;
  /**
   * Set to the start time of each purge pass; stays null until the first pass begins.
   */
  private Date lastRun = null;
  /**
   * Seconds between checks for the schedule action; wait() gets freq * 1000, so 30 gives 30000 ms,
   * and 0 makes wait(0) block until notified.
   */
  private int freq = 30;

  public void run() {

    Thread.currentThread().setName("TFADbUtlPurgeThread");

    long tfaDbUtlPurgeTime = 30 * 1000; // initial delay before the purge checker starts
    long tfaDbUtlPurgeTimeTicker = 60 * 60 * 1000; // 60 minutes between purge runs

    boolean isReady = false;

    boolean firstconfigread = true;

    Date currentTime = null;

    isReady = false;

    // Used as the hostname field in the ping document and in every purge query.
    String hostname = new Host().getHostname().trim();

    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    // Fixed once at thread start: the same value identifies the ping document when it is inserted
    // and when it is deleted at the end, so it must not be regenerated.
    String timestamp = sdf.format(new Date());

    LogFile.writeLog("TFADbUtlPurgeThread : initial setup ...");

    // Checked before anything else; an invalid environment ends the thread before any wait or
    // index work.
    if (!DbManager.getInstance().isEnvironmentValid()) {
      LogFile.writeLog("TFADbUtlPurgeThread : BDB Environment is invalid, exiting thread ...");
      return;
    }

    // Both action lists are queried again on every pass, so a schedule read that finishes during
    // the wait is seen on the next check; a COMPLETE action wins even if a failed one also exists.
    while (!isReady && !stopThread) {

      List<Action> actionList = Action
          .getAction("readtfactldbutlschedule", "COMPLETE", false);
      List<Action> failedActionList = Action.getAction("readtfactldbutlschedule",
          "FAILED-Error when reading catalog", false);

      Output.printTrace("TFADbUtlPurgeThread : Actions completed " + actionList.size(), 3);
      Output.printTrace("TFADbUtlThread : Actions failed " + failedActionList.size(), 3);

      if (actionList.size() < 1) {
        if (failedActionList.size() < 1) {
          // event not yet completed, so continue to wait
          try {
            synchronized (this) {
              // wait() is used instead of sleep() so that the notifyAll() in stopThread() can cut
              // the poll short.
              wait(freq * 1000);
            }
          } catch (InterruptedException e) {
            Output.printTrace("Caught Interrupt Signal in TFADbUtlPurgeThread", 3);
            stopThread = true;
          }
        } else {
          LogFile.writeLog(
              "TFADbUtlPurgeThread : Error when reading isa catalogs, exiting thread ...");
          return;
        }
      } else {
        // event already completed, so set ready to true
        isReady = true;
        Output.printTrace("TFADbUtlPurgeThread : Action readtfactldbutlschedule completed.", 3);
      }
    } /* while not ready loop */

    LogFile.writeLog("TFADbUtlPurgeThread : Action readtfactldbutlschedule completed.");

    // Reached after an interrupt during polling; returning here means no ping document was
    // inserted, so none needs deleting.
    if (stopThread) {
      return;
    }

    LogFile.writeLog(
        "TFADbUtlPurgeThread : Sleeping for 60 seconds before starting TFA DBA Utilities Purge Checker.");

    Output.printTrace("TFADbUtlPurgeThread sleep begin", 3);
    try {
      synchronized (this) {
        wait(tfaDbUtlPurgeTime);
      }
    } catch (InterruptedException e) {
      Output.printTrace("Caught Interrupt Signal in TFADbUtlPurgeThread", 3);
      stopThread = true;
    } catch (Exception e) {
      // Any other exception also stops the thread; details are printed only when it carries a
      // message.
      if (e.getMessage() != null) {
        Output.print("Exception in TFADbUtlPurgeThread" + e.getMessage());
        e.printStackTrace();
      }
      stopThread = true;
    }
    Output.printTrace("TFADbUtlPurgeThread sleep end", 3);

    if (stopThread) {
      return;
    }

    /* get the dataIndexer */
    if (IndexGlobals.dataIndexer == null) {
      // The indexer is shared through IndexGlobals and is created here only if it has not been set
      // yet.
      IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome,
          Properties.outputDir + File.separator + "index");
    }

    /* check to see if indexWriter initialized, if not, init it */
    if (IndexGlobals.dataIndexer.getIndexWriter() != null
        && !IndexGlobals.dataIndexer.getIndexWriter().isOpen()) {
      // Only a writer that exists but is closed is reopened; a null writer is left as it is.
      IndexGlobals.dataIndexer.setIndexWriter();
    }

    /* Insert purgeThreadPing document to Index */
    try {
      // The same three fields, data_type purgethread_ping, hostname and the start timestamp, are
      // used to delete this document when the thread ends.
      HashMap<String, String> pingFields = new HashMap<String, String>();
      pingFields.put("data_type", "purgethread_ping");
      pingFields.put("hostname", hostname);
      pingFields.put("timestamp", timestamp);

      TFADbUtlHelper.indexFields(pingFields);
    } catch (Exception e) {
      LogFile.writeLog("TFADbUtlPurgeThread exception raised " + e.getMessage()
          + " when inserting purgethread_ping record");
      // A failed insert skips the purge loop entirely but still falls through to the ping delete
      // at the end.
      stopThread = true;
    }

    while (!stopThread) {

      try {

        // Recorded before any purge work, so getLastRun() reports when the latest pass began even
        // if that pass fails.
        lastRun = new Date();

        String timeCategory = null;
        String purgeTimeCategory = null;

        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // This instant is the pass's reference time: the age cut-off, the due check and the new
        // last-purge value all use it.
        Date date = Calendar.getInstance().getTime();
        String currentTime_timestamp = formatter.format(date);
        String data_type = "";

        ArrayList<TFADbUtlResourceList> toPurge = new ArrayList<TFADbUtlResourceList>();

        /* we default to purging resources that are 6 months old */
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        // Lower bound of every purge query, and the cut-off below which a resource's last purge
        // date causes it to be skipped.
        c.add(Calendar.MONTH, -6);

        Date startTime = c.getTime();
        // The yyyyMMddHHmmssSSS pattern gives fixed-width 17-digit strings whose text order
        // matches time order.
        String currentTime_6Months_timestamp = formatter.format(startTime);

        // Mode and age are read from Global on each pass, so changes there take effect at the next
        // pass.
        String tfaDbUtlPurgeMode = Global.tfaDbUtlPurgeMode;

        int tfaDbUtlPurgeAge = Global.tfaDbUtlPurgeAge;

        Output.printTrace("TFADbUtlPurgeThread Ticker begin", 3);

        Output.printTrace(
            "TFADbUtlPurgeThread tfaDbUtlPurgeMode:" + tfaDbUtlPurgeMode + ", tfaDbUtlPurgeAge:"
                + tfaDbUtlPurgeAge,
            3);

        /* end of the purge period: tfaDbUtlPurgeAge seconds before the current time */
        Calendar c_tfaDbUtlPurgeAge = Calendar.getInstance();
        c_tfaDbUtlPurgeAge.setTime(date);
        // Subtracts the age in seconds: an age of 86400 puts the upper bound one day before the
        // pass time, and an age of 0 puts it at the pass time itself.
        c_tfaDbUtlPurgeAge.add(Calendar.SECOND, tfaDbUtlPurgeAge * (-1));
        Date d_tfaDbUtlPurgeAge = c_tfaDbUtlPurgeAge.getTime();
        String d_tfaDbUtlPurgeAge_timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS")
            .format(d_tfaDbUtlPurgeAge);

        // Any mode other than simple, compared case-insensitively, runs the resource branch.
        if (tfaDbUtlPurgeMode.equalsIgnoreCase("simple")) {
          Output.printTrace("TFADbUtlPurgeThread running in simple mode.", 3);
          // Simple mode applies one window to every configured data type, with no schedule check
          // and no schedule update.
          for (String dataTypeName : Global.tfaDbUtlDataTypesList) {
            HashMap<String, String> queryFields = new HashMap<String, String>();
            queryFields.put("data_type", dataTypeName);
            queryFields.put("hostname", hostname);
            queryFields.put("from", currentTime_6Months_timestamp);
            queryFields.put("to", d_tfaDbUtlPurgeAge_timestamp);

            Output.printTrace("TFADbUtlPurgeThread queryFields : " + queryFields.entrySet(), 3);
            Output.printTrace("TFADbUtlPurgeThread, trying to purge [" + dataTypeName
                + "] period from-to: " + currentTime_6Months_timestamp + " - "
                + d_tfaDbUtlPurgeAge_timestamp, 3);
            // Deletion is attempted only when an entry matching data_type, hostname and the
            // from/to window exists.
            boolean existsIndexEntry = TFADbUtlHelper.existsIndexEntry(queryFields);
            if (existsIndexEntry) {
              Output.printTrace("TFADbUtlPurgeThread existsIndexEntry() succeeded ["
                  + dataTypeName + "] for purge period " + currentTime_6Months_timestamp + " - "
                  + d_tfaDbUtlPurgeAge_timestamp, 3);
              /* if doc exists, then go ahead and delete the doc */
              TFADbUtlHelper.deleteDocument(queryFields);
              Output.printTrace("TFADbUtlPurgeThread deleteDocument() succeeded ["
                  + dataTypeName + "] for purge period " + currentTime_6Months_timestamp + " - "
                  + d_tfaDbUtlPurgeAge_timestamp, 3);
            }
          }

        } else {
          Output.printTrace("TFADbUtlPurgeThread running in resource mode.", 3);

          for (String thisResourceName : Global.dbUtlResourcesList) {

            Output.printTrace("TFADbUtlPurgeThread : resource " + thisResourceName, 3);

            /* get resource and get schedule */
            TFADbUtlResourceList thisResource = Global.dbUtlResTimeCatHash.get(thisResourceName);

            String ptype = thisResource.getPType();
            String categoryId = thisResource.getCategoryId();
            String commandId = thisResource.getCommandId();
            int timeCategory_seconds = thisResource.getSeconds();
            int purgeTimeCategory_seconds = thisResource.getPurgeSeconds();

            /* make sure the env is valid prior to db call */
            if (!DbManager.getInstance().isEnvironmentValid()) {
              LogFile.writeLog(
                  "TFADbUtlPurgeThread : BDB Environment is invalid, exiting thread ...");
              return;
            }

            // A missing schedule leaves scheduleLastPurge null, so the resource is skipped below.
            TFADbUtlSchedule tfaDbUtlSchedule =
                TFADbUtlScheduleManager.getSchedule(ptype, categoryId, commandId);

            Date scheduleLastPurge = null;
            Date scheduleLastPurgeCheck = null;

            if (tfaDbUtlSchedule != null) {
              scheduleLastPurge = tfaDbUtlSchedule.getLastPurge();
              timeCategory = tfaDbUtlSchedule.getTimeCategory();
              purgeTimeCategory = tfaDbUtlSchedule.getPurgeTimeCategory();
              Output.printTrace("TFADbUtlPurgeThread tfaDbUtlSchedule is not null.", 3);
            } else {
              Output.printTrace("TFADbUtlPurgeThread tfaDbUtlSchedule is null.", 3);
            }
            /* for each resource, get the values from the schedule and print trace */
            Output.printTrace("TFADbUtlPurgeThread : pType:" + ptype + " categoryId:" + categoryId
                + " commandId:" + commandId + " seconds:" + timeCategory_seconds
                + " purgeSeconds:" + purgeTimeCategory_seconds + " scheduleLastPurge:"
                + scheduleLastPurge, 3);

            /* skip resources without a last purge date or with one older than the 6 month reference */
            if (scheduleLastPurge == null
                || scheduleLastPurge.compareTo(startTime) < 0) {
              Output.printTrace("TFADbUtlPurgeThread : scheduleLastPurge init in progress. refDate: "
                  + startTime + ", scheduleLastPurge :" + scheduleLastPurge, 3);
              // A skipped resource is neither purged nor given a new last purge date in this pass.
              continue;
            } else {
              Output.printTrace("TFADbUtlPurgeThread :timeCategory for  resource "
                  + thisResourceName + " : " + timeCategory_seconds, 3);

              Output.printTrace("TFADbUtlPurgeThread : pType categoryId commandId " + ptype + " "
                  + categoryId + " " + commandId, 3);

              /* get the data_type */
              if (thisResourceName.equalsIgnoreCase("server_disk")) {
                data_type = "server_disk";
              } else if (thisResourceName.equalsIgnoreCase("server_network")) {
                data_type = "server_network";
              } else if (thisResourceName.equalsIgnoreCase("db_instance")) {
                data_type = "db_instance";
              } else if (thisResourceName.equalsIgnoreCase("asm_instance")) {
                data_type = "asm_instance";
              }

              Calendar calAdd = Calendar.getInstance();
              calAdd.setTime(scheduleLastPurge);
              // The due time is the last purge plus purgeSeconds. A last purge at 10:00 with
              // purgeSeconds 3600 gives 11:00, so a pass at 11:30 purges, while passes at 10:45 or
              // at exactly 11:00 do not, because the test is strictly after.
              calAdd.add(Calendar.SECOND, purgeTimeCategory_seconds);
              scheduleLastPurgeCheck = calAdd.getTime();

              Output.printTrace("TFADbUtlPurgeThread scheduleLastPurge:"
                  + scheduleLastPurge + ", scheduleLastPurgeCheck:" + scheduleLastPurgeCheck
                  + ", currentTime: " + date, 3);

              /* only purge this resource if its purge interval has passed since the last purge */
              if (date.compareTo(scheduleLastPurgeCheck) > 0) {
                // Added before the existence check, so a due resource gets its last purge date
                // moved forward even when no document matched.
                toPurge.add(new TFADbUtlResourceList(ptype, categoryId, commandId, timeCategory_seconds, purgeTimeCategory_seconds));
                Output.printTrace("TFADbUtlPurgeThread purging resource " + thisResourceName, 3);

                // The delete window is the same as in simple mode; the resource's purge interval
                // only decides whether it runs, not which documents go.
                HashMap<String, String> queryFields = new HashMap<String, String>();
                queryFields.put("data_type", data_type);
                queryFields.put("hostname", hostname);
                queryFields.put("from", currentTime_6Months_timestamp);
                queryFields.put("to", d_tfaDbUtlPurgeAge_timestamp);

                Output.printTrace("TFADbUtlPurgeThread queryFields : " + queryFields.entrySet(), 3);
                Output.printTrace("TFADbUtlPurgeThread, trying to purge [" + thisResourceName
                    + "] period from-to: " + currentTime_6Months_timestamp + " - "
                    + d_tfaDbUtlPurgeAge_timestamp, 3);

                boolean existsIndexEntry = TFADbUtlHelper.existsIndexEntry(queryFields);
                if (existsIndexEntry) {
                  Output.printTrace("TFADbUtlPurgeThread existsIndexEntry() succeeded ["
                      + thisResourceName + "] for purge period " + currentTime_6Months_timestamp
                      + " - " + d_tfaDbUtlPurgeAge_timestamp, 3);
                  /* if doc exists, then go ahead and delete the doc */
                  TFADbUtlHelper.deleteDocument(queryFields);
                  Output.printTrace(
                      "TFADbUtlPurgeThread deleteDocument() succeeded [" + thisResourceName
                          + "] for purge period " + currentTime_6Months_timestamp + " - "
                          + d_tfaDbUtlPurgeAge_timestamp,
                      3);
                }

             }
            }
          } /* loop */

          Output.printTrace("TFADbUtlPurgeThread setting new scheduleLastPurge", 3);

          /* make sure the env is valid prior to db call */
          if (!DbManager.getInstance().isEnvironmentValid()) {
            LogFile.writeLog("TFADbUtlPurgeThread : BDB Environment is invalid, exiting thread ...");
            return;
          }

          // In this second phase each due resource's schedule is fetched again and rewritten with
          // its time categories and the pass time, so the next due time counts from this pass.
          for (TFADbUtlResourceList purgeResource : toPurge) {
            String ptype = purgeResource.getPType();
            String categoryId = purgeResource.getCategoryId();
            String commandId = purgeResource.getCommandId();

            /* get the tfaDbUtlSchedule */
            TFADbUtlSchedule tfaDbUtlSchedule =
                TFADbUtlScheduleManager.getSchedule(ptype, categoryId, commandId);
            timeCategory = tfaDbUtlSchedule.getTimeCategory();
            purgeTimeCategory = tfaDbUtlSchedule.getPurgeTimeCategory();

            TFADbUtlScheduleManager.addTFADbUtlSchedulePurgeTimeCategory(ptype, categoryId, commandId,
                timeCategory, purgeTimeCategory, date);
            Output.printTrace("TFADbUtlPurgeThread, set new scheduleLastPurge to " + date + " (" + ptype + ","
                + categoryId + "," + commandId + "," + timeCategory + "," + purgeTimeCategory
                + ")", 3);
          }
        }

        synchronized (this) {
          // Up to one hour; stopThread() wakes it early, and a stop that came during the pass skips
          // it. The purgeNow flag is not consulted here.
          if (!stopThread) {
            wait(tfaDbUtlPurgeTimeTicker);
          }
        }
        Output.printTrace("TFADbUtlPurgeThread Ticker end", 3);

      } catch (InterruptedException e) {
        // An interrupt during a pass or the wait ends the loop, and the ping document is still
        // deleted afterwards.
        Output.printTrace("Caught Interrupt Signal in TFADbUtlPurgeThread", 3);
        Output.printTrace("TFADbUtlPurgeThread InterruptedException, stopThread:" + stopThread, 3);
        Output.printTrace("TFADbUtlPurgeThread InterruptedException, sampleNow:" + isPurgeNow(), 3);

        stopThread = true;

      } catch (Exception e) {
        // Any other exception ends the loop after one failed pass, with no retry; a null message
        // suppresses the printout.
        if (e.getMessage() != null) {
          Output.print("Exception in TFADbUtlPurgeThread : " + e.getMessage());
          e.printStackTrace();
        }
        stopThread = true;
      }

    } // while_ loop

    /* get the dataIndexer */
    if (IndexGlobals.dataIndexer == null) {
      // The startup checks run again so the delete below has an indexer and, where a writer
      // exists, an open one.
      IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome,
          Properties.outputDir + File.separator + "index");
    }

    /* check to see if indexWriter initialized, if not, init it */
    if (IndexGlobals.dataIndexer.getIndexWriter() != null
        && !IndexGlobals.dataIndexer.getIndexWriter().isOpen()) {
      IndexGlobals.dataIndexer.setIndexWriter();
    }

    /* Delete purgeThreadPing document from Index */
    try {
      HashMap<String, String> pingFields = new HashMap<String, String>();
      pingFields.put("data_type", "purgethread_ping");
      pingFields.put("hostname", hostname);
      pingFields.put("timestamp", timestamp);

      // Removes the document inserted at startup, matched by the same data_type, hostname and
      // start timestamp.
      TFADbUtlHelper.deleteDocument(pingFields);
    } catch (Exception e) {
      LogFile.writeLog("TFADbUtlPurgeThread exception raised " + e.getMessage()
          + " when deleting purgethread_ping record");
      // Setting the flag here has no further effect because run() ends next.
      stopThread = true;
    }

  }

  /**
   * Methods to control PurgeThread Execution
   *
   */

  public void purgeNow() {
    purgeNow = true;
  }

  public void cancelPurgeNow() {
    purgeNow = false;
  }

  public boolean isPurgeNow() {
    return purgeNow;
  }

  /**
   * Synchronized because notifyAll() requires holding this object's monitor; it wakes whichever
   * wait run() is in, and run() then sees the flag.
   */
  public synchronized void stopThread() {
    stopThread = true;
    notifyAll();
  }

  public void setFreq(int freq) {
    // Read only by the readiness poll, so a change takes effect at the next poll and has no effect
    // once the schedule action has been seen.
    this.freq = freq;
  }

  public int getFreq() {
    return this.freq;
  }

  public void setLastRun(Date lastRun) {
    this.lastRun = lastRun;
  }

  public Date getLastRun() {
    return this.lastRun;
  }

  public static void main(String[] args) {
    // Starts a thread with default settings; run() still needs a valid environment and the
    // schedule action before it purges anything.
    new TFADbUtlPurgeThread().start();
  }

}
