package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.singletons.DbManager;

/** Data accessor for the stored InventoryRun records, keyed by hostname (the index is shared by all accessors). */
public class InventoryRunDA
{
   public PrimaryIndex<String, InventoryRun> pIdx;

   public InventoryRunDA()
   {
      pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, InventoryRun.class);
   }
}
