package oracle.rat.tfa.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for the data handlers: command lookup and batch execution.
 */
public class HandlersUtil
{
   private static final String[] SEARCH_DIRS = { "/bin", "/usr/bin", "/sbin", "/usr/sbin", "/usr/local/bin" };

   /**
    * Absolute path of a system command (e.g. hostname, ping); the bare name when not found.
    */
   public static String getCommandLocation(String name)
   {
      for (String dir : SEARCH_DIRS)
      {
         File f = new File(dir, name);
         if (f.isFile() && f.canExecute())
            return f.getAbsolutePath();
      }
      return name;
   }

   /**
    * Runs each command (60 s limit each) and maps its key to the trimmed output; "" on failure.
    */
   public static HashMap<String, String> execCmds(HashMap<String, String> keyToCmd)
   {
      HashMap<String, String> result = new HashMap<String, String>();
      if (keyToCmd == null)
         return result;
      for (Map.Entry<String, String> e : keyToCmd.entrySet())
      {
         String out = e.getValue() == null ? "" : ExecUtil.execCommand(e.getValue(), 60, TimeUnit.SECONDS);
         result.put(e.getKey(), out == null ? "" : out.trim());
      }
      return result;
   }
}
