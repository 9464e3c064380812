package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import oracle.rat.tfa.util.Properties;

/**
 * Receiver registration of a collector: the receiver host is the first line of
 * internal/receiver.txt.
 */
public class TFAReceiverManager
{
   public static boolean isReceiverRegistered()
   {
      File f = new File(Properties.internalDir + File.separator + "receiver.txt");
      if (!f.exists())
         return false;
      try (BufferedReader in = new BufferedReader(new FileReader(f)))
      {
         String line = in.readLine();
         return line != null && line.trim().length() > 0;
      }
      catch (Exception e)
      {
         return false;
      }
   }
}
