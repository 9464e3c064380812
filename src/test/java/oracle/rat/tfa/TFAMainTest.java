package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * Starts the daemon on a temporary home made from home_template, checks the single-instance lock
 * and a checkTFAMain request, and stops it through the status file and through SIGTERM.
 */
public class TFAMainTest
{
   @Test
   public void startCheckAndStopThroughStatusFile() throws Exception
   {
      Path home = DaemonFixture.makeHome();
      Process daemon = DaemonFixture.startDaemon(home);
      try
      {
         String out = DaemonFixture.daemonOutput(home);
         assertTrue(out.contains("PID of TFAMain : " + daemon.pid()), out);

         String second = DaemonFixture.run(120, DaemonFixture.JAVA, "-cp", DaemonFixture.CP,
               "oracle.rat.tfa.TFAMain", home.toString());
         assertTrue(second.contains("Only one instance"), second);
         assertTrue(daemon.isAlive(), "the first daemon must keep running");

         // The root client uses the SSL port; another user needs keys made by the daemon.
         Assumptions.assumeTrue("root".equals(System.getProperty("user.name")), "CommandLine check needs root");
         String reply = "";
         long end = System.currentTimeMillis() + 60000;
         while (!hasLine(reply, "CheckOK") && System.currentTimeMillis() < end)
         {
            reply = DaemonFixture.command(home, "checkTFAMain:");
            if (!hasLine(reply, "CheckOK"))
               Thread.sleep(1000);
         }
         assertTrue(hasLine(reply, "CheckOK"), reply);

         DaemonFixture.stopDaemon(home, daemon);
         assertFalse(Files.exists(home.resolve("tfa.lock")), "the lock file is removed at exit");
      }
      finally
      {
         DaemonFixture.kill(home, daemon);
      }
      DaemonFixture.deleteHome(home);
   }

   @Test
   public void sigtermStopsTheDaemon() throws Exception
   {
      Path home = DaemonFixture.makeHome();
      Process daemon = DaemonFixture.startDaemon(home);
      try
      {
         DaemonFixture.terminateDaemon(home, daemon);
      }
      finally
      {
         DaemonFixture.kill(home, daemon);
      }
      DaemonFixture.deleteHome(home);
   }

   private static boolean hasLine(String text, String line)
   {
      for (String l : text.split("\\R"))
         if (l.trim().equals(line))
            return true;
      return false;
   }
}
