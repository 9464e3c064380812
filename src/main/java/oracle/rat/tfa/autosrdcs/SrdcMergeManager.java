package oracle.rat.tfa.autosrdcs;

import java.util.List;

/** Merges several SRDC definitions into one "autosrdc" definition (union of parameters and components). */
public class SrdcMergeManager
{
   /** Null when there is nothing to merge. */
   public static SrdcCollection merge(List<SrdcCollection> collections)
   {
      if (collections == null || collections.isEmpty())
      {
         return null;
      }
      SrdcCollection merged = new SrdcCollection("autosrdc");
      for (SrdcCollection c : collections)
      {
         merged.getParameters().addAll(c.getParameters());
         merged.getComponents().addAll(c.getComponents());
      }
      return merged;
   }
}
