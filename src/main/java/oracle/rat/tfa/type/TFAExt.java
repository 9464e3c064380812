package oracle.rat.tfa.type;

import java.util.ArrayList;
import java.util.Date;

/**
 * One extension tool of ext/tfaext.xml: where it runs (ALL or MASTER) and its run intervals.
 */
public class TFAExt
{
   private String runScope;
   private ArrayList<TFAExtFrequencyMap> frequencyList = new ArrayList<TFAExtFrequencyMap>();

   public TFAExt(String runScope)
   {
      this.runScope = runScope;
   }

   public ArrayList<TFAExtFrequencyMap> getFrequencyList()
   {
      return frequencyList;
   }

   public String getRunScope()
   {
      return runScope;
   }

   /**
    * Called after the first due entry has run at now: only that entry moves on to now plus its
    * interval, so the other intervals keep their own due times.
    */
   public void updateFrequencyList(Date now)
   {
      long nowSecs = now.getTime() / 1000;
      for (TFAExtFrequencyMap entry : frequencyList)
      {
         if (entry.getTimestamp().getTime() / 1000 <= nowSecs)
         {
            entry.setTimestamp(new Date(now.getTime() + entry.getFrequencyInterval() * 1000));
            return;
         }
      }
   }
}
