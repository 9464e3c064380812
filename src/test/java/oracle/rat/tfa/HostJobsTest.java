/*
 * Runs host-level jobs in this JVM, with no daemon, against a fresh copy of the home template that
 * each test loads through makeHome. masterElection registers the local host, adds one peer, and
 * checks which host setMasterNode and removeHost leave in Global.master_node. readersAndRegistry
 * checks how the task and file-type readers report bad input, and that a second Dom0 registration
 * replaces the first. privateNetworkCertificates drives a PrivateIPMessageHandler over a loopback
 * socket and checks where the three received files are written.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.xml.FileTypePatternXMLReader;
import oracle.rat.tfa.xml.TasksXMLReader;

/**
 * Host jobs without a daemon, on a copy of the home template: the master election, reader and
 * registry rules the daemon tests do not reach, and the private-network file transfer.
 */
public class HostJobsTest
{
   @TempDir
   Path home;

   @Test
   void masterElection() throws Exception
   {
      makeHome();
      // Trimmed because the expected host names below are compared without surrounding whitespace.
      String me = new Host().getHostname().trim();
      TFAHostManager.registerHost(new Host(), home.toString());
      assertEquals(me, Global.myhostname);
      TFAHostManager.addHostOnly(" 0000PeerA ", "blah", "blah", "/blah");
      // The master is set directly so that both elections below start from the local host as
      // master.
      Global.master_node = me;
      TFAHostManager.setMasterNode(true);
      assertEquals(me, Global.master_node, "current master is kept");
      TFAHostManager.setMasterNode(false);
      assertEquals("0000peera", Global.master_node, "first host other than the failed master");
      // The trailing space is accepted. Removing the current master hands the role back to the
      // local host.
      assertTrue(TFAHostManager.removeHost("0000peera ", me).startsWith("SUCCESS"));
      assertEquals(me, Global.master_node, "removed master is replaced");
   }

   @Test
   void readersAndRegistry() throws Exception
   {
      makeHome();
      StringWriter sw = new StringWriter();
      // An unknown task name is reported through the writer, not thrown.
      TasksXMLReader.getInstance().runTasks(Arrays.asList("nosuchtask"), new PrintWriter(sw, true));
      assertTrue(sw.toString().contains("Task nosuchtask not found"));

      // Written into the copied home that makeHome loaded. "a(b" leaves a group unclosed, so it is
      // not a valid regular expression, and testFileType returns the name of the file type that
      // fails.
      Files.write(home.resolve("resources/filetypepatterns.xml"),
            "<filetypes><filetype name=\"BAD\"><pattern>a(b</pattern></filetype></filetypes>".getBytes());
      assertEquals("BAD", FileTypePatternXMLReader.testFileType());


      // Only one Dom0 host is kept: the second call replaces "dom0a", whose trailing space does
      // not matter here.
      ExaDom0RegistryManager.addReplaceExaDom0Host("dom0a ");
      ExaDom0RegistryManager.addReplaceExaDom0Host("dom0b");
      assertEquals("dom0b", ExaDom0RegistryManager.getRegisteredExaDom0Host());
   }

   @Test
   void privateNetworkCertificates() throws Exception
   {
      makeHome();
      // With ssl.properties gone the handler answers NOTEXIST and takes the files. The second
      // connection below, made after they exist, gets EXIST instead.
      Files.delete(home.resolve("internal/ssl.properties"));
      byte[][] files = { "sslKey=1\n".getBytes(), new byte[] { 1, 2, 3 }, new byte[] { 4, 5 } };
      // Port 0 picks a free port. The client connects before accept is called, and the listen
      // backlog holds the connection until accept returns it.
      try (ServerSocket server = new ServerSocket(0); Socket c = new Socket("127.0.0.1", server.getLocalPort()))
      {
         new Thread(new PrivateIPMessageHandler(server.accept())).start();
         OutputStream os = c.getOutputStream();
         BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
         // The three numbers after the command match the byte lengths of the files in order: 9 for
         // "sslKey=1\n", then 3 and 2.
         os.write("guest1:recieveFile:9!3!2\n".getBytes());
         assertEquals("NOTEXIST", in.readLine());
         for (byte[] f : files)
         {
            os.write(f);
            // Each file is flushed and acknowledged with DONE before the next one is written on
            // the same stream.
            os.flush();
            assertEquals("DONE", in.readLine());
         }
      }
      // Gives the handler thread time to finish before the files are read back.
      Thread.sleep(500);
      assertArrayEquals(files[0], Files.readAllBytes(home.resolve("internal/ssl.properties")));
      assertArrayEquals(files[1], Files.readAllBytes(home.resolve("server.jks")));
      assertArrayEquals(files[2], Files.readAllBytes(home.resolve("client.jks")));
      try (ServerSocket server = new ServerSocket(0); Socket c = new Socket("127.0.0.1", server.getLocalPort()))
      {
         new Thread(new PrivateIPMessageHandler(server.accept())).start();
         // The sizes do not matter: the files now exist, so the handler answers EXIST.
         new PrintWriter(c.getOutputStream(), true).println("guest1:recieveFile:1!1!1");
         assertEquals("EXIST", new BufferedReader(new InputStreamReader(c.getInputStream())).readLine());
      }
   }

   private void makeHome() throws Exception
   {
      // Copies the template into the @TempDir and points the shared Properties at the copy. Every
      // test calls it first so that it works on its own home.
      Properties.getInstance(DaemonFixture.copyTemplate(home).toString());
   }
}
