/*
 * Stores a database error event as an EventRecord entity plus an error-code string. Its static
 * helpers delete, print or XML-print DatabaseGeneralError records by handing this class to
 * EventRecord's generic routines.
 */
package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.model.Entity;

/**
 * A database error seen in a log (a line holding "ORA-&lt;number&gt;"), with its error code.
 */
@Entity
public class DatabaseGeneralError extends EventRecord
{
   private static final long serialVersionUID = 1L;

   /**
    * Starts as empty, and the no-argument constructor leaves it that way. The public constructor
    * overwrites it with whatever is passed, null included.
    */
   private String errorCode = "";

   private DatabaseGeneralError()
   {
   }

   public DatabaseGeneralError(String key, FileEntity fe, Date eventTime, String text, String errorCode)
   {
      super(key, fe, eventTime, text);
      this.errorCode = errorCode;
   }

   public String getErrorCode()
   {
      return errorCode;
   }

   public Date getErrorTimeObj()
   {
      return eventTime;
   }

   public static boolean deleteAllDatabaseErrors()
   {
      return deleteRecords(DatabaseGeneralError.class);
   }

   public static void printAll(PrintWriter out)
   {
      // -1 replaces the caller's seconds value that printEvents uses.
      printRecords(DatabaseGeneralError.class, out, -1);
   }

   public static void printEvents(PrintWriter out, long secs)
   {
      printRecords(DatabaseGeneralError.class, out, secs);
   }

   public static void printXMLEvents(PrintWriter out, long secs, List<String> cells)
   {
      printXMLRecords(DatabaseGeneralError.class, out, secs, cells);
   }
}
