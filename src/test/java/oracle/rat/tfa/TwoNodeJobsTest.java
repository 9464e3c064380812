package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two nodes as the README sets them up: two daemons, each in its own network namespace under its own host name
 * (nodea and nodeb on a veth link, their names in /etc/netns/&lt;namespace&gt;/hosts), publicIp=true, the same port
 * and the same keystore pair; the client runs on the node it asks.
 */
class TwoNodeJobsTest
{
   static final String[] NODES = { "nodea", "nodeb" };
   static final String PORT = "5111";
   static final String SETUP = "set -e\nfor n in nodea nodeb; do ip netns add tfa_$n; ip -n tfa_$n link set lo up\n"
         + "mkdir -p /etc/netns/tfa_$n; printf '127.0.0.1 localhost\\n10.231.0.1 nodea\\n10.231.0.2 nodeb\\n'"
         + " > /etc/netns/tfa_$n/hosts; done\nip link add tfa_veth_a type veth peer name tfa_veth_b\n"
         + "ip link set tfa_veth_a netns tfa_nodea; ip link set tfa_veth_b netns tfa_nodeb\n"
         + "ip -n tfa_nodea addr add 10.231.0.1/24 dev tfa_veth_a; ip -n tfa_nodea link set tfa_veth_a up\n"
         + "ip -n tfa_nodeb addr add 10.231.0.2/24 dev tfa_veth_b; ip -n tfa_nodeb link set tfa_veth_b up\necho ok\n";
   static final String CLEANUP = "for n in nodea nodeb; do ip netns del tfa_$n; rm -rf /etc/netns/tfa_$n; done 2>/dev/null; true";
   static Path[] homes = new Path[2];
   static Process[] daemons = new Process[2];

   @BeforeAll
   static void start() throws Exception
   {
      Assumptions.assumeTrue("root".equals(System.getProperty("user.name")), "network namespaces need root");
      DaemonFixture.run(30, "sh", "-c", CLEANUP);
      String setup = DaemonFixture.run(30, "sh", "-c", SETUP);
      Assumptions.assumeTrue(setup.trim().endsWith("ok"), "no network namespaces here: " + setup);
      for (int n = 0; n < 2; n++)
      {
         homes[n] = DaemonFixture.makeHome();
         Files.write(homes[n].resolve("internal/config.properties"), ("publicIp=true\nport=" + PORT + "\n").getBytes(),
               StandardOpenOption.APPEND);
      }
      for (String jks : new String[] { "server.jks", "client.jks" })
         Files.copy(homes[0].resolve(jks), homes[1].resolve(jks), StandardCopyOption.REPLACE_EXISTING);
      for (int n = 0; n < 2; n++)
         daemons[n] = DaemonFixture.startDaemon(homes[n], onNode(n));
   }

   @AfterAll
   static void stop() throws Exception
   {
      for (int n = 0; n < 2; n++)
      {
         if (daemons[n] != null)
            DaemonFixture.kill(homes[n], daemons[n]);
         if (homes[n] != null)
            DaemonFixture.deleteHome(homes[n]);
      }
      DaemonFixture.run(30, "sh", "-c", CLEANUP);
   }

   /** The command run on node n: in its namespace, under its host name. */
   static String[] onNode(int n, String... cmd)
   {
      List<String> c = new ArrayList<>(Arrays.asList("ip", "netns", "exec", "tfa_" + NODES[n], "unshare", "-u", "sh", "-c",
            "hostname " + NODES[n] + " && exec \"$0\" \"$@\""));
      c.addAll(Arrays.asList(cmd));
      return c.toArray(new String[0]);
   }

   /** CommandLine as root on node n, asking its own daemon. */
   static String cli(int n, String request) throws Exception
   {
      return DaemonFixture.run(120, onNode(n, DaemonFixture.JAVA, "-cp", DaemonFixture.CP, "oracle.rat.tfa.CommandLine",
            "-tfaHome", homes[n].toString(), "-port", PORT, NODES[n] + ":" + request)).trim();
   }

   @Test
   void nodesAnswerEachOtherAndStopAlone() throws Exception
   {
      assertEquals("CheckOK", cli(0, "checkTFAMain"), DaemonFixture.daemonOutput(homes[0]));
      assertEquals("SUCCESS - Host nodeb added to TFA", cli(0, "addhost:nodeb"));
      assertEquals("nodea\nnodeb\nDONE", cli(1, "printhosts"));
      // nodea's own record sorts first: the repository of nodeb is asked of nodeb all the same
      assertTrue(cli(0, "printrepository:nodeb").startsWith("nodeb!" + homes[1].resolve("repository") + "!OPEN!"));

      Files.createDirectories(homes[1].resolve("repository/tagx"));
      assertEquals("Tag already exists in host nodeb\nDONE", cli(0, "checktagexists:tagx:nodeb"));

      // copytagfile: nodeb fetches the tagged file from nodea
      byte[] data = new byte[100000];
      new java.util.Random(7).nextBytes(data);
      Files.write(Files.createDirectories(homes[0].resolve("repository/tagc")).resolve("f.bin"), data);
      Files.createDirectories(homes[1].resolve("repository/tagc"));
      assertEquals("DONE", cli(0, "copytagfile:repofile-TAG-tagc-FILE-f.bin:nodeb"));
      Path copy = homes[1].resolve("repository/tagc/f.bin");
      for (int i = 0; i < 100 && !(Files.exists(copy) && Files.size(copy) == data.length); i++)
         Thread.sleep(200);
      assertArrayEquals(data, Files.readAllBytes(copy));

      // a node status of a collection no longer watched stays first in the queue: the watch of a
      // later collection still takes its own node's statuses and the collection completes
      // (sent one way, as a node sends it: the client gets no reply and is ended after 10 s)
      DaemonFixture.run(10, onNode(0, DaemonFixture.JAVA, "-cp", DaemonFixture.CP, "oracle.rat.tfa.CommandLine", "-tfaHome",
            homes[0].toString(), "-port", PORT, "nodea:remotediagmonitor:1nodea:Completed Collection"));
      assertEquals("SUCCESS", cli(0, "startdiagcollection: -since 1h -node nodea,nodeb -tag tm -logid 31:31nodea"));
      String cols = "";
      for (int i = 0; i < 60 && !cols.contains("!COMPLETE!"); i++)
      {
         Thread.sleep(2000);
         cols = cli(0, "printcollections");
      }
      assertTrue(cols.contains("31nodea!tm!") && cols.contains("!COMPLETE!"), cols);

      // no handler thread of those transfers stays behind: each JVM ends while the other node is still up
      DaemonFixture.stopDaemon(homes[1], daemons[1]);
      DaemonFixture.stopDaemon(homes[0], daemons[0]);
   }
}
