package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.analysis.Globals.Global;

/**
 * Static helpers of the daemon: date stamp, running database instances, config.properties update,
 * automatic purge of old diagnostic logs, OSS upload and masking of command characters.
 */
public class Utilities
{
   public static String getDateTime()
   {
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
   }

   /**
    * SIDs of the running database instances, taken from the pmon process names (empty on Windows).
    */
   public static List<String> getOracleInstanceList(boolean isWindows)
   {
      List<String> instances = new ArrayList<String>();
      if (isWindows)
         return instances;
      Process p = null;
      try
      {
         p = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", "ps -ef | grep pmon | grep -v grep" });
         try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream())))
         {
            String line;
            while ((line = in.readLine()) != null)
            {
               int i = line.indexOf("_pmon_");
               if (i >= 0)
                  instances.add(line.substring(i + "_pmon_".length()).trim());
            }
         }
         p.waitFor();
         Output.printTrace("InstanceMonitor: " + instances, 4);
      }
      catch (Exception e)
      {
         Output.print("InstanceMonitor : Exception in getting running instances");
      }
      finally
      {
         if (p != null)
            p.destroy();
      }
      return instances;
   }

   /**
    * Sets one key of internal/config.properties, creating the file if needed.
    */
   public static synchronized void writeToConfigPropertiesFile(String key, String value) throws IOException
   {
      java.util.Properties config = new java.util.Properties();
      File file = new File(Properties.configPropertiesFile);
      if (file.exists())
      {
         try (InputStream in = new FileInputStream(file))
         {
            config.load(in);
         }
      }
      config.setProperty(key, value);
      try (OutputStream out = new FileOutputStream(file))
      {
         config.store(out, null);
      }
   }

   /**
    * Deletes trace and log files (*.trc, *.trm, *.log, rotated *.log.N) older than the policy age
    * (a number with unit d or h, e.g. "30d") under the log and repository directories. The active
    * daemon and trace logs are kept.
    */
   public static void triggerAutoPurge(String policyAge)
   {
      long ageMillis = parseAge(policyAge);
      if (ageMillis <= 0)
      {
         Output.printTrace("ManageLogsAutoPurge : invalid policy age " + policyAge, 1);
         return;
      }
      long cutoff = System.currentTimeMillis() - ageMillis;
      List<String> dirs = new ArrayList<String>();
      if (Properties.logDir != null)
         dirs.add(Properties.logDir);
      try
      {
         dirs.add(RepositoryManager.getInstance().getDirectory());
      }
      catch (Exception e)
      {
         Output.printTrace("ManageLogsAutoPurge : repository not available", 2);
      }
      int deleted = 0;
      for (String dir : dirs)
      {
         if (dir != null)
            deleted += purge(new File(dir), cutoff);
      }
      LogFile.writeLog("ManageLogsAutoPurge : deleted " + deleted + " files older than " + policyAge);
   }

   private static long parseAge(String age)
   {
      try
      {
         String a = age.trim().toLowerCase();
         long unit = 24L * 3600 * 1000;
         if (a.endsWith("h"))
            unit = 3600L * 1000;
         if (a.endsWith("h") || a.endsWith("d"))
            a = a.substring(0, a.length() - 1);
         return Long.parseLong(a.trim()) * unit;
      }
      catch (Exception e)
      {
         return -1;
      }
   }

   private static int purge(File dir, long cutoff)
   {
      int deleted = 0;
      File[] files = dir.listFiles();
      if (files == null)
         return 0;
      for (File f : files)
      {
         String n = f.getName();
         if (f.isDirectory())
            deleted += purge(f, cutoff);
         else if ((n.endsWith(".trc") || n.endsWith(".trm") || n.endsWith(".log") || n.matches(".*\\.log\\.\\d+"))
               && !n.equals("tfa.log") && !n.equals("tfa_trace.log") && f.lastModified() < cutoff && f.delete())
            deleted++;
      }
      return deleted;
   }

   /**
    * Uploads a file to Global.ossUrl in the background; false when not started.
    */
   public static boolean upload_to_OSS(String file)
   {
      if (file == null || Global.ossUrl == null || Global.ossUrl.equals("null") || !new File(file).exists())
         return false;
      String url = Global.ossUrl + (Global.ossUrl.endsWith("/") ? "" : "/") + new File(file).getName();
      new UploadCollection(new File(file).getName(), file, "OSS", url).start();
      return true;
   }

   /**
    * Replaces every character other than letters, digits and : ~ - , . + _ / = and space by %XX
    * (its hex code), so that the command passes the daemon's character check.
    */
   public static String maskSplChars(String str)
   {
      if (str == null)
         return null;
      StringBuilder sb = new StringBuilder();
      for (char c : str.toCharArray())
      {
         if (Character.isLetterOrDigit(c) || ":~-,.+_/= ".indexOf(c) >= 0)
            sb.append(c);
         else
            sb.append(String.format("%%%02X", (int) c));
      }
      return sb.toString();
   }
}
