package oracle.rat.tfa.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/**
 * A critical event handed to the automatic collection (Global.addToCriticalEvents): the line, its
 * file and time, the event name and the search string that matched, the collection window around it
 * (milliseconds before and after) and whether and when it was processed. Ordered by time.
 */
@Entity
public class EventMapEntity implements Serializable, Comparable<EventMapEntity>
{
   private static final long serialVersionUID = 1L;

   @PrimaryKey
   private String key;
   private Date timestamp;
   private String str = "";
   private String fileName = "";
   private String eventName = "";
   private String searchString = "";
   private long eventStartTrimBuffer;
   private long eventEndTrimBuffer;
   private boolean notify;
   private boolean clusterwide;
   private Date processTime;
   private boolean processStatus;

   private EventMapEntity()
   {
   }

   public EventMapEntity(String key, Date timestamp, String str, String fileName, String eventName, String searchString,
         long eventStartTrimBuffer, long eventEndTrimBuffer, boolean notify, boolean clusterwide)
   {
      this.key = key;
      this.timestamp = timestamp;
      this.str = str;
      this.fileName = fileName;
      this.eventName = eventName;
      this.searchString = searchString;
      this.eventStartTrimBuffer = eventStartTrimBuffer;
      this.eventEndTrimBuffer = eventEndTrimBuffer;
      this.notify = notify;
      this.clusterwide = clusterwide;
   }

   public static EventMapEntity get(String key)
   {
      return DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, EventMapEntity.class).get(key);
   }

   public void store()
   {
      DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, EventMapEntity.class).put(this);
   }

   /** By time, then by key, so distinct events never compare equal. */
   public int compareTo(EventMapEntity o)
   {
      int c = timestamp.compareTo(o.timestamp);
      return c != 0 ? c : key.compareTo(o.key);
   }

   public String getKey() { return key; }
   public Date getTimestamp() { return timestamp; }
   public String getStr() { return str; }
   public String getFileName() { return fileName; }
   public String getEventName() { return eventName; }
   public String getSearchString() { return searchString; }
   public long getEventStartTrimBuffer() { return eventStartTrimBuffer; }
   public long getEventEndTrimBuffer() { return eventEndTrimBuffer; }
   /** No extra components are set by the scanner. */
   public List<String> getExtraComponents() { return null; }
   public boolean isNotify() { return notify; }
   public boolean isClusterwide() { return clusterwide; }
   public void setProcessTime(Date processTime) { this.processTime = processTime; }
   public Date getProcessTime() { return processTime; }
   public void setProcessStatus(boolean processStatus) { this.processStatus = processStatus; }
   public boolean isProcessStatus() { return processStatus; }
}
