/*
 * Sends commands as the root client to one daemon that is started once for the class, and compares
 * the text of the replies. The tests run in @Order and build on one another: the trace directory
 * added in the first test is inventoried, scanned for events and scanned on demand, and the last
 * test removes it and empties the inventory. Asynchronous jobs such as the inventory run, the
 * collection and the real-time scan are awaited by polling their print command. The test settings
 * are read straight from internal/config.properties.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.zip.ZipFile;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import oracle.rat.tfa.util.SocketManager;

/**
 * Directories, inventory, real-time and on-demand scan and the event commands, sent by the root
 * client to one running daemon. The sample alert log lies under target/ (adddirectory refuses /tmp).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InventoryEventCommandsTest
{
   /**
    * Shared by all ordered tests. data is the temporary tree, trace the directory registered with
    * the daemon, and log the alert log inside it.
    */
   static Path home, data, trace, log;
   static Process daemon;
   static String me;

   @BeforeAll
   static void start() throws Exception
   {
      home = DaemonFixture.makeHome();
      me = DaemonFixture.hostname();
      // adddirectory refuses system directories such as /tmp and /root, where a checkout may lie
      Path opt = Paths.get("/opt");
      // /opt when it is writable, otherwise target under the basedir system property, or under the
      // current directory when that property is not set.
      Path target = Files.isWritable(opt) ? opt : Files.createDirectories(Paths.get(System.getProperty("basedir", "."), "target"));
      // toRealPath resolves symbolic links, so trace, log and the subdirectories are in resolved
      // form wherever they appear in the expected replies.
      data = Files.createTempDirectory(target.toRealPath(), "tfa_diag");
      trace = Files.createDirectories(data.resolve("trace"));
      log = trace.resolve("alert_orcl1.log");
      // The one startup stamped 2024-01-08 10:00 is written before the daemon starts. The
      // on-demand scan in Order 5 is expected to find it.
      Files.write(log, "Mon Jan 08 10:00:00 2024\nStarting ORACLE instance (normal)\n".getBytes(StandardCharsets.UTF_8));
      daemon = DaemonFixture.startDaemon(home);
   }

   @AfterAll
   static void stop() throws Exception
   {
      // The finally part kills the process even when the orderly stop throws, and removes both
      // temporary trees in every case.
      try
      {
         if (daemon != null)
            DaemonFixture.stopDaemon(home, daemon);
      }
      finally
      {
         if (daemon != null)
            DaemonFixture.kill(home, daemon);
         DaemonFixture.deleteHome(home);
         DaemonFixture.deleteHome(data);
      }
   }

   static String req(String request) throws Exception
   {
      return DaemonFixture.request(home, request);
   }

   /** Repeats the request until its reply contains want (at most 30 s); returns the last reply. */
   static String await(String request, String want) throws Exception
   {
      String reply = req(request);
      // 60 retries of 500 ms each. The first request is sent at once, and the assertion message
      // shows the request with its last reply.
      for (int i = 0; i < 60 && !reply.contains(want); i++)
      {
         Thread.sleep(500);
         reply = req(request);
      }
      assertTrue(reply.contains(want), request + " -> " + reply);
      return reply;
   }

   static String config(String key) throws Exception
   {
      // Loaded anew on each call, so a value changed by setconfig is seen once the daemon has
      // written the file.
      java.util.Properties p = new java.util.Properties();
      try (FileInputStream in = new FileInputStream(home.resolve("internal/config.properties").toFile()))
      {
         p.load(in);
      }
      return p.getProperty(key);
   }

   @Test
   @Order(1)
   void adddirectory() throws Exception
   {
      assertEquals("FAILED. Directory does not exist.", req("adddirectory:" + data.resolve("nothere")));
      // /usr/lib exists but is refused as a system directory, so nothing is added.
      assertEquals("No directories were added to TFA\nFAILED", req("adddirectory:/usr/lib"));
      // A refusal also ends the connection, so a reader waiting for its end gets it
      SSLSocket s = SocketManager.getSecureSocketConnection("127.0.0.1", Integer.parseInt(DaemonFixture.port(home)),
            home.resolve("client.jks").toString(), DaemonFixture.STORE_PASS);
      try (s)
      {
         s.setSoTimeout(20000);
         new PrintWriter(s.getOutputStream(), true).println(me + ":adddirectory:" + data.resolve("nothere"));
         assertEquals("FAILED. Directory does not exist.\n", new String(s.getInputStream().readAllBytes()));
      }
      assertEquals("SUCCESS. Directory " + trace + " added",
            req("adddirectory:" + trace + ":-d orcl:-i orcl1:-r rdbms%alert,crs:-private:-owner oracle:-node " + me));
      // The trailing slash still matches the stored path, so this is a duplicate.
      assertEquals("FAILED. Directory " + trace + " is already in the list", req("adddirectory:" + trace + "/"));
      assertEquals(trace + " : components=rdbms,crs subcomponents=rdbms%alert database=orcl instance=orcl1 private=true"
            + " owner=oracle policy=exclusions collectall=false\nDONE", req("printdirectories:"));
      // ORCL matches the stored orcl, so the database lookup ignores case.
      assertEquals("DB EXISTS\nDONE", req("checkdbexistance:ORCL"));
      assertEquals("DB DOES NOT EXIST\nDONE", req("checkdbexistance:nodb"));
      // RDBMS gives the subcomponent alert registered above. crs has none, so only DONE comes
      // back.
      assertEquals("alert\nDONE", req("getsubcompvalues:RDBMS"));
      assertEquals("DONE", req("getsubcompvalues:crs"));
   }

   @Test
   @Order(2)
   void subdirectoriesAndPermissions() throws Exception
   {
      Path sub1 = Files.createDirectories(trace.resolve("sub1")), sub2 = Files.createDirectories(trace.resolve("sub2"));
      assertTrue(req("adddirectory:" + sub1 + ":-noexclusions").startsWith("SUCCESS"));
      assertTrue(req("adddirectory:" + sub2 + ":-collectall").startsWith("SUCCESS"));
      assertTrue(req("printdirectories:local").contains(sub2 + " : components= database= instance= private=false owner=root"
            + " policy=collectall collectall=true"));
      assertEquals("SUCCESS. Permission set to public for 3 directories", req("modifydirectorypermission:" + trace + ":public:grid:1"));
      assertTrue(req("modifydirectorypermission:" + trace + ":bogus").startsWith("FAILED. Invalid permission bogus"));
      assertTrue(req("printdirectories:").contains(sub1 + " : components= database= instance= private=false owner=grid policy=noexclusions"));
      assertEquals("SUCCESS", req("checkdirectory:" + trace));
      assertEquals("SUCCESS", req("donecheckingdirectory:" + trace));
      // Both subdirectories are removed while trace stays registered for the inventory in Order 3.
      assertEquals("Removed " + sub1 + "\nRemoved " + sub2 + "\nDONE", req("removesubdirectories:" + trace));
      assertEquals("FAILED. Directory " + sub1 + " is not in the list", req("removedirectory:" + sub1 + ":local"));
      // Deleted from disk as well, so the next inventory counts only the alert log (files=1).
      Files.delete(sub1);
      Files.delete(sub2);
   }

   @Test
   @Order(3)
   void runinventory() throws Exception
   {
      // The inventory runs asynchronously: SUCCESS only means it started, and its completion is
      // polled below.
      assertEquals("SUCCESS", req("runinventory:"));
      await("printinvrunstat:", "Inventory run on " + me + " : status=COMPLETE");
      assertTrue(req("printinvrunstat:").contains("files=1\n"));
      String inv = req("printinventory:");
      // size=59 is the log written in start(): 25 bytes for the date line plus 34 for the startup
      // line, newlines included.
      assertTrue(inv.startsWith(me + " : " + log + " : component=rdbms,crs database=orcl instance=orcl1 size=59 analyzed=")
            && inv.endsWith("\nDONE"), inv);
      assertEquals(inv, req("printinventory:local"));
      // The merge form separates path, components, database and instance with "|". A component
      // with no matching files gives only DONE.
      assertTrue(req("printinventorymerge:crs").startsWith(log + "|rdbms,crs|orcl|orcl1|"));
      assertEquals("DONE", req("printinventorymerge:nodb"));
      // the requested and the stored components are both comma lists
      assertEquals("SUCCESS", req("startdiagcollection: -since 1h -node local -tag comps -asm,crs -logid 3:3" + me));
      await("printcollections:", "!COMPLETE!");
      try (ZipFile z = new ZipFile(home.resolve("repository/comps/" + me + ".comps.zip").toFile()))
      {
         assertNotNull(z.getEntry(me + log));
      }
      assertEquals(home.resolve("output/inventory") + "!\nDONE", req("getInventoryLocation:" + me));
      // "all" adds the cells of internal/cellnames.txt from their inventory_<cell>.xml
      Files.writeString(home.resolve("internal/cellnames.txt"), "cell1\n");
      // The copy makes cell1's inventory identical to this host's, so the "all" listing repeats
      // the log under cell1.
      Files.copy(home.resolve("output/inventory/inventory.xml"), home.resolve("output/inventory/inventory_cell1.xml"));
      assertTrue(req("printinventory:all").contains("\ncell1 : " + log + " : component=rdbms,crs database=orcl instance=orcl1 size=59"));
      // The replies are not checked: the stored values are read back from config.properties
      // instead.
      req("setconfig:fileCountInventorySwitch=5000");
      req("setconfig:inventoryThreadPoolSize=2");
      assertEquals("5000", config("fileCountInventorySwitch"));
      assertEquals("2", config("inventoryThreadPoolSize"));
   }

   @Test
   @Order(4)
   void rtscanEvents() throws Exception
   {
      assertEquals("true", config("rtscan"), "the template starts the real-time scanner");
      // stamped 5 h ago: within printevents' default day, too old to start an automatic collection
      String then = LocalDateTime.now().minusHours(5).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
      // Appends three blocks, each led by a timestamp: one stamped 2024 with ORA-01555, one
      // stamped five hours ago with the eight event lines listed in jobs, and one stamped now with
      // ORA-04031.
      Files.write(log, String.join("\n", "2024-01-08T10:00:00.000+00:00", "ORA-01555: snapshot too old", then,
            "Starting ORACLE instance (normal)", "System parameters with non-default values:", "  processes                = 300",
            "Errors in file /x/orcl1_ora_1.trc  (incident=1): ORA-00600: internal error code",
            "Incident details in: /x/incdir_1/orcl1_ora_1_i1.trc", "Reconfiguration started (old inc 2, new inc 4)",
            "CRS-1625: Node node2 is being evicted", "Checkpoint not complete", "Shutting down instance (immediate)",
            LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME), "ORA-04031: unable to allocate 32 bytes", "")
            .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
      // The shutdown is the last event of the five-hour block, so its arrival shows the scanner
      // has reached it.
      String events = await("printevents:", "InstanceShutdown");
      // the recent ORA-04031 starts TrimZipHandler, which waits minTimeForAutoDiagCollection (300 s): stop() ends it
      assertTrue(Files.readString(home.resolve("log/tfa.log")).contains("starting TrimzipHandlerThread"));
      // Each row holds the print command, the event type that starts its reply, and the text
      // expected after the common prefix.
      String[][] jobs = { { "printstartups", "InstanceStartup", "Starting ORACLE instance" },
            { "printshutdowns", "InstanceShutdown", "Shutting down instance" }, { "printparameters", "DatabaseParameter", "processes = 300" },
            { "printerrors", "DatabaseGeneralError", "Errors in file" }, { "printclustereviction", "AlertClusterEviction", "CRS-1625" },
            { "printclusterreconfig", "AlertClusterReconfiguration", "Reconfiguration started" },
            { "printgenericevent", "Generic", "Checkpoint not complete" }, { "printadrincidents", "AdrIncident", "Incident details in:" } };
      // The parameter row expects "processes = 300", so runs of spaces in the logged line are
      // collapsed in the reply.
      String prefix = " : host=" + me + " database=orcl instance=orcl1 file=" + log + " : ";
      for (String[] job : jobs)
      {
         String reply = req(job[0] + ":");
         assertTrue(reply.startsWith(job[1] + " : ") && reply.contains(prefix + job[2]) && reply.endsWith("DONE"), reply);
         assertTrue(events.contains(job[1] + " : "), events);
      }
      // the error stamped 2024 is stored but outside the default day of printevents
      assertTrue(req("printerrors:").contains("ORA-01555"));
      assertFalse(events.contains("ORA-01555"), events);
      // ORA-00600 is five hours old, so a one-hour window drops it.
      assertFalse(req("printevents:-since 1h").contains("ORA-00600"));
      // With -cell the events come as <event> XML. Two days take in the five-hour block but not
      // the 2024 error, and a cell with another name gets no events.
      String cell = req("printevents:-since 2d -cell " + me);
      assertTrue(cell.contains("<event type=\"DatabaseGeneralError\"") && cell.contains("ORA-00600") && !cell.contains("ORA-01555"), cell);
      assertFalse(req("printevents:-since 2d -cell othercell").contains("<event"));
      assertEquals("SUCCESS", req("createSimileTimeline:"));
      String timeline = Files.readString(home.resolve("output/simile/timeline.json"));
      // The timeline is not limited to the default day: it holds the 2024 ORA-01555 as well.
      assertTrue(timeline.contains("\"title\":\"AdrIncident\"") && timeline.contains("ORA-01555"), timeline);
      assertEquals("DONE", req("parseevents:"), "tfactl is absent: nothing parsed");
   }

   @Test
   @Order(5)
   void runodscan() throws Exception
   {
      // The on-demand scan is refused while the real-time scan is on, so rtscan is switched off
      // first.
      assertEquals("Real Time scan is running\nFAILED", req("runodscan:"));
      assertEquals("DONE", req("setconfig:rtscan=false"));
      assertEquals("false", config("rtscan"));
      assertEquals("SUCCESS", req("runodscan:"));
      // the start logged before the inventory is found by the on-demand scan, once
      await("printstartups:", "InstanceStartup : 2024-01-08 10:00:00");
      // A second scan right after the first. The three lines checked below are the 2024 startup,
      // the five-hour-old startup and DONE, so no startup was stored twice.
      assertEquals("SUCCESS", req("runodscan:"));
      Thread.sleep(3000);
      assertEquals(3, req("printstartups:").split("\n").length);
      // With odscan off the request is refused with its own message.
      req("setconfig:odscan=false");
      assertEquals("On Demand Scan is disabled\nFAILED", req("runodscan:"));
   }

   @Test
   @Order(6)
   void removedirectoryEmptiesInventory() throws Exception
   {
      // Removing trace leaves no registered directory, so the new inventory counts no files and
      // printinventory replies only DONE.
      assertEquals("SUCCESS. Directory " + trace + " removed", req("removedirectory:" + trace));
      assertEquals("SUCCESS", req("runinventory:"));
      await("printinvrunstat:", "files=0");
      assertEquals("DONE", req("printinventory:"));
   }
}
