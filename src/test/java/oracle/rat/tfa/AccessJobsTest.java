package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.ssh.KeyGen;
import oracle.rat.tfa.ssh.UserAuthPubKey;
import oracle.rat.tfa.util.EncryptionUtil;

/**
 * The RSA pair of the non-root handshake without a daemon: a key line longer than one RSA block goes
 * out as one line and back, and a wrong key neither matches nor decrypts (UserAccessJobsTest runs the rest).
 */
public class AccessJobsTest
{
   @TempDir
   Path tmp;

   @Test
   void rsaPairAsInHandshake() throws Exception
   {
      String priv = tmp.resolve("u_mykey.rsa").toString();
      KeyGen.generateKeyFiles("rsa", priv, "u");
      String line = Files.readAllLines(Paths.get(priv + ".pub")).get(0);
      assertTrue(line.startsWith("ssh-rsa ") && line.endsWith(" u"));
      assertTrue(line.length() > 245, "key line is longer than one RSA block");
      String enc = EncryptionUtil.encrypt(line, priv + ".pub");
      assertFalse(enc.contains("\n"));
      String dec = EncryptionUtil.decrypt(enc, priv);
      assertEquals(line, dec);
      Path received = tmp.resolve("received.pub");
      Files.write(received, (dec + "\n").getBytes());
      assertTrue(UserAuthPubKey.sameKeyPairPub(priv + ".pub", received.toString()));
      String other = tmp.resolve("v_mykey.rsa").toString();
      KeyGen.generateKeyFiles("rsa", other, "v");
      assertFalse(UserAuthPubKey.sameKeyPairPub(other + ".pub", received.toString()));
      assertThrows(Exception.class, () -> EncryptionUtil.decrypt(enc, other));
   }
}
