package oracle.rat.tfa.singletons;

import java.util.Vector;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.type.DirectoryMappingType;

/**
 * Singleton over the stored directory records (DirectoryMappingType, keyed by canonical path).
 */
public class DirectoryMappings
{
   private static DirectoryMappings instance = new DirectoryMappings();

   private DirectoryMappings()
   {
   }

   public static DirectoryMappings getInstance()
   {
      return instance;
   }

   private PrimaryIndex<String, DirectoryMappingType> index()
   {
      return DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, DirectoryMappingType.class);
   }

   /** All registered directories, a fresh copy on each call. */
   public Vector<DirectoryMappingType> getDirectories()
   {
      Vector<DirectoryMappingType> dirs = new Vector<DirectoryMappingType>();
      EntityCursor<DirectoryMappingType> cursor = index().entities();
      try
      {
         for (DirectoryMappingType d : cursor)
            dirs.add(d);
      }
      finally
      {
         cursor.close();
      }
      return dirs;
   }

   public DirectoryMappingType getDirectory(String path)
   {
      return index().get(path);
   }

   public void putDirectory(DirectoryMappingType dir)
   {
      index().put(dir);
   }

   public boolean removeDirectory(String path)
   {
      return index().delete(path);
   }
}
