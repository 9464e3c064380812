package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * Client sockets to TFA daemons: SSL sockets authenticated with a JKS store that is both key store
 * and trust store, plain sockets, and the port lookups that go with them. Null on failure.
 */
public class SocketManager
{
   private static final int CONNECT_TIMEOUT = 10000;

   /** Daemon-to-daemon connection with the client store (key and trust store, one password). */
   public static SSLSocket getSecureSocketConnection(String host, int port, String trustStore, String trustStorePassword)
   {
      return getSecureSocketConnection(host, port, trustStore, trustStorePassword, trustStorePassword, null);
   }

   /** Root client connection: the store is loaded with the trust store password, its key read with the key store password. */
   public static SSLSocket getSecureSocketConnection(String host, int port, String storePath, String keyStorePassword,
                                                     String trustStorePassword, String home)
   {
      Socket plain = null;
      try
      {
         KeyStore ks = KeyStore.getInstance("JKS");
         try (FileInputStream in = new FileInputStream(storePath))
         {
            ks.load(in, trustStorePassword.toCharArray());
         }
         KeyManagerFactory kf = getSystemSpecificKeyManager();
         kf.init(ks, keyStorePassword.toCharArray());
         TrustManagerFactory tf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         tf.init(ks);
         SSLContext sc = SSLContext.getInstance(Global.protocol != null ? Global.protocol : "TLSv1.2");
         sc.init(kf.getKeyManagers(), tf.getTrustManagers(), null);
         plain = new Socket();
         plain.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
         SSLSocket s = (SSLSocket) sc.getSocketFactory().createSocket(plain, host, port, true);
         disableRestrictedProtocols(s);
         s.startHandshake();
         return s;
      }
      catch (Exception e)
      {
         Output.printTrace("SocketManager : no secure connection to " + host + ":" + port + " : " + e, 2);
         close(plain);
         return null;
      }
   }

   public static Socket getSocketConnection(String host, int port)
   {
      Socket s = new Socket();
      try
      {
         s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
         return s;
      }
      catch (Exception e)
      {
         Output.printTrace("SocketManager : no connection to " + host + ":" + port + " : " + e, 2);
         close(s);
         return null;
      }
   }

   public static Socket getSocketConnectionWithIP(String ip, int port)
   {
      return getSocketConnection(ip, port);
   }

   /** Private-network port of the daemon at that address: the same port this node uses, null when none. */
   public static String getPrivatePort(String ip)
   {
      int p = Properties.getInstance().getPrivatePort();
      return p == -1 ? null : Integer.toString(p);
   }

   public static KeyManagerFactory getSystemSpecificKeyManager()
   {
      try
      {
         return KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /** Removes Global.restrictedProtocols from the protocols enabled on the socket. */
   public static void disableRestrictedProtocols(SSLSocket socket)
   {
      List<String> keep = new ArrayList<String>();
      for (String p : socket.getEnabledProtocols())
      {
         if (!Global.restrictedProtocols.contains(p))
         {
            keep.add(p);
         }
      }
      if (!keep.isEmpty())
      {
         socket.setEnabledProtocols(keep.toArray(new String[0]));
      }
   }

   /** Port of the daemon at that host: from the port mapping (memory, then file), else this daemon's port; null if unknown. */
   public static String getTFAPort(String host)
   {
      Map<String, Integer> map = Global.getPortMapping();
      if (map != null && map.get(host) != null)
      {
         return map.get(host).toString();
      }
      try
      {
         if (Properties.portMappingFile != null && new File(Properties.portMappingFile).exists())
         {
            for (String line : Files.readAllLines(Paths.get(Properties.portMappingFile)))
            {
               String[] t = line.trim().split("[=:\\s]+");
               if (t.length == 2 && t[0].equals(host) && t[1].matches("[0-9]+"))
               {
                  return t[1];
               }
            }
         }
      }
      catch (Exception e)
      {
         Output.printTrace("SocketManager : cannot read port mapping file : " + e, 2);
      }
      return Global.getSocketPort() > 0 ? Integer.toString(Global.getSocketPort()) : null;
   }

   private static void close(Socket s)
   {
      try
      {
         if (s != null)
         {
            s.close();
         }
      }
      catch (Exception e)
      {
         // nothing to do
      }
   }
}
