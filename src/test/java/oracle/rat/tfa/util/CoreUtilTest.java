package oracle.rat.tfa.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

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
      Files.write(config.toPath(), "publicIp=true\nfirediagcollect=true\nnodeType=ExadataDom0\n".getBytes(),
            java.nio.file.StandardOpenOption.APPEND);
      try
      {
         Properties p = Properties.getInstance(home.getPath());
         assertEquals(Boolean.TRUE, Global.isAllowZips());
         assertTrue(Properties.isExadata());
         // a public port is published as ConnectionAcceptor publishes the loopback one
         String port = p.getSocketPort();
         assertNotEquals("-1", port);
         assertEquals(Collections.singletonList(port), Files.readAllLines(new File(Properties.portFile).toPath()));
         assertEquals(Integer.valueOf(port), Global.getPortMapping().get(Global.myhostname));
      }
      finally
      {
         Properties.publicIp = false;
      }
   }

   @Test
   public void printTraceHonoursTraceLevel()
   {
      PrintStream saved = System.out;
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      int savedLevel = Global.getTraceLevel();
      try
      {
         System.setOut(new PrintStream(buf, true));
         Global.setTracingOn();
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
      String out = buf.toString();
      assertTrue(out.contains("within-level-msg"));
      assertFalse(out.contains("beyond-level-msg"));
      assertTrue(out.contains("within-facility-msg"));
      assertTrue(out.contains("plain-msg"));
   }

   @Test
   public void securityRejectsShellCharacters()
   {
      assertTrue(Security.hasInValidChars("rtscan=true;rm -rf /"));
      assertTrue(Security.hasInValidChars("a`id`"));
      assertTrue(Security.hasInValidChars("$(id)"));
      assertFalse(Security.hasInValidChars("minFileAgeToPurge=12:-c "));
      assertFalse(Security.hasInValidChars("/u01/app/diag:db1:inst1:comp%sub~x,y.z+1_2"));
   }
}
