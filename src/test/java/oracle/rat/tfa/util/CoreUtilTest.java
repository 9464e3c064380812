/*
 * Tests core utilities, each on its own template home where needed. Properties must apply
 * config.properties settings added to the home, and with publicIp it must publish a public port in
 * the port file and the global port mapping. Output must print traces by level,
 * Security.hasInValidChars must refuse shell metacharacters, and an upload must finish against a
 * local HTTP server even when curl writes a great deal to its error output. Tests that change
 * global state (stdout, trace level, publicIp) restore it in finally.
 */
package oracle.rat.tfa.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.DaemonFixture;
import oracle.rat.tfa.analysis.Globals.Global;

/**
 * Core utilities: Properties applying the home's config (and publishing a public port), trace
 * levels of Output and the argument check of Security.
 */
public class CoreUtilTest
{
   @TempDir
   Path tmp;

   @Test
   public void configOfTheHomeIsApplied() throws Exception
   {
      File home = DaemonFixture.copyTemplate(tmp.resolve("home")).toFile();
      File config = new File(home, "internal/config.properties");
      // Three settings are appended, and the assertions below check their effects.
      Files.write(config.toPath(), "publicIp=true\nfirediagcollect=true\nnodeType=ExadataDom0\n".getBytes(),
            java.nio.file.StandardOpenOption.APPEND);
      try
      {
         Properties p = Properties.getInstance(home.getPath());
         assertEquals(Boolean.TRUE, Global.isAllowZips());
         assertTrue(Properties.isExadata());
         // a public port is published as ConnectionAcceptor publishes the loopback one
         String port = p.getSocketPort();
         // "-1" would mean no port was set. The port file must hold just that port, and the
         // mapping must give it for this host.
         assertNotEquals("-1", port);
         assertEquals(Collections.singletonList(port), Files.readAllLines(new File(Properties.portFile).toPath()));
         assertEquals(Integer.valueOf(port), Global.getPortMapping().get(Global.myhostname));
      }
      finally
      {
         // publicIp is static, so it is turned off again even if an assertion failed, and later
         // homes do not publish a public port.
         Properties.publicIp = false;
      }
   }

   @Test
   public void printTraceHonoursTraceLevel()
   {
      // Keeps stdout and the trace level so the finally block can put both back for the other
      // tests.
      PrintStream saved = System.out;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      int savedLevel = Global.getTraceLevel();
      try
      {
         System.setOut(new PrintStream(buf, true));
         Global.setTracingOn();
         // Level 2: the message at level 2 is printed and the one at 3 is not. The facility form
         // at level 1 is printed, and print ignores the level.
         Global.setTraceLevel(2);
         Output.printTrace("within-level-msg", 2);
         Output.printTrace("beyond-level-msg", 3);
         Output.printTrace("within-facility-msg", "COLLECT", 1);
         Output.print("plain-msg");
      }
      finally
      {
         System.setOut(saved);
         Global.setTraceLevel(savedLevel);
      }
      // Read after stdout is restored; the PrintStream was built with autoflush, so the buffer
      // already holds every message.
      String out = buf.toString();
      assertTrue(out.contains("within-level-msg"));
      assertFalse(out.contains("beyond-level-msg"));
      assertTrue(out.contains("within-facility-msg"));
      assertTrue(out.contains("plain-msg"));
   }

   @Test
   public void securityRejectsShellCharacters()
   {
      // Semicolon, backquote and $( ) are refused.
      assertTrue(Security.hasInValidChars("rtscan=true;rm -rf /"));
      assertTrue(Security.hasInValidChars("a`id`"));
      assertTrue(Security.hasInValidChars("$(id)"));
      // Colon, dash, space, percent, tilde, comma, dot, plus and underscore pass.
      assertFalse(Security.hasInValidChars("minFileAgeToPurge=12:-c "));
      assertFalse(Security.hasInValidChars("/u01/app/diag:db1:inst1:comp%sub~x,y.z+1_2"));
   }

   @Test
   public void uploadEndsWhenCurlWritesMuchToItsErrorOutput() throws Exception
   {
      Properties.getInstance(DaemonFixture.copyTemplate(tmp.resolve("home")).toString());
      // curl -v repeats every reply header on its error output: 1500 of 50 bytes fill more than a pipe
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", x -> {
         // The request body is read before the reply so the client's send can finish.
         x.getRequestBody().readAllBytes();
         for (int i = 0; i < 1500; i++)
            x.getResponseHeaders().add("X-Filler-" + i, "x".repeat(36));
         // Status 201 with length -1 sends headers only, no body.
         x.sendResponseHeaders(201, -1);
         x.close();
      });
      server.start();
      try
      {
         Path zip = Files.write(tmp.resolve("upload.zip"), "zip".getBytes());
         UploadCollection upload = new UploadCollection("upload.zip", zip.toString(), "OSS",
               "http://127.0.0.1:" + server.getAddress().getPort() + "/upload.zip");
         upload.start();
         // Waits at most 60 s. A thread still alive afterwards means curl's output was not drained
         // and the upload blocked.
         upload.join(60000);
         assertFalse(upload.isAlive(), "the upload hangs");
         // The exit code is expected to be the HTTP status the server sent, 201.
         assertEquals(201, upload.getExitCode());
      }
      finally
      {
         server.stop(0);
      }
   }
}
