package oracle.rat.tfa.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/** Upload results of the files of one collection, keyed by collection id. */
@Entity
public class TFACollectionUploadInfo implements Serializable
{
   private static final long serialVersionUID = 1L;

   @PrimaryKey
   private String collectionId;

   private ArrayList<CollectionUploadFile> collections = new ArrayList<CollectionUploadFile>();

   private TFACollectionUploadInfo()
   {
   }

   public TFACollectionUploadInfo(String collectionId, List<CollectionUploadFile> collections)
   {
      this.collectionId = collectionId;
      if (collections != null)
      {
         this.collections.addAll(collections);
      }
   }

   public String getCollectionID()
   {
      return collectionId;
   }

   /** The live list: callers add to it and put the record again. */
   public List<CollectionUploadFile> getCollections()
   {
      return collections;
   }
}
