package oracle.rat.tfa.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption helpers: a symmetric pair (AES with a built-in key, upper-case hex text) for the
 * keystore passwords in internal/ssl.properties, and an RSA pair for the non-root handshake
 * (public key in OpenSSH one-line format, private key as written by ssh.KeyGen, PKCS#8 PEM).
 */
public class EncryptionUtil
{
   private static final byte[] KEY = {
      (byte) 0x7f, (byte) 0x85, (byte) 0xd6, (byte) 0x83, (byte) 0xdc, (byte) 0x22, (byte) 0xd4, (byte) 0xfa,
      (byte) 0x1e, (byte) 0xf5, (byte) 0xb2, (byte) 0x04, (byte) 0x3b, (byte) 0x37, (byte) 0x26, (byte) 0x94 };

   /** RSA blocks of one line are base64 encoded and joined with this separator. */
   private static final String SEP = ":";

   public static String encrypt(String plain) throws Exception
   {
      Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
      c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
      byte[] b = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte x : b)
      {
         sb.append(String.format("%02X", x));
      }
      return sb.toString();
   }

   public static String decrypt(String cipher) throws Exception
   {
      String hex = cipher.trim();
      byte[] b = new byte[hex.length() / 2];
      for (int i = 0; i < b.length; i++)
      {
         b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      }
      Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
      return new String(c.doFinal(b), StandardCharsets.UTF_8);
   }

   /** Encrypts one line with the RSA public key of an OpenSSH public key file; result is one line. */
   public static String encrypt(String line, String publicKeyFile) throws Exception
   {
      Key key = readPublicKey(publicKeyFile);
      Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      c.init(Cipher.ENCRYPT_MODE, key);
      int max = (((RSAKey) key).getModulus().bitLength() + 7) / 8 - 11;
      byte[] b = line.getBytes(StandardCharsets.UTF_8);
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < b.length || i == 0; i += max)
      {
         if (i > 0)
         {
            sb.append(SEP);
         }
         sb.append(Base64.getEncoder().encodeToString(c.doFinal(b, i, Math.min(max, b.length - i))));
      }
      return sb.toString();
   }

   /** Decrypts a line made by encrypt(line, publicKeyFile) with the matching private key file. */
   public static String decrypt(String cipher, String privateKeyFile) throws Exception
   {
      String pem = new String(Files.readAllBytes(Paths.get(privateKeyFile)), StandardCharsets.US_ASCII);
      pem = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
      Key key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
      Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      c.init(Cipher.DECRYPT_MODE, key);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (String part : cipher.trim().split(SEP))
      {
         out.write(c.doFinal(Base64.getDecoder().decode(part)));
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
   }

   /** Reads the first line "ssh-rsa <base64> comment" of an OpenSSH public key file. */
   private static Key readPublicKey(String publicKeyFile) throws Exception
   {
      String first = Files.readAllLines(Paths.get(publicKeyFile)).get(0).trim();
      ByteBuffer buf = ByteBuffer.wrap(Base64.getDecoder().decode(first.split("\\s+")[1]));
      byte[] type = new byte[buf.getInt()];
      buf.get(type);
      if (!"ssh-rsa".equals(new String(type, StandardCharsets.US_ASCII)))
      {
         throw new IllegalArgumentException("Not an ssh-rsa key : " + publicKeyFile);
      }
      byte[] e = new byte[buf.getInt()];
      buf.get(e);
      byte[] n = new byte[buf.getInt()];
      buf.get(n);
      return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, n), new BigInteger(1, e)));
   }
}
