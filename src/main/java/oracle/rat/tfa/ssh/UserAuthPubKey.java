package oracle.rat.tfa.ssh;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Compares two OpenSSH public key files: the stored key of a user and the key lines a client sent.
 */
public class UserAuthPubKey
{
   public UserAuthPubKey()
   {
   }

   /** True when both files hold the same key (type and key data of the first key line; comments are not compared). */
   public static boolean sameKeyPairPub(String storedPubKeyPath, String receivedPubKeyPath)
   {
      String a = keyOf(storedPubKeyPath);
      return a != null && a.equals(keyOf(receivedPubKeyPath));
   }

   private static String keyOf(String path)
   {
      try
      {
         for (String line : Files.readAllLines(Paths.get(path)))
         {
            String[] t = line.trim().split("\\s+");
            if (t.length >= 2 && t[0].startsWith("ssh-"))
            {
               return t[0] + " " + t[1];
            }
         }
      }
      catch (Exception e)
      {
         // unreadable file: no key
      }
      return null;
   }
}
