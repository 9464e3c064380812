package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFACollectionUploadInfo;
import oracle.rat.tfa.singletons.DbManager;

/** Data accessor for the stored TFACollectionUploadInfo records (the index is shared by all accessors). */
public class TFACollectionUploadInfoDA
{
   public PrimaryIndex<String, TFACollectionUploadInfo> pIdx;

   public TFACollectionUploadInfoDA()
   {
      pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFACollectionUploadInfo.class);
   }
}
