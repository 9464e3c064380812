package oracle.rat.tfa.index;

import java.util.HashMap;

import oracle.rat.tfa.type.IndexSchemaType;

/**
 * Index state shared by the daemon: the on-disk indexer (set by TFAIndexer.setInstance) and the
 * schema read from resources/indexSchema.xml (null until the first indexer reads it).
 */
public class IndexGlobals
{
   public static TFAIndexer dataIndexer = null;
   public static HashMap<String, IndexSchemaType> indexSchema = null;
}
