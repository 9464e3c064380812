/*
 * Runs one CNS notification on its own thread: it fixes a start date, a freeze date and a poll
 * date, waits until the poll or freeze date passes, and searches the index for documents tagged
 * with the plugin name between start and freeze. The result is written to a file named by thread
 * id and start time, and the command registered for the plugin is started with that file path.
 * With a ready JSON result, the wait and the search are skipped. Other threads call resetPollDate
 * while run waits, which extends the wait; setStartDate must come before start to set the window
 * start.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * 
 *         executes the CNS plugin of notification to client
 */
public class TFAPluginNotification extends Thread {
  /**
   * Wraps this object as its Runnable; the overridden start starts this wrapper, so run executes
   * on a second Thread named TFAPluginNotification.
   */
  Thread mythread;
  private boolean stopThread = false;
  private Date lastRun = null;
  private boolean genJsonNow = false;
  
  // One formatter per thread: run, resetPollDate and other notifications use them at the same time.
  private static ThreadLocal<SimpleDateFormat> df = ThreadLocal.withInitial(() -> new SimpleDateFormat("MM/dd/yyyy HH:mm:ss"));
  private static ThreadLocal<SimpleDateFormat> fileNameDf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMddHHmmss"));
  public String pluginName;

  /**
   * Bounds of the search window: the window runs from startDate to freezeDate, and pollDate is the
   * earlier point where the wait may end.
   */
  private Date freezeDate = null;
  private Date pollDate = null;
  private Date startDate = null;
  
  // Interval between start date and freeze date 
  private int freezeTime = 180;     // 3 minutes
  
  // Interval between start date and poll date
  private int pollTime   = 20;     // 20 seconds
  
  /**
   * Set only by the two-argument constructor; when true, run writes jsonString as-is instead of
   * waiting and searching.
   */
  private boolean notifyJSON = false;
  private String jsonString = null;
  private int documentCount = 0;
  
  public TFAPluginNotification(String pluginName) {
    this.pluginName = pluginName;
    this.mythread = new Thread(this, "TFAPluginNotification");
  }
  
  public TFAPluginNotification(String pluginName, String jsonResult) {
    this.pluginName = pluginName;
    this.notifyJSON = true;
    this.jsonString = jsonResult;
    this.mythread = new Thread(this, "TFAPluginNotification");
  }
  
  /**
   * With pollTime at or above freezeTime, the wait always ends at the freeze date.
   */
  public TFAPluginNotification(String pluginName, int freezeTime, int pollTime) {
    this.pluginName = pluginName;
    this.freezeTime = freezeTime;
    this.pollTime = pollTime;
    this.mythread = new Thread(this, "TFAPluginNotification");
  }
  
  /**
   * Starts the thread
   */
  public void start() {
    Output.printTrace("TFAPluginNotification created"+ this.mythread,3);
    this.mythread.start();
  }
  
  /**
   * Runs the notification once
   */
  public void run() {
    
    // Id of the thread running this method, used in the output file name so that notifications
    // sharing a start second write separate files.
    Long threadID = Thread.currentThread().getId();
    try 
    { 
      new Host().getHostname().trim();
      
      String jsonResult     = "";
      Date nowDate = null;
      
      // Nothing happens unless a command is registered for the plugin and its name is cns in any
      // case.
      if( Global.notification_plugins.get(pluginName) != null && pluginName.equalsIgnoreCase("cns") ) 
      {
        // A start date given through setStartDate becomes the window start; otherwise the window
        // starts now.
        if(startDate == null)
        {
          nowDate = new Date();
        }
        else
        {
          nowDate = startDate;
        }
        // Calculate FreezeTime from nowDate + freezeTime seconds
        Calendar cal = Calendar.getInstance();
        cal.setTime(nowDate);
        cal.add(Calendar.SECOND,freezeTime);
        String freezeTimeStr = df.get().format(cal.getTime());
        // The round trip through the seconds-only format drops milliseconds, so a start of
        // 10:00:00.750 plus 180 seconds gives a freeze date of 10:03:00.000.
        freezeDate = df.get().parse(freezeTimeStr);
        
        // Stored so that the query's from value and the file name use the same start.
        startDate = nowDate;
        // Calculate PollTime from nowDate + pollTime seconds
        cal.setTime(nowDate);
        cal.add(Calendar.SECOND,pollTime);
        String pollTimeStr = df.get().format(cal.getTime());
        pollDate = df.get().parse(pollTimeStr);
        
        if(notifyJSON)
        {
          Output.printTrace("Inside TFAPluginNotification : Notifying " + pluginName + " with event " + jsonString,3);
          jsonResult = jsonString;
        }
        else
        {
          //Regulation to send data every FreezeTime
          Output.printTrace("Inside TFAPluginNotification : freeze : " + convertDateToString(freezeDate) + " -> poll: " + convertDateToString(pollDate) + " -> date: " + convertDateToString(nowDate),3);
          // Waits in one-second steps until the poll date is reached. Each resetPollDate call
          // moves the poll date to now plus pollTime, extending the wait. The loop also stops at
          // the freeze date, so the wait never runs past the freeze date. With the defaults of 180
          // and 20 and no resets, it ends after about 20 seconds.
          while(freezeDate.after(nowDate) && pollDate.after(nowDate) )
          {
            // An interrupt here jumps to the InterruptedException handler, so no search runs, no
            // file is written and no command starts.
            Thread.sleep(1000);
            nowDate = new Date();
            Output.printTrace("Inside TFAPluginNotification : freeze : " + convertDateToString(freezeDate) + " -> poll: " + convertDateToString(pollDate) + " -> date: " + convertDateToString(nowDate),3);
          }
          if(!notifyJSON)
          {
            (Global.notification_plugins_thread_hash).put(pluginName,null);
          }
          
          // Shadows the field of the same name; the query always spans start to freeze in
          // MM/dd/yyyy HH:mm:ss form, even when the wait ended early at the poll date.
          String jsonString = "{\"tags\":\"" + pluginName + "\"," + "\"from\":\"" + convertDateToString(startDate) + "\"," + "\"to\":\"" + convertDateToString(freezeDate) + "\"}";
          
          String indexLoc = Properties.outputDir + 
                          File.separator + "index";
          String[] args =
            new String[]
            { 
              "-tfahome", Properties.tfaHome, "-indexloc", 
              indexLoc,"-json", jsonString,"-fields","all"
            };
          Output.printTrace("Inside TFAPluginNotification : indexSearch : ARGS: -json " + jsonString,3);
          // The instance is not kept; the result comes from the static indexSearch call.
          new TFAIndexSearcher(Properties.tfaHome,indexLoc);
          jsonResult = TFAIndexSearcher.indexSearch(args);
          Output.printTrace("Inside TFAPluginNotification : indexSearch : RESULT: " + jsonResult,3);
        }
        
        String pluginDir = Properties.outputDir + 
                          File.separator + "plugin" + File.separator + "cns";
        File cDir        = new File(pluginDir);
        // A failed mkdirs is only traced; the PrintWriter below then throws FileNotFoundException,
        // which is caught, and no command is started.
        if(!cDir.exists()) {
          boolean res = cDir.mkdirs();
          if(res)
          {
            Output.printTrace("Inside TFAPluginNotification : Plugin output directories are created!",3);
          }
          else
          {
            Output.printTrace("Inside TFAPluginNotification : Plugin output directories are NOT created!",3);
          }
        }
        cal.setTime(startDate);
        String currentDate = fileNameDf.get().format(cal.getTime());
        // The name has the form threadId_cns_output_yyyyMMddHHmmss.out, built from the start date,
        // not from the time the file is written.
        String fileName = pluginDir + File.separator + threadID.toString() + "_cns_output_" + currentDate + ".out";
        Output.printTrace("Inside TFAPluginNotification : File Name: " + fileName,3);
        // The file is closed before the command starts, so the command reads the complete result.
        PrintWriter out = new PrintWriter(fileName);
        out.println(jsonResult);
        out.close();
        // The registered command gets the output file path as one appended argument. The command
        // is not waited for; its output is discarded and its input closed, so no pipe is left open.
        String cmdStr = Global.notification_plugins.get(pluginName) + " " + fileName;
        Output.printTrace("Inside TFAPluginNotification : Notification Action: Command: " + cmdStr,3);
        ExecUtil.start(cmdStr);
      }
    }
    catch(ParseException e){
      Output.printTrace("TFAPluginNotification: ParseException: Thread interrupted",1);
      e.printStackTrace();
    }catch(InterruptedException e){
      Output.printTrace("TFAPluginNotification thread interrupted",1);
      e.printStackTrace();
    }
    catch(FileNotFoundException e){
      Output.printTrace("TFAPluginNotification: FileNotFoundException : Thread interrupted",1);
      e.printStackTrace();
    }
    catch(Exception e){
      Output.printTrace("TFAPluginNotification: Exception: Thread interrupted",1);
      e.printStackTrace();
    }
    Output.printTrace("TFAPluginNotification run is over",3);
  }
  
  public String convertDateToString (Date timestamp)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTime(timestamp);
    String date = df.get().format(cal.getTime());
    return date;
  }
  
  public void stopThread() {
    stopThread = true;
  }
  
  public void setLastRun(Date lastRun) {
    this.lastRun = lastRun;
  }
  
  public Date getLastRun() {
    return lastRun;
  }
  
  /**
   * Same computation as resetPollDate without the trace; every exception is caught, so callers
   * never see a failure.
   */
  public void setPollDate ()
  {
    try {
      Date nowDate = new Date();
      Calendar cal = Calendar.getInstance();
      
      // Calculate PollTime from nowDate + pollTime seconds
      cal.setTime(nowDate);
      cal.add(Calendar.SECOND, pollTime);
      String pollTimeStr = df.get().format(cal.getTime());
      pollDate = df.get().parse(pollTimeStr);
    } catch (ParseException e) {
      Output.printTrace("ParseException: Failed to reset Poll Date",1);
      e.printStackTrace();
    } catch (Exception e) {
      Output.printTrace("Exception: Failed to reset Poll Date",1);
      e.printStackTrace();
    } 
  }
  
  public Date getPollDate ()
  {
    return pollDate;
  }
  
  /**
   * Moves the poll date to now plus pollTime in whole seconds and leaves the freeze date alone;
   * the wait loop checks again each second, so the change takes effect within about a second.
   */
  public void resetPollDate ()
  {
    Date oldPollTime = pollDate;
    Date nowDate = new Date();
    try {
      Calendar cal = Calendar.getInstance();
      
      // Calculate PollTime from nowDate + pollTime seconds
      cal.setTime(nowDate);
      cal.add(Calendar.SECOND, pollTime);
      String pollTimeStr = df.get().format(cal.getTime());
      // pollDate is assigned before the trace, so if it was still null, the trace throws on the
      // null old value but the new date is already in place.
      pollDate = df.get().parse(pollTimeStr);
      Output.printTrace("TFAPluginNotification: resetPollDate: " + convertDateToString(oldPollTime) + " => " + convertDateToString(pollDate),3);
    } catch (ParseException e) {
      Output.printTrace("ParseException: Failed to reset Poll Date",1);
      e.printStackTrace();
    } catch (Exception e) {
      Output.printTrace("Exception: Failed to reset Poll Date",1);
      e.printStackTrace();
    }
  }
  
  /**
   * run reads startDate only on entry, so this call counts only when made before start.
   */
  public void setStartDate (Date startDate)
  {
    this.startDate = startDate;
  }
  
  public Date getStartDate()
  {
    return startDate;
  }
}
