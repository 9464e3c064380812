package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import sun.misc.Signal;

/**
 * OS signal handlers of the daemon. TERM, INT and ALRM write "stop" to the status file, which the
 * main loop polls, so the daemon shuts down in order.
 */
public class TFASignalHandler
{
   public static void install(String signal)
   {
      try
      {
         Signal.handle(new Signal(signal), sig -> handle(sig.getName()));
      }
      catch (Exception e)
      {
         Output.printTrace("TFASignalHandler : unable to install handler for SIG" + signal + " : " + e.getMessage(), 2);
      }
   }

   private static void handle(String name)
   {
      LogFile.writeLog("Received signal SIG" + name);
      try
      {
         File status = new File(Properties.statusFileName);
         File temp = new File(status.getPath() + ".tmp");
         try (FileWriter w = new FileWriter(temp))
         {
            w.write("stop\n");
         }
         Files.move(temp.toPath(), status.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      }
      catch (Exception e)
      {
         Output.print("TFASignalHandler : unable to write stop request : " + e.getMessage());
      }
   }
}
