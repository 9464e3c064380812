/*
 * Runs the index and schedule jobs against two homes. One is a daemon started as its own process
 * by DaemonFixture. The other is an in-process home whose Properties, index directory and indexer
 * are set once in setUp and shared by every test. Most tests write records through TFADbUtlHelper
 * or IndexGlobals.dataIndexer and then look for them in that same shared index, so records stay
 * there for the tests that follow; each test uses its own names, filesystems or hosts. Tests that
 * start score or purge threads stop and join them in finally. tearDown closes the shared writer
 * and then stops the daemon.
 */
package oracle.rat.tfa.index;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.DaemonFixture;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.TFADbUtlPurgeThread;
import oracle.rat.tfa.TFADbUtlScheduleManager;
import oracle.rat.tfa.TFADbUtlScoreThread;
import oracle.rat.tfa.TFAPlugin;
import oracle.rat.tfa.TFAPluginNotification;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.handlers.TelemetryHandler;
import oracle.rat.tfa.util.Properties;

/**
 * The plugin jobs through a running daemon (a plugin request answered over its port, an ext/tfaext.xml tool run by
 * its plugin monitor), then the rules of the index, the utility schedules and telemetry on an in-process home.
 */
class IndexJobsTest
{
   @TempDir
   static Path tmp;
   static String home;
   static String indexDir;
   /**
    * Gives 17-digit stamps such as 20200101000000000, the same form as the literal timestamp in
    * the purge test.
    */
   static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
   static Path daemonHome;
   /**
    * Stays null if startDaemon fails; tearDown checks for that before it stops or kills anything.
    */
   static Process daemon;

   @BeforeAll
   static void setUp() throws Exception
   {
      // the daemon's home lists one tool; tfactl.pl (absent from the template) stands in and notes its arguments
      daemonHome = DaemonFixture.makeHome();
      // Lists a single tool named marker with frequency 3600;
      // daemonRunsDueToolAndAnswersPluginRequest later expects exactly "marker 3600" in the marker
      // file.
      Files.write(daemonHome.resolve("ext/tfaext.xml"),
         "<tfaext><tool name=\"marker\" runscope=\"ALL\"><frequency>3600</frequency></tool></tfaext>".getBytes());
      Files.createDirectories(daemonHome.resolve("bin"));
      // Perl interpolates "@ARGV" with spaces between the arguments, so each call appends one line
      // such as "marker 3600" to marker.txt in the daemon home.
      Files.write(daemonHome.resolve("bin/tfactl.pl"), ("open(F, '>>', '" + daemonHome.resolve("marker.txt")
         + "'); print F \"@ARGV\\n\"; close(F);\n").getBytes());
      // The daemon is started before the in-process home is created, so the two homes stay apart.
      daemon = DaemonFixture.startDaemon(daemonHome);

      // the cns notification plugin's command, as config.properties names it (it gets the output file as its argument)
      Path h = DaemonFixture.copyTemplate(tmp.resolve("home"));
      // With "cp -t <tmp>" the output file given as the last argument is copied into tmp, where
      // the notification tests look for names containing "_cns_output_".
      Files.write(h.resolve("internal/config.properties"), ("notificationPlugin.cns=cp -t " + tmp + "\n").getBytes(),
         StandardOpenOption.APPEND);
      // home and indexDir are read from the static Properties fields after getInstance has loaded
      // this home.
      Properties.getInstance(h.toString());
      home = Properties.tfaHome;
      indexDir = Properties.outputDir + File.separator + "index";
      // A writer left open from an earlier home is closed and the field cleared before setInstance
      // opens the index under this home's output directory.
      if (IndexGlobals.dataIndexer != null)
         IndexGlobals.dataIndexer.closeIndexWriter();
      IndexGlobals.dataIndexer = null;
      TFAIndexer.setInstance(home, indexDir);
      // A home copied fresh from the template has no utility schedules yet, so readSchedules
      // returns null here.
      assertNull(TFADbUtlScheduleManager.readSchedules());
      assertNotNull(Global.dbUtlIncidentTypeList.get("UNK:UNK"));
   }

   @AfterAll
   static void tearDown() throws Exception
   {
      // The graceful stop comes first. The finally block kills the process and deletes the home
      // even when stopDaemon or closeIndexWriter throws.
      try
      {
         if (IndexGlobals.dataIndexer != null)
            IndexGlobals.dataIndexer.closeIndexWriter();
         IndexGlobals.dataIndexer = null;
         if (daemon != null)
            DaemonFixture.stopDaemon(daemonHome, daemon);
      }
      finally
      {
         if (daemon != null)
            DaemonFixture.kill(daemonHome, daemon);
         DaemonFixture.deleteHome(daemonHome);
      }
   }

   /**
    * Formats the time msAgo milliseconds before now, e.g. ts(86400000L) is the same clock time one
    * day earlier.
    */
   static String ts(long msAgo)
   {
      return sdf.format(new Date(System.currentTimeMillis() - msAgo));
   }

   /**
    * Reads the arguments as key/value pairs, e.g. map("a","1","b","2") gives {a=1, b=2}. A later
    * duplicate key overwrites an earlier one. An odd count throws ArrayIndexOutOfBoundsException
    * on the last key.
    */
   static HashMap<String, String> map(String... kv)
   {
      HashMap<String, String> m = new HashMap<String, String>();
      for (int i = 0; i < kv.length; i += 2)
         m.put(kv[i], kv[i + 1]);
      return m;
   }

   /**
    * Checks every 250 ms, seconds*4 times, then once more. waitFor(10, c) therefore calls c up to
    * 41 times over about 10 s. An exception from the check ends the wait and propagates.
    */
   static boolean waitFor(int seconds, Callable<Boolean> check) throws Exception
   {
      for (int i = 0; i < seconds * 4; i++)
      {
         if (check.call())
            return true;
         Thread.sleep(250);
      }
      return check.call();
   }

   @Test
   void indexedJsonIsFoundByHelperAndSearcher() throws Exception
   {
      // The same stamp is used as the record's timestamp and as both ends of the search range, so
      // the range covers just that instant.
      String now = ts(0);
      Path json = tmp.resolve("disk.json");
      Files.write(json, ("{\"data_type\":\"server_disk\",\"hostname\":\"Node1\",\"timestamp\":\"" + now
         + "\",\"filesystem\":\"/dev/sdz1\",\"used_percent\":\"42%\",\"mountpoint\":\"/u01\"}\n").getBytes());
      assertTrue(TFADbUtlIndexer.indexJSON(json.toString()));

      // The record was indexed with hostname "Node1" and is found with "NODE1", so this lookup
      // matches regardless of case. Keys with empty values name the fields to return. A field the
      // record lacks comes back as "".
      List<HashMap<String, String>> rows = TFADbUtlHelper.getIndexEntry(
         new String[][] { { "data_type", "server_disk" }, { "hostname", "NODE1" }, { "from", now }, { "to", now },
            { "filesystem", "" }, { "mountpoint", "" }, { "nosuchfield", "" } }, true, 10);
      assertEquals(1, rows.size());
      assertEquals("/u01", rows.get(0).get("mountpoint"));
      assertEquals("", rows.get(0).get("nosuchfield"));
      // the resource, its score chain and the processed marker were indexed with it
      assertTrue(TFADbUtlHelper.existsIndexEntry(map("data_type", "server_resource", "keyvalue", "/dev/sdz1", "status", "enabled")));
      // The score entry is looked up with the lowercase "node1" and is expected to hold "10".
      assertEquals("10", TFADbUtlHelper.getIndexEntry(map("data_type", "host_currscore", "hostname", "node1", "score", ""), true, 1)
         .get(0).get("score"));
      assertTrue(TFADbUtlHelper.existsIndexEntry(map("data_type", "processed_data_type", "data_type_proc", "server_disk")));

      // The searcher takes MM/dd/yyyy HH:mm:ss bounds. One minute on each side of now keeps the
      // record inside the window despite the second-level precision.
      String from = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 60000));
      String to = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() + 60000));
      String found = TFAIndexSearcher.indexSearch(new String[] { "-tfahome", home, "-indexloc", indexDir, "-json",
         "{\"filesystem\":\"/dev/sdz1\",\"from\":\"" + from + "\",\"to\":\"" + to + "\"}", "-fields", "all" });
      assertTrue(found.contains("/u01"), found);
      // "/U01" finds the record stored with "/u01". The result is JSON text, which parseJSONToHash
      // turns into a list of field maps.
      String latest = new TFAIndexSearcher(home, indexDir).fetchLatestRecord("{\"mountpoint\":\"/U01\"}");
      assertEquals("42%", TFAIndexUtils.parseJSONToHash(latest).get(0).get("used_percent"));
      // committed to the on-disk index the other readers open
      try (DirectoryReader r = DirectoryReader.open(FSDirectory.open(Paths.get(indexDir))))
      {
         assertTrue(r.numDocs() > 0);
      }
   }

   @Test
   void recordTaggedWithPluginRunsItsNotification() throws Exception
   {
      // the notification waits 20 s for more records, then hands what the index holds to the plugin's command
      assertTrue(TFADbUtlHelper.indexFields(map("data_type", "event", "name", "fornotice", "tags", "cns", "timestamp", ts(0))));
      // The 60 s limit leaves room beyond the 20 s wait. Both the file name and its content must
      // match, so an output from another notification does not count.
      assertTrue(waitFor(60, () -> {
         for (File f : tmp.toFile().listFiles())
            if (f.getName().contains("_cns_output_") && new String(Files.readAllBytes(f.toPath())).contains("fornotice"))
               return true;
         return false;
      }));
   }

   @Test
   void notificationWaitsForFreezeDateAfterPollMovesPastIt() throws Exception
   {
      // freeze 6 s, poll 4 s; each tagged record moves the running notification's poll date past its freeze date
      TFAPluginNotification n = new TFAPluginNotification("cns", 6, 4);
      // Registered under "cns", the name the records below carry in their tags, before the thread
      // starts.
      Global.notification_plugins_thread_hash.put("cns", n);
      n.start();
      // Records go in 2.5 s and 4.5 s after start, both before the 6 s freeze, and the poll date
      // is reset after each one.
      Thread.sleep(2500);
      assertTrue(TFADbUtlHelper.indexFields(map("data_type", "event", "name", "earlynotice", "tags", "cns", "timestamp", ts(0))));
      Thread.sleep(2000);
      assertTrue(TFADbUtlHelper.indexFields(map("data_type", "event", "name", "latenotice", "tags", "cns", "timestamp", ts(0))));
      // the search runs at the freeze date, so the output holds both records
      assertTrue(waitFor(12, () -> {
         for (File f : tmp.toFile().listFiles())
         {
            if (f.getName().contains("_cns_output_") && new String(Files.readAllBytes(f.toPath())).contains("earlynotice")
               && new String(Files.readAllBytes(f.toPath())).contains("latenotice"))
               return true;
         }
         return false;
      }));
   }

   @Test
   void telemetryWritesItsFile() throws Exception
   {
      // the newest disk sample of this host goes into the file; the programs it runs (crsctl...) are absent here
      assertTrue(TFADbUtlHelper.indexFields(map("data_type", "server_disk", "hostname", new Host().getHostname(),
         "filesystem", "/dev/tel1", "used_percent", "17%", "mountpoint", "/t", "timestamp", ts(0))));
      String out = TelemetryHandler.generateJson();
      // generateJson returns "JsonFile to generate <path>"; removing the prefix leaves the path of
      // the file it wrote.
      String path = out.replace("JsonFile to generate ", "");
      assertTrue(path.startsWith(home + "/repository/suptools/ddu/user_root/telemetry_") && new File(path).isFile(), out);
      String text = new String(Files.readAllBytes(Paths.get(path)));
      // USED_PERCENT is expected as the number 17, without the % sign of the indexed "17%". CRS is
      // expected to show OFFLINE.
      assertTrue(text.contains("\"Disk_Status\":[{\"Disk_Name\":\"/dev/tel1\",\"MOUNT_POINT\":\"/t\",\"USED_PERCENT\":17}]")
         && text.contains("\"CRS\":{\"STATUS\":\"OFFLINE\""), text);
   }

   @Test
   void scoreThreadMarksStaleResourceAndPurgeThreadRemovesOldSamples() throws Exception
   {
      String me = new Host().getHostname().trim();
      Action a = new Action("readtfactldbutlschedule", "localhost", "test", "");
      a.store();
      a.setActionStatus("COMPLETE");
      // the network collector ran just now; eth8 has no sample left, the last sample of eth9 is a day old
      TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory("command", "os", "server_network", "5min", "1day", new Date());
      assertTrue(TFADbUtlHelper.indexFields(map("data_type", "server_resource", "resource_data_type", "server_network",
         "hostname", "node2", "keyname", "interface", "keyvalue", "eth8", "status", "enabled")));
      assertTrue(TFADbUtlHelper.indexFields(map("data_type", "server_resource", "resource_data_type", "server_network",
         "hostname", "node2", "keyname", "interface", "keyvalue", "eth9", "status", "enabled")));
      assertTrue(TFADbUtlHelper.indexFields(map("data_type", "server_network", "hostname", "node2", "interface", "eth9",
         "timestamp", ts(86400000L))));
      // disk samples of this host: one older than the purge age, one new; the disk purge is due
      TFADbUtlScheduleManager.addTFADbUtlSchedulePurgeTimeCategory("command", "os", "server_disk", "5min", "1day",
         new Date(System.currentTimeMillis() - 2 * 86400000L));
      // Ten days old, past the purge age, while the sample below is stamped now and has to
      // survive.
      assertTrue(TFADbUtlHelper.indexFields(map("data_type", "server_disk", "hostname", me, "filesystem", "old", "timestamp",
         ts(10 * 86400000L))));
      assertTrue(TFADbUtlHelper.indexFields(map("data_type", "server_disk", "hostname", me, "filesystem", "new", "timestamp", ts(0))));

      TFADbUtlScoreThread score = new TFADbUtlScoreThread();
      TFADbUtlPurgeThread purge = new TFADbUtlPurgeThread();
      // The score thread is registered in Global before it starts.
      Global.setTFADbUtlScoreThread(score);
      score.start();
      purge.start();
      try
      {
         // Only eth9 is checked. It has a sample, but one a day old against the 5min schedule that
         // ran just now.
         assertTrue(waitFor(60, () -> TFADbUtlHelper.existsIndexEntry(map("data_type", "server_unavailable_resource",
            "keyvalue", "eth9"))));
         assertTrue(TFADbUtlHelper.existsIndexEntry(map("data_type", "server_resource", "keyvalue", "eth9", "status", "unavailable")));
         // The resource's status is replaced, not added beside the old one: no enabled entry for
         // eth9 remains.
         assertFalse(TFADbUtlHelper.existsIndexEntry(map("data_type", "server_resource", "keyvalue", "eth9", "status", "enabled")));
         assertTrue(waitFor(30, () -> !TFADbUtlHelper.existsIndexEntry(map("data_type", "server_disk", "filesystem", "old"))));
         assertTrue(TFADbUtlHelper.existsIndexEntry(map("data_type", "server_disk", "filesystem", "new")));
         // Both threads are still running after doing their work.
         assertTrue(score.isAlive() && purge.isAlive());
      }
      finally
      {
         // Stops both threads and waits at most 10 s each, so a thread that does not end cannot
         // hang the suite.
         score.stopThread();
         purge.stopThread();
         score.join(10000);
         purge.join(10000);
      }
   }

   @Test
   void indexPurgeRemovesOldDocumentsOnly() throws Exception
   {
      // A timestamp given as a string here and as a JSON number on the next line; the purge has to
      // remove both forms.
      assertTrue(TFADbUtlHelper.indexFields(map("data_type", "event", "name", "ancient", "timestamp", "20200101000000000")));
      IndexGlobals.dataIndexer.indexRecord("{\"data_type\":\"event\",\"name\":\"ancientnum\",\"timestamp\":20200101000000000}");
      assertTrue(TFADbUtlHelper.indexFields(map("data_type", "event", "name", "recent", "timestamp", ts(0))));
      TFAIndexPurgeThread t = new TFAIndexPurgeThread();
      t.start();
      try
      {
         assertTrue(waitFor(10, () -> !TFADbUtlHelper.existsIndexEntry(map("name", "ancient"))
            && !TFADbUtlHelper.existsIndexEntry(map("name", "ancientnum"))));
         // A record stamped now stays, so the purge goes by age and does not empty the index.
         assertTrue(TFADbUtlHelper.existsIndexEntry(map("name", "recent")));
      }
      finally
      {
         t.stopThread();
         t.join(5000);
      }
   }

   @Test
   void daemonRunsDueToolAndAnswersPluginRequest() throws Exception
   {
      // the plugin monitor runs the tool at once (every interval is due when tfaext.xml is read) with its interval
      Path marker = daemonHome.resolve("marker.txt");
      // The assertion message carries the daemon's output, so a failure shows what the daemon
      // reported.
      assertTrue(waitFor(30, () -> Files.isRegularFile(marker) && new String(Files.readAllBytes(marker)).contains("marker 3600")),
         DaemonFixture.daemonOutput(daemonHome));

      Assumptions.assumeTrue("root".equals(System.getProperty("user.name")), "DAEMON_OWNER of the template is root");
      TFAPlugin plugin = new TFAPlugin("tfaplugin", daemonHome.toString());
      String host = DaemonFixture.hostname();
      // clusterwide is present and false, so the request is answered by this host's daemon with
      // CheckOK.
      assertEquals("CheckOK", plugin.processRequest("tfaplugin",
         "{\"hostname\":\"" + host + "\",\"action\":\"checkTFAMain\",\"clusterwide\":false}"));
      // a request without a required key is refused before anything is sent: clusterwide, and for cnsmon notifyLevel
      assertThrows(NullPointerException.class, () -> plugin.processRequest("tfaplugin",
         "{\"hostname\":\"" + host + "\",\"action\":\"checkTFAMain\"}"));
      // cnsmon also needs notifyLevel; this request has every other key, yet still throws.
      assertThrows(NullPointerException.class, () -> new TFAPlugin("cnsmon", daemonHome.toString()).processRequest("cnsmon",
         "{\"hostname\":\"" + host + "\",\"action\":\"checkTFAMain\",\"clusterwide\":false,\"indexChanges\":false,\"keyList\":\"\"}"));
   }

   @Test
   void objectsOfAnArrayKeepTheirFieldNamesAfterAnInnerArray() throws Exception
   {
      // the inner array "b" ends inside the outer array: "c" of the next object is still "a.c"
      IndexGlobals.dataIndexer.indexRecord("{\"data_type\":\"nested_arrays\",\"a\":[{\"b\":[1,2]},{\"c\":\"second\"}]}");
      IndexGlobals.dataIndexer.commit();
      // A field inside an object of an array is named outer key, dot, inner key: "a.c".
      assertTrue(TFADbUtlHelper.existsIndexEntry(map("data_type", "nested_arrays", "a.c", "second")));
   }

   @Test
   void secondIndexerOnTheSameLocationLeavesTheFirstWriterWorking() throws Exception
   {
      String loc = tmp.resolve("shared_index").toString();
      TFAIndexer first = new TFAIndexer(home, loc);
      // Lucene allows one IndexWriter per directory through its write lock, so the second indexer
      // on the same location ends up without a writer.
      TFAIndexer second = new TFAIndexer(home, loc);
      try
      {
         assertNull(second.getIndexWriter());
         // The first writer can still add a document and commit after the second indexer failed to
         // get its lock.
         first.getIndexWriter().addDocument(new org.apache.lucene.document.Document());
         first.getIndexWriter().commit();
      }
      finally
      {
         // The second indexer, which has no writer, is closed first; closeIndexWriter has to cope
         // with that.
         second.closeIndexWriter();
         first.closeIndexWriter();
      }
   }
}
