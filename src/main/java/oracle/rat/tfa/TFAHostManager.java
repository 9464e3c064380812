package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * The hosts (daemons) of this cluster: registers the local host, adds and removes peers (stored
 * TFAHost records, their ports in the port mapping, removed ones listed in removedHostsFile) and
 * elects the master node. Host names are trimmed and lower-cased.
 */
public class TFAHostManager
{
   /**
    * Stores the local host, makes it Global.myhostname and elects a master node (the current one
    * is kept while it is still registered).
    */
   public static void registerHost(Host host, String homeDir)
   {
      String name = norm(host.getHostname());
      new TFAHost(name).store();
      Global.myhostname = name;
      Output.printTrace("Registered host " + name + " with home " + homeDir, 3);
      setMasterNode(true);
   }

   /**
    * Elects the alphabetically first registered host into Global.master_node. With keepCurrent the
    * current master stays while it is registered; without it (the master did not answer) the
    * current master is passed over unless it is the only host.
    */
   public static void setMasterNode(boolean keepCurrent)
   {
      List<String> hosts = new ArrayList<String>(TFAHost.getHostsInTFA());
      Collections.sort(hosts);
      String current = Global.master_node;
      if (keepCurrent && current != null && hosts.contains(current))
      {
         return;
      }
      if (!keepCurrent && current != null && hosts.size() > 1)
      {
         hosts.remove(current);
      }
      if (!hosts.isEmpty())
      {
         Global.master_node = hosts.get(0);
      }
      Output.printTrace("Master node : " + Global.master_node, 3);
   }

   /**
    * Tells every other registered host that this host is up, so each records it (hostsync).
    */
   public static void syncHostsOnTFAStart()
   {
      String me = localName();
      for (String h : TFAHost.getHostsInTFA())
      {
         if (!h.equals(me))
         {
            String reply = send(h, portFor(h), me + ":hostsync:" + me);
            Output.printTrace("hostsync to " + h + " : " + reply, 3);
         }
      }
   }

   /**
    * Adds a peer daemon: it must answer on its port (from the port mapping, else the local one).
    * The peer is stored, its port recorded, its name dropped from the removed hosts file, and it is
    * told about this host. Returns a SUCCESS or FAILED line.
    */
   public static String addHost(String host, String a, String b, String c)
   {
      String h = norm(host);
      if (h.length() == 0)
      {
         return "FAILED - No host name given";
      }
      if (TFAHost.getHostsInTFA().contains(h))
      {
         return "FAILED - Host " + h + " is already part of TFA";
      }
      Map<String, Integer> portMapping = portMapping();
      Integer port = portMapping.get(h);
      if (port == null)
      {
         String p = SocketManager.getTFAPort(h);
         port = (p != null) ? Integer.valueOf(p.trim()) : Integer.valueOf(Global.getSocketPort());
      }
      String me = localName();
      String reply = send(h, port.intValue(), me + ":hostsync:" + me);
      if (reply == null || !reply.startsWith("SUCCESS"))
      {
         return "FAILED - Could not connect to TFA on host " + h;
      }
      new TFAHost(h).store();
      portMapping.put(h, port);
      Properties.writePortMappingToFile(portMapping);
      setRemoved(h, false);
      LogFile.writeLog("Host " + h + " added to TFA");
      return "SUCCESS - Host " + h + " added to TFA";
   }

   /**
    * Stores the host only (hostsync from a peer), unless it was removed from TFA here.
    */
   public static String addHostOnly(String host, String a, String b, String c)
   {
      String h = norm(host);
      if (h.length() == 0 || isRemoteNodeRemovedFromTFA(h))
      {
         return "FAILED - Host " + h + " not added";
      }
      new TFAHost(h).store();
      return "SUCCESS";
   }

   /**
    * Removes a peer and lists it in the removed hosts file. The local host cannot be removed.
    */
   public static String removeHost(String target, String requesterHost)
   {
      String h = norm(target);
      if (h.equals(localName()))
      {
         return "FAILED - Cannot remove the local host " + h;
      }
      if (!TFAHost.getHostsInTFA().contains(h))
      {
         return "FAILED - Host " + h + " is not part of TFA";
      }
      new TFAHostDA(DbManager.getInstance().getEntityStore()).pIdx.delete(h);
      setRemoved(h, true);
      if (h.equals(Global.master_node))
      {
         setMasterNode(false);
      }
      LogFile.writeLog("Host " + h + " removed from TFA on request of " + requesterHost);
      return "SUCCESS - Host " + h + " removed from TFA";
   }

   /**
    * Registers the local host again under its current name and re-elects the master node.
    */
   public static String updateHost()
   {
      registerHost(new Host(), Properties.tfaHome);
      return "Host " + Global.myhostname + " updated in TFA";
   }

   public static boolean isRemoteNodeRemovedFromTFA(String host)
   {
      return readRemoved().contains(norm(host));
   }

   private static String norm(String host)
   {
      return (host == null) ? "" : host.trim().toLowerCase();
   }

   private static String localName()
   {
      return norm(new Host().getHostname());
   }

   private static Map<String, Integer> portMapping()
   {
      if (Global.getPortMapping() == null)
      {
         Global.setPortMapping(new HashMap<String, Integer>());
      }
      return Global.getPortMapping();
   }

   static int portFor(String h)
   {
      Integer port = portMapping().get(h);
      return (port != null) ? port.intValue() : Global.getSocketPort();
   }

   private static List<String> readRemoved()
   {
      List<String> removed = new ArrayList<String>();
      File f = new File(Properties.removedHostsFile);
      if (f.exists())
      {
         try (BufferedReader in = new BufferedReader(new FileReader(f)))
         {
            String line;
            while ((line = in.readLine()) != null)
            {
               if (line.trim().length() > 0)
                  removed.add(norm(line));
            }
         }
         catch (IOException e)
         {
            Output.printTrace("TFAHostManager : cannot read " + f + " : " + e.getMessage(), 1);
         }
      }
      return removed;
   }

   /** Adds the host to, or drops it from, the removed hosts file (one host per line). */
   private static synchronized void setRemoved(String h, boolean removed)
   {
      List<String> list = readRemoved();
      list.remove(h);
      if (removed)
         list.add(h);
      try (PrintWriter out = new PrintWriter(new FileWriter(Properties.removedHostsFile)))
      {
         for (String s : list)
            out.println(s);
      }
      catch (IOException e)
      {
         Output.printTrace("TFAHostManager : cannot write " + Properties.removedHostsFile + " : " + e.getMessage(), 1);
      }
   }

   /** Sends one command line to a peer and returns its last reply line (null = no connection). */
   static String send(String host, int port, String line)
   {
      String last = null;
      SSLSocket sock = null;
      try
      {
         sock = SocketManager.getSecureSocketConnection(host, port, Properties.trustStore, Properties.trustStorePassword);
         if (sock == null)
         {
            Output.printTrace("TFAHostManager : connection refused by " + host, 2);
            return null;
         }
         PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
         out.println(line);
         BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
         String resp;
         while ((resp = in.readLine()) != null)
         {
            last = resp;
            if (resp.equals("DONE") || resp.equals("FAIL") || resp.startsWith("SUCCESS") || resp.startsWith("FAILED"))
               break;
         }
      }
      catch (Exception e)
      {
         Output.printTrace("TFAHostManager : cannot send to " + host + " : " + e.getMessage(), 1);
      }
      finally
      {
         try
         {
            if (sock != null)
               sock.close();
         }
         catch (IOException e)
         {
         }
      }
      return last;
   }
}
