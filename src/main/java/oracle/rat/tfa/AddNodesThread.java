/*
 * Runs in the background and adds cluster nodes that TFA does not yet know about, checking again
 * every five minutes. It builds the node set from the NODELIST entry in crsconfig_params and, when
 * crsctl reports CRS online, from olsnodes output; it caches that set in clusterNodes. A missing
 * host is added if it shares the local hash key (fetched over an SSL socket) or if it appears in
 * olsnodes with a resolvable TFA port. In either case the host must also be absent from the
 * removed-hosts file. The membership check writes the remote port into the shared Global port
 * mapping and persists it, then removes it again when the hash keys differ.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.xml.GPNPProfileXMLReader;

public class AddNodesThread extends Thread
{
  private boolean stopThread = false;
  private Set<String> clusterNodes = null;
  
  public void run() {
	
    Output.printTrace("Started Add Nodes Thread...", 3);
	// This local flag shadows the field; only when it is set does the field get set and the thread
	// return, so ODA nodes with a non-GI install never enter the loop.
	boolean stopThread = false;
	Properties prop = Properties.getInstance();
	if (prop.getNodeType().equals("ODA")) {
		prop = Properties.getInstance();
		if (!prop.getInstallType().equals("GI")) {
		  stopThread = true;
		}
	}
    if (stopThread) {
      Output.printTrace("Installing on ODA, so stopping AddNodesThread...", 3);
      this.stopThread = true;
      return;
    }
	
	// With more than one host already registered, hosts are synced once before the periodic loop
	// starts.
	if (TFAHost.getHostsInTFA().size() > 1) {
      // sync hosts then start thread
       TFAHostManager.syncHostsOnTFAStart();
	}
    
    // The loop runs until the field is set by stopThread() or by an interrupt. Only
    // InterruptedException is caught here, so any other exception from the body ends run().
    while (!this.stopThread)
      try {
        if (Properties.crsHome != null) {
			
		  List<String> crsNodeList = getCRSNodeList();
		  Output.printTrace("CRS Node List : " + crsNodeList, 3);
			
          List<String> olsNodeList = new ArrayList<String>();
          if (isCRSRunning()) {
            olsNodeList = getOLSNodeList();
          }
          Output.printTrace("OLS Node List : " + olsNodeList, 3);

          Set<String> combinedNodeSet = combine(crsNodeList, olsNodeList);
          Output.printTrace("combined Node List : " + combinedNodeSet, 3);
          // Refreshed on every pass so getClusterNodes returns the latest combined set instead of
          // recomputing it.
          clusterNodes = combinedNodeSet;
          
          // The registered host list is read once per pass; hosts added during this pass are not
          // seen in it until the next pass.
          List<String> hostsInTFA = TFAHost.getHostsInTFA();
          Output.printTrace("hosts already added to TFA : " + hostsInTFA, 3);
          Iterator nodeIterator = combinedNodeSet.iterator();

          while (nodeIterator.hasNext())
          {
            String nodeFromCluster;
			
            nodeFromCluster = (String)nodeIterator.next();
            // CRS names are already lowercased but olsnodes names are only trimmed, so lowercasing
            // here aligns both with the registered host names.
            nodeFromCluster = nodeFromCluster.trim().toLowerCase();
			
		    if (!hostsInTFA.contains(nodeFromCluster)) {
			  Output.printTrace("Host " + nodeFromCluster + " is not present in TFA. Trying to add host to TFA", 3);
				
			  // The CRS hash-key check comes first; only hosts failing it fall through to the
			  // olsnodes check, which reruns crsctl and olsnodes.
			  if (isHostPartOfCRSCluster(nodeFromCluster))
			  {
			    Output.printTrace("Node " + nodeFromCluster + " is part of CRS cluster", 3);
			    if (!isRemovedNode(nodeFromCluster)) {
			      Output.printTrace("Add Node " + nodeFromCluster, 3);
			      TFAHostManager.addHost(nodeFromCluster, "blah", "blah", "/blah");
			    }
				  
			  } else if (isHostInOLSNodes(nodeFromCluster)) {
                // For the olsnodes path the port lookup is repeated here, since a host with no
                // reachable TFA port is not added.
                String remotePort = SocketManager.getTFAPort(nodeFromCluster);
				if (remotePort != null) {
				
                  Output.printTrace("Node " + nodeFromCluster + " is part of OLS nodes", 3);
                  if (!isRemovedNode(nodeFromCluster)) {
                    Output.printTrace("Add Node " + nodeFromCluster, 3);
                    TFAHostManager.addHost(nodeFromCluster, "blah", "blah", "/blah");
                  }
				  
				} else {
			  	  Output.printTrace("Could not determine the port on which TFA is listening in " + nodeFromCluster, 3);
				}
			  } else{
                Output.printTrace("Could not add host " + nodeFromCluster + " as its not part of CRS cluster or OLS nodes", 3);
              }
			}
          }
        }
        else {
          Output.printTrace("AddNodesThread : CRS Home is not set. Will sleep for 5 minutes and restart", 3);
        }

        Output.printTrace("AddNodes thread sleep begin", 3);
        // 300000 ms is five minutes; an interrupt during this sleep stops the thread through the
        // catch below.
        Thread.sleep(300000L);
        Output.printTrace("AddNodes thread sleep end", 3);
      } catch (InterruptedException ie) {
        Output.printTrace("Caught interrupt signal in AddNodes thread...", 3);
        this.stopThread = true;
      }
  }

  /**
   * Setting the flag and interrupting are both needed: the flag ends the loop after the current
   * pass, and the interrupt wakes a thread blocked in sleep.
   */
  public void stopThread() {
    this.stopThread = true;
    interrupt();
  }

  /**
   * Builds the set on first use when run() has not filled it yet; later calls return the cached
   * set that run() keeps refreshing.
   */
  public Set<String> getClusterNodes() {
    if (clusterNodes == null) {
      List<String> crsNodeList = getCRSNodeList();
      Output.printTrace("CRS Node List : " + crsNodeList, 3);
      List<String> olsNodeList = new ArrayList<String>();
      if (isCRSRunning()) {
        olsNodeList = getOLSNodeList();
      }
      Output.printTrace("OLS Node List : " + olsNodeList, 3);

      Set<String> combinedNodeSet = combine(crsNodeList, olsNodeList);
      Output.printTrace("combined Node List : " + combinedNodeSet, 3);
      clusterNodes = combinedNodeSet;
    }
    return clusterNodes;
  }
  
  /**
   * Returns true only when both hash keys are non-null and equal. Any null key or mismatch returns
   * false and drops the host's port entry again. A non-numeric port string throws
   * NumberFormatException from the parse below.
   */
  private boolean isHostPartOfCRSCluster(String host)
  {
    String remotePort = SocketManager.getTFAPort(host);
	if (remotePort == null) {
	  Output.printTrace("Could not determine the port on which TFA is listening in " + host, 3);
	  return false;
	}
	
    Output.printTrace("Port on which TFA is listening in node " + host + " : " + remotePort,3);
    Map<String, Integer> portMapping = Global.getPortMapping();
	int port = new Integer(remotePort).intValue();
    // The resolved port is stored in the shared mapping and written to file before the hash-key
    // call, so that the mapping is in place for the exchange that follows.
    portMapping.put(host, Integer.valueOf(port));
    Output.printTrace("AddNodes : Updating portMapping for node " + host + " with port " + remotePort, 3);
    Properties.getInstance();
	// Updating the portmapping file in addnodes
    Properties.writePortMappingToFile(portMapping);

    Output.printTrace("AddNodes : After determining remotePort, portMapping in Global : " + Global.getPortMapping(), 3);
    String localTFAHashKey = getHashKey(new Host().getHostname().trim());
    String remoteTFAHashKey = getHashKey(host);
    if ((remoteTFAHashKey != null) && (localTFAHashKey != null) && (remoteTFAHashKey.equals(localTFAHashKey))) {
      return true;
    }
	// cleaning up the portmapping if node is not part of cluster
	Global.getPortMapping().remove(host);					
	Properties.getInstance();
    Properties.writePortMappingToFile(portMapping);			
    return false;
  }

  /**
   * Runs crsctl and olsnodes again on every call and does an exact, case-sensitive match against
   * the trimmed olsnodes lines; when CRS is not online the list is empty and the result is false.
   */
  private boolean isHostInOLSNodes(String host)
  {
    boolean isInOLSNodes = false;
    List<String> olsNodeList = new ArrayList<String>();
    if (isCRSRunning())
      olsNodeList = getOLSNodeList();
    if (olsNodeList.contains(host))
      isInOLSNodes = true;
    Output.printTrace("Is " + host + " part of OLSNodes : " + isInOLSNodes, 3);
    return isInOLSNodes;
  }

  /**
   * Each line of the removed-hosts file is one host name, compared exactly without trimming. A
   * missing file means no host is removed. A read error is only logged, so the lines read before
   * it still count.
   */
  private boolean isRemovedNode(String host)
  {
    List<String> removedNodeList = new ArrayList<String>();
    if (new File(Properties.removedHostsFile).exists())
    {
      try {
        BufferedReader br = new BufferedReader(new FileReader(Properties.removedHostsFile));

        String line = "";
        while ((line = br.readLine()) != null) {
          removedNodeList.add(line);
        }
        br.close();
      } catch (FileNotFoundException fnf) {
        Output.print("AddNodes : FileNotFoundException encountered in isRemovedNode");
      } catch (IOException ie) {
        Output.print("AddNodes : IOException encountered in isRemovedNode");
      }
      if (removedNodeList.contains(host)) {
        Output.printTrace(host + " has been removed from TFA, cannot be added by AddNodesThread", 3);
        return true;
      }
    }
    return false;
  }

  /**
   * For the local host the key comes from the GPNP profile reader. For any other host it sends
   * "<localhost>:gethashkey:" over SSL to the global socket port. Any failure leaves the result
   * null.
   */
  private String getHashKey(String host)
  {
    Output.printTrace("Getting hashKey for " + host, 3);
    String hashKey = null;
    String localhost = new Host().getHostname().trim();
    if (!host.equals(localhost)) {
      SSLSocket sslsocket = null;
      try
      {
        String cmdString = localhost + ":gethashkey:";
		String tstoreLoc = Properties.getInstance().trustStore;
		String tstorePwd = Properties.getInstance().trustStorePassword;
        sslsocket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), tstoreLoc, tstorePwd);
        if (sslsocket != null) {
          PrintWriter clientWriter =
            new PrintWriter(sslsocket.getOutputStream(), true);
          clientWriter.println(cmdString);
          BufferedReader br = new BufferedReader(new InputStreamReader(sslsocket.getInputStream()));

          String line = null;
          // The last line before "DONE" or end of stream wins, so a reply of "K1", "K2", "DONE"
          // yields "K2".
          while (((line = br.readLine()) != null) && (!line.equals("DONE"))) {
            hashKey = line;
          }
          br.close();
		  if (!sslsocket.isClosed()) sslsocket.close();
        } else {
          Output.printTrace("Could not connect to socket on " + host, 1);
        }
      }
      catch (Exception e) {
        Output.print("AddNodesThread : Exception in getting hash key for " + host);
      }
      finally {
        try {
          if (sslsocket != null && !sslsocket.isClosed()) sslsocket.close();
        } catch (Exception e) {
        }
      }
    } else {
      hashKey = GPNPProfileXMLReader.getInstance().getHashKey();
    }
    return hashKey;
  }

  /**
   * Returns an empty list when the olsnodes binary is absent or cannot be run. Only standard
   * output is read, one trimmed node name per line.
   */
  private List<String> getOLSNodeList() {
    List<String> olsNodeList = new ArrayList<String>();
    if (new File(Properties.crsHome + File.separator + "bin" + File.separator + "olsnodes").exists()) {
      String cmdString = Properties.crsHome + File.separator + "bin" + File.separator + "olsnodes";
      try {
        Process p = Runtime.getRuntime().exec(cmdString);
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));

        String line = null;
        while ((line = in.readLine()) != null) {
          Output.printTrace("OLSNode : " + line, 3);
          olsNodeList.add(line.trim());
        }
        in.close();
      } catch (Exception e) {
        Output.print("AddNodesThread : Exception in getting OLS node list");
      }
    }

    return olsNodeList;
  }

  /**
   * Uses the first line starting with "NODELIST=" and ignores any later ones. A missing file or
   * missing entry gives an empty list.
   */
  private List<String> getCRSNodeList() {
    List<String> crsNodeList = new ArrayList<String>();
    File file = new File(Properties.crsHome + File.separator + "crs" + File.separator + 
      "install" + File.separator + "crsconfig_params");

    Output.printTrace("Getting CRS nodelist from " + file.getAbsolutePath(), 3);
    if (file.exists()) {
      BufferedReader in = null;
      String nodeList = null;

      String line = null;
      try {
        in = new BufferedReader(new FileReader(file.getAbsolutePath()));
        while ((line = in.readLine()) != null) {
          if (line.startsWith("NODELIST=")) {
            // 9 is the length of "NODELIST=", so the remainder is the comma-separated value.
            nodeList = line.substring(9);
            Output.printTrace("Node List : " + nodeList, 3);
            break;
          }
        }
        in.close();
      } catch (FileNotFoundException fnf) {
        Output.print("AddNodesThread : FileNotFoundException for " + file.getAbsolutePath());
      } catch (IOException ie) {
        Output.print("AddNodesThread : IOException in getting CRS node list");
      }
      if (nodeList != null) {
        // "NODELIST=Node1, node2" becomes [node1, node2]; an empty value yields one empty entry.
        String[] nodes = nodeList.split(",");
        for (String nd : nodes)
          crsNodeList.add(nd.trim().toLowerCase());
      }
    }
    return crsNodeList;
  }

  /**
   * Returns false when CRS_HOME or crsctl is missing. Otherwise it runs "crsctl check crs" through
   * /bin/sh and counts output lines containing the lowercase word "online".
   */
  public boolean isCRSRunning() {
	boolean crsRunning = false;
	int count = 0;
    if (Properties.crsHome == null) {
	  Output.printTrace("isCRSRunning CRS_HOME not found",3);
	  return crsRunning;
	}
	String cmdString = Properties.crsHome + File.separator + "bin" + File.separator + "crsctl";
	if (new File(cmdString).exists()) {
		try {
		  String commandString = cmdString +  " check crs";
		  Output.printTrace("isCRSRunning Command : " +  commandString,3);
          Process p = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", commandString });
          BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
          String line = null;
          while ((line = in.readLine()) != null) {
			Output.printTrace("Output Line : " + line,3);
			if(line.contains("online")) {
			  count++;	
			}
          }
          in.close();
		} catch (IOException ioe) {
		  Output.print("AddNodesThread: IOException in isCRSRunning");
		  ioe.printStackTrace();
		} catch (Exception e) {
		  Output.print("AddNodesThread: Exception in isCRSRunning");
		  e.printStackTrace();
		}
		// True only for exactly four matching lines; three or five both give false.
		if (count == 4) {
		  crsRunning = true;	
	    }
		Output.printTrace("isCRSRunning Count : " + count + ", Status : " + crsRunning,3);
	} else {
		Output.printTrace("isCRSRunning " + cmdString + " not found",3);
	}
	return crsRunning;
  }

  /**
   * The HashSet drops names listed by both sources; entries are trimmed but not lowercased here.
   */
  private Set<String> combine(List<String> crsNodeList, List<String> olsNodeList)
  {
    Set<String> combinedNodeSet = new HashSet<String>();
    for (String str : crsNodeList)
      combinedNodeSet.add(str.trim());
    for (String str : olsNodeList) {
      combinedNodeSet.add(str.trim());
    }
    return combinedNodeSet;
  }
}
