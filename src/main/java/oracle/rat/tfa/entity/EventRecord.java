package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/**
 * Common part of the stored log events found by the scanner (InstanceStartup, InstanceShutdown,
 * DatabaseParameter, DatabaseGeneralError, AlertClusterEviction, AlertClusterReconfiguration, Generic,
 * AdrIncident): where and when it was seen and the line. Each event class has its own index.
 */
public abstract class EventRecord implements Serializable
{
   private static final long serialVersionUID = 1L;

   @PrimaryKey
   protected String key;
   protected String hostname = "";
   protected String database = "";
   protected String instance = "";
   protected String fileName = "";
   protected Date eventTime;
   protected String text = "";

   protected EventRecord()
   {
   }

   /** key = file and byte offset of the line (or another unique name), the file gives host, database and instance. */
   protected EventRecord(String key, FileEntity fe, Date eventTime, String text)
   {
      this.key = key;
      if (fe != null)
      {
         hostname = fe.getHostname();
         database = fe.getDatabase();
         instance = fe.getInstance();
         fileName = fe.getFileName();
      }
      this.eventTime = eventTime;
      this.text = text == null ? "" : text.trim();
   }

   static <E> PrimaryIndex<String, E> index(Class<E> cls)
   {
      return DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, cls);
   }

   /** Stores the event unless the same event is stored already. */
   @SuppressWarnings("unchecked")
   public void store()
   {
      PrimaryIndex<String, EventRecord> idx = index((Class<EventRecord>) getClass());
      EventRecord old = idx.get(key);
      if (old == null || !old.describe().equals(describe()))
         idx.put(this);
   }

   public String getKey()
   {
      return key;
   }

   public Date getEventTime()
   {
      return eventTime;
   }

   public String getText()
   {
      return text;
   }

   /** "Type : time : host=.. database=.. instance=.. file=.. : line". */
   public String describe()
   {
      String when = eventTime == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(eventTime);
      return getClass().getSimpleName() + " : " + when + " : host=" + hostname + " database=" + database + " instance="
         + instance + " file=" + fileName + " : " + text;
   }

   private static String xml(String s)
   {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }

   /** The event as one XML element. */
   public String toXML()
   {
      String when = eventTime == null ? "" : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(eventTime);
      return "<event type=\"" + getClass().getSimpleName() + "\" time=\"" + when + "\" host=\"" + xml(hostname)
         + "\" database=\"" + xml(database) + "\" instance=\"" + xml(instance) + "\" file=\"" + xml(fileName) + "\">"
         + xml(text) + "</event>";
   }

   /** True when secs &lt; 0 or the event lies within the last secs seconds. */
   private boolean within(long secs)
   {
      return secs < 0 || (eventTime != null && eventTime.getTime() >= System.currentTimeMillis() - secs * 1000L);
   }

   /** Prints the events of a class, all (secs &lt; 0) or those of the last secs seconds. */
   protected static void printRecords(Class<? extends EventRecord> cls, PrintWriter out, long secs)
   {
      EntityCursor<? extends EventRecord> cursor = index(cls).entities();
      try
      {
         for (EventRecord e : cursor)
         {
            if (e.within(secs))
               out.println(e.describe());
         }
      }
      finally
      {
         cursor.close();
      }
   }

   /** Prints as XML the events of a class seen on one of the given cells (host names). */
   protected static void printXMLRecords(Class<? extends EventRecord> cls, PrintWriter out, long secs, List<String> cells)
   {
      EntityCursor<? extends EventRecord> cursor = index(cls).entities();
      try
      {
         for (EventRecord e : cursor)
         {
            if (e.within(secs) && cells != null && cells.contains(e.hostname))
               out.println(e.toXML());
         }
      }
      finally
      {
         cursor.close();
      }
   }

   /** Deletes every event of a class; true when all were deleted. */
   protected static boolean deleteRecords(Class<? extends EventRecord> cls)
   {
      PrimaryIndex<String, ? extends EventRecord> idx = index(cls);
      EntityCursor<? extends EventRecord> cursor = idx.entities();
      boolean ok = true;
      try
      {
         for (EventRecord e : cursor)
            ok &= idx.delete(e.key);
      }
      finally
      {
         cursor.close();
      }
      return ok;
   }
}
