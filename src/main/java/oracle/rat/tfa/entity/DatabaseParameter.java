/*
 * Keeps one parameter read from a database log as an EventRecord entity. Its key joins the file's
 * host, database, instance and file name with the parameter name, so repeated readings of one
 * parameter in one file share a key.
 */
package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.model.Entity;

/**
 * A parameter listed in a database alert log after an instance start ("  name = value"); one record
 * per database, instance and name, the last value seen wins.
 */
@Entity
public class DatabaseParameter extends EventRecord
{
   private static final long serialVersionUID = 1L;

   private String name = "";
   private String value = "";

   private DatabaseParameter()
   {
   }

   public DatabaseParameter(FileEntity fe, Date eventTime, String name, String value)
   {
      // Example: host n1, database orcl, instance orcl1, file alert.log, name processes and value
      // 300 give key "n1:orcl:orcl1:alert.log:processes" and text "processes = 300".
      super(fe.getHostname() + ":" + fe.getDatabase() + ":" + fe.getInstance() + ":" + fe.getFileName() + ":" + name, fe,
         eventTime, name + " = " + value);
      this.name = name;
      this.value = value;
   }

   public String getName()
   {
      return name;
   }

   public String getValue()
   {
      return value;
   }

   public static boolean deleteAllDatabaseParameters()
   {
      return deleteRecords(DatabaseParameter.class);
   }

   public static void printAll(PrintWriter out)
   {
      printRecords(DatabaseParameter.class, out, -1);
   }

   public static void printEvents(PrintWriter out)
   {
      // Neither this method nor printXMLEvents takes a time span. Both pass -1, so this makes the
      // same call as printAll.
      printRecords(DatabaseParameter.class, out, -1);
   }

   public static void printXMLEvents(PrintWriter out, List<String> cells)
   {
      printXMLRecords(DatabaseParameter.class, out, -1, cells);
   }
}
