package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.util.Properties;

/** Directories, inventory and scanning on a home made from home_template. */
class InventoryJobsTest
{
   @TempDir
   Path tmp;

   private static String print(Consumer<PrintWriter> job)
   {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      job.accept(pw);
      pw.flush();
      return sw.toString();
   }

   private void newHome() throws IOException
   {
      Path home = tmp.resolve("home");
      Path template = Paths.get(System.getProperty("user.dir"), "home_template");
      try (Stream<Path> s = Files.walk(template))
      {
         for (Path p : (Iterable<Path>) s::iterator)
         {
            Path t = home.resolve(template.relativize(p).toString());
            if (Files.isDirectory(p))
               Files.createDirectories(t);
            else
               Files.copy(p, t);
         }
      }
      Properties.getInstance(home.toString());
   }

   private static void append(Path log, String... lines) throws IOException
   {
      Files.write(log, (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
   }

   private static String runInventory()
   {
      Action a = new Action("runinventory", "localhost", "test", "");
      a.store();
      new TFAInventoryManager(a).run();
      return a.getActionStatus();
   }

   @Test
   void directoriesInventoryAndScan() throws Exception
   {
      newHome();
      Path logs = Files.createDirectories(tmp.resolve("diag/trace"));
      Path log = logs.resolve("alert_orcl1.log");
      Files.write(log, "Mon Jan 08 10:00:00 2024\nStarting ORACLE instance (normal)\n".getBytes(StandardCharsets.UTF_8));

      // Directories: a missing one gets its error, a real one is added once.
      String missing = TFADirectoryManager.addDirectory(tmp.resolve("nothere").toString(), "", "", new ArrayList<String>(),
         new ArrayList<String>(), "", null, false, "root", "exclusions", false);
      assertTrue(missing.startsWith("FAILED. Directory does not exist"), missing);
      String added = TFADirectoryManager.addDirectory(logs.toString(), "orcl", "orcl1", Arrays.asList("RDBMS"),
         new ArrayList<String>(), "", null, false, "oracle", "exclusions", false);
      assertTrue(added.startsWith("SUCCESS"), added);
      assertTrue(TFADirectoryManager.addDirectory(logs.toString() + "/", "", "", null, null, "", null, false, "root", "", false)
         .startsWith("FAILED"));
      assertTrue(TFADirectoryManager.addDirectory("/usr", "", "", null, null, "", null, false, "root", "", false).startsWith("FAILED"));
      assertEquals("orcl", DirectoryMappings.getInstance().getDirectories().get(0).database);
      String dirs = print(TFADirectoryManager::dumpDirectories);
      assertTrue(dirs.contains(logs.toRealPath().toString()) && dirs.contains("components=rdbms"), dirs);
      assertTrue(TFADirectoryManager.modifyDirectoryPermission(logs.toString(), "private", null, false).startsWith("SUCCESS"));
      assertTrue(print(TFADirectoryManager::dumpDirectories).contains("private=true"));

      // Inventory: one FileEntity for the log, run and action COMPLETE, XML readable.
      assertEquals("COMPLETE", runInventory());
      assertEquals("COMPLETE", InventoryRun.getInventoryStatus());
      String inv = print(TFAInventoryManager::printInventory);
      String path = log.toRealPath().toString();
      assertTrue(inv.contains(path) && inv.contains("database=orcl instance=orcl1"), inv);
      assertTrue(print(InventoryRun::print).contains("status=COMPLETE"));
      assertTrue(print(out -> TFAInventoryManager.printInvFilesForMerge(out, "rdbms")).contains(path + "|rdbms|orcl|orcl1|"));
      assertEquals(path, new CreateFileEntitiesFromXml(Properties.inventoryXMLFile).getFileEntities().get(0).getFileName());
      assertEquals(1, Global.scanFileList.size());

      // Real-time scan: only lines appended after the inventory are reported.
      TFAScanningMainRT scanner = new TFAScanningMainRT(new String[] { Properties.tfaHome });
      scanner.start();
      try
      {
         append(log, LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME), "Starting ORACLE instance (normal)",
            "System parameters with non-default values:", "  processes                = 300",
            "Errors in file /x/orcl1_ora_1.trc  (incident=1): ORA-00600: internal error code, arguments: [1]");
         String events = "";
         for (int i = 0; i < 100 && !events.contains("ORA-00600"); i++)
         {
            Thread.sleep(200);
            events = print(out -> DatabaseGeneralError.printEvents(out, 86400));
         }
         assertTrue(events.contains("DatabaseGeneralError") && events.contains("ORA-00600"), events);
      }
      finally
      {
         scanner.stopRTScanner();
         scanner.join(10000);
      }
      assertFalse(scanner.isAlive());
      String startups = print(InstanceStartup::printAll);
      assertEquals(1, startups.split("\n").length, startups);
      assertTrue(print(out -> InstanceStartup.printEvents(out, 3600)).contains("Starting ORACLE instance"));
      assertTrue(print(DatabaseParameter::printAll).contains("processes = 300"));
      assertTrue(Global.criticalEvents != null && !Global.criticalEvents.isEmpty());

      // On-demand scan reads the whole file once: the old start appears, outside the last day.
      assertNull(TFAScanningMainRT.runODScan(new Action("runodscan", "localhost", "test", "")));
      assertNull(TFAScanningMainRT.runODScan(new Action("runodscan", "localhost", "test", "")));
      assertEquals(2, print(InstanceStartup::printAll).split("\n").length);
      assertEquals(1, print(out -> InstanceStartup.printEvents(out, 86400)).split("\n").length);

      // Removing the directory empties the next inventory.
      assertTrue(TFADirectoryManager.removeDirectory(logs.toString(), null, false).startsWith("SUCCESS"));
      assertTrue(TFADirectoryManager.removeDirectory(logs.toString(), null, false).startsWith("FAILED"));
      assertEquals("COMPLETE", runInventory());
      assertEquals("", print(TFAInventoryManager::printInventory));
   }
}
