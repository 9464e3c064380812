/*
 * Runs one daemon as root on a home that user nobody can read, then drives it in a fixed order set
 * by @Order. Test 1 registers nobody and creates its key pair; test 2 uses that key to pass the
 * non-root handshake through CommandLine under runuser; test 3 blocks, removes and swaps the key,
 * then re-adds the user; test 4 sends user commands with -c to "localhost", the same daemon under
 * a second name. Each later test depends on the state the earlier ones leave. Replies are read
 * directly, and forwarding is counted in tfa_trace.log.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import oracle.rat.tfa.ssh.KeyGen;

/**
 * Users and access through one running daemon: root's user commands (and their -c fan-out to a node
 * registered as "localhost", the same daemon), then CommandLine run as the user "nobody" with runuser:
 * the handshake, commands of NonRootMessageHandler, and the refusals (blocked, removed, wrong key).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UserAccessJobsTest
{
   /**
    * Must be a real local account: runuser switches to it, and the daemon makes it the owner of
    * the key copy.
    */
   static final String USER = "nobody";
   static Path home;
   static Process daemon;
   static String host;
   /**
    * Classpath copied under the home so that USER can read it, with a directory wildcard for the
    * jars.
    */
   static String userCp;

   @BeforeAll
   static void start() throws Exception
   {
      assumeTrue("root".equals(System.getProperty("user.name")), "the daemon serves users only when run as root");
      home = DaemonFixture.makeHome();
      // Gives other users read and search access to the home, so USER can reach jlib and its own
      // key directory.
      Files.setPosixFilePermissions(home, PosixFilePermissions.fromString("rwxr-xr-x"));
      Path cfg = home.resolve("internal/config.properties");
      // Raises traceLevel and othertraceLevel from 1 to 3 before start, so received messages reach
      // the trace. For example, "othertraceLevel=1" becomes "othertraceLevel=3"; lines with any
      // other value are left unchanged.
      Files.write(cfg, new String(Files.readAllBytes(cfg), StandardCharsets.UTF_8)
            .replaceAll("(?m)^(other)?traceLevel=1$", "$1traceLevel=3").getBytes(StandardCharsets.UTF_8));
      // the user's classpath under <home>/jlib, as the README lays it out: classes and libraries readable by all
      Path jlib = Files.createDirectories(home.resolve("jlib/lib"));
      Path classes = Paths.get(CommandLine.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      copyTree(classes, home.resolve("jlib/classes"));
      // Only jar entries are copied; directory entries of the test classpath are covered by the
      // copy of classes above.
      for (String e : DaemonFixture.CP.split(File.pathSeparator))
         if (e.endsWith(".jar"))
            Files.copy(Paths.get(e), jlib.resolve(Paths.get(e).getFileName()));
      userCp = home.resolve("jlib/classes") + File.pathSeparator + jlib + "/*";
      host = DaemonFixture.hostname();
      daemon = DaemonFixture.startDaemon(home);
   }

   @AfterAll
   static void stop() throws Exception
   {
      if (daemon != null)
         DaemonFixture.stopDaemon(home, daemon);
      if (home != null)
         DaemonFixture.deleteHome(home);
   }

   /**
    * Files.walk visits each directory before its contents, so every parent exists before a file is
    * copied into it. Files.copy throws if the target exists, so `to` must be fresh.
    */
   private static void copyTree(Path from, Path to) throws Exception
   {
      try (Stream<Path> s = Files.walk(from))
      {
         // The stream is iterated as an Iterable so that the checked IOException from copy
         // propagates, which a lambda could not do.
         for (Path p : (Iterable<Path>) s::iterator)
         {
            Path t = to.resolve(from.relativize(p).toString());
            if (Files.isDirectory(p))
               Files.createDirectories(t);
            else
               Files.copy(p, t);
         }
      }
   }

   private static String root(String request) throws Exception
   {
      return DaemonFixture.request(home, request);
   }

   /** CommandLine run as USER on the loopback port; returns all its output. */
   private static String asUser(String request) throws Exception
   {
      // The test is skipped, not failed, when runuser is not installed.
      assumeTrue(new File("/usr/sbin/runuser").canExecute() || new File("/sbin/runuser").canExecute(), "runuser");
      // The request is prefixed with the host name, and the run is limited to 120 seconds.
      return DaemonFixture.run(120, "runuser", "-u", USER, "--", DaemonFixture.JAVA, "-cp", userCp,
            "oracle.rat.tfa.CommandLine", "-tfaHome", home.toString(), "-port", nonRootPort(), host + ":" + request);
   }

   private static String nonRootPort() throws Exception
   {
      List<String> l = Files.readAllLines(home.resolve("internal/NonRootport.txt"));
      // Uses the last line of the port file; an empty file throws IndexOutOfBoundsException.
      return l.get(l.size() - 1).trim();
   }

   /** First answer of the daemon to the opening line of the handshake for a user. */
   private static String firstReply(String user) throws Exception
   {
      try (Socket s = new Socket("127.0.0.1", Integer.parseInt(nonRootPort())))
      {
         // A daemon that stays silent makes readLine throw SocketTimeoutException after 30 s
         // instead of hanging.
         s.setSoTimeout(30000);
         // Autoflush makes println send the line at once.
         new PrintWriter(s.getOutputStream(), true).println("~~~~~~reqUser=" + user + "~~~~~~");
         // Only the first reply line is read before the socket closes.
         return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
      }
   }

   private static String trace() throws Exception
   {
      return new String(Files.readAllBytes(home.resolve("log/tfa_trace.log")), StandardCharsets.UTF_8);
   }

   private static int count(String text, String what)
   {
      // Counts literal, non-overlapping matches; for example, count("a:b a:b", "a:b") is 2.
      Matcher m = Pattern.compile(Pattern.quote(what)).matcher(text);
      int n = 0;
      while (m.find())
         n++;
      return n;
   }

   @Test
   @Order(1)
   void rootAddsUserAndMakesKeys() throws Exception
   {
      // FAILED is the reply before USER is registered.
      assertEquals("FAILED", root("checktfaaccess:" + USER).trim());
      assertEquals("ADDED\nDONE", root("addtfauser:-local:" + USER + ":USER:false").trim());
      // A second add of the same user replies DONE without ADDED.
      assertEquals("DONE", root("addtfauser:-local:" + USER + ":USER:false").trim(), "already registered");
      assertEquals("SUCCESS", root("defaultusers:-local").trim());
      assertTrue(root("listtfausers:").matches("(?s).*\\n" + USER + "\\s+USER\\s+false\\s+ALLOWED\\n.*"));
      assertEquals("SUCCESS", root("checktfaaccess:" + USER).trim());
      assertEquals("ACCESS GRANTED\nDONE", root("checkuseraccess:" + USER).trim());
      // An unknown user gets a bare DONE, with no ACCESS GRANTED.
      assertEquals("DONE", root("checkuseraccess:nosuchuser").trim());
      assertEquals("SUCCESS", root("checkaccessonremote:localhost:" + USER).trim());
      assertEquals("FAILED", root("checkaccessonremote:localhost:nosuchuser").trim());
      // Blocking an unknown user likewise replies only DONE.
      assertEquals("DONE", root("blocktfauser:-local:nosuchuser").trim());

      assertEquals("SUCCESS", root("createuserkey:").trim());
      Path priv = home.resolve("internal/.root/" + USER + "_mykey.rsa");
      Path copy = home.resolve("." + USER + "/" + USER + "_mykey.rsa.pub");
      assertTrue(Files.exists(priv));
      // The copy handed to USER matches the public key the daemon keeps under internal/.root, line
      // for line.
      assertEquals(Files.readAllLines(Paths.get(priv + ".pub")), Files.readAllLines(copy));
      assertEquals(USER, Files.getOwner(copy).getName());
      assertEquals(USER, Files.getOwner(copy.getParent()).getName());
   }

   @Test
   @Order(2)
   void userPassesHandshakeAndIsAnswered() throws Exception
   {
      assertEquals("CheckOK", asUser("checkTFAMain:").trim());
      assertEquals("TFA_RUN_MODE:STANDALONE\nDONE", asUser("getTFARunMode:").trim());
      assertEquals(home + "\nDONE", asUser("printtfahome:").trim());
      assertTrue(asUser("listtfausers:").contains(USER));
      String[] left;
      try (Stream<Path> s = Files.list(home.resolve("." + USER)))
      {
         left = s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith("_session.lk")).toArray(String[]::new);
      }
      // No "_session.lk" files may remain in USER's directory.
      assertEquals(0, left.length, "session files are removed after the handshake");

      // the daemon adds -user <user> itself, and refuses one given by the user
      assertEquals("SUCCESS", asUser("startdiagcollection: -since 1h -logid 4321 :4321" + host).trim());
      // The stored action shows "-user nobody" inserted just before -logid.
      assertTrue(root("printactions:").contains("-since 1h -user " + USER + " -logid 4321 :4321" + host));
      assertEquals("Invalid User argument passed\nFAIL",
            asUser("startdiagcollection: -since 1h -user root -logid 4321 :4321" + host).trim());

      // tfactl (absent) is run through root's daemon under su <user> -c
      assertTrue(asUser("executecommandprint:" + host + ":tfactlruntool:-h").trim().endsWith("DONE"));
      // The trace shows the command run through su as USER.
      assertTrue(trace().contains(":runcommandinhost:su " + USER + " -c tfactlruntool:-h"));
      assertEquals("Remote Host 'nohost' is not part of TFA Node List.\nFAILED",
            asUser("executecommandprint:nohost:tfactlruntool:-h").trim());
      assertEquals("Unknown or Invalid Action received for user : " + USER + "\nFAIL", asUser("nosuchaction:").trim());
   }

   @Test
   @Order(3)
   void blockedRemovedOrWrongKeyGetsLoginFailed() throws Exception
   {
      // A registered, unblocked user gets a session id as the first reply.
      assertTrue(firstReply(USER).startsWith("sessionid="));

      Path copy = home.resolve("." + USER + "/" + USER + "_mykey.rsa.pub");
      byte[] good = Files.readAllBytes(copy);
      Path other = Files.createTempDirectory("tfa_key");
      try
      {
         KeyGen.generateKeyFiles("rsa", other.resolve("k").toString(), USER);
         // Replaces USER's public key copy with one from a fresh pair, so the daemon's check
         // fails; finally restores the original bytes.
         Files.write(copy, Files.readAllBytes(other.resolve("k.pub")));
         assertEquals("LOGINFAILED", asUser("checkTFAMain:").trim());
      }
      finally
      {
         Files.write(copy, good);
         DaemonFixture.deleteHome(other);
      }

      assertEquals("BLOCKED\nDONE", root("blocktfauser:-local:" + USER).trim());
      // A blocked user is refused at the first handshake line.
      assertEquals("LOGINFAILED", firstReply(USER));
      String out = asUser("checkTFAMain:");
      assertTrue(out.contains("Failed in reading session id") && !out.contains("CheckOK"), out);
      assertEquals("UNBLOCKED\nDONE", root("unblocktfauser:-local:" + USER).trim());
      assertEquals("CheckOK", asUser("checkTFAMain:").trim());

      assertEquals("REMOVED\nDONE", root("removetfauser:-local:" + USER).trim());
      assertFalse(Files.exists(home.resolve("internal/.root/" + USER + "_mykey.rsa")));
      assertFalse(Files.exists(home.resolve("internal/.root/" + USER + "_mykey.rsa.pub")));
      // After removal, USER gets the same refusal as a name that was never added.
      assertEquals("LOGINFAILED", firstReply(USER));
      assertEquals("LOGINFAILED", firstReply("nosuchuser"));
      // Re-adds USER; test 4's removeallusers later clears it.
      assertEquals("ADDED\nDONE", root("addtfauser:-local:" + USER + ":USER:false").trim());
   }

   @Test
   @Order(4)
   void dashCSendsOnToTheOtherNodeOnce() throws Exception
   {
      // Registers this daemon as a second node called localhost, so that -c has a node to forward
      // to.
      assertTrue(root("addhost:localhost:cli:" + DaemonFixture.port(home)).startsWith("SUCCESS"));
      try
      {
         String u = "tfafanout";
         // Each row pairs a request with its exact expected reply.
         String[][] steps = { { "addtfauser:-c:" + u + ":USER:true", "ADDED\nDONE" },
            { "blocktfauser:-c:" + u, "BLOCKED\nDONE" }, { "unblocktfauser:-c:" + u, "UNBLOCKED\nDONE" },
            { "removetfauser:-c:" + u, "REMOVED\nDONE" }, { "defaultusers:-c", "SUCCESS" },
            { "removeallusers:-c", "REMOVED\nDONE" }, { "resettfausers:-c", "RESET\nDONE" } };
         for (String[] step : steps)
         {
            // the node gets it once, as -local (the same daemon under a second name does not send it on again)
            String sent = "Received: Message " + host + ":" + step[0];
            // On the node, the message must arrive with -c turned into -local.
            String forwarded = sent.replace(":-c", ":-local");
            // Earlier steps can leave forwarded lines that match, so only lines added after this
            // count.
            int before = count(trace(), forwarded);
            assertEquals(step[1], root(step[0]).trim(), step[0]);
            String t = trace();
            // defaultusers answers SUCCESS (where the client stops) before it sends the command on
            for (int i = 0; i < 50 && count(t, forwarded) == before; i++, t = trace())
               Thread.sleep(200);
            // The -c message is received exactly once, so the node does not send it back again.
            assertEquals(1, count(t, sent), step[0]);
            assertEquals(before + 1, count(t, forwarded), step[0]);
         }
         assertTrue(trace().contains("TFAAccessManager : Status from localhost : BLOCKED"));
         assertFalse(root("listtfausers:").contains(USER));
      }
      finally
      {
         // Removes the second node; the reply is not checked.
         root("removehost:localhost");
      }
   }
}
