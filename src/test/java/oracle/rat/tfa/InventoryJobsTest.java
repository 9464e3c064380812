/*
 * Runs the inventory and the real-time scanner in this JVM on a copied home, then checks what
 * reaches the shared Global.criticalEvents queue. An empty alert log is registered and inventoried
 * synchronously. The scanner thread is started, one critical and one non-critical error are
 * appended, and the test polls until the queue holds an event for the file. After the scanner
 * stops, an on-demand scan of the whole file must leave that count at one.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.util.Properties;

/** The scanner's hand-off of critical events to the automatic collection (the commands are in InventoryEventCommandsTest). */
class InventoryJobsTest
{
   @TempDir
   Path tmp;

   @Test
   void criticalEventsReachTheCollectionOnce() throws Exception
   {
      // Properties must point at the copied home before the directory and inventory managers are
      // used.
      Properties.getInstance(DaemonFixture.copyTemplate(tmp.resolve("home")).toString());
      Path log = Files.createDirectories(tmp.resolve("diag")).resolve("alert_orcl1.log");
      // Empty so the inventory holds the file before any event is written. The scanner then sees
      // only the appended lines.
      Files.write(log, "".getBytes());
      TFADirectoryManager.addDirectory(log.getParent().toString(), "orcl", "orcl1", Arrays.asList("rdbms"),
         new ArrayList<String>(), "", null, false, "root", "exclusions", false);
      Action inv = new Action("runinventory", "localhost", "test", "");
      inv.store();
      // Runs on this thread, so the status is final when run returns.
      new TFAInventoryManager(inv).run();
      assertEquals("COMPLETE", inv.getActionStatus());

      TFAScanningMainRT scanner = new TFAScanningMainRT(new String[] { Properties.tfaHome });
      scanner.start();
      try
      {
         Files.write(log, String.join("\n", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
            "Errors in file /x/orcl1_ora_1.trc  (incident=1): ORA-00600: internal error code, arguments: [1]",
            "ORA-01555: snapshot too old", "").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
         // Polls for at most 100 × 200 ms, that is 20 s.
         for (int i = 0; i < 100 && queued(log) == 0; i++)
            Thread.sleep(200);
      }
      finally
      {
         // Stopped in finally so the thread ends even when the write or the wait fails. join is
         // bounded to 10 s and isAlive checks that the thread stopped.
         scanner.stopRTScanner();
         scanner.join(10000);
      }
      assertFalse(scanner.isAlive());
      assertEquals(1, queued(log), "ORA-01555 is not critical");
      assertEquals("ORA-00600", Global.criticalEvents.stream().filter(e -> e.getFileName().equals(log.toString())).findFirst().get().getEventName());
      // a rescan of the whole file finds the same event and does not queue it again
      assertNull(TFAScanningMainRT.runODScan(new Action("runodscan", "localhost", "test", "")));
      assertEquals(1, queued(log));
   }

   /** Events of this file in the shared queue (other tests of the JVM may have queued theirs). */
   private static long queued(Path log)
   {
      // The queue may not exist yet when nothing has been queued in this JVM.
      return Global.criticalEvents == null ? 0 : Global.criticalEvents.stream().filter(e -> e.getFileName().equals(log.toString())).count();
   }
}
