/*
 * Keeps one host's wallet password string in the entity store, keyed by host name. The password is
 * set after construction, and the class has no store method of its own.
 */
package oracle.rat.tfa.entity;

import java.io.Serializable;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/** The wallet password of a host, keyed by host name. */
@Entity
public class TFAWallet implements Serializable
{
   private static final long serialVersionUID = 1L;

   @PrimaryKey
   private String host;

   private String walletPass;

   private TFAWallet()
   {
   }

   public TFAWallet(String host)
   {
      this.host = host;
   }

   public void setWalletPass(String walletPass)
   {
      this.walletPass = walletPass;
   }

   public String getWalletPass()
   {
      return walletPass;
   }
}
