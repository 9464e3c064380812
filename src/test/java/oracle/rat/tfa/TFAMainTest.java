package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * Starts the daemon on a temporary home made from home_template: start lines and pid file, the
 * single-instance lock, checkTFAMain, a stored runinventory action run by ActionHandler, and the stop
 * through the status file (every thread TFAMain started ends, so the JVM exits) and through SIGTERM.
 */
public class TFAMainTest
{
   /** Threads TFAMain starts on a plain host with the template's config.properties. */
   private static final String[] THREADS = { "ConnectionAcceptor", "NonRootConnectionAcceptor", "TFAMonitor",
         "ActionHandler", "RepositoryChecker", "PeriodicChecker", "AddNodesThread", "TFAScanningMainRT",
         "TFAPurgeManager", "TFALogMonitorThread", "TFAIndexPurgeThread", "TFAMasterNodePollingThread",
         "TFADbUtlThread", "TFAPluginMonitor", "TFADbUtlScoreThread", "TFADbUtlPurgeThread" };

   @Test
   public void startRunActionAndStopThroughStatusFile() throws Exception
   {
      Path home = DaemonFixture.makeHome();
      Process daemon = DaemonFixture.startDaemon(home);
      try
      {
         assertEquals(String.valueOf(daemon.pid()), Files.readString(home.resolve("internal/.pidfile")).trim());

         String second = DaemonFixture.run(120, DaemonFixture.JAVA, "-cp", DaemonFixture.CP,
               "oracle.rat.tfa.TFAMain", home.toString());
         assertTrue(second.contains("Only one instance of TFA can run!"), second);
         assertTrue(daemon.isAlive(), "the first daemon must keep running");

         String threads = "";
         for (long end = System.currentTimeMillis() + 90000; !threads.contains("\"TFADbUtlPurgeThread\"")
               && System.currentTimeMillis() < end; Thread.sleep(1000))
            threads = DaemonFixture.run(30, Paths.get(System.getProperty("java.home"), "bin", "jcmd").toString(),
                  String.valueOf(daemon.pid()), "Thread.print");
         for (String t : THREADS)
            assertTrue(threads.contains("\"" + t + "\""), t + " not running:\n" + threads);
         String out = DaemonFixture.daemonOutput(home);
         assertTrue(out.contains("PID of TFAMain : " + daemon.pid()) && out.contains("Starting the TFAMonitor thread..."), out);

         // The root client uses the SSL port; another user needs keys made by the daemon.
         Assumptions.assumeTrue("root".equals(System.getProperty("user.name")), "CommandLine needs root");
         String check = DaemonFixture.command(home, "checkTFAMain:");
         assertTrue(hasLine(check, "CheckOK"), check);

         assertTrue(hasLine(DaemonFixture.request(home, "runinventory:"), "SUCCESS"));
         String done = "(?s).*\\| runinventory \\| [^|]+ \\| tfactl \\| COMPLETE \\|.*", actions = "";
         for (long end = System.currentTimeMillis() + 60000; !actions.matches(done) && System.currentTimeMillis() < end; Thread.sleep(1000))
            actions = DaemonFixture.request(home, "printactions:");
         assertTrue(actions.matches(done), actions);

         // awaitStopped asserts the status "stopped" and the end of the JVM, which waits for every non-daemon thread.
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
         assertEquals("stopped", DaemonFixture.status(home));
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
