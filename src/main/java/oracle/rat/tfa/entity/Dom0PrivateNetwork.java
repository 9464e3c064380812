/*
 * Keeps dom0 private network IPs as stored entities keyed by the trimmed IP text. addIP and
 * removeIP report their outcome as "SUCCESS" or a "FAILED: ..." string instead of throwing.
 * printAll writes the stored IPs one per line, in the index's key order.
 */
package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.io.Serializable;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/** A private network IP of a dom0 this node talks to, keyed by the IP. */
@Entity
public class Dom0PrivateNetwork implements Serializable
{
   private static final long serialVersionUID = 1L;

   @PrimaryKey
   private String privateIP;

   private Dom0PrivateNetwork()
   {
   }

   public Dom0PrivateNetwork(String ip)
   {
      this.privateIP = ip.trim();
   }

   public String getPrivateIP()
   {
      return privateIP;
   }

   public void store()
   {
      index().put(this);
   }

   private static PrimaryIndex<String, Dom0PrivateNetwork> index()
   {
      return DbManager.getInstance().getAllEntities(Dom0PrivateNetwork.class);
   }

   /** Returns "SUCCESS" when the IP was added, else the reason. */
   public static String addIP(String ip)
   {
      if (ip == null || ip.trim().length() == 0)
      {
         return "FAILED: no IP given";
      }
      ip = ip.trim();
      // Checking first stops put from silently replacing an existing record, and lets the caller
      // be told about the duplicate.
      if (index().get(ip) != null)
      {
         return "FAILED: " + ip + " is already registered";
      }
      new Dom0PrivateNetwork(ip).store();
      return "SUCCESS";
   }

   /** Returns "SUCCESS" when the IP was removed, else the reason. */
   public static String removeIP(String ip)
   {
      if (ip == null || ip.trim().length() == 0)
      {
         return "FAILED: no IP given";
      }
      ip = ip.trim();
      // delete returns false when no record has this key, and that becomes the not-registered
      // message.
      if (!index().delete(ip))
      {
         return "FAILED: " + ip + " is not registered";
      }
      return "SUCCESS";
   }

   public static void printAll(PrintWriter out)
   {
      EntityCursor<Dom0PrivateNetwork> cursor = index().entities();
      try
      {
         for (Dom0PrivateNetwork d : cursor)
         {
            out.println(d.getPrivateIP());
         }
      }
      finally
      {
         // Closing in finally releases the cursor even when printing throws.
         cursor.close();
      }
   }
}
