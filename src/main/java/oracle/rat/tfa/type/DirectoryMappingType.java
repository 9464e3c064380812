package oracle.rat.tfa.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * One directory registered for inventory and scanning, stored with its canonical path as key:
 * database, instance, components (and name%sub subcomponents), privacy, owner and collection policy.
 */
@Entity
public class DirectoryMappingType implements Serializable
{
   private static final long serialVersionUID = 1L;

   @PrimaryKey
   public String directory;
   public String database = "";
   public String instance = "";
   public ArrayList<String> components = new ArrayList<String>();
   public ArrayList<String> subComponents = new ArrayList<String>();
   public String alsoCollectFor = "";
   public boolean isPrivate = false;
   public String owner = "root";
   public String exclusionPolicy = "exclusions";
   public boolean collectAll = false;

   private DirectoryMappingType()
   {
   }

   public DirectoryMappingType(String directory)
   {
      this.directory = directory;
   }

   /** Components joined by ","; "" when none. */
   public String getComponent()
   {
      return String.join(",", components);
   }

   public String toString()
   {
      return directory + " : components=" + getComponent()
         + (subComponents.isEmpty() ? "" : " subcomponents=" + String.join(",", subComponents))
         + " database=" + database + " instance=" + instance + " private=" + isPrivate + " owner=" + owner
         + " policy=" + exclusionPolicy + " collectall=" + collectAll;
   }

   /** Copies a list of names, trimmed, lower-cased and without blanks. */
   public static ArrayList<String> names(List<?> list)
   {
      ArrayList<String> out = new ArrayList<String>();
      if (list != null)
      {
         for (Object o : list)
         {
            String s = String.valueOf(o).trim().toLowerCase();
            if (!s.equals("") && !out.contains(s))
               out.add(s);
         }
      }
      return out;
   }
}
