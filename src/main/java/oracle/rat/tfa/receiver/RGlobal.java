package oracle.rat.tfa.receiver;

/**
 * Settings of the receiver side, set by TFAMain at start.
 */
public class RGlobal
{
   public static String tfaHome;
}
