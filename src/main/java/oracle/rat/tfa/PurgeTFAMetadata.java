package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.util.Calendar;
import java.util.Date;

import oracle.rat.tfa.db.DataAccessor.ActionDA;
import oracle.rat.tfa.db.DataAccessor.DatabaseGeneralErrorDA;
import oracle.rat.tfa.db.DataAccessor.GenericDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

/**
 * Class for purging DB events, generics and actions.
 * Purge period can be passed in constructor. This value is number of days for which the DB events and generics
 * will be kept and will be purged after that.
 * Default purge period is set to 7 days.
 */

public class PurgeTFAMetadata extends Thread {
  private Date lastRun = null;
  /**
   * Whole days; converted to seconds in run.
   */
  private long purgePeriod = 7; // days
  private volatile boolean stopThread = false;

  public PurgeTFAMetadata() {
  }

  public PurgeTFAMetadata(long purgePeriod) {
    this.purgePeriod = purgePeriod;
  }

  public void setLastRun(Date lastRun) {
    this.lastRun = lastRun;
  }

  public Date getLastRun() {
    return lastRun;
  }

  public void setPurgePeriod(long purgePeriod) {
    this.purgePeriod = purgePeriod;
  }

  public long getPurgePeriod() {
    return purgePeriod;
  }

  @Override
  public void run() {
    this.setName("PurgeTFAMetadata");

    Output.printTrace("Thread PurgeTFAMetadata Started...", Integer.valueOf(3));
    Transaction txDbEvent = null;
    long totalPurged = 0;
    // Days to seconds. For example, 7 × 86400 = 604800. A period that is not positive falls back
    // to 7 days (in seconds).
    long maxPurgeAge = purgePeriod > 0 ? purgePeriod * 24 * 60 * 60 : 604800L; // seconds

    /* Start of Code to Purge DB Events and Generic */
    lastRun = new Date();

    // Checked after lastRun is set, as in the collection purge.
    if (stopThread) {
      // Thread has been stopped, so return.
      return;
    }

    try {
      txDbEvent = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
      CursorConfig cursorConfig = new CursorConfig();
      // The cursor reads uncommitted data within the transaction used for the scan.
      cursorConfig.setReadUncommitted(true);
      DatabaseGeneralErrorDA dbEventObj = new DatabaseGeneralErrorDA();
      PrimaryIndex dbEventPrimaryIndex = dbEventObj.pIdx;
      EntityCursor<DatabaseGeneralError> evntCursor = dbEventPrimaryIndex.entities(txDbEvent, cursorConfig);
      try {
        for (DatabaseGeneralError dbEvent : evntCursor) {
          // Events without an error time are never purged.
          if (dbEvent.getErrorTimeObj() != null) {
            long eventTime = (dbEvent.getErrorTimeObj().getTime());
            // Delete the DB Event if it is more than configured Purge Period days old
            if (((Calendar.getInstance()).getTimeInMillis() - eventTime) / 1000 >= maxPurgeAge) {
              dbEventPrimaryIndex.delete(dbEvent.getKey());
              totalPurged++;
            }
          }
        }
        LogFile.writeLog("PurgeTFAMetadata: Total Events Purged : " + totalPurged);

        // Cursors must be closed before commit, as Berkeley DB JE rejects committing with open
        // cursors.
        evntCursor.close();
        evntCursor = null;
        // Commits once after the whole scan; any failure aborts and the total is not logged.
        txDbEvent.commit();
        txDbEvent = null;
      } catch (Exception ex) {
        Output.print("PurgeTFAMetadata : Exception while purging TFA Metdata : " + ex.getMessage());
        ex.printStackTrace();
        if (evntCursor != null) {
          evntCursor.close();
        }
        if (txDbEvent != null) {
          txDbEvent.abort();
          txDbEvent = null;
        }
      }
    } catch (Exception exp) {
      Output.print("Exception while puging TFA Metdata : " + exp.getMessage());
    }

    // End of Purge DB Events.

    if (stopThread) {
      // Thread has been stopped, so return.
      return;
    }

    // ======================================================
    // Purge Generic
    // ======================================================
    Transaction txGen = null;
    try {
      // Uses its own transaction, so a failure purging generics does not undo the event purge.
      txGen = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
      CursorConfig cursorConfig = new CursorConfig();
      cursorConfig.setReadUncommitted(true);

      GenericDA genObj = new GenericDA();
      PrimaryIndex genPrimaryIndex = genObj.pIdx;
      EntityCursor<Generic> genCursor = genPrimaryIndex.entities(txGen, cursorConfig);
      long totalGenPurged = 0;
      try {
        for (Generic gen : genCursor) {
          // Generics without an event time are never purged.
          if (gen.getEventTime() != null) {
            long genTimePurge = gen.getEventTime().getTime();
            // Delete the Generic if it is more than configured purge period days old
            if (((Calendar.getInstance()).getTimeInMillis() - genTimePurge) / 1000 >= maxPurgeAge) {
              // Removed through the entity's own delete rather than through the index.
              gen.delete();
              totalGenPurged++;
            }
          }
        }

        LogFile.writeLog("PurgeTFAMetadata: Total Generics Purged : " + totalGenPurged);

        genCursor.close();
        genCursor = null;
        txGen.commit();
        txGen = null;
      } catch (Exception ex) {
        Output.print("PurgeTFAMetadata : Exception while purging TFA Generics : " + ex.getMessage());
        ex.printStackTrace();
        if (genCursor != null) {
          genCursor.close();
        }
        if (txGen != null) {
          txGen.abort();
          txGen = null;
        }
      }
    } catch (Exception exp) {
      Output.print("Exception while puging TFA Generics : " + exp.getMessage());
    }
    // End of Purge Generic.

    /*
     * End of Code to Purge DB Events and Generic */

    if (stopThread) {
      // Thread has been stopped, so return.
      return;
    }

    // ======================================================
    // Purge Actions
    // ======================================================
    // Fall back to 7 days (in seconds) if the purge period is not positive
    maxPurgeAge = maxPurgeAge <= 0 ? 604800L : maxPurgeAge;
    Transaction txAct = null;

    try {
      txAct = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
      CursorConfig cursorConfig = new CursorConfig();
      cursorConfig.setReadUncommitted(true);

      ActionDA actionObj = new ActionDA();
      PrimaryIndex actPrimaryIndex = actionObj.pIdx;
      EntityCursor<Action> actionCursor = actPrimaryIndex.entities(txAct, cursorConfig);

      long totalActPurged = 0;
      try {
        for (Action act : actionCursor) {
          // Actions without a completion time are never purged.
          if (act.getActionCompleteTime() != null) {
            long actTimePurge = act.getActionCompleteTime().getTime();
            // Delete the Action if it is more than configured purge period days old
            if (((Calendar.getInstance()).getTimeInMillis() - actTimePurge) / 1000 >= maxPurgeAge) {
              actPrimaryIndex.delete(act.getKey());
              totalActPurged++;
            }
          }
        }

        LogFile.writeLog("PurgeTFAMetadata: Total Actions Purged : " + totalActPurged);

        actionCursor.close();
        actionCursor = null;
        txAct.commit();
        txAct = null;
      } catch (Exception ex) {
        Output.print("PurgeTFAMetadata : Exception while purging TFA Actions : " + ex.getMessage());
        ex.printStackTrace();
        if (actionCursor != null) {
          actionCursor.close();
        }
        if (txAct != null) {
          txAct.abort();
          txAct = null;
        }
      }
    } catch (Exception exp) {
      Output.print("Exception while puging TFA Actions : " + exp.getMessage());
    }
  }

  /**
   * Seen only at the checks between purge phases; a running phase completes.
   */
  public void stopThread() {
    stopThread = true;
  }
}
