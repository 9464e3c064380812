package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.singletons.DbManager;

/** Data accessor for the stored Action records (the index is shared by all accessors). */
public class ActionDA
{
   public PrimaryIndex<String, Action> pIdx;

   public ActionDA()
   {
      pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, Action.class);
   }
}
