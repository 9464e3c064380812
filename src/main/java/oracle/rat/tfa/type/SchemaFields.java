package oracle.rat.tfa.type;

/**
 * Index attributes of one field of one data_type in resources/indexSchema.xml.
 */
public class SchemaFields
{
   private String fieldType;
   private boolean isIndexed;
   private boolean isStored;
   private boolean isFaceted;

   public SchemaFields(String fieldType, boolean isIndexed, boolean isStored, boolean isFaceted)
   {
      this.fieldType = fieldType;
      this.isIndexed = isIndexed;
      this.isStored = isStored;
      this.isFaceted = isFaceted;
   }

   /** "TextField", "LongPoint" or anything else for a plain string field. */
   public String getFieldType()
   {
      return fieldType;
   }

   public boolean getIsIndexed()
   {
      return isIndexed;
   }

   public boolean getIsStored()
   {
      return isStored;
   }

   public boolean getIsFaceted()
   {
      return isFaceted;
   }
}
