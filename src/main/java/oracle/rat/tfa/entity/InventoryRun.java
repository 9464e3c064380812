/*
 * Tracks one inventory run per host in the entity store, keyed by host name. A run moves between
 * states through setStatusRunning, setStatusComplete and setStatusFailed, which only change the
 * object; store writes it. getInventoryStatus looks up the local host's record, and print lists
 * the run of every stored host.
 */
package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/**
 * State of the inventory run of a host (key = hostname): NOT_STARTED, RUNNING, COMPLETE or
 * FAILED-&lt;reason&gt;, with start and end time and the number of files found.
 */
@Entity
public class InventoryRun implements Serializable
{
   private static final long serialVersionUID = 1L;

   @PrimaryKey
   private String hostname;
   /**
    * A new record starts as NOT_STARTED, with no times and a file count of 0.
    */
   private String status = "NOT_STARTED";
   private Date startTime;
   private Date endTime;
   private int fileCount;

   private InventoryRun()
   {
   }

   public InventoryRun(String hostname)
   {
      this.hostname = hostname;
   }

   private static PrimaryIndex<String, InventoryRun> index()
   {
      return DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, InventoryRun.class);
   }

   public void store()
   {
      index().put(this);
   }

   public String getStatus()
   {
      return status;
   }

   public boolean isRunning()
   {
      return "RUNNING".equals(status);
   }

   public void setStatusRunning()
   {
      // Starting a run clears endTime, so the end time of an earlier run does not show while this
      // run is going.
      status = "RUNNING";
      startTime = new Date();
      endTime = null;
   }

   public void setStatusComplete(int fileCount)
   {
      status = "COMPLETE";
      // fileCount is set only on completion. A failed run keeps whatever count the object held
      // before.
      this.fileCount = fileCount;
      endTime = new Date();
   }

   public void setStatusFailed(String reason)
   {
      // The reason follows a hyphen: reason "disk full" gives status "FAILED-disk full", and
      // isRunning is then false.
      status = "FAILED-" + reason;
      endTime = new Date();
   }

   /** Status of this host's run, "NOT_STARTED" when there is no record. */
   public static String getInventoryStatus()
   {
      // The lookup key is Host's lower-cased local name, trimmed. A run must have been stored
      // under that same form of the name to be found.
      InventoryRun run = index().get(new Host().getHostname().trim());
      return run == null ? "NOT_STARTED" : run.getStatus();
   }

   /** One line per stored run. */
   public static void print(PrintWriter out)
   {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      EntityCursor<InventoryRun> cursor = index().entities();
      try
      {
         for (InventoryRun r : cursor)
         {
            out.println("Inventory run on " + r.hostname + " : status=" + r.status
               + " start=" + (r.startTime == null ? "" : sdf.format(r.startTime))
               + " end=" + (r.endTime == null ? "" : sdf.format(r.endTime)) + " files=" + r.fileCount);
         }
      }
      finally
      {
         cursor.close();
      }
   }
}
