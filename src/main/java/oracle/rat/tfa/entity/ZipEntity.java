/*
 * Records where a collection zip lives so it can be found again by uuid. The constructor fills
 * every field, store puts the record into the ZipEntity index from DbManager, and getZipForUUID
 * reads it back by primary key.
 */
package oracle.rat.tfa.entity;

import java.io.Serializable;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/** A collection zip on some node: keyed by a uuid, with its host, short and full file name. */
@Entity
public class ZipEntity implements Serializable
{
   private static final long serialVersionUID = 1L;

   @PrimaryKey
   private String uuid;

   private String hostname;
   private String fileNameShort;
   private String fileNameFull;
   /**
    * The collection the zip belongs to is kept beside the file names, but no lookup by collection
    * is defined here.
    */
   private String collectionId;

   private ZipEntity()
   {
   }

   public ZipEntity(String uuid, String hostname, String fileNameShort, String fileNameFull, String collectionId)
   {
      this.uuid = uuid;
      this.hostname = hostname;
      this.fileNameShort = fileNameShort;
      this.fileNameFull = fileNameFull;
      this.collectionId = collectionId;
   }

   public static ZipEntity getZipForUUID(String uuid)
   {
      // Returns null when no zip is stored under the uuid.
      return DbManager.getInstance().getAllEntities(ZipEntity.class).get(uuid);
   }

   public String getUuid()
   {
      return uuid;
   }

   public String getHostname()
   {
      return hostname;
   }

   public String getFileNameShort()
   {
      return fileNameShort;
   }

   public String getFileNameFull()
   {
      return fileNameFull;
   }

   public String getCollectionId()
   {
      return collectionId;
   }

   public void store()
   {
      DbManager.getInstance().getAllEntities(ZipEntity.class).put(this);
   }
}
