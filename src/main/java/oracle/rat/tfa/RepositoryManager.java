/*
 * Tracks this node's collection repository: its directory, its size limit in megabytes and an open
 * flag, held in one instance per TFA home that getInstance hands to every caller. checkSize
 * measures the directory in whole megabytes, sets the flag from the limit and logs only when the
 * flag changes. runAction applies size or directory change actions under the instance's lock,
 * writes them to the config file and checks the size again at once. getNodes parses the -node
 * option of collection arguments, and checkRepositoryIsOpenInNodes uses it to ask the local flag
 * or each remote daemon whether its repository is closed.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.apache.commons.io.FileUtils;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

/**
 * The collection repository of this node: its directory (config key repositoryDir, default
 * home/repository), its maximum size (config key repositoryMaxSizeMB, default 10240) and whether it
 * is open. RepositoryChecker closes it when it grows past the maximum.
 */
public class RepositoryManager
{
   public static final long DEFAULT_MAX_SIZE_MB = 10240;

   /**
    * Replaced whenever Properties.tfaHome differs from the home it was built for; read and written
    * only inside the synchronized getInstance.
    */
   private static RepositoryManager instance = null;

   private final String home;
   private String directory;
   private long maxSizeMegabytes;
   /**
    * Volatile so readers that take no lock see the flag the checker thread last set.
    */
   private volatile boolean repositoryOpen = true;

   private RepositoryManager(String home)
   {
      this.home = home;
      String dir = CommandLine.getConfigValue(home, "repositoryDir");
      String size = CommandLine.getConfigValue(home, "repositoryMaxSizeMB");
      // A missing or blank repositoryDir falls back under the home, for example home /opt/tfa
      // gives /opt/tfa/repository.
      directory = (dir == null || dir.trim().isEmpty()) ? home + File.separator + "repository" : dir.trim();
      maxSizeMegabytes = DEFAULT_MAX_SIZE_MB;
      try
      {
         // A missing key keeps 10240; a value that does not parse keeps 10240 and is logged.
         if (size != null)
            maxSizeMegabytes = Long.parseLong(size.trim());
      }
      catch (NumberFormatException e)
      {
         Output.printTrace("RepositoryManager : bad repositoryMaxSizeMB, using " + DEFAULT_MAX_SIZE_MB, 2);
      }
      // The result of mkdirs is not checked; a directory that still does not exist later measures
      // as 0 MB.
      new File(directory).mkdirs();
   }

   /** The repository of the current home (reloaded when Properties moves to another home). */
   public static synchronized RepositoryManager getInstance()
   {
      // String.valueOf turns a null home into the text "null", so the equals check below never
      // sees null.
      String h = String.valueOf(Properties.tfaHome);
      if (instance == null || !instance.home.equals(h))
         instance = new RepositoryManager(h);
      return instance;
   }

   public String getDirectory()
   {
      return directory;
   }

   public boolean isRepositoryOpen()
   {
      return repositoryOpen;
   }

   void setRepositoryOpen(boolean open)
   {
      // Logs only on a change of state; building the message walks the directory once more to get
      // the current size.
      if (open != repositoryOpen)
         LogFile.writeLog("Repository " + directory + (open ? " reopened" : " is full and closed") + " (current "
               + getCurrentSizeMegabytes() + " MB, max " + maxSizeMegabytes + " MB)");
      repositoryOpen = open;
   }

   public long getMaxSizeMegabytes()
   {
      return maxSizeMegabytes;
   }

   public long getCurrentSizeMegabytes()
   {
      File dir = new File(directory);
      try
      {
         // Integer division rounds down, so 1,572,864 bytes (1.5 MB) reports 1; any failure while
         // walking reads as 0, which leaves the repository open.
         return dir.isDirectory() ? FileUtils.sizeOfDirectory(dir) / (1024 * 1024) : 0;
      }
      catch (Exception e)
      {
         return 0;
      }
   }

   /** Closes the repository above the maximum size and reopens it below. */
   void checkSize()
   {
      // A size equal to the limit still counts as open, for example 10240 MB against a limit of
      // 10240.
      setRepositoryOpen(getCurrentSizeMegabytes() <= maxSizeMegabytes);
   }

   /** host!directory!OPEN|CLOSED!current MB!max MB, then host!collection!name per entry. */
   public void printRepository(PrintWriter out)
   {
      String host = new Host().getHostname().trim();
      out.println(host + "!" + directory + "!" + (repositoryOpen ? "OPEN" : "CLOSED") + "!" + getCurrentSizeMegabytes()
            + "!" + maxSizeMegabytes);
      // list returns null when the directory is missing or unreadable; then only the header line
      // is printed.
      String[] names = new File(directory).list();
      if (names != null)
      {
         java.util.Arrays.sort(names);
         for (String n : names)
            out.println(host + "!collection!" + n);
      }
   }

   /**
    * Runs changerepositorysize / changerepositorydir. Args: "&lt;dir|CURRENT&gt; [&lt;size MB&gt;]" or, for
    * the size, just "&lt;size MB&gt;". Null on success, else the reason.
    */
   public static String runAction(Action action)
   {
      RepositoryManager rm = getInstance();
      String[] opts = action.getArgs() == null ? new String[0] : action.getArgs().trim().split("\\s+");
      String newDir = null;
      String newSize = null;
      for (String o : opts)
      {
         if (o.isEmpty() || o.equalsIgnoreCase("CURRENT"))
            continue;
         // An all-digit token is the size and the last one wins; the first other token is the
         // directory and later ones are ignored. Example: "/u01/repo 2048" gives directory
         // /u01/repo and size 2048, while "CURRENT 2048" gives only the size.
         if (o.matches("[0-9]+"))
            newSize = o;
         else if (newDir == null)
            newDir = o;
      }
      // Serializes runAction calls on this instance so two changes cannot interleave their field
      // and config writes.
      synchronized (rm)
      {
         if (action.getName().equals("changerepositorysize"))
         {
            if (newSize == null || Long.parseLong(newSize) <= 0)
               return "Invalid repository size " + action.getArgs();
         }
         else if (action.getName().equals("changerepositorydir"))
         {
            if (newDir == null)
               return "No repository directory given";
            File d = new File(newDir);
            // Reads as (missing and cannot be created) or not writable, so an existing read-only
            // directory is refused too.
            if (!d.isDirectory() && !d.mkdirs() || !d.canWrite())
               return "Cannot write to directory " + newDir;
         }
         else
         {
            return "Unknown action " + action.getName();
         }
         try
         {
            // changerepositorydir may also carry a size and applies both; changerepositorysize
            // ignores any directory token.
            if (newDir != null && action.getName().equals("changerepositorydir"))
            {
               rm.directory = new File(newDir).getAbsolutePath();
               Utilities.writeToConfigPropertiesFile("repositoryDir", rm.directory);
            }
            if (newSize != null)
            {
               rm.maxSizeMegabytes = Long.parseLong(newSize);
               Utilities.writeToConfigPropertiesFile("repositoryMaxSizeMB", newSize);
            }
         }
         catch (Exception e)
         {
            return "Unable to write " + Properties.configPropertiesFile;
         }
         // Checked at once so a new limit or directory opens or closes the repository without
         // waiting for the next minute of the checker.
         rm.checkSize();
         LogFile.writeLog("Repository is now " + rm.directory + " with maximum size " + rm.maxSizeMegabytes + " MB");
         return null;
      }
   }

   /** Node names of the -node option of diagcollect arguments: local host when absent or "local". */
   static List<String> getNodes(String args)
   {
      String local = new Host().getHostname().trim();
      List<String> nodes = new ArrayList<String>();
      String[] tok = args == null ? new String[0] : args.trim().split("\\s+");
      String value = "local";
      // Stops one short of the end so a trailing -node without a value is ignored; when -node
      // appears twice the last one wins.
      for (int i = 0; i < tok.length - 1; i++)
      {
         if (tok[i].equals("-node"))
            value = tok[i + 1];
      }
      // "all" means every host registered in TFA, plus this host if it is not among them.
      if (value.equalsIgnoreCase("all"))
      {
         nodes.addAll(TFAHost.getHostsInTFA());
         if (!nodes.contains(local))
            nodes.add(local);
      }
      else
      {
         for (String n : value.split(","))
         {
            // Names are lowercased, "local" becomes this host's name and duplicates are dropped:
            // "-node local,NodeB,nodeb" gives this host and nodeb.
            n = n.trim().toLowerCase();
            if (n.isEmpty())
               continue;
            if (n.equals("local"))
               n = local;
            if (!nodes.contains(n))
               nodes.add(n);
         }
      }
      return nodes;
   }

   /**
    * Null when the repository is open on every node of the -node option, else the first node whose
    * repository is full and closed. Nodes that cannot be reached are left to the collection.
    */
   public static String checkRepositoryIsOpenInNodes(String diagcollectArgs)
   {
      String local = new Host().getHostname().trim();
      for (String node : getNodes(diagcollectArgs))
      {
         // This host is answered from the in-memory flag without a socket.
         if (node.equalsIgnoreCase(local))
         {
            if (!getInstance().isRepositoryOpen())
               return node;
            continue;
         }
         SSLSocket s = CollectionManager.connect(node);
         // A node that cannot be reached is skipped and so counts as open.
         if (s == null)
            continue;
         try
         {
            // Sends "<this host>:checkrepositoryisopen" and reads lines until DONE or end of
            // stream; the first line starting with the closed message marks that node.
            new PrintWriter(s.getOutputStream(), true).println(local + ":checkrepositoryisopen");
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            String line;
            while ((line = in.readLine()) != null && !line.equals("DONE"))
            {
               if (line.startsWith("Repository is full and closed"))
                  return node;
            }
         }
         catch (Exception e)
         {
            // An I/O failure is logged and the node is treated like one that cannot be reached.
            Output.printTrace("RepositoryManager : repository check on " + node + " failed : " + e.getMessage(), 2);
         }
         finally
         {
            // Runs on the early return as well, so each socket is closed before the next node.
            CollectionManager.close(s);
         }
      }
      return null;
   }
}
