package oracle.rat.tfa;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * Test helper: makes a daemon home from home_template as the README does, starts TFAMain on it in
 * its own JVM, sends CommandLine requests from another JVM and stops the daemon through the status
 * file or SIGTERM. Shared by the end-to-end tests.
 */
public final class DaemonFixture
{
   static final String STORE_PASS = "tfa-keystore-1";
   static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
   static final String CP = System.getProperty("java.class.path");

   private DaemonFixture()
   {
   }

   /** Copies home_template into the given directory (made if missing) and returns it. */
   public static Path copyTemplate(Path home) throws IOException
   {
      FileUtils.copyDirectory(Paths.get(System.getProperty("basedir", "."), "home_template").toFile(), home.toFile());
      return home;
   }

   /** Copies home_template to a new temp directory, with keystores and a status that is not "stop". */
   public static Path makeHome() throws Exception
   {
      Path home = copyTemplate(Files.createTempDirectory("tfa_home"));
      writeStatus(home, "start");
      makeKeystores(home);
      return home;
   }

   /** Key stores as the README makes them; the template's internal/ssl.properties holds STORE_PASS encrypted. */
   static void makeKeystores(Path home) throws Exception
   {
      String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
      for (String side : new String[] { "server", "client" })
         keytool(keytool, home, "-genkeypair", "-storetype", "JKS", "-keystore", side + ".jks", "-storepass", STORE_PASS,
               "-keypass", STORE_PASS, "-alias", side, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
               "-dname", "CN=tfa-" + side);
      for (String side : new String[] { "server", "client" })
         keytool(keytool, home, "-exportcert", "-keystore", side + ".jks", "-storepass", STORE_PASS, "-alias", side,
               "-file", side + ".cer");
      keytool(keytool, home, "-importcert", "-noprompt", "-keystore", "server.jks", "-storepass", STORE_PASS,
            "-alias", "client", "-file", "client.cer");
      keytool(keytool, home, "-importcert", "-noprompt", "-keystore", "client.jks", "-storepass", STORE_PASS,
            "-alias", "server", "-file", "server.cer");
      Files.delete(home.resolve("server.cer"));
      Files.delete(home.resolve("client.cer"));
   }

   private static void keytool(String keytool, Path home, String... args) throws Exception
   {
      List<String> cmd = new ArrayList<>();
      cmd.add(keytool);
      cmd.addAll(Arrays.asList(args));
      Process p = new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (p.waitFor() != 0)
         throw new IllegalStateException("keytool failed: " + out);
   }

   /** Starts TFAMain on the home (run through the command prefix, if any) and waits for internal/.pidfile and internal/port.txt. */
   public static Process startDaemon(Path home, String... prefix) throws Exception
   {
      List<String> cmd = new ArrayList<>(Arrays.asList(prefix));
      cmd.addAll(Arrays.asList(JAVA, "-cp", CP, "oracle.rat.tfa.TFAMain", home.toString()));
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(home.resolve("log/tfamain.out").toFile()).start();
      long end = System.currentTimeMillis() + 120000;
      while (!(Files.exists(home.resolve("internal/.pidfile")) && port(home) != null))
      {
         if (!p.isAlive() || System.currentTimeMillis() > end)
         {
            p.destroyForcibly();
            throw new IllegalStateException("TFAMain did not start:\n" + daemonOutput(home));
         }
         Thread.sleep(200);
      }
      return p;
   }

   /** Last line of internal/port.txt, or null while it is not written. */
   public static String port(Path home) throws IOException
   {
      Path f = home.resolve("internal/port.txt");
      if (!Files.exists(f))
         return null;
      List<String> lines = Files.readAllLines(f);
      for (int i = lines.size() - 1; i >= 0; i--)
         if (!lines.get(i).trim().isEmpty())
            return lines.get(i).trim();
      return null;
   }

   public static String hostname() throws IOException
   {
      return InetAddress.getLocalHost().getHostName().toLowerCase();
   }

   /** Runs CommandLine as this user with "host:command:args"; returns all its output. */
   public static String command(Path home, String request) throws Exception
   {
      return run(120, JAVA, "-cp", CP, "oracle.rat.tfa.CommandLine", "-tfaHome", home.toString(),
            "-port", port(home), hostname() + ":" + request);
   }

   /** Same as command, but runs CommandLine.processTFARequest in this JVM (faster); returns the printed lines and the last status line. */
   public static synchronized String request(Path home, String request) throws Exception
   {
      java.io.PrintStream old = System.out;
      java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
      System.setOut(new java.io.PrintStream(buf, true));
      try
      {
         String last = CommandLine.processTFARequest(new String[] { "-tfaHome", home.toString(), "-port", port(home),
               hostname() + ":" + request });
         return buf.toString() + last;
      }
      finally
      {
         System.setOut(old);
      }
   }

   /** Writes the status file in one step (an empty read is taken as an error by TFAMain). */
   public static void writeStatus(Path home, String status) throws IOException
   {
      Path tmp = home.resolve("internal/tfa.status.new");
      Files.write(tmp, (status + "\n").getBytes(StandardCharsets.UTF_8));
      Files.move(tmp, home.resolve("internal/tfa.status"), StandardCopyOption.ATOMIC_MOVE);
   }

   public static String status(Path home) throws IOException
   {
      return new String(Files.readAllBytes(home.resolve("internal/tfa.status")), StandardCharsets.UTF_8).trim();
   }

   /** Writes stop to the status file and waits for "stopped" and the end of the JVM. */
   public static void stopDaemon(Path home, Process p) throws Exception
   {
      writeStatus(home, "stop");
      awaitStopped(home, p);
   }

   /** Sends SIGTERM (Process.destroy) and waits for "stopped" and the end of the JVM. */
   public static void terminateDaemon(Path home, Process p) throws Exception
   {
      p.destroy();
      awaitStopped(home, p);
   }

   static void awaitStopped(Path home, Process p) throws Exception
   {
      long end = System.currentTimeMillis() + 120000;
      while (!"stopped".equals(status(home)) && p.isAlive() && System.currentTimeMillis() < end)
         Thread.sleep(500);
      boolean exited = p.waitFor(60, TimeUnit.SECONDS);
      String threads = "";
      if (!exited)
      {
         threads = run(30, Paths.get(System.getProperty("java.home"), "bin", "jcmd").toString(), String.valueOf(p.pid()), "Thread.print");
         p.destroyForcibly();
      }
      if (!"stopped".equals(status(home)) || !exited)
         throw new IllegalStateException("TFAMain did not stop (status " + status(home) + ", exited " + exited + "):\n"
               + daemonOutput(home) + threads);
   }

   /** Cleanup after a failure: asks the daemon to stop, kills it if it is still up after 30 s. */
   public static void kill(Path home, Process p) throws Exception
   {
      if (p.isAlive())
      {
         writeStatus(home, "stop");
         if (!p.waitFor(30, TimeUnit.SECONDS))
            p.destroyForcibly().waitFor();
      }
   }

   public static void deleteHome(Path home) throws IOException
   {
      try (Stream<Path> s = Files.walk(home))
      {
         s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
      }
   }

   public static String daemonOutput(Path home) throws IOException
   {
      File f = home.resolve("log/tfamain.out").toFile();
      return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
   }

   /** Runs a program, waits at most the given seconds and returns its merged output. */
   public static String run(int seconds, String... cmd) throws Exception
   {
      Path out = Files.createTempFile("tfa_run", ".out");
      try
      {
         Process p = new ProcessBuilder(new ArrayList<>(Arrays.asList(cmd))).redirectErrorStream(true)
               .redirectOutput(out.toFile()).start();
         if (!p.waitFor(seconds, TimeUnit.SECONDS))
            p.destroyForcibly().waitFor();
         return new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
      }
      finally
      {
         Files.deleteIfExists(out);
      }
   }
}
