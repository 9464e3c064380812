/*
 * Reads and deletes Profile entities through the primary index that DbManager returns for
 * Profile.class, and looks that index up again on every call.
 */
package oracle.rat.tfa;

import java.util.ArrayList;
import java.util.List;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.Profile;
import oracle.rat.tfa.singletons.DbManager;

/**
 * The stored debug profiles (keyed by profile name) that TFAMain sets again at start.
 */
public class DBGProfileAccessManager
{
   private static PrimaryIndex<String, Profile> index()
   {
      return DbManager.getInstance().getAllEntities(Profile.class);
   }

   public static List<Profile> getAllProfiles()
   {
      List<Profile> profiles = new ArrayList<Profile>();
      // The cursor is closed in finally even when iteration fails, so the database can release it.
      EntityCursor<Profile> cursor = index().entities();
      try
      {
         for (Profile p : cursor)
            profiles.add(p);
      }
      finally
      {
         cursor.close();
      }
      return profiles;
   }

   public static boolean removeTFAProfile(String profileName)
   {
      return index().delete(profileName);
   }
}
