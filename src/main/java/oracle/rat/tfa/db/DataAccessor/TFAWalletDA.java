package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAWallet;
import oracle.rat.tfa.singletons.DbManager;

/** Data accessor for the stored TFAWallet records (the index is shared by all accessors). */
public class TFAWalletDA
{
   public PrimaryIndex<String, TFAWallet> pIdx;

   public TFAWalletDA()
   {
      pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAWallet.class);
   }
}
