package oracle.rat.tfa.type;

import java.util.Date;

/**
 * One run interval of an extension tool of ext/tfaext.xml and the time it is next due.
 */
public class TFAExtFrequencyMap
{
   private long frequencyInterval;
   private Date timestamp;

   public TFAExtFrequencyMap(long frequencyInterval, Date timestamp)
   {
      this.frequencyInterval = frequencyInterval;
      this.timestamp = timestamp;
   }

   /** Seconds between two runs. */
   public long getFrequencyInterval()
   {
      return frequencyInterval;
   }

   /** Next due time. */
   public Date getTimestamp()
   {
      return timestamp;
   }

   public void setTimestamp(Date timestamp)
   {
      this.timestamp = timestamp;
   }
}
