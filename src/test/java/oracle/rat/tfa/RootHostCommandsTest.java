/*
 * Starts one daemon for the class, with a script at bin/tfactl that prints "tfactl ran:" followed
 * by its arguments, so relayed commands show in the replies. Each test sends root commands through
 * req and compares the reply text. fanOutToPeer registers "localhost" as a second host, which
 * reaches the same daemon, so commands sent to the peer come back through it. The tests set no
 * order but share the one daemon, so hostsAndNodes and fanOutToPeer each leave the host list
 * holding only the local host, as printhosts shows at their start and end.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Root commands on hosts and nodes, Dom0/ExaDom0, problem sets and tasks, and the fan-out to a
 * second registered node (the same daemon registered as "localhost"), through CommandLine and the
 * SSL socket of one daemon.
 */
public class RootHostCommandsTest
{
   static Path home;
   static Process daemon;
   static String me;

   @BeforeAll
   static void start() throws Exception
   {
      home = DaemonFixture.makeHome();
      // stands in for the absent tfactl so that a command run on the peer shows in the reply
      Path tfactl = home.resolve("bin/tfactl");
      Files.createDirectories(tfactl.getParent());
      // Prints its arguments after "tfactl ran:", so a reply shows what the daemon passed to it.
      Files.write(tfactl, "#!/bin/sh\necho \"tfactl ran: $*\"\n".getBytes());
      // The execute bits let the daemon run the script.
      Files.setPosixFilePermissions(tfactl, PosixFilePermissions.fromString("rwxr-xr-x"));
      daemon = DaemonFixture.startDaemon(home);
      me = DaemonFixture.hostname();
   }

   @AfterAll
   static void stop() throws Exception
   {
      if (daemon != null)
         DaemonFixture.stopDaemon(home, daemon);
      DaemonFixture.deleteHome(home);
   }

   static String req(String r) throws Exception
   {
      return DaemonFixture.request(home, r);
   }

   @Test
   void hostsAndNodes() throws Exception
   {
      // trim drops trailing whitespace from the reply before the exact comparison.
      assertEquals(me + "\nDONE", req("printhosts:").trim());
      assertEquals("SUCCESS", req("hostsync:peer2").trim());
      assertTrue(req("printhosts:").contains("peer2\n"));
      req("deletehostfromnode:peer2");
      assertFalse(req("printhosts:").contains("peer2"));
      assertTrue(req("checkremovedhost:peer2").startsWith("NOT REMOVED\nDONE"));
      assertTrue(req("updatehost:").startsWith("Host " + me + " updated in TFA"));
      // The reserved .invalid domain never resolves, so the host cannot be added.
      assertTrue(req("addhost:nosuch.invalid").startsWith("FAILED"));
      // a refused removal of the local host keeps its port: checkTFAStatus still answers
      assertTrue(req("removehost:" + me).startsWith("FAILED - Cannot remove the local host"));
      assertTrue(req("checkTFAStatus:noinv").startsWith("CheckOK!" + me + "!"), req("checkTFAStatus:noinv"));
      // the new master that TFAMasterNodePollingThread broadcasts
      assertEquals("DONE", req("setmaster:" + me).trim());
      // The key is 64 lowercase hex digits followed by DONE. (?s) lets .* match any lines after
      // it.
      assertTrue(req("gethashkey:").matches("(?s)[0-9a-f]{64}\nDONE.*"));
      assertEquals("SUCCESS", req("addcluster:").trim());
      assertTrue(req("printconfiguredcomputenodes:").startsWith("DONE"));
      // The java.home of the running JVM is a valid Java home. A path that does not exist gives
      // FAIL.
      assertEquals("SUCCESS", req("updateJavaHome:" + System.getProperty("java.home")).trim());
      assertEquals("FAIL", req("updateJavaHome:/nonexistent").trim());
      // The tag tfactlruntool runs the script with "run" before the given arguments. A tag that is
      // not known is refused.
      assertTrue(req("runcommandinhost:tfactlruntool:a b").startsWith("tfactl ran: run a b\nDONE"));
      assertTrue(req("runcommandinhost:nosuchtag").startsWith("ERROR: Unauthorized TFA command : nosuchtag"));
      // A host that is not in the node list is refused.
      assertTrue(req("executecommand:nohost:removecellnames").contains("is not part of TFA Node List.\nFAILED"));
      assertTrue(req("executecommandprint:" + me + ":badtag").contains("not valid for executecommandprint : " + me + ":badtag"));
   }

   @Test
   void fanOutToPeer() throws Exception
   {
      // localhost resolves to this machine, so the peer is this same daemon.
      assertEquals("SUCCESS - Host localhost added to TFA", req("addhost:localhost").trim());
      try
      {
         // The new host is listed before the local one.
         assertTrue(req("printhosts:").startsWith("localhost\n" + me + "\nDONE"));
         assertTrue(req("addhost:localhost").startsWith("FAILED - Host localhost is already part of TFA"));
         // the local config, then the peer's relayed one
         String cfg = req("printconfig:all");
         // Three lines: the local config, the peer's relayed config (the same daemon, so the same
         // line), then DONE.
         assertEquals(3, cfg.split("\n").length, cfg);
         assertEquals(cfg.split("\n")[0], cfg.split("\n")[1]);
         String tfactl = home.resolve("bin/tfactl").toString();
         // The full command line is run on the peer, so the script echoes "print status".
         assertTrue(req("executecommand:localhost:" + tfactl + " print status").startsWith("tfactl ran: print status\nDONE"));
         // The tag tfactloratop expands to "analyze -comp oratop" followed by the given arguments.
         assertTrue(req("executecommandprint:localhost:tfactloratop:-database x")
               .startsWith("tfactl ran: analyze -comp oratop -database x\nDONE"));
         // the peer deletes this host from its (here: the same) host list
         assertTrue(req("sendselfuninstalltohost:").startsWith("DONE"));
         // Only localhost remains, because the daemon deleted its own host name. updatehost then
         // registers the local host again.
         assertEquals("localhost\nDONE", req("printhosts:").trim());
         req("updatehost:");
      }
      finally
      {
         // In finally so the host list is cleaned up even when an assertion above fails.
         assertTrue(req("removehost:localhost").startsWith("SUCCESS - Host localhost removed from TFA"));
      }
      assertTrue(req("checkremovedhost:localhost").startsWith("REMOVED\nDONE"));
      req("hostsync:localhost");
      assertEquals(me + "\nDONE", req("printhosts:").trim(), "hostsync does not re-add a removed host");
      assertTrue(req("removehost:localhost").startsWith("FAILED - Host localhost is not part of TFA"));
   }

   @Test
   void dom0AndExaDom0() throws Exception
   {
      // NULL while no ExaDom0 is registered.
      assertEquals("NULL\nDONE", req("printExaDom0:").trim());
      // A second add of the same address fails, as does a second remove. The list is empty again
      // at the end.
      assertEquals("SUCCESS", req("adddom0ip:192.168.17.2").trim());
      assertTrue(req("adddom0ip:192.168.17.2").startsWith("FAILED"));
      assertEquals("192.168.17.2\nDONE", req("printdom0ip:").trim());
      assertEquals("SUCCESS", req("removedom0ip:192.168.17.2").trim());
      assertTrue(req("removedom0ip:192.168.17.2").startsWith("FAILED"));
      assertEquals("DONE", req("printdom0ip:").trim());
      // Registers the local host as the ExaDom0 host.
      req("registerExaDom0:");
      assertEquals(me + "\nDONE", req("printExaDom0:").trim());
   }

   @Test
   void problemSetsAndTasks() throws Exception
   {
      // Problem set 1 lists the load and diskspace tasks that runtasks:1 runs below.
      assertTrue(req("printproblemsets:").startsWith("1. Host is slow : load and free disk space of this host\n2. Disk is full"));
      String out = req("runtasks:1");
      assertTrue(out.startsWith("Task load : Load average [uptime]\n") && out.contains("Task diskspace : Free disk space [df -k]\n"), out);
      // 3 is not accepted as a problem set.
      assertTrue(req("runtasks:3").startsWith("INVALID INPUT\nFAILED"));
      assertTrue(req("validatefiletypepattern:").startsWith("Valid FileTypePatternXML\nDONE"));
      assertEquals("SUCCESS", req("createSimileTimeline:").trim());
      assertTrue(Files.exists(home.resolve("output/simile/timeline.json")));
      // The ";" is refused with the invalid-characters reply.
      assertTrue(req("runtasks:1;x").startsWith("Invalid characters found in argument passed\nFAIL"));
   }
}
