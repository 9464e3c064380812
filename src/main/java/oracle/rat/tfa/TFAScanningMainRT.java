package oracle.rat.tfa;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

/**
 * Real-time scanner: every few seconds reads the lines appended to the inventoried files since the
 * last pass (from the offset kept in each FileEntity, first set by the inventory at the file's end)
 * and stores the events they show. Critical ones (ORA-00600, ORA-07445, ORA-04031, evictions) also go
 * to Global.addToCriticalEvents. runODScan scans whole files once.
 */
public class TFAScanningMainRT extends Thread
{
   private static final long INTERVAL = 3000;
   private static final int MAX_READ = 4 * 1024 * 1024;
   private static final Pattern ISO_TIME = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2})[T ](\\d{2}:\\d{2}:\\d{2})(?:\\.\\d+)?([+-]\\d{2}:\\d{2})?");
   private static final Pattern TEXT_TIME = Pattern.compile("^(?:Mon|Tue|Wed|Thu|Fri|Sat|Sun) +([A-Z][a-z]{2} +\\d{1,2} \\d{2}:\\d{2}:\\d{2} \\d{4})");
   private static final Pattern ORA = Pattern.compile("ORA-\\d{5}");
   private static final Pattern PARAM = Pattern.compile("^\\s+([A-Za-z_][\\w.]*)\\s*=\\s*(.*)$");
   private static final List<String> CRITICAL = Arrays.asList("ORA-00600", "ORA-07445", "ORA-04031");
   private static final String[] GENERIC = { "Checkpoint not complete", "TNS-" };

   /** Parse state of one file: last timestamp line, and 1/2 after an instance start (2 = in the parameter block). */
   private static class Context
   {
      Date lastTime;
      int paramState;
   }

   private boolean keeprunning = true;
   private final String[] args;
   private final Map<String, Long> offsets = new HashMap<String, Long>();
   private final Map<String, Context> contexts = new HashMap<String, Context>();

   /** args are those of TFAMain (home first); the scanner works on the loaded Properties. */
   public TFAScanningMainRT(String[] args)
   {
      this.args = args;
      setName("TFAScanningMainRT");
   }

   public void run()
   {
      Output.printTrace("Real-time scanner started for " + (args != null && args.length > 0 ? args[0] : ""), 3);
      while (keeprunning && !Global.forceStopRTScanner)
      {
         try
         {
            scanPass();
         }
         catch (Exception e)
         {
            Output.printTrace("TFAScanningMainRT : " + e, 1);
         }
         synchronized (this)
         {
            try
            {
               if (keeprunning)
                  wait(INTERVAL);
            }
            catch (InterruptedException e)
            {
               keeprunning = false;
            }
         }
      }
      if (Global.getRtScanThread() == this)
         Global.setRtScanRunning(false);
      Output.printTrace("Real-time scanner stopped", 3);
   }

   public synchronized void stopRTScanner()
   {
      keeprunning = false;
      notifyAll();
   }

   private static List<FileEntity> inventoriedFiles()
   {
      List<FileEntity> files = new ArrayList<FileEntity>();
      EntityCursor<FileEntity> cursor = new FileEntityDA().pIdx.entities();
      try
      {
         for (FileEntity fe : cursor)
            files.add(fe);
      }
      finally
      {
         cursor.close();
      }
      return files;
   }

   /** Reads what was appended to each inventoried file and keeps the new offset (also in its FileEntity). */
   private void scanPass() throws IOException
   {
      PrimaryIndex<String, FileEntity> idx = new FileEntityDA().pIdx;
      for (FileEntity fe : inventoriedFiles())
      {
         if (!keeprunning || Global.forceStopRTScanner)
            return;
         String name = fe.getFileName();
         File f = new File(name);
         if (!f.isFile())
            continue;
         Long off = offsets.get(name);
         if (off == null)
            off = fe.getScanOffset();
         long len = f.length();
         if (len < off)
            off = 0L; // truncated or replaced
         Context ctx = contexts.get(name);
         if (ctx == null)
            contexts.put(name, ctx = new Context());
         if (len > off)
            off = scan(fe, off, len, ctx, false);
         offsets.put(name, off);
         if (off != fe.getScanOffset())
         {
            FileEntity cur = idx.get(name);
            if (cur != null)
            {
               cur.setScanOffset(off);
               cur.store();
            }
         }
      }
   }

   /**
    * Scans the complete lines between from and to; with lastLine also a last line without newline.
    * Returns the offset after the last line read.
    */
   private static long scan(FileEntity fe, long from, long to, Context ctx, boolean lastLine) throws IOException
   {
      RandomAccessFile raf = new RandomAccessFile(fe.getFileName(), "r");
      try
      {
         long pos = from;
         while (pos < to)
         {
            int n = (int) Math.min(MAX_READ, to - pos);
            byte[] buf = new byte[n];
            raf.seek(pos);
            raf.readFully(buf);
            int start = 0;
            for (int i = 0; i < n; i++)
            {
               if (buf[i] == '\n')
               {
                  processLine(fe, new String(buf, start, i - start, StandardCharsets.ISO_8859_1), pos + start, ctx);
                  start = i + 1;
               }
            }
            boolean atEnd = pos + n == to;
            if (start < n && atEnd && lastLine)
            {
               processLine(fe, new String(buf, start, n - start, StandardCharsets.ISO_8859_1), pos + start, ctx);
               start = n;
            }
            else if (start == 0 && n == MAX_READ)
               start = n; // a line longer than a whole read is skipped
            if (start == 0)
               break; // only an unfinished line is left
            pos += start;
            if (atEnd && start < n)
               break; // the unfinished last line is read on a later pass
         }
         return pos;
      }
      finally
      {
         raf.close();
      }
   }

   private static Date parseTime(String line)
   {
      try
      {
         Matcher m = ISO_TIME.matcher(line);
         if (m.find())
         {
            String t = m.group(1) + "T" + m.group(2);
            return m.group(3) != null ? Date.from(OffsetDateTime.parse(t + m.group(3)).toInstant())
               : Date.from(LocalDateTime.parse(t).atZone(ZoneId.systemDefault()).toInstant());
         }
         m = TEXT_TIME.matcher(line);
         if (m.find())
            return new SimpleDateFormat("MMM d HH:mm:ss yyyy", Locale.ENGLISH).parse(m.group(1).replaceAll(" +", " "));
      }
      catch (Exception e)
      {
         // not a timestamp
      }
      return null;
   }

   /** Recognises and stores the event of one line; key = file and byte offset of the line. */
   private static void processLine(FileEntity fe, String line, long offset, Context ctx)
   {
      if (line.endsWith("\r"))
         line = line.substring(0, line.length() - 1);
      String key = fe.getFileName() + "@" + offset;
      Date parsed = parseTime(line);
      if (parsed != null)
         ctx.lastTime = parsed;
      Date when = ctx.lastTime != null ? ctx.lastTime : new Date();
      if (ctx.paramState > 0)
      {
         Matcher m = PARAM.matcher(line);
         if (m.matches())
         {
            new DatabaseParameter(fe, when, m.group(1), m.group(2).trim()).store();
            ctx.paramState = 2;
            return;
         }
         if (ctx.paramState == 2 && parsed == null && !line.trim().equals("") && !line.contains("parameters"))
            ctx.paramState = 0;
      }
      Matcher ora = ORA.matcher(line);
      if (line.contains("Starting ORACLE instance"))
      {
         new InstanceStartup(key, fe, when, line).store();
         ctx.paramState = 1;
      }
      else if (line.contains("Shutting down instance") || line.contains("Instance shutdown complete"))
      {
         new InstanceShutdown(key, fe, when, line).store();
         ctx.paramState = 0;
      }
      else if (ora.find())
      {
         new DatabaseGeneralError(key, fe, when, line, ora.group()).store();
         if (CRITICAL.contains(ora.group()))
            critical(key, fe, when, line, ora.group(), ora.group(), false);
      }
      else if (line.contains("CRS-1625") || line.toLowerCase().contains("evict"))
      {
         new AlertClusterEviction(key, fe, when, line).store();
         critical(key, fe, when, line, "CLUSTER_EVICTION", line.contains("CRS-1625") ? "CRS-1625" : "evict", true);
      }
      else if (line.contains("Reconfiguration started"))
         new AlertClusterReconfiguration(key, fe, when, line).store();
      else if (line.contains("Incident details in:"))
         new AdrIncident(key, fe, when, line).store();
      else
      {
         for (String g : GENERIC)
         {
            if (line.contains(g))
            {
               new Generic(key, fe, when, line, g).store();
               break;
            }
         }
      }
   }

   /** Hands a critical event to the automatic collection once (collection window: 1 h before, 10 min after). */
   private static void critical(String key, FileEntity fe, Date when, String line, String eventName, String searchString,
         boolean clusterwide)
   {
      if (EventMapEntity.get(key) != null)
         return;
      EventMapEntity ev = new EventMapEntity(key, when, line.trim(), fe.getFileName(), eventName, searchString, 3600000L,
         600000L, true, clusterwide);
      ev.store();
      LogFile.writeLog("Critical event " + eventName + " in " + fe.getFileName() + " at " + when);
      Global.addToCriticalEvents(ev);
   }

   /**
    * On-demand scan (action "runodscan"): scans every inventoried file from its start once.
    * Events already stored are kept once. Returns null on success, else the reason.
    */
   public static String runODScan(Action action)
   {
      try
      {
         for (FileEntity fe : inventoriedFiles())
         {
            File f = new File(fe.getFileName());
            if (f.isFile())
               scan(fe, 0, f.length(), new Context(), true);
         }
         LogFile.writeLog("On-demand scan done");
         return null;
      }
      catch (Exception e)
      {
         Output.printTrace("TFAScanningMainRT : on-demand scan failed : " + e, 1);
         return String.valueOf(e);
      }
   }
}
