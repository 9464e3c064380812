package oracle.rat.tfa;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.type.TFAExt;
import oracle.rat.tfa.type.TFAExtFrequencyMap;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.xml.TFAExtXMLReader;

/**
 * 
 *         executes the requested TFA extension tool (SubKey) of Key TFAExt
 *         periodically
 */
public class TFAPluginMonitor extends Thread {
  private boolean stopThread = false;
  /**
   * Seconds between passes. setFreq takes effect only after the current wait ends.
   */
  private int freq = 60;
  private static SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
  public String type;
  
  TFAPluginMonitor(String type) {
    this.type = type;
  }
  
  /**
   * Runs periodically till thread is running
   */
  public void run() {
    Thread.currentThread().setName("TFAPluginMonitor");
    try {
      String myhostname = Global.myhostname;
      
      if( type.equals("TFAExt") )
      {
        // The XML is parsed only once, on first use, and shared through Properties. Later runs
        // reuse the loaded map.
        if(Properties.tfaExtHash == null)
        {
          Properties.tfaExtHash = new HashMap<String, TFAExt>();
          TFAExtXMLReader.processXML(Properties.tfaHome + File.separator + "ext" + File.separator + "tfaext.xml", Properties.tfaExtHash);
        }
        
        String runScope = "";
        while(!stopThread)
        {
        	for (String tool_name : Properties.tfaExtHash.keySet()) 
        	{
        	  Output.printTrace("Tool Name : " + tool_name,3);
        		TFAExt tfaExt = Properties.tfaExtHash.get(tool_name);
        		ArrayList freqList = tfaExt.getFrequencyList();
        		runScope = tfaExt.getRunScope();
        		
        		for( int i=0; i<freqList.size(); i++ )
        		{
        		  long freqInterval = ((TFAExtFrequencyMap)freqList.get(i)).getFrequencyInterval();
        		  Date freqTimestamp = ((TFAExtFrequencyMap)freqList.get(i)).getTimestamp();
        		  Output.printTrace("MASTER_NODE: " + Global.master_node,3);
        		  Date nowDate = new Date();
        		  // An entry is due once now is past its timestamp, or within the same second.
        		  // Both sides are formatted as yyyyMMddHHmmss, so milliseconds are ignored.
        		  if( nowDate.after(freqTimestamp)
        		    || (convertDateToString(nowDate).equals(convertDateToString(freqTimestamp)))
        		  )
        		  {
        		    // ALL runs on every node. MASTER runs only where this host is the master node.
        		    // && binds tighter than ||, so the host check applies only to MASTER.
        		    if( runScope != null && 
        		         ( runScope.equals("ALL") 
        		        || runScope.equals("MASTER") && myhostname.equals(Global.master_node) ) 
        		    )
          		  {
            		  Output.printTrace("TFAPluginMonitor: run: Frequency: " + freqInterval + " -> Frequency Timestamp: " + convertDateToString(freqTimestamp) + " -> Timestamp: " + convertDateToString(nowDate),3);
	                executeTFAExtCommand(tool_name, freqInterval); // Executes the tool for the frequency
	                tfaExt.updateFrequencyList(nowDate);
        		        // At most one frequency entry per tool runs in each pass. The first due
        		        // entry wins, and the tool's schedule is then updated from nowDate.
        		        break;
        		    }
        		  }
        		}
        	}
          synchronized (this) {
            // stopThread's notifyAll cuts this wait short. The loop condition then ends the
            // thread.
            wait(freq*1000);
          }
        }
      }
    } catch (InterruptedException e) {
      Output.printTrace("TFAPluginMonitor thread interrupted",1);
      e.printStackTrace();
    } catch (Exception e) {
      Output.printTrace("TFAPluginMonitor: Exception: thread interrupted",1);
      e.printStackTrace();
    }

    Output.printTrace("TFAPluginMonitor run is over",3);
  }
  
  /**
   * Converts the Date to String format
   * @param timestamp
   * @return String date
   */
  public String convertDateToString (Date timestamp)
  {
    Calendar cal = Calendar.getInstance();
    cal.setTime(timestamp);
    String date = df.format(cal.getTime());
    return date;
  }
  
  /**
   * Executes the TFA Extension command (toolname) with specified frequency (timeout)
   * @param tool_name - name of the TFA extension to be executed
   * @param freq - Time interval (in seconds) to run the tool
   */
  public static void executeTFAExtCommand(String tool_name, final long freq)
  {
    String output     = "";
    final String perlexe = Properties.perlexe; 
  
    final String cmd = 
      perlexe + " " + Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl.pl " + tool_name + " " + freq;
  
    Output.printTrace("TFAPluginMonitor : executeTFAExtCommand : Frequency : " + freq + " Command : " + cmd,3);
  
    try {
      Output.printTrace("executeTFAExtCommand: Executing the command...", 3);
      // The process is started without waiting for it; its output is discarded and its input
      // closed, so no pipe is left open.
      ExecUtil.start(cmd);
    } catch (Exception e) {
      Output.printTrace("Perl command run failed...", 1);
      e.printStackTrace();
    }
  }

  /**
   * Stops the thread
   */
  public synchronized void stopThread() {
    this.stopThread = true;
    this.notifyAll();
  }

  public void setFreq(int freq) {
    this.freq = freq;
  }

  public int getFreq() {
    return freq;
  }
}
