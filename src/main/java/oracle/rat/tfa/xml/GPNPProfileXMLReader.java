package oracle.rat.tfa.xml;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Identity of the local cluster (gethashkey): a hash of the cluster id and name in the cluster
 * profile under crsHome (gpnp/profiles/peer/profile.xml) when crsHome is set and the profile is
 * readable, else a hash of Properties.getClusterName(). Daemons of one cluster get the same key.
 */
public class GPNPProfileXMLReader
{
   private static GPNPProfileXMLReader instance = null;

   private GPNPProfileXMLReader()
   {
   }

   public static synchronized GPNPProfileXMLReader getInstance()
   {
      if (instance == null)
         instance = new GPNPProfileXMLReader();
      return instance;
   }

   public String getHashKey()
   {
      String identity = null;
      String crsHome = Properties.crsHome;
      if (crsHome != null && crsHome.length() != 0)
      {
         File profile = new File(crsHome + File.separator + "gpnp" + File.separator + "profiles" + File.separator + "peer" + File.separator + "profile.xml");
         if (profile.canRead())
         {
            try
            {
               Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(profile).getDocumentElement();
               identity = root.getAttribute("ClusterUId") + "/" + root.getAttribute("ClusterName");
            }
            catch (Exception e)
            {
               Output.printTrace("GPNPProfileXMLReader : cannot read " + profile + " : " + e.getMessage(), 1);
            }
         }
      }
      if (identity == null)
         identity = "cluster/" + Properties.getClusterName();
      try
      {
         StringBuilder sb = new StringBuilder();
         for (byte b : MessageDigest.getInstance("SHA-256").digest(identity.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", b));
         return sb.toString();
      }
      catch (Exception e)
      {
         return identity;
      }
   }
}
