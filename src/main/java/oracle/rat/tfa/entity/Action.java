package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/**
 * A stored request for work (inventory run, scan, collection, ...) that ActionHandler carries out.
 * Status is REQUESTED, RUNNING, COMPLETE, FAILED-&lt;reason&gt; or INTERRUPTED; the key is unique and
 * sorts by creation time.
 */
@Entity
public class Action implements Serializable
{
   private static final long serialVersionUID = 1L;
   private static int counter = 0;

   @PrimaryKey
   private String id;

   private String name;
   private String host;
   private String requestedBy;
   private String args;
   private String status = "REQUESTED";
   private Date requestTime;
   private Date completeTime;
   private List<Map<String, Object>> metadata;

   private Action()
   {
   }

   public Action(String name, String host, String requestedBy, String args)
   {
      synchronized (Action.class)
      {
         counter = (counter + 1) % 10000;
         id = String.format("%013d-%04d", System.currentTimeMillis(), counter);
      }
      this.name = name;
      this.host = host;
      this.requestedBy = requestedBy;
      this.args = args;
      this.requestTime = new Date();
   }

   private static PrimaryIndex<String, Action> index()
   {
      return DbManager.getInstance().getAllEntities(Action.class);
   }

   public String getKey()
   {
      return id;
   }

   public String getName()
   {
      return name;
   }

   public String getHost()
   {
      return host;
   }

   public String getRequestedBy()
   {
      return requestedBy;
   }

   public String getArgs()
   {
      return args;
   }

   public String getActionStatus()
   {
      return status;
   }

   public Date getActionCompleteTime()
   {
      return completeTime;
   }

   /** Sets the status and stores the action; COMPLETE and FAILED-* set the completion time. */
   public void setActionStatus(String status)
   {
      this.status = status;
      completeTime = isFinished(status) ? new Date() : null;
      store();
   }

   /** Keeps a copy of the collection metadata; values that cannot be stored are kept as text. */
   public void setMetadata(List<Map<String, Object>> metadata)
   {
      List<Map<String, Object>> copy = new ArrayList<Map<String, Object>>();
      for (Map<String, Object> m : metadata)
      {
         Map<String, Object> c = new HashMap<String, Object>();
         for (Map.Entry<String, Object> e : m.entrySet())
         {
            Object v = e.getValue();
            c.put(e.getKey(), (v == null || v instanceof Serializable) ? v : String.valueOf(v));
         }
         copy.add(c);
      }
      this.metadata = copy;
   }

   public void store()
   {
      index().put(this);
   }

   /** Automatic collections are requested by the scanner or carry collectionType "auto". */
   private boolean isAuto()
   {
      if ("TFAScanning".equals(requestedBy))
      {
         return true;
      }
      if (metadata != null)
      {
         for (Map<String, Object> m : metadata)
         {
            if ("auto".equals(m.get("collectionType")))
            {
               return true;
            }
         }
      }
      return false;
   }

   private static boolean isFinished(String status)
   {
      return status != null && (status.equals("COMPLETE") || status.startsWith("FAILED"));
   }

   private static List<Action> all()
   {
      List<Action> list = new ArrayList<Action>();
      EntityCursor<Action> cursor = index().entities();
      try
      {
         for (Action a : cursor)
         {
            list.add(a);
         }
      }
      finally
      {
         cursor.close();
      }
      return list;
   }

   /** Actions with the given name and status, oldest first; null matches any. Never null. */
   public static List<Action> getAction(String name, String status, boolean unused)
   {
      List<Action> list = new ArrayList<Action>();
      for (Action a : all())
      {
         if ((name == null || name.equals(a.name)) && (status == null || status.equals(a.status)))
         {
            list.add(a);
         }
      }
      return list;
   }

   /** Actions not yet finished: REQUESTED, RUNNING, or INTERRUPTED by a previous stop. */
   public static List<Action> getIncompleteActions()
   {
      List<Action> list = new ArrayList<Action>();
      for (Action a : all())
      {
         if (!isFinished(a.status))
         {
            list.add(a);
         }
      }
      return list;
   }

   /** Marks RUNNING actions INTERRUPTED, so the next start requests them again. */
   public static void setActionsInterrupted()
   {
      for (Action a : getAction(null, "RUNNING", false))
      {
         a.setActionStatus("INTERRUPTED");
      }
   }

   /** Collection tags (-tag argument) of automatic collections that are running. */
   public static List<String> getRunningAutoCollections()
   {
      List<String> tags = new ArrayList<String>();
      for (Action a : getAction("startdiagcollection", "RUNNING", false))
      {
         if (!a.isAuto() || a.args == null)
         {
            continue;
         }
         String[] tok = a.args.trim().split("\\s+");
         for (int i = 0; i < tok.length - 1; i++)
         {
            if (tok[i].equals("-tag"))
            {
               tags.add(tok[i + 1]);
               break;
            }
         }
      }
      return tags;
   }

   /** One line per action, or only the action with the given id. */
   public static void printAll(PrintWriter out, String idOrNull)
   {
      String id = (idOrNull == null) ? "" : idOrNull.trim();
      for (Action a : all())
      {
         if (id.length() == 0 || id.equals(a.id))
         {
            out.println(a.toLine());
         }
      }
   }

   /** One line per diagnostic collection that has not finished. */
   public static void getOngoingCollections(PrintWriter out)
   {
      for (Action a : getAction("startdiagcollection", null, false))
      {
         if (!isFinished(a.status))
         {
            out.println(a.toLine());
         }
      }
   }

   private String toLine()
   {
      return id + " | " + name + " | " + host + " | " + requestedBy + " | " + status + " | " + requestTime
            + " | " + (completeTime == null ? "-" : completeTime.toString()) + " | " + (args == null ? "" : args.trim());
   }
}
