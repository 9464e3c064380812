package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * The daemon log <home>/log/tfa.log: time-stamped lines appended by writeLog, rotated to
 * tfa.log.1 ... tfa.log.<maxLogCount> when it grows beyond Global.getMaxLogSize(). Before
 * Properties knows the home the line is only printed. Also the client-side trace helpers.
 */
public class LogFile
{
   private static final int TAIL_LINES = 100;

   public static String getLogFileName()
   {
      if (Properties.logDir == null)
         return null;
      return Properties.logDir + File.separator + "tfa.log";
   }

   public static synchronized void writeLog(String msg)
   {
      String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + msg;
      String name = getLogFileName();
      if (name == null)
      {
         System.out.println(line);
         return;
      }
      File log = new File(name);
      rotate(log);
      try (PrintWriter out = new PrintWriter(new FileWriter(log, true)))
      {
         out.println(line);
      }
      catch (Exception e)
      {
         System.out.println(line);
      }
   }

   private static void rotate(File log)
   {
      long maxSize = Global.getMaxLogSize();
      int maxCount = Global.getMaxLogCount();
      if (maxSize <= 0 || maxCount <= 0 || !log.exists() || log.length() <= maxSize)
         return;
      String base = log.getPath();
      new File(base + "." + maxCount).delete();
      for (int i = maxCount - 1; i >= 1; i--)
      {
         File f = new File(base + "." + i);
         if (f.exists())
            f.renameTo(new File(base + "." + (i + 1)));
      }
      log.renameTo(new File(base + ".1"));
   }

   /**
    * Sends the whole daemon log (printlog).
    */
   public static void printLog(PrintWriter out)
   {
      String name = getLogFileName();
      if (name == null || !new File(name).exists())
      {
         out.println("Log file not found");
         return;
      }
      try (BufferedReader in = new BufferedReader(new FileReader(name)))
      {
         String line;
         while ((line = in.readLine()) != null)
            out.println(line);
      }
      catch (Exception e)
      {
         out.println("Unable to read log file " + name);
      }
   }

   /**
    * Sends the last lines of the daemon log (taillog).
    */
   public static void tailLog(PrintWriter out)
   {
      String name = getLogFileName();
      if (name == null || !new File(name).exists())
      {
         out.println("Log file not found");
         return;
      }
      ArrayDeque<String> tail = new ArrayDeque<String>();
      try (BufferedReader in = new BufferedReader(new FileReader(name)))
      {
         String line;
         while ((line = in.readLine()) != null)
         {
            tail.addLast(line);
            if (tail.size() > TAIL_LINES)
               tail.removeFirst();
         }
      }
      catch (Exception e)
      {
         out.println("Unable to read log file " + name);
         return;
      }
      for (String l : tail)
         out.println(l);
   }

   /**
    * Client JVM trace: written to standard error only while tracing at information level (3).
    */
   public static void printClientTrace(String msg)
   {
      if (Global.tracingOn != null && Global.tracingOn && Global.getTraceLevel() >= 3)
         System.err.println(msg);
   }

   /**
    * Client JVM log line, written to standard error so that the reply on standard output stays clean.
    */
   public static void printClientLog(String msg)
   {
      System.err.println(msg);
   }
}
