/** Small stand-in for Berkeley DB Java Edition, written for this project (only the members the code uses). */
package com.sleepycat.persist;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.PrimaryKey;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Records of one entity class, sorted by the field marked @PrimaryKey. Each record is kept serialized, so get()
 * gives a fresh copy and a changed object must be put again. Every put/delete rewrites the class file
 * (&lt;environment dir&gt;/&lt;class name&gt;.db, via a temporary file and rename); the file is read on open.
 */
public class PrimaryIndex<PK, E>
{
   private final Class<E> entityClass;
   private final Field keyField;
   private final File file;
   private final ConcurrentSkipListMap<Object, byte[]> data = new ConcurrentSkipListMap<Object, byte[]>();
   private volatile boolean open = true;

   PrimaryIndex(File dir, Class<E> entityClass)
   {
      this.entityClass = entityClass;
      this.keyField = findKeyField(entityClass);
      this.file = new File(dir, entityClass.getName() + ".db");
      load();
   }

   private static Field findKeyField(Class<?> cls)
   {
      for (Class<?> c = cls; c != null; c = c.getSuperclass())
      {
         for (Field f : c.getDeclaredFields())
         {
            if (f.isAnnotationPresent(PrimaryKey.class))
            {
               f.setAccessible(true);
               return f;
            }
         }
      }
      throw new DatabaseException("No @PrimaryKey field in " + cls.getName());
   }

   public E get(PK key)
   {
      check();
      if (key == null)
      {
         return null;
      }
      byte[] b = data.get(key);
      return b == null ? null : decode(b);
   }

   public E put(E entity)
   {
      check();
      Object key;
      try
      {
         key = keyField.get(entity);
      }
      catch (IllegalAccessException e)
      {
         throw new DatabaseException("Cannot read primary key of " + entityClass.getName(), e);
      }
      if (key == null)
      {
         throw new DatabaseException("Primary key of " + entityClass.getName() + " is null");
      }
      // Entities are stored with Java serialization in this stub, so they must implement
      // Serializable, which the real store does not require of its persistent classes.
      byte[] b = encode(entity);
      byte[] prev;
      synchronized (this)
      {
         prev = data.put(key, b);
         save();
      }
      return prev == null ? null : decode(prev);
   }

   public boolean delete(PK key)
   {
      check();
      if (key == null)
      {
         return false;
      }
      synchronized (this)
      {
         if (data.remove(key) == null)
         {
            return false;
         }
         save();
         return true;
      }
   }

   public EntityCursor<E> entities()
   {
      return entities(null, null);
   }

   @SuppressWarnings("unchecked")
   public EntityCursor<E> entities(Transaction txn, CursorConfig config)
   {
      check();
      // This stub ignores the txn and config arguments, and the cursor walks a copy of the records
      // taken at this call. A real cursor runs under the given transaction and config and reads
      // the live database.
      return new EntityCursor<E>((PrimaryIndex<Object, E>) this, new ArrayList<Map.Entry<Object, byte[]>>(data.entrySet()));
   }

   synchronized void close()
   {
      open = false;
   }

   private void check()
   {
      if (!open)
      {
         throw new DatabaseException("Entity store is closed");
      }
   }

   private static byte[] encode(Object o)
   {
      try
      {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         ObjectOutputStream out = new ObjectOutputStream(bos);
         out.writeObject(o);
         out.close();
         return bos.toByteArray();
      }
      catch (IOException e)
      {
         throw new DatabaseException("Cannot store " + o.getClass().getName() + ": " + e, e);
      }
   }

   E decode(byte[] b)
   {
      try
      {
         return entityClass.cast(read(new ByteArrayInputStream(b)));
      }
      catch (Exception e)
      {
         throw new DatabaseException("Cannot read " + entityClass.getName() + ": " + e, e);
      }
   }

   /** Reads with the entity's class loader, which may differ from the one of this class. */
   private Object read(InputStream in) throws IOException, ClassNotFoundException
   {
      final ClassLoader loader = entityClass.getClassLoader();
      ObjectInputStream ois = new ObjectInputStream(in)
      {
         protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
         {
            try
            {
               return Class.forName(desc.getName(), false, loader);
            }
            catch (ClassNotFoundException e)
            {
               return super.resolveClass(desc);
            }
         }
      };
      try
      {
         return ois.readObject();
      }
      finally
      {
         ois.close();
      }
   }

   /** Loads the saved records; records that no longer match the class are dropped. */
   @SuppressWarnings("unchecked")
   private void load()
   {
      if (!file.isFile())
      {
         return;
      }
      try
      {
         Map<Object, byte[]> saved = (Map<Object, byte[]>) read(new FileInputStream(file));
         for (Map.Entry<Object, byte[]> e : saved.entrySet())
         {
            try
            {
               decode(e.getValue());
               data.put(e.getKey(), e.getValue());
            }
            catch (DatabaseException ex)
            {
               System.err.println("Dropping unreadable record " + e.getKey() + " of " + entityClass.getName());
            }
         }
      }
      catch (Exception e)
      {
         System.err.println("Cannot read " + file + ": " + e);
      }
   }

   /** Called while holding this index's lock. */
   private void save()
   {
      File tmp = new File(file.getPath() + ".tmp");
      try
      {
         ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
         try
         {
            out.writeObject(new java.util.TreeMap<Object, byte[]>(data));
         }
         finally
         {
            out.close();
         }
         Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      }
      catch (IOException e)
      {
         throw new DatabaseException("Cannot save " + file + ": " + e, e);
      }
   }
}
