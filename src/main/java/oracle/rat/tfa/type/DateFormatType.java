package oracle.rat.tfa.type;

/**
 * One date pattern the log scanners may try (element of Global.getDatePatterns()).
 */
public class DateFormatType
{
   private String pattern;

   public DateFormatType(String pattern)
   {
      this.pattern = pattern;
   }

   public String getPattern()
   {
      return pattern;
   }
}
