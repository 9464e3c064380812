/** Small stand-in for Berkeley DB Java Edition, written for this project (only the members the code uses). */
package com.sleepycat.persist;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import java.util.HashMap;
import java.util.Map;

/** Holds one primary index per entity class, so every index asked for a class shares its records. */
public class EntityStore
{
   private final Environment env;
   private final Map<Class<?>, PrimaryIndex<?, ?>> indexes = new HashMap<Class<?>, PrimaryIndex<?, ?>>();
   private boolean open = true;

   public EntityStore(Environment env)
   {
      if (env == null || !env.isValid())
      {
         throw new DatabaseException("Environment is not open");
      }
      this.env = env;
   }

   public Environment getEnvironment()
   {
      return env;
   }

   @SuppressWarnings("unchecked")
   public synchronized <PK, E> PrimaryIndex<PK, E> getPrimaryIndex(Class<PK> keyClass, Class<E> entityClass)
   {
      if (!open)
      {
         throw new DatabaseException("Entity store is closed");
      }
      PrimaryIndex<?, ?> idx = indexes.get(entityClass);
      if (idx == null)
      {
         idx = new PrimaryIndex<PK, E>(env.getHome(), entityClass);
         indexes.put(entityClass, idx);
      }
      return (PrimaryIndex<PK, E>) idx;
   }

   public synchronized void close()
   {
      open = false;
      for (PrimaryIndex<?, ?> idx : indexes.values())
      {
         idx.close();
      }
      indexes.clear();
   }
}
