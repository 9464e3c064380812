package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFACollectionUploadInfoDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.CollectionUploadFile;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFACollectionUploadInfo;
import oracle.rat.tfa.util.Properties;

/** Collections into the repository, collection and metadata purges, and the auto collection of a critical event. */
class RepositoryJobsTest
{
   @TempDir
   Path tmp;

   private String host = new Host().getHostname().trim();

   /** A home copied from home_template, loaded into Properties. */
   private Path newHome() throws Exception
   {
      Path template = Paths.get(System.getProperty("user.dir"), "home_template");
      Path home = tmp.resolve("home");
      try (Stream<Path> s = Files.walk(template))
      {
         for (Path p : (Iterable<Path>) s::iterator)
         {
            Path t = home.resolve(template.relativize(p).toString());
            if (Files.isDirectory(p))
               Files.createDirectories(t);
            else
               Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
         }
      }
      Files.createDirectories(home.resolve("internal"));
      Properties.getInstance(home.toString());
      return home;
   }

   private static String print(boolean collections)
   {
      StringWriter sw = new StringWriter();
      PrintWriter out = new PrintWriter(sw, true);
      if (collections)
         out.println(CollectionManager.printCollections(out));
      else
         RepositoryManager.getInstance().printRepository(out);
      return sw.toString();
   }

   @Test
   void diagCollectionGoesIntoRepository() throws Exception
   {
      newHome();
      Path logs = Files.createDirectories(tmp.resolve("logs"));
      Files.write(logs.resolve("alert.log"), "ORA-00600 at somewhere\n".getBytes());
      String args = " -since 1h -z test.zip -node local -tag mytag -collectdir " + logs + " -logid 123:123abc";
      Action action = new Action("startdiagcollection", host, "tfactl", args);
      action.store();
      assertTrue(CollectionManager.isCollectionRunning("123abc"));
      action.setActionStatus("RUNNING");
      assertNull(CollectionManager.runAction(action));

      File dir = new File(RepositoryManager.getInstance().getDirectory(), "mytag");
      File zip = new File(dir, host + ".test.zip");
      assertTrue(zip.isFile(), "zip " + zip);
      try (ZipFile zf = new ZipFile(zip))
      {
         assertNotNull(zf.getEntry(host + logs.resolve("alert.log").toAbsolutePath()));
      }
      assertEquals("123abc", PurgeTFACollections.getCollectionIdFromDir(dir.getPath()));
      assertTrue(CollectionManager.getCollection("mytag").getComponentList().isEmpty());
      assertFalse(CollectionManager.isCollectionRunning("123abc"));

      String printed = print(true);
      assertTrue(printed.contains("123abc!mytag!"), printed);
      assertTrue(printed.contains("COMPLETE"), printed);
      assertTrue(printed.contains("Total collections : 1"), printed);
      printed = print(false);
      assertTrue(printed.contains(host + "!collection!mytag"), printed);
      assertTrue(printed.contains("!OPEN!"), printed);
      assertTrue(CollectionManager.stopCollection("123abc", null).startsWith("FAILED"));

      // A bad argument fails the action
      Action bad = new Action("startdiagcollection", host, "tfactl", " -from notadate -node local:124abc");
      assertNotNull(CollectionManager.runAction(bad));

      // The repository size is persisted and a repository above it closes
      Action size = new Action("changerepositorysize", host, "tfactl", "CURRENT 2048");
      assertNull(RepositoryManager.runAction(size));
      assertEquals(2048, RepositoryManager.getInstance().getMaxSizeMegabytes());
      assertTrue(new String(Files.readAllBytes(Paths.get(Properties.configPropertiesFile))).contains("repositoryMaxSizeMB=2048"));
      assertNull(RepositoryManager.checkRepositoryIsOpenInNodes(args));
   }

   @Test
   void purgeCollectionsRemovesOnlyOldUploadedOnes() throws Exception
   {
      newHome();
      File repo = new File(RepositoryManager.getInstance().getDirectory());
      long old = System.currentTimeMillis() - 48 * 3600 * 1000L;
      for (String id : new String[] { "old1", "new1" })
      {
         File d = new File(repo, "collection_" + id);
         d.mkdirs();
         Files.write(new File(d, "h.c.zip.txt").toPath(), ("Collection ID : " + id + "\n").getBytes());
         List<CollectionUploadFile> up = new ArrayList<CollectionUploadFile>();
         up.add(new CollectionUploadFile(d + "/h.c.zip", "oss", "http://localhost/x", 200));
         new TFACollectionUploadInfoDA().pIdx.put(new TFACollectionUploadInfo(id, up));
         if (id.equals("old1"))
            assertTrue(d.setLastModified(old));
      }
      String url = Global.ossUrl;
      boolean autoPurge = Global.isAutoPurge();
      try
      {
         Global.ossUrl = "http://localhost/x";
         Global.setAutoPurge(false);
         Global.setMinFileAgeToPurge(12);
         new PurgeTFACollections().run();
      }
      finally
      {
         Global.ossUrl = url;
         Global.setAutoPurge(autoPurge);
      }
      assertFalse(new File(repo, "collection_old1").exists());
      assertTrue(new File(repo, "collection_new1").exists());
   }

   @Test
   void purgeMetadataRemovesOldCompletedActions() throws Exception
   {
      newHome();
      Action oldAction = new Action("runinventory", host, "test", "");
      oldAction.setActionStatus("COMPLETE");
      Field f = Action.class.getDeclaredField("completeTime");
      f.setAccessible(true);
      f.set(oldAction, new Date(System.currentTimeMillis() - 30L * 86400000L));
      oldAction.store();
      Action newAction = new Action("runodscan", host, "test", "");
      newAction.setActionStatus("COMPLETE");

      new PurgeTFAMetadata().run();
      assertTrue(Action.getAction("runinventory", null, false).isEmpty());
      assertEquals(1, Action.getAction("runodscan", null, false).size());
   }

   @Test
   void criticalEventStartsAutoCollection() throws Exception
   {
      newHome();
      Path logs = Files.createDirectories(tmp.resolve("crslogs"));
      Path log = Files.write(logs.resolve("crsd.trc"), "CRS-1234 failure\n".getBytes());
      new FileEntity(log.toString(), host, logs.toString(), "crs", "", "", "").store();
      Global.setAllowZips(true);
      Global.setFireZipsInRT(false);
      Global.setMinTimeForAutoDiagCollection(1);
      EventMapEntity e = new EventMapEntity("ev1", new Date(), "CRS-1234 failure", log.toString(), "CRS-1234", "CRS-1234",
            60000, 60000, false, false);
      Global.addToCriticalEvents(e);

      // The handler waits 1 s, then 30 s for more events, then stores a startdiagcollection action
      List<Action> found = Collections.emptyList();
      for (int i = 0; i < 60 && found.isEmpty(); i++)
      {
         Thread.sleep(1000);
         found = Action.getAction("startdiagcollection", "REQUESTED", false);
      }
      assertEquals(1, found.size(), "auto collection action");
      Action auto = found.get(0);
      assertEquals("TFAScanning", auto.getRequestedBy());
      assertTrue(auto.getArgs().contains(" -crs"), auto.getArgs());
      assertNull(CollectionManager.runAction(auto));
      String tag = auto.getArgs().replaceAll(".* -tag (\\S+).*", "$1");
      File dir = new File(RepositoryManager.getInstance().getDirectory(), tag);
      File[] zips = dir.listFiles((d, n) -> n.endsWith(".zip"));
      assertEquals(1, zips.length);
      try (ZipFile zf = new ZipFile(zips[0]))
      {
         assertNotNull(zf.getEntry(host + log.toAbsolutePath()));
      }
      assertEquals(Collections.singletonList("crs"), new ArrayList<String>(CollectionManager.getCollection(tag).getComponentList()));
   }
}
