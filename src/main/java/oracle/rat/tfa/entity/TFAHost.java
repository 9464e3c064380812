/*
 * Registers cluster hosts in the entity store under normalised names and lists them back.
 * getHostsInTFA walks the whole TFAHost index with a cursor, and printAll prints that list one
 * name per line.
 */
package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/** A host registered in this cluster, keyed by its lower-case host name. */
@Entity
public class TFAHost implements Serializable
{
   private static final long serialVersionUID = 1L;

   @PrimaryKey
   private String hostname;

   private TFAHost()
   {
   }

   public TFAHost(String hostname)
   {
      // Trimming and lower-casing make " NodeA " and "nodea" the same key, so registering both
      // leaves one record. A null name throws NullPointerException.
      this.hostname = hostname.trim().toLowerCase();
   }

   public String getHostname()
   {
      return hostname;
   }

   public void store()
   {
      DbManager.getInstance().getAllEntities(TFAHost.class).put(this);
   }

   /** Names of all registered hosts (lower case); empty when none. */
   public static List<String> getHostsInTFA()
   {
      List<String> hosts = new ArrayList<String>();
      EntityCursor<TFAHost> cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities();
      try
      {
         for (TFAHost h : cursor)
         {
            hosts.add(h.getHostname());
         }
      }
      finally
      {
         // Closing in finally releases the cursor even when reading a record fails.
         cursor.close();
      }
      return hosts;
   }

   public static void printAll(PrintWriter out)
   {
      for (String h : getHostsInTFA())
      {
         out.println(h);
      }
   }
}
