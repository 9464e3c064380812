package oracle.rat.tfa;

/**
 * A monitored resource (server_disk, db_instance, ...): the schedule row that collects it, its
 * collection interval and its purge interval in seconds.
 */
public class TFADbUtlResourceList
{
   private String pType;
   private String categoryId;
   private String commandId;
   private int seconds;
   private int purgeSeconds;

   public TFADbUtlResourceList(String pType, String categoryId, String commandId, int seconds, int purgeSeconds)
   {
      this.pType = pType;
      this.categoryId = categoryId;
      this.commandId = commandId;
      this.seconds = seconds;
      this.purgeSeconds = purgeSeconds;
   }

   public String getPType()
   {
      return pType;
   }

   public String getCategoryId()
   {
      return categoryId;
   }

   public String getCommandId()
   {
      return commandId;
   }

   public int getSeconds()
   {
      return seconds;
   }

   public int getPurgeSeconds()
   {
      return purgeSeconds;
   }
}
