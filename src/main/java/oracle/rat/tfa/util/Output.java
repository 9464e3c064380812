package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * Console and trace output. print always writes the message to standard output; printTrace does so
 * only while tracing is on and the level is within the configured trace level. Once
 * Properties.getInstance(home) has set Properties.logFile, each line is also appended, time-stamped,
 * to that trace file. Usable before Properties is loaded (errors are then always shown).
 */
public class Output
{
   private static PrintWriter traceOut = null;
   private static String traceOutPath = null;

   public static void print(String msg)
   {
      System.out.println(msg);
      writeTraceFile(msg);
   }

   /**
    * Levels: 1 error, 2 warning, 3 information, 4 detail.
    */
   public static void printTrace(String msg, int level)
   {
      if (isTraced(level, Global.getTraceLevel()))
      {
         print(msg);
      }
   }

   /**
    * Traces against the level of a facility (COLLECT, INVENTORY, SCAN); an unset facility level
    * falls back to the general trace level.
    */
   public static void printTrace(String msg, String facility, int level)
   {
      int facilityLevel = 0;
      if ("COLLECT".equalsIgnoreCase(facility))
         facilityLevel = Global.getCollectiontraceLevel();
      else if ("INVENTORY".equalsIgnoreCase(facility))
         facilityLevel = Global.getInventorytraceLevel();
      else if ("SCAN".equalsIgnoreCase(facility))
         facilityLevel = Global.getScantraceLevel();
      if (isTraced(level, facilityLevel > 0 ? facilityLevel : Global.getTraceLevel()))
      {
         print(msg);
      }
   }

   /**
    * Before Properties has read the configuration, errors (level 1) are always shown.
    */
   private static boolean isTraced(int level, int maxLevel)
   {
      if (Properties.tfaHome == null)
         maxLevel = Math.max(1, maxLevel);
      return Global.tracingOn != null && Global.tracingOn && level <= maxLevel;
   }

   /**
    * Closes the open trace file so that it can be renamed (Properties.setTraceLogFile).
    */
   public static synchronized void closeTraceFile()
   {
      if (traceOut != null)
      {
         traceOut.close();
      }
      traceOut = null;
      traceOutPath = null;
   }

   private static synchronized void writeTraceFile(String msg)
   {
      String path = Properties.logFile;
      if (path == null)
         return;
      try
      {
         if (traceOut == null || !path.equals(traceOutPath) || !new File(path).exists())
         {
            closeTraceFile();
            File f = new File(path);
            if (f.getParentFile() != null)
               f.getParentFile().mkdirs();
            traceOut = new PrintWriter(new FileWriter(f, true), true);
            traceOutPath = path;
         }
         traceOut.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " ["
               + Thread.currentThread().getName() + "] " + msg);
      }
      catch (Exception e)
      {
         closeTraceFile();
      }
   }
}
