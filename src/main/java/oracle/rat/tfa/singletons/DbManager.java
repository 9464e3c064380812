/*
 * Keeps one DbManager per bdb directory under Properties.internalDir: getInstance closes the
 * current environment and opens a new one when that directory changes, and hands back the existing
 * instance while internalDir is unset. After closeConnections, the store and environment getters
 * throw DatabaseException until openConnections creates both again.
 */
package oracle.rat.tfa.singletons;

import java.io.File;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.util.Properties;

/**
 * Singleton holding the persistence environment and entity store of the current home
 * (Properties.internalDir/bdb). When the home changes, the next getInstance() opens the new one.
 */
public class DbManager
{
   private static DbManager instance = null;

   private final File envDir;
   private Environment env = null;
   private EntityStore store = null;

   private DbManager(File envDir)
   {
      this.envDir = envDir;
      openConnections();
   }

   public static synchronized DbManager getInstance()
   {
      if (Properties.internalDir == null)
      {
         if (instance == null)
         {
            // Before any home is set there is no directory to open, so the first call must come
            // after Properties is initialised.
            throw new DatabaseException("DbManager: Properties not initialised, no home to open");
         }
         return instance;
      }
      File dir = new File(Properties.internalDir, "bdb").getAbsoluteFile();
      if (instance == null || !instance.envDir.equals(dir))
      {
         if (instance != null)
         {
            instance.closeConnections();
         }
         instance = new DbManager(dir);
      }
      return instance;
   }

   public synchronized boolean isEnvironmentValid()
   {
      return env != null && env.isValid();
   }

   public synchronized void closeConnections()
   {
      // The store is closed before the environment it was opened on.
      if (store != null)
      {
         store.close();
         store = null;
      }
      if (env != null)
      {
         env.close();
         env = null;
      }
   }

   public synchronized void openConnections()
   {
      // Returns early while the environment is open and valid, so repeated calls do not open it
      // twice; otherwise a new environment and store replace the old ones.
      if (isEnvironmentValid())
      {
         return;
      }
      env = new Environment(envDir);
      store = new EntityStore(env);
   }

   /** Primary index (String keys) of an entity class; the same records as getEntityStore().getPrimaryIndex(). */
   public <E> PrimaryIndex<String, E> getAllEntities(Class<E> entityClass)
   {
      // Throws DatabaseException through getEntityStore when the connections are closed.
      return getEntityStore().getPrimaryIndex(String.class, entityClass);
   }

   public synchronized EntityStore getEntityStore()
   {
      if (store == null)
      {
         throw new DatabaseException("DbManager: connections are closed");
      }
      return store;
   }

   public synchronized Environment getEnvironment()
   {
      if (env == null)
      {
         throw new DatabaseException("DbManager: connections are closed");
      }
      return env;
   }
}
