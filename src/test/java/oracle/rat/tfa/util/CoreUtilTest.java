package oracle.rat.tfa.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * Core utilities: Properties on a home copied from home_template, trace levels of Output and the
 * argument check of Security.
 */
public class CoreUtilTest
{
   @TempDir
   Path tmp;

   private static String lastLine(File f) throws Exception
   {
      List<String> lines = Files.readAllLines(f.toPath());
      return lines.get(lines.size() - 1).trim();
   }

   @Test
   public void propertiesReadsHomeAndWritesPortFiles() throws Exception
   {
      File home = tmp.resolve("home").toFile();
      FileUtils.copyDirectory(new File(System.getProperty("user.dir"), "home_template"), home);
      File config = new File(home, "internal/config.properties");
      Files.write(config.toPath(), "firediagcollect=true\nodscan=false\nminFileAgeToPurge=7\nnodeType=ExadataDom0\n"
            .getBytes(), java.nio.file.StandardOpenOption.APPEND);

      Properties p = Properties.getInstance(home.getPath());
      assertSame(p, Properties.getInstance());
      assertEquals(home.getAbsolutePath(), Properties.tfaHome);
      assertEquals(Properties.tfaHome + File.separator + "internal", Properties.internalDir);
      assertEquals(Properties.tfaHome + File.separator + "resources", Properties.resourcesDir);
      assertTrue(Global.isRtScanOn());
      assertFalse(Global.isOdScanOn());
      assertEquals(Boolean.TRUE, Global.isAllowZips());
      assertEquals(Boolean.FALSE, Global.isFireZipsInRT());
      assertEquals(Boolean.FALSE, Global.isInternalSearchString());
      assertFalse(Properties.publicIp);
      assertEquals(7, Global.getMinFileAgeToPurge());
      assertEquals(1, Global.getTraceLevel());
      assertEquals("ExadataDom0", p.getNodeType());
      assertTrue(Properties.isExadata());
      assertEquals("standalone", Properties.getTFARunMode());
      assertEquals("perl", Properties.perlexe);
      assertEquals("1.0.0.0.0", Properties.tfaVersion);
      assertEquals("1.0.0.0.0_20240101000000", Properties.getTFABuildID());
      assertTrue(Global.restrictedProtocols.contains("TLSv1.1"));
      assertNotEquals("-1", p.getSocketPort());

      p.setWalletPassword("w1");
      assertEquals("w1", p.getWalletPass());

      p.writePortToFile(12345);
      p.writeNonRootPortToFile(23456);
      Properties.writePortMappingToFile(Collections.singletonMap("nodea", 12345));
      assertEquals("12345", lastLine(new File(Properties.portFile)));
      assertEquals("23456", lastLine(new File(Properties.internalDir, "NonRootport.txt")));
      assertEquals("nodea=12345", lastLine(new File(Properties.portMappingFile)));
      assertEquals(Integer.valueOf(12345), Global.getPortMapping().get("nodea"));

      Utilities.writeToConfigPropertiesFile("firstDiscovery", "1");
      assertTrue(Files.readAllLines(config.toPath()).contains("firstDiscovery=1"));

      LogFile.writeLog("core test line");
      assertTrue(lastLine(new File(Properties.logDir, "tfa.log")).endsWith("core test line"));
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
