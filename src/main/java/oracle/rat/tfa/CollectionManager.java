/*
 * runAction routes each action: donebuildingremotezip only records a ZipEntity, while the other
 * two go through runCollection. runCollection parses the option string and fixes the time window,
 * tag, directory and node list. It then stores a Collection and fans parts out to other nodes,
 * builds the local zip through zipLocal, or does both. The static running map and stopRequested
 * set are shared between the thread running a collection and stopCollection and
 * isCollectionRunning. Every message to another node goes through send, which opens an SSL socket
 * via connect and closes it after one exchange.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLSocket;

import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.UploadCollection;

/**
 * Runs diagnostic collections (startdiagcollection, ziptracesfordates) into the repository and keeps
 * their records. Arguments are diagcollect options ("-from MMM/dd/yyyy HH:mm:ss -to ... -since Nh|Nd
 * -z name -tag tag -node local|all|a,b -logid n -database a,b -collectdir d1,d2 -&lt;component&gt;")
 * followed by ":&lt;collection id&gt;". The local part zips the inventoried files (and -collectdir files)
 * modified since the window start into &lt;repository&gt;/&lt;tag&gt;/&lt;host&gt;.&lt;zip&gt; with a
 * &lt;zip&gt;.txt summary. Other nodes of -node get their part as a startdiagcollection of their own;
 * they report back through remotediagmonitor, donebuildingremotezip and completeddiagcollection,
 * watched by a RemoteCollectionMonitor.
 */
public class CollectionManager
{
   /**
    * Valueless options that are switches; any other valueless option is taken as a component name,
    * so "-crs -silent" yields the component list [crs].
    */
   private static final Set<String> FLAGS = new HashSet<String>(java.util.Arrays.asList("copy", "nocopy", "silent",
         "notrim", "all", "nomonitor", "noclassify", "monitor"));

   /** Collection id to the thread running it; a stop is seen between files and while waiting for nodes. */
   private static final Map<String, Thread> running = new ConcurrentHashMap<String, Thread>();
   /**
    * Ids whose stop was asked for; zipLocal checks it before each file and runCollection's wait
    * loop each second. An entry is cleared when the same id starts again, not when a run ends.
    */
   private static final Set<String> stopRequested = ConcurrentHashMap.newKeySet();

   /** Runs startdiagcollection, ziptracesfordates and donebuildingremotezip; null on success, else the reason. */
   public static String runAction(Action action)
   {
      String name = action.getName();
      if (name.equals("donebuildingremotezip"))
      {
         // uuid:fileNameShort:fileNameFull:collectionId:subDir:zipSize, sent by the node that built the zip
         String[] t = action.getArgs().split(":");
         if (t.length < 4)
            return "Bad arguments " + action.getArgs();
         // The ZipEntity's host is the node that sent the action; fields after the fourth, such as
         // the zip size, are not stored.
         new ZipEntity(t[0].trim(), action.getHost().trim(), t[1].trim(), t[2].trim(), t[3].trim()).store();
         return null;
      }
      if (name.equals("startdiagcollection") || name.equals("ziptracesfordates"))
         return runCollection(action);
      return "Unknown action " + name;
   }

   private static String runCollection(Action action)
   {
      String localHost = new Host().getHostname().trim();
      String requester = action.getHost() == null ? localHost : action.getHost().trim();
      String args = action.getArgs() == null ? "" : action.getArgs();
      // The text after the last colon counts as the id only if it is letters, digits and hyphens:
      // "-since 2h -node all:ab-12" gives id "ab-12" and options "-since 2h -node all". Otherwise
      // the whole string is options and an id is built from the current milliseconds and the
      // requester's replacement name.
      String id = args.contains(":") ? args.substring(args.lastIndexOf(':') + 1).trim() : "";
      String opts = args;
      if (id.matches("[A-Za-z0-9\\-]+"))
         opts = args.substring(0, args.lastIndexOf(':'));
      else
         id = System.currentTimeMillis() + StringUtil.getReplacementFor(requester);
      Map<String, String> o = parseOptions(opts);
      Date now = new Date();
      Date from;
      Date to;
      try
      {
         // -since overrides -from; a missing -from or -to stays null, leaving that end open. A
         // malformed value throws IllegalArgumentException, whose message becomes the failure
         // reason.
         from = o.containsKey("since") ? since(o.get("since"), now) : parseDate(o.get("from"));
         to = parseDate(o.get("to"));
      }
      catch (IllegalArgumentException e)
      {
         return e.getMessage();
      }
      List<String> comps = new ArrayList<String>();
      // parseOptions has lower-cased the keys and a key like "crs,asm" is split, so components are
      // matched in lower case against each file's component list.
      for (Map.Entry<String, String> e : o.entrySet())
         if (e.getValue().isEmpty() && !FLAGS.contains(e.getKey()))
            comps.addAll(java.util.Arrays.asList(e.getKey().split(",")));
      Set<String> dbs = new HashSet<String>();
      // Blank names and "all" are dropped; an empty set means files of every database are taken.
      if (o.containsKey("database"))
         for (String d : o.get("database").split(","))
            if (!d.trim().isEmpty() && !d.trim().equalsIgnoreCase("all"))
               dbs.add(d.trim().toLowerCase());
      String tag = o.get("tag");
      // Characters of the requester other than letters, digits, underscore and hyphen become
      // underscores, so requester "n1.dom" ends the tag in "_node_n1_dom".
      if (tag == null || tag.isEmpty())
         tag = "collection_" + new SimpleDateFormat("yyyy_MM_dd'T'HH_mm_ss").format(now) + "_node_" + requester.replaceAll("[^A-Za-z0-9_\\-]", "_");
      // The tag becomes one directory name under the repository, so any other character is
      // refused.
      if (!tag.matches("[A-Za-z0-9_\\-]+"))
         return "Illegal tag " + tag;
      // True when another daemon asked for this node's part: it then collects locally, never fans
      // out, and reports to the requester.
      boolean remotePart = !requester.equalsIgnoreCase(localHost) && !isThisDaemon(requester);
      // Another name of this daemon counts as the local node: its part is this very collection
      List<String> nodes = new ArrayList<String>();
      // Names that resolve to this daemon are folded into localHost and duplicates dropped, so the
      // local part is built once even when the list names this machine twice.
      for (String n : RepositoryManager.getNodes(opts))
      {
         String m = (n.equalsIgnoreCase(localHost) || isThisDaemon(n)) ? localHost : n;
         if (!nodes.contains(m))
            nodes.add(m);
      }
      // A node that is neither a remote part nor in the list only coordinates the others and
      // builds no zip.
      boolean collectLocal = remotePart || nodes.contains(localHost);
      if (collectLocal && !RepositoryManager.getInstance().isRepositoryOpen())
      {
         // A remote part reports the failure to its requester as well as returning it.
         if (remotePart)
            send(requester, localHost + ":remotediagmonitor:" + id + ":Failed. Repository is full and closed", false);
         return "Repository is full and closed";
      }

      // With a generated tag, a taken name moves on to tag_1, tag_2 and so on until mkdirs creates
      // a fresh directory or fails on a path that does not exist; a tag given with -tag reuses its
      // existing directory.
      File dir = new File(RepositoryManager.getInstance().getDirectory(), tag);
      // a generated name already taken by a collection started in the same second gets the next free number
      for (int n = 1; o.get("tag") == null && !dir.mkdirs() && dir.exists(); n++)
         dir = new File(RepositoryManager.getInstance().getDirectory(), tag + "_" + n);
      // The name actually used, possibly with its _n suffix, is what the Collection record, the
      // parts sent to other nodes and the summary receive.
      tag = dir.getName();
      // Covers the -tag case, where the loop above never calls mkdirs.
      dir.mkdirs();
      String logid = o.containsKey("logid") ? o.get("logid") : id;
      // -logid overrides the id in the log name; the file is appended to with autoflush, and the
      // host part keeps each node's log apart inside a shared tag directory.
      File log = new File(dir, "diagcollect_" + logid + "_" + StringUtil.getReplacementFor(localHost) + ".log");
      Collection col = new Collection(id, tag, requester, comps, from, to);
      col.store();
      // Registered before any work so stopCollection can find it, and an earlier stop request for
      // this id is dropped so it cannot end the new run at once.
      running.put(id, Thread.currentThread());
      stopRequested.remove(id);
      try (PrintWriter logOut = new PrintWriter(new FileWriter(log, true), true))
      {
         logOut.println(now + " Collection " + id + " requested by " + requester + " (" + action.getName() + "): " + opts.trim());
         LogFile.writeLog("Starting collection " + id + " in " + dir.getPath());

         // Other nodes get their part, collected there with -node local, and are watched by a monitor
         LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
         Set<String> monitored = new HashSet<String>();
         // Only a run that is not itself a remote part fans out, and only for startdiagcollection;
         // a ziptracesfordates run stays local.
         if (!remotePart && action.getName().equals("startdiagcollection"))
         {
            // The node option is rewritten so the other node does not fan out again: "-since 2h
            // -node all" becomes "-since 2h -node local". A generated tag is appended so all nodes
            // write into the same named directory.
            String part = opts.replaceAll("(^|\\s)-node\\s+\\S+", " -node local");
            if (o.get("tag") == null)
               part = part + " -tag " + tag;
            for (String node : nodes)
            {
               if (node.equalsIgnoreCase(localHost))
                  continue;
               // Only a reply ending in SUCCESS puts the node under watch; a null reply means no
               // connection and is logged as such.
               String reply = send(node, localHost + ":startdiagcollection:" + part + ":" + id, true);
               logOut.println(new Date() + " " + node + ": " + (reply == null ? "Failed Unable to connect to Node " + node : reply));
               if (reply != null && reply.endsWith("SUCCESS"))
                  monitored.add(node);
            }
         }
         Thread monitor = null;
         if (!monitored.isEmpty())
         {
            // The queue handed to the monitor is drained into this collection's log by the loop
            // below.
            monitor = new Thread(new RemoteCollectionMonitor(id, log.getPath(), queue, monitored), "RemoteCollectionMonitor");
            monitor.start();
         }

         String result = null;
         if (collectLocal)
         {
            result = zipLocal(id, tag, requester, dir, o, comps, dbs, from, to, logOut, col, remotePart);
            logOut.println(new Date() + " " + localHost + ": " + (result == null ? "Completed Collection" : "Failed " + result));
         }
         // Runs until the monitor has ended and the queue is empty, or a stop arrives; the
         // one-second poll bounds how long a stop goes unseen.
         while (monitor != null && (monitor.isAlive() || !queue.isEmpty()) && !stopRequested.contains(id))
         {
            String m = queue.poll(1, TimeUnit.SECONDS);
            if (m != null)
               logOut.println(new Date() + " " + m);
         }
         // A stop sends no report to a requester and returns a reason, so the action ends as
         // failed while the record says STOPPED.
         if (stopRequested.contains(id))
         {
            logOut.println(new Date() + " Collection stopped");
            col.setStatus("STOPPED");
            return "Collection stopped";
         }
         col.setStatus(result == null ? "COMPLETE" : "FAILED");
         // A remote part's success reports were already sent from zipLocal, so only a failure is
         // sent here.
         if (remotePart && result != null)
            send(requester, localHost + ":remotediagmonitor:" + id + ":Failed Collection " + result, false);
         LogFile.writeLog("Collection " + id + (result == null ? " completed" : " failed: " + result));
         return result;
      }
      catch (Exception e)
      {
         Output.print("CollectionManager : collection " + id + " failed : " + e);
         // A stop during zipping arrives here as the InterruptedException thrown by zipLocal, so
         // the record becomes STOPPED rather than FAILED.
         col.setStatus(stopRequested.contains(id) ? "STOPPED" : "FAILED");
         if (remotePart)
            send(requester, localHost + ":remotediagmonitor:" + id + ":Failed Collection " + e.getMessage(), false);
         return "Exception " + e.getMessage();
      }
      finally
      {
         // Unregistering lets isCollectionRunning and stopCollection see the run as over; the
         // stopRequested entry stays.
         running.remove(id);
      }
   }

   /** Builds this node's zip and summary; null on success, else the reason. */
   private static String zipLocal(String id, String tag, String requester, File dir, Map<String, String> o,
         List<String> comps, Set<String> dbs, Date from, Date to, PrintWriter logOut, Collection col,
         boolean remotePart) throws Exception
   {
      String localHost = new Host().getHostname().trim();
      Set<File> files = new LinkedHashSet<File>();
      // Every inventoried FileEntity is scanned; the cursor is closed in finally even if a filter
      // throws.
      EntityCursor<FileEntity> cursor = DbManager.getInstance().getAllEntities(FileEntity.class).entities();
      try
      {
         for (FileEntity fe : cursor)
         {
            // An entity's component may itself be a comma list; the file is kept when it shares
            // any name with the requested components, as "crs,asm" does with [asm].
            if (!comps.isEmpty() && java.util.Collections.disjoint(comps, java.util.Arrays.asList(fe.getComponent().toLowerCase().split(","))))
               continue;
            // Files recorded with no database are always kept; the others must be in the requested
            // set.
            if (!dbs.isEmpty() && !fe.getDatabase().isEmpty() && !dbs.contains(fe.getDatabase().toLowerCase()))
               continue;
            // The LinkedHashSet keeps inventory order and drops a path met again in a -collectdir
            // walk.
            addIfInWindow(new File(fe.getFileName()), from, files);
         }
      }
      finally
      {
         cursor.close();
      }
      if (o.containsKey("collectdir"))
      {
         for (String d : o.get("collectdir").split(","))
         {
            // Blank entries and paths that are not directories are skipped without a log line;
            // each valid one is walked recursively and the stream is closed by try-with-resources.
            if (d.trim().isEmpty() || !new File(d.trim()).isDirectory())
               continue;
            try (Stream<Path> walk = Files.walk(new File(d.trim()).toPath()))
            {
               walk.forEach(p -> addIfInWindow(p.toFile(), from, files));
            }
         }
      }

      // -z names the zip, limited to letters, digits and _ . - +, with .zip added when absent; the
      // default is the tag plus .zip.
      String z = o.get("z");
      if (z == null || z.isEmpty())
         z = tag + ".zip";
      else if (!z.matches("[A-Za-z0-9_.\\-+]+"))
         return "Illegal zip name " + z;
      if (!z.endsWith(".zip"))
         z = z + ".zip";
      // The host prefix keeps the zips of different nodes apart in a shared tag directory: host n1
      // and -z mycol give n1.mycol.zip.
      String zipName = localHost + "." + z;
      File zip = new File(dir, zipName);
      int count = 0;
      byte[] buf = new byte[8192];
      try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip)))
      {
         for (File f : files)
         {
            // The stop check runs before each file; the exception ends the zip early and
            // runCollection's catch records it as a stop.
            if (stopRequested.contains(id))
               throw new InterruptedException("Collection stopped");
            try (java.io.InputStream in = new java.io.FileInputStream(f))
            {
               // Entry names are the host followed by the absolute path, so /u01/a.log from host
               // n1 becomes n1/u01/a.log.
               zos.putNextEntry(new ZipEntry(localHost + f.getAbsolutePath()));
               int n;
               while ((n = in.read(buf)) > 0)
                  zos.write(buf, 0, n);
               zos.closeEntry();
               count++;
            }
            catch (java.io.IOException e)
            {
               // An unreadable file is logged and skipped; count covers only files actually
               // written.
               logOut.println(new Date() + " Skipped " + f + " : " + e.getMessage());
            }
         }
         // Every zip holds at least its file list
         zos.putNextEntry(new ZipEntry(localHost + "_collected_files.txt"));
         // The list holds every selected file, including any skipped above, so it can be longer
         // than the Files count in the summary.
         StringBuilder sb = new StringBuilder();
         for (File f : files)
            sb.append(f.getAbsolutePath()).append('\n');
         zos.write(sb.toString().getBytes("UTF-8"));
         zos.closeEntry();
      }
      File txt = new File(dir, zipName + ".txt");
      try (PrintWriter s = new PrintWriter(new FileWriter(txt)))
      {
         s.println("TFA Collection Summary");
         s.println("Collection ID : " + id);
         s.println("Tag : " + tag);
         s.println("Host : " + localHost);
         s.println("Requested by : " + requester);
         s.println("Components : " + (comps.isEmpty() ? "all" : String.join(",", comps)));
         s.println("From : " + (from == null ? "-" : from.toString()));
         s.println("To : " + (to == null ? "-" : to.toString()));
         s.println("Files : " + count);
         s.println("Zip : " + zip.getAbsolutePath());
      }
      logOut.println(new Date() + " Zipped " + count + " files into " + zip.getAbsolutePath());
      // A fresh random UUID keys this zip's ZipEntity and is also sent to the requester in
      // donebuildingremotezip.
      String uuid = UUID.randomUUID().toString();
      new ZipEntity(uuid, localHost, zipName, zip.getAbsolutePath(), id).store();
      col.setZipFile(zip.getAbsolutePath());
      col.store();
      // The upload runs on its own UploadCollection thread only when ossUrl is not the string
      // "null"; a slash is inserted between URL and zip name when the URL lacks one.
      if (!"null".equals(Global.ossUrl))
      {
         String url = Global.ossUrl.endsWith("/") ? Global.ossUrl + zipName : Global.ossUrl + "/" + zipName;
         new UploadCollection(id, zip.getAbsolutePath(), "oss", url).start();
      }
      if (remotePart)
      {
         // Tell the requesting node about the zip, let it fetch zip and summary, then end its watch of us
         send(requester, localHost + ":donebuildingremotezip:" + uuid + ":" + zipName + ":" + zip.getAbsolutePath() + ":"
               + id + ":" + tag + ":" + zip.length(), false);
         // completeddiagcollection carries the zip and summary sizes with tag and id; its reply is
         // read up to a terminator and logged.
         String reply = send(requester, localHost + ":completeddiagcollection:" + zip.getAbsolutePath() + ":" + zip.length()
               + ":" + txt.length() + ":" + tag + ":" + id, true);
         logOut.println(new Date() + " " + requester + " completeddiagcollection: " + reply);
         // Completed Collection is sent last, after the zip has been announced.
         send(requester, localHost + ":remotediagmonitor:" + id + ":Completed Collection", false);
      }
      return null;
   }

   /**
    * Paths that are not readable regular files, such as directories met in a walk, are dropped; a
    * null from takes every file regardless of age.
    */
   private static void addIfInWindow(File f, Date from, Set<File> files)
   {
      // A file last written before the window start holds nothing of the window
      if (f.isFile() && f.canRead() && (from == null || f.lastModified() >= from.getTime()))
         files.add(f);
   }

   /** Options by lower-case name; value "" for a flag. Values may hold spaces (dates). */
   static Map<String, String> parseOptions(String opts)
   {
      // A space is prepended so a leading option also matches the split on whitespace, dash and
      // letter; a dash before a digit does not split. "-since 2h -tag t1 -crs" gives {since=2h,
      // tag=t1, crs=""}; quotes are stripped and a repeated option keeps its last value.
      Map<String, String> m = new LinkedHashMap<String, String>();
      for (String part : (" " + opts).split("\\s-(?=[A-Za-z])"))
      {
         part = part.trim();
         if (part.isEmpty())
            continue;
         int sp = part.indexOf(' ');
         m.put((sp < 0 ? part : part.substring(0, sp)).toLowerCase(), sp < 0 ? "" : part.substring(sp + 1).replace("\"", "").trim());
      }
      return m;
   }

   private static Date parseDate(String s)
   {
      if (s == null || s.isEmpty())
         return null;
      // Patterns with a time come before their date-only forms because SimpleDateFormat.parse may
      // stop after a leading match and would drop the time. Parsing is non-lenient with US month
      // names, and a date-only value means midnight in the default time zone.
      for (String f : new String[] { "MMM/dd/yyyy HH:mm:ss", "MMM/dd/yyyy", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" })
      {
         try
         {
            SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.US);
            sdf.setLenient(false);
            return sdf.parse(s);
         }
         catch (java.text.ParseException e)
         {
         }
      }
      throw new IllegalArgumentException("Invalid date " + s);
   }

   private static Date since(String s, Date now)
   {
      // The last character is the unit: d days, m minutes, h or none hours. "2d" gives now minus
      // 172800000 ms, "30m" minus 1800000 ms, and "5", whose last character is a digit, five
      // hours.
      if (!s.matches("[0-9]+[hHdDmM]?"))
         throw new IllegalArgumentException("Invalid -since " + s);
      char u = Character.toLowerCase(s.charAt(s.length() - 1));
      long n = Long.parseLong(s.replaceAll("[^0-9]", ""));
      long ms = u == 'd' ? n * 86400000L : u == 'm' ? n * 60000L : n * 3600000L;
      return new Date(now.getTime() - ms);
   }

   /** Secure connection to the daemon on node (its mapped port, else this daemon's port); null if none. */
   static SSLSocket connect(String node)
   {
      // A port mapped for the node is used only when it is all digits; otherwise this daemon's own
      // port is assumed.
      int port = Global.getSocketPort();
      String p = SocketManager.getTFAPort(node);
      if (p != null && p.matches("[0-9]+"))
         port = Integer.parseInt(p);
      return SocketManager.getSecureSocketConnection(node.trim(), port, Properties.trustStore, Properties.trustStorePassword);
   }

   /** True when node names this daemon (an address of this machine and this daemon's port). */
   static boolean isThisDaemon(String node)
   {
      try
      {
         // True only when the resolved address is loopback or bound to a local interface and the
         // node's port equals this daemon's; "localhost" with no mapped port qualifies. A name
         // that does not resolve gives false.
         java.net.InetAddress a = java.net.InetAddress.getByName(node.trim());
         String p = SocketManager.getTFAPort(node);
         int port = (p != null && p.matches("[0-9]+")) ? Integer.parseInt(p) : Global.getSocketPort();
         return port == Global.getSocketPort() && (a.isLoopbackAddress() || java.net.NetworkInterface.getByInetAddress(a) != null);
      }
      catch (Exception e)
      {
         return false;
      }
   }

   static void close(java.net.Socket s)
   {
      try
      {
         if (s != null)
            s.close();
      }
      catch (Exception e)
      {
      }
   }

   /** Sends one line to node; with readReply the reply lines up to SUCCESS/FAILED/FAIL/DONE (null = no connection). */
   static String send(String node, String msg, boolean readReply)
   {
      // Without readReply the result is "" once sent, which callers tell apart from null for no
      // connection.
      SSLSocket s = connect(node);
      if (s == null)
      {
         Output.printTrace("CollectionManager : no connection to " + node, 1);
         return null;
      }
      try
      {
         new PrintWriter(s.getOutputStream(), true).println(msg);
         if (!readReply)
            return "";
         BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
         StringBuilder sb = new StringBuilder();
         String line;
         // Reply lines are joined with spaces until SUCCESS, any line starting with FAIL, DONE or
         // end of stream: "Started" then "SUCCESS" gives "Started SUCCESS", which runCollection
         // tests with endsWith.
         while ((line = in.readLine()) != null)
         {
            sb.append(sb.length() > 0 ? " " : "").append(line);
            if (line.equals("SUCCESS") || line.startsWith("FAIL") || line.equals("DONE"))
               break;
         }
         return sb.toString();
      }
      catch (Exception e)
      {
         Output.printTrace("CollectionManager : sending to " + node + " failed : " + e.getMessage(), 1);
         return null;
      }
      finally
      {
         close(s);
      }
   }

   private static List<Collection> all()
   {
      List<Collection> list = new ArrayList<Collection>();
      EntityCursor<Collection> cursor = DbManager.getInstance().getAllEntities(Collection.class).entities();
      try
      {
         for (Collection c : cursor)
            list.add(c);
      }
      finally
      {
         cursor.close();
      }
      // Sorted ascending by create time; the cursor is closed in finally even when reading fails.
      list.sort((a, b) -> a.getCreateTime().compareTo(b.getCreateTime()));
      return list;
   }

   /** The latest collection with this tag, or null. */
   public static Collection getCollection(String tag)
   {
      Collection found = null;
      // Later matches overwrite earlier ones, so with the oldest-first list the result is the
      // newest collection with that tag.
      for (Collection c : all())
         if (c.getTag().equals(tag))
            found = c;
      return found;
   }

   /** True while the collection runs here or its request waits for the action handler. */
   public static boolean isCollectionRunning(String id)
   {
      // running covers collections underway in this process; a queued startdiagcollection whose
      // arguments end in ":" plus the id also counts.
      if (running.containsKey(id))
         return true;
      for (Action a : Action.getAction("startdiagcollection", "REQUESTED", false))
         if (a.getArgs() != null && a.getArgs().trim().endsWith(":" + id))
            return true;
      return false;
   }

   /** Prints one line per collection (see Collection.toLine) and returns the count line. */
   public static String printCollections(PrintWriter out)
   {
      List<Collection> list = all();
      for (Collection c : list)
         out.println(c.toLine());
      return "Total collections : " + list.size();
   }

   /** Stops a running collection; returns a SUCCESS or FAILED line. */
   public static String stopCollection(String id, PrintWriter out)
   {
      // Only marks the id: the running thread stops before its next file or within a second in the
      // wait loop, so SUCCESS is returned before the stop takes effect. For an id not running, the
      // stored record supplies the status in the failure message.
      Thread t = running.get(id);
      if (t == null)
      {
         Collection c = DbManager.getInstance().getAllEntities(Collection.class).get(id);
         return c == null ? "FAILED. Collection " + id + " not found" : "FAILED. Collection " + id + " is not running (" + c.getStatus() + ")";
      }
      stopRequested.add(id);
      LogFile.writeLog("Stop requested for collection " + id);
      return "SUCCESS. Collection " + id + " stopped";
   }
}
