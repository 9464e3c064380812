/*
 * Holds one host's cookie string in the entity store, keyed by host name. The cookie is set after
 * construction, and persisting the record is left to the caller because the class has no store
 * method.
 */
package oracle.rat.tfa.entity;

import java.io.Serializable;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/** The cluster cookie of a host, keyed by host name. */
@Entity
public class TFACookie implements Serializable
{
   private static final long serialVersionUID = 1L;

   @PrimaryKey
   private String host;

   private String cookie;

   private TFACookie()
   {
   }

   public TFACookie(String host)
   {
      this.host = host;
   }

   public void setCookie(String cookie)
   {
      this.cookie = cookie;
   }

   public String getCookie()
   {
      return cookie;
   }
}
