package oracle.rat.tfa;

/**
 * A time category of the utility schedule catalogue: a frequency in some unit and the same in seconds.
 */
public class TFADbUtlTimeList
{
   private double frequency;
   private String freqUnits;
   private Integer seconds;

   public TFADbUtlTimeList(double frequency, String freqUnits, Integer seconds)
   {
      this.frequency = frequency;
      this.freqUnits = freqUnits;
      this.seconds = seconds;
   }

   public double getFrequency()
   {
      return frequency;
   }

   public String getFreqUnits()
   {
      return freqUnits;
   }

   public Integer getSeconds()
   {
      return seconds;
   }
}
