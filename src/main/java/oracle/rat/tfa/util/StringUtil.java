package oracle.rat.tfa.util;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * String helpers; getReplacementFor gives the masked name used for a host when masking is on.
 */
public class StringUtil
{
   /**
    * A stable replacement while Global.maskingOn: the same host (case and surrounding spaces
    * ignored) always gives the same name, e.g. "host3f2a9c1b". With masking off, the host itself.
    */
   public static String getReplacementFor(String host)
   {
      if (host == null || !Global.maskingOn)
         return host;
      String key = host.trim().toLowerCase();
      long h = 1125899906842597L;
      for (int i = 0; i < key.length(); i++)
         h = 31 * h + key.charAt(i);
      return "host" + String.format("%08x", (int) (h ^ (h >>> 32)));
   }
}
