package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.Utilities;

/**
 * Changes the size and count limits of the daemon logs (kept in Global and persisted to
 * config.properties) and forwards such changes to the other daemons of the cluster.
 */
public class TFALogManager
{
   /**
    * New size limit in bytes; stored in config.properties in MB (key maxLogSize).
    */
   public static boolean updateTFALogSize(long bytes)
   {
      Global.setMaxLogSize(bytes);
      return persist("maxLogSize", String.valueOf(bytes / (1024 * 1024)));
   }

   public static boolean updateTFALogCount(int count)
   {
      Global.setMaxLogCount(count);
      return persist("maxLogCount", String.valueOf(count));
   }

   private static boolean persist(String key, String value)
   {
      try
      {
         Utilities.writeToConfigPropertiesFile(key, value);
         LogFile.writeLog("TFALogManager : " + key + " set to " + value);
         return true;
      }
      catch (Exception e)
      {
         Output.print("TFALogManager : Exception while updating config file " + e.getMessage());
         return false;
      }
   }

   /**
    * Sends <localhost>:<command>[:<opt>] to every other daemon host and returns the last status line
    * received (a line starting with okPrefix or failPrefix, or DONE).
    */
   public static String performActionsInRemoteNodes(String opt, PrintWriter output, String commandName,
                                                     String responseString1, String responseString2)
   {
      String status = "SUCCESS";
      String serverName = null;
      String localhost = new Host().getHostname().trim();
      EntityCursor<TFAHost> cursorTFAHost = null;
      String querycmd = localhost + ":" + commandName.trim() + (opt != null ? ":" + opt : "");
      try
      {
         CursorConfig cursorConfig = new CursorConfig();
         cursorConfig.setReadUncommitted(true);
         cursorTFAHost = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class)
               .entities(null, cursorConfig);
         for (TFAHost tfaHost : cursorTFAHost)
         {
            serverName = tfaHost.getHostname();
            if (serverName.equalsIgnoreCase(localhost))
               continue;
            Output.printTrace("TFALogManager : Making Socket connection to :" + serverName, 3);
            SSLSocket clientSocket = SocketManager.getSecureSocketConnection(serverName.trim(), Global.getSocketPort(),
                  Properties.trustStore, Properties.trustStorePassword);
            if (clientSocket == null)
            {
               output.println("TFALogManager : Connection refused! " + serverName);
               continue;
            }
            try
            {
               PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
               out.println(querycmd);
               BufferedReader input = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
               String inputLine;
               while ((inputLine = input.readLine()) != null)
               {
                  if (inputLine.equals("DONE") || inputLine.startsWith(responseString1.trim())
                        || inputLine.startsWith(responseString2.trim()))
                  {
                     Output.printTrace("TFALogManager : Status from " + serverName + " : " + inputLine, 3);
                     status = inputLine;
                     break;
                  }
               }
               input.close();
            }
            finally
            {
               if (!clientSocket.isClosed())
                  clientSocket.close();
            }
         }
      }
      catch (UnknownHostException e)
      {
         Output.printTrace("TFALogManager : Don't know about host: " + serverName, 1);
      }
      catch (IOException e)
      {
         Output.printTrace("TFALogManager : Couldn't get I/O for the connection to Host : " + serverName, 1);
      }
      finally
      {
         try
         {
            if (cursorTFAHost != null)
               cursorTFAHost.close();
         }
         catch (Exception exp)
         {
            Output.print("TFALogManager : Exception while closing the cursor in performActionsInRemoteNodes");
         }
      }
      return status;
   }
}
