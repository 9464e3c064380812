package oracle.rat.tfa;

import java.io.PrintWriter;

import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Utilities;

/**
 * Persists the size and count limits of the daemon logs (the caller sets them in Global) to
 * config.properties and forwards such changes to the other daemons of the cluster.
 */
public class TFALogManager
{
   /**
    * New size limit in bytes; stored in config.properties in MB (key maxLogSize).
    */
   public static boolean updateTFALogSize(long bytes)
   {
      return persist("maxLogSize", String.valueOf(bytes / (1024 * 1024)));
   }

   public static boolean updateTFALogCount(int count)
   {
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
    * received (a line starting with okPrefix or failPrefix, or DONE), as TFAAccessManager does.
    */
   public static String performActionsInRemoteNodes(String opt, PrintWriter output, String commandName,
                                                     String okPrefix, String failPrefix)
   {
      return TFAAccessManager.performActionsInRemoteNodes(opt, output, commandName, okPrefix, failPrefix);
   }
}
