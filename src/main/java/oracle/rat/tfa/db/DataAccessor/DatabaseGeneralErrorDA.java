package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.singletons.DbManager;

/** Data accessor for the stored DatabaseGeneralError records (the index is shared by all accessors). */
public class DatabaseGeneralErrorDA
{
   public PrimaryIndex<String, DatabaseGeneralError> pIdx;

   public DatabaseGeneralErrorDA()
   {
      pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, DatabaseGeneralError.class);
   }
}
