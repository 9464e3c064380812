package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * For type "MasterNode", every freq seconds this host contacts the master node. If no socket can
 * be made, a new master is chosen and broadcast.
 */
public class TFAMasterNodePollingThread extends Thread
{
	private boolean stopThread = false;
    private int freq = 30;
    public String type = null;//It could be masternode, or some other implementation.
    
    public TFAMasterNodePollingThread(String type)
    {
    	this.type = type;
    }
        
    public void run()
    {
        Thread.currentThread().setName("TFAMasterNodePollingThread");
        
        String hostname = Global.myhostname;
        hostname = hostname.trim();
        String msg = null;
        String masterNode = null;
        String responseFromRemote = null;
        
        try
       {
        	
        	
        	// Any other type returns at once.
        	if(type.equals("MasterNode"))
            {
        		while (!stopThread)
        		{
        			boolean failedToConnectToMasterNode = false;
        			
        			Output.printTrace("Master Node : " + Global.master_node + ", HostName : " + hostname, 3);
        			// Example: host node1 sends "node1:checkTFAMain:".
        			String message = hostname + ":checkTFAMain:";
        			masterNode = Global.master_node;
        			
        			// No master, or this host is the master (case-insensitive): nothing is checked
        			// and no failover happens.
        			if (masterNode !=null && !masterNode.equalsIgnoreCase(hostname))
					{

						//Connection
						Output.printTrace("Making Socket connection to : " + masterNode, 3);

						
						SSLSocket masterSocket = SocketManager.getSecureSocketConnection(masterNode.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
						
						if(masterSocket!=null){
							// An I/O error while talking to the master is traced and polling goes on;
							// the socket is closed either way.
							try {
						
							PrintWriter out = new PrintWriter(masterSocket.getOutputStream(), true);
			
							out.println(message);
			
			
							String resp;
							BufferedReader in = new BufferedReader(new InputStreamReader(masterSocket.getInputStream()));


							// Lines other than "CheckOK" are ignored until the stream ends. Only a
							// null socket counts as failure; an answer without CheckOK does not.
							while( (resp = in.readLine() ) != null)
							{
	
								if (resp.equals("CheckOK"))
								{
									Output.printTrace("TFAMasterNodePollingThread : Connection to masternode " + masterNode + " Received CheckOK" , 3);
									break;
								}
							}
			
							out.close();
							out = null;
							in.close();
							in = null;
			
							if ( !masterSocket.isClosed() )
							{
								masterSocket.close();
							}
			
							masterSocket = null;
							} catch (IOException ioe) {
								Output.printTrace("TFAMasterNodePollingThread : Exception while checking masternode " + masterNode + " : " + ioe.getMessage(), 1);
							} finally {
								if (masterSocket != null) {
									try {
										masterSocket.close();
									} catch (IOException ioe) {
										Output.printTrace("TFAMasterNodePollingThread : Exception while closing socket : " + ioe.getMessage(), 1);
									}
								}
							}
						}else{
		                    
							Output.printTrace("TFAMasterNodePollingThread : Connection to masternode refused! " + masterNode, 3);
							failedToConnectToMasterNode = true;
						}
						
					}
        			
					//if could not connect to masternode, then set new master node
            		if(failedToConnectToMasterNode)
            		{
            			//set new master node
            			Output.printTrace("TFAMasterNodePollingThread: Setting new Master Node", 3);
            			
            			//Check if there are hosts already registered in TFA other than current node. //Check agains host count.
            			List hostsInTFA = TFAHost.getHostsInTFA();
            			
            			// More than one host triggers an election. With exactly one host this node
            			// becomes master. With none, the master stays unchanged but is still
            			// broadcast.
            			if(hostsInTFA.size() > 1)
            			{
            				//There hosts on list, set master using set master call.
            				TFAHostManager.setMasterNode(false);//Let setmaster api do the election of new master node.
            			}
            			else if(hostsInTFA.size() == 1)
            			{
            				//No other host configured into TFA than current node. So make current node master
            				Global.master_node = hostname;
            			}
            			
            			//Broadcast to let others know of new master node
            			String newMasterNodeMsg = hostname + ":setmaster:" + Global.master_node;
            			// Example: "node1:setmaster:node2".
            			BroadcastMessage bCast = new BroadcastMessage(newMasterNodeMsg);
            			bCast.broadcast();
            		}
					
					synchronized( this )
					{
						// A stop that came while the master was contacted is not waited through.
						if (!stopThread)
							wait( freq*1000 );
					}
				}
        	}
        } 
        catch (InterruptedException ie)
        {
           Output.printTrace("Thread interrupted",1);
           ie.printStackTrace();
        }catch (Exception e)
        {
           Output.printTrace("Exception in TFAMasterNodePollingThread",1);
          e.printStackTrace();
        }

        Output.printTrace("Run Completed", 3);
    }

    public synchronized void stopThread()
    {
        stopThread=true;
        notifyAll();
    }

    /**
     * Value in seconds, multiplied by 1000 for wait(). 0 waits until notified.
     */
    public void setFreq(int s)
    {
        freq = s;
    }
    
    public int getFreq()
    {
        return freq;
    }
}
