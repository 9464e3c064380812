package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.singletons.DbManager;

/** Data accessor for the stored TFACookie records (the index is shared by all accessors). */
public class TFACookieDA
{
   public PrimaryIndex<String, TFACookie> pIdx;

   public TFACookieDA()
   {
      pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFACookie.class);
   }
}
