package oracle.rat.tfa.entity;

import java.io.Serializable;
import java.util.Date;

/** Result of one upload of a collection file (kept in TFACollectionUploadInfo; not stored alone). */
public class CollectionUploadFile implements Serializable
{
   private static final long serialVersionUID = 1L;

   private String fileName;
   private String urlType;
   private String urlAddress;
   /** HTTP code from curl, or the process exit status. */
   private int exitCode;
   private Date uploadDate;

   public CollectionUploadFile(String fileName, String urlType, String urlAddress, int exitCode)
   {
      this.fileName = fileName;
      this.urlType = urlType;
      this.urlAddress = urlAddress;
      this.exitCode = exitCode;
      this.uploadDate = new Date();
   }

   public String getFileName()
   {
      return fileName;
   }

   public String getUrlType()
   {
      return urlType;
   }

   public String getUrlAddress()
   {
      return urlAddress;
   }

   public int getExitCode()
   {
      return exitCode;
   }

   public Date getUploadDate()
   {
      return uploadDate;
   }

   /** An HTTP 2xx answer counts as uploaded. */
   public boolean isUploaded()
   {
      return exitCode >= 200 && exitCode < 300;
   }

   public String getUploadStatus()
   {
      return isUploaded() ? "UPLOADED" : "FAILED";
   }
}
