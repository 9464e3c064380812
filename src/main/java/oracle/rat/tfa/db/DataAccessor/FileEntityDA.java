package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.DbManager;

/** Data accessor for the stored FileEntity records, keyed by full path (the index is shared by all accessors). */
public class FileEntityDA
{
   public PrimaryIndex<String, FileEntity> pIdx;

   public FileEntityDA()
   {
      pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, FileEntity.class);
   }
}
