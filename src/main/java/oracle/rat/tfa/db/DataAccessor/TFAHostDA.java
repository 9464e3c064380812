package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAHost;

/** Data accessor for the stored TFAHost records of the given store. */
public class TFAHostDA
{
   public PrimaryIndex<String, TFAHost> pIdx;

   public TFAHostDA(EntityStore store)
   {
      pIdx = store.getPrimaryIndex(String.class, TFAHost.class);
   }
}
