package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * The one ExaDom0 host registered with this node (registerExaDom0), kept as the first line of
 * internal/exadom0host.txt.
 */
public class ExaDom0RegistryManager
{
   private static File file()
   {
      return new File(Properties.internalDir + File.separator + "exadom0host.txt");
   }

   /** The registered host, or null when none is registered. */
   public static synchronized String getRegisteredExaDom0Host()
   {
      if (!file().exists())
         return null;
      try (BufferedReader in = new BufferedReader(new FileReader(file())))
      {
         String line = in.readLine();
         return (line == null || line.trim().length() == 0) ? null : line.trim();
      }
      catch (IOException e)
      {
         Output.printTrace("ExaDom0RegistryManager : cannot read " + file() + " : " + e.getMessage(), 1);
         return null;
      }
   }

   /** Registers the host, replacing any registered before. */
   public static synchronized void addReplaceExaDom0Host(String requesterHost)
   {
      try (FileWriter out = new FileWriter(file()))
      {
         out.write(requesterHost.trim() + "\n");
         LogFile.writeLog("ExaDom0 host registered : " + requesterHost.trim());
      }
      catch (IOException e)
      {
         Output.printTrace("ExaDom0RegistryManager : cannot write " + file() + " : " + e.getMessage(), 1);
      }
   }
}
