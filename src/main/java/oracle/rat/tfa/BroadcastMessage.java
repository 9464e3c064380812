package oracle.rat.tfa;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Output;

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
      for (String host : TFAHost.getHostsInTFA())
      {
         if (host.equalsIgnoreCase(me))
            continue;
         String last = TFAHostManager.send(host, TFAHostManager.portFor(host), msg);
         Output.printTrace("BroadcastMessage : " + host + " : " + last, 3);
      }
   }
}
