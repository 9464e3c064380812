/*
 * Holds one persisted schedule row of the utility. The constructor fills every field and there are
 * no setters, so recording a new run or purge time means building a new object with the same key.
 */
package oracle.rat.tfa.entity;

import java.io.Serializable;
import java.util.Date;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * One stored row of the utility schedule: a command or profile, its run and purge time categories,
 * and when it last ran and was last purged. Key = type:categoryId:commandId.
 */
@Entity
public class TFADbUtlSchedule implements Serializable
{
   private static final long serialVersionUID = 1L;

   @PrimaryKey
   private String key;

   private String type;
   private String categoryId;
   private String commandId;
   /**
    * The run and purge time categories are kept as plain text and are not interpreted in this
    * class.
    */
   private String timeCategory;
   private String purgeTimeCategory;
   private Date lastRun;
   private Date lastPurge;

   private TFADbUtlSchedule()
   {
   }

   public TFADbUtlSchedule(String type, String categoryId, String commandId, String timeCategory,
      String purgeTimeCategory, Date lastRun, Date lastPurge)
   {
      // The key joins the three ids with colons: type "cmd", category "5" and command "12" give
      // "cmd:5:12". A null id appears in the key as the text null.
      this.key = type + ":" + categoryId + ":" + commandId;
      this.type = type;
      this.categoryId = categoryId;
      this.commandId = commandId;
      this.timeCategory = timeCategory;
      this.purgeTimeCategory = purgeTimeCategory;
      this.lastRun = lastRun;
      this.lastPurge = lastPurge;
   }

   public String getKey()
   {
      return key;
   }

   public String getType()
   {
      return type;
   }

   public String getCategoryId()
   {
      return categoryId;
   }

   public String getCommandId()
   {
      return commandId;
   }

   public String getTimeCategory()
   {
      return timeCategory;
   }

   public String getPurgeTimeCategory()
   {
      return purgeTimeCategory;
   }

   public Date getLastRun()
   {
      return lastRun;
   }

   public Date getLastPurge()
   {
      return lastPurge;
   }
}
