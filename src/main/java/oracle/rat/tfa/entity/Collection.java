package oracle.rat.tfa.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/**
 * A diagnostic collection made on this node: id, tag (= directory in the repository), requesting
 * host, lower-case components, time window, status and the zip it produced. Keyed by collection id.
 */
@Entity
public class Collection implements Serializable
{
   private static final long serialVersionUID = 1L;

   @PrimaryKey
   private String collectionId;

   private String tag;
   private String requestedBy;
   private ArrayList<String> componentList = new ArrayList<String>();
   private Date startTime;
   private Date endTime;
   private Date createTime;
   private String status;
   private String zipFile;

   private Collection()
   {
   }

   public Collection(String collectionId, String tag, String requestedBy, List<String> components, Date startTime,
         Date endTime)
   {
      this.collectionId = collectionId;
      this.tag = tag;
      this.requestedBy = requestedBy;
      this.componentList.addAll(components);
      this.startTime = startTime;
      this.endTime = endTime;
      this.createTime = new Date();
      this.status = "RUNNING";
   }

   public String getCollectionId()
   {
      return collectionId;
   }

   public String getTag()
   {
      return tag;
   }

   public java.util.Collection<String> getComponentList()
   {
      return componentList;
   }

   public Date getStartTime()
   {
      return startTime;
   }

   /** End of the collection window; the creation time when the request named no end. */
   public Date getEndTime()
   {
      return endTime != null ? endTime : createTime;
   }

   public Date getCreateTime()
   {
      return createTime;
   }

   public String getStatus()
   {
      return status;
   }

   public String getZipFile()
   {
      return zipFile;
   }

   public void setZipFile(String zipFile)
   {
      this.zipFile = zipFile;
   }

   /** Sets the status and stores the record. */
   public void setStatus(String status)
   {
      this.status = status;
      store();
   }

   public void store()
   {
      DbManager.getInstance().getAllEntities(Collection.class).put(this);
   }

   /** One "!"-separated line: id!tag!requested by!components!start!end!status!zip. */
   public String toLine()
   {
      return collectionId + "!" + tag + "!" + requestedBy + "!" + String.join(",", componentList) + "!"
            + (startTime == null ? "-" : startTime.toString()) + "!" + getEndTime() + "!" + status + "!"
            + (zipFile == null ? "-" : zipFile);
   }
}
