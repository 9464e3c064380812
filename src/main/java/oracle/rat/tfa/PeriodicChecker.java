/*
 * Schedules rediscovery runs in their own RediscoveryThread. After a 5-minute start delay, it runs
 * one first rediscovery to completion, but only when SSL or a user certificate is set and
 * firstDiscovery is 0. That run is lite in support mode and full otherwise. The main loop then
 * waits the configured interval in one-minute steps. It makes sure the previous run has ended, and
 * stops it after repeated checks, before it starts the next run. Runs are lite except once every
 * 72 cycles, when a full run is used. stopThread sets both flags and notifies, so any wait on this
 * object ends and the thread returns.
 */
package oracle.rat.tfa;

import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

public class PeriodicChecker extends Thread {
    private boolean stopThread = false;
    /**
     * True when no earlier rediscovery thread needs to be waited for before a new one starts.
     */
    private boolean stopOldThread = true;
    /**
     * Set only when the first run or a full run starts; lite runs leave it unchanged.
     */
    private Date lastRediscoveryRun = null;

    public void run() {
        Thread.currentThread().setName("PeriodicChecker");
        RediscoveryThread rediscoveryThread = null;
        long joinTimeout = 60 * 1000;
        // Starting at 1 makes the first scheduled run lite; a full run happens when the count
        // wraps from 72 to 0, so in each 72 cycles there is 1 full run and 71 lite ones.
        int rediscoveryCount = 1;

        LogFile.writeLog("PeriodicChecker : Waiting for 5 minutes before starting first rediscovery");

        try {
            synchronized (this) {
                // stopThread's notifyAll ends this delay early, and the check below then returns.
                wait(300000);
            }
            if (stopThread)
                return;

            Output.printTrace(
                    "Starting first rediscovery..." + Properties.sslSwitch + Properties.userCert + Global.firstDiscovery,
                    3);
            if ((Properties.sslSwitch != 0 || Properties.userCert != 0) && Global.firstDiscovery == 0) {
                LogFile.writeLog("PeriodicChecker : Starting first rediscovery...");
                lastRediscoveryRun = new Date();

                if (Properties.isSupportMode())
                    rediscoveryThread = new RediscoveryThread("lite");
                else
                    rediscoveryThread = new RediscoveryThread("full");

                rediscoveryThread.start();
                stopOldThread = false;
                // Blocks until the first run ends, so the first check in the main loop finds the
                // thread dead and clears stopOldThread.
                rediscoveryThread.join();
                try {
                    // The file records that the first rediscovery is done so later starts skip it;
                    // Global is updated too.
                    Utilities.writeToConfigPropertiesFile("firstDiscovery", "1");
                    Global.setFirstDiscovery(1);
                } catch (Exception e) {
                    Output.print("Exception while updating config file " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (InterruptedException ie) {
            Output.printTrace("Caught Interrupt Signal in PeriodicChecker", 3);
            stopThread = true;
            stopOldThread = true;
        } catch (Exception e) {
            Output.print("Exception in PeriodicChecker" + e.getMessage());
            e.printStackTrace();
        }

        int rediscoveryInterval = 0;
        int rediscoveryTimeout = 0;
        int checkNum = 0;
        while (!stopThread) {
            try {
                // Set to 30 only so the inner loop is entered; the reload inside then applies
                // interval changes within a minute, and at least one one-minute wait always
                // happens per cycle.
                rediscoveryInterval = 30;

                while (rediscoveryTimeout < rediscoveryInterval) {
                    Output.printTrace("periodicChecker wait begins", 3);
                    rediscoveryInterval = Global.rediscoveryInterval;
                    synchronized (this) {
                        wait(60 * 1000);
                    }
                    // Counts the minutes waited; e.g. an interval of 5 gives five waits, after
                    // which the counter is reset to 0 below.
                    rediscoveryTimeout++;

                    if (stopThread)
                        return;
                    Output.printTrace("periodicChecker wait ends", 3);
                }

                if (rediscoveryTimeout >= rediscoveryInterval)
                    rediscoveryTimeout = 0;

                if (rediscoveryCount == 72)
                    rediscoveryCount = 0;

                checkNum = 1;
                while (!stopOldThread) {
                    Output.printTrace("Checking if rediscovery thread is alive : " + rediscoveryThread, 3);
                    if (rediscoveryThread != null)
                        Output.printTrace("isAlive : " + rediscoveryThread.isAlive(), 3);
                    if (rediscoveryThread != null && rediscoveryThread.isAlive()) {
                        // Each check is a join of up to one minute plus a wait of interval-1
                        // minutes, so it lasts about one interval.
                        rediscoveryThread.join(joinTimeout);
                        if (rediscoveryThread.isAlive()) {
                            Output.printTrace("Rediscovery thread is still alive. So waiting for "
                                    + (rediscoveryInterval - 1) + " more minutes for " + checkNum + " times...", 3);
                            synchronized (this) {
                                // wait(0) would wait for a notify only; a stop that came during the join
                                // is not waited through.
                                if (!stopThread && rediscoveryInterval > 1)
                                    wait((rediscoveryInterval - 1) * 60 * 1000);
                                checkNum++;
                            }
                        }
                        if (stopThread)
                            return;
                        // checkNum becomes 12 after the eleventh wait; with an interval of 5, that
                        // is about 55 minutes past the scheduled start before stopRediscovery is
                        // called.
                        if (checkNum >= 12) {
                            Output.printTrace(
                                    "Limit reached : " + checkNum + " times. So stopping Rediscovery thread", 3);
                            rediscoveryThread.stopRediscovery();
                            Output.printTrace("Last leg wait of " + (rediscoveryInterval - 1)
                                    + " more minutes waiting for rediscovery to stop", 3);
                            synchronized (this) {
                                if (!stopThread && rediscoveryInterval > 1)
                                    wait((rediscoveryInterval - 1) * 60 * 1000);
                            }
                            // After one more wait, the old thread is marked as handled whether or
                            // not it has ended.
                            stopOldThread = true;
                        }
                    } else {
                        // No thread exists, or it finished during the join, so a new run may
                        // start.
                        stopOldThread = true;
                    }
                }

                if (stopThread)
                    return;

                if (rediscoveryCount == 0) {
                    lastRediscoveryRun = new Date();
                    LogFile.writeLog("PeriodicChecker : New full rediscovery thread started");
                    rediscoveryThread = new RediscoveryThread("full");
                    rediscoveryThread.start();
                    stopOldThread = false;
                    rediscoveryCount++;
                } else {
                    // With a 5-minute interval, every 12 lite cycles span about an hour, which is
                    // the span the log line reports.
                    if (rediscoveryCount % 12 == 0) {
                        LogFile.writeLog("PeriodicChecker : Lite rediscovery ran 12 times in last hour");
                    }
                    rediscoveryThread = new RediscoveryThread("lite");
                    rediscoveryThread.start();
                    stopOldThread = false;
                    rediscoveryCount++;
                }
            } catch (InterruptedException ie) {
                Output.printTrace("Caught Interrupt Signal in PeriodicChecker", 3);
                stopThread = true;
                stopOldThread = true;
            } catch (Exception e) {
                Output.print("Exception in PeriodicChecker : " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * notifyAll wakes any wait on this object, and the flag checks that follow it return from run.
     */
    public synchronized void stopThread() {
        stopThread = true;
        stopOldThread = true;
        notifyAll();
    }

    public Date getLastRediscoveryRun() {
        return lastRediscoveryRun;
    }
}
