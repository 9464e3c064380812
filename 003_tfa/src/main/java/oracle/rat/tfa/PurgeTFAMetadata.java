package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import oracle.rat.tfa.db.DataAccessor.ActionDA;
import oracle.rat.tfa.db.DataAccessor.DatabaseGeneralErrorDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

/**
 * Deletes DatabaseGeneralError records, then completed Action records, that are older than
 * purgePeriod days. Each table is scanned in its own transaction, and a failure in the first does
 * not stop the second.
 */
public class PurgeTFAMetadata extends Thread {

    private Date lastRun = null;
    /**
     * Purge age in days, 7 by default.
     */
    private long purgePeriod = 7;

    public void setLastRun(Date lastRun) {
        this.lastRun = lastRun;
    }

    public Date getLastRun() {
        return this.lastRun;
    }

    public void setPurgePeriod(long purgePeriod) {
        this.purgePeriod = purgePeriod;
    }

    public long getPurgePeriod() {
        return this.purgePeriod;
    }

    public PurgeTFAMetadata() {
    }

    public PurgeTFAMetadata(long purgePeriod) {
        this.purgePeriod = purgePeriod;
    }

    @Override
    public void run() {
        this.setName("PurgeTFAMetadata");
        Output.printTrace("Thread PurgeTFAMetadata Started...", 3);
        long count = 0;
        // Converted to seconds to match the ages computed below. For example, 7 days gives 604800.
        long purgePeriodSecs = purgePeriod * 24 * 60 * 60;
        // Set at the start of the pass, so it is updated even when the pass fails.
        lastRun = new Date();
        try {
            // Get Database Handle Here
            Transaction tx = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig config = new CursorConfig();
            // Read-uncommitted lets the scan read records without taking read locks.
            config.setReadUncommitted(true);
            DatabaseGeneralErrorDA doDA = new DatabaseGeneralErrorDA();
            PrimaryIndex pIdx = doDA.pIdx;
            EntityCursor items = pIdx.entities(tx, config);
            try {
                Iterator itr = items.iterator();
                while (itr.hasNext()) {
                    // Check age against the purge period, remove if older
                    DatabaseGeneralError dgev = (DatabaseGeneralError) itr.next();
                    // Records with no error time are never purged.
                    if (dgev.getErrorTimeObj() != null) {
                        long timeMilli = dgev.getErrorTimeObj().getTime();
                        // Age is in whole seconds, truncated. Because the test is >=, a record
                        // exactly purgePeriodSecs old is deleted.
                        long diff = (Calendar.getInstance().getTimeInMillis() - timeMilli) / 1000;
                        if (diff >= purgePeriodSecs) {
                            pIdx.delete(dgev.getKey());
                            count++;
                        }
                    }
                }
                LogFile.writeLog("PurgeTFAMetadata: Total Events Purged : " + count);
                // The cursor is closed before commit, because the transaction cannot commit while
                // its cursor is open.
                items.close();
                items = null;
                tx.commit();
                tx = null;
            } catch (Exception e) {
                Output.print("PurgeTFAMetadata : Exception while purging TFA Metdata : " + e.getMessage());
                if (items != null) {
                    items.close();
                }
                if (tx != null) {
                    // Any failure ends this table's scan and aborts its transaction. The action
                    // pass below still runs.
                    tx.abort();
                    tx = null;
                }
            }
        } catch (Exception e) {
            Output.print("Exception while puging TFA Metdata : " + e.getMessage());
        }
        // Actions are counted separately from events
        count = 0;
        try {
            // Get Database Handle Here
            Transaction tx = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            CursorConfig config = new CursorConfig();
            config.setReadUncommitted(true);
            ActionDA actionDA = new ActionDA();
            PrimaryIndex pIdx = actionDA.pIdx;
            EntityCursor items = pIdx.entities(tx, config);
            try {
                Iterator itr = items.iterator();
                while (itr.hasNext()) {
                    // Remove completed actions older than the purge period
                    Action act = (Action) itr.next();
                    // Only actions with a completion time are candidates, so unfinished actions
                    // are kept.
                    if (act.getActionCompleteTime() != null) {
                        long timeMilli = act.getActionCompleteTime().getTime();
                        long diff = (Calendar.getInstance().getTimeInMillis() - timeMilli) / 1000;
                        // Only this pass falls back to 7 days when the period is zero or negative.
                        // The event pass above uses the value as given, so a period of 0 purges
                        // every event whose time is in the past.
                        if (purgePeriodSecs <= 0) {
                            purgePeriodSecs = 7 * 24 * 60 * 60;
                        }
                        if (diff >= purgePeriodSecs) {
                            pIdx.delete(act.getKey());
                            count++;
                        }
                    }
                }
                LogFile.writeLog("PurgeTFAMetadata: Total Actions Purged : " + count);
                items.close();
                items = null;
                tx.commit();
                tx = null;
            } catch (Exception e) {
                Output.print("PurgeTFAMetadata : Exception while purging TFA Actions : " + e.getMessage());
                if (items != null) {
                    items.close();
                }
                if (tx != null) {
                    tx.abort();
                    tx = null;
                }
            }
        } catch (Exception e) {
            Output.print("Exception while puging TFA Actions : " + e.getMessage());
        }
    }
}
