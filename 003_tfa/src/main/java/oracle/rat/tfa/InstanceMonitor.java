package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

public class InstanceMonitor extends Thread {
 
   private boolean stopThread = false;
   public static List<String> instances = new ArrayList<String>();
   
   public void run(){
  
     while(!stopThread){
   
       try {
         
           String cmdShell = "ps -ef | grep pmon | grep -v grep";
           List<String> currInstances = new ArrayList<String>();
           
           try {   
              final Process p = Runtime.getRuntime().exec(new String[] {"/bin/sh","-c", cmdShell});
              final BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
              String is = null;
    
              while ((is = input.readLine()) != null) {
                  
                  if ( is.contains("_pmon_") ) {
                    currInstances.add(is.substring(is.indexOf("_pmon_") + "_pmon_".length()));
                  }

              }
              input.close();
            
              Output.printTrace("InstanceMonitor: " + currInstances, 3);

           }
           catch(IOException e){

              Output.print("InstanceMonitor : Exception in getting running instances");     

           }

           if(currInstances.size() != 0) Collections.sort(currInstances);
           
           if(instances.size() != 0) {
               Collections.sort(instances);
               
               if ( !instances.equals(currInstances) ) { // differs from last db instance list
                  
                  if( ( currInstances.size() > instances.size() ) ) {
                    
                     /**
                      * Currently running instances are more than what we know already, 
                      * restart the scanner right away
                      */
                  } else {
                     /**
                      * Currently running instances are not more than what we know, 
                      * sleep for 10 minutes before restarting the scanner.
                      */
                      Thread.sleep(600000);
                      
                  } 

                  String myhost = new Host().getHostname().trim();
                 
                  LogFile.writeLog("InstanceMonitor restarting scanner: "); 
                  new Action("startrtscan", myhost, "InstanceMonitor","").store();

               }
    
           }
           instances = currInstances;
           Output.printTrace("InstanceMonitor sleep begin", 3);
           Thread.sleep(30000); // 30 sec
           Output.printTrace("InstanceMonitor sleep end", 3);

        }
        catch (InterruptedException ex) { 
                      
           stopThread = true;

        }
        catch(Exception e) {

            e.printStackTrace();
        }

     }

   }
   
   public void stopInstanceMonitor() {
   
       stopThread = true;
   }
}
