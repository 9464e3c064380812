package oracle.rat.tfa.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Runs a shell command with a time limit and returns its output (standard error merged into
 * standard output). A command still running at the limit is killed. start only launches one.
 */
public class ExecUtil
{
   /**
    * Runs the command through the shell; "" when it cannot be started.
    */
   public static String execCommand(String cmd, long timeout, TimeUnit unit)
   {
      try
      {
         return run(shell(cmd), timeout, unit);
      }
      catch (IOException e)
      {
         Output.printTrace("ExecUtil : unable to run " + cmd + " : " + e.getMessage(), 1);
         return "";
      }
   }

   /**
    * Runs the command as the given user (through su when that is not the current user).
    */
   public static String execCommand(String user, String cmd, long timeout, TimeUnit unit) throws IOException
   {
      if (user == null || user.equals(System.getProperty("user.name")))
         return run(shell(cmd), timeout, unit);
      return run(new String[] { "su", user, "-c", cmd }, timeout, unit);
   }

   /**
    * Starts the command, split on white space as Runtime.exec(String) does, without waiting for it;
    * its output is discarded and its input closed, so no pipe is left open.
    */
   public static void start(String cmd) throws IOException
   {
      ProcessBuilder pb = new ProcessBuilder(cmd.trim().split("\\s+"));
      pb.redirectErrorStream(true);
      pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
      pb.start().getOutputStream().close();
   }

   private static String[] shell(String cmd)
   {
      if (Properties.isWindows())
         return new String[] { "cmd", "/c", cmd };
      return new String[] { "/bin/sh", "-c", cmd };
   }

   private static String run(String[] command, long timeout, TimeUnit unit) throws IOException
   {
      ProcessBuilder pb = new ProcessBuilder(command);
      pb.redirectErrorStream(true);
      final Process p = pb.start();
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      Thread reader = new Thread("ExecUtilReader")
      {
         public void run()
         {
            byte[] buf = new byte[8192];
            int n;
            try (InputStream in = p.getInputStream())
            {
               while ((n = in.read(buf)) > 0)
               {
                  synchronized (out)
                  {
                     out.write(buf, 0, n);
                  }
               }
            }
            catch (IOException e)
            {
            }
         }
      };
      reader.setDaemon(true);
      reader.start();
      try
      {
         if (!p.waitFor(timeout, unit))
         {
            Output.printTrace("ExecUtil : command timed out after " + timeout + " " + unit + " : " + command[command.length - 1], 1);
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
         }
         reader.join(5000);
      }
      catch (InterruptedException e)
      {
         p.descendants().forEach(ProcessHandle::destroyForcibly);
         p.destroyForcibly();
         Thread.currentThread().interrupt();
      }
      synchronized (out)
      {
         return out.toString();
      }
   }
}
