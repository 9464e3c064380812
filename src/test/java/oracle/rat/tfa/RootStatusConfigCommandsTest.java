/*
 * Starts one daemon on a new home for the whole class and sends it root requests through
 * DaemonFixture.request. Each test checks the replies and also the files the daemon writes:
 * config.properties, ssl.properties, tfa.log and tfa_trace.log. All tests share home, daemon and
 * me, and the daemon keeps its state between tests, so the restricted protocols, config values and
 * tracing set by one test stay in place for the next. setSsl edits ssl.properties as plain text,
 * and config() reloads config.properties from disk on each call, so assertions see only what the
 * daemon persisted.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Root commands on status and config, and on cookie and wallet, through CommandLine and the SSL
 * socket of one daemon; plus the arguments the daemon refuses and the commands it allows before
 * the keys are set.
 */
public class RootStatusConfigCommandsTest
{
   /**
    * Created once in start and deleted in stop; every relative path in the tests resolves against
    * it.
    */
   static Path home;
   /**
    * Its pid must appear in the checkTFAStatus replies.
    */
   static Process daemon;
   /**
    * Host name the replies are expected to carry, for example in "Available : [...]!<me>".
    */
   static String me;

   @BeforeAll
   static void start() throws Exception
   {
      // If this assumption fails, every test is skipped and home and daemon stay null, which the
      // checks in stop allow for.
      Assumptions.assumeTrue("root".equals(System.getProperty("user.name")), "the SSL client path is root's");
      home = DaemonFixture.makeHome();
      // the daemon reads userCert once at start: 0 lets sslKey=0 (read per request) restrict the commands
      setSsl("userCert=1", "userCert=0");
      daemon = DaemonFixture.startDaemon(home);
      // Only the file goes back to userCert=1; the running daemon keeps the 0 it read at start.
      setSsl("userCert=0", "userCert=1");
      me = DaemonFixture.hostname();
      // the scanner setconfig rtscan stops is started after the acceptor, before the purge threads
      for (int i = 0; i < 300 && !read("log/tfa.log").contains("TFAIndexPurgeThread : started"); i++)
         Thread.sleep(200);
   }

   @AfterAll
   static void stop() throws Exception
   {
      // Either field can be null when start ended early, at the root assumption or before the
      // daemon came up.
      if (daemon != null)
         DaemonFixture.stopDaemon(home, daemon);
      if (home != null)
         DaemonFixture.deleteHome(home);
   }

   /**
    * One request to the class's daemon; the reply comes back as a string, usually ending in
    * "DONE", "SUCCESS" or "FAIL".
    */
   static String req(String r) throws Exception
   {
      return DaemonFixture.request(home, r);
   }

   static String read(String file) throws Exception
   {
      // Reads the whole file as UTF-8 and throws if it does not exist yet.
      return new String(Files.readAllBytes(home.resolve(file)), StandardCharsets.UTF_8);
   }

   static void setSsl(String from, String to) throws Exception
   {
      Path ssl = home.resolve("internal/ssl.properties");
      // Replaces every occurrence of from, and does nothing when from is absent, so each call must
      // match the current text: setSsl("sslKey=1", "sslKey=0") is undone by setSsl("sslKey=0",
      // "sslKey=1").
      Files.write(ssl, read("internal/ssl.properties").replace(from, to).getBytes(StandardCharsets.UTF_8));
   }

   static java.util.Properties config() throws Exception
   {
      // A new Properties object on each call, so a value removed from the file does not linger
      // from an earlier read.
      java.util.Properties p = new java.util.Properties();
      try (FileInputStream in = new FileInputStream(home.resolve("internal/config.properties").toFile()))
      {
         p.load(in);
      }
      return p;
   }

   @Test
   void status() throws Exception
   {
      String build = read("internal/build_version.txt").trim();
      assertEquals("CheckOK", req("checkTFAMain:"));
      String port = DaemonFixture.port(home);
      // With noinv, the status line ends with a newline right after the build; without an
      // argument, a "!" follows the build and more fields come after it.
      assertTrue(req("checkTFAStatus:noinv").startsWith("CheckOK!" + me + "!" + daemon.pid() + "!" + port + "!1.0.0.0.0!" + build + "\n"));
      assertTrue(req("checkTFAStatus:").startsWith("CheckOK!" + me + "!" + daemon.pid() + "!" + port + "!1.0.0.0.0!" + build + "!"));
      assertEquals("TFA Version : 1.0.0.0.0\nDONE", req("checkversion:"));
      assertTrue(req("Bye:").startsWith("Bye\n"));
      assertEquals(build + "\nDONE", req("printbuildversion:"));
      assertEquals(home + "\nDONE", req("printtfahome:"));
      // The log directory comes back with a trailing "!".
      assertEquals(home.resolve("log") + "!\nDONE", req("getLogDirectory:"));
      assertTrue(req("checkkeystoresupdated:").startsWith(me + "!true\n"));
      assertEquals("DONE", req("lastrediscoveryrun:"), "the first rediscovery waits 5 minutes");
      assertEquals("DONE", req("printipaddress:"), "collection.pl is absent");
      assertEquals(me + "!\nDONE", req("getReplacedHostName:" + me), "masking is off unless set");
      // the template restricts TLSv1 and TLSv1.1; restrictprotocol adds one and persists the list
      assertTrue(req("printprotocols:").matches("(?s)Available : \\[.*TLSv1.2.*\\]!" + me + "\nRestricted : \\[TLSv1, TLSv1.1\\]!" + me + "\nDONE"));
      assertEquals("Protocol SSLv9 not supported in " + me + "\nDONE", req("restrictprotocol:SSLv9:0"));
      assertEquals("Protocol TLSv1 already restricted in " + me + "\nDONE", req("restrictprotocol:TLSv1:0"));
      // The reply is SUCCESS, and the list is stored in this order, comma-separated with no
      // spaces.
      assertEquals("SUCCESS", req("restrictprotocol:TLSv1.3:0"));
      assertEquals("TLSv1,TLSv1.1,TLSv1.3", config().getProperty("restrictedProtocols"));
      // With TLSv1, TLSv1.1 and TLSv1.3 restricted, TLSv1.2 is the only enabled protocol left, so
      // this restriction is refused and the list stays as it was.
      assertTrue(req("restrictprotocol:TLSv1.2:0").startsWith("FAILED Restricting TLSv1.2 will leave no supported enabled protocol"));
      // These restrictions stay on the daemon for the rest of the class.
      assertTrue(req("printprotocols:").startsWith("Available : [TLSv1.2]!" + me + "\nRestricted : [TLSv1, TLSv1.1, TLSv1.3]!"));
   }

   @Test
   void setconfigEveryKey() throws Exception
   {
      // the template config is what the daemon loaded: rtscan, odscan and the thresholds are not the defaults
      String[] cfg = req("printconfig:").split("\n")[0].split("!");
      // Fields 0 to 3 of the first printconfig line: the version, then three booleans.
      assertEquals("1.0.0.0.0 false true true", String.join(" ", cfg[0], cfg[1], cfg[2], cfg[3]));
      assertEquals("12 500", cfg[21] + " " + cfg[22]);

      // rtscan is set twice and ends true, so the check loop below starts at index 1 and skips the
      // overwritten rtscan=false.
      String[] persisted = { "rtscan=false", "rtscan=true", "odscan=false", "minSpaceForRTScan=600",
            "minTimeForAutoDiagCollection=200", "firediagcollect=true", "internalSearchString=true",
            "firediagcollectRT=true", "firediagcollectOD=true", "autoPurge=false", "minFileAgeToPurge=20",
            "trimfiles=false", "trimsize=1000", "fileCountInventorySwitch=5000", "inventoryThreadPoolSize=6",
            "collectAllDirsByFile=false" };
      for (String kv : persisted)
         assertEquals("DONE", req("setconfig:" + kv), kv);
      // These keys answer DONE as well but are not stored under their own names: each tracelevel
      // value is stored as a per-area trace key, and nosuchkey must not be stored at all.
      for (String kv : new String[] { "tracelevel=INVENTORY:2:0", "tracelevel=COLLECT:3:0", "tracelevel=SCAN:4:0",
            "secureadd=true", "autopatchingenabled=true", "nosuchkey=1" })
         assertEquals("DONE", req("setconfig:" + kv), kv);
      assertEquals("UPDATED\nDONE", req("updateMaxLogSize:60:-l"));
      assertEquals("UPDATED\nDONE", req("updateMaxLogCount:12:-l"));
      assertEquals("UPDATED\nDONE", req("updateMaxCoreFileSize:30:-l"));
      assertEquals("UPDATED\nDONE", req("updateMaxCoreCollectionSize:400:-l"));

      java.util.Properties p = config();
      for (int i = 1; i < persisted.length; i++)
         assertEquals(persisted[i].split("=")[1], p.getProperty(persisted[i].split("=")[0]), persisted[i]);
      assertEquals("2 3 4", String.join(" ", p.getProperty("inventorytraceLevel"), p.getProperty("collectiontraceLevel"),
            p.getProperty("scantraceLevel")));
      assertEquals("60 12 30 400", String.join(" ", p.getProperty("maxLogSize"), p.getProperty("maxLogCount"),
            p.getProperty("maxCoreFileSize"), p.getProperty("maxCoreCollectionSize")));
      assertNull(p.getProperty("nosuchkey"));

      // printconfig:local uses a different field layout from the printconfig reply read above.
      cfg = req("printconfig:local").split("\n")[0].split("!");
      assertEquals("true true false", cfg[1] + " " + cfg[2] + " " + cfg[3]);
      assertEquals("true true false", cfg[5] + " " + cfg[6] + " " + cfg[7]);
      assertEquals("2 3 4", cfg[9] + " " + cfg[10] + " " + cfg[11]);
      // Field 15 is the host; fields 16 to 19 hold the four limits set by the update commands.
      assertEquals(me + " 60 12 30 400 false 20 600", String.join(" ", cfg[15], cfg[16], cfg[17], cfg[18], cfg[19], cfg[20], cfg[21], cfg[22]));
      assertEquals("Number of Threads to inventory files in parallel : 6\n\nFile Count to switch inventory to parallel file processing : 5000\n\n"
            + "Search String based script execution : ON\n\nCollect All Directories by XML file : OFF\n\nDONE", req("printinternalconfig:"));
      assertTrue(req("checkautopatchingenabled:").startsWith(me + "!true\n"));

      String build = read("internal/build_version.txt").trim();
      // The build version is restored right after this, because status compares printbuildversion
      // with build_version.txt and test order is not fixed.
      assertEquals("DONE", req("setconfig:buildversion=1.0.0.0.0_20300101000000"));
      assertEquals("1.0.0.0.0_20300101000000\nDONE", req("printbuildversion:"));
      req("setconfig:buildversion=" + build);

      // sslconfig rewrites ssl.properties with encrypted passwords; the next request decrypts them
      String pass = DaemonFixture.STORE_PASS;
      // Arguments after sslconfig: flag 0, the server keystore path and its password twice, then
      // the client keystore path and its password twice.
      assertEquals("DONE", req("setconfig:sslconfig:0:" + home.resolve("server.jks") + ":" + pass + ":" + pass + ":"
            + home.resolve("client.jks") + ":" + pass + ":" + pass));
      assertTrue(read("internal/ssl.properties").contains("userCert=1"));
      assertTrue(read("internal/ssl.properties").contains("clientCert=" + home.resolve("client.jks")));
      // Proves the daemon can still serve requests once the passwords in ssl.properties are
      // encrypted.
      assertEquals("CheckOK", req("checkTFAMain:"));

      // flag 1 sends the setting on to the other nodes: here the same daemon registered as "localhost"
      assertTrue(req("addhost:localhost").startsWith("SUCCESS"));
      // The host is removed in finally so that a failed assertion does not leave a second node
      // registered for the other tests.
      try
      {
         assertEquals("DONE", req("setconfig:minFileAgeToPurge=21:1"), "the peer answered");
         // The peer is this same daemon, so the value it stored shows up in this home's
         // config.properties.
         assertEquals("21", config().getProperty("minFileAgeToPurge"));
      }
      finally
      {
         assertTrue(req("removehost:localhost").startsWith("SUCCESS"));
      }

      // publicIp drops the port files and asks the supervisor for a restart
      String port = DaemonFixture.port(home);
      assertEquals("DONE", req("setconfig:publicIp=false"));
      assertEquals("false", config().getProperty("publicIp"));
      assertFalse(Files.exists(home.resolve("internal/port.txt")));
      assertTrue(Files.exists(home.resolve("internal/.initRestartTFA")));
      // The daemon removed port.txt, so it is written back with the port saved before the call;
      // later requests need it.
      Files.write(home.resolve("internal/port.txt"), (port + "\n").getBytes());
   }

   @Test
   void cookieWalletAndTracing() throws Exception
   {
      assertEquals("SUCCESS", req("settracingon:"));
      // Trace level 3 for the OTHER area, so the received messages checked below are traced.
      assertEquals("DONE", req("setconfig:tracelevel=OTHER:3:0"));
      assertEquals("DONE", req("setconfig:cookie=ck-one"));
      // walletpassword is set once with the ":0" suffix and once without it; both forms must be
      // accepted.
      assertEquals("DONE", req("setconfig:walletpassword=wallet-one:0"));
      assertEquals("ck-one\nDONE", req("printcookie:"));
      assertEquals("wallet-one\nDONE", req("printwalletpassword:"));
      assertEquals("DONE", req("setconfig:walletpassword=wallet-two"));
      assertEquals("wallet-two\nDONE", req("printwalletpassword:"));
      // secrets are masked before the received message is traced
      String trace = read("log/tfa_trace.log");
      // Both secrets appear only as "*****" in the trace.
      assertTrue(trace.contains("setconfig:walletpassword=*****") && trace.contains("setconfig:cookie=*****"));
      assertFalse(trace.contains("wallet-one") || trace.contains("wallet-two") || trace.contains("ck-one"));

      assertEquals("SUCCESS", req("settracingoff:"));
      req("printtfahome:");
      // With tracing off, the next request must leave no trace line.
      assertFalse(read("log/tfa_trace.log").contains("printtfahome"));
      assertEquals("SUCCESS", req("settracingon:"));
      req("printtfahome:");
      assertTrue(read("log/tfa_trace.log").contains("Name : printtfahome"));
      // Puts the OTHER trace level back to 1; the reply is not checked.
      req("setconfig:tracelevel=OTHER:1:0");

      String log = req("printlog:");
      assertTrue(log.startsWith("Node: " + me + "\n") && log.contains("TFAMain Starting") && log.endsWith("\nDONE"));
      String tail = req("taillog:");
      // Splitting on newlines counts the final DONE line, so the tail holds at most 100 log lines.
      assertTrue(tail.endsWith("\nDONE") && tail.split("\n").length <= 101);
   }

   @Test
   void refusedArguments() throws Exception
   {
      // Snapshot of config.properties, used to prove that the refused setconfig calls wrote
      // nothing.
      String before = read("internal/config.properties");
      // A ";" inside a value is refused before any key is set.
      assertEquals("Invalid characters found in argument passed\nFAIL", req("setconfig:rtscan=false;id"));
      // A "$(" substitution is refused the same way.
      assertEquals("Invalid characters found in argument passed\nFAIL", req("setconfig:trimsize=$(id)"));
      // A user given with -u is refused for root's printconfig as well.
      assertEquals("Invalid User argument passed\nFAIL", req("printconfig:-u root"));
      assertEquals(before, read("internal/config.properties"));
      // Each refusal is logged at ERROR level in tfa.log.
      assertTrue(read("log/tfa.log").contains("[ERROR] [Invalid characters found in TFA CommandLine]"));
      assertEquals("Unknown Action received\nFAIL", req("nosuchcommand:"));

      // with sslKey=0 and userCert=0 only the commands named before keys are set pass
      setSsl("sslKey=1", "sslKey=0");
      // sslKey=1 is put back in finally so that a failed check does not leave later tests
      // restricted.
      try
      {
         // Allowed while the keys are unset; the reply is a byte count followed by DONE.
         assertTrue(req("printmaxsizeofrepository:").matches("\\d+\nDONE"));
         assertEquals("CheckOK", req("checkTFAMain:"));
         assertEquals("TFA is not yet secured to run all commands\nFAIL", req("printconfig:"));
      }
      finally
      {
         setSsl("sslKey=0", "sslKey=1");
      }
      // With sslKey=1 back in the file, the full set of commands is accepted again.
      assertTrue(req("printconfig:").endsWith("\nDONE"));
   }
}
