/*
 * Runs the purge jobs directly through run() on a freshly copied home and checks what survives.
 * PurgeTFACollections is tested in two ways: collection directories are removed by age once their
 * upload matches Global.ossUrl, and old files under the suptools user directories are removed when
 * automatic purge is on. PurgeTFAMetadata is checked to drop an old completed action but keep
 * recent data. Global settings changed for a run are restored in finally, because Global is shared
 * by every test in the JVM.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.GenericDA;
import oracle.rat.tfa.db.DataAccessor.TFACollectionUploadInfoDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.CollectionUploadFile;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFACollectionUploadInfo;
import oracle.rat.tfa.util.Properties;

/** The purge rules: collections by age and upload status, metadata (actions) by age. */
class RepositoryJobsTest
{
   @TempDir
   Path tmp;

   /**
    * Trimmed, since it is used as the host of the stored actions.
    */
   private String host = new Host().getHostname().trim();

   /** A home copied from home_template, loaded into Properties. */
   private Path newHome() throws Exception
   {
      Path home = DaemonFixture.copyTemplate(tmp.resolve("home"));
      Properties.getInstance(home.toString());
      return home;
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
         // The "Collection ID" line in the .zip.txt file ties the directory to the upload record
         // stored under the same id.
         Files.write(new File(d, "h.c.zip.txt").toPath(), ("Collection ID : " + id + "\n").getBytes());
         List<CollectionUploadFile> up = new ArrayList<CollectionUploadFile>();
         up.add(new CollectionUploadFile(d + "/h.c.zip", "oss", "http://localhost/x", 200));
         new TFACollectionUploadInfoDA().pIdx.put(new TFACollectionUploadInfo(id, up));
         if (id.equals("old1"))
            assertTrue(d.setLastModified(old));
      }
      // a plain file beside the collections passes the same name and age filters
      File plain = new File(repo, "collection_notes.txt");
      Files.write(plain.toPath(), "notes".getBytes());
      assertTrue(plain.setLastModified(old));
      String url = Global.ossUrl;
      boolean autoPurge = Global.isAutoPurge();
      try
      {
         Global.ossUrl = "http://localhost/x";
         // Automatic purge is off, so only the minimum file age decides.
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
   void purgeCollectionsPurgesSuptoolsBesidePlainFiles() throws Exception
   {
      newHome();
      File suptools = new File(RepositoryManager.getInstance().getDirectory(), "suptools");
      // Twenty days ago.
      long old = System.currentTimeMillis() - 20L * 86400000L;
      List<File> oldFiles = new ArrayList<File>();
      // each tool directory holds a plain file next to its user directory
      for (String dir : new String[] { new Host().getHostname() + "/orachk", new Host().getHostname() + "/exachk", "ddu" })
      {
         File user = new File(suptools, dir + "/user_x");
         user.mkdirs();
         Files.write(new File(suptools, dir + "/readme.txt").toPath(), "x".getBytes());
         File f = new File(user, "old.out");
         Files.write(f.toPath(), "x".getBytes());
         assertTrue(f.setLastModified(old));
         oldFiles.add(f);
      }
      boolean autoPurge = Global.isAutoPurge();
      try
      {
         // Automatic purge is turned on here and restored afterwards. The readme files are not
         // checked, only the old files.
         Global.setAutoPurge(true);
         new PurgeTFACollections().run();
      }
      finally
      {
         Global.setAutoPurge(autoPurge);
      }
      for (File f : oldFiles)
         assertFalse(f.exists(), f.toString());
   }

   @Test
   void purgeMetadataRemovesOldCompletedActions() throws Exception
   {
      newHome();
      Action oldAction = new Action("runinventory", host, "test", "");
      oldAction.setActionStatus("COMPLETE");
      // completeTime is set through reflection to 30 days ago, which makes the action old enough
      // for the purge.
      Field f = Action.class.getDeclaredField("completeTime");
      f.setAccessible(true);
      f.set(oldAction, new Date(System.currentTimeMillis() - 30L * 86400000L));
      oldAction.store();
      Action newAction = new Action("runodscan", host, "test", "");
      newAction.setActionStatus("COMPLETE");

      new PurgeTFAMetadata().run();
      // The old runinventory action is gone while the runodscan action remains.
      assertTrue(Action.getAction("runinventory", null, false).isEmpty());
      assertEquals(1, Action.getAction("runodscan", null, false).size());

      // a period that is not positive keeps a week, as for actions
      new Generic("g1", null, new Date(), "ORA-00600", "ORA-").store();
      // The event made just now is kept under the non-positive period of 0.
      new PurgeTFAMetadata(0).run();
      assertNotNull(new GenericDA().pIdx.get("g1"));
   }
}
