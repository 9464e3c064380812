package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.ssh.KeyGen;
import oracle.rat.tfa.ssh.UserAuthPubKey;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.Properties;

/**
 * Access jobs without a daemon: the two EncryptionUtil pairs as the non-root handshake uses them,
 * the passwords of the home template, and TFAAccessManager's user commands and keys on a home copy.
 */
public class AccessJobsTest
{
   @TempDir
   Path tmp;

   @Test
   void symmetricPairAndTemplatePasswords() throws Exception
   {
      String c = EncryptionUtil.encrypt("some-password");
      assertTrue(c.matches("[0-9A-F]+"), c);
      assertEquals("some-password", EncryptionUtil.decrypt(c));
      java.util.Properties ssl = new java.util.Properties();
      try (FileInputStream in = new FileInputStream(template().resolve("internal/ssl.properties").toFile()))
      {
         ssl.load(in);
      }
      String pass = EncryptionUtil.decrypt(ssl.getProperty("serverKeyStorePass"));
      assertFalse(pass.isEmpty());
      for (String k : new String[] { "serverTrustStorePass", "clientKeyStorePass", "clientTrustStorePass" })
      {
         assertEquals(pass, EncryptionUtil.decrypt(ssl.getProperty(k)), k);
      }
   }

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

   @Test
   void userCommandsAndKeys() throws Exception
   {
      Path home = tmp.resolve("home");
      try (Stream<Path> s = Files.walk(template()))
      {
         for (Path p : (Iterable<Path>) s::iterator)
         {
            Files.copy(p, home.resolve(template().relativize(p).toString()));
         }
      }
      Properties.tfaHome = home.toString();
      Properties.internalDir = home.resolve("internal").toString();

      String u = "tfaaccessuser";
      assertFalse(TFAAccessManager.checkUserAccess(u));
      assertTrue(TFAAccessManager.addTFAUser(u, "USER", false));
      assertFalse(TFAAccessManager.addTFAUser(u, "USER", false));
      assertFalse(TFAAccessManager.addTFAUser("../x", "USER", false));
      assertTrue(TFAAccessManager.checkUserAccess(u));
      assertTrue(TFAAccessManager.addTFAUser("tfaother", "USER", true));

      TFAAccessManager.createKeysForUser();
      Path priv = home.resolve("internal/.root/" + u + "_mykey.rsa");
      Path userPub = home.resolve("." + u + "/" + u + "_mykey.rsa.pub");
      assertTrue(Files.exists(priv) && Files.exists(userPub));
      String line = Files.readAllLines(userPub).get(0);
      assertTrue(line.endsWith(" " + u));
      assertEquals(line, EncryptionUtil.decrypt(EncryptionUtil.encrypt(line, userPub.toString()), priv.toString()));

      assertTrue(TFAAccessManager.blockTFAUser(u));
      assertFalse(TFAAccessManager.checkUserAccess(u));
      StringWriter sw = new StringWriter();
      TFAAccessManager.listTFAUsers(new PrintWriter(sw, true));
      assertTrue(sw.toString().matches("(?s).*" + u + "\\s+USER\\s+false\\s+BLOCKED.*"), sw.toString());
      assertTrue(TFAAccessManager.unblockTFAUser(u));
      assertTrue(TFAAccessManager.checkUserAccess(u));
      assertFalse(TFAAccessManager.blockTFAUser("nosuchuser"));

      assertTrue(TFAAccessManager.removeTFAUser(u));
      assertFalse(TFAAccessManager.checkUserAccess(u));
      assertFalse(TFAAccessManager.removeTFAUser(u));
      assertTrue(TFAAccessManager.checkUserAccess("tfaother"));
      assertTrue(TFAAccessManager.removeAllTFAUsers());
      assertFalse(TFAAccessManager.checkUserAccess("tfaother"));
   }

   private static Path template()
   {
      return Paths.get(System.getProperty("basedir", "."), "home_template");
   }
}
