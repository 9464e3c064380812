/*
 * Runs one TFAMain daemon for the whole class and drives it with in-process CommandLine requests;
 * the tests are ordered because each relies on the repository state the last one left. Setup seeds
 * log files, adds crslogs as a CRS log directory, turns on automatic collection and points uploads
 * at an embedded HTTP server that records each request. Long actions are awaited by polling the
 * action monitor, and peer sends raw requests over TLS as another daemon would. The last test
 * restarts the daemon to trigger a purge.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sun.net.httpserver.HttpServer;

import oracle.rat.tfa.util.SocketManager;

/**
 * Repository, collections, transfers, uploads and purges through CommandLine and the running daemon. The home
 * watches crslogs for critical events, collects them automatically and uploads every collection to a local
 * HTTP server standing in for the object store.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CollectionCommandsTest
{
   static Path home;
   static Process daemon;
   static HttpServer oss;
   static String host;
   /**
    * The server's handler threads add to this while tests read it, hence a concurrent list.
    */
   static final List<String> uploads = new CopyOnWriteArrayList<>();

   @BeforeAll
   static void start() throws Exception
   {
      host = DaemonFixture.hostname();
      // Port 0 lets the system pick a free port, read back below for the upload URL.
      oss = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      oss.createContext("/", ex -> {
         // The body is drained before replying; each request is recorded as method and path, e.g.
         // PUT /bucket/host.c1.zip, and answered 201 with no body.
         ex.getRequestBody().readAllBytes();
         uploads.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
         ex.sendResponseHeaders(201, -1);
         ex.close();
      });
      oss.start();
      home = DaemonFixture.makeHome();
      Files.write(Files.createDirectories(home.resolve("crslogs")).resolve("crsd.trc"), "start\n".getBytes());
      Files.write(Files.createDirectories(home.resolve("applogs")).resolve("alert.log"), "ORA-01555 seen\n".getBytes());
      // Appending CRS_DIAGDEST makes crslogs a directory the daemon watches for critical events.
      Files.write(home.resolve("tfa_directories.txt"), ("CRS_DIAGDEST=" + home.resolve("crslogs") + "\n").getBytes(),
            StandardOpenOption.APPEND);
      Path cfg = home.resolve("internal/config.properties");
      // Both automatic collection switches go from false to true, and
      // minTimeForAutoDiagCollection, whatever its number, becomes 1.
      String c = new String(Files.readAllBytes(cfg)).replace("firediagcollect=false", "firediagcollect=true")
            .replace("firediagcollectRT=false", "firediagcollectRT=true")
            .replaceAll("minTimeForAutoDiagCollection=\\d+", "minTimeForAutoDiagCollection=1");
      Files.write(cfg, (c + "ossUrl=http://127.0.0.1:" + oss.getAddress().getPort() + "/bucket\n").getBytes());
      daemon = DaemonFixture.startDaemon(home);
   }

   @AfterAll
   static void stop() throws Exception
   {
      oss.stop(0);
      // daemon is null when the purge test stopped it and failed before restarting it.
      if (daemon != null)
         DaemonFixture.stopDaemon(home, daemon);
      DaemonFixture.deleteHome(home);
   }

   static String req(String request) throws Exception
   {
      return DaemonFixture.request(home, request);
   }

   static Path repo() throws Exception
   {
      // Replies end with a status line, so the path is the first line of "path\nDONE".
      return Paths.get(req("printlocationofrepository").split("\n")[0]);
   }

   /** The last action line (showactionmonitor, which asks no other node) holding text, once it has ended. */
   static String awaitAction(String text, int seconds) throws Exception
   {
      String last = null;
      // Polls every 500 ms, so seconds*2 rounds: 30 gives 60 polls, about 30 s plus request time.
      for (int i = 0; i < seconds * 2; i++)
      {
         // Reset each round and left at the last matching line, so a later action with the same
         // text wins over an earlier one.
         last = null;
         for (String l : req("showactionmonitor").split("\n"))
            if (l.contains(text))
               last = l;
         if (last != null && !last.contains("| REQUESTED |") && !last.contains("| RUNNING |"))
            return last;
         Thread.sleep(500);
      }
      fail("action " + text + " did not end: " + last);
      return null;
   }

   /** One request sent as another daemon sends it (then Bye when asked); all bytes of the reply before "Bye". */
   static byte[] peer(Path to, String msg, boolean bye) throws Exception
   {
      // Uses this home's client keystore; the second node in the copy test holds copies of the
      // same stores, so it accepts this one too.
      SSLSocket s = SocketManager.getSecureSocketConnection("127.0.0.1", Integer.parseInt(DaemonFixture.port(to)),
            home.resolve("client.jks").toString(), DaemonFixture.STORE_PASS);
      try (InputStream in = s.getInputStream())
      {
         s.setSoTimeout(20000);
         PrintWriter w = new PrintWriter(s.getOutputStream(), true);
         w.println(msg);
         if (bye)
            w.println("peer:Bye");
         ByteArrayOutputStream b = new ByteArrayOutputStream();
         // Reads until the daemon closes the connection; the 20 s timeout bounds a reply that
         // never ends.
         in.transferTo(b);
         byte[] r = b.toByteArray();
         // With Bye the reply ends in the four bytes "Bye\n", which are cut off; max keeps a
         // shorter reply from giving a negative length.
         return bye ? Arrays.copyOf(r, Math.max(0, r.length - 4)) : r;
      }
   }

   @Test
   @Order(1)
   void repositoryCommands() throws Exception
   {
      String repo = home.resolve("repository").toString();
      assertEquals(repo + "\nDONE", req("printlocationofrepository"));
      assertEquals(repo + "!\nDONE", req("getRepositoryLocation:" + host));
      assertTrue(req("printrepository").startsWith(host + "!" + repo + "!OPEN!"));
      assertEquals("10240\nDONE", req("printmaxsizeofrepository"));
      assertEquals("Repository is open\nDONE", req("checkrepositoryisopen"));

      // Above its maximum size the repository closes and collections are refused
      Path filler = Files.write(Paths.get(repo, "filler.bin"), new byte[3 << 20]);
      // The 3 << 20 = 3,145,728-byte filler written above keeps the repository over a maximum of
      // 1, so this resize closes it.
      assertEquals("SUCCESS", req("changerepositorysize:CURRENT 1"));
      assertTrue(awaitAction("| CURRENT 1", 30).contains("| COMPLETE |"));
      assertEquals("Repository is full and closed\nDONE", req("checkrepositoryisopen"));
      assertEquals("Repository is full and closed in node!" + host + "\nFAILED",
            req("startdiagcollection: -since 1h -logid 5:5" + host));
      Files.delete(filler);
      assertEquals("SUCCESS", req("changerepositorysize:CURRENT 4096"));
      assertTrue(awaitAction("| CURRENT 4096", 30).contains("| COMPLETE |"));
      assertEquals("4096\nDONE", req("printmaxsizeofrepository"));
      assertEquals("Repository is open\nDONE", req("checkrepositoryisopen"));

      // The repository moves only to an empty directory
      assertEquals("FAILED", req("changerepositorydir:" + home.resolve("log")));
      // home/log already holds tfamain.out, so the move to it above is refused; a new empty folder
      // is accepted.
      Path repo2 = Files.createDirectories(home.resolve("repo2"));
      assertEquals("SUCCESS", req("changerepositorydir:" + repo2));
      assertTrue(awaitAction("| " + repo2, 30).contains("| COMPLETE |"));
      assertEquals(repo2, repo());
   }

   @Test
   @Order(2)
   void collectionsGoIntoRepositoryAndAreUploaded() throws Exception
   {
      Path logs = home.resolve("applogs");
      assertEquals("SUCCESS", req("startdiagcollection: -since 1h -node local -tag coll1 -z c1.zip -collectdir " + logs
            + " -logid 11:11" + host));
      assertTrue(awaitAction("-tag coll1", 60).contains("| COMPLETE |"));
      // With -z c1.zip the archive is named host.c1.zip, inside a folder named after the tag.
      try (ZipFile z = new ZipFile(repo().resolve("coll1/" + host + ".c1.zip").toFile()))
      {
         assertNotNull(z.getEntry(host + logs.resolve("alert.log")));
      }
      String cols = req("printcollections");
      // Records are !-separated: the id (11 followed by the host), the tag, the host and an empty
      // field, with COMPLETE in a later field.
      assertTrue(cols.contains("11" + host + "!coll1!" + host + "!!") && cols.contains("!COMPLETE!"), cols);
      assertTrue(req("printrepository").contains(host + "!collection!coll1\n"));
      assertFalse(req("printOngoingCollections").contains("coll1"));

      assertEquals("SUCCESS", req("ziptracesfordates: -since 1h -node local -tag coll2 -collectdir " + logs));
      assertTrue(awaitAction("-tag coll2", 60).contains("| COMPLETE |"));
      assertTrue(Files.isRegularFile(repo().resolve("coll2/" + host + ".coll2.zip")));

      // What other daemons ask: is it running, does the tag exist; a stop of an ended collection fails
      assertEquals("false\n", new String(peer(home, "peer:isCollectionRunning:11" + host, true)));
      // the asking node reads the reply to its end: the connection ends after DONE
      assertEquals("Tag already exists in host " + host + "\nDONE\n", new String(peer(home, "peer:checktagexists:coll1", false)));
      assertTrue(req("stopcollection:11" + host).startsWith("FAILED. Collection 11" + host + " is not running"));

      // Uploads run in the background; waits up to 40 × 500 ms = 20 s for both.
      for (int i = 0; i < 40 && uploads.size() < 2; i++)
         Thread.sleep(500);
      assertTrue(uploads.contains("PUT /bucket/" + host + ".c1.zip"), uploads.toString());
      assertTrue(uploads.contains("PUT /bucket/" + host + ".coll2.zip"), uploads.toString());

      // generated names already taken (as by a collection started in the same second) give way to the next free one
      List<String> taken = new ArrayList<>();
      // Names for each of the next 60 seconds in the generated form, with host characters other
      // than letters, digits, _ and - turned into _, so my.host becomes my_host.
      for (int i = 0; i < 60; i++)
         taken.add("collection_" + LocalDateTime.now().plusSeconds(i).format(DateTimeFormatter.ofPattern("yyyy_MM_dd'T'HH_mm_ss"))
               + "_node_" + host.replaceAll("[^A-Za-z0-9_\\-]", "_"));
      // With every name in that minute taken, the generated name collides whichever second the
      // collection starts in.
      for (String t : taken)
         Files.createDirectories(repo().resolve(t));
      assertEquals("SUCCESS", req("startdiagcollection: -since 1h -node local -collectdir " + logs + " -logid 15:15" + host));
      assertTrue(awaitAction("-logid 15", 60).contains("| COMPLETE |"));
      // Splits at the id 15 plus host and takes the next !-separated field, the tag.
      String tag = req("printcollections").split("15" + host + "!")[1].split("!")[0];
      // A taken name plus _1 shows the daemon moved to the next free suffix; dropping the last 2
      // characters gives the taken name back.
      assertTrue(tag.endsWith("_1") && taken.contains(tag.substring(0, tag.length() - 2)), tag);
      assertTrue(Files.isRegularFile(repo().resolve(tag + "/" + host + "." + tag + ".zip")));

      // back to a former repository, which holds collections: the parent of their zips' folders
      Path former = repo(), repo3 = Files.createDirectories(home.resolve("repo3"));
      // repo3 is empty, so this move is accepted; the move back below is to a folder holding
      // collections.
      assertEquals("SUCCESS", req("changerepositorydir:" + repo3));
      assertTrue(awaitAction("| " + repo3, 30).contains("| COMPLETE |"));
      assertEquals("SUCCESS", req("changerepositorydir:" + former));
      // No action line is awaited for this move, so the location is polled up to 60 × 500 ms = 30
      // s.
      for (int i = 0; i < 60 && !former.equals(repo()); i++)
         Thread.sleep(500);
      assertEquals(former, repo());
   }

   @Test
   @Order(3)
   void badArgumentsFail() throws Exception
   {
      // The part after the last colon is the collection id, a number followed by the host; with no
      // -logid given, that check fails first.
      assertEquals("logid was not passed for diagcollection\nFAILED", req("startdiagcollection: -since 1h:1" + host));
      assertEquals("Illegal parameter passed to diagcollection -tag\nFAILED",
            req("startdiagcollection: -tag a.b -logid 12:12" + host));
      // The collection id 13 plus host does not match -logid 12, so the request is refused, while
      // 11:11 in the collection test passes.
      assertEquals("Illegal parameter passed to diagcollection : CollectionID\nFAILED",
            req("startdiagcollection: -since 1h -logid 12:13" + host));
      // A bad date passes the request check and fails only when the action runs, as its status
      // shows.
      assertEquals("SUCCESS", req("startdiagcollection: -from notadate -logid 14:14" + host));
      assertTrue(awaitAction("-from notadate", 30).contains("| FAILED-Invalid date notadate |"));
   }

   @Test
   @Order(4)
   void criticalEventStartsAutoCollection() throws Exception
   {
      assertEquals("SUCCESS", req("runinventory"));
      assertTrue(awaitAction("| runinventory | " + host + " | tfactl |", 60).contains("| COMPLETE |"));
      // The line is stamped with the current time in yyyy-MM-dd HH:mm:ss ahead of the ORA-07445
      // text.
      Files.write(home.resolve("crslogs/crsd.trc"), (LocalDateTime.now().format(DateTimeFormatter.ofPattern(
            "yyyy-MM-dd HH:mm:ss")) + " ORA-07445: exception encountered: core dump\n").getBytes(), StandardOpenOption.APPEND);
      // The scanner queues the event; TrimZipHandler waits 1 s and 30 s for more, then stores the collection
      String line = awaitAction("| TFAScanning |", 120);
      assertTrue(line.contains("| COMPLETE |"), line);
      // Its id is the log id and the host as given (no masking), as other nodes check it
      assertTrue(line.matches(".* -logid (\\d+) -crs:\\1" + host), line);
      assertTrue(req("printcollections").contains("!" + host + "!crs!"));
   }

   @Test
   @Order(5)
   void collectionCopiedFromSecondNode() throws Exception
   {
      // A second daemon on its own home and port, under the host name "localhost" (own UTS namespace)
      boolean unshare;
      try
      {
         // Needs unshare -u to succeed with no output, and a host not already named localhost, or
         // the two nodes' names would clash.
         unshare = !host.equals("localhost") && DaemonFixture.run(10, "unshare", "-u", "true").isEmpty();
      }
      catch (Exception e)
      {
         unshare = false;
      }
      Assumptions.assumeTrue(unshare, "needs unshare -u");
      Path home2 = DaemonFixture.makeHome();
      // Both daemons use the same key stores, so each trusts the other's certificate.
      for (String jks : new String[] { "server.jks", "client.jks" })
         Files.copy(home.resolve(jks), home2.resolve(jks), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      // The shell sets the host name inside the new namespace, then exec runs the java command,
      // with $0 as its first word and $@ as the rest.
      Process p2 = DaemonFixture.startDaemon(home2, "unshare", "-u", "sh", "-c", "hostname localhost && exec \"$0\" \"$@\"");
      try
      {
         assertEquals("SUCCESS - Host localhost added to TFA", req("addhost:localhost:true:" + DaemonFixture.port(home2)));
         DaemonFixture.request(home2, "addhost:" + host + ":true:" + DaemonFixture.port(home));
         assertEquals("SUCCESS", req("startdiagcollection: -since 1h -node " + host + ",localhost -tag copy1 -collectdir "
               + home.resolve("applogs") + " -logid 21:21" + host));
         assertTrue(awaitAction("-tag copy1", 90).contains("| COMPLETE |"));
         Path remote = home2.resolve("repository/copy1/localhost.copy1.zip");
         byte[] zip = Files.readAllBytes(remote);
         // The remote zip is copied byte for byte into this node's repository, with a .txt file
         // beside it.
         assertArrayEquals(zip, Files.readAllBytes(repo().resolve("copy1/localhost.copy1.zip")));
         assertTrue(Files.isRegularFile(repo().resolve("copy1/localhost.copy1.zip.txt")));

         // The second node's own transfer commands
         assertArrayEquals(zip, peer(home2, "peer:dodiagcollectiontransfer:" + remote, true));
         // Each transfer command returns the zip's bytes, whether given a repository path, a tag
         // and file name, or a file name and tag.
         assertArrayEquals(zip, peer(home2, "peer:startziptransferusingtag:repofile-TAG-copy1-FILE-localhost.copy1.zip", true));
         assertArrayEquals(Files.readAllBytes(Paths.get(remote + ".txt")), peer(home2, "peer:doziptransfer:localhost.copy1.zip.txt:copy1", true));
         peer(home2, "peer:dozipdelete:localhost.copy1.zip.txt:copy1", true);
         assertFalse(Files.exists(Paths.get(remote + ".txt")));
         assertEquals("Remote Host 'nohost' is not part of TFA Node List.\nFAILED", req("copytagfile:repofile-TAG-x:nohost"));
         assertEquals("ERROR: Invalid Copy Tag : badtag\nDONE", req("copytagfile:badtag:localhost"));
      }
      finally
      {
         // Runs even after a failed assertion: stops the collection, drops the host, stops or
         // kills the second daemon and deletes its home.
         req("stopcollection:21" + host);
         req("removehost:localhost");
         DaemonFixture.kill(home2, p2);
         DaemonFixture.deleteHome(home2);
      }
   }

   @Test
   @Order(6)
   void purgeRemovesOldUploadedCollections() throws Exception
   {
      // With minFileAgeToPurge at 1, a collection backdated by 3 h counts as old enough to purge.
      assertEquals("DONE", req("setconfig:minFileAgeToPurge=1"));
      assertEquals("DONE", req("setconfig:autoPurge=true"));
      Path repo = repo();
      // TFAPurgeManager purges when the daemon starts: coll1 (uploaded) is made 3 h old, coll2 stays new
      DaemonFixture.stopDaemon(home, daemon);
      daemon = null;
      assertTrue(repo.resolve("coll1").toFile().setLastModified(System.currentTimeMillis() - 3 * 3600000L));
      // The old pid and port files are removed so startDaemon waits for the new daemon to write
      // them instead of returning at once.
      Files.delete(home.resolve("internal/.pidfile"));
      Files.delete(home.resolve("internal/port.txt"));
      daemon = DaemonFixture.startDaemon(home);
      for (int i = 0; i < 60 && Files.exists(repo.resolve("coll1")); i++)
         Thread.sleep(500);
      assertFalse(Files.exists(repo.resolve("coll1")));
      assertTrue(Files.exists(repo.resolve("coll2")));
      assertTrue(new String(Files.readAllBytes(home.resolve("log/tfa.log"))).contains("PurgeTFAMetadata: Total Actions Purged"));
   }
}
