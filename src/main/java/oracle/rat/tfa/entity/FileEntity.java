/*
 * Keeps one persistent record per inventoried file in the DbManager entity store, keyed by the
 * file's path. Each EventRecord built from the file copies its host, database and instance, and
 * the scan offset tells the scanner where to resume reading. A record is built with its directory
 * details and filled in by setFileInfo after analysis. It is written with store, and printed or
 * deleted in bulk through the same primary index. Equality and hashing use only the path, which
 * matches the primary key.
 */
package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/**
 * One inventoried file, keyed by its full path: the directory record it belongs to (component,
 * database, instance), size and modification time when analysed, and how far the scanner has read it.
 */
@Entity
public class FileEntity implements Serializable
{
   private static final long serialVersionUID = 1L;

   /**
    * Because the full path is the primary key, storing a second record for the same path replaces
    * the first.
    */
   @PrimaryKey
   private String fileName;
   private String hostname = "";
   private String directory = "";
   private String component = "";
   private String database = "";
   private String instance = "";
   private String alsoCollectFor = "";
   private long size;
   private long lastModified;
   private Date analysisTimestamp;
   /**
    * This is the scanner's position in the file. It is 0 for a new record and only changes through
    * setScanOffset.
    */
   private long scanOffset;

   /**
    * The entity store uses this no-argument constructor to rebuild records when it reads them
    * back.
    */
   private FileEntity()
   {
   }

   /**
    * Every text field except the path goes through nz, so the getters return "" rather than null.
    * The path is kept exactly as given.
    */
   public FileEntity(String fileName, String hostname, String directory, String component, String database, String instance,
         String alsoCollectFor)
   {
      this.fileName = fileName;
      this.hostname = nz(hostname);
      this.directory = nz(directory);
      this.component = nz(component);
      this.database = nz(database);
      this.instance = nz(instance);
      this.alsoCollectFor = nz(alsoCollectFor);
   }

   private static String nz(String s)
   {
      return s == null ? "" : s;
   }

   static PrimaryIndex<String, FileEntity> index()
   {
      return DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, FileEntity.class);
   }

   /** Deletes every stored file; Boolean.TRUE when none is left. */
   public static Boolean deleteAllFileEntities()
   {
      // The result of each delete is ANDed into ok. One delete that finds nothing turns the result
      // to FALSE, but the loop still runs over the remaining records.
      PrimaryIndex<String, FileEntity> idx = index();
      EntityCursor<FileEntity> cursor = idx.entities();
      boolean ok = true;
      try
      {
         for (FileEntity fe : cursor)
            ok &= idx.delete(fe.getFileName());
      }
      finally
      {
         // The cursor is closed in finally, so it is released even when a delete throws.
         cursor.close();
      }
      return ok ? Boolean.TRUE : Boolean.FALSE;
   }

   public void store()
   {
      index().put(this);
   }

   /** One line: cell (or host) name, path, component, database, instance, size, analysis time. */
   public void printFileDetails(PrintWriter out, String cellName)
   {
      // A record that was never analysed has a null timestamp and prints an empty analyzed= value.
      String when = analysisTimestamp == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(analysisTimestamp);
      out.println(cellName + " : " + fileName + " : component=" + component + " database=" + database + " instance=" + instance
         + " size=" + size + " analyzed=" + when);
   }

   /**
    * The three analysis values are set together. Nothing is persisted until store is called.
    */
   public void setFileInfo(long size, long lastModified, Date analysisTimestamp)
   {
      this.size = size;
      this.lastModified = lastModified;
      this.analysisTimestamp = analysisTimestamp;
   }

   public String getFileName() { return fileName; }
   public String getHostname() { return hostname; }
   public String getDirectory() { return directory; }
   public String getComponent() { return component; }
   public String getDatabase() { return database; }
   public String getInstance() { return instance; }
   public String getAlsoCollectFor() { return alsoCollectFor; }
   public long getSize() { return size; }
   public long getLastModified() { return lastModified; }
   public Date getAnalysisTimestamp() { return analysisTimestamp; }
   public long getScanOffset() { return scanOffset; }
   public void setScanOffset(long scanOffset) { this.scanOffset = scanOffset; }

   /**
    * Records are compared by path only, so two records for the same file with different sizes or
    * offsets are equal.
    */
   public boolean equals(Object o)
   {
      return o instanceof FileEntity && fileName.equals(((FileEntity) o).fileName);
   }

   public int hashCode()
   {
      return fileName.hashCode();
   }
}
