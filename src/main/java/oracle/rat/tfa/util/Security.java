package oracle.rat.tfa.util;

/**
 * Character check on arguments received from clients before they reach commands the daemon runs.
 */
public class Security
{
   /** Shell metacharacters, quotes, backslash and line breaks. */
   private static final String INVALID_CHARS = ";`$|&<>\\'\"\n\r\0";

   /**
    * True when the arguments hold a character that could end or extend a shell command. Letters,
    * digits, spaces and : ~ - , . + _ / = % (and the other printable characters) pass.
    */
   public static boolean hasInValidChars(String args)
   {
      if (args == null)
         return false;
      for (int i = 0; i < args.length(); i++)
      {
         if (INVALID_CHARS.indexOf(args.charAt(i)) >= 0)
            return true;
      }
      return false;
   }
}
