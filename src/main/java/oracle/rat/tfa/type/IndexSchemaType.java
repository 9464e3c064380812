package oracle.rat.tfa.type;

import java.util.HashMap;

/**
 * One data_type of resources/indexSchema.xml: its fields by name.
 */
public class IndexSchemaType
{
   private HashMap<String, SchemaFields> fields = new HashMap<String, SchemaFields>();

   public HashMap<String, SchemaFields> getFields()
   {
      return fields;
   }
}
