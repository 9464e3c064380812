/*
 * Checks DbManager, the singleton behind the stored entities, on a fresh template home per test.
 * Records stored through the entity classes must still be there after closeConnections and
 * openConnections, and action statuses must change as stored. Pointing Properties at another home
 * must yield a new DbManager with an empty store. The second test removes records while a cursor
 * opened beforehand is still iterating over them.
 */
package oracle.rat.tfa.singletons;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.DaemonFixture;
import oracle.rat.tfa.db.DataAccessor.ActionDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Dom0PrivateNetwork;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Properties;

/** Records stored through DbManager survive a close/reopen; deleting while a cursor is open is safe. */
class DbManagerTest
{
   @TempDir
   Path tmp;

   /**
    * Copies the template under tmp and points the Properties singleton at it.
    * DbManager.getInstance then follows that home, as the new instance after home2 shows.
    */
   private String newHome(String name) throws IOException
   {
      Path home = DaemonFixture.copyTemplate(tmp.resolve(name));
      Properties.getInstance(home.toString());
      return home.toString();
   }

   @Test
   void recordsSurviveReopen() throws IOException
   {
      String home = newHome("home1");
      DbManager db = DbManager.getInstance();
      assertTrue(db.isEnvironmentValid());
      // Stored as "NodeA" but listed as "nodea", so host names are kept in lowercase.
      new TFAHost("NodeA").store();
      Action a = new Action("runinventory", "nodea", "test", "");
      a.store();
      a.setActionStatus("RUNNING");

      // The environment is invalid between close and open. Reopening must find the records kept
      // under internal/bdb.
      db.closeConnections();
      assertFalse(db.isEnvironmentValid());
      db.openConnections();
      assertTrue(db.isEnvironmentValid());
      assertTrue(new File(home, "internal/bdb").isDirectory());

      assertTrue(TFAHost.getHostsInTFA().contains("nodea"));
      Action b = new ActionDA().pIdx.get(a.getKey());
      assertEquals("RUNNING", b.getActionStatus());
      assertEquals("runinventory", b.getName());
      // Turns the RUNNING action into INTERRUPTED. It stays the only incomplete action.
      Action.setActionsInterrupted();
      assertEquals("INTERRUPTED", new ActionDA().pIdx.get(a.getKey()).getActionStatus());
      assertEquals(1, Action.getIncompleteActions().size());
      // Setting COMPLETE also records a completion time, which the lookup by status then returns.
      b.setActionStatus("COMPLETE");
      assertNotNull(Action.getAction("runinventory", "COMPLETE", false).get(0).getActionCompleteTime());

      // Another home gets its own store.
      newHome("home2");
      assertNotSame(db, DbManager.getInstance());
      assertTrue(TFAHost.getHostsInTFA().isEmpty());
   }

   @Test
   void deleteWhileIterating() throws IOException
   {
      newHome("home3");
      for (int i = 0; i < 5; i++)
      {
         assertEquals("SUCCESS", Dom0PrivateNetwork.addIP("10.0.0." + i + " "));
      }
      assertNotEquals("SUCCESS", Dom0PrivateNetwork.addIP("10.0.0.1"));
      PrimaryIndex<?, Dom0PrivateNetwork> idx = DbManager.getInstance().getAllEntities(Dom0PrivateNetwork.class);
      CursorConfig cc = new CursorConfig();
      // The cursor is opened to read uncommitted data while the loop below removes records.
      cc.setReadUncommitted(true);
      EntityCursor<Dom0PrivateNetwork> cursor = idx.entities(null, cc);
      int n = 0;
      try
      {
         for (Dom0PrivateNetwork d : cursor)
         {
            // Each record is removed while the cursor is open. n reaching 5 shows the cursor still
            // yields every record opened with it.
            assertEquals("SUCCESS", Dom0PrivateNetwork.removeIP(d.getPrivateIP()));
            n++;
         }
      }
      finally
      {
         cursor.close();
      }
      assertEquals(5, n);
      // After the loop the store holds no Dom0PrivateNetwork records.
      assertFalse(DbManager.getInstance().getAllEntities(Dom0PrivateNetwork.class).entities().iterator().hasNext());
   }
}
