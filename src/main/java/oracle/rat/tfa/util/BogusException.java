package oracle.rat.tfa.util;

/**
 * Control-flow exception: TFAMain throws it when the status file already says "stop".
 */
public class BogusException extends Exception
{
   private static final long serialVersionUID = 1L;

   public BogusException()
   {
      super();
   }
}
