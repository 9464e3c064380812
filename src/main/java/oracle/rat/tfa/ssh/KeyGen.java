package oracle.rat.tfa.ssh;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

/**
 * Makes an RSA key pair: the private key as PKCS#8 PEM in the given file, the public key as one
 * OpenSSH line "ssh-rsa <base64> <comment>" in the same file name plus ".pub".
 */
public class KeyGen
{
   public KeyGen()
   {
   }

   public static void generateKeyFiles(String type, String privateKeyPath, String comment)
   {
      if (!"rsa".equalsIgnoreCase(type))
      {
         throw new IllegalArgumentException("Unsupported key type : " + type);
      }
      try
      {
         KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
         gen.initialize(2048);
         KeyPair kp = gen.generateKeyPair();
         String pem = "-----BEGIN PRIVATE KEY-----\n"
            + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(kp.getPrivate().getEncoded())
            + "\n-----END PRIVATE KEY-----\n";
         Files.write(Paths.get(privateKeyPath), pem.getBytes(StandardCharsets.US_ASCII));
         RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
         ByteArrayOutputStream blob = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(blob);
         byte[][] parts = { "ssh-rsa".getBytes(StandardCharsets.US_ASCII), pub.getPublicExponent().toByteArray(),
            pub.getModulus().toByteArray() };
         for (byte[] p : parts)
         {
            out.writeInt(p.length);
            out.write(p);
         }
         String line = "ssh-rsa " + Base64.getEncoder().encodeToString(blob.toByteArray()) + " " + comment + "\n";
         Files.write(Paths.get(privateKeyPath + ".pub"), line.getBytes(StandardCharsets.US_ASCII));
      }
      catch (IOException e)
      {
         throw new UncheckedIOException(e);
      }
      catch (NoSuchAlgorithmException e)
      {
         throw new IllegalStateException(e);
      }
   }
}
