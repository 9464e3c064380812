package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * Sends one command line (e.g. "node1:setmaster:node2") to every other registered host and reads
 * each reply up to its terminator line.
 */
public class BroadcastMessage
{
   private String msg;

   public BroadcastMessage(String msg)
   {
      this.msg = msg;
   }

   public void broadcast()
   {
      String me = (Global.myhostname == null) ? "" : Global.myhostname.trim();
      Map<String, Integer> portMapping = Global.getPortMapping();
      for (String host : TFAHost.getHostsInTFA())
      {
         if (host.equalsIgnoreCase(me))
            continue;
         Integer port = (portMapping == null) ? null : portMapping.get(host);
         SSLSocket sock = null;
         try
         {
            sock = SocketManager.getSecureSocketConnection(host, (port != null) ? port.intValue() : Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
            if (sock == null)
            {
               Output.printTrace("BroadcastMessage : connection refused by " + host, 2);
               continue;
            }
            new PrintWriter(sock.getOutputStream(), true).println(msg);
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            String resp;
            while ((resp = in.readLine()) != null)
            {
               Output.printTrace("BroadcastMessage : " + host + " : " + resp, 3);
               if (resp.equals("DONE") || resp.equals("FAIL") || resp.startsWith("SUCCESS") || resp.startsWith("FAILED"))
                  break;
            }
         }
         catch (Exception e)
         {
            Output.printTrace("BroadcastMessage : cannot send to " + host + " : " + e.getMessage(), 1);
         }
         finally
         {
            try
            {
               if (sock != null)
                  sock.close();
            }
            catch (Exception e)
            {
            }
         }
      }
   }
}
