/*
 * Builds this host's file inventory in three passes that share the owners map. The first pass
 * walks each registered directory and picks, for each regular file, the registered directory with
 * the longest path. The second pass keeps or rewrites each stored FileEntity, and the third
 * deletes stored entries whose names were not walked. run serialises whole runs on a class-wide
 * lock and wraps inventory between a RUNNING and a COMPLETE or FAILED state in InventoryRun. On
 * success the found set feeds Global.scanFileList, fileCount and the XML file, and the static
 * print methods only read stored entities.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Inventory run (action "runinventory"): walks every registered directory tree and stores one
 * FileEntity per regular file (attributes from the nearest registered directory above it), drops
 * files no longer found, writes the inventory XML, fills Global.scanFileList and records the run in
 * InventoryRun. Sets its action COMPLETE or FAILED-&lt;reason&gt; when done.
 */
public class TFAInventoryManager implements Runnable
{
   /**
    * Class-wide, so managers created for separate actions never inventory at the same time; a
    * second run blocks until the first has finished.
    */
   private static final Object runLock = new Object();

   private final Action action;
   /**
    * Set only on success, from the size of the found set; run reads it for the COMPLETE status.
    */
   private int fileCount = 0;

   public TFAInventoryManager(Action action)
   {
      this.action = action;
   }

   public void run()
   {
      synchronized (runLock)
      {
         String host = new Host().getHostname().trim();
         PrimaryIndex<String, InventoryRun> runs = new InventoryRunDA().pIdx;
         // Keyed by hostname, so each host keeps one InventoryRun record that each run reuses and
         // overwrites.
         InventoryRun run = runs.get(host);
         if (run == null)
            run = new InventoryRun(host);
         run.setStatusRunning();
         // Stored as running before the walk starts, so the state can be seen while the inventory
         // works.
         run.store();
         String reason = null;
         try
         {
            reason = inventory(host);
         }
         catch (Exception e)
         {
            // Any exception, including an IOException from the XML write, becomes the failure
            // reason through its toString, so the action still ends with a FAILED status.
            e.printStackTrace();
            reason = String.valueOf(e);
         }
         if (reason == null)
         {
            run.setStatusComplete(fileCount);
         }
         else
         {
            run.setStatusFailed(reason);
            Output.printTrace("Inventory failed : " + reason, 1);
         }
         run.store();
         LogFile.writeLog("Inventory run on " + host + " : " + run.getStatus());
         // The action status reuses the reason, so an abort ends as FAILED-ABORTED.
         action.setActionStatus(reason == null ? "COMPLETE" : "FAILED-" + reason);
      }
   }

   /** Does the run; null on success, else the reason. */
   private String inventory(String host) throws IOException
   {
      // Each file goes to the deepest registered directory that holds it.
      Map<String, DirectoryMappingType> owners = new TreeMap<String, DirectoryMappingType>();
      // Registered directories may nest: a file under both /a and /a/b is seen twice, and the
      // length test below keeps /a/b. With equal lengths, the directory listed first stays.
      for (DirectoryMappingType dir : DirectoryMappings.getInstance().getDirectories())
      {
         // The abort flag is polled between directories and between walked paths; aborted() clears
         // it again.
         if (Global.inventoryAborted)
            return aborted();
         // A missing directory is only traced, so its files are absent from owners and are deleted
         // from the store further down.
         if (!new File(dir.directory).isDirectory())
         {
            Output.printTrace("Inventory : directory " + dir.directory + " not found", 2);
            continue;
         }
         // A walk that fails partway only traces; files it had already yielded stay in owners, and
         // the rest are later treated as gone.
         try (Stream<Path> files = Files.walk(Paths.get(dir.directory)))
         {
            for (Path p : (Iterable<Path>) files::iterator)
            {
               if (Global.inventoryAborted)
                  return aborted();
               if (!Files.isRegularFile(p))
                  continue;
               String name = p.toString();
               DirectoryMappingType prev = owners.get(name);
               if (prev == null || prev.directory.length() < dir.directory.length())
                  owners.put(name, dir);
            }
         }
         catch (Exception e)
         {
            Output.printTrace("Inventory : cannot walk " + dir.directory + " : " + e, 1);
         }
      }

      PrimaryIndex<String, FileEntity> idx = new FileEntityDA().pIdx;
      Set<FileEntity> found = new HashSet<FileEntity>();
      for (Map.Entry<String, DirectoryMappingType> e : owners.entrySet())
      {
         if (Global.inventoryAborted)
            return aborted();
         File f = new File(e.getKey());
         DirectoryMappingType dir = e.getValue();
         FileEntity old = idx.get(e.getKey());
         FileEntity fe = new FileEntity(e.getKey(), host, dir.directory, dir.getComponent(), dir.database, dir.instance,
            dir.alsoCollectFor);
         // An unchanged file (same size, modification time and directory attributes) keeps its
         // stored entity untouched, scan offset included; otherwise the fresh entity replaces it.
         if (old != null && old.getSize() == f.length() && old.getLastModified() == f.lastModified()
            && same(old, fe))
         {
            found.add(old);
            continue;
         }
         fe.setFileInfo(f.length(), f.lastModified(), new Date());
         // The scanner reads only what is appended after the file was first inventoried.
         fe.setScanOffset(old != null && old.getScanOffset() <= f.length() ? old.getScanOffset() : f.length());
         fe.store();
         found.add(fe);
      }

      // Files no longer found, or no longer under a registered directory, leave the inventory.
      List<String> gone = new ArrayList<String>();
      // Every stored entity whose name was not walked in this run is removed, whatever host it
      // records; names are collected first and deleted only after the cursor is closed.
      EntityCursor<FileEntity> cursor = idx.entities();
      try
      {
         for (FileEntity fe : cursor)
         {
            if (!owners.containsKey(fe.getFileName()))
               gone.add(fe.getFileName());
         }
      }
      finally
      {
         cursor.close();
      }
      for (String name : gone)
         idx.delete(name);

      // Holding the list's monitor makes the clear and the refill one step for other code that
      // synchronises on it.
      synchronized (Global.scanFileList)
      {
         Global.scanFileList.clear();
         Global.scanFileList.addAll(found);
      }
      fileCount = found.size();
      // The XML is written after the store changes, so an IOException here fails the run although
      // the entities are already updated.
      writeXML(host, found);
      Output.printTrace("Inventory : " + found.size() + " files, " + gone.size() + " removed", 3);
      return null;
   }

   /**
    * List.equals compares element by element with equals, so two null attributes count as equal.
    */
   private static boolean same(FileEntity a, FileEntity b)
   {
      return Arrays.asList(a.getDirectory(), a.getComponent(), a.getDatabase(), a.getInstance(), a.getAlsoCollectFor())
         .equals(Arrays.asList(b.getDirectory(), b.getComponent(), b.getDatabase(), b.getInstance(), b.getAlsoCollectFor()));
   }

   /**
    * Clears the shared flag so the next run is not aborted at once; the returned string becomes
    * the failure reason.
    */
   private String aborted()
   {
      Global.inventoryAborted = false;
      return "ABORTED";
   }

   private static String xml(String s)
   {
      // The & is replaced first so the entities added afterwards are not escaped twice: a<b&c
      // becomes a&lt;b&amp;c. Attributes are written in double quotes, so apostrophes are left as
      // they are.
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }

   /** Writes Properties.inventoryXMLFile: &lt;inventory host=".."&gt; with one &lt;file .../&gt; per file. */
   private static void writeXML(String host, Set<FileEntity> files) throws IOException
   {
      File out = new File(Properties.inventoryXMLFile);
      // The result of mkdirs is not checked; if the directory cannot be made, the writer below
      // fails to open the file.
      out.getParentFile().mkdirs();
      // The target is replaced only after the whole document has been written to this sibling
      // file.
      File tmp = new File(out.getPath() + ".tmp");
      PrintWriter w = new PrintWriter(tmp, "UTF-8");
      try
      {
         w.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
         w.println("<inventory host=\"" + xml(host) + "\">");
         for (FileEntity fe : files)
         {
            // A missing analysis timestamp is written as 0, and size and modified are written as
            // the raw numbers from the entity.
            w.println("  <file name=\"" + xml(fe.getFileName()) + "\" directory=\"" + xml(fe.getDirectory())
               + "\" component=\"" + xml(fe.getComponent()) + "\" database=\"" + xml(fe.getDatabase()) + "\" instance=\""
               + xml(fe.getInstance()) + "\" alsoCollectFor=\"" + xml(fe.getAlsoCollectFor()) + "\" size=\"" + fe.getSize()
               + "\" modified=\"" + fe.getLastModified() + "\" analyzed=\""
               + (fe.getAnalysisTimestamp() == null ? 0 : fe.getAnalysisTimestamp().getTime()) + "\"/>");
         }
         w.println("</inventory>");
      }
      finally
      {
         w.close();
      }
      Files.move(tmp.toPath(), out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
   }

   /** Prints every inventoried file, one line each (FileEntity.printFileDetails tagged with its host). */
   public static void printInventory(PrintWriter out)
   {
      EntityCursor<FileEntity> cursor = new FileEntityDA().pIdx.entities();
      try
      {
         for (FileEntity fe : cursor)
            fe.printFileDetails(out, fe.getHostname());
      }
      finally
      {
         cursor.close();
      }
   }

   /**
    * Prints "file|component|database|instance|modified|size" per inventoried file, for merging the
    * inventories of several hosts; a non-blank args (names split by "," or spaces) keeps only files
    * whose component, database or instance is one of them.
    */
   public static void printInvFilesForMerge(PrintWriter out, String args)
   {
      List<String> names = new ArrayList<String>();
      if (args != null)
      {
         // Names are lowercased and split on runs of commas and whitespace: "DB1, crs" gives db1
         // and crs. A leading comma yields an empty first token, which is skipped below.
         for (String s : args.trim().toLowerCase().split("[,\\s]+"))
         {
            if (!s.equals(""))
               names.add(s);
         }
      }
      EntityCursor<FileEntity> cursor = new FileEntityDA().pIdx.entities();
      try
      {
         for (FileEntity fe : cursor)
         {
            // Database and instance are lowercased before the test, but component tokens are
            // compared as stored, so a component matches only when it is stored in lowercase.
            if (names.isEmpty() || names.contains(fe.getDatabase().toLowerCase()) || names.contains(fe.getInstance().toLowerCase())
               || !java.util.Collections.disjoint(names, Arrays.asList(fe.getComponent().split(","))))
            {
               out.println(fe.getFileName() + "|" + fe.getComponent() + "|" + fe.getDatabase() + "|" + fe.getInstance() + "|"
                  + fe.getLastModified() + "|" + fe.getSize());
            }
         }
      }
      finally
      {
         cursor.close();
      }
   }
}
