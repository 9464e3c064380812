/*
 * Runs forever as a background task that pushes this host's keystores and ssl.properties to each
 * known dom0 address and then registers the host there. The address list is cached between passes
 * and reloaded from the entity store only while the public static isDomIPUpdated flag is true, so
 * any code can force a reload by setting it. For each address, sendCertificates announces the file
 * sizes and streams the files through copyFile only if the peer does not report EXIST, and only a
 * completed transfer leads to the addhost registration on a fresh connection. Each pass ends with
 * a five minute sleep.
 */
package oracle.rat.tfa;

import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.rat.tfa.entity.Dom0PrivateNetwork;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * A Class To run as a thread that sends the TFA certificates to the dom0(s)
 * and registers them with this host.
 * 
 */
public class ODAChecker implements Runnable{

  /**
   * Starts true so the first pass loads the list; cleared after every reload.
   */
  public static boolean isDomIPUpdated = true;
  public ODAChecker(){
  }

  public void run(){
    List<String> dom0IPList = new ArrayList<String>();
    
    while(true) {

        if ( isDomIPUpdated ) 
        {
            dom0IPList = new ArrayList<String>();

            // get all the dom0 private IPs from bdb
            EntityCursor<Dom0PrivateNetwork> dom0IPs = DbManager.getInstance().getAllEntities(Dom0PrivateNetwork.class).entities();
            try{
                Iterator<Dom0PrivateNetwork> itr = dom0IPs.iterator();
                while(itr.hasNext())
                {
                    Dom0PrivateNetwork obj = itr.next();

                    dom0IPList.add(obj.getPrivateIP());
                    Output.printTrace("BDB Dom0IP : "+obj.getPrivateIP(),3);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Closed in finally so the cursor is released even when reading an entity throws.
                dom0IPs.close();
            }
            
            // With an empty store, two fixed addresses are used and also stored, so later reloads
            // find them.
            if(dom0IPList.size() == 0)
            {
                dom0IPList.add("192.168.16.24");
                dom0IPList.add("192.168.16.25");
                new Dom0PrivateNetwork("192.168.16.24").store();
                new Dom0PrivateNetwork("192.168.16.25").store();
            }
            
            // The list built above is reused by every later pass until the flag is set again.
            isDomIPUpdated = false;
        }
             
        for(String dom0IP : dom0IPList)
        {
            String privatePort = null;
            Socket socket = null;
            
            // A null port means none is known for that address, and the address is skipped for
            // this pass.
            privatePort = SocketManager.getPrivatePort(dom0IP);
            Output.printTrace("Private port to connect "+privatePort, 3);
          
            String host = new Host().getHostname().trim();
               
            if(privatePort != null)
            {
                boolean success = false;
                
                try
                {
                    Socket s = null;
                    
                    s = SocketManager.getSocketConnectionWithIP(dom0IP, new Integer(privatePort));
                    
                    if(s != null) {
                       LogFile.writeLog("Sending certificates to " + dom0IP);
                       // sendCertificates returns false both on failure and when the peer already
                       // has the files, so either way registration is skipped and the next address
                       // is tried.
                       success = sendCertificates(s);
                    }
               
                    if(s != null && !s.isClosed()){
                        s.close();
                    }
                
                    if(!success)
                    {
                        continue;
                    }
                
                    int count = 1;

                    // Registration uses a new connection: after a one minute pause it retries
                    // every 30 seconds with no attempt limit, logging every tenth failure, so
                    // count 10 logs 300s and count 20 logs 600s. An exception from a connect
                    // attempt is ignored and does not advance the count.
                    Thread.sleep(60000);
                    while(socket == null)
                    {
                        Thread.sleep(30000);
                        
                        try
                        {
                            socket = SocketManager.getSocketConnectionWithIP(dom0IP, new Integer(privatePort));

                            if(socket == null) 
                            {
                               if (count % 10 == 0) {
                                  LogFile.writeLog("Not able to connect to dom0 for " + count*30 + "s");
                               }
                            }
                            count ++;
                        }    
                        catch(Exception exception)
                        {

                        }
                    }
                    
                    LogFile.writeLog("Registering dom0: " + dom0IP);

                    PrintWriter pw = new PrintWriter(socket.getOutputStream(), true);
                    // The line has the form host:addhost:host:cookie with this host's trimmed name
                    // in both host places; the trace line below prints asterisks instead of the
                    // cookie.
                    String messageFromClient =  host + ":addhost:" + host + ":" + Properties.getInstance().getTFACookie();

                    Output.printTrace(host + ":addhost:" + host + ":****",3);
                    pw.println(messageFromClient);

                    String fromServer;
                    BufferedReader brcc = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads replies until a line equal to SUCCESS or end of stream; other lines
                    // are ignored, and ending without SUCCESS is not logged.
                    while((fromServer = brcc.readLine()) != null){

                        if(fromServer.equals("SUCCESS")){

                            LogFile.writeLog(dom0IP + " is successfully added");
                            break;     
                        }
                    } 
                    
                    brcc.close();
                    if(!socket.isClosed()){
                        socket.close();
                    }
                  
                }
                catch(InterruptedException e)
                {
                    // An interrupt during the waits abandons this address but not the outer loop.
                    e.printStackTrace();
                }
                catch(Exception e)
                {
                   Output.printTrace("Caught Exception in ODAChecker thread",1);
                   e.printStackTrace();
                }
                
            }
            
        }
    
        try{
       
            Output.printTrace("ODAChecker thread sleep begin", 3);
            // An interrupt only cuts this sleep short; the loop goes on with the next pass.
            Thread.sleep(300000L); // 5 minutes
            Output.printTrace("ODAChecker thread sleep end", 3);
            
        }catch(InterruptedException e){
        
            Output.printTrace("Caught interrupt signal in ODAChecker thread...",1);
        }
    
    }
     
  }
  
  /**
   * Returns true only when the peer did not answer EXIST and all three files were copied. Returns
   * false when ssl.properties is missing, when the peer answers EXIST, when any copy fails, or on
   * any exception.
   */
  private boolean sendCertificates(Socket s){
  
       boolean success = true;
       
       try
       {
           Properties prop;
            
           prop = Properties.getInstance();
           String myhome = prop.tfaHome;
           String serverJksName = myhome + File.separator + "server.jks"; 
           String clientJksName = myhome + File.separator + "client.jks"; 
           String sslProperties = myhome + File.separator + "internal" + File.separator + "ssl.properties";
            
           File sslPropertiesFile = new File(sslProperties);
           File serverJKSFile = new File(serverJksName);
           File clientJKSFile = new File(clientJksName); 
           
           if (!sslPropertiesFile.exists()) {
              return false;
           }
           
           // Sizes in bytes joined by '!' in the order the files are later sent, so 512, 2048 and
           // 1900 give "512!2048!1900". File.length gives 0 for a missing keystore, whose copy
           // then fails.
           String fileSizeInfo = sslPropertiesFile.length() + "!" +serverJKSFile.length() + "!" + clientJKSFile.length();           
           String hostName = new Host().getHostname().trim(); 
               
           try {
            
               String remoterequest = hostName + ":" + "recieveFile" + ":" + fileSizeInfo;
               Output.printTrace("remoterequest : " + remoterequest, 3);
               PrintWriter pw = new PrintWriter(s.getOutputStream(), true);
               pw.println(remoterequest);
               
               // read response from Oracle Dom0 client
               String fromServer;
               boolean isFileExist = false;
               InputStream is = s.getInputStream();
               BufferedReader brcc = new BufferedReader(new InputStreamReader(is));

               // Stops at the first EXIST or NOTEXIST line; if the stream ends before either,
               // isFileExist stays false and the files are sent anyway.
               while((fromServer = brcc.readLine()) != null){

                   if(fromServer.equals("EXIST")) {
                      isFileExist = true;
                      break;     
                   }
                   else if(fromServer.equals("NOTEXIST")){
                      break;     
                   }
               } 
                       
               if (isFileExist) {
                  LogFile.writeLog("Certificates exist on dom0");
                  return false;
               }
               
               // Same order as the size string above; the first failed copy stops the transfer and
               // the rest are not sent.
               File[] fileList = {sslPropertiesFile, serverJKSFile, clientJKSFile};

               for (File f : fileList) {
                  if (!copyFile(s, f)) {
                     return false;
                  }
               }
              
            }
            catch(UnknownHostException uhe){
                Output.printTrace("Failed to transfer certificates to dom0 :  "+uhe.getMessage(), 1);
                uhe.printStackTrace();
                return false;
            }
            catch(IOException ioe){
                Output.printTrace("Failed to transfer certificates to dom0 :  "+ioe.getMessage(), 1);
                ioe.printStackTrace();
                return false;
            }
            catch(Exception e){
                Output.printTrace("Failed to transfer certificates to dom0 :  "+e.getMessage(), 1);
                e.printStackTrace();
                return false;
            }
            
        }
        catch(Exception e){
           // Catches failures before the request is built, such as from Properties or Host.
           e.printStackTrace();
           return false;
        }
        
        return success;
    }
    
    /**
     * Streams the whole file, then blocks until the peer sends a line equal to DONE; returns true
     * only then, and false on any exception, including end of stream before DONE.
     */
    private boolean copyFile(Socket s, File f){

        FileInputStream fis = null;
        try {
         
            LogFile.writeLog("Started copying file " + f.getName());
      
            byte[] mybyte = new byte[8192];
            fis = new FileInputStream(f);
            int b = 0;

            int totalWritten = 0;

            OutputStream os = s.getOutputStream();  
          
            // Writes chunks of up to 8192 bytes, flushing each, and totals them for the trace: a
            // 20000-byte file goes out as 8192, 8192 and 3616.
            while ( (b = fis.read(mybyte) ) != -1){
                os.write(mybyte, 0, b);
                os.flush();
                totalWritten = totalWritten + b;

            }

            fis.close();

            Output.printTrace("Total Written to Socket " + totalWritten, 3);
          
            Output.printTrace("Done transferring " + f.getName(), 3);
            String fromServer;
            InputStream is = s.getInputStream();
            BufferedReader brcc = new BufferedReader(new InputStreamReader(is));
            while((fromServer = brcc.readLine()) != null){

                Output.printTrace("fromServer " + fromServer, 3);
                if(fromServer.equals("DONE")) break;
              
            } 
            // fromServer is null only when the loop ended at end of stream, so no DONE arrived.
            if (fromServer == null) {
                throw new IOException("Connection closed before DONE for " + f.getName());
            }
            
            LogFile.writeLog("Transfer complete " + f.getName());
            return true;
        }
        catch(Exception e){

            Output.printTrace("Exception in transfer file : " + f.getName() + " to ODADom0", 1);
            e.printStackTrace();
            return false;
        }
        finally {
            // Closes the file if an exception skipped the close above; closing an already closed
            // FileInputStream has no effect.
            try {
                if (fis != null) {
                    fis.close();
                }
            }
            catch(IOException e){
            }
        }
    
    }
}
