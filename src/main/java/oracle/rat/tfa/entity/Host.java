/*
 * Looks up the local host name (lower-cased) and address once per JVM and gives those values to
 * each Host object. Nothing here is persisted.
 */
package oracle.rat.tfa.entity;

import java.net.InetAddress;

/** The local host: lower-cased host name and address. Not stored. */
public class Host
{
   private static String localName = null;
   private static String localIp = null;

   private String hostname;
   private String publicIp;

   public Host()
   {
      synchronized (Host.class)
      {
         if (localName == null)
         {
            try
            {
               InetAddress addr = InetAddress.getLocalHost();
               localName = addr.getHostName().toLowerCase();
               localIp = addr.getHostAddress();
            }
            catch (Exception e)
            {
               localName = "localhost";
               localIp = "127.0.0.1";
            }
         }
         hostname = localName;
         publicIp = localIp;
      }
   }

   public String getHostname()
   {
      return hostname;
   }

   public String getPublicIp()
   {
      return publicIp;
   }
}
