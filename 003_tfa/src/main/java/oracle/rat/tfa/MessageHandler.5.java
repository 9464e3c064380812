/*
 * Relays administrative commands from this node to its peer nodes over SSL sockets and copies
 * their replies to a caller's writer. Most methods first build a host list, either from every
 * stored TFAHost record or from a host string the caller passes in. They then skip the local
 * hostname and send one line of the form "localHost:command:argument" to each remaining host. Each
 * peer's reply is read line by line until a terminator line or end of stream. A few small helpers
 * store the wallet password, report inventory status and work out a peer's TFA home path.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAWalletDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAWallet;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * Every fan-out helper opens one connection per peer and closes it before moving to the next, so
 * only one remote socket is open at a time.
 */
public class MessageHandler implements Runnable
{
	
	/**
	 * Asks every other registered host to delete this host. The argument is the local hostname, so
	 * on node1 the line sent is "node1:deletehostfromnode:node1". Reply lines are copied to out
	 * until a line equal to "DONE", which itself is not copied.
	 */
	private void sendSelfUninstallToHosts(PrintWriter out)
	{
		SSLSocket conn = null;
		BufferedReader reader = null;
		String nxtHost = null;
		// Trimmed so it can be matched case-insensitively against stored hostnames when skipping
		// the local node.
		String localHost = new Host().getHostname().trim();

		EntityCursor<TFAHost> cursor = null;
		String trustStore = Properties.getInstance().trustStore;
		String trustStorePwd = Properties.getInstance().trustStorePassword;
		CursorConfig cursorConfig = new CursorConfig();
		// A read-uncommitted cursor sees host records from transactions that have not committed
		// yet, and it does not wait on locks held by writers.
		cursorConfig.setReadUncommitted(true);

		try
		{
			cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
			String tfaCmd = localHost+":"+"deletehostfromnode"+":"+localHost;
			Iterator<TFAHost> it = cursor.iterator();
			while (it.hasNext())
			{
				TFAHost host = it.next();
				nxtHost = host.getHostname();
				if (!nxtHost.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"+nxtHost, 3);
					conn = SocketManager.getSecureSocketConnection(nxtHost.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
					// A refused connection is reported to the caller, and the loop moves on to the
					// next host.
					if(conn == null) {
						Output.print("Connection refused by:"+nxtHost);
						out.println("Connection Refused by "+nxtHost);
						continue;
					}
					// Autoflush is on, so println pushes the command out at once; otherwise the
					// peer would never get it and readLine below would block.
					PrintWriter writer = new PrintWriter(conn.getOutputStream(), true);
					writer.println(tfaCmd);
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line = null;
					// The loop ends on the "DONE" marker or when the peer closes the stream,
					// whichever comes first.
					while ( (line = reader.readLine()) != null)
					{
						if (line.equals("DONE"))
							break;
						out.println(line);
					}
					reader.close();
					if (!conn.isClosed()) conn.close();
					conn = null;
				}
			}

		} 
		catch (UnknownHostException e)
		{
			Output.printTrace("Don't know about host: "+nxtHost, 1);
		} 
		catch (IOException e)
		{
			Output.printTrace("Couldn't get I/O for the connection to Host : "+nxtHost, 1);
			Output.print("MessageHandler : IOException in sendSelfUninstallToHosts");
		} 
		finally
		{
			// If the cursor was never opened, the resulting exception is ignored along with any
			// failure from close.
			try {cursor.close();} catch(Exception e) {}
		}
	}

	/**
	 * Sends "localHost:checkautopatchingenabled:" with an empty argument to each other host. There
	 * is no terminator check, so every reply line is copied until the peer closes its stream.
	 */
	private void checkAutoPatchingInAllNodes(PrintWriter out)
	{
		SSLSocket conn = null;
		BufferedReader reader = null;
		String nxtHost = null;
		String localHost = new Host().getHostname().trim();

		EntityCursor<TFAHost> cursor = null;
		String trustStore = Properties.getInstance().trustStore;
		String trustStorePwd = Properties.getInstance().trustStorePassword;
		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);

		try
		{
			cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
			String tfaCmd = localHost+":"+"checkautopatchingenabled"+":";
			Iterator<TFAHost> it = cursor.iterator();
			while (it.hasNext())
			{
				TFAHost host = it.next();
				nxtHost = host.getHostname().trim();
				if (!nxtHost.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"+nxtHost, 3);
					conn = SocketManager.getSecureSocketConnection(nxtHost.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
					if(conn == null) {
						out.println("Connection Refused by "+nxtHost);
						continue;
					}
					PrintWriter writer = new PrintWriter(conn.getOutputStream(), true);
					writer.println(tfaCmd);
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line = null;
					while ( (line = reader.readLine()) != null)
					{
						out.println(line);
					}
					reader.close();
					if (!conn.isClosed()) conn.close();
					conn = null;
				}
			}

		} 
		catch (UnknownHostException e)
		{
			Output.printTrace("Don't know about host: "+nxtHost, 1);
		} 
		catch (IOException e)
		{
			Output.printTrace("Couldn't get I/O for the connection to Host : "+nxtHost, 1);
			Output.print("MessageHandler : IOException in checkAutoPatchingInAllNodes");
		} 
		finally
		{
			try {cursor.close();} catch(Exception e) {}
		}
	}
	
	/**
	 * Same fan-out as the auto-patching check, sending "localHost:checkkeystoresupdated:". All
	 * reply lines are copied until each peer closes the connection.
	 */
	private void checkKeyStoresUpdatedInAllNodes(PrintWriter out)
	{
		SSLSocket conn = null;
		BufferedReader reader = null;
		String nxtHost = null;
		String localHost = new Host().getHostname().trim();

		EntityCursor<TFAHost> cursor = null;
		String trustStore = Properties.getInstance().trustStore;
		String trustStorePwd = Properties.getInstance().trustStorePassword;
		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);

		try
		{
			cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
			String tfaCmd = localHost+":"+"checkkeystoresupdated"+":";
			Iterator<TFAHost> it = cursor.iterator();
			while (it.hasNext())
			{
				TFAHost host = it.next();
				nxtHost = host.getHostname();
				if (!nxtHost.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"+nxtHost, 3);
					conn = SocketManager.getSecureSocketConnection(nxtHost.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
					if(conn == null) {
						out.println("Connection Refused by "+nxtHost);
						continue;
					}
					PrintWriter writer = new PrintWriter(conn.getOutputStream(), true);
					writer.println(tfaCmd);
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line = null;
					while ( (line = reader.readLine()) != null)
					{
						out.println(line);
					}
					reader.close();
					if (!conn.isClosed()) conn.close();
					conn = null;
				}
			}

		} 
		catch (UnknownHostException e)
		{
			Output.printTrace("Don't know about host: "+nxtHost, 1);
		} 
		catch (IOException e)
		{
			Output.printTrace("Couldn't get I/O for the connection to Host : "+nxtHost, 1);
			Output.print("MessageHandler : IOException in checkKeyStoresUpdatedInAllNodes");
		} 
		finally
		{
			try {cursor.close();} catch(Exception e) {}
		}
	}
	

	/**
	 * Hosts come from the space-separated string lines instead of the database, so no cursor is
	 * opened. Refused connections are skipped without notice. Contacting stops after the first
	 * host whose reply mentions that the tag exists. For lines "n1 n2 n3" run on n1, only n2 is
	 * asked if its reply says the tag exists.
	 */
	private void checkTagExistsInNodes(PrintWriter out, String lines, String tagName)
	{
		SSLSocket conn = null;
		BufferedReader reader = null;
		String nxtHost = null;
		String localHost = new Host().getHostname().trim();

		String trustStore = Properties.getInstance().trustStore;
		String trustStorePwd = Properties.getInstance().trustStorePassword;
		boolean tagexists = false;
		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);
		
		try
		{
			String tfaCmd;
			String[] tmp = lines.split(" ");
			tfaCmd = localHost+":"+"checktagexists"+":"+tagName;
			for (String line : tmp) {
				nxtHost = line;
				if (!nxtHost.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"+nxtHost, 3);
					conn = SocketManager.getSecureSocketConnection(nxtHost.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
					if (conn==null) continue;
					PrintWriter writer = new PrintWriter(conn.getOutputStream(), true);
					writer.println(tfaCmd);
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String redline = null;
					while ( (redline = reader.readLine()) != null) {
						// Once set, the flag stays true, but the rest of that host's reply is
						// still copied to out.
						if (redline.contains("Tag already exists"))
							tagexists = true;
						out.println(redline);
					}
					if (tagexists) break;

					reader.close();
					if (!conn.isClosed()) conn.close();
					conn = null;
				}
			}

		} 
		catch (UnknownHostException e)
		{
			Output.print("Unknown host: "+nxtHost);
		} 
		catch (IOException e)
		{
			Output.print("MessageHandler : IOException in checkTagExistsInNodes");
		}
	}
	
	/**
	 * Stores a wallet record keyed by the local hostname, holding the current wallet password. A
	 * primary-index put replaces any existing record with the same key.
	 */
	private void updateWalletPasswordInBdb() {
		String nxtHost = new Host().getHostname().trim();
		TFAWallet wallet = new TFAWallet(nxtHost);
		wallet.setWalletPass(Properties.getInstance().getWalletPass());
		new TFAWalletDA().pIdx.put(wallet);
	}
	
	/**
	 * Delegates to InventoryRun and logs the status at trace level 3 before returning it
	 * unchanged.
	 */
	private String getInventoryRunStatus() {
		String status = InventoryRun.getInventoryStatus();
		Output.printTrace("status of Inventory Run : "+status, 3);
		return status;
	}
	
	/**
	 * node is either "all", which means every stored host, or a comma-separated list of hostnames.
	 * The local host in the list is never contacted here. Peer output reaches out only when
	 * isAllHosts is set.
	 */
	private void addDirectoryInNodes(String dirName, PrintWriter out, String node)
	{
		SSLSocket conn = null;
		BufferedReader reader = null;
		String nxtHost = null;
		String localHost = new Host().getHostname().trim();

		EntityCursor<TFAHost> cursor = null;
		String trustStore = Properties.getInstance().trustStore;
		String trustStorePwd = Properties.getInstance().trustStorePassword;
		
		boolean isAllHosts = false;
		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);
		List<String> viableHosts = new ArrayList<String>();
		
		try
		{
			if (node.equals("all"))
			{
				cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
				Iterator<TFAHost> it = cursor.iterator();
				while (it.hasNext())
				{
					TFAHost host = it.next();
					nxtHost = host.getHostname().trim();
					viableHosts.add(nxtHost);
				}
			}
			else {
				String hostArray[] = node.split(",");
				for (String host : hostArray)
					viableHosts.add(host.trim());
				// A substring, case-sensitive test on the raw list: on local node1 with node
				// "node2,node3", isAllHosts becomes true and remote replies are echoed. With "all"
				// it stays false and nothing remote is echoed, apart from refusal notices when it
				// is true.
				if (!node.contains(localHost))
					isAllHosts=true;
			}
			
			String tfaCmd = localHost+":"+"adddirectory"+":"+dirName;
			Iterator<String> itr = viableHosts.iterator();
			while (itr.hasNext()) {
				nxtHost = itr.next();
				if (!nxtHost.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"+nxtHost, 3);
					conn = SocketManager.getSecureSocketConnection(nxtHost.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
					if(conn == null) {
						if (isAllHosts)
							out.println("Connection refused!"+nxtHost);
						continue;
					}
					PrintWriter writer = new PrintWriter(conn.getOutputStream(), true);
					writer.println(tfaCmd);
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line = null;
					while ( (line = reader.readLine()) != null ) {
						// "DONE", or any line starting with "SUCCESS" or "FAILED", ends this
						// host's reply. Otherwise the read would wait for the peer to close the
						// stream.
						if (line.equals("DONE")||line.startsWith("SUCCESS")||line.startsWith("FAILED")) {
							Output.printTrace("fromServer : "+line, 3);
							if (isAllHosts) {
								out.println(line);
							}
							break;
						}
						if (isAllHosts)
							out.println(line);
					}
					reader.close();
					if (!conn.isClosed()) conn.close();
					conn = null;
				}
			}

		} 
		catch (UnknownHostException e)
		{
			Output.printTrace("Don't know about host: "+nxtHost, 1);
		} 
		catch (IOException e)
		{
			Output.printTrace("Couldn't get I/O for the connection to Host : "+nxtHost, 1);
			Output.print("MessageHandler : IOException in addDirectoryInNodes");
		} 
		finally
		{
			try {cursor.close();} catch(Exception e) {}
		}
	}
	
	/**
	 * Removes dirName on each listed host. Peers get a remote command, while the local host is
	 * handled directly through TFADirectoryManager. The return value comes only from the local
	 * removal. It stays "DONE" when the local host is not in the list, whatever the peers
	 * reported; for node "n2,n3" run on n1, the result is "DONE".
	 */
	private String removeDirectoryInNodes(PrintWriter out, String dirName, String node)
	{
		String result = "DONE";
		Output.printTrace("removeDirectoryInNodes :"+node, 3);
		SSLSocket conn = null;
		BufferedReader reader = null;
		String nxtHost = null;
		String localHost = new Host().getHostname().trim();

		EntityCursor<TFAHost> cursor = null;
		String trustStore = Properties.getInstance().trustStore;
		String trustStorePwd = Properties.getInstance().trustStorePassword;
		
		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);
		List<String> viableHosts = new ArrayList<String>();
		
		try
		{
			// Unlike addDirectoryInNodes, no echo flag is computed, because peer output is never
			// copied to out.
			if (node.equals("all"))
			{
				cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
				Iterator<TFAHost> it = cursor.iterator();
				while (it.hasNext())
				{
					TFAHost host = it.next();
					nxtHost = host.getHostname().trim();
					viableHosts.add(nxtHost);
				}
			}
			else {
				String hostArray[] = node.split(",");
				for (String host : hostArray)
					viableHosts.add(host.trim());
			}
			
			String tfaCmd = localHost+":"+"removedirectory"+":"+dirName;
			Iterator<String> itr = viableHosts.iterator();
			while (itr.hasNext()) {
				nxtHost = itr.next();
				if (!nxtHost.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"+nxtHost, 3);
					conn = SocketManager.getSecureSocketConnection(nxtHost.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
					if(conn == null) continue;
					PrintWriter writer = new PrintWriter(conn.getOutputStream(), true);
					writer.println(tfaCmd);
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line = null;
					// Remote output is discarded; read until the end marker
					while ( (line = reader.readLine()) != null ) {
						if (line.equals("DONE")||line.startsWith("SUCCESS")||line.startsWith("FAILED")) {
							break;
						}
					}
					reader.close();
					if (!conn.isClosed()) conn.close();
					conn = null;
				}
				else {
					// The local removal runs in list order alongside the remote ones, with false
					// passed as the third argument, and its outcome becomes the method's result.
					result =TFADirectoryManager.removeDirectory(dirName, out, false);
				}
			}

		} 
		catch (UnknownHostException e)
		{
			Output.printTrace("Don't know about host: "+nxtHost, 1);
		} 
		catch (IOException e)
		{
			Output.printTrace("Couldn't get I/O for the connection to Host : "+nxtHost, 1);
			Output.print("MessageHandler : IOException in dumpDirectoriesInNodes");
		} 
		finally
		{
			// The cursor is only opened in the "all" branch, so it is checked for null before
			// closing.
			try {if (cursor != null) cursor.close();} catch(Exception e) {}
		}
		return result;
	}
	
	/**
	 * Derives a peer's TFA home by replacing every case-sensitive occurrence of the local hostname
	 * in the local tfaHome with remoteHost. For example, "/u01/node1/tfa" on node1 for node2 gives
	 * "/u01/node2/tfa". A path that does not contain the hostname is returned unchanged.
	 */
	private String getRemoteTFAHome(String remoteHost) {
		String retVal = Properties.getInstance().tfaHome.trim();
		String localHost = new Host().getHostname().trim();
		retVal = retVal.replace(localHost, remoteHost);
		String nodeType = Properties.getInstance().getNodeType();
		// For the "ODAVMGuest" node type the replacement result is discarded, and the path
		// Properties holds for that host is used instead.
		if (nodeType.equals("ODAVMGuest")) {
			retVal = Properties.getInstance().getRemoteTFAHome(remoteHost);
		}
		return retVal;
	}
}
