/*
 * Runs a background scheduler in three phases: it waits until the readtfactldbutlschedule action
 * is complete, pauses once, then loops through ticker passes that start a TFADbUtlRunnerThread for
 * each scheduled command whose interval has elapsed since its stored last run. Every 12 hours the
 * same catalog action is reset to REQUESTED, and the pass waits until it turns COMPLETE or FAILED.
 * Run intervals come from Global.dbUtlSchedList, profile expansion from Global.dbUtlProfilesList
 * and the member mode and language hashes, and last-run times are kept through
 * TFADbUtlScheduleManager. genJsonNow, filtered by Global's category and command pair, forces one
 * pass for a single record and is then cleared. stopThread() sets the flag and notifies this
 * monitor, which ends whichever wait run() is in.
 */
package oracle.rat.tfa;

import com.sleepycat.je.DatabaseException;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class TFADbUtlThread extends Thread
{

  /**
   * Set by stopThread(), an interrupt or a failure; all three loops in run() test it, and the
   * waits on this monitor are woken by stopThread()'s notifyAll.
   */
  private boolean stopThread = false;
  /**
   * Stamped at the start of each ticker pass, so getLastRun shows when the scheduler last ticked.
   */
  private Date lastRun = null;
  /**
   * Seconds between polls of the readtfactldbutlschedule action, both in the startup loop and
   * during a refresh; the default of 30 gives wait(30000).
   */
  private int freq = 30;
  /**
   * When true, the next ticker pass runs only the record matching Global's category and command
   * pair, whatever its due time, and run() then resets it.
   */
  private boolean genJsonNow = false;
  

  /**
   * Any return ends the thread for good; the startup loop forces one catalog refresh, and the
   * ticker loop repeats every waitFor plus the time spent on the pass.
   */
  public void run()
  {
    Thread.currentThread().setName("TFADbUtlThread");
    
    // Used only once, for the single pause before the ticker loop starts.
    long sleepFor = 30000L;  // sleep for 30 secs
    // Pause between ticker passes, so a command can start up to about this long after it falls
    // due.
    long waitFor = 60000L;  // 60 secs
    int sleepResp = 1;
    TFADbUtlSchedule recTmp = null;
    TFADbUtlSchedule record = null;
    TFADbUtlSchedule schedRec = null;
    TFADbUtlTimeList listEntry = null;

    // The default zone ID becomes the last argument of every tfactl command line built below.
    TimeZone timeZone = Calendar.getInstance().getTimeZone();

    String timeZoneId = timeZone.getID();

    // Cleared only when a completed action is found still fresh, which ends the startup loop.
    boolean firstTimeThrough = true;
    // Stays true until the first completed action seen has been re-requested, so a fresh COMPLETE
    // action left over from before startup is still refreshed once.
    boolean firstTimeReadtfactldbutlschedule = true;

    LogFile.writeLog("TFADbUtlThread : initial setup ...");

    Output.printTrace("TFADbUtlThread timezone displayName:" + timeZone.getDisplayName() + ", ID:" + timeZone.getID() + ",short:" + timeZone.getDisplayName(false, TimeZone.SHORT), 3);

    // Checked before the first Action lookup; an invalid environment ends the thread at once.
    if (!DbManager.getInstance().isEnvironmentValid())
    {
      LogFile.writeLog("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
      return;
    }
    
    // Same as firstTimeThrough && !stopThread: loops until a fresh COMPLETE action is seen or a
    // stop arrives.
    while( !firstTimeThrough == false && stopThread == false)
    {
      // Check if readtfactldbutlschedule entry exists
      List<Action> actionsReAc = Action.getAction("readtfactldbutlschedule", "REQUESTED", false);
      List<Action> actionsRAC = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);
      List<Action> actionsRAF = Action.getAction("readtfactldbutlschedule", "FAILED-Error when reading catalog", false);
      
      Output.printTrace("TFADbUtlThread : Actions requested " + actionsReAc.size(), 3);
      Output.printTrace("TFADbUtlThread : Actions completed " + actionsRAC.size(), 3);
      Output.printTrace("TFADbUtlThread : Actions failed " + actionsRAF.size(), 3);
     
      // This branch is tested first, so with only a FAILED action present a new action is still
      // stored; on the next pass it counts as requested, and the FAILED check below then ends the
      // thread.
      if( actionsReAc.size() == 0 && actionsRAC.size() == 0)
      {
        // This is a non refresh schedule
        Action actionTmp = new Action("readtfactldbutlschedule", "localhost", "TFADbUtlThread", "");
        actionTmp.store();
        Output.printTrace("TFADbUtlThread : Creating new action readtfactldbutlschedule, waiting for completion...", 3);
      }
      else if (actionsRAF.size() >= 1)
      {
        LogFile.writeLog("TFADbUtlThread : Error when reading isa catalogs, exiting thread ...");
        return;
      }
      else if (actionsRAC.size() >= 1)
      {
          // Only the first completed action in the list is examined.
          Action actionRAC = actionsRAC.get(0);
          Date actionCompleteTime = actionRAC.getActionCompleteTime();
          Calendar now = Calendar.getInstance();
          now.setTime(actionCompleteTime);
          // Example: an action completed at 08:00 gets a check time of 20:00, and until then it
          // counts as fresh.
          now.add(Calendar.HOUR, 12);  // This is a refresh, re-read every 12 hours
          Date actionCompleteTimeCheck = now.getTime();
          Date currentTime = new Date();

          Output.printTrace("TFADbUtlThread : current time " + currentTime.toString(), 3);
          Output.printTrace("TFADbUtlThread : actionCompleteTime " + actionCompleteTime.toString(), 3);
          Output.printTrace("TFADbUtlThread : actionCompleteTimeCheck " + actionCompleteTimeCheck.toString(), 3);
          // force initial refresh when tfa starts
          if (actionCompleteTimeCheck.compareTo(currentTime) > 0 && firstTimeReadtfactldbutlschedule == false)
          {
            firstTimeThrough = false;
            Output.printTrace("TFADbUtlThread : Action readtfactldbutlschedule completed.", 3);
            // continue re-tests the loop condition, which is now false, so the loop ends without
            // the wait below.
            continue;
          }
          else
          {
            Output.printTrace("TFADbUtlThread : Action readtfactldbutlschedule needs to be refreshed.", 3);
            // The same action is flipped back to REQUESTED, so on the next pass it counts as
            // requested and the loop keeps polling until it is COMPLETE again.
            actionRAC.setActionStatus("REQUESTED");
            actionRAC.store();
            firstTimeReadtfactldbutlschedule = false;
          }
      }

      // Sleep this thread
      try
      {
          // Waiting on this monitor lets stopThread()'s notifyAll cut the wait short; the flag is
          // then seen at the loop test.
          synchronized ( this )
          {
            wait( freq*1000 );
          }
      }
      catch( InterruptedException ignore )
      {
        Output.printTrace("Caught Interrupt Signal in TFADbUtlThread", 3);
        stopThread = true;

      }
    }

    // Reached after a stop or an interrupt during startup; nothing more is done.
    if (stopThread)
    {
        return;
    }

    LogFile.writeLog("TFADbUtlThread : Action readtfactldbutlschedule completed.");

    // set the time for first refresh of the thread main refresh
    Date startTime = new Date();
    Calendar myNow = Calendar.getInstance();
    myNow.setTime(startTime);
    // The first ticker refresh falls 12 hours after this point, not 12 hours after the action's
    // own completion time.
    myNow.add(Calendar.HOUR, 12);
    Date actionCompleteTimeCheck = myNow.getTime();
    
    LogFile.writeLog("TFADbUtlThread : Sleeping for 60 seconds before starting TFA DBA Utilities Checker.");

    Output.printTrace("TFADbUtlThread sleep begin", 3);

    try
    {
      synchronized( this )
      {
        // Waits sleepFor (30000 ms) once; an interrupt or any other exception sets stopThread, so
        // the ticker loop never starts.
        wait( sleepFor );
      }
    }
    catch( InterruptedException ignore )
    {
      Output.printTrace("Caught Interrupt Signal in TFADbUtlThread", 3);
      stopThread = true;

    }
    catch (Exception e)
    {
      Output.print("Exception in TFADbUtlThread" + e.getMessage());
          e.printStackTrace();
          stopThread = true;
    }

    Output.printTrace("TFADbUtlThread sleep end", 3);

    while(!stopThread)
    {
      try
      {
        this.lastRun = new Date();
        Date currentTime = new Date();
        boolean refreshComplete = false;

        Output.printTrace("TFADbUtlThread Ticker begin", 3);

        try
        {
          // Check if the time has come for retrieving a complete refresh of the schedules
          if (actionCompleteTimeCheck.compareTo(currentTime) > 0)
          {
            // We are not yet at the time for doing refresh, continue with this loop
          }
          else
          {
              // we are at the point that we need to do a full refresh
              
             // retrieve the completed action that requested the last one
             List<Action> actionsREFR = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);
             // FAILED actions are appended after the COMPLETE ones, so get(0) prefers a completed
             // action.
             actionsREFR.addAll(Action.getAction("readtfactldbutlschedule", "FAILED-Error when reading catalog", false));
             // Reuses the completed (or, after a failed refresh, the failed) action rather than
             // creating a new one, so only one readtfactldbutlschedule action is cycled.
             Action actionREFR = actionsREFR.get(0);
             // change it status to REQUESTED and execute it
             actionREFR.setActionStatus("REQUESTED");
             actionREFR.store();
              
             // After COMPLETE or FAILED is seen, one more freq wait still runs before this loop
             // ends. A failed refresh keeps the schedules already read.
             while (refreshComplete == false && stopThread == false)
             {
               // Both statuses are polled once per freq seconds; the reused action counts as
               // neither while it stays REQUESTED.
               List<Action> actionRAC = Action.getAction("readtfactldbutlschedule", "COMPLETE", false);
               List<Action> actionRAF = Action.getAction("readtfactldbutlschedule", "FAILED-Error when reading catalog", false);

               Output.printTrace("TFADbUtlThread : Actions completed " + actionRAC.size(), 3);

               if (actionRAC.size() >= 1)
               {
                    refreshComplete = true;
                    Output.printTrace("TFADbUtlThread : Action readtfactldbutlschedule completed refresh.", 3);
               }
               else if (actionRAF.size() >= 1)
               {
                    refreshComplete = true;
                    LogFile.writeLog("TFADbUtlThread : Error when reading isa catalogs, keeping the schedules read before.");
               }

                // Sleep this thread
                try
                {
                  synchronized ( this )
                  {
                     wait( freq*1000 );
                  }
                }
                catch( InterruptedException ignore )
                {
                    Output.printTrace("Caught Interrupt Signal in TFADbUtlThread", 3);
                    stopThread = true;
                }
             }

            // A stop during the refresh wait ends run() directly and skips the schedule pass.
            if (stopThread)
            {
               return;
            }

            startTime = new Date();
            Calendar now1 = Calendar.getInstance();
            now1.setTime(startTime);
            now1.add(Calendar.HOUR, 12);
            // The next refresh is due 12 hours after this refresh finished, so refresh times shift
            // later by the length of each refresh.
            actionCompleteTimeCheck = now1.getTime();
         }

         if (!DbManager.getInstance().isEnvironmentValid())
         {
           LogFile.writeLog("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
           return;
         }


         // The list is reread on every pass, so the last-run times stored during the previous pass
         // are current here.
         List tfaDbUtlScheduleList  = TFADbUtlScheduleManager.getAllTFADbUtlSchedule();
       
         if (this.isGenJsonNow() == true)
         {
            Output.printTrace("TFADbUtlThread genJsonNow mode enabled.", 3);
         }
     
          // Cycle through the tfactldbutlschedule table, select the commands to execute based on the time check and start a runner thread for each.
          for (int s = 0; s < tfaDbUtlScheduleList.size(); s++)
          {
             schedRec = (TFADbUtlSchedule) tfaDbUtlScheduleList.get(s);
             String scheduleCmdType = schedRec.getType();
             String scheduleCmdCategory = schedRec.getCategoryId();
             String scheduleCmdId = schedRec.getCommandId();
             String scheduleTimeCategory = schedRec.getTimeCategory();
             String schedulePurgeMode = schedRec.getPurgeTimeCategory();
             
             Output.printTrace("TFADbUtlThread schedule entity " + scheduleCmdType + ":" + scheduleCmdCategory + ":" + scheduleCmdId + ":" + scheduleTimeCategory + ":" + schedulePurgeMode, 3);

             // In genJsonNow mode, a record is skipped when its category or its command id differs
             // from the requested pair. Only a record matching both is run.
             if (this.isGenJsonNow() == true && 
                 (!Global.getTfaDbUtlThreadCat().equalsIgnoreCase(scheduleCmdCategory) ||
                 !Global.getTfaDbUtlThreadCmd().equalsIgnoreCase(scheduleCmdId)))
             {
                 Output.printTrace("TFADbUtlThread genJsonNow mode enabled. Generating JSON records for (" +
                      Global.getTfaDbUtlThreadCat() + "," + Global.getTfaDbUtlThreadCmd() + "). Skipping (" +
                      scheduleCmdCategory + "," + scheduleCmdId +").", 3);
             }
             else
             {
                 // The record's time category is looked up in Global.dbUtlSchedList, and that
                 // entry's getSeconds value is the run interval used below.
                 listEntry = Global.dbUtlSchedList.get(scheduleTimeCategory);

                 double scheduleFrequency = listEntry.getFrequency();

                 String scheduleFreqUnits = listEntry.getFreqUnits();

                 Integer scheduleSeconds = listEntry.getSeconds();

                 Date scheduleLastRun = schedRec.getLastRun();

                 // A record that has never run gets the current time stored as its last run, so
                 // its first run comes one full interval later rather than at once, unless
                 // genJsonNow forces it.
                 if (scheduleLastRun == null)
                 {
                    scheduleLastRun = new Date();
                    if (!DbManager.getInstance().isEnvironmentValid())
                    {
                      LogFile.writeLog("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
                      return;
                    }

                    TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory(scheduleCmdType, scheduleCmdCategory, scheduleCmdId, scheduleTimeCategory, schedulePurgeMode, scheduleLastRun);
                 }

                 Calendar now = Calendar.getInstance();
                 now.setTime(scheduleLastRun);
                 // Example: a last run at 10:00:05 with 3600 seconds gives a due time of 11:00:05.
                 now.add(Calendar.SECOND, scheduleSeconds);
                 Date scheduleLastRunCheck = now.getTime();
     
                 Output.printTrace("TFADbUtlThread scheduler record : " +scheduleCmdCategory +" "+scheduleCmdId+" "+scheduleFrequency+" "+scheduleFreqUnits+" "+scheduleLastRun.toString(), 3);
     
                 Output.printTrace("TFADbUtlThread scheduler scheduleLastRunCheck       : "+scheduleLastRunCheck.toString(), 3);
                 Output.printTrace("TFADbUtlThread scheduler currentTime               : "+currentTime.toString() , 3);
     
                 // Execute if scheduleLastRunCheck is earlier than currentTime or genJsonNow is set, otherwise not
                 if (currentTime.compareTo(scheduleLastRunCheck) > 0 || this.isGenJsonNow() == true)
                 {
                     String command = "";
                     String perlCommand = Properties.perlexe;

                     // set the new scheduleLastRun to the current minute at 5 seconds
                     Calendar now1 = Calendar.getInstance();
                     // Example: a pass at 11:00:47.300 stores 11:00:05.000, so stored last-run
                     // times stay at a fixed offset within the minute.
                     now1.set(Calendar.SECOND, 5);
                     now1.set(Calendar.MILLISECOND, 0);
      
                     Date currentTimePlusSeconds = now1.getTime();
      
                     Output.printTrace("TFADbUtlThread scheduler setting scheduleLastRun : "+currentTimePlusSeconds.toString(), 3); 
      
                     if (!DbManager.getInstance().isEnvironmentValid())
                     {
                       LogFile.writeLog("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
                       return;
                     }
      
                     // The last run is stored before any runner starts, so a slow or failing
                     // runner does not make the record due again on the next pass.
                     TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory(scheduleCmdType, scheduleCmdCategory, scheduleCmdId, scheduleTimeCategory, schedulePurgeMode, currentTimePlusSeconds);
      
                     List<String> commandList = new ArrayList <String>();
      
                     // A profile expands to the command list stored under category:id; any other
                     // type runs just its own command id.
                     if (scheduleCmdType.equalsIgnoreCase("profile"))
                     {
                         commandList = Global.dbUtlProfilesList.get(scheduleCmdCategory + ":" +scheduleCmdId);
                     }
                     else
                     {
                         commandList.add(scheduleCmdId);
                     }
     
                    // Null can only come from the profile lookup; the last run is already stored,
                    // so that record is next tried one interval later.
                    if (commandList != null)
                    {
                       for (Iterator cmdRecItr = commandList.iterator(); cmdRecItr.hasNext();)
                       {
                         String scheduleCmdIdValue = (String) cmdRecItr.next();
                         Output.printTrace("TFADbUtlThread, profile for loop " + scheduleCmdIdValue, 3);

                         // The command line is the perl executable, then tfactl.pl under
                         // tfaHome/bin, then the category, the member command id and the time zone
                         // ID, separated by spaces.
                         String scheduleCommand = perlCommand +" "+Properties.tfaHome+File.separator+"bin"+File.separator+"tfactl"+".pl"+" "+scheduleCmdCategory+" "+scheduleCmdIdValue+" "+timeZoneId+"";

                         Output.printTrace("TFADbUtlThread, tfactlCommand : " + scheduleCommand, 3);

                         Output.printTrace("TFADbUtlThread Record " + scheduleCmdCategory + " " + scheduleCmdId + " needs to be refreshed ", 3);

                         if (!DbManager.getInstance().isEnvironmentValid())
                         {
                           LogFile.writeLog("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
                           return;
                         }

                         // Stores the pinned time again for each member command, so the due time
                         // keeps its fixed offset.
                         TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory(scheduleCmdType, scheduleCmdCategory, scheduleCmdId, scheduleTimeCategory, schedulePurgeMode, currentTimePlusSeconds);

                         // Mode and language are looked up for each member command, not for the
                         // profile.
                         String profileMode = Global.dbUtlProfMembersModeHash.get(scheduleCmdIdValue);

                         String profileLanguage = Global.dbUtlProfMembersLanguageHash.get(scheduleCmdIdValue);

                         Output.printTrace("TFADbUtlThread scheduler before runner " + new Date(), 3);

                         Output.printTrace("TFADbUtlThread scheduler before runner " + scheduleCmdIdValue +" "+profileMode+" "+profileLanguage+" "+scheduleCommand, 3);

                         // The runner is started and not waited for, so profile members run at the
                         // same time and may still be running at the next pass.
                         TFADbUtlRunnerThread tfaDbUtlRunnerThread = new TFADbUtlRunnerThread(scheduleCmdIdValue, profileMode, profileLanguage, scheduleCommand);
            
                         tfaDbUtlRunnerThread.start();
   
                         Output.printTrace("TFADbUtlThread scheduler after runner " + new Date(), 3);
                       }
                     }
                     else
                     {
                        Output.printTrace("TFADbUtlThread, null - trying next tfaDbUtlScheduleList element for (" + scheduleCmdCategory + ":" + scheduleCmdId + ")", 3);
                     }
                 }
             }
          }
          // Reset after the whole list has been gone through, so genJsonNow covers one pass; the
          // Global pair is blanked as well.
          if (this.isGenJsonNow() == true)
          {
             // Turn off genJsonNow
             this.setGenJsonNow(false);
             Global.setTfaDbUtlThreadCat("");
             Global.setTfaDbUtlThreadCmd("");  

             Output.printTrace("TFADbUtlThread disable genJsonNow, Global.tfaDbUtlThreadCat = " + Global.getTfaDbUtlThreadCat(), 3);
             Output.printTrace("TFADbUtlThread disable genJsonNow, Global.tfaDbUtlThreadCmd = " + Global.getTfaDbUtlThreadCmd(), 3);
             Output.printTrace("TFADbUtlThread disable genJsonNow, genJsonNow = " + this.isGenJsonNow(), 3);

             Output.printTrace("TFADbUtlThread genJsonNow disabling the generation of JSON records for (" +
                 Global.getTfaDbUtlThreadCat() + "," + Global.getTfaDbUtlThreadCmd() + ").", 3);
          }
        }
        catch (DatabaseException de)
        {
            // A DatabaseException from any lookup or store in the pass sets the flag, so the wait
            // below is skipped and the loop ends.
            Output.printTrace("Caught DatabaseException in TFADbUtlThread", 3);
            stopThread = true;
        }

        synchronized( this )
        {
          // A stop set during the pass skips the wait, so the loop exits straight away.
          if (!stopThread)
            wait( waitFor );
        }
         
        Output.printTrace("TFADbUtlThread Ticker end", 3);
      }
      catch( InterruptedException ignore )
      {
        Output.printTrace("Caught Interrupt Signal in TFADbUtlThread", 3);
        Output.printTrace("TFADbUtlThread InterruptedException, Global.tfaDbUtlThreadCat = " + Global.getTfaDbUtlThreadCat(), 3);
        Output.printTrace("TFADbUtlThread InterruptedException, Global.tfaDbUtlThreadCmd = " + Global.getTfaDbUtlThreadCmd(), 3);
        Output.printTrace("TFADbUtlThread InterruptedException, genJsonNow = " + this.isGenJsonNow(), 3);
        stopThread = true;
      }
      catch (Exception e)
      {
        // Any other exception ends the thread too; the stack trace is only traced when the
        // exception has a message.
        if (e.getMessage() != null)
        {
            Output.print("Exception in TFADbUtlThread : " + e.getMessage());
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            Output.printTrace("TFADbUtlScoreThread stacktrace " + exceptionAsString, 3);
        }
            stopThread = true;
      }
    }
  }

  /**
   * Synchronized so that notifyAll may be called; it wakes whichever wait run() is in, and the
   * flag then ends the current loop.
   */
  public synchronized void stopThread()
  {
    stopThread=true;
    notifyAll();
  }

  /**
   * Takes seconds; freq is read at each wait, so a change applies from the next poll.
   */
  public void setFreq(int s)
  {
    freq = s;
  }
    
  /**
   * run() filters its next pass by Global.getTfaDbUtlThreadCat and getTfaDbUtlThreadCmd, so the
   * pair must hold the wanted record before this is set; run() blanks the pair and this flag
   * afterwards.
   */
  public void setGenJsonNow(boolean tf)
  {
    this.genJsonNow = tf;
  }
  public boolean isGenJsonNow()
  {
    return this.genJsonNow;
  }

  public int getFreq()
  {
    return freq;
  }

  
  /**
   * run() overwrites this value at the start of each ticker pass.
   */
  public void setLastRun( Date d )
  {
    lastRun = d;
  }

  public Date getLastRun( )
  {
    return lastRun;
  }


  // Test main
  public static void main(String args[])
  {

    // Starts the thread on its own; it ends at once if the database environment is not valid.
    TFADbUtlThread tfaDbUtlThread = new TFADbUtlThread();
    tfaDbUtlThread.start();
    
  }

}
