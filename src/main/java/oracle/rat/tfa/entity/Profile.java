/*
 * Holds one persisted profile record. The constructor fills every field, there are no setters, and
 * the record is written through the Profile index that DbManager.getAllEntities returns.
 */
package oracle.rat.tfa.entity;

import java.io.Serializable;
import java.util.Date;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/** A debug-level profile that is set, keyed by profile name; timed unless the infinite-timeout flag is non-zero. */
@Entity
public class Profile implements Serializable
{
   private static final long serialVersionUID = 1L;

   /**
    * The profile name is the primary key, so storing a profile with an existing name replaces the
    * stored timeout and flag.
    */
   @PrimaryKey
   private String profileName;

   private Date timeout;
   private int infiniteTimeoutFlag;

   private Profile()
   {
   }

   public Profile(String profileName, Date timeout, int infiniteTimeoutFlag)
   {
      this.profileName = profileName;
      this.timeout = timeout;
      this.infiniteTimeoutFlag = infiniteTimeoutFlag;
   }

   public String getProfileName()
   {
      return profileName;
   }

   public Date getTimeout()
   {
      return timeout;
   }

   public int getInfiniteTimeoutFlag()
   {
      return infiniteTimeoutFlag;
   }

   public void store()
   {
      DbManager.getInstance().getAllEntities(Profile.class).put(this);
   }
}
