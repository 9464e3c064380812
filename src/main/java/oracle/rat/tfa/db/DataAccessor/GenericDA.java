package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.singletons.DbManager;

/** Data accessor for the stored Generic records (the index is shared by all accessors). */
public class GenericDA
{
   public PrimaryIndex<String, Generic> pIdx;

   public GenericDA()
   {
      pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, Generic.class);
   }
}
