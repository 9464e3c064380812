/*
 * Serves one client connection: run reads host:action:args lines from the SSL socket, screens the
 * arguments, applies an allow-list of actions while the node is not yet secured, and then picks a
 * branch by action name. Each branch replies on the same socket, mostly ending with DONE, SUCCESS
 * or FAIL, and either breaks, which closes the connection, or waits for the next line. Branches
 * queue stored Action records or change Global, Properties and the config properties file. When
 * the request's host field names this node, helpers send the same command to each other registered
 * host over new sockets and relay the replies.
 */
package oracle.rat.tfa;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.EncryptionUtil;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFACookieDA;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.db.DataAccessor.TFAWalletDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.Dom0PrivateNetwork;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAWallet;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.xml.FileTypePatternXMLReader;
import oracle.rat.tfa.xml.GPNPProfileXMLReader;
import oracle.rat.tfa.xml.ProblemSetXMLReader;
import oracle.rat.tfa.xml.SimileJSON;
import oracle.rat.tfa.xml.TasksXMLReader;

import org.apache.commons.io.FileUtils;

/**
 * This class takes care of all interaction between Clients and Server
 */

public class MessageHandler implements Runnable {

	/**
	 * The accepted connection. Text replies go through a PrintWriter on it, while the
	 * file-transfer branches write raw bytes to its output stream directly.
	 */
	private SSLSocket socket       = null; // Socket for comminication between client and server
	
	/**
	 * Takes ownership of an already accepted socket; run, not the constructor, reads from it and
	 * closes it.
	 */
	public MessageHandler(SSLSocket socket) {
		this.socket = socket;
		// Called before run does any I/O on the socket, so whatever it sets is already in place
		// when the first read starts the SSL handshake.
		SocketManager.disableRestrictedProtocols(this.socket);
	}

	/**
	 * Reads messages of the form host:action:args from the socket and handles them.
	 * Some actions keep the connection open for the next message, the others close it.
	 */
	public void run()
	{
		String serverMessage = null;
		BufferedReader inMessage = null;
		// Set once an action has been handled on this connection
		boolean actionHandled = false;
		
		// Get Home Host Name
		Host home = new Host();
		// The trimmed local hostname. Many branches compare the message's host field with it to
		// tell a request made on this node from one relayed by a peer, and only the former fans
		// out to other nodes.
		String homeHost = home.getHostname().trim();
		// A snapshot taken once per connection. copytagfile, executecommandprint, executecommand
		// and the publicIp check test membership against it, so a host added while this connection
		// is open is not in it.
		List hostList = TFAHost.getHostsInTFA();
		System.getProperty("user.name");
		// The peer's canonical name, cut at the first dot, lower-cased and trimmed, so a canonical
		// name "Node1.dom" becomes "node1". This short form is what the publicIp check looks up in
		// hostList.
		String receivedHost = socket.getInetAddress().getCanonicalHostName().toString().split("\\.")[0].toLowerCase().trim();
	
		try {
			// Autoflush is on, so each println reaches the client at once. Clients and peer
			// helpers read line by line and act on DONE or status lines while this handler may
			// still be working.
			PrintWriter outMessage = new PrintWriter(socket.getOutputStream(), true);
			inMessage = new BufferedReader( new InputStreamReader (socket.getInputStream()));

			
			// One iteration per request line. The loop ends when the client closes its side, which
			// makes readLine return null, or when a branch breaks; then the streams and socket are
			// closed below.
			while ((serverMessage = inMessage.readLine()) != null)
			{
				// Mask secrets given through setconfig before they reach the log
				String loggedMessage = serverMessage.replaceAll("(?i)(walletpassword|cookie)=[^:]*", "$1=*****");
				// The masked copy is what gets traced and logged throughout, so wallet passwords
				// and cookies given to setconfig do not appear in trace or log output.
				Output.printTrace("Received: Message " + loggedMessage + " at Server", Integer.valueOf(3));

				String host = null;
				String actionName = null;
				String actionArgs = null;

				// Every colon splits a field: tokens[0] is the requesting host and tokens[1] the
				// action name. A line with no colon leaves actionName null.
				String[] tokens = serverMessage.split(":");
				if (tokens.length >0)
					host = tokens[0].trim();
				if (tokens.length > 1)
					actionName = tokens[1].trim();
				// Trailing empty fields are dropped by split, so "node1:checkTFAStatus:" gives
				// only two tokens and actionArgs stays null.
				if (tokens.length > 2)
					actionArgs = tokens[2];
				// With more than three fields, args becomes everything after the first occurrence
				// of the action name plus one character, so the colons inside arguments survive.
				// For "node1:setconfig:rtscan=true:1" this gives "rtscan=true:1".
				if (tokens.length > 3)
					actionArgs = serverMessage.substring(serverMessage.indexOf(tokens[1])+tokens[1].length()+1);
				// Masked the same way as the whole message, because actionArgs is traced
				// separately below.
				String loggedArgs = (actionArgs == null) ? null : actionArgs.replaceAll("(?i)(walletpassword|cookie)=[^:]*", "$1=*****");

				// A connection from a host outside the TFA host list is only logged when publicIp
				// is set; the request is still processed.
				if (Properties.publicIp && !hostList.contains(receivedHost))
				{
					LogFile.writeLog ( "[CONNECTION ERROR] [" + Thread.currentThread().getName() + "] [ Connection request from IP : '"+ socket.getInetAddress().toString()+ " Hostname : "+receivedHost +"' ] " + loggedMessage);
				}
				
				Output.printTrace("Host: " + host + " Name : " + actionName + " Args : " + loggedArgs, Integer.valueOf(3));
				// Argument screening runs only when an args field exists; bare actions such as
				// "node1:printhosts" skip it.
				if(actionArgs != null)
				{
					boolean invalid = false;
					// Passing -u or -user is allowed only for startdiagcollection arriving from
					// another host. From this node itself, every action carrying such a flag is
					// refused.
					if(actionArgs.contains("-u ") || actionArgs.contains("-user ")){
						if(!actionName.equals("startdiagcollection") || host.equalsIgnoreCase(homeHost)){
							outMessage.println("Invalid User argument passed");
							LogFile.writeLog("[ERROR] [User flag cannot be passed to TFA CommandLine] " + loggedMessage);
							invalid = true;
						}
					}
					// Both checks run before the decision, so a request can get both explanation
					// lines ahead of a single FAIL.
					if(Security.hasInValidChars(actionArgs))
					{
						outMessage.println("Invalid characters found in argument passed");
						LogFile.writeLog("[ERROR] [Invalid characters found in TFA CommandLine] " + loggedMessage);
						invalid = true;
					}
					if(invalid)
					{
						outMessage.println("FAIL");
						
						// A refused request ends the whole connection, so any further lines the
						// client sent on it are never read.
						break;
					}
				}

				// Stays true unless the allow-list below rejects the action.
				boolean validAction = true;
			

				// ssl.properties decides whether the allow-list applies. When the file is absent,
				// or present with sslKey 0 or unset while Properties.userCert is 0, only the
				// listed actions may run; otherwise every action passes this gate.
				String sslpropFile = Properties.internalDir + File.separator + "ssl.properties";

				if(new File(sslpropFile).exists())
				{
					int sslkey = 0;
					try
					{
						java.util.Properties prop = new java.util.Properties();
						prop.load(new FileInputStream(sslpropFile));

						if(prop.getProperty("sslKey") != null){
							String strKey = prop.getProperty("sslKey").trim();
							// sslKey is read as an integer, so a value like " 1 " works after trim
							// and turns off the list check.
							sslkey = new Integer (strKey);
						}

						// Both values must be zero for the restriction to apply, so setting either
						// one marks the node as secured for this gate.
						if (sslkey == 0 && Properties.userCert == 0)
						{
							// The branch for a missing ssl.properties repeats the same names in
							// the same order, so a change to one list needs the same change to the
							// other.
							if(actionName.equals("checkTFAMain") || actionName.equals("zipreadyfortransferusingtag") ||
									actionName.equals("startziptransferusingtag") ||
									actionName.equals("checkTFAStatus") ||
									actionName.equals("setconfig") ||
									actionName.equals("runinventory") ||
									actionName.equals("ActionDone") ||
									actionName.equals("printlocationofrepository") ||
									actionName.equals("defaultusers") ||
									actionName.equals("printmaxsizeofrepository") ||
									actionName.equals("listtfausers") ||
									actionName.equals("getRepositoryLocation") ||
									actionName.equals("getTFARunMode") ||
									actionName.equals("printhosts") ||
									actionName.equals("printtfahome") ||
									actionName.equals("getInventoryLocation") ||
									actionName.equals("hostsync") ||
									actionName.equals("gethashkey") ||
									actionName.equals("runcommandinhost") ||
									actionName.equals("executecommand") ||
									actionName.equals("printbuildversion") ||
									actionName.equals("stopSecureTFAThread") ||
									actionName.equals("createuserkey") ||
									actionName.equals("setmaster")
									){
								validAction = true;
							}
							else{
								validAction = false;
							}
						}else{
							validAction = true;
						}

					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}else{
					// Without ssl.properties the allow-list applies whatever Properties.userCert
					// holds.
					if(actionName.equals("checkTFAMain") || actionName.equals("zipreadyfortransferusingtag") ||
							actionName.equals("startziptransferusingtag") ||
							actionName.equals("checkTFAStatus") ||
							actionName.equals("setconfig") ||
							actionName.equals("runinventory") ||
							actionName.equals("ActionDone") ||
							actionName.equals("printlocationofrepository") ||
							actionName.equals("defaultusers") ||
							actionName.equals("printmaxsizeofrepository") ||
							actionName.equals("listtfausers") ||
							actionName.equals("getRepositoryLocation") ||
							actionName.equals("getTFARunMode") ||
							actionName.equals("printhosts") ||
							actionName.equals("printtfahome") ||
							actionName.equals("getInventoryLocation") ||
							actionName.equals("hostsync") ||
							actionName.equals("gethashkey") ||
							actionName.equals("runcommandinhost") ||
							actionName.equals("executecommand") ||
							actionName.equals("printbuildversion") ||
							actionName.equals("stopSecureTFAThread") ||
							actionName.equals("createuserkey") ||
							actionName.equals("setmaster")
							){
						validAction = true;
					}
					else{
						validAction = false;			
					}
				
				}

				// A rejected action gets an explanation and FAIL, and the connection is closed.
				if (!validAction){
					outMessage.println("TFA is not yet secured to run all commands");
					LogFile.writeLog("[ERROR] [TFA is not yet secured to run all commands] " + loggedMessage);
					outMessage.println ("FAIL");
					break;
				}
				else if (actionName.equals("checkTFAMain"))
				{
					// A liveness probe: one CheckOK line, then the connection closes.
					outMessage.println ("CheckOK");
					break;
				}
				else if (actionName.equals("setmaster"))
				{
					// Stores the trimmed argument as Global.master_node and keeps the connection
					// open for the next request.
					Global.master_node = actionArgs.trim();
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("checkTFAStatus"))
				{
					// The reply is "!"-separated: CheckOK, hostname, pid, port, TFA version, build
					// id and, unless "noinv" is passed, the inventory run status. The port is
					// looked up in Global's port mapping under this node's own name.
					String pid = getPidOfTFAMain();
					Host hname = new Host();
					String hostname = hname.getHostname().trim();
					String port = Global.getPortMapping().get(hostname).toString();
					String buildID = Properties.getTFABuildID();
					// "noinv" is matched anywhere in the trimmed arguments, so it can come with
					// other text.
					if((actionArgs != null) && (actionArgs.trim().contains("noinv")))
						outMessage.println ("CheckOK!" + hostname + "!" + pid + "!" + port + "!" + Properties.tfaVersion + "!" + buildID);
					else
					{
						String inventoryRunStatus = getInventoryRunStatus();
						outMessage.println ("CheckOK!" + hostname + "!" + pid + "!" + port + "!" + Properties.tfaVersion + "!" + buildID + "!" + inventoryRunStatus);
					}

					// Only a request made on this node fans out. checkTFAMainInAllNodes sends this
					// node's name as the host field, so a peer answers only for itself and the
					// fan-out does not repeat.
					if(host.equals(hostname))
					{
						checkTFAMainInAllNodes(outMessage);
					}
					// The connection is closed after the reply, which checkTFAMainInAllNodes
					// relies on because it reads each peer until end of stream.
					break;
				}
				else if (actionName.equals("Bye"))
				{
					outMessage.println ("Bye");
					break;
				}
				else if (Thread.interrupted()) {
					outMessage.println("Closing due to Interruption");
					outMessage.println ("Bye");

					Output.printTrace("Received Message to shutdown through Interrupt", Integer.valueOf(2));
					break;
				}
				else if(actionName.equals("checkversion"))
				{
					// Two lines and then the connection closes, whatever the client sends next.
					outMessage.println("TFA Version : " + Properties.tfaVersion);
					outMessage.println("DONE");
					break;
				}
				else if(actionName.equals("checkautopatchingenabled"))
				{
					Host hname = new Host();
					String hostname = hname.getHostname().trim();
					// One "host!true" or "host!false" line for this node. Closing right after lets
					// checkAutoPatchingInAllNodes on the asking node stop reading at end of
					// stream.
					outMessage.println(hostname + "!" + Properties.isAutoPatchingEnabled());

					// Only the originating node queries the others, so the peers it asks do not
					// fan out again.
					if(host.equals(hostname))
					{
						checkAutoPatchingInAllNodes(outMessage);
					}
					break;
				}
				else if(actionName.equals("checkkeystoresupdated"))
				{
					Host hname = new Host();
					String hostname = hname.getHostname().trim();
					// Same pattern as the auto-patching check, reporting
					// Properties.isKeystoresUpdated for this node.
					outMessage.println(hostname + "!" + Properties.isKeystoresUpdated());

					if(host.equals(hostname))
					{
						checkKeyStoresUpdatedInAllNodes(outMessage);
					}
					break;
				}
				else if(actionName.equals("checkremovedhost"))
				{
					Output.printTrace("actionArgs in checkremovedhost: " + actionArgs, Integer.valueOf(3));
					// The argument is the host to check, and the answer is REMOVED or NOT REMOVED
					// followed by DONE.
					String remoteHost = actionArgs.trim();
					if (TFAHostManager.isRemoteNodeRemovedFromTFA(remoteHost))
					{
						Output.printTrace("RemoteHost " + remoteHost + "is removed from TFA", Integer.valueOf(3));
						outMessage.println("REMOVED");
					}
					else{
						outMessage.println("NOT REMOVED");
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("printproblemsets"))
				{
					ProblemSetXMLReader reader = ProblemSetXMLReader.getInstance();
					// The problem sets are written straight to the client, and DONE follows so the
					// client knows the list has ended.
					ProblemSetXMLReader.listProblemSets(outMessage);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("runtasks"))
				{
					String probNum = actionArgs.trim();
					// The argument is a 1-based problem-set number.
					int probInt = (new Integer(probNum)).intValue();

					ProblemSetXMLReader reader = ProblemSetXMLReader.getInstance();
					int numProblems = reader.getNumberOfProblemSets();

					// With three problem sets, 1 to 3 run tasks, while 0 or 4 gets INVALID INPUT
					// and FAILED.
					if (probInt > 0 && probInt <= numProblems)
					{
						// Task ids are looked up by the number as given, as a string, not by the
						// parsed int.
						List taskIdList = reader.getTaskIdsForProblem(probNum);

						TasksXMLReader taskReader = TasksXMLReader.getInstance();
						taskReader.runTasks(taskIdList, outMessage);

						outMessage.println("DONE");
					}
					else
					{
						outMessage.println("INVALID INPUT");
						outMessage.println("FAILED");
					}
					actionHandled = true;
				}
				else if(actionName.equals("runinventory"))
				{
					Output.printTrace("Inside runinventory in MessageHandler : "+ actionArgs, Integer.valueOf(3));
					// Stored as an Action record with source "tfactl". SUCCESS here means the run
					// was queued, not that it has finished.
					new Action (actionName, host, "tfactl", actionArgs).store();
					outMessage.println("SUCCESS");
					actionHandled = true;
				}
				else if(actionName.equals("runodscan"))
				{
					// Refused while on-demand scanning is switched off, and also while the
					// real-time scan is running. Otherwise an Action is queued for later
					// processing.
					if (!Global.isOdScanOn())
					{
						outMessage.println("On Demand Scan is disabled");
						outMessage.println("FAILED");
					}
					else
					{
						if (Global.isRtScanRunning())
						{
							outMessage.println("Real Time scan is running");
							outMessage.println("FAILED");
						}
						else
						{
							new Action (actionName, host,"tfactl",actionArgs ).store();
							outMessage.println("SUCCESS");
						}
					}
					actionHandled = true;
				}
				else if(actionName.equals("stopSecureTFAThread"))
				{
					LogFile.writeLog("Received message stopSecureTFAThread from " + host);
					// Only the keeprunning flag of Global.secureTFAThread is cleared, and no reply
					// line is written to the client.
					if(Global.secureTFAThread != null){
						Global.secureTFAThread.keeprunning = false;
					}
					actionHandled = true;
				}
				else if(actionName.equals("dodiagcollectiontransfer"))
				{
					// The arguments are "<full path>[:delete]". The file goes out as raw bytes
					// with no length header; DiagCollectionTransfer on the receiving side already
					// knows the size and reads exactly that many bytes.
					String[] split = actionArgs.split(":");
					String fullzipName = split[0];
					boolean delete = false;
					if (split.length > 1)
					{
						String delFlag = split[1];
						if (delFlag.equals("delete"))
							delete = true;
					}
					// The separator is used as a regular expression, and only the last path
					// element is kept for the trace line.
					String[] zipFileSplit = fullzipName.split(File.separator);
					int length = zipFileSplit.length;
					String zipName = fullzipName.split(File.separator)[length-1];
					Output.printTrace("Sending file: "+zipName + " to " + host, Integer.valueOf(3));

					// Send File to Other node
					File file = new File(fullzipName);
					// A file outside the repository is not sent, and break closes the connection.
					// The receiver's byte loop then reaches end of stream early.
					if (!isInsideDirectory(file, RepositoryManager.getInstance().getDirectory()))
					{
						Output.printTrace("File " + fullzipName + " is not in the repository, not sending to " + host, Integer.valueOf(1));
						break;
					}
					// 8192-byte chunks, each flushed, so the receiver sees data while the file is
					// still being read.
					byte[] bytes = new byte[8192];
					FileInputStream in = new FileInputStream(file);
					int count;
					int total = 0;
					OutputStream out = socket.getOutputStream();
					while ((count = in.read(bytes)) != -1) {
						out.write(bytes, 0, count);
						out.flush ( );
						total = total + count;
					}
					in.close();
					Output.printTrace("Total Written to Socket : "+total, Integer.valueOf(3));

					// With the delete flag the file is removed after sending, and a failed delete
					// is only traced.
					if (delete)
					{
						try {
							File fileToDel = new File(fullzipName);
							if(fileToDel.delete()){
								Output.printTrace("Successfully deleted file "+fullzipName, Integer.valueOf(2));
							}
							else{
								Output.printTrace("Could not delete file "+fullzipName, Integer.valueOf(2));
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					actionHandled = true;
				}
				else if (actionName.equals("zipreadyfortransferusingtag"))
				{
					Output.printTrace("Received message from " + host + " that zip is ready for transfer", Integer.valueOf(3));
					// The arguments are "tag:size". This node pulls the file back at once in this
					// thread by opening its own connection to the sender.
					String[] split = actionArgs.split(":");
					receiveFileFromNodeUsingTag(host, split[0], split[1]);
					actionHandled = true;
				}
				else if (actionName.equals("startziptransferusingtag"))
				{
					Output.printTrace("Received message from " + host + " to start file transfer", Integer.valueOf(3));
					// Served on the connection opened by receiveFileFromNodeUsingTag on the other
					// node, which stops reading after the size it was told earlier.
					String tag = actionArgs.split(":")[0];

					// The tag is resolved locally, so only tags known to getCommandFromTag map to
					// a file that can be streamed.
					String fullZipName = getCommandFromTag(tag);
					if (fullZipName != null)
					{
						File file = new File(fullZipName);
						Output.printTrace("Started copying file "+ file.getName(), Integer.valueOf(3));

						byte[] bytes = new byte[8192];
						FileInputStream in = new FileInputStream(file);
						int count;
						int total = 0;
						OutputStream out = socket.getOutputStream();

						while ((count = in.read(bytes)) != -1) {
							out.write(bytes, 0, count);
							out.flush ( );
							total = total + count;
						}
						in.close();
						Output.printTrace("Total Written to Socket " + total, Integer.valueOf(3));
						Output.printTrace("Done transferring " + file.getName() + " to " + host, Integer.valueOf(3));
					}
					else {
						// An unknown tag gets a text line in place of the file bytes.
						outMessage.println("ERROR: Invalid Tag : " + tag);
					}
					actionHandled = true;
				}
				else if (actionName.equals("copytagfile"))
				{
					String[] split = actionArgs.split(":");
					// The arguments are "tag:remoteHost". The remote host must be in the snapshot
					// taken at connect time, or the connection is closed with FAILED.
					String tag = split[0].trim();
					String remoteHost = split[1].trim();

					if (!hostList.contains(remoteHost)) {
						outMessage.println("Remote Host '"+remoteHost+"' is not part of TFA Node List.");
						outMessage.println("FAILED");
						break;
					}
					else
					{
						if (getCommandFromTag(tag) != null)
						{
							// Only announces the file. The remote node then connects back with
							// startziptransferusingtag and pulls it.
							initiateZipTransferUsingTag(remoteHost, tag, outMessage);
						}
						else {
							outMessage.println("ERROR: Invalid Copy Tag : " + tag);
						}

						outMessage.println("DONE");
						actionHandled = true;
					}
				}
				else if (actionName.equals("executecommandprint"))
				{
					// The arguments are "remoteHost:tag[:arguments]", and only the tfactloratop
					// and tfactlruntool tags are accepted.
					String[] valueSplit = actionArgs.split(":");
					String remoteHost = valueSplit[0].trim();
					String tag = valueSplit[1].trim();
					String arguments = "";

					if (!hostList.contains(remoteHost))
					{
						outMessage.println("Remote Host '"+remoteHost+"' is not part of TFA Node List.");
						outMessage.println("FAILED");
						break;
					}
					else
					{
						if (tag.equals("tfactloratop") || tag.equals("tfactlruntool"))
						{
							if (valueSplit.length > 2)
							{
								arguments = valueSplit[2];
								arguments = arguments.trim();
								// Anything from the first ';' on is dropped from the extra
								// arguments.
								arguments = arguments.split(";")[0];
							}
							// The tag is checked against the remote node's TFA home, which
							// getRemoteTFAHome derives from the local one.
							if (getCommandFromTag(remoteHost,tag) != null)
							{
								sendCommandToRemoteHostPrint(remoteHost, tag, outMessage, arguments);
							}
							else {
								outMessage.println("ERROR: Invalid Tag : " + tag);
							}

							outMessage.println("DONE");
							actionHandled = true;
						}
						else
						{
							Output.printTrace("Arguments are not valid for executecommandprint : " + valueSplit, Integer.valueOf(1));
							outMessage.println("Arguments are not valid for executecommandprint : " + String.join(":", valueSplit));
							outMessage.println("DONE");
							break;
						}
					}
				}
				else if (actionName.equals("executecommand"))
				{
					// Only the first colon splits, so the tag, which here is a full command line,
					// keeps any colons it contains.
					int firstColon = actionArgs.indexOf(":");
					String remoteHost = actionArgs.substring(0, firstColon).trim();
					String tag = actionArgs.substring(firstColon+1).trim();

					if (!hostList.contains(remoteHost)) {
						outMessage.println("Remote Host '"+remoteHost+"' is not part of TFA Node List.");
						outMessage.println("FAILED");
						break;
					}
					else
					{
						if (getCommandFromTag(remoteHost,tag) != null)
						{
							// "-onlycell " must be followed by a space to trigger the quoting
							// pass.
							if (tag.contains("-onlycell "))
							{
								// For "tfactl diagcollect -onlycell -for cellA" the pieces are
								// "tfactl diagcollect ", "onlycell " and "for cellA". The last
								// becomes "for 'cellA' ", and the rejoined tag is "tfactl
								// diagcollect -onlycell -for 'cellA' ".
								String[] tagTokens = tag.split("-");
								tag = null;
								for (String token : tagTokens) {

									// For cells the from, to and for values are quoted
									// so that the colon in a cell name is kept

									if (token.startsWith("from ") || token.startsWith("to ")
											|| token.startsWith("for ")){
										int index = token.indexOf(" ");
										int fmInd = index+1 ;
										String frmText = token.substring(0, fmInd);
										// The value is everything after the first space in the
										// piece, trimmed and then wrapped in single quotes.
										String toText = token.substring(fmInd).trim();
										toText = "'"+toText+"' ";
										token = frmText + toText;
									}
									// Rebuilding uses "-" as the joiner, so the first piece keeps
									// no leading dash, just as in the original.
									if (tag != null)
										tag = tag+"-"+token;
									else
										tag = token;

								}
							}
							// The remote node receives the possibly rewritten command and runs it
							// through its own runcommandinhost branch.
							sendCommandToRemoteHost(remoteHost, tag, outMessage);
						}
						else {
							outMessage.println("ERROR: Invalid Tag : " + tag);
						}

						outMessage.println("DONE");
						actionHandled = true;
					}
				}
				else if (actionName.equals("runcommandinhost"))
				{
					// A limit of 2 keeps every colon after the first inside valueSplit[1].
					String[] valueSplit = actionArgs.split(":", 2);
					String tag = valueSplit[0].trim();
					// Only tags that getCommandFromTag recognises give a command; any other tag
					// gets the Unauthorized line.
					String command = getCommandFromTag(tag);
					if(command != null){
						try{
							if(valueSplit.length > 1){
								// With "-onlycell " anywhere in the arguments, the extra text is
								// appended after a colon instead of a space. Either way, text from
								// the first ';' on is dropped.
								if(actionArgs.contains("-onlycell "))
								{
									command = command+":"+valueSplit[1].split(";")[0].trim();
								}else{
									// For arguments "tfactloratop:-d db1" the command becomes the
									// tfactl path followed by " analyze -comp oratop  -d db1".
									command = command+" "+valueSplit[1].split(";")[0].trim();
								}
							}
							
							Output.printTrace("Trying to execute command : " + command, Integer.valueOf(3));
							Process p = null;
							// A tag containing " tfactlruntool" runs through su, using the tag's
							// second space-separated word as the user. Every other command runs
							// through /bin/sh -c.
							if ( tag.contains(" tfactlruntool")){
								String user =tag.split(" ")[1];
								p = Runtime.getRuntime().exec(new String[]{"su",user,"-c",command});
							}else
								p = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c",command});

							// For commands containing "sslrestart" the output is not read, so the
							// client gets only DONE.
							if (!(command.contains("sslrestart")))
							{
								BufferedReader stdout = new BufferedReader(new InputStreamReader(p.getInputStream()));
								String temp;
								while ((temp=stdout.readLine()) != null){
									outMessage.println(temp);
									Output.printTrace("runcommandinhost Output : "+temp, Integer.valueOf(4));
								}

								stdout.close();
							}
						}
						catch(Exception e)
						{
							Output.print("MessageHandler : Exception in runcommandinhost");
							e.printStackTrace();
						}
					}
					else{
						outMessage.println("ERROR: Unauthorized TFA command : " + tag);
					}
					// DONE is written even when running the command threw, so the client's read
					// loop still ends.
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("parseevents"))
				{
					// tfactl parseevents is run locally, its output goes only to the trace, and
					// the client gets DONE.
					String tfactlCmd = Properties.getInstance().tfaHome + File.separator  + "bin" + File.separator + "tfactl";
					String command = tfactlCmd + " parseevents ";
					Output.printTrace("Trying to execute command : " + command, Integer.valueOf(3));
					try{
						Process p = Runtime.getRuntime().exec(command);
						BufferedReader stdout = new BufferedReader(new InputStreamReader(p.getInputStream()));
						String temp;
						while ((temp=stdout.readLine()) != null){
							Output.printTrace("Parser Output : "+ temp, Integer.valueOf(3));
						}
						Output.printTrace("Successfully updated events in TFA ", Integer.valueOf(3));
					}
					catch(Exception e)
					{
						Output.print("MessageHandler : Exception in parseevents");
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("searchusingtnt")){
					String tfactlCmd = Properties.getInstance().tfaHome + File.separator  + "bin" + File.separator + "tfactl";
					Boolean createconf = true;
					// Without the inventory XML there is nothing to search, so only the two
					// messages and DONE are sent.
					File INVFile = new File(Properties.inventoryXMLFile);
					if(!INVFile.exists())
					{
						outMessage.println("ERROR: Can not run analyze command now as first inventory is not yet finished.");
						outMessage.println("Check status of inventory using tfactl print status command.");
					}
					else {

						// The inventory file's modification time is the stamp used to decide
						// whether the search configuration is stale.
						Long currentUpdated = new Long(INVFile.lastModified());
						Output.printTrace("Checking if we need to create conf file, last mod " + currentUpdated, Integer.valueOf(3));
						//check if the file propfilets.bin is present and up to date, if not rewrite it and run createtntprop
						String filename = Properties.tfaHome + File.separator  + "ext" + File.separator + "tnt" + File.separator + "conf" + File.separator + "propfilets.bin";
						// propfilets.bin holds the stamp from the last createtntprop run, and a
						// matching stamp skips regenerating the configuration.
						if(new File(filename).exists())
						{
							FileInputStream fis = new FileInputStream(filename);
							BufferedReader propfileReader = new BufferedReader(new InputStreamReader(fis));
							String lastupdatedTime = propfileReader.readLine();
							fis.close();
							propfileReader.close();
							// Only the first line is read, as a long.
							Long lastupdated = new Long(Long.parseLong(lastupdatedTime));
							Output.printTrace("last run time " + lastupdated, Integer.valueOf(3));
							if(currentUpdated.equals(lastupdated))
							{
								createconf = false;
							}
						}
						if(createconf)
						{
							// Conf file missing or stale, so write it and run createtntprop.
							BufferedWriter out = new BufferedWriter(new FileWriter(filename));
							// The new stamp is written before createtntprop runs, so the next
							// search skips regeneration even if this run fails.
							out.write((currentUpdated.longValue()) + "");
							out.close();
							// The timezone is wrapped in double quotes inside one command string
							// that Runtime.exec splits on whitespace.
							String command = tfactlCmd + " createtntprop " + Properties.inventoryXMLFile + " \"" + Properties.timezone + "\"";
							Output.printTrace("Trying to execute command : " + command, Integer.valueOf(3));
							try{

								Process p = Runtime.getRuntime().exec(command);
								BufferedReader stdout = new BufferedReader(new InputStreamReader(p.getInputStream()));

								String temp;
								while ((temp=stdout.readLine()) != null){
									Output.printTrace("TNT Configuration" + temp, Integer.valueOf(3));
								}
								Output.printTrace("Successfully updated TNT Configuration in TFA ", Integer.valueOf(3));
							}
							catch(Exception e)
							{
								Output.print("MessageHandler : Exception in searchusingtnt");
							}
						}
						String tntExec = Properties.tfaHome + File.separator  + "ext" + File.separator + "tnt" + File.separator + "bin" + File.separator + "tnt";
						// "~" separates the fields: 0 is -p, 1 a positional value used only when
						// not relative, 2 a positional value, 3 -t, 4 the relative start, 5 -l, 6
						// "1" for -e, and 7 the host list. valueSplit must have at least eight
						// entries.
						String [] valueSplit = actionArgs.split("~");
						ArrayList<String> query = new ArrayList<String>();

						query.add("perl");
						query.add(tntExec);

						String restrictHosts = valueSplit[7].trim();
						// Options are added in a fixed order after "perl" and the tnt script path:
						// -e, -p, -t, and then the relative options.
						if(valueSplit[6].trim().equals("1"))
							query.add("-e");
						if(!valueSplit[0].trim().equals(""))
						{
							query.add("-p");
							query.add(valueSplit[0].trim());
						}

						if(!valueSplit[3].trim().equals(""))
						{
							query.add("-t");
							query.add(valueSplit[3].trim());
						}
						// A non-empty field 4 makes the search relative. If field 5 is also set,
						// it becomes -s with field 4 and -l with field 5; otherwise field 4 goes
						// with -d.
						boolean relative = false;
						if((!valueSplit[4].trim().equals("")))
						{
							relative = true;
							if(!valueSplit[5].trim().equals(""))
							{
								query.add("-s");
								query.add(valueSplit[4].trim());
								query.add("-l");
								query.add(valueSplit[5].trim());
							}
							else
							{
								query.add("-d");
								query.add(valueSplit[4].trim());
							}

						}

						// Field 2 is always passed, while field 1 follows it only for a search
						// that is not relative.
						query.add(valueSplit[2].trim());

						if(!relative)
							query.add(valueSplit[1].trim());

						Host hname = new Host();
						String hostname = hname.getHostname().trim();
						// The local search runs when the host list is empty or contains this
						// hostname as a substring. With "nodeA nodeB", node "nodeA" searches.
						if(restrictHosts.equals("") || (restrictHosts.indexOf(hostname) >= 0))
						{
							String[] queryarray = query.toArray(new String[query.size()]);

							try{
								Process p = Runtime.getRuntime().exec(queryarray);
								BufferedReader stdout = new BufferedReader(new InputStreamReader(p.getInputStream()));

								String temp;

								while((temp=stdout.readLine())!= null)
								{
									outMessage.println(temp);
								}
								stdout.close();              	
							}
							catch(Exception e)
							{
								Output.print("MessageHandler : Exception in searchusingtnt");
							}
						}
						// Only the originating node forwards the search. Peers get the same
						// arguments but see another host, so they search only locally.
						if(host.equals(hostname))
						{
							doSearchInAllNodes(outMessage, actionArgs);
						}
					}
					outMessage.println("DONE");
					actionHandled = true;

				}
				else if (actionName.equals("doziptransfer"))
				{
					Output.printTrace("Sending file: "+actionArgs + " to "+host, Integer.valueOf(3));
					// The arguments are "fileName:remoteIdentifier". The file read is
					// <repository>/<identifier>/<fileName>, and the bytes are streamed with no
					// header.
					String[] actionTokens = actionArgs.split(":");
					String fileName = actionTokens[0];
					String remoteIdentifier = actionTokens[1];
					String repositoryPath = RepositoryManager.getInstance().getDirectory();
					// Both parts are joined as given, so the containment check just below is what
					// keeps the resolved file inside the repository.
					File file = new File(repositoryPath+File.separator+remoteIdentifier+File.separator+fileName);
					Output.printTrace("file path : "+file.getAbsolutePath(), Integer.valueOf(3));
					// Break closes the connection without sending anything.
					if (!isInsideDirectory(file, repositoryPath))
					{
						Output.printTrace("File " + file.getAbsolutePath() + " is not in the repository, not sending to " + host, Integer.valueOf(1));
						break;
					}

					//Send File to Other node
					byte[] bytes = new byte[8192];
					FileInputStream in = new FileInputStream (file);
					int count;
					int total = 0;
					OutputStream out = socket.getOutputStream();

					while ((count = in.read(bytes)) != -1) {
						out.write(bytes, 0, count);
						out.flush ( );
						total = total + count;
					}
					in.close();
					Output.printTrace("Total Written to Socket " + total, Integer.valueOf(3));
					actionHandled = true;
				}
				else if (actionName.equals("dozipdelete"))
				{
					Output.printTrace("Deleting file: "+actionArgs, Integer.valueOf(3));
					// The arguments are "fileName[:remoteIdentifier]". Without an identifier, the
					// path is resolved directly under the repository.
					String[] actionTokens = actionArgs.split(":");
					String fileName = actionTokens[0];
					String remoteIdentifier = null;
					if(actionTokens.length > 1)
						remoteIdentifier = actionTokens[1];

					String repositoryPath = RepositoryManager.getInstance().getDirectory();
					File file = new File(repositoryPath+File.separator+fileName);

					if (remoteIdentifier != null)
						file = new File(repositoryPath+File.separator+remoteIdentifier+File.separator+fileName);
					if (!isInsideDirectory(file, repositoryPath))
					{
						Output.printTrace("File " + file.getAbsolutePath() + " is not in the repository, not deleting it", Integer.valueOf(1));
						break;
					}

					boolean deleted = false;
					// A directory is deleted only when it is empty, so deleting a non-empty
					// directory leaves it in place with deleted false.
					if (file.isDirectory())
					{		
						if (file.listFiles().length == 0)
						{
							deleted = file.delete();
							Output.printTrace("Directory : "+fileName+" deleted "+deleted , Integer.valueOf(3));
						}
					}
					else
					{
						deleted = file.delete();
						Output.printTrace("FileName : "+fileName+" deleted "+deleted , Integer.valueOf(3));
					}
					actionHandled = true;
				}
				else if (actionName.equals("startdiagcollection"))
				{
					boolean invalidParam = false;
					String closedNode = null;
					// The validations below each answer FAILED and end the connection, except the
					// per-option checks, which only set invalidParam.
					if (actionArgs == null)
					{
						Output.printTrace("No Arguments passed for diagcollection ", Integer.valueOf(1));
						outMessage.println("No Arguments passed for diagcollection");
						outMessage.println("FAILED");
						break;
					}
					// " -logid " with spaces on both sides must appear somewhere in the arguments.
					if (!actionArgs.contains(" -logid "))
					{
						Output.printTrace("logid was not passed for diagcollection ", Integer.valueOf(1));
						outMessage.println("logid was not passed for diagcollection");
						outMessage.println("FAILED");
						break;
					}
					// The collection id is the text after the last colon, trimmed.
					String collectionId = actionArgs.substring(actionArgs.lastIndexOf(":") + 1).trim();
					if (collectionId == null)
					{
						Output.printTrace("Attempt to pass null CollectionID to diagcollect", Integer.valueOf(1));
						outMessage.println("Illegal parameter passed to diagcollection : collectionID");
						outMessage.println("FAILED");
						break;
					}
					// Letters, digits and '-' only, so a collection id with spaces, dots or
					// slashes is refused.
					if (!Pattern.matches("^[A-Za-z0-9\\-]+$", collectionId))
					{
						Output.printTrace("Attempt to pass invalid CollectionID to diagcollect as : " + collectionId, Integer.valueOf(1));
						outMessage.println("Illegal parameter passed to diagcollection : collectionID");
						outMessage.println("FAILED");
						break;
					}

					// Validate the values of the options passed to diagcollect
					String[] options = actionArgs.substring(0, actionArgs.lastIndexOf(":")).split("-");
					// Options come from the text before the last colon, split on '-', and each
					// piece is checked by its leading option name. Once invalidParam is set the
					// later checks are skipped, so only the first error is reported.
					for (int i = 0; i < options.length; i++)
					{
						if (!invalidParam && options[i].startsWith("tag "))
						{
							String value = options[i].replaceFirst("tag ", "").trim();
							// Tag values allow letters, digits, '_' and '-'.
							if (!Pattern.matches("^[A-Za-z0-9_\\-]+$", value))
							{
								Output.printTrace("Attempt to pass invalid -tag to diagcollect as : " + value, Integer.valueOf(1));
								outMessage.println("Illegal parameter passed to diagcollection -tag");
								outMessage.println("FAILED");
								invalidParam = true;
							}
						}
						if (!invalidParam && options[i].startsWith("xmlfilters "))
						{
							String value = options[i].replaceFirst("xmlfilters ", "").trim();
							// xmlfilters values allow letters, digits, '_' and '.'.
							if (!Pattern.matches("^[A-Za-z0-9_\\.]+$", value))
							{
								Output.printTrace("Attempt to pass invalid -xmlfilters to diagcollect as : " + value, Integer.valueOf(1));
								outMessage.println("Illegal parameter passed to diagcollection -xmlfilters");
								outMessage.println("FAILED");
								invalidParam = true;
							}
						}
						if (!invalidParam && options[i].startsWith("logid "))
						{
							String value = options[i].replaceFirst("logid ", "").trim();
							// The log id must be all digits.
							if (!Pattern.matches("^[0-9]+$", value))
							{
								Output.printTrace("Attempt to pass invalid -logid to diagcollect as : " + value, Integer.valueOf(1));
								outMessage.println("Illegal parameter passed to diagcollection -logid");
								outMessage.println("FAILED");
								invalidParam = true;
							}
							if (!invalidParam)
							{
								// The collection id is the log id followed by the (masked) requesting host
								String requestHost = host;
								// With masking on, the requester's name is replaced by its mask
								// before the comparison, because the id was built from the masked
								// name.
								if (Global.maskingOn)
									requestHost = StringUtil.getReplacementFor(host);
								// For logid 123 from node1 with masking off, the collection id
								// must be exactly "123node1".
								if (!(value + requestHost).equals(collectionId))
								{
									Output.printTrace("Attempt to pass invalid CollectionID to diagcollect as : " + collectionId, Integer.valueOf(1));
									outMessage.println("Illegal parameter passed to diagcollection : CollectionID");
									outMessage.println("FAILED");
									invalidParam = true;
								}
							}
						}
						if (!invalidParam && options[i].startsWith("z "))
						{
							String value = options[i].replaceFirst("z ", "").trim();
							// -z values allow letters, digits, '_', '.', '-' and '+'.
							if (!Pattern.matches("^[A-Za-z0-9_\\.\\-+]+$", value))
							{
								Output.printTrace("Attempt to pass invalid -z to diagcollect as : " + value, Integer.valueOf(1));
								outMessage.println("Illegal parameter passed to diagcollection -z");
								outMessage.println("FAILED");
								invalidParam = true;
							}
						}
					}
					// Requests containing "-uid" skip the check that the repository is open on the
					// nodes involved.
					if (!invalidParam && !actionArgs.contains("-uid"))
					{
						// Returns the name of a node whose repository is full and closed, or null
						// when none is.
						closedNode = RepositoryManager.checkRepositoryIsOpenInNodes(actionArgs);
						if (closedNode != null)
						{
							Output.print("Repository is full and closed. So cannot execute action.");
							outMessage.println("Repository is full and closed in node!" + closedNode);
							outMessage.println("FAILED");
						}
					}
					// Only a request that passed every check and found no closed repository is
					// queued.
					if (!invalidParam && closedNode == null)
					{
						Action action = new Action(actionName, host, "tfactl", actionArgs);
						List metadataList = new ArrayList();
						Map metadata = new HashMap();
						metadata.put("collectionType", "manual");
						metadataList.add(metadata);
						// The metadata marks the collection as manual, as ziptracesfordates does
						// further down.
						action.setMetadata(metadataList);
						action.store();
						outMessage.println("SUCCESS");
					}
					actionHandled = true;
				}
				else if (actionName.equals("createSimileTimeline"))
				{
					// A SimileJSON is constructed, and SUCCESS is sent regardless of what its
					// constructor did.
					SimileJSON helper = new SimileJSON();
					outMessage.println("SUCCESS");
					actionHandled = true;
				}
				else if(actionName.equals("modifydirectorypermission"))
				{
					// The arguments are "dir:permission[:owner[:1]]". An empty owner becomes null,
					// and "1" in the fourth field applies the change to nested directories.
					String [] valueSplit = actionArgs.trim().split(":"); 
					String dirPath = valueSplit[0].trim();
					String permission = valueSplit[1].trim();
					String owner = null;
					boolean modifyNestedDirs = false;
					if(valueSplit.length > 2)
					{
						owner = valueSplit[2].trim();
						if(owner.equals(""))
						{
							owner = null;
						}
					}

					if(valueSplit.length > 3){
						String recursiveFlag = valueSplit[3].trim();
						if(recursiveFlag.equals("1"))
							modifyNestedDirs = true;
					}
					Output.printTrace("Inside MessageHandler :" + dirPath + " " + permission + " " + owner + " " + modifyNestedDirs, Integer.valueOf(3));

					// The manager's result string is sent as the whole reply, with no DONE after
					// it.
					String result = TFADirectoryManager.modifyDirectoryPermission(dirPath, permission, owner, modifyNestedDirs);
					outMessage.println(result);
					actionHandled = true;
				}
				else if(actionName.equals("adddirectory"))
				{
					// The arguments are the directory path followed by colon-separated options.
					String dirList = actionArgs.trim();
					Output.printTrace("actionArgs for add directory : " + dirList, Integer.valueOf(3));

					String [] valueSplit = dirList.split(":"); 
					String dirPath = valueSplit[0].trim();

					File dir = new File(dirPath);
					// Only an existing directory is considered; otherwise the client gets a
					// failure and the connection closes.
					if(dir.exists() && dir.isDirectory())
					{
						// Comparing the canonical path means a link or a path with ".." is judged
						// by where it resolves.
						String canonDirPath = dir.getCanonicalPath();

						// System directories are not added
						if(canonDirPath.equals(File.separator) ||
								canonDirPath.startsWith(File.separator + "usr") ||
								canonDirPath.startsWith(File.separator + "bin") ||
								canonDirPath.startsWith(File.separator + "boot") ||
								(canonDirPath.startsWith(File.separator + "var") && 
										(!canonDirPath.startsWith(File.separator + "var" + File.separator + "log") &&
												!canonDirPath.startsWith(File.separator + "var" + File.separator + "opt") &&
												!canonDirPath.startsWith(File.separator + "var" + File.separator + "adm") &&
												!canonDirPath.startsWith(File.separator + "var" + File.separator + "opt"+ File.separator + "oracle"))) ||
												(canonDirPath.startsWith(File.separator + "etc") && 
														(!canonDirPath.startsWith(File.separator + "etc" + File.separator + "oracle"))) ||
														canonDirPath.equals(File.separator + "opt") ||
														canonDirPath.startsWith(File.separator + "dev") ||
														canonDirPath.startsWith(File.separator + "lib") ||
														canonDirPath.startsWith(File.separator + "lib64") ||
														canonDirPath.startsWith(File.separator + "media") ||
														canonDirPath.startsWith(File.separator + "misc") ||
														canonDirPath.startsWith(File.separator + "root") ||
														canonDirPath.startsWith(File.separator + "net") ||
														canonDirPath.startsWith(File.separator + "proc") ||
														canonDirPath.startsWith(File.separator + "sbin") ||
														canonDirPath.startsWith(File.separator + "selinux") ||
														canonDirPath.startsWith(File.separator + "srv") ||
														canonDirPath.startsWith(File.separator + "tmp"))
						{
							// The prefix tests are plain string matches, so "/usrdata" is refused
							// like "/usr". /var is allowed only under log, opt and adm, /etc only
							// under oracle, and /opt only below its top level.
							outMessage.println("No directories were added to TFA");
							outMessage.println("FAILED");
							break;
						}

						String db = "";
						String inst = "";
						String optionalComponents = "";
						String dirOwner = "root";
						boolean isPrivate = false;
						String exclusionPolicy = "exclusions";
						boolean collectall = false;
						String output = "";
						String nodeList = "";

						// Parse the options that follow the directory path
						for (int i=1; i < valueSplit.length; i++)
						{
							// Option order decides the collection policy: -collectall sets
							// "collectall" whatever -noexclusions set, and whichever of the two
							// comes later wins the policy string.
							if (valueSplit[i].trim().equals("-private"))
								isPrivate = true;
							else if (valueSplit[i].trim().equals("-noexclusions"))
								exclusionPolicy = "noexclusions";
							else if (valueSplit[i].trim().equals("-collectall")){
								collectall = true;
								exclusionPolicy = "collectall";
							}
							else if (valueSplit[i].trim().startsWith("-node")){
								// "-node n1,n2" keeps the second space-separated word, "n1,n2".
								nodeList = valueSplit[i].trim().split(" ")[1];
								Output.printTrace("nodelist: " + nodeList, Integer.valueOf(3));
							}else if (valueSplit[i].trim().startsWith("-i"))
								inst = valueSplit[i].trim().replaceFirst("-i ", "").trim();
							else if (valueSplit[i].trim().startsWith("-d"))
								db = valueSplit[i].trim().replaceFirst("-d ", "").trim();
							else if (valueSplit[i].trim().startsWith("-r")){
								// "-r a,b%c" is split below.
								optionalComponents = valueSplit[i].trim().replaceFirst("-r ", "").trim();
								Output.printTrace("component:" + optionalComponents, Integer.valueOf(3));
							}else if (valueSplit[i].trim().startsWith("-owner"))
								dirOwner = valueSplit[i].replaceFirst("-owner ", "").trim();
						}
						// Components given as name%sub also record the subcomponent
						List componentList = new ArrayList();
						// For components "a,b%c" this gives componentList [a, b] and
						// subComponentList ["b%c"].
						List subComponentList = new ArrayList();

						if(!optionalComponents.equals(""))
						{
							String[] subComponents = optionalComponents.split(",");
							if(subComponents != null && subComponents.length>0)
							{
								for(String subCom : subComponents){
									if(!subCom.equals(""))
									{
										// A component with '%' adds the whole text as a
										// subcomponent and the part before '%' as the component.
										if(subCom.contains("%")){
											Output.printTrace("contains % " + subCom,Integer.valueOf(1));
											subComponentList.add(subCom);
											String[] subCompName = subCom.split("%");
											if(subCompName !=null && subCompName.length>0){
												componentList.add(subCompName[0]);
											}
										}else{
											componentList.add(subCom.trim());
										}
									}
								}
							}
						}

						// The directory is added here when no node list was given, when it is
						// "local" or "all", or when it contains this hostname as a substring.
						if(("".equals(nodeList)) || ("local".equals(nodeList)) || ("all".equals(nodeList)) || (nodeList.contains(homeHost))){
							Output.printTrace("In Message Handler : isPrivate:" + isPrivate + " owner:" + dirOwner + " collectionPolicy:" + exclusionPolicy+" collectAll: "+collectall, Integer.valueOf(3));
							Output.printTrace("In Message Handler : components:" + componentList + " subcomps:" + subComponentList + " database:" + db  +" instance:"+inst, Integer.valueOf(3));

							output = TFADirectoryManager.addDirectory(dirPath, db, inst, componentList, subComponentList, "", outMessage, isPrivate, dirOwner, exclusionPolicy,collectall);
						}
						
						// Add the directory on the other nodes when a node list was passed
						if(host.equals(homeHost) && !("".equals(nodeList)))
						{
							// The unchanged argument string, with its -node option, goes to the
							// peers. Each peer finds its own name in the list and adds the
							// directory locally, and since the host field is not its own name it
							// sends nothing on.
							addDirectoryInNodes(dirList, outMessage, nodeList);
						}
						// The local result is printed after the peers' output.
						outMessage.println(output);
						actionHandled = true;
					}
					else{
						outMessage.println("FAILED. Directory does not exist.");
						break;
					}
				}
				else if(actionName.equals("checkdbexistance"))
				{
					// Reports whether any configured directory mapping names this database.
					if (checkDbExistance(actionArgs)) {
						outMessage.println("DB EXISTS");
					}
					else
					{
						outMessage.println("DB DOES NOT EXIST");
					}
					outMessage.println("DONE");
				}
				else if (actionName.equals("checkrepositoryisopen"))
				{
					// Reports the local repository state on two lines and keeps the connection
					// open.
					if (RepositoryManager.getInstance().isRepositoryOpen() )
						outMessage.println("Repository is open");
					else {
						outMessage.println("Repository is full and closed");
					}
					outMessage.println("DONE");
				}
				else if(actionName.equals("checktagexists"))
				{
					// The arguments are "tag:nodeList". On the originating node, the
					// space-separated node list is asked; on a peer, the local repository is
					// checked for a directory named after the tag.
					String tag = actionArgs.split(":")[0];
					if (homeHost.equals(host))
					{
						// A request from this node must include the node list after the colon.
						String nodeList = actionArgs.split(":")[1];
						if (nodeList != null)
							checkTagExistsInNodes(outMessage, nodeList, tag);
					}
					else
					{
						// The reply line "Tag already exists in host ..." is the text
						// checkTagExistsInNodes looks for.
						if(new File(RepositoryManager.getInstance().getDirectory() + File.separator + tag).exists())
						{
							Output.printTrace("Tag " + tag + " already exists in host " + homeHost, Integer.valueOf(3));
							outMessage.println("Tag already exists in host " + homeHost);
						}
					}
					outMessage.println("DONE");
					// Closing here ends the reply, because checkTagExistsInNodes reads each peer
					// until end of stream.
					break;
				}
				else if (actionName.equals("checkdirectory"))
				{
					// The directory check is passed to TFADirectoryManager with the requesting
					// host, and the reply is SUCCESS.
					TFADirectoryManager.checkDirectory(host, actionArgs);
					outMessage.println("SUCCESS");
					actionHandled = true;
				}
				else if (actionName.equals("donecheckingdirectory"))
				{
					TFADirectoryManager.doneChecking(host, actionArgs);
					outMessage.println("SUCCESS");
					actionHandled = true;
				}
				else if(actionName.equals("remotediagmonitor"))
				{
					// The arguments are "id:message". Text after a second colon is dropped from
					// the message.
					String [] valueSplit = actionArgs.split(":"); 
					String id = valueSplit[0].trim();
					String message = valueSplit[1].trim();

					try {
						// The queued entry is "id:host:message", for example "7:node2:started" for
						// id 7 from node2.
						Global.remoteCollectionMessages.put(id+":"+host+":"+message);
					}
					catch (InterruptedException e)
					{
					}
					actionHandled = true;
				}
				else if(actionName.equals("isCollectionRunning"))
				{
					String id = actionArgs.split(":")[0].trim();
					boolean isRunning = false;
					Output.printTrace("isCollectionRunning: " + id, Integer.valueOf(3));
					// Prints whatever CollectionManager returns for the id, with no DONE after it.
					outMessage.println(CollectionManager.isCollectionRunning(id));
					actionHandled = true;
				}
				else if (actionName.equals("donebuildingremotezip"))
				{
					// The zip details follow host and action name in the raw message
					String[] zipTokens = serverMessage.split(":");
					// The details are rebuilt from raw tokens 2 to 7, and 8 when present, so the
					// message must have at least eight colon-separated fields.
					String actArgs = zipTokens[2]+":"+zipTokens[3]+":"+zipTokens[4]+":"+zipTokens[5]+":"+zipTokens[6]+":"+zipTokens[7];
					if (zipTokens.length > 8)
						actArgs = zipTokens[2]+":"+zipTokens[3]+":"+zipTokens[4]+":"+zipTokens[5]+":"+zipTokens[6]+":"+zipTokens[7]+":"+zipTokens[8];
					// Stored as an Action for later processing, with no reply written.
					new Action (actionName, host, "tfactl", actArgs).store();
					actionHandled = true;
				}
				else if(actionName.equals("completeddiagcollection"))
				{
					Output.printTrace("Inside completeddiagcollection " + actionArgs, Integer.valueOf(3));
					// The copy runs on its own thread, so SUCCESS is sent before any file has been
					// transferred.
					Thread diagTransferThread = new Thread(new DiagCollectionTransfer(host,actionArgs),"DiagCollectionTransferThread");
					diagTransferThread.start();
					outMessage.println("SUCCESS");
					actionHandled = true;
				}
				else if (actionName.equals("removedirectory"))
				{

					//actionArgs having the string as
					//eg : diag+asmpfile:local  
					//eg : diag+asmpfile:hosta 
					//eg : diag+asmpfile:hosta,hostb 
					//eg : diag+asmpfile:
					//eg : diag+asmpfile
					// -> remove from specified list of nodes

					String dirList = actionArgs.trim();
					String output = "";
					Output.printTrace("In remove directory: " + dirList, Integer.valueOf(3));

					String dirPath = "";
					// The text after the first colon is the node list; without a colon the list is
					// empty.
					String [] valueSplit = dirList.split(":"); 
					dirPath = valueSplit[0];
					Output.printTrace("In remove directory dirPath: " + dirPath, Integer.valueOf(3));
					String nodelist = "";

					if(valueSplit.length > 1)
						nodelist = valueSplit[1];

					Output.printTrace("In remove directory nodelist: " + nodelist, Integer.valueOf(3));
					// An empty or "local" list removes the directory only here.
					if(("".equals(nodelist)) || ("local".equals(nodelist)))
					{
						output = TFADirectoryManager.removeDirectory(dirPath, outMessage, false);
					}
					else{
						// Other lists are acted on only when the request was made on this node. A
						// peer receiving such a list does nothing and sends an empty line.
						if(host.equals(homeHost))
							output = removeDirectoryInNodes(outMessage, dirPath, nodelist);
					}
					// The reply is the manager's result string, or "" when nothing was removed
					// here.
					outMessage.println(output);
					actionHandled = true;
				}
				else if(actionName.equals("removesubdirectories"))
				{
					String dirList = actionArgs.trim();

					Output.printTrace("In remove subdirectory: " + dirList, Integer.valueOf(3));

					String dirPath = "";
					String [] valueSplit = dirList.split(":"); 
					dirPath = valueSplit[0];
					Output.printTrace("In remove subdirectory dirPath: " + dirPath, Integer.valueOf(3));
					String nodelist = "";

					if(valueSplit.length > 1)
						nodelist = valueSplit[1];

					Output.printTrace("In remove subdirectory nodelist: " + nodelist, Integer.valueOf(3));
					// Same node-list rules as removedirectory. The status returned by
					// removeSubDirectoryInNodes is not used, and the reply is always DONE.
					if(("".equals(nodelist)) || ("local".equals(nodelist)))
					{
						TFADirectoryManager.removeSubDirectories(dirPath, outMessage);
					}
					else {
						if(host.equals(homeHost))
							removeSubDirectoryInNodes(outMessage, dirPath, nodelist);
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("settracingon"))
				{
					// Tracing changes only for this process; nothing is written to the config
					// file.
					Global.setTracingOn();
					outMessage.println("SUCCESS");
					actionHandled = true;
				}
				else if (actionName.equals("settracingoff"))
				{
					Global.setTracingOff();
					outMessage.println("SUCCESS");
					actionHandled = true;
				}
				else if (actionName.equals("printbuildversion"))
				{
					// The build id is the first reply line, followed by DONE.
					String buildID = Properties.getTFABuildID();
					outMessage.println(buildID);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("printconfiguredcomputenodes"))
				{
					try{
						//Print Compute Node
						String cellNamesFile = Properties.internalDir + File.separator + "cellnames.txt";
						// The presence of cellnames.txt marks this node as a compute node with
						// cells configured.
						if(new File(cellNamesFile).exists())
						{
							outMessage.println("Compute Node : " + homeHost);
						}
						// Ask the other nodes too when this is the home host
						if(host.equals(homeHost))
							performActionsInRemoteNodes(null, outMessage, "printconfiguredcomputenodes", "DONE", "FAIL");
					}catch(Exception e){
						e.printStackTrace();
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("updateJavaHome")) 
				{
					// The new Java home is the argument text up to the first ';'.
					String javaHome = actionArgs.trim().split(";")[0];
					if(updateJavaHome(javaHome))
						outMessage.println("SUCCESS");
					else
						outMessage.println("FAIL");
					actionHandled = true;
				} 
				else if (actionName.equals("setconfig"))
				{

					String localHost = new Host().getHostname().trim();
					Output.printTrace("flags for setconfig : "+loggedArgs, Integer.valueOf(4));
					// Starts as the whole argument, and is narrowed below when a colon marks a
					// flag.
					String configSetting = actionArgs.trim();
					String flag = null;
					if(actionArgs.contains(":"))
					{
						// With exactly three colon fields the third is the flag and the setting
						// stays whole. "tracelevel=SCAN:4:1" keeps that text, and the flag is "1".
						if(actionArgs.split(":").length == 3)
							flag = actionArgs.split(":")[2].trim();
						else{
							// With two fields, "rtscan=true:1" gives setting "rtscan=true" and
							// flag "1".
							configSetting = actionArgs.split(":")[0].trim();
							flag = actionArgs.split(":")[1].trim();
						}
					}
					// Only a request made on this node with flag "1" is copied to every peer. The
					// peers see a different host field, so they apply the setting without copying
					// it further.
					if(host.equals(localHost) && flag != null && flag.equals("1"))
					{
						Output.printTrace("Setting flag across cluster...", Integer.valueOf(3));
						setConfigInAllNodes(outMessage, configSetting);
					}
					if ( configSetting.startsWith("sslconfig"))
					{
						// sslconfig uses the full colon split of the arguments, and writeSslConfig
						// reads fields 2 to 7 of it.
						String[] sslTokens = actionArgs.trim().split(":");
						writeSslConfig(sslTokens);
						outMessage.println("DONE");
					}
					// The value is the text between the first and second '='; "cookie=a=b" gives
					// the value "a".
					String[] valueSplit = configSetting.trim().split("=");
					if(valueSplit.length > 1)
					{
						String var = valueSplit[0].trim();
						String val = valueSplit[1].trim();

						if(var.equalsIgnoreCase("rtscan")){

							if(val.equalsIgnoreCase("true")){
								// Enabling only sets the flag and queues a startrtscan action, so
								// the scan starts later.
								Global.setRtScanOn(true);

								localHost = new Host().getHostname().trim();
								// Queue an action that starts the real time scan
								new Action ("startrtscan",localHost,"MessageHandler","").store();
							}
							else{
								// Disabling stops the running scanner thread and clears the
								// running flag before the setting is saved.
								Global.setRtScanOn(false);
								Output.printTrace("Waiting for RT scanner thread to complete...", Integer.valueOf(3));
								Global.getRtScanThread().stopRTScanner();
								Global.setRtScanRunning(false);
							}
							// Saved to the config file in both cases, using val exactly as given.
							updateConfigPropertiesFile("rtscan", val);
						}
						else if(var.equalsIgnoreCase("minSpaceForRTScan")){
							// The value must parse as an integer.
							Global.setMinSpaceForRTScan(new Integer(val));
							updateConfigPropertiesFile("minSpaceForRTScan", val);
						}
						else if(var.equalsIgnoreCase("cookie")){
							// The cookie is kept in memory and in the database record keyed by
							// this hostname. It is not written to the config properties file.
							Properties.getInstance().setTFACookie(val);
							Output.printTrace("Updating cookie in bdb......", Integer.valueOf(3));
							updateCookieInBdb();
						}
						else if(var.equals("buildversion")){
							// Matched case-sensitively, unlike the other names, and written to the
							// build version file.
							updateBuildFile(val);
						}
						else if(var.equalsIgnoreCase("minTimeForAutoDiagCollection")){
							Global.setMinTimeForAutoDiagCollection(new Long(val));
							updateConfigPropertiesFile("minTimeForAutoDiagCollection", val);
						}
						else if(var.equalsIgnoreCase("odscan")){
							if(val.equalsIgnoreCase("true")){
								Global.setOdScanOn(true);
							}
							else{
								Global.setOdScanOn(false);
							}
							updateConfigPropertiesFile("odscan", val);
						}
						else if(var.equalsIgnoreCase("firediagcollect")){
							if(val.equalsIgnoreCase("true")){
								Global.setAllowZips(true);
							}
							else{
								Global.setAllowZips(false);
							}
							updateConfigPropertiesFile("firediagcollect", val);
						}
						else if(var.equalsIgnoreCase("internalSearchString")){
							if(val.equalsIgnoreCase("true")){
								Global.setInternalSearchString(true);
							}
							else{
								Global.setInternalSearchString(false);
							}
							updateConfigPropertiesFile("internalSearchString", val);
						}
						else if(var.equalsIgnoreCase("firediagcollectRT")){
							if(val.equalsIgnoreCase("true")){
								Global.setFireZipsInRT(true);
							}
							else{
								Global.setFireZipsInRT(false);
							}
							updateConfigPropertiesFile("firediagcollectRT", val);
						}
						else if(var.equalsIgnoreCase("firediagcollectOD")){
							if(val.equalsIgnoreCase("true")){
								Global.setFireZipsInOD(true);
							}
							else{
								Global.setFireZipsInOD(false);
							}
							updateConfigPropertiesFile("firediagcollectOD", val);
						}
						else if(var.equalsIgnoreCase("publicIp")){
							// publicIp can be changed only outside cluster mode. The port files
							// are deleted and a .initRestartTFA marker is touched, so the new
							// setting takes effect through a restart.
							if (!Properties.tfaClusterMode)
							{
								if(val.equalsIgnoreCase("true")){
									Properties.publicIp = true;
								}
								else{
									Properties.publicIp = false;
								}
								updateConfigPropertiesFile("publicIp", val);
								FileUtils.forceDelete(new File(Properties.portFile));
								FileUtils.forceDelete(new File(Properties.portMappingFile));
								FileUtils.touch(new File(Properties.internalDir + File.separator + ".initRestartTFA"));
							}
							else
							{
								// In cluster mode the setting is refused, but DONE still follows
								// below.
								outMessage.println("Failed to update publicIp as TFA is running in Cluster Mode");
								outMessage.println("FAILED");
							}
						}
						else if(var.equalsIgnoreCase("autoPurge")){
							if(val.equalsIgnoreCase("true")){
								Global.setAutoPurge(true);
							}
							else{
								Global.setAutoPurge(false);
							}
							updateConfigPropertiesFile("autoPurge", val);
						}
						else if(var.equalsIgnoreCase("minFileAgeToPurge")){
							Global.setMinFileAgeToPurge(new Integer(val));
							updateConfigPropertiesFile("minFileAgeToPurge", val);
						}
						else if(var.equalsIgnoreCase("trimfiles")){
							if(val.equalsIgnoreCase("true")){
								Global.setTrimmingOn(true);
							}
							else{
								Global.setTrimmingOn(false);
							}
							updateConfigPropertiesFile("trimfiles", val);
						}
						else if(var.equalsIgnoreCase("secureadd")){
							// secureadd changes only the in-memory flag and is not written to the
							// config file.
							if(val.equalsIgnoreCase("true")){
								Global.setSecureAddOn(true);
							}
							else{
								Global.setSecureAddOn(false);
							}						
						}
						else if( var.equalsIgnoreCase("tracelevel")){
							// The value is "COMPONENT:level", for example "SCAN:4".
							String comp = val.split(":")[0].trim();
							String tLevel = val.split(":")[1].trim();
							int level = (new Integer(tLevel)).intValue();

							if( comp.equalsIgnoreCase("INVENTORY")){
								Global.setInventorytraceLevel(level);
								updateConfigPropertiesFile("inventorytraceLevel", tLevel);
							}
							else if (comp.equalsIgnoreCase("SCAN")){
								Global.setScantraceLevel(level);
								updateConfigPropertiesFile("scantraceLevel",tLevel);
							}
							else if (comp.equalsIgnoreCase("COLLECT")){
								Global.setCollectiontraceLevel(level);
								updateConfigPropertiesFile("collectiontraceLevel",tLevel);
							}
							else if (comp.equalsIgnoreCase("OTHER")){

								// Handled with traceLevel property
								Global.setOthertraceLevel(level);
								// OTHER also sets the general trace level, and both property keys
								// are saved.
								Global.setTraceLevel(level);
								updateConfigPropertiesFile("othertraceLevel", tLevel);
								updateConfigPropertiesFile("traceLevel", tLevel);
							}
						}
						else if(var.equalsIgnoreCase("trimsize")){
							Global.setTrimsize(new Long(val));
							updateConfigPropertiesFile("trimsize", val);
						}
						else if(var.equalsIgnoreCase("fileCountInventorySwitch")){
							Global.setFileCountInventorySwitch(new Long(val));
							updateConfigPropertiesFile("fileCountInventorySwitch", val);
						}
						else if(var.equalsIgnoreCase("inventoryThreadPoolSize")){
							Global.setThreadPoolSizeForInventory(new Integer(val));
							// Offline mode saves under a separate key, so online and offline pool
							// sizes are kept apart.
							if(Global.offlineMode)
								updateConfigPropertiesFile("inventoryThreadPoolSizeOffline", val);
							else
								updateConfigPropertiesFile("inventoryThreadPoolSize", val);
						}else if(var.equalsIgnoreCase("collectAllDirsByFile")){
							if(val.equalsIgnoreCase("true")){
								Global.setCollectAllDirsByFile(true);
							}
							else{
								Global.setCollectAllDirsByFile(false);
							}
							updateConfigPropertiesFile("collectAllDirsByFile", val);
						}
						else if(var.equalsIgnoreCase("autopatchingenabled")){

							// Auto-patching is changed through Properties and is not written to
							// the config file here.
							if(val.equalsIgnoreCase("true")){
								Properties.setAutoPatchingEnabled(true);
							}
							else{
								Properties.setAutoPatchingEnabled(false);
							}
						}
						else if(var.equalsIgnoreCase("walletpassword")){
							// The password is kept in memory and in the wallet database record for
							// this host.
							Properties.getInstance().setWalletPassword(val);
							Output.printTrace("Updating wallet password in bdb......", Integer.valueOf(3));
							updateWalletPasswordInBdb();
						}
						else{
							// An unrecognised name is only traced, and the client still gets DONE.
							Output.printTrace("Unknown option : " + var, Integer.valueOf(3));
						}
						// DONE is sent only when the setting contained '=', so a bare name gets no
						// reply here.
						outMessage.println("DONE");
						actionHandled = true;
					}
				}
				else if(actionName.equals("checktfaaccess"))
				{
					// Only the first colon field, the user, is checked.
					String currentUser = actionArgs.split(":")[0].trim();

					boolean existence = TFAAccessManager.checkUserAccess(currentUser);
					if (existence)
						outMessage.println("SUCCESS");
					else {
						outMessage.println("FAILED");
					}
					actionHandled = true;
				}
				else if(actionName.equals("checkaccessonremote"))
				{
					String[] options = actionArgs.split(":");
					String currentUser = options[0].trim();
					String option = options[1].trim();
					// The arguments are "user:option", and the access manager may write its own
					// lines before SUCCESS or FAILED.
					boolean existence = TFAAccessManager.checkUserAccessOnRemote(currentUser,option,outMessage);
					if (existence)
						outMessage.println("SUCCESS");
					else {
						outMessage.println("FAILED");
					}
					actionHandled = true;
				}
				else if(actionName.equals("checkuseraccess"))
				{
					String currentUser = actionArgs.split(":")[0].trim();

					boolean existence = TFAAccessManager.checkUserAccess(currentUser);
					if (existence)
					{
						outMessage.println("ACCESS GRANTED");
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("defaultusers"))
				{
					// A scope argument of "-c" on the originating node sends the same request to
					// every peer.
					if (TFAAccessManager.addDefaultTFAUsers())
					{
						outMessage.println("SUCCESS");

						if ( (actionArgs.trim().equalsIgnoreCase("-c")) && host.equals(homeHost))
							TFAAccessManager.performActionsInRemoteNodes(actionArgs, outMessage, "defaultusers", "SUCCESS","FAIL");
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("createuserkey"))
				{
					try{
					TFAAccessManager.createKeysForUser();
					outMessage.println("SUCCESS");
					}catch(Exception e)
					{
						e.printStackTrace();
						outMessage.println("FAIL");
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("listtfausers"))
				{
					TFAAccessManager.listTFAUsers(outMessage);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("addtfauser"))
				{
					// The arguments are "scope:user:field:admin", for example "-c:user1:x:true";
					// any third field containing "true" makes the user an admin.
					String[] userDetails = actionArgs.split(":");
					boolean isAdmin = false;

					if(userDetails[3].contains("true"))
						isAdmin = true;

					if (TFAAccessManager.addTFAUser(userDetails[1], userDetails[2], isAdmin))
					{
						outMessage.println("ADDED");
						if((userDetails[0].trim().equalsIgnoreCase("-c")) && host.equals(homeHost))
						{
							// The whole argument string is forwarded, and peers see a different
							// host field, so they add the user only locally.
							TFAAccessManager.performActionsInRemoteNodes(actionArgs, outMessage, "addtfauser", "ADDED", "FAIL");
						}
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("unblocktfauser"))
				{
					String[] userDetails = actionArgs.split(":");

					// The second field is the user; "-c" in the first field from the originating
					// node repeats the action on peers.
					if(TFAAccessManager.unblockTFAUser(userDetails[1]))
					{
						outMessage.println("UNBLOCKED");
						if((userDetails[0].trim().equalsIgnoreCase("-c")) && host.equals(homeHost))
						{
							TFAAccessManager.performActionsInRemoteNodes(actionArgs, outMessage, "unblocktfauser", "UNBLOCKED", "FAIL");
						}
					}
					outMessage.println("DONE");
					actionHandled = true;

				}
				else if(actionName.equals("blocktfauser"))
				{
					String[] userDetails = actionArgs.split(":");

					// Same argument layout and forwarding as unblocktfauser.
					if(TFAAccessManager.blockTFAUser(userDetails[1]))
					{
						outMessage.println("BLOCKED");

						if((userDetails[0].trim().equalsIgnoreCase("-c")) && host.equals(homeHost))
						{
							TFAAccessManager.performActionsInRemoteNodes(actionArgs, outMessage, "blocktfauser", "BLOCKED", "FAIL");
						}
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("removetfauser"))
				{
					String[] userDetails = actionArgs.split(":");
					// A removed user's key files are deleted as well, before peers are asked.
					if (TFAAccessManager.removeTFAUser(userDetails[1]))
					{
						outMessage.println("REMOVED");
						removeKeysForUser(userDetails[1]);
						if((userDetails[0].trim().equalsIgnoreCase("-c")) && host.equals(homeHost))
						{
							TFAAccessManager.performActionsInRemoteNodes(actionArgs, outMessage, "removetfauser", "REMOVED", "FAIL");
						}
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("removeallusers"))
				{
					// The argument is the scope alone, "-c" for the whole cluster.
					if(TFAAccessManager.removeAllTFAUsers())
					{
						outMessage.println("REMOVED");
						if ((actionArgs.trim().equalsIgnoreCase("-c")) && host.equals(homeHost))
							TFAAccessManager.performActionsInRemoteNodes(actionArgs, outMessage, "removeallusers", "REMOVED", "FAIL");
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("resettfausers"))
				{
					// Same scope rule as removeallusers.
					if(TFAAccessManager.resetTFAUsers())
					{
						outMessage.println("RESET");
						if ((actionArgs.trim().equalsIgnoreCase("-c")) && host.equals(homeHost))
							TFAAccessManager.performActionsInRemoteNodes(actionArgs, outMessage, "resettfausers", "RESET", "FAIL");
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("updateMaxLogSize"))
				{
					String[] logdetails = actionArgs.split(":");
					// Megabytes are turned into bytes in long arithmetic, so 10 becomes 10485760.
					long maxSizeBytes = (long) Integer.parseInt(logdetails[0])*1024*1024;

					long currMaxSizeMb = 0;
					// The in-memory size changes before the log manager is asked, whatever the
					// update reports.
					Global.setMaxLogSize(maxSizeBytes);
					if (TFALogManager.updateTFALogSize(maxSizeBytes))
					{
						outMessage.println("UPDATED");
						// The second field must be present, since "-c" there sends the update to
						// peers.
						if((logdetails[1].trim().equalsIgnoreCase("-c")) && host.equals(homeHost))
							TFALogManager.performActionsInRemoteNodes(actionArgs, outMessage, "updateMaxLogSize", "UPDATED", "FAIL");
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("updateMaxLogCount"))
				{
					String[] logdetails = actionArgs.split(":");

					// The count is set in Global first, then passed to the log manager.
					int maxLogCount = Integer.parseInt(logdetails[0]);
					int prevMaxLogCount = 0;
					Global.setMaxLogCount(maxLogCount);
					if (TFALogManager.updateTFALogCount(maxLogCount))
					{
						outMessage.println("UPDATED");
						if((logdetails[1].trim().equalsIgnoreCase("-c")) && host.equals(homeHost))
							TFALogManager.performActionsInRemoteNodes(actionArgs, outMessage, "updateMaxLogCount", "UPDATED", "FAIL");
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("updateMaxCoreFileSize"))
				{
					String[] coreDetails = actionArgs.split(":");
					// The size is applied and saved before the scope field is read, which must
					// exist.
					Global.setMaxCoreFileSize(Integer.parseInt(coreDetails[0]));
					updateConfigPropertiesFile("maxCoreFileSize", coreDetails[0].trim());
					outMessage.println("UPDATED");

					if((coreDetails[1].trim().equalsIgnoreCase("-c")) && host.equals(homeHost))
						performActionsInRemoteNodes(actionArgs, outMessage, "updateMaxCoreFileSize", "UPDATED", "FAIL");
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("updateMaxCoreCollectionSize"))
				{
					String[] coreDetails = actionArgs.split(":");
					// Same layout as updateMaxCoreFileSize: "size:scope".
					Global.setMaxCoreCollectionSize(Integer.parseInt(coreDetails[0]));
					updateConfigPropertiesFile("maxCoreCollectionSize", coreDetails[0].trim());
					outMessage.println("UPDATED");
					if((coreDetails[1].trim().equalsIgnoreCase("-c")) && host.equals(homeHost))
						performActionsInRemoteNodes(actionArgs, outMessage, "updateMaxCoreCollectionSize", "UPDATED", "FAIL");
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("changerepositorysize") || actionName.equals("changerepositorydir"))
				{
					boolean valid = false;
					// Only the first space-separated word is validated, and the whole argument is
					// queued.
					String[] options = actionArgs.split(" ");
					String newValue = options[0];
					// "CURRENT" passes without checks.
					if (options[0].equalsIgnoreCase("CURRENT"))
						valid = true;
					// Next, known repository locations are accepted.
					if (!valid)
						valid = checkForValidity(newValue);
					// Finally, any existing empty directory is accepted.
					if (!valid)
						valid = isDirectoryEmpty(newValue);
					if (valid)
					{
						// A valid request is queued as an Action, and the repository change
						// happens when that action is processed.
						new Action (actionName, host, "tfactl", actionArgs).store();
						outMessage.println("SUCCESS");
					}
					else
					{
						outMessage.println("FAILED");
					}
					actionHandled = true;
				}
				else if (actionName.equals("hostsync"))
				{
					Output.printTrace("Inside hostsync for : "+actionArgs, Integer.valueOf(3));
					// The argument is the host to add, with fixed strings for the other three
					// parameters.
					TFAHostManager.addHostOnly(actionArgs, "blah", "blah", "/blah");
					outMessage.println("SUCCESS");
					actionHandled = true;
				}
				// Prints NULL if no ExaDom0 host is registered
				else if (actionName.equals("printExaDom0"))
				{
					Output.printTrace("Inside printExaDom0 for : "+actionArgs, Integer.valueOf(3));
					String closeTag = "NULL";
					// The value is the first non-blank line of exadom0host.txt, or null when the
					// file is missing, blank or unreadable.
					String registeredExaDom0 = ExaDom0RegistryManager.getRegisteredExaDom0Host();
					if(registeredExaDom0 == null)
					{
						outMessage.println(closeTag);
					}
					else
					{
						outMessage.println(registeredExaDom0);
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("adddom0ip"))
				{
					Output.printTrace("Inside adddom0ip for : "+actionArgs, Integer.valueOf(3));
					// The manager's result string is sent back as the reply.
					String output = Dom0PrivateNetwork.addIP(actionArgs);
					if(output.equals("SUCCESS"))
					{
						// The flag tells ODAChecker that the IP list changed.
						ODAChecker.isDomIPUpdated = true;
					}
					outMessage.println(output);
					actionHandled = true;
				}
				else if (actionName.equals("removedom0ip"))
				{
					Output.printTrace("Inside removedom0ip for : "+actionArgs, Integer.valueOf(3));
					String output = Dom0PrivateNetwork.removeIP(actionArgs);
					if(output.equals("SUCCESS"))
					{
						ODAChecker.isDomIPUpdated = true;
					}
					outMessage.println(output);
					actionHandled = true;
				}
				else if (actionName.equals("registerExaDom0"))
				{
					Output.printTrace("Inside registerExaDom0 for : "+actionArgs, Integer.valueOf(3));
					// The host field of the message is registered, not the arguments, and it
					// replaces any earlier registration.
					ExaDom0RegistryManager.addReplaceExaDom0Host(host);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("ziptracesfordates"))
				{
					Output.printTrace("We got into ziptracesfordates", Integer.valueOf(3));

					// Queued with the same manual metadata as startdiagcollection.
					Action action = new Action(actionName, host, "tfactl", actionArgs);
					List metadataList = new ArrayList();
					Map metadata = new HashMap();
					metadata.put("collectionType", "manual");
					metadataList.add(metadata);
					action.setMetadata(metadataList);
					action.store();

					outMessage.println("SUCCESS");
					actionHandled = true;
				}
				else if (actionName.equals("addhost"))
				{
					Output.printTrace("actionArgs in addhost: " + actionArgs, Integer.valueOf(3));

					String newHost = actionArgs;
					
					// The arguments are either a bare host or "host:cli:port".
					if(actionArgs.contains(":"))
					{
						newHost = actionArgs.split(":")[0].trim();
						String cli = actionArgs.split(":")[1].trim();
						String remotePort = actionArgs.split(":")[2].trim();

						Output.printTrace("nodeName : " + newHost + " remoteport : " + remotePort + " is_commandline : " + cli, Integer.valueOf(3));

						// Port -1 means the port must be discovered, which happens only for a host
						// not yet in the port mapping. A known host keeps its mapping.
						if(remotePort.equals("-1") && !Global.getPortMapping().containsKey(newHost))
						{

							String port = SocketManager.getTFAPort(newHost);

							if(port != null)
							{
								Output.printTrace("Port on which TFA is listening in node " + newHost + " : " + port, Integer.valueOf(3));

								Map portMapping = Global.getPortMapping();
								// The discovered port is stored in the shared map and also
								// persisted to the port mapping file.
								portMapping.put(newHost, new Integer(port).intValue());
								Properties.getInstance().writePortMappingToFile(portMapping);
								
								Output.printTrace("After determining remotePort, portMapping in Global : " + Global.getPortMapping(), Integer.valueOf(3));
							}
							else
							{
								Output.printTrace("Could not determine the port on which TFA is running on node " + newHost , Integer.valueOf(3));
								outMessage.println("FAILED - Could not determine TFA port");
								break;
							}
						}else if(!remotePort.equals("-1")){
							Output.printTrace("Port on which TFA is listening in node " + newHost + " : " + remotePort, Integer.valueOf(3));

							Map portMapping = Global.getPortMapping();
							// An explicit port replaces any mapping for the host.
							portMapping.put(newHost, new Integer(remotePort).intValue());
							Properties.getInstance().writePortMappingToFile(portMapping);
							Output.printTrace("portMapping in Global : " + Global.getPortMapping(), Integer.valueOf(3));
						}
					}
					// The host is added even when no port was resolved for a bare host argument.
					String result = TFAHostManager.addHost(newHost, "blah", "blah", "/blah");


					outMessage.println(result);
					actionHandled = true;
				}
				else if (actionName.equals("removehost"))
				{

					// The mapping entry is dropped only when the removal result starts with
					// SUCCESS.
					String result = TFAHostManager.removeHost(actionArgs, host);
					Map portMapping = Global.getPortMapping();
					if (result.startsWith("SUCCESS"))
						portMapping.remove(actionArgs.trim());
					Output.printTrace("updating port mapping after removal of " +actionArgs, Integer.valueOf(3));
					Output.printTrace("port mapping after removal" + portMapping, Integer.valueOf(3));
					// The map is stored back and written to file on every request, changed or not.
					Global.setPortMapping(portMapping);
					Properties.getInstance().writePortMappingToFile(portMapping);

					outMessage.println(result);
					actionHandled = true;
				}
				else  if (actionName.equals("updatehost"))
				{
					String result = TFAHostManager.updateHost();
					outMessage.println(result);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("sendselfuninstalltohost"))
				{
					// Every peer is asked to delete this host from its list before DONE is sent.
					sendSelfUninstallToHosts(outMessage);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("deletehostfromnode"))
				{
					// Reached when a peer runs sendSelfUninstallToHosts; the argument is that
					// peer's own name.
					String hostToDelete = actionArgs.trim();
					Output.printTrace("Received request to delete "+hostToDelete +" from node" , Integer.valueOf(3));

					EntityStore store = DbManager.getInstance().getEntityStore();
					TFAHostDA accessor = new TFAHostDA(store);
					// The delete result is ignored, so DONE is sent whether or not a record
					// existed.
					if(accessor.pIdx.delete(hostToDelete)) {}

					outMessage.println("DONE");
					actionHandled = true;

				}
				else if (actionName.equals("gethashkey"))
				{
					GPNPProfileXMLReader profileReader = GPNPProfileXMLReader.getInstance(); 
					// The hash key comes from the GPnP profile reader, and the reply is followed
					// by DONE.
					String res = profileReader.getHashKey();
					outMessage.println(res);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("addcluster"))
				{
					// Nothing is changed; the reply is SUCCESS.
					outMessage.println("SUCCESS");
					actionHandled = true;
				}
				else if (actionName.equals("showactionmonitor"))
				{
					// A null filter asks Action.printAll for every action.
					Action.printAll(outMessage, null);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("getLogDirectory"))
				{
					// The trailing "!" marks the end of the value for the client.
					outMessage.println(Properties.getInstance().logDir.trim() + "!");
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("getInventoryLocation"))
				{
					// The argument names the node whose inventory location is wanted.
					String thishost = actionArgs.trim();

					// A request naming this node is answered from Properties, with a trailing "!".
					if(homeHost.equals(thishost))
					{
						outMessage.println(Properties.getInstance().inventoryDir.trim() + "!");
					}
					else{
						// Any other name is asked for directly. That node sees its own name in the
						// argument and answers locally.
						dumpRemoteInventoryLocation(outMessage, thishost);
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printrepository"))
				{
					String targetHost = "";

					// Without arguments the local repository is printed. With a target host, only
					// that host is asked.
					if ( actionArgs == null ){
						RepositoryManager.getInstance().printRepository(outMessage);
					}
					else{
						targetHost = actionArgs.trim();
					}

					// A peer receiving the relayed request has a different host field, so it
					// prints only its own repository.
					if(host.equals(homeHost))
					{
						dumpRepositoryInAllNodes(outMessage, targetHost);
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printlocationofrepository"))
				{
					// Only the directory path and DONE are sent.
					outMessage.println( RepositoryManager.getInstance().getDirectory());
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("getRepositoryLocation"))
				{
					// Same local-or-ask flow as getInventoryLocation, but for the repository
					// directory.
					String thishost = actionArgs.trim();

					if(homeHost.equals(thishost))
					{
						outMessage.println(RepositoryManager.getInstance().getDirectory() + "!");
					}
					else
					{
						dumpRemoteRepositoryLocation(outMessage, thishost);
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("getReplacedHostName"))
				{
					// Returns the mask StringUtil uses for the given name, with the "!" end
					// marker.
					String newHost = StringUtil.getReplacementFor(actionArgs.trim());
					outMessage.println(newHost + "!");
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("printmaxsizeofrepository"))
				{
					// The maximum repository size in MB, followed by DONE.
					outMessage.println(RepositoryManager.getInstance().getMaxSizeMegabytes() );
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printactions"))
				{
					// The optional argument filters the actions, and it is passed unchanged to
					// peers.
					Action.printAll(outMessage, actionArgs);
					if(host.equals(homeHost))
					{
						dumpActionsInAllNodes(outMessage, actionArgs);
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printOngoingCollections"))
				{
					// Local ongoing collections first, then those of peers when the request was
					// made on this node.
					Action.getOngoingCollections(outMessage);
					if(host.equals(homeHost))
					{
						dumpOngoingCollectionsInAllNodes(outMessage);
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("printcookie"))
				{
					String hostname = new Host().getHostname().trim();
					// Reads the cookie record keyed by this hostname. compareCookies on another
					// node takes the last line before DONE as the cookie.
					TFACookieDA accessor = new TFACookieDA();
					TFACookie entry = accessor.pIdx.get(hostname);
					if(entry != null){
						outMessage.println(entry.getCookie());
					}
					else{
						outMessage.println("null");
					}

					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("printtfahome"))
				{
					// Prints an empty line when the TFA home is not set.
					String tfaHome = Properties.tfaHome ;
					Output.printTrace("Inside print printtfahome "+ tfaHome, Integer.valueOf(3));
					if(tfaHome != null){
						outMessage.println(tfaHome);
					}
					else{
						outMessage.println("");
					}

					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("printwalletpassword"))
				{
					String hostname = new Host().getHostname().trim();
					// The stored wallet password for this hostname, or the text "null".
					TFAWalletDA accessor = new TFAWalletDA();
					TFAWallet entry = accessor.pIdx.get(hostname);
					if(entry != null){
						outMessage.println(entry.getWalletPass());
					}
					else{
						outMessage.println("null");
					}

					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printcollections"))
				{
					// The manager writes some lines itself and returns more text, which is printed
					// after them.
					String printOutput = CollectionManager.printCollections(outMessage);
					outMessage.println(printOutput);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("stopcollection"))
				{
					// The result is printed with no DONE after it.
					String printOutput = CollectionManager.stopCollection(actionArgs.trim(), outMessage);
					outMessage.println(printOutput);
					actionHandled = true;
				}
				else if (actionName.equals("printhosts"))
				{
					Output.printTrace("Print Hosts Requested", Integer.valueOf(3));
					// Every stored host is listed, followed by DONE.
					TFAHost.printAll(outMessage);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("getsubcompvalues"))
				{
					Output.printTrace("getsubcompvalues: " + actionArgs, Integer.valueOf(1));
					// print adds no line break, so the returned text must end with one for DONE to
					// land on its own line.
					outMessage.print(ComponentEntityManager.getSubCompValues(actionArgs.trim()));
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printdom0ip"))
				{
					Output.printTrace("Print Dom0IP Requested", Integer.valueOf(3));
					// The Dom0 private network IP list is printed, followed by DONE.
					Dom0PrivateNetwork.printAll(outMessage);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printprotocols"))
				{
					Output.printTrace("Print Protocols Requested", Integer.valueOf(3));
					// Each line ends with "!" and this hostname, so merged output from several
					// nodes shows where each line came from.
					outMessage.println("Available : "+ Global.availableProtocols + "!" + homeHost);
					outMessage.println("Restricted : "+ Global.restrictedProtocols + "!" + homeHost);
					if(host.equals(homeHost))
					{
						// performActionsInRemoteNodes relays the protocol lines peers send for
						// this command.
						performActionsInRemoteNodes(null, outMessage, "printprotocols", "SUCCESS", "FAIL");
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("restrictprotocol"))
				{
					Output.printTrace("Restrict Protocol Requested: "+actionArgs, Integer.valueOf(3));
					// The arguments are "protocol:force"; force "0" refuses to restrict the last
					// available protocol.
					String [] options = actionArgs.trim().split(":");
					String protocol = options[0];
					String force = options[1];
					String remoteStatus = "SUCCESS";

					if(host.equals(homeHost))
					{
						// Peers are changed first. The loop in performActionsInRemoteNodes stops
						// at the first peer that answers FAILED, and the local change is then
						// skipped.
						remoteStatus = performActionsInRemoteNodes(actionArgs.trim(), outMessage, "restrictprotocol", "SUCCESS", "FAILED");
					}
					Output.printTrace("Restrict Protocol remote status: "+remoteStatus, Integer.valueOf(3));
					boolean validate = false;
					// SUCCESS is the starting value when nothing is asked, so a peer-originated
					// request goes straight to the local checks.
					if (remoteStatus.equals("SUCCESS") || remoteStatus.equals("DONE"))
					{
						if (Global.availableProtocols.contains(protocol))
						{
							// When the protocol is the only one still available, it is removed
							// only with a force value other than "0".
							if(Global.availableProtocols.size() ==1 )
							{
								if(force.equals("0"))
								{
									outMessage.println("FAILED Restricting " + protocol + " will leave no supported enabled protocol to run TFA in "+ homeHost+
										". You will need a newer java version to support other protocols. Please set new java home using tfactl set java_home=<jre dir>");
								}else{
									validate = true;
									Output.printTrace("Restricting enabled protocol "+ protocol + " forcibly. This will leave no supported enabled protocol to run TFA in "+ homeHost, Integer.valueOf(1));
								}
							}
							else{
								validate = true;
							}
						}
						else if(Global.restrictedProtocols.contains(protocol))
						{
							outMessage.println("Protocol "+ protocol + " already restricted in "+ homeHost);
						}
						else {
							outMessage.println("Protocol "+ protocol + " not supported in "+ homeHost);
						}	
					}else{
						outMessage.println(remoteStatus);
					}
					// The change is applied in memory and then saved, so it lasts past a restart.
					if(validate)
					{
						Global.availableProtocols.remove(protocol);
						Global.restrictedProtocols.add(protocol);
						// Builds a comma list and drops the trailing comma, so the set {A, B} is
						// saved as "A,B".
						String protocols = "";
						for (String restricted : Global.restrictedProtocols)
						{
							protocols = protocols + restricted+",";
						}
						updateConfigPropertiesFile("restrictedProtocols", protocols.substring(0,(protocols.length() - 1)));
						outMessage.println("SUCCESS");
					}

					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printevents"))
				{
					// Without -since the window is one day.
					long timeInSeconds = 86400L; // 1 day
					String cellName = null;
					// The arguments are space-separated, so each option and its value are separate
					// words.
					String[] args = actionArgs.trim().split(" ");
					String sincetime = null;
					List cellNames = new ArrayList();

					for(int i=0;i<args.length;i++)
					{
						String arg = args[i].trim();
						if (arg.equalsIgnoreCase("-since"))
						{
							// The word after -since must exist.
							sincetime = args[i+1];
							String timeInFormat = null;

							if(sincetime.endsWith("h")){
								timeInFormat = sincetime.substring(0,sincetime.indexOf("h"));
								if(timeInFormat != null){
									int timeInHours = (new Integer(timeInFormat)).intValue();
									// "2h" gives 7200 seconds. The product is computed as int
									// before widening to long.
									timeInSeconds = timeInHours *60*60;
									Output.printTrace("timeInHours " + timeInHours + " diffInSecs " + timeInSeconds, Integer.valueOf(3));
								}
							}else if(sincetime.endsWith("d")){
								timeInFormat = sincetime.substring(0,sincetime.indexOf("d"));
								if(timeInFormat != null){
									int timeInDays = (new Integer(timeInFormat)).intValue();
									// "3d" gives 259200 seconds. A suffix other than h or d keeps
									// the one-day default.
									timeInSeconds = timeInDays * 24 *60*60;
									Output.printTrace("timeInDays " + timeInDays + " diffInSecs " + timeInSeconds, Integer.valueOf(3));
								}
							}
						}

						if (arg.equalsIgnoreCase("-cell"))
						{
							cellName = args[i+1];
							// "all" reads one cell name per line from cellnames.txt under the TFA
							// home's internal directory.
							if(cellName.equalsIgnoreCase("all")){
								String cellNamesFile = Properties.tfaHome + File.separator + "internal" + File.separator + "cellnames.txt";
								if(new File(cellNamesFile).exists())
								{
									try{

										BufferedReader br = new BufferedReader(new FileReader(cellNamesFile));
										String cell = null;

										while((cell = br.readLine()) != null)
										{
											cellNames.add(cell.trim());
										}

										br.close();

									}catch(FileNotFoundException fe){
										Output.print("MessageHandler : FileNotFoundException encountered in printevents");
									}catch(IOException ie){
										Output.print("MessageHandler : IOException encountered in printevents");
									}

								}
							}else{
								// Any other value is a comma list of cell names.
								String[] cells = cellName.split(",");
								if (cells != null){
									for (String cellNm : cells)
									{
										cellNames.add(cellNm.trim());
									}
								}
							}
						}
					}
					// Local events in the window are printed first. Database parameters are
					// printed without a time window.
					InstanceStartup.printEvents(outMessage, timeInSeconds);
					InstanceShutdown.printEvents(outMessage, timeInSeconds);
					DatabaseParameter.printEvents(outMessage);
					DatabaseGeneralError.printEvents(outMessage, timeInSeconds);
					AlertClusterEviction.printEvents(outMessage, timeInSeconds);
					AlertClusterReconfiguration.printEvents(outMessage, timeInSeconds);
					Generic.printEvents(outMessage, timeInSeconds);
					AdrIncident.printEvents(outMessage, timeInSeconds);
					// Cell XML events are printed only when at least one cell name was collected.
					if(cellNames.size() > 0){
						InstanceStartup.printXMLEvents(outMessage, timeInSeconds, cellNames);
						InstanceShutdown.printXMLEvents(outMessage, timeInSeconds, cellNames);
						DatabaseParameter.printXMLEvents(outMessage, cellNames);
						DatabaseGeneralError.printXMLEvents(outMessage, timeInSeconds, cellNames);
						AlertClusterEviction.printXMLEvents(outMessage, timeInSeconds, cellNames);
						AlertClusterReconfiguration.printXMLEvents(outMessage, timeInSeconds, cellNames);
						Generic.printXMLEvents(outMessage, timeInSeconds, cellNames);
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printstartups"))
				{
					Output.printTrace("Print Startups Requested", Integer.valueOf(3));
					InstanceStartup.printAll(outMessage);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printshutdowns"))
				{
					Output.printTrace("Print Shutdowns Requested", Integer.valueOf(3));
					InstanceShutdown.printAll(outMessage);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printparameters"))
				{
					Output.printTrace("Print Parameters Requested", Integer.valueOf(3));
					DatabaseParameter.printAll(outMessage);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printerrors"))
				{
					Output.printTrace("Print Errors Requested", Integer.valueOf(3));
					DatabaseGeneralError.printAll(outMessage);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printclustereviction"))
				{
					Output.printTrace("Print Cluster Evictions Requested", Integer.valueOf(3));
					AlertClusterEviction.printAll(outMessage);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printclusterreconfig"))
				{
					Output.printTrace("Print Cluster Reconfigurations Requested", Integer.valueOf(3));
					AlertClusterReconfiguration.printAll(outMessage);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printgenericevent"))
				{
					Output.printTrace("Print Generic Events Requested", Integer.valueOf(3));
					Generic.printAll(outMessage);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printadrincidents"))
				{
					Output.printTrace("Print ADR Incidents Requested", Integer.valueOf(3));
					AdrIncident.printAll(outMessage);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printinventory")) 
				{
					Output.printTrace("Print Inventory Requested " + actionArgs, Integer.valueOf(3));

					// An empty or "local" argument prints only this node; anything else goes to
					// dumpInventoryInNodes.
					if((actionArgs == null) || (actionArgs.trim().equals("")) || (actionArgs.trim().equals("local")))
					{
						TFAInventoryManager.printInventory(outMessage);
					}
					else
					{
						dumpInventoryInNodes(outMessage, actionArgs.trim());
					}

					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printinventorymerge")) 
				{
					Output.printTrace("Print Inventory For Merge Requested", Integer.valueOf(3));
					TFAInventoryManager.printInvFilesForMerge(outMessage, actionArgs);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printdirectories"))
				{
					Output.printTrace("Inside printdirectories " + actionArgs, Integer.valueOf(3));
					// Same selection as printinventory: empty or "local" means this node only.
					if((actionArgs == null) || (actionArgs.trim().equals("")) || (actionArgs.trim().equals("local")))
					{
						TFADirectoryManager.dumpDirectories(outMessage);
					}
					else
					{
						dumpDirectoriesInNodes(outMessage, actionArgs.trim());
					}

					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printinvrunstat"))
				{
					// Local run statistics first, then those of peers for a request made on this
					// node.
					InventoryRun.print(outMessage);

					if(host.equals(homeHost))
					{
						dumpInventoryRunStatsInAllNodes(outMessage);
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("lastrediscoveryrun")) {
					// Nothing but DONE is sent when the checker thread or its last run time is
					// missing.
					if(Global.getPeriodicCheckerThread() != null){
						Date rediscoveryRun = Global.getPeriodicCheckerThread().getLastRediscoveryRun();
						if(rediscoveryRun != null){
							outMessage.println(rediscoveryRun);
						}
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printconfig"))
				{
					Output.printTrace("Print Config Requested" + actionArgs, Integer.valueOf(3));
					// Same local-or-nodes split, with printConfig for this node.
					if((actionArgs == null) || (actionArgs.trim().equals("")) || (actionArgs.trim().equals("local")))
					{
						printConfig(outMessage);
					}
					else
					{
						dumpConfigInNodes(outMessage, actionArgs.trim());
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printipaddress"))
				{
					Output.printTrace("Print IP addresses Requested " + actionArgs, Integer.valueOf(3));

					String collectionPl = Properties.tfaHome + File.separator + "bin" + File.separator + "scripts" + File.separator + "collection.pl";
					// collection.pl gets "ipaddress" and the CRS home as arguments, and each line
					// of its output is sent to the client.
					String command = collectionPl + " ipaddress " + Properties.crsHome;
					Output.printTrace("printIPAddress: Command " + command, Integer.valueOf(3));
					BufferedReader reader = null;
					try
					{
						Process p = Runtime.getRuntime().exec(command);
						reader= new BufferedReader(new InputStreamReader(p.getInputStream()));

						String currLine = reader.readLine();
						while ( currLine != null )
						{
							outMessage.println(currLine);
							Output.printTrace("Command Output : " + currLine, Integer.valueOf(3));
							currLine = reader.readLine();
						}

						Output.printTrace("Successfully ran command " + command, Integer.valueOf(3));

					}catch(Exception e){
						Output.printTrace("MessageHandler : Exception in printIPAddress", Integer.valueOf(3));
						e.printStackTrace();
					}
					finally{

						try {

							if ( null != reader ) {
								reader.close();
							}
						} catch ( IOException ioEx ) {
							Output.print("MessageHandler : Exception in printIPAddress while closing resources: " + ioEx.getMessage() );
						}

					}

					// Peers are asked only when the request was made on this node.
					if(host.equals(homeHost)) {
						printIPAddress(outMessage);
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printinternalconfig"))
				{
					Output.printTrace("Print Internal Config Requested " + actionArgs, Integer.valueOf(3));
					// Each line carries an extra "\n", so the client sees a blank line after each
					// entry.
					outMessage.println("Number of Threads to inventory files in parallel : "+Global.getThreadPoolSizeForInventory() +"\n");
					outMessage.println("File Count to switch inventory to parallel file processing : "+Global.getFileCountInventorySwitch() +"\n");
					if(Global.isInternalSearchString())
						outMessage.println("Search String based script execution : ON\n");
					else
						outMessage.println("Search String based script execution : OFF\n");

					if(Global.isCollectAllDirsByFile())
						outMessage.println("Collect All Directories by XML file : ON\n");
					else
						outMessage.println("Collect All Directories by XML file : OFF\n");

					// The registered ExaDom0 host is printed only when one exists.
					String registeredExaDom0 = ExaDom0RegistryManager.getRegisteredExaDom0Host();
					if(registeredExaDom0 != null)
						outMessage.println("Registered ExaDom0 Host: "+registeredExaDom0 +"\n");

					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("stop TFAMain"))
				{
					// nothing to do here
				}
				else if (actionName.equals("printlog"))
				{
					Host hName = new Host();
					// The "Node:" line heads the local log so merged output can be split per node.
					String localhost = hName.getHostname().trim();
					outMessage.println("Node: "+localhost);
					LogFile.printLog(outMessage);

					if(host.equals(localhost))
					{
						printLogInAllNodes(outMessage);
					}
					outMessage.println("DONE");
					actionHandled = true;
				} 
				else if (actionName.equals ("validatefiletypepattern"))
				{
					// An empty result means the pattern file is valid; otherwise the result names
					// the failing file type.
					String fileType = FileTypePatternXMLReader.testFileType();
					if( fileType.equals("")){
						outMessage.println("Valid FileTypePatternXML");
					}else{
						outMessage.println("Invalid FileTypePatternXML. Please check FileType : "+ fileType);
					}

					outMessage.println("DONE");
					actionHandled = true;
				}
				else if ( actionName.equals("taillog")){
					// Passes the client's writer to LogFile.tailLog and ends with DONE.
					LogFile.tailLog(outMessage);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else
				{
					// actionHandled is never reset inside the loop, so an unknown action gets
					// these lines only if no earlier request on this connection set the flag.
					if(!actionHandled){
						outMessage.println("Unknown Action received");
						outMessage.println ("FAIL");
					}
				}
			}

			// Reached when the loop ends normally, after readLine returns null or a branch breaks.
			Output.printTrace("MessageHandler : Closing and Exiting", Integer.valueOf(3));
			outMessage.close();
			inMessage.close();
			socket.close();
		}
		catch (SSLHandshakeException e) {
			// This catch must precede the IOException one because SSLHandshakeException is a
			// subclass; the handshake runs on the first read from the socket.
			Output.printTrace("SSLHandshake Failed. Cannot process request from host : "+receivedHost, Integer.valueOf(1));
		}
		catch (IOException e)
		{
			Output.print ("MessageHandler : IOException in running MessageHandler thread");
			e.printStackTrace();

		}
	}

	/**
	 * Both paths are made canonical before the prefix test, so links and ".." segments are judged
	 * by where they resolve.
	 */
	private static boolean isInsideDirectory(File file, String baseDir) throws IOException
	{
		// A null base is treated as "", which resolves to the current working directory.
		String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
		String path = file.getCanonicalPath();
		// The separator is appended so "/repo2/x" is not inside "/repo". The base directory itself
		// is not inside either.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}
    
    /**
     * Asks every other registered node for its status and writes the raw replies to out, plus a
     * "CheckFAIL!host!-" line for each node that gives no socket. For example, if this host is
     * node1, the line sent is "node1:checkTFAStatus:", with a trailing colon. The local host never
     * gets a line here.
     */
    private void checkTFAMainInAllNodes (PrintWriter out)
    {
        // Reused for each peer and replaced on every connection.
        PrintWriter    outs        = null;
        BufferedReader inms        = null;
        // Declared outside the loop so the catch blocks can name the host that was being contacted
        // when the failure happened.
        String host = null;
        // Trimmed so the case-insensitive comparison against stored host names is not thrown off
        // by surrounding whitespace.
        String hostname = new Host().getHostname().trim();
        EntityCursor<TFAHost> cursor = null;
        // Held outside the loop so finally can close the last socket if an exception cuts the loop
        // short.
        SSLSocket sock = null;
        // The trust store path and password are read from the Properties singleton on every call,
        // so changes to them apply to the next request.
        String trustStore = Properties.getInstance().trustStore;
        String trustStorePwd = Properties.getInstance().trustStorePassword;
        
        CursorConfig cursorConfig = new CursorConfig();
        // Read-uncommitted lets the cursor read host entities without waiting on write locks held
        // by other threads, at the cost of possibly seeing uncommitted rows.
        cursorConfig.setReadUncommitted(true);
        
        try {
        
            cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,cursorConfig);
            // The trailing colon leaves the peer with no arguments after its split, so the peer
            // includes the inventory status in its reply.
            String cmd = hostname+":"+"checkTFAStatus"+":";
            
            Iterator<TFAHost> iterator = cursor.iterator();
            while (iterator.hasNext()) 
            {
                // Stored names are not trimmed here, only when passed to the socket call.
                TFAHost hst = iterator.next();
                host = hst.getHostname();
                // The local node is skipped rather than answered, so the caller gets replies only
                // from peers.
                if ( !host.equalsIgnoreCase(hostname) )
                {
                    Output.printTrace("Making Socket connection to :"+host, 3);
                    // Use SSLSocket to connect here to send command to other hosts
                    sock = SocketManager.getSecureSocketConnection(host.trim(),Global.getSocketPort(),trustStore, trustStorePwd);
                    // The failure line uses "!" separators so the client can split it into a
                    // status, host and placeholder field. The loop then moves on to the next host
                    // instead of aborting.
                    if (sock == null)
                    {
                        // Socket is null : Couldn't make connection
                        out.println("CheckFAIL!"+host+"!"+"-");
                        continue;
                    }
                    // Autoflush is on so that println pushes the command onto the wire before the
                    // blocking read below. Otherwise both ends could wait on each other.
                    outs = new PrintWriter(sock.getOutputStream(), true);
                    // The peer sees this node's name as the host field, answers only for itself
                    // and closes, which ends the read loop below.
                    outs.println(cmd);
                    inms = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                    
                    String msg;
                    // Unlike the other methods, there is no DONE sentinel here. Every line is
                    // relayed until the peer closes its side, so this call blocks for as long as
                    // the peer keeps the stream open.
                    while ((msg = inms.readLine()) != null)
                    {
                        out.println(msg);
                    }
                    // Closing the reader may already close the socket, hence the isClosed check
                    // that follows.
                    inms.close();
                    if (!sock.isClosed())
                    {
                        sock.close();
                    }
                }
            }
        } catch (UnknownHostException e) {
            // Either exception leaves the loop, so hosts after the failing one are not asked.
            Output.printTrace("Don't know about host: "+host, 1);
        } catch (IOException e) {
            Output.printTrace("Couldn't get I/O for the connection to Host : "+host, 1);
            Output.print("MessageHandler : IOException in checkTFAMainInAllNodes");
        }
        finally{
            try{
                // Close failures are ignored, and that includes a null cursor when getAllEntities
                // threw before assignment. The cursor must be closed so the database can release
                // it.
                cursor.close();
            }
            catch(Exception ex){
            }
            try{
                if (sock != null) sock.close();
            }
            catch(Exception ex){
            }
        }
        
    }
    
    /**
     * Returns the last line of the .pidfile in the internal directory, or null if the file is
     * missing or empty. Read errors are printed to stderr and also give null.
     */
    private String getPidOfTFAMain ()
    {
        String pid = null;
        BufferedReader pidReader = null;
        try {
            // The pid file is read line by line from the internal directory.
            pidReader = new BufferedReader(new FileReader(Properties.internalDir +File.separator+".pidfile"));
            String line = null;
            // the last line of the pid file holds the pid
            while ((line=pidReader.readLine())!= null)
            {
                Output.printTrace("Inside getPidOfTFAMain: "+line, 3);
                // For a file holding "x" and then "4321", the result is "4321".
                pid = line;
            }
            pidReader.close();
        } catch (FileNotFoundException e) { 
            e.printStackTrace();
        } catch (IOException e) { 
            e.printStackTrace();
        }
        return pid;
    }
    
    /**
     * Relays each node's directory listing to out. host_arg selects the nodes: "" or "local" means
     * none, "all" means every stored TFAHost, and anything else is a comma-separated host list.
     */
    private void dumpDirectoriesInNodes (PrintWriter out, String host_arg)
    {
        // Reused across peers and reassigned for each connection.
        PrintWriter    outs        = null;
        BufferedReader inms        = null;
        String host = null;
        String hostname = new Host().getHostname().trim();
        EntityCursor<TFAHost> cursor = null;
        String trustStore = Properties.getInstance().trustStore;
        String trustStorePwd = Properties.getInstance().trustStorePassword;
        
        CursorConfig cursorConfig = new CursorConfig();
        cursorConfig.setReadUncommitted(true);
        // Filled by one of the three branches below. For "" or "local" it stays empty and nothing
        // is written at all, not even the local node's directories.
        List<String> nodes_list = new ArrayList<String>();
        
        try {
        
            // host_arg must not be null: only UnknownHostException and IOException are caught, so
            // a NullPointerException here escapes after the finally block runs.
            if ( host_arg.equals("") || host_arg.equals("local"))
            {
                // no remote nodes requested
            }
            else if (host_arg.equals("all"))
            {
                // find all hosts from the host database
                cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,cursorConfig);
                
                Iterator<TFAHost> iterator = cursor.iterator();
                while (iterator.hasNext()) 
                {
                    TFAHost thost = iterator.next();
                    // Names are trimmed as they are collected, so the later comparison and the
                    // connection both use clean names.
                    host =  thost.getHostname().trim();
                    nodes_list.add(host);
                }
            }
            else
            {
                // comma separated list of hosts given
                String [] one_node = host_arg.split(",");
                // "n1, n2" gives the list [n1, n2].
                for (String one : one_node)
                {
                    nodes_list.add(one.trim());
                }
            }
            
            // Unlike the status command, this has no trailing colon.
            String cmd = hostname+":"+"printdirectories";
            
            for (String hst : nodes_list)
            {
                host = hst;
                // The comparison ignores case, so "NODE1" in the list still matches a local host
                // named "node1" and is answered locally.
                if ( !host.equalsIgnoreCase(hostname) )
                {
                    Output.printTrace("Making Socket connection to :"+host, 3);
                    // Use SSLSocket to connect here to send command to other hosts
                    SSLSocket sock = SocketManager.getSecureSocketConnection(host.trim(),Global.getSocketPort(),trustStore, trustStorePwd);
                    // Here the failure marker is "Connection refused!host", with no trailing
                    // field, which is a different format from the status check.
                    if (sock == null)
                    {
                        // Socket is null : Couldn't make connection
                        out.println("Connection refused!"+host);
                        continue;
                    }
                    outs = new PrintWriter(sock.getOutputStream(), true);
                    // The peer gets no arguments, so its printdirectories branch prints only its
                    // own directories and then DONE.
                    outs.println(cmd);
                    inms = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                    
                    String msg;
                    // The peer marks the end of its reply with a DONE line. That line is consumed
                    // but not forwarded, and reading also stops if the stream ends first.
                    while ((msg = inms.readLine()) != null && !msg.equals("DONE"))
                    {
                        out.println(msg);
                    }
                    inms.close();
                    // The socket is closed here; the peer then sees end of stream and its handler
                    // loop ends.
                    if (!sock.isClosed())
                    {
                        sock.close();
                    }
                }
                else
                {
                    // The local node is answered in place, so its output appears at its position
                    // in the host list order, between the remote replies.
                    TFADirectoryManager.dumpDirectories(out);
                }
            }
            
        } catch (UnknownHostException e) {
            // Either exception ends the whole loop, so the remaining hosts are not asked.
            Output.printTrace("Don't know about host: "+host, 1);
        } catch (IOException e) {
            Output.printTrace("Couldn't get I/O for the connection to Host : "+host, 1);
            Output.print("MessageHandler : IOException in dumpDirectoriesInNodes");
        }
        finally{
            try{
                // The cursor exists only on the "all" path, so a null check is needed before
                // closing it.
                if (cursor != null)
                {
                    cursor.close();
                }
            }
            catch(Exception ex){
            }
        }
    }
    
    /**
     * Same host selection and relay flow as the directory dump, but sends the printconfig command.
     * The local node is answered by printConfig on this object.
     */
    private void dumpConfigInNodes (PrintWriter out, String host_arg)
    {
        PrintWriter    outs        = null;
        BufferedReader inms        = null;
        String host = null;
        String hostname = new Host().getHostname().trim();
        EntityCursor<TFAHost> cursor = null;
        String trustStore = Properties.getInstance().trustStore;
        String trustStorePwd = Properties.getInstance().trustStorePassword;
        
        CursorConfig cursorConfig = new CursorConfig();
        cursorConfig.setReadUncommitted(true);
        // An empty list means nothing is printed, and "local" does not print the local config
        // either.
        List<String> nodes_list = new ArrayList<String>();
        
        try {
        
            // host_arg must not be null, because the NullPointerException from equals is not among
            // the caught exceptions.
            if ( host_arg.equals("") || host_arg.equals("local"))
            {
                // no remote nodes requested
            }
            else if (host_arg.equals("all"))
            {
                // find all hosts from the host database
                cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,cursorConfig);
                
                Iterator<TFAHost> iterator = cursor.iterator();
                while (iterator.hasNext()) 
                {
                    TFAHost thost = iterator.next();
                    host =  thost.getHostname().trim();
                    nodes_list.add(host);
                }
            }
            else
            {
                // comma separated list of hosts given
                String [] one_node = host_arg.split(",");
                for (String one : one_node)
                {
                    nodes_list.add(one.trim());
                }
            }
            
            // The peer gets no arguments, so it answers with its own configuration line and then
            // DONE.
            String cmd = hostname+":"+"printconfig";
            
            for (String hst : nodes_list)
            {
                host = hst;
                if ( !host.equalsIgnoreCase(hostname) )
                {
                    Output.printTrace("Making Socket connection to :"+host, 3);
                    // Use SSLSocket to connect here to send command to other hosts
                    SSLSocket sock = SocketManager.getSecureSocketConnection(host.trim(),Global.getSocketPort(),trustStore, trustStorePwd);
                    // A host that cannot be reached gets a "Connection refused!host" line, and the
                    // loop continues with the next host.
                    if (sock == null)
                    {
                        // Socket is null : Couldn't make connection
                        out.println("Connection refused!"+host);
                        // The loop goes on with the next host in list order.
                        continue;
                    }
                    
                    outs = new PrintWriter(sock.getOutputStream(), true);
                    outs.println(cmd);
                    inms = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                    
                    String msg;
                    // Stops at the DONE sentinel without forwarding it, so the caller sees only
                    // configuration lines.
                    while ((msg = inms.readLine()) != null && !msg.equals("DONE"))
                    {
                        out.println(msg);
                    }
                    inms.close();
                    if (!sock.isClosed())
                    {
                        sock.close();
                    }
                }
                else
                {
                    // The local configuration is written directly to the same writer, so the
                    // output for local and remote nodes is mixed in host-list order.
                    printConfig(out);
                }
            }
            
        } catch (UnknownHostException e) {
            Output.printTrace("Don't know about host: "+host, 1);
        } catch (IOException e) {
            Output.printTrace("Couldn't get I/O for the connection to Host : "+host, 1);
            Output.print("MessageHandler : IOException in dumpDirectoriesInNodes");
        }
        finally{
            try{
                // The cursor is set only when host_arg is "all"; in every other case it stays
                // null.
                if (cursor != null)
                {
                    cursor.close();
                }
            }
            catch(Exception ex){
            }
        }
        
    }
    
    /**
     * Relays file inventories from the selected nodes, using the same host_arg rules as the
     * directory dump. When host_arg is "all", it then also prints the inventory of each cell
     * listed in cellnames.txt.
     */
    private void dumpInventoryInNodes (PrintWriter out, String host_arg)
    {
        PrintWriter    outs        = null;
        BufferedReader inms        = null;
        String host = null;
        String hostname = new Host().getHostname().trim();
        EntityCursor<TFAHost> cursor = null;
        String trustStore = Properties.getInstance().trustStore;
        String trustStorePwd = Properties.getInstance().trustStorePassword;
        
        CursorConfig cursorConfig = new CursorConfig();
        cursorConfig.setReadUncommitted(true);
        List<String> nodes_list = new ArrayList<String>();
        
        try {
        
            // "" and "local" leave the list empty, so nothing is printed, even for this node.
            if ( host_arg.equals("") || host_arg.equals("local"))
            {
                // no remote nodes requested
            }
            else if (host_arg.equals("all"))
            {
                // find all hosts from the host database
                cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,cursorConfig);
                
                Iterator<TFAHost> iterator = cursor.iterator();
                while (iterator.hasNext()) 
                {
                    TFAHost thost = iterator.next();
                    host =  thost.getHostname().trim();
                    nodes_list.add(host);
                }
            }
            else
            {
                // comma separated list of hosts given
                String [] one_node = host_arg.split(",");
                for (String one : one_node)
                {
                    nodes_list.add(one.trim());
                }
            }
            
            // Peers reply to printinventory with inventory lines and end with DONE.
            String cmd = hostname+":"+"printinventory";
            
            for (String hst : nodes_list)
            {
                host = hst;
                if ( !host.equalsIgnoreCase(hostname) )
                {
                    Output.printTrace("Making Socket connection to :"+host, 3);
                    // Use SSLSocket to connect here to send command to other hosts
                    SSLSocket sock = SocketManager.getSecureSocketConnection(host.trim(),Global.getSocketPort(),trustStore, trustStorePwd);
                    if (sock == null)
                    {
                        // Socket is null : Couldn't make connection
                        out.println("Connection refused!"+host);
                        continue;
                    }
                    outs = new PrintWriter(sock.getOutputStream(), true);
                    // The peer gets no arguments, so it prints only its own inventory before DONE.
                    outs.println(cmd);
                    inms = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                    
                    String msg;
                    while ((msg = inms.readLine()) != null && !msg.equals("DONE"))
                    {
                        out.println(msg);
                    }
                    inms.close();
                    if (!sock.isClosed())
                    {
                        sock.close();
                    }
                } 
                else
                {
                    // The local inventory is printed by TFAInventoryManager, not fetched over a
                    // socket.
                    TFAInventoryManager.printInventory(out);
                }
            }
            
        } catch (UnknownHostException e) {
            Output.printTrace("Don't know about host: "+host, 1);
        } catch (IOException e) {
            Output.printTrace("Couldn't get I/O for the connection to Host : "+host, 1);
            Output.print("MessageHandler : IOException in dumpDirectoriesInAllNodes");
        }
        finally{
            try{
                // No null check here. When host_arg is not "all" the cursor is null, and the
                // resulting exception is dropped by the empty catch.
                cursor.close();
            }
            catch(Exception ex){
            }
        }
        
        // Runs only for "all", and only after every node has been handled or the node loop has
        // stopped on an error.
        if ( host_arg.equals("all") )
        {
            // Get List of all cellnames
            // Parse each cell inventory xml and print out
            List<String> cellnames = new ArrayList<String>();
            // cellnames.txt holds one cell name per line. Each name is trimmed before use.
            String cellnames_file = Properties.internalDir+File.separator+"cellnames.txt";
            
            // If the file is absent, no cell output is produced and no message is printed.
            if (new File(cellnames_file).exists())
            {
                
                try {
                    BufferedReader cellNamesReader = new BufferedReader(new FileReader(cellnames_file));
                    String cellname;
                    while ((cellname = cellNamesReader.readLine()) !=null)
                    {
                        cellnames.add(cellname.trim());
                    }
                    cellNamesReader.close();
                    
                    // With an empty file the loop is skipped, and only the trace line would report
                    // a count.
                    if (cellnames.size() > 0)
                    {
                        Output.printTrace("No of cells : "+cellnames.size(), 3);
                        
                        for (String cname : cellnames)
                        {
                            // For a cell named c1, the file looked up is inventory_c1.xml in the
                            // inventory directory. Cells with no such file are skipped silently.
                            String inventory_file = Properties.inventoryDir+File.separator+"inventory_"+cname+".xml";
                            if (new File(inventory_file).exists())
                            {
                                Output.printTrace("Inventory File exists : "+inventory_file, 3);
                                // The XML is parsed into FileEntity objects. Each one prints its
                                // own details to out, tagged with the cell name, so lines from
                                // different cells can be told apart.
                                CreateFileEntitiesFromXml fileEntities = new CreateFileEntitiesFromXml(inventory_file);
                                List<FileEntity> fileList = fileEntities.getFileEntities();
                                for (FileEntity singleFile : fileList)
                                {
                                    singleFile.printFileDetails(out, cname);
                                }
                            }
                        }
                        
                    }
                    
                    
                } catch (FileNotFoundException e) { 
                    Output.print("MessageHandler : FileNotFoundException encountered in printinventory");
                } catch (IOException e) {
                    Output.print("MessageHandler : IOException encountered in printinventory");
                }
            }
        }
        
    }
    
    /**
     * Asks every other registered node for its ongoing collections and relays each reply up to
     * DONE. The local node's collections are not printed here.
     */
    private void dumpOngoingCollectionsInAllNodes (PrintWriter out)
    {
        PrintWriter    outs        = null;
        BufferedReader inms        = null;
        String host = null;
        String hostname = new Host().getHostname().trim();
        EntityCursor<TFAHost> cursor = null;
        String trustStore = Properties.getInstance().trustStore;
        String trustStorePwd = Properties.getInstance().trustStorePassword;
        
        CursorConfig cursorConfig = new CursorConfig();
        cursorConfig.setReadUncommitted(true);
        
        try {
        
            // Every stored host is visited, in cursor order, and this method takes no host
            // argument.
            cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,cursorConfig);
            // A peer sees another node in the host field and lists only its own ongoing
            // collections.
            String cmd = hostname+":"+"printOngoingCollections";
            
            Iterator<TFAHost> iterator = cursor.iterator();
            while (iterator.hasNext()) 
            {
                TFAHost hst = iterator.next();
                // The stored name is compared untrimmed and trimmed only for the connection.
                host = hst.getHostname();
                if ( !host.equalsIgnoreCase(hostname) )
                {
                    Output.printTrace("Making Socket connection to :"+host, 3);
                    // Use SSLSocket to connect here to send command to other hosts
                    SSLSocket sock = SocketManager.getSecureSocketConnection(host.trim(),Global.getSocketPort(),trustStore, trustStorePwd);
                    // An unreachable node adds a "Connection refused!host" line and does not stop
                    // the remaining nodes.
                    if (sock == null)
                    {
                        // Socket is null : Couldn't make connection
                        out.println("Connection refused!"+host);
                        continue;
                    }
                    outs = new PrintWriter(sock.getOutputStream(), true);
                    outs.println(cmd);
                    inms = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                    
                    String msg;
                    // The DONE line ends one node's reply and is not passed on to the caller.
                    while ((msg = inms.readLine()) != null && !msg.equals("DONE"))
                    {
                        out.println(msg);
                    }
                    inms.close();
                    if (!sock.isClosed())
                    {
                        sock.close();
                    }
                }
            }
        } catch (UnknownHostException e) {
            Output.printTrace("Don't know about host: "+host, 1);
        } catch (IOException e) {
            Output.printTrace("Couldn't get I/O for the connection to Host : "+host, 1);
            Output.print("MessageHandler : IOException in dumpOngoingCollectionsInAllNodes");
        }
        finally{
            try{
                // The cursor is always assigned unless getAllEntities throws, and any close error
                // is ignored.
                cursor.close();
            }
            catch(Exception ex){
            }
        }
        
    }
    
    /**
     * Relays action listings from every other registered node, optionally filtered by actionId. A
     * null actionId asks for all actions.
     */
    private void dumpActionsInAllNodes (PrintWriter out, String actionId)
    {
        PrintWriter    outs        = null;
        BufferedReader inms        = null;
        String host = null;
        String hostname = new Host().getHostname().trim();
        EntityCursor<TFAHost> cursor = null;
        String trustStore = Properties.getInstance().trustStore;
        String trustStorePwd = Properties.getInstance().trustStorePassword;
        
        CursorConfig cursorConfig = new CursorConfig();
        cursorConfig.setReadUncommitted(true);
        
        try {
        
            cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,cursorConfig);
            // For host node1 and actionId "42" this gives "node1:printactions:42". With null,
            // concatenation would give the text "null", so the line below replaces it with
            // "node1:printactions".
            String cmd = hostname+":"+"printactions"+":"+actionId;
            if (actionId == null)
            {
                cmd = hostname+":"+"printactions";
            }
            
            Iterator<TFAHost> iterator = cursor.iterator();
            while (iterator.hasNext()) 
            {
                TFAHost hst = iterator.next();
                host = hst.getHostname();
                // The local node's actions are not included; only peers are queried.
                if ( !host.equalsIgnoreCase(hostname) )
                {
                    Output.printTrace("Making Socket connection to :"+host, 3);
                    // Use SSLSocket to connect here to send command to other hosts
                    SSLSocket sock = SocketManager.getSecureSocketConnection(host.trim(),Global.getSocketPort(),trustStore, trustStorePwd);
                    // A node with no socket is reported and skipped, so the rest of the nodes are
                    // still asked.
                    if (sock == null)
                    {
                        // Socket is null : Couldn't make connection
                        out.println("Connection refused!"+host);
                        continue;
                    }
                    
                    outs = new PrintWriter(sock.getOutputStream(), true);
                    // A peer sees a different host field, so it lists its own actions without
                    // asking others.
                    outs.println(cmd);
                    inms = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                    
                    String msg;
                    // Reading stops at DONE or end of stream, and DONE is not forwarded.
                    while ((msg = inms.readLine()) != null && !msg.equals("DONE"))
                    {
                        out.println(msg);
                    }
                    inms.close();
                    if (!sock.isClosed())
                    {
                        sock.close();
                    }
                }
            }
        } catch (UnknownHostException e) {
            Output.printTrace("Don't know about host: "+host, 1);
        } catch (IOException e) {
            Output.printTrace("Couldn't get I/O for the connection to Host : "+host, 1);
            Output.print("MessageHandler : IOException in dumpActionsInAllNodes");
        }
        finally{
            try{
                cursor.close();
            }
            catch(Exception ex){
            }
        }
        
    }
    
  // Asks every other node for its IP addresses and copies the replies to the writer.
  private void printIPAddress(PrintWriter out)
  {

    BufferedReader inputReader = null;
    SSLSocket tfaDaemonSocket = null ;
    String tfaHost = null;
    // This node's trimmed name is compared case-insensitively with each stored host name, so the
    // node never sends the command to itself.
    String thisTFAHost = new Host().getHostname().trim();
    EntityCursor<TFAHost> hostcursor = null;
    // The static trust store fields are read directly here, not through getInstance.
    String trustStore = Properties.trustStore;
    String tspass = Properties.trustStorePassword;
    List<String> tfaHosts = new ArrayList<String>();
    // Read-uncommitted lets the cursor read host records without waiting on locks held by writers,
    // at the price of possibly seeing rows that are not yet committed.
    CursorConfig curConfig = new CursorConfig();
    curConfig.setReadUncommitted(true);
    try {
      // The null transaction makes this a non-transactional cursor; it stays open until the
      // finally block closes it.
      hostcursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, curConfig);
      Iterator<TFAHost> itr = hostcursor.iterator();
  
      // All names, this node's included, are copied into a list before any socket is opened; the
      // self entry is filtered out in the loop below.
      while (itr.hasNext())
      {
        TFAHost h = itr.next() ;
        tfaHost = h.getHostname().trim();
        tfaHosts.add(tfaHost);
      }
      // With this node named "nodeA", the request sent to every peer is the single line
      // "nodeA:printipaddress".
      String cmd = thisTFAHost + ":printipaddress";
      for (Iterator i = tfaHosts.iterator(); i.hasNext();) 
      {
        tfaHost = (String)i.next();
        if (!(tfaHost.equalsIgnoreCase(thisTFAHost)))
        {
           Output.printTrace("Making Socket connection to :" + tfaHost, 3);
           // A null socket means no connection was made; here that is only traced, and nothing is
           // written to the caller.
           tfaDaemonSocket = SocketManager.getSecureSocketConnection(tfaHost.trim(), Global.getSocketPort(), trustStore,
                                                                     tspass);
           if (tfaDaemonSocket != null) { 
              // Autoflush is on, so println sends the command at once; otherwise the peer would
              // not see it and the readLine loop below would wait for a reply that never comes.
              PrintWriter daemonOut = new PrintWriter(tfaDaemonSocket.getOutputStream(), true);
              // The peer runs its own collection.pl and, seeing another node's name, does not ask
              // further nodes.
              daemonOut.println(cmd) ;
              inputReader = new BufferedReader(new InputStreamReader(tfaDaemonSocket.getInputStream()));
              String inputString ;
              // The peer ends its reply with a "DONE" line, which is not copied. If the stream
              // ends first, every line read so far is still relayed.
              while( (inputString = inputReader.readLine()) != null )
              {
                 if (inputString.equals("DONE")) break;
                 out.println(inputString) ;
              }
              // The reader is closed first and the socket only if still open, since closing the
              // stream may already have closed it.
              inputReader.close();
     
              if (!tfaDaemonSocket.isClosed())
              {
                 tfaDaemonSocket.close() ;
              }
          }
          else
             Output.printTrace("printIPAddress:Connection refused to " + tfaHost, 3);
        }
      }
    } catch (UnknownHostException e) {
        // Either exception leaves the loop, so hosts after the failing one are not asked; tfaHost
        // still holds the name of the host being handled when the failure happened.
        Output.printTrace("Don't know about host: " + tfaHost, 1);
    } catch (IOException e) {
        Output.printTrace("Couldn't get I/O for the connection to Host : " + tfaHost, 1);
        Output.print("MessageHandler : IOException in printIPAddress") ;
    } finally {
        // Runs on success and failure alike: the cursor is closed and so is the last reader, with
        // any error from closing only printed.
        try {
          if (hostcursor != null) {
            hostcursor.close();
          }
          if (null != inputReader)
              inputReader.close();
        } catch (Exception ex) {
            Output.print("MessageHandler : Exception in printIPAddress while closing resources: " + ex.getMessage());
        }
    }
  }

  /**
   * Sends "printrepository" to every other node and relays each node's dump, or sends it to a
   * single node when hostname is non-empty.
   */
  private void dumpRepositoryInAllNodes(PrintWriter out, String hostname)
  {

    EntityCursor<TFAHost> cursor = null ; 
    SSLSocket tfaDaemonSocket ;
    String tfaHost = null;
    String thisTFAHost = new Host().getHostname().trim();
    String trustStore = Properties.getInstance().trustStore;
    String tspass = Properties.getInstance().trustStorePassword;
    CursorConfig curConfig = new CursorConfig();
    curConfig.setReadUncommitted(true);
    try
    {
      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, curConfig);

      // A peer gets no arguments, so it prints only its own repository, then DONE.
      String cmd = thisTFAHost + ":printrepository";
      Iterator i = cursor.iterator();

      // With no stored host records the loop body never runs, so even a named target is not asked.
      while (i.hasNext())
      {
        TFAHost tfahost = (TFAHost)i.next();
        // The stored name is replaced by the given target on the first record, which makes a
        // single request.
        tfaHost = tfahost.getHostname();
        // a non-empty hostname limits the request to that one node
        if (!hostname.equals(""))
          tfaHost = hostname;
        if (!(tfaHost.equalsIgnoreCase(thisTFAHost))) {
          Output.printTrace("Making Socket connection to :" + tfaHost, 3);
          tfaDaemonSocket = SocketManager.getSecureSocketConnection(tfaHost.trim(), Global.getSocketPort(), trustStore,
                                                                    tspass);
          if (tfaDaemonSocket != null) {
            PrintWriter daemonOut = new PrintWriter(tfaDaemonSocket.getOutputStream(), true);
            daemonOut.println(cmd);
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(tfaDaemonSocket.getInputStream()));
            String inputString ;
            while( (inputString = inputReader.readLine()) != null )
            {
               if (inputString.equals("DONE")) break;
               out.println(inputString) ;
            }
            inputReader.close();
            if (!tfaDaemonSocket.isClosed()) {
              tfaDaemonSocket.close();
            }
          }
          else {
            // Unlike printIPAddress, a failed connection is reported on the caller's writer as
            // well.
            out.println("Connection refused!" + tfaHost);
          }
        }
        // With a hostname given, the loop stops after the first record, so one request goes out.
        if (!hostname.equals(""))
          break;
      }
    }
    catch (UnknownHostException e) {
      Output.printTrace("Don't know about host: " + tfaHost, 1);
    } catch (IOException e) {
      Output.printTrace("Couldn't get I/O for the connection to Host : " + tfaHost, 1);
      Output.print("MessageHandler : IOException in dumpRepositoryInAllNodes") ;
    } finally {
      try {
        // Closing errors are ignored here, so any exception thrown while closing never reaches the
        // caller.
        cursor.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Asks the single node hostname for an inventory location and relays the answer; no stored host
   * records are read.
   */
  private void dumpRemoteInventoryLocation(PrintWriter out, String hostname)
  {
    SSLSocket tfaDaemonSocket ;
    String tfaHost = hostname;
    String thisTFAHost = new Host().getHostname().trim();
    String trustStore = Properties.getInstance().trustStore;
    String tspass = Properties.getInstance().trustStorePassword;
    try
    {
      // The target name is sent as the argument too, e.g. "nodeA:getInventoryLocation:nodeB" when
      // nodeA asks nodeB.
      String cmd = thisTFAHost + ":getInventoryLocation:" + hostname;
      // This comparison is exact and case-sensitive, unlike the all-node loops; a request aimed at
      // this node returns with nothing written.
      if (tfaHost.equals(thisTFAHost)) return ;
      Output.printTrace("Making Socket connection to :" + tfaHost, 3);
      tfaDaemonSocket = SocketManager.getSecureSocketConnection(tfaHost.trim(), Global.getSocketPort(), trustStore,
                                                                tspass);
      if (tfaDaemonSocket != null) {
        PrintWriter daemonOut = new PrintWriter(tfaDaemonSocket.getOutputStream(), true);
        // The peer sees its own name in the argument and answers with its inventory directory and
        // "!", then DONE.
        daemonOut.println(cmd);
        BufferedReader inputReader = new BufferedReader(new InputStreamReader(tfaDaemonSocket.getInputStream()));
        String inputString ;
        while( (inputString = inputReader.readLine()) != null )
        {
          if (inputString.equals("DONE")) break;
          out.println(inputString) ;
        }
        inputReader.close();
        if (!tfaDaemonSocket.isClosed()) {
          tfaDaemonSocket.close();
        }
      }
      else {
        // A failed connection is reported on the caller's writer with the target name appended.
        out.println("Connection refused!" + tfaHost);
      }
    }
    catch (UnknownHostException e)
    {
      Output.printTrace("Don't know about host: " + tfaHost, 1);
    } catch (IOException e) {
      Output.printTrace("Couldn't get I/O for the connection to Host : " + tfaHost, 1);
      Output.print("MessageHandler : IOException in dumpRemoteInventoryLocation") ;
    }
  }

  /**
   * Same exchange as dumpRemoteInventoryLocation but with the getRepositoryLocation verb, e.g.
   * "nodeA:getRepositoryLocation:nodeB".
   */
  private void dumpRemoteRepositoryLocation(PrintWriter out, String hostname)
  {
    SSLSocket tfaDaemonSocket ;
    String tfaHost = hostname;
    String thisTFAHost = new Host().getHostname().trim();
    String trustStore = Properties.getInstance().trustStore;
    String tspass = Properties.getInstance().trustStorePassword;
    try
    {
      // The peer matches its own name against the argument and prints its repository path.
      String cmd = thisTFAHost + ":getRepositoryLocation:" + hostname;
      // The same exact-match self check applies: when the target is this node, the method returns
      // quietly.
      if (tfaHost.equals(thisTFAHost)) return ;
      Output.printTrace("Making Socket connection to :" + tfaHost, 3);
      tfaDaemonSocket = SocketManager.getSecureSocketConnection(tfaHost.trim(), Global.getSocketPort(), trustStore,
                                                                tspass);
      if (tfaDaemonSocket != null) {
        PrintWriter daemonOut = new PrintWriter(tfaDaemonSocket.getOutputStream(), true);
        // Autoflush sends the line at once, so the read loop below gets a reply.
        daemonOut.println(cmd);
        BufferedReader inputReader = new BufferedReader(new InputStreamReader(tfaDaemonSocket.getInputStream()));
        String inputString ;
        while( (inputString = inputReader.readLine()) != null )
        {
          if (inputString.equals("DONE")) break;
          out.println(inputString) ;
        }
        inputReader.close();
        if (!tfaDaemonSocket.isClosed()) {
          tfaDaemonSocket.close();
        }
      }
      else {
        out.println("Connection refused!" + tfaHost);
      }
    }
    catch (UnknownHostException e)
    {
      Output.printTrace("Don't know about host: " + tfaHost, 1);
    } catch (IOException e) {
      Output.printTrace("Couldn't get I/O for the connection to Host : " + tfaHost, 1);
      Output.print("MessageHandler : IOException in dumpRemoteRepositoryLocation") ;
    }
  }

  /**
   * Sends "printinvrunstat" to every other stored host in cursor order and appends each reply to
   * the caller's writer one after another.
   */
  private void dumpInventoryRunStatsInAllNodes(PrintWriter out)
  {

    EntityCursor<TFAHost> cursor = null ; 
    SSLSocket tfaDaemonSocket ;
    String tfaHost = null;
    String thisTFAHost = new Host().getHostname().trim();
    String trustStore = Properties.getInstance().trustStore;
    String tspass = Properties.getInstance().trustStorePassword;
    CursorConfig curConfig = new CursorConfig();
    curConfig.setReadUncommitted(true);
    try
    {
      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, curConfig);

      // A peer prints its own run statistics and, seeing another host field, sends nothing on.
      String cmd = thisTFAHost + ":printinvrunstat";
      Iterator i = cursor.iterator();

      while (i.hasNext())
      {
        TFAHost tfahost = (TFAHost)i.next();
        tfaHost = tfahost.getHostname();
        // Stored names are trimmed only when passed to the socket call, so surrounding spaces in a
        // record can defeat this self check.
        if (!(tfaHost.equalsIgnoreCase(thisTFAHost))) {
          Output.printTrace("Making Socket connection to :" + tfaHost, 3);
          tfaDaemonSocket = SocketManager.getSecureSocketConnection(tfaHost.trim(), Global.getSocketPort(), trustStore,
                                                                    tspass);
          if (tfaDaemonSocket != null) {
            PrintWriter daemonOut = new PrintWriter(tfaDaemonSocket.getOutputStream(), true);
            daemonOut.println(cmd);
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(tfaDaemonSocket.getInputStream()));
            String inputString ;
            while( (inputString = inputReader.readLine()) != null )
            {
              if (inputString.equals("DONE")) break;
              out.println(inputString) ;
            }
            inputReader.close();
            if (!tfaDaemonSocket.isClosed()) {
              tfaDaemonSocket.close();
            }
          }
          else {
            out.println("Connection refused!" + tfaHost);
          }
        }
      }
    }
    catch (UnknownHostException e) {
      Output.printTrace("Don't know about host: " + tfaHost, 1);
    } catch (IOException e) {
      Output.printTrace("Couldn't get I/O for the connection to Host : " + tfaHost, 1);
      Output.print("MessageHandler : IOException in dumpInventoryRunStatsInAllNodes") ;
    } finally {
      try {
        cursor.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Passes configSetting unchanged after ":setconfig:" to every other node, e.g. "nodeA:setconfig:"
   * followed by configSetting, and relays whatever each node answers.
   */
  private void setConfigInAllNodes(PrintWriter out, String configSetting)
  {

    EntityCursor<TFAHost> cursor = null ; 
    SSLSocket tfaDaemonSocket ;
    String tfaHost = null;
    String thisTFAHost = new Host().getHostname().trim();
    String trustStore = Properties.getInstance().trustStore;
    String tspass = Properties.getInstance().trustStorePassword;
    CursorConfig curConfig = new CursorConfig();
    curConfig.setReadUncommitted(true);
    try {
      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, curConfig);

      // For a node named node1 and "rtscan=true" the line is "node1:setconfig:rtscan=true". Peers
      // find no flag in it and apply it only locally.
      String cmd = thisTFAHost + ":setconfig:" + configSetting;
      Iterator i = cursor.iterator();

      while (i.hasNext()) {
        TFAHost tfahost = (TFAHost)i.next();
        tfaHost = tfahost.getHostname();

        // This node is skipped, so the method sends the change only to the peers; it does not
        // apply it here.
        if (!(tfaHost.equalsIgnoreCase(thisTFAHost))) {
          Output.printTrace("Making Socket connection to :" + tfaHost, 3);
          tfaDaemonSocket = SocketManager.getSecureSocketConnection(tfaHost.trim(), Global.getSocketPort(), trustStore,
                                                                    tspass);
          if (tfaDaemonSocket != null) {
            PrintWriter daemonOut = new PrintWriter(tfaDaemonSocket.getOutputStream(), true);
            daemonOut.println(cmd);
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(tfaDaemonSocket.getInputStream()));
            String inputString ;
            while( (inputString = inputReader.readLine()) != null )
            {
              if (inputString.equals("DONE")) break;
              out.println(inputString) ;
            }
            inputReader.close();
            if (!tfaDaemonSocket.isClosed()) {
              tfaDaemonSocket.close();
            }
          }
          else {
            out.println("Connection refused!" + tfaHost);
          }
        }
      }
    }
    catch (UnknownHostException e) {
      Output.printTrace("Don't know about host: " + tfaHost, 1);
    } catch (IOException e) {
      Output.printTrace("Couldn't get I/O for the connection to Host : " + tfaHost, 1);
      Output.print("MessageHandler : IOException in setConfigInAllNodes") ;
    } finally {
      try {
        cursor.close();
      } catch (Exception e){
      }
    }
  }

  /**
   * Sends "printlog" to every other node and copies their log output to the caller's writer, one
   * node after another.
   */
  private void printLogInAllNodes(PrintWriter out)
  {

    EntityCursor<TFAHost> cursor = null ; 
    SSLSocket tfaDaemonSocket ;
    String tfaHost = null;
    String thisTFAHost = new Host().getHostname().trim();
    String trustStore = Properties.getInstance().trustStore;
    String tspass = Properties.getInstance().trustStorePassword;
    CursorConfig curConfig = new CursorConfig();
    curConfig.setReadUncommitted(true);
    try {
      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, curConfig);

      // A peer answers with its own "Node:" line and log, then DONE.
      String cmd = thisTFAHost + ":printlog";
      Iterator i = cursor.iterator();

      while (i.hasNext()) {
        TFAHost tfahost = (TFAHost)i.next();
        tfaHost = tfahost.getHostname();
        // Peers are contacted one at a time over a new connection each, so the output of one node
        // is complete before the next node's begins.
        if (!(tfaHost.equalsIgnoreCase(thisTFAHost))) {
          Output.printTrace("Making Socket connection to :" + tfaHost, 3);
          tfaDaemonSocket = SocketManager.getSecureSocketConnection(tfaHost.trim(), Global.getSocketPort(), trustStore,
                                                                    tspass);
          if (tfaDaemonSocket != null) {
            PrintWriter daemonOut = new PrintWriter(tfaDaemonSocket.getOutputStream(), true);
            daemonOut.println(cmd);
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(tfaDaemonSocket.getInputStream()));
            String inputString ;
            while( (inputString = inputReader.readLine()) != null )
            {
              if (inputString.equals("DONE")) break;
              out.println(inputString) ;
            }
            inputReader.close();
            if (!tfaDaemonSocket.isClosed()) {
              tfaDaemonSocket.close();
            }
          }
          else {
            out.println("Connection refused!" + tfaHost);
          }
        }
      }
    }
    catch (UnknownHostException e) {
      Output.printTrace("Don't know about host: " + tfaHost, 1);
    } catch (IOException e) {
      Output.printTrace("Couldn't get I/O for the connection to Host : " + tfaHost, 1);
      Output.print("MessageHandler : IOException in printLogInAllNodes") ;
    } finally {
      try {
        cursor.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Forwards a search request to the other nodes selected by the host field of searchArgs, or to all
   * other nodes when searchArgs is null or that field is empty.
   */
  private void doSearchInAllNodes(PrintWriter out, String searchArgs)
  {

    EntityCursor<TFAHost> cursor = null ; 
    SSLSocket tfaDaemonSocket ;
    String tfaHost = null;
    String thisTFAHost = new Host().getHostname().trim();
    String trustStore = Properties.getInstance().trustStore;
    String tspass = Properties.getInstance().trustStorePassword;
    CursorConfig curConfig = new CursorConfig();
    curConfig.setReadUncommitted(true);
    try {
      cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, curConfig);

      // The search arguments are forwarded unchanged, so each peer runs the same query against its
      // own inventory.
      String cmd = thisTFAHost + ":searchusingtnt:" + searchArgs;
      // A null searchArgs sends the bare verb, e.g. "nodeA:searchusingtnt", with no argument part.
      if (searchArgs == null) {
        cmd = thisTFAHost + ":searchusingtnt";
      }
      // the eighth "~" field lists the hosts to search; empty means all hosts
      String restrictHosts = (searchArgs == null) ? "" : searchArgs.split("~")[7].trim();
      Iterator i = cursor.iterator();

      while (i.hasNext()) {
        TFAHost tfahost = (TFAHost)i.next();
        tfaHost = tfahost.getHostname();
        boolean doSearch = false;

        // The host match is by substring and case-sensitive: the field "nodeB nodeC" selects host
        // "nodeB", and a name contained in another listed name is also selected.
        if (restrictHosts.equals("")) doSearch = true;
        else if (restrictHosts.indexOf(tfaHost) >= 0) {
          doSearch = true;
        }
        // Even when listed in the host field, this node is never contacted.
        if ((!(tfaHost.equalsIgnoreCase(thisTFAHost))) && (doSearch)) {
          Output.printTrace("Making Socket connection to :" + tfaHost, 3);
          tfaDaemonSocket = SocketManager.getSecureSocketConnection(tfaHost.trim(), Global.getSocketPort(), trustStore,
                                                                    tspass);
          if (tfaDaemonSocket != null) {
            PrintWriter daemonOut = new PrintWriter(tfaDaemonSocket.getOutputStream(), true);
            daemonOut.println(cmd);
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(tfaDaemonSocket.getInputStream()));
            String inputString ;
            while( (inputString = inputReader.readLine()) != null )
            {
              if (inputString.equals("DONE")) break;
              out.println(inputString) ;
            }

            inputReader.close();
            if (!tfaDaemonSocket.isClosed()) {
              tfaDaemonSocket.close();
            }
          }
          else
            out.println("\n\nERROR : Skipping analysis on the host " + tfaHost + " as TFA is down !\n\n");
        }
      }
    }
    catch (UnknownHostException e)
    {
      Output.printTrace("Don't know about host: " + tfaHost, 1);
    } catch (IOException e) {
      Output.printTrace("Couldn't get I/O for the connection to Host : " + tfaHost, 1);
      Output.print("MessageHandler : IOException in doSearchInAllNodes") ;
    } finally {
      try {
        // The cursor is closed whether the search finished or failed, with closing errors ignored.
        cursor.close();
      } catch (Exception e) {
      }
    }
  }

  /**
  * Method to update the cookie file
  */

  private void updateCookieFile()
  {
    /* Method to update the cookie file. */
    BufferedWriter bw = null;
    try
    {
      // FileWriter truncates the file, so it ends up holding only the current cookie.
      bw = new BufferedWriter(new FileWriter(Properties.cookiesFile));
      // The in-memory cookie from Properties is written, not an argument.
      bw.write(Properties.getInstance().getTFACookie());
      bw.close();
    }
    catch (IOException e)
    {
      Output.print("MessageHandler : IOException while updating cookie file");
    }
  }
  
  /**
  * Method to update the cookie in Bdb
  */

  private void updateCookieInBdb()
  {
    String hostname = (new Host()).getHostname().trim();
    TFACookie tc = new TFACookie(hostname);
    tc.setCookie(Properties.getInstance().getTFACookie());
    TFACookieDA da = new TFACookieDA();
    // A put with the same hostname key replaces the earlier cookie record.
    da.pIdx.put(tc);
  }
  
  /**
  * Method to update the build file
  */

  private void updateBuildFile(String buildVersion)
  {
    /* Method to update the build version file. */
    BufferedWriter bw = null;
    try
    {
      // The file is overwritten with just the version text.
      bw = new BufferedWriter(new FileWriter(Properties.buildVersionFile));
      bw.write(buildVersion);
      bw.close();
    }
    catch (IOException e)
    {
      Output.print("MessageHandler : IOException while updating build file");
    }
  }
   
  
  /**
  * Method to read the build version from the build file
  */

  private String getBuildVersion()
  {
    /* Method to read the build version from the build file. */
    String buildVersion = "";
    Output.printTrace("Reading build version file....", 3);
    // A missing file gives "" without tracing an error.
    if (!(new File(Properties.buildVersionFile)).exists())
      return buildVersion;
    try
    {
      BufferedReader br = new BufferedReader(new FileReader(Properties.buildVersionFile));
      String sCurrentLine;
      while ((sCurrentLine = br.readLine()) != null)
      {
        // Each line replaces the previous one, so the last line of the file, trimmed, is returned.
        buildVersion = sCurrentLine.trim();
      }
      br.close();
    }
    catch (Exception e)
    {
      Output.print("MessageHandler : IOException while reading build file");
    }
    return buildVersion;
  }
  
  /**
  * Method to write ssl config file
  */

  private void writeSslConfig(String[] values)
  {

    String fileName = Properties.internalDir + File.separator +  "ssl.properties";
    File sslconfig = new File(fileName);
    // Fields 0 and 1 of the setconfig split are skipped. Fields 2 to 7 are the server certificate
    // and its two passwords, then the client certificate and its two passwords.
    String serverCert = values[2];
    String serverKeyStorePass = values[3];
    String serverTrustStorePass = values[4];
    String clientCert = values[5];
    String clientKeyStorePass = values[6];
    String clientTrustStorePass = values[7];
    try
    {
      // Only the four passwords are encrypted; the certificate values are stored as given.
      serverKeyStorePass = EncryptionUtil.encrypt(serverKeyStorePass);
      serverTrustStorePass = EncryptionUtil.encrypt(serverTrustStorePass);
      clientKeyStorePass = EncryptionUtil.encrypt(clientKeyStorePass);
      clientTrustStorePass = EncryptionUtil.encrypt(clientTrustStorePass);
    }
    catch (Exception e)
    {
      Output.print("Exceptionin  writeSslConfig : " + e.getMessage());
    }
    if (sslconfig.exists())
    {
      try
      {
        FileInputStream configIs = new FileInputStream(fileName);
        java.util.Properties propObject = new java.util.Properties();
        // An existing file is loaded first, so keys other than these seven are kept.
        propObject.load(configIs);
        configIs.close();
        propObject.setProperty("serverCert", serverCert);
        propObject.setProperty("serverKeyStorePass", serverKeyStorePass);
        propObject.setProperty("serverTrustStorePass", serverTrustStorePass);
        propObject.setProperty("clientCert", clientCert);
        propObject.setProperty("clientKeyStorePass", clientKeyStorePass);
        propObject.setProperty("clientTrustStorePass", clientTrustStorePass);
        // userCert is set to "1" on both the update path and the create path.
        propObject.setProperty("userCert", "1"); 
        FileOutputStream configOs = new FileOutputStream(fileName);
        // Properties.store rewrites the whole file, escaping values and dropping any comments and
        // ordering of the original.
        propObject.store(configOs, null);
        configOs.close();
      }
      catch (IOException e)
      {
        Output.print("MessageHandler : IOException while updating sslconfig file: " + e.getMessage());
      }
      catch (Exception e)
      {
        Output.print("MessageHandler : Exception while updating sslconfig file " + e.getMessage());
      }
    }
    else
    {
      try
      {
        // A new file is written line by line without Properties escaping.
        sslconfig.createNewFile();
        BufferedWriter bw = new BufferedWriter(new FileWriter(sslconfig, false));
        bw.write("serverCert=" + serverCert + "\n");
        bw.write("serverKeyStorePass=" + serverKeyStorePass + "\n");
        bw.write("serverTrustStorePass=" + serverTrustStorePass + "\n");
        bw.write("clientCert=" + clientCert + "\n");
        bw.write("clientKeyStorePass=" + clientKeyStorePass + "\n");
        bw.write("clientTrustStorePass=" + clientTrustStorePass + "\n");
        bw.write("userCert=1");
        bw.close();
      }
      catch (IOException e)
      {
        Output.printTrace("Error in creating " + sslconfig, 3);
      }
    }
        
  }
  
  /**
  * Method to update the configuration file containing config properties
  */

  private void updateConfigPropertiesFile(String prop, String value)
  {
    /* Method to update the config properties file. */
    try
    {
      // A read-modify-write of the whole file. A missing file throws before anything is written,
      // so the setting is not saved.
      FileInputStream configIs = new FileInputStream(Properties.configPropertiesFile);
      java.util.Properties propObject = new java.util.Properties();
      propObject.load(configIs);
      configIs.close();
      // Only this key changes; every other property is written back as loaded.
      propObject.setProperty(prop, value);
      FileOutputStream configOs = new FileOutputStream(Properties.configPropertiesFile);
      // store replaces the original layout and comments with its own format.
      propObject.store(configOs, null);
      configOs.close();
    }
    catch (IOException e)
    {
      Output.print("MessageHandler : IOException while updating config file: " + e.getMessage());
    }
    catch (Exception e)
    {
      Output.print("MessageHandler : Exception while updating config file " + e.getMessage());
    }
  }
    
  /**
  * Method to check if a directory is a valid repository directory
  */
  private boolean checkForValidity(String dirName)
  {
    boolean isValid = false;
    /*
     * Check for valid trace directories for repository
     * 1)Parent directories of the zip files stored in the database.
     * 2)Check for repository directory corresponding to TFA Home path.
     */
    Set<String> traceDirList = new HashSet<String>();
    // Each zip record's path contributes its grandparent directory: "/r/tag1/z.zip" adds "/r".
    EntityCursor<ZipEntity> ec = DbManager.getInstance().getAllEntities(ZipEntity.class).entities();
    for (Iterator<ZipEntity> ze = ec.iterator(); ze.hasNext();)
    {
      ZipEntity z = ze.next();
      String fullFileName = z.getFileNameFull();
      // Names without a separator add nothing.
      if (fullFileName.contains(File.separator))
        traceDirList.add(fullFileName.substring(0, fullFileName.substring(0, fullFileName.lastIndexOf(File.separator))
                                                     .lastIndexOf(File.separator)));
    }
    ec.close();
    // On a GI install the candidate is either the Oracle base's tfa/repository or one computed
    // from the TFA home.
    if (Properties.getInstance().getInstallType().equals("GI"))
    {
      if ((Properties.getInstance().getOracleBase()) != null)
      {
        traceDirList.add(Properties.getInstance().getOracleBase()+File.separator+"tfa"+File.separator+"repository");
      }
      else
      {
        String tfaBase = Properties.getInstance().tfaHome;
        // Two path levels are dropped: "/u01/tfa/node1/tfa_home" gives "/u01/tfa", so the
        // candidate is "/u01/tfa/repository".
        tfaBase = tfaBase.substring(0, tfaBase.substring(0, tfaBase.lastIndexOf(File.separator)).lastIndexOf(File.separator));
        traceDirList.add(tfaBase + File.separator + "repository");
      }
    }
    else
    {
     // ODA node types take the repository directly under the TFA home.
     if ( Properties.getInstance().getNodeType().equals("ODA") || Properties.getInstance().getNodeType().equals("ODADom0") || Properties.getInstance().getNodeType().equals("ODAVMGuest"))
     {
      /*
      * For ODA node types the repository is directly under TFA home
      */ 
      traceDirList.add(Properties.getInstance().tfaHome + File.separator + "repository");
     }
     else
     {   
      // When the TFA home contains the hostname, the candidate is two levels up, as on the GI
      // path.
      if (Properties.getInstance().tfaHome.contains((new Host()).getHostname().trim()))
      {
        String tfaBase = Properties.getInstance().tfaHome;
        tfaBase = tfaBase.substring(0, tfaBase.substring(0, tfaBase.lastIndexOf(File.separator)).lastIndexOf(File.separator));
        traceDirList.add(tfaBase + File.separator + "repository");
      }
      else
        traceDirList.add(Properties.getInstance().tfaHome + File.separator + "repository");
     }
    }
    Output.printTrace("Valid directories for repository : " + traceDirList, 3);
    // One trailing separator is removed, so "/u01/tfa/repository/" matches the stored form.
    if (dirName.endsWith(File.separator))
    {
      dirName = dirName.substring(0, dirName.length() - 1);
    }
    // The match is exact string equality after that one trim.
    if (traceDirList.contains(dirName))
      isValid = true;
    Output.printTrace("Output of validity : " + isValid, 3);
    return isValid;
  }
  
  
  /**
  * Method to check if directory is empty
  */

  private boolean isDirectoryEmpty(String directory)
  {
    /* Method to check if the repository directory is empty */
    boolean isEmpty = false;
    File file = new File(directory);
    // A path that does not exist or is not a directory counts as not empty.
    if (file.isDirectory() && (file.list().length == 0))
      isEmpty = true;
    return isEmpty;
  }

  /**
  * Method to compare cookies
  */

  private String compareCookies(String remoteHost)
  {
    /* To compare cookies with another node */
    String status = "NOT MATCHED";
    SSLSocket socket = null;
    BufferedReader is = null;
    String trustStore = Properties.getInstance().trustStore;
    String trustStorePass = Properties.getInstance().trustStorePassword;
    String localHostName = new Host().getHostname().trim();
    Output.printTrace("Comparing cookies of " + localHostName + " with " + remoteHost, 3);
    // The peer's printcookie branch prints its stored cookie and DONE.
    String msgToSend = localHostName + ":" + "printcookie";
    String response = null;
    try
    {
      // Asking this node itself sends nothing, leaves the response null and gives NOT MATCHED.
      if (!remoteHost.equalsIgnoreCase(localHostName))
      {
        Output.printTrace("Making Socket connection to :" + remoteHost, 3);
        socket = SocketManager.getSecureSocketConnection(remoteHost.trim(),Global.getSocketPort(),trustStore,trustStorePass);
        if (socket == null)
        {
          Output.print("Connection refused by " + remoteHost);
          // A third result, separate from MATCHED and NOT MATCHED.
          return "CONNECTION REFUSED";
        }
        (new PrintWriter(socket.getOutputStream(), true)).println(msgToSend);
        is = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String responseLine;
        while ((responseLine = is.readLine()) != null)
        {
          if (responseLine.equals("DONE"))
            break;
          // Only the last line before DONE is kept as the remote cookie.
          response = responseLine;
        }
        is.close();
        if (!socket.isClosed())
        {
          socket.close();
        }
      }
    }
    catch (UnknownHostException e)
    {
      Output.print("Unknown host: " + remoteHost);
    }
    catch  (IOException e)
    {
      Output.print("MessageHandler : IOException while comparing cookies");
    }
    // The remote value must equal this node's in-memory cookie exactly.
    if (response != null && response.equals(Properties.getInstance().getTFACookie()))
      status = "MATCHED";
    return status;
  }
    
  
  /**
  * Method to check if database exists on the current box
  */

  private boolean checkDbExistance(String dbName)
  {
    dbName = dbName.trim();
    Output.printTrace("Checking for existance of database : " + dbName, 3);
    boolean isExists = false;
    Vector<DirectoryMappingType> dirList = DirectoryMappings.getInstance().getDirectories();
    Set<String> dbNameList = new HashSet<String>();
    for (DirectoryMappingType dm : dirList)
    {
      // The set holds the database names of all configured directory mappings.
      dbNameList.add(dm.database);
    }
    // Only all-lower and all-upper forms are tried: "Orcl" matches a stored "orcl" or "ORCL", but
    // not a stored "Orcl".
    if (dbNameList.contains(dbName.toLowerCase()) || dbNameList.contains(dbName.toUpperCase()))
    {
      isExists = true;
    }
    Output.printTrace("Database exists : " + isExists, 3);
    return isExists;
  }
      
  
  /**
  * Method to deploy patch files
  */

  private void deployPatchFiles(String sourceHost, PrintWriter out)
  {
    /*
     * Announce each patch file to the given host as ready for transfer
     */
    try
    {
      System.out.println("Inside deployPatchFiles()");
      //Initate zip transfer of patchScript
      initiateZipTransferUsingTag(sourceHost, "patchScript", out);
      // The files are announced in this order: the patch script, its wrapper, the archive and then
      // the template.
      initiateZipTransferUsingTag(sourceHost, "patchScriptWrapFile", out);
      // The zip is announced if its path exists, otherwise the tar.
      if ((new File(getCommandFromTag("tfapatchzip"))).exists())
        initiateZipTransferUsingTag(sourceHost, "tfapatchzip", out);
      else
        initiateZipTransferUsingTag(sourceHost, "tfapatchtar", out);
      //Initate zip transfer of inittfatmplFile
      initiateZipTransferUsingTag(sourceHost, "inittfatmpl", out);
    }
    catch (Exception e)
    {
      Output.print("MessageHandler : Exception while deploying patch files");
    }
  }
    

 
  /**
  * Method to transfer files by tag 
  */

  private void initiateZipTransferUsingTag(String targetHost, String tag, PrintWriter out)
  {
    SSLSocket socket = null;
    String localHostName = new Host().getHostname().trim();
    // An unknown tag announces nothing and writes nothing to out.
    String file = getCommandFromTag(tag);
    if (file == null) {
      return;
    }
    File zipFile = new File(file);
    long zipFileLength = zipFile.length();
    // For tag "cellnames" with a 2048-byte file, node1 sends
    // "node1:zipreadyfortransferusingtag:cellnames:2048".
    String msg = localHostName + ":zipreadyfortransferusingtag:"+ tag + ":" + zipFileLength;
    String trustStore = Properties.getInstance().trustStore;
    String trustStorePass = Properties.getInstance().trustStorePassword;
    try
    {
      Output.printTrace("Making secure socket connection to " + targetHost, 3);
      Output.printTrace("Sending message that file is ready for transfer " + tag, 3);
      // The recipient answers this announcement by connecting back with startziptransferusingtag,
      // so no reply is read here.
      socket = SocketManager.getSecureSocketConnection(targetHost.trim(),Global.getSocketPort(),trustStore,trustStorePass);
      if (socket == null)
      {
        out.println("Connection refused!" + targetHost);
        return;
      }
      (new PrintWriter(socket.getOutputStream(), true)).println(msg);
      // Closed at once, which ends the recipient's handler loop after it has pulled the file over
      // its own connection.
      socket.close();
    }
    catch (Exception e)
    {
      Output.print("MessageHandler : Exception in sending message that file is ready for transfer");
      try { if (socket != null) socket.close(); } catch (Exception ex) {}
    }
  }
  
  /**
  * Method to transfer files between nodes
  */

  private void initiateZipTransfer(File fromFullFileName, File toFullFileName, String targetHost, PrintWriter out)
  {
    /*
     * Initiate the zip file transfer to the targetHost
     * Source Directory must be fromFileName and targetDirectory must be toFileName 
     */
    SSLSocket socket = null;
    String localHostName = new Host().getHostname().trim();
    // The message carries the destination path, the source path and the source length, in that
    // order, after the action name.
    String msg = localHostName + ":zipreadyfortransfer:"+ toFullFileName.getAbsolutePath() +":" + fromFullFileName.getAbsolutePath() + ":" + fromFullFileName.length();
    String trustStore = Properties.getInstance().trustStore;
    String trustStorePass = Properties.getInstance().trustStorePassword;
    try
    {
      Output.printTrace("Making secure socket connection to " + targetHost, 3);
      Output.printTrace("Sending message that file is ready for transfer " + toFullFileName.getAbsolutePath(), 3);
      socket = SocketManager.getSecureSocketConnection(targetHost.trim(),Global.getSocketPort(),trustStore,trustStorePass);
      if (socket == null)
      {
        out.println("Connection refused!" + targetHost);
        return;
      }
      (new PrintWriter(socket.getOutputStream(), true)).println(msg);
      socket.close();
    }
    catch (Exception e)
    {
      Output.print("MessageHandler : Exception in sending message that file is ready for transfer");
      try { if (socket != null) socket.close(); } catch (Exception ex) {}
    }
  }
     
    /**
  * Method to request remote node to transfer file
  */

  private void receiveFileFromNode(String targetFileName, String fileToTransfer, String fileSize, String remoteHost)
  {
    /*
     * To receive the file from the remote node
     */
    SSLSocket socket = null;
    FileOutputStream fos = null;
    try
    {
      String localHostName = new Host().getHostname().trim();
      // The remote node gets the file to send and its size.
      String msgToSend = localHostName + ":startziptransfer:"+ fileToTransfer + ":" + fileSize;
      String trustStore = Properties.getInstance().trustStore;
      String trustStorePass = Properties.getInstance().trustStorePassword;
      socket = SocketManager.getSecureSocketConnection(remoteHost.trim(),Global.getSocketPort(),trustStore,trustStorePass);
      if (socket != null)
      {
        InputStream in = socket.getInputStream();
         Output.printTrace("Requesting " + remoteHost + " to start file transfer from " + fileToTransfer, 3);
        (new PrintWriter(socket.getOutputStream(), true)).println(msgToSend);
        Output.printTrace("Reading from socket input stream of " + remoteHost + " to " + targetFileName, 3);
        byte[] bytArr = new byte[8192];
        int numberRead;
        int totalNumberRead = 0;
        // The target file is created or truncated before the first byte arrives.
        fos = new FileOutputStream(targetFileName);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        while ((numberRead = in.read(bytArr)) != -1)
        {
          // Writing stops once the byte count reaches fileSize. A read that overshoots is written
          // in full before the loop ends.
          if (Long.valueOf(fileSize) > totalNumberRead)
          {
            bos.write(bytArr,0,numberRead);
            bos.flush();
            totalNumberRead += numberRead;
            if (totalNumberRead ==  Long.valueOf(fileSize))
              break;
          }
          else
          {
            break;
          }
        }
        Output.printTrace("Total number of bytes written = " + totalNumberRead, 3);
        bos.close();
        socket.close();
      }
      else
      {
        Output.printTrace("Unable to connect to " + remoteHost, 3);
      }
    }
    catch (Exception e)
    {
      Output.print("MessageHandler : Exception in receiving file from remote node");
      e.printStackTrace();
      try { if (fos != null) fos.close(); if (socket != null) socket.close(); } catch (Exception ex) {}
    }
  }
  
  /**
  * Method to request remote node to transfer file using tag
  */

  private void receiveFileFromNodeUsingTag(String remoteHost, String tag, String fileSize)
  {
    /*
     * To receive the file from the remote node using tag
     */
    SSLSocket socket = null;
    FileOutputStream fos = null;
    try
    {
      String localHostName = new Host().getHostname().trim();
      // The file is written to this node's own path for the same tag, so both ends resolve the tag
      // the same way.
      String fileToTransfer = getCommandFromTag(tag);
      if (fileToTransfer == null) {
        return;
      }
      // The sender's startziptransferusingtag branch streams the file it resolves for the tag.
      String msgToSend = localHostName + ":startziptransferusingtag:"+ tag;
      String trustStore = Properties.getInstance().trustStore;
      String trustStorePass = Properties.getInstance().trustStorePassword;
      socket = SocketManager.getSecureSocketConnection(remoteHost.trim(),Global.getSocketPort(),trustStore,trustStorePass);
      if (socket != null)
      {
        InputStream in = socket.getInputStream();
         Output.printTrace("Requesting " + remoteHost + " to start file transfer from " + fileToTransfer, 3);
        (new PrintWriter(socket.getOutputStream(), true)).println(msgToSend);
        Output.printTrace("Reading from socket input stream of " + remoteHost + " to " + fileToTransfer, 3);
        byte[] bytArr = new byte[8192];
        int numberRead;
        int totalNumberRead = 0;
        // The existing file at that path is truncated before the transfer starts.
        fos = new FileOutputStream(fileToTransfer);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        while ((numberRead = in.read(bytArr)) != -1)
        {
          // For a 20000-byte file the chunks total 8192, 16384 and then 20000, where the loop
          // stops.
          if (Long.valueOf(fileSize) > totalNumberRead)
          {
            bos.write(bytArr,0,numberRead);
            bos.flush();
            totalNumberRead += numberRead;
            if (totalNumberRead ==  Long.valueOf(fileSize))
              break;
          }
          else
          {
            break;
          }
        }
        Output.printTrace("Total number of bytes written = " + totalNumberRead, 3);
        bos.close();
        socket.close();
          // Key stores, SSL properties, wallet, cell and repository files get mode 700 after the
          // copy.
          if (tag.equals("server.jks") || tag.equals("client.jks") ||
              tag.equals("ssl.properties") || tag.startsWith("repofile-TAG-") || 
              tag.startsWith("cellinvxml-") || tag.startsWith("cellinv-") ||
              tag.startsWith("walletfile-") || tag.equals("cellnames") || 
              tag.equals("cellips"))
          {
            try
            {
              Runtime.getRuntime().exec("chmod 700 " + fileToTransfer).waitFor();
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
      }
      else
      {
        Output.printTrace("Unable to connect to " + remoteHost, 3);
      }
    }
    catch (Exception e)
    {
      Output.print("MessageHandler : Exception in receiving file from remote node");
      e.printStackTrace();
      try { if (fos != null) fos.close(); if (socket != null) socket.close(); } catch (Exception ex) {}
    }
  }
  
  /**
  * Method to send command to a remote host
  */

  private void sendCommandToRemoteHostPrint(String remoteHost, String command, PrintWriter out, String arguments)
  {
    /*
     * Send the command to remote host
     */
    Output.printTrace("Sending command " + command + " to remote host : " + remoteHost, 3);
    SSLSocket socket = null;
    BufferedReader is = null;
    String localHostName = new Host().getHostname().trim();
    // With command "tfactloratop" and arguments "-d db1" the peer receives
    // "node1:runcommandinhost:tfactloratop:-d db1" and runs its own oratop command with those
    // arguments.
    String msgToSend = localHostName + ":runcommandinhost:"+ command +":" + arguments;
    String trustStore = Properties.getInstance().trustStore;
    String trustStorePass = Properties.getInstance().trustStorePassword;
    try
    {
      Output.printTrace("Making secure socket connection to " + remoteHost, 3);
      Output.printTrace("Sending message to execute command : " + command, 3);
      socket = SocketManager.getSecureSocketConnection(remoteHost.trim(),Global.getSocketPort(),trustStore,trustStorePass);
      if (socket == null)
      {
        out.println("Connection refused!" + remoteHost);
        return;
      }
      (new PrintWriter(socket.getOutputStream(), true)).println(msgToSend);
      is = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      String responseLine;
      // Lines are copied up to DONE, which the peer's runcommandinhost branch always sends.
      while ((responseLine = is.readLine()) != null)
      {
        if (responseLine.equals("DONE"))
          break;
        out.println(responseLine);
      }
      is.close();
      if (!socket.isClosed())
      {
        socket.close();
      }
    }
    catch (Exception e)
    {
    }
  }
  
  /**
  * Method to send command to a remote host
  */
  
  private void sendCommandToRemoteHost(String remoteHost, String command, PrintWriter out)
  {
    Output.printTrace("Sending command " + command + " to remote host : " + remoteHost, 3);
    SSLSocket socket = null;
    BufferedReader is = null;
    String localHostName = new Host().getHostname().trim();
    // The whole command is the tag, so the peer's getCommandFromTag must recognise it, for example
    // as a line starting with its tfactl path.
    String msgToSend = localHostName + ":runcommandinhost:"+ command;
    String trustStore = Properties.getInstance().trustStore;
    String trustStorePass = Properties.getInstance().trustStorePassword;
    try
    {
      Output.printTrace("Making secure socket connection to " + remoteHost, 3);
      Output.printTrace("Sending message to execute command : " + command, 3);
      socket = SocketManager.getSecureSocketConnection(remoteHost.trim(),Global.getSocketPort(),trustStore,trustStorePass);
      if (socket == null)
      {
        out.println("Connection refused!" + remoteHost);
        return;
      }
      (new PrintWriter(socket.getOutputStream(), true)).println(msgToSend);
      is = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      String responseLine;
      while ((responseLine = is.readLine()) != null)
      {
        if (responseLine.equals("DONE"))
          break;
        out.println(responseLine);
      }
      is.close();
      if (!socket.isClosed())
      {
        socket.close();
      }
    }
    catch (Exception e)
    {
    }
  }
    
	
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
			// The peer's deletehostfromnode branch deletes the host record named by the argument
			// and replies DONE.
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
					// Cleared so finally does not close the same socket again.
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
			try {if (conn != null) conn.close();} catch(Exception e) {}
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
			// The peer answers with one "host!value" line and closes, because its branch breaks
			// after replying.
			String tfaCmd = localHost+":"+"checkautopatchingenabled"+":";
			Iterator<TFAHost> it = cursor.iterator();
			while (it.hasNext())
			{
				TFAHost host = it.next();
				// Trimmed here, so a stored name with surrounding spaces still matches the local
				// name.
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
				// Not trimmed before the comparison, unlike the auto-patching check.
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
	 * Hosts come from the space-separated string nodeList instead of the database, so no cursor is
	 * opened. Refused connections are skipped without notice. Contacting stops after the first
	 * host whose reply mentions that the tag exists. For nodeList "n1 n2 n3" run on n1, only n2 is
	 * asked if its reply says the tag exists.
	 */
	private void checkTagExistsInNodes(PrintWriter out, String nodeList, String tagName)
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
			// The node list is split on single spaces.
			String[] nodes = nodeList.split(" ");
			// A peer sees another host field, checks its own repository for the tag and then
			// closes.
			tfaCmd = localHost+":"+"checktagexists"+":"+tagName;
			for (String node : nodes) {
				nxtHost = node;
				if (!nxtHost.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"+nxtHost, 3);
					conn = SocketManager.getSecureSocketConnection(nxtHost.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
					if (conn==null) continue;
					PrintWriter writer = new PrintWriter(conn.getOutputStream(), true);
					writer.println(tfaCmd);
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String replyLine = null;
					while ( (replyLine = reader.readLine()) != null) {
						// Once set, the flag stays true, but the rest of that host's reply is
						// still copied to out.
						if (replyLine.contains("Tag already exists"))
							tagexists = true;
						out.println(replyLine);
					}

					reader.close();
					if (!conn.isClosed()) conn.close();
					conn = null;
					// The first peer that reports the tag stops the loop, so hosts after it are
					// not asked.
					if (tagexists) break;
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
		String hostname = new Host().getHostname().trim();
		TFAWallet wallet = new TFAWallet(hostname);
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
	 * echoReplies is set.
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
		
		boolean echoReplies = false;
		CursorConfig cursorConfig = new CursorConfig();
		cursorConfig.setReadUncommitted(true);
		List<String> viableHosts = new ArrayList<String>();
		
		try
		{
			// "all" reads every stored host; any other value is treated as a comma list.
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
				// "node2,node3", echoReplies becomes true and remote replies are echoed. With "all"
				// it stays false and nothing remote is echoed, apart from refusal notices when it
				// is true.
				if (!node.contains(localHost))
					echoReplies=true;
			}
			
			// The peer gets the full original argument, including -node. It adds the directory
			// itself when the list contains its name, and does not forward it.
			String tfaCmd = localHost+":"+"adddirectory"+":"+dirName;
			Iterator<String> itr = viableHosts.iterator();
			while (itr.hasNext()) {
				nxtHost = itr.next();
				if (!nxtHost.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"+nxtHost, 3);
					conn = SocketManager.getSecureSocketConnection(nxtHost.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
					if(conn == null) {
						if (echoReplies)
							out.println("Connection refused!"+nxtHost);
						continue;
					}
					// Autoflush pushes the command out before the read below.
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
							if (echoReplies) {
								out.println(line);
							}
							break;
						}
						if (echoReplies)
							out.println(line);
					}
					reader.close();
					// Closed here, which ends the peer's handler loop.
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
			
			// The command carries only the directory, so each peer's removedirectory branch sees
			// an empty node list and removes it locally.
			String tfaCmd = localHost+":"+"removedirectory"+":"+dirName;
			Iterator<String> itr = viableHosts.iterator();
			while (itr.hasNext()) {
				nxtHost = itr.next();
				if (!nxtHost.equalsIgnoreCase(localHost)) {
					Output.printTrace("Making Socket connection to :"+nxtHost, 3);
					conn = SocketManager.getSecureSocketConnection(nxtHost.trim(), Global.getSocketPort(), trustStore, trustStorePwd);
					// A host that cannot be reached is skipped without any notice to out.
					if(conn == null) continue;
					try
					{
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
					}
					catch (UnknownHostException e)
					{
						Output.printTrace("Don't know about host: "+nxtHost, 1);
					}
					catch (IOException e)
					{
						// One host failing does not stop the removal on the hosts after it
						Output.printTrace("Couldn't get I/O for the connection to Host : "+nxtHost, 1);
						Output.print("MessageHandler : IOException in dumpDirectoriesInNodes");
						try {conn.close();} catch(Exception ex) {}
					}
					// Cleared after each host so a later iteration starts clean.
					conn = null;
				}
				else {
					// The local removal runs in list order alongside the remote ones, with false
					// passed as the third argument, and its outcome becomes the method's result.
					result =TFADirectoryManager.removeDirectory(dirName, out, false);
				}
			}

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
		// String.replace changes every occurrence of the local name.
		retVal = retVal.replace(localHost, remoteHost);
		String nodeType = Properties.getInstance().getNodeType();
		// For the "ODAVMGuest" node type the replacement result is discarded, and the path
		// Properties holds for that host is used instead.
		if (nodeType.equals("ODAVMGuest")) {
			retVal = Properties.getInstance().getRemoteTFAHome(remoteHost);
		}
		return retVal;
	}

    /**
     * Maps a request tag to the command or file path it stands for on the
     * local node. Returns null for unknown or rejected tags.
     *
     * @param tag
     * @return command
     */
    private String getCommandFromTag(String tag) {
        String command = null;
        Properties.getInstance();
        // The trimmed home is used to build every tfactl path and key store path below.
        String trimmedTFAHome = Properties.tfaHome.trim();
        String tfaCTLPath = trimmedTFAHome + File.separator + "bin" + File.separator + "tfactl";

        // A tag that already begins with the local tfactl path passes through, cut at the first
        // ';'.
        if (tag.startsWith(tfaCTLPath)) {
            command = tag.split(";")[0];
        } else if (tag.equals("removewallet")) {
            command = "rm -rf " + Properties.internalDir + File.separator + "tfawallet";
        } else if (tag.equals("removecellnames")) {
            command = "rm -f " + Properties.internalDir + File.separator + "cellnames.txt";
        } else if (tag.equals("removecellips")) {
            command = "rm -f " + Properties.internalDir + File.separator + "cellips.txt";
        } else if (tag.startsWith("cellinv-")) {
            // The name is the text between the first and second '-': "cellinv-c1" maps to
            // internal/.c1.inv.
            String cellName = tag.split("-")[1];
            if (cellName != null) {
                command = Properties.internalDir + File.separator + "." + cellName + ".inv";
                // NonRootMessageHandler.isWithinDirectory must confirm the path stays inside the
                // internal directory, or null is returned.
                if (!NonRootMessageHandler.isWithinDirectory(new File(Properties.internalDir), new File(command)))
                    command = null;
            }
        } else if (tag.startsWith("cellinvxml-")) {
            String cellName = tag.split("-")[1];
            if (cellName != null) {
                command = Properties.inventoryDir + File.separator + "inventory_" + cellName + ".xml";
                if (!NonRootMessageHandler.isWithinDirectory(new File(Properties.inventoryDir), new File(command)))
                    command = null;
            }
        } else if (tag.startsWith("rmcellinv-")) {
            // The same directory test is applied to the file the rm command would delete.
            String cellName = tag.split("-")[1];
            if (cellName != null) {
                command = "rm -f " + Properties.internalDir + File.separator + "." + cellName + ".inv";
                if (!NonRootMessageHandler.isWithinDirectory(new File(Properties.internalDir), new File(Properties.internalDir + File.separator + "." + cellName + ".inv")))
                    command = null;
            }
        } else if (tag.equals("maketfawallet")) {
            command = "mkdir -p " + Properties.internalDir + File.separator + "tfawallet";
        } else if (tag.equals("cellnames")) {
            command = Properties.internalDir + File.separator + "cellnames.txt";
        } else if (tag.equals("cellips")) {
            command = Properties.internalDir + File.separator + "cellips.txt";
        } else if (tag.startsWith("walletfile-")) {
            // Only the text between the first and second '-' is used as the wallet file name.
            String fileName = tag.split("-")[1];

            // Names containing ".." are refused before any path is built.
            if (fileName != null && !fileName.contains("..")) {
                try {
                    // A path under the canonical internal directory's tfawallet folder that
                    // resolves through a link gives null.
                    command = new File(Properties.internalDir).getCanonicalPath() + File.separator + "tfawallet" + File.separator + fileName;
                    if (isSymbolicLink(new File(command)))
                        command = null;
                } catch (IOException e) {
                    command = null;
                }
            }
        } else if (tag.startsWith("repofile-")) {
            // "repofile-TAG-dir1-FILE-z.zip" resolves to dir1/z.zip under the repository, since
            // each "-FILE-" becomes a separator.
            String fileName = tag.split("-TAG-")[1].replace("-FILE-", File.separator);

            if (fileName != null && !fileName.contains("..")) {
                try {
                    command = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator + fileName;
                    if (isSymbolicLink(new File(command)))
                        command = null;
                } catch (IOException e) {
                    command = null;
                }
            }
        } else if (tag.startsWith("srdcfile-")) {
            // "srdcfile-USER-u1-TAG-abc" gives user u1 and file tfa_abc.xml, found under
            // repository/suptools/srdc/user_u1. Without "-USER-" the user is root.
            String fileName = tag.split("-TAG-")[1];
            String user;
            if (tag.split("-TAG-")[0].contains("-USER-")) {
                user = tag.split("-TAG-")[0].replace("srdcfile-USER-", "");
            } else {
                user = "root";
            }

            Output.printTrace("getCommandFromTag srdc tag: " + fileName, 1);
            Output.printTrace("getCommandFromTag srdcuser: " + user, 1);

            if (fileName != null && !fileName.contains("..") && !user.contains("..")) {
                try {
                    // The file part is wrapped as "tfa_<name>.xml".
                    String completeFileName = "tfa_" + fileName + ".xml";
                    command = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator + "suptools" + File.separator + "srdc" + File.separator + "user_" + user + File.separator + completeFileName;
                    Output.printTrace("getCommandFromTag srdc command: " + command, 1);
                    if (isSymbolicLink(new File(command)))
                        command = null;
                } catch (IOException e) {
                    command = null;
                }
            }
        } else if (tag.equals("server.jks")) {
            // Key stores and ssl.properties map to fixed locations under the TFA home or the
            // internal directory.
            command = trimmedTFAHome + File.separator + "server.jks";
        } else if (tag.equals("client.jks")) {
            command = trimmedTFAHome + File.separator + "client.jks";
        } else if (tag.equals("ssl.properties")) {
            command = Properties.internalDir + File.separator + "ssl.properties";
        } else if (tag.equals("tfactloratop")) {
            // Both tfactl tags map to fixed command prefixes, and runcommandinhost appends the
            // caller's arguments after them.
            command = tfaCTLPath + " analyze -comp oratop ";
        } else if (tag.equals("tfactlruntool")) {
            command = tfaCTLPath + " run ";
        } else if (tag.contains("tfactlruntool")) {
            // Any other tag containing "tfactlruntool" gives the same run command as the bare tag.
            String toolname = tag.split(" ")[1];
            command = tfaCTLPath + " run ";
        }

        Output.printTrace("Command in getCommandFromTag :" + command, 3);

        return command;
    }

    /**
     * Maps a request tag to the command to run on a remote node, using that
     * node's TFA home. Returns null for a null or unknown tag.
     *
     * @param remoteHost
     * @param tag
     * @return command
     */
    private String getCommandFromTag(String remoteHost, String tag) {
        String command = null;

        // A null tag gives null before any path is built.
        if (tag == null) {
            return command;
        }

        // Paths are built from the peer's derived home, so commands match that node's layout.
        String tfaHome = getRemoteTFAHome(remoteHost);
        String tfaCTLPath = tfaHome + File.separator + "bin" + File.separator + "tfactl";

        // Only command tags are known here; file tags such as cellnames are not mapped for remote
        // hosts.
        if (tag.startsWith(tfaCTLPath)) {
            command = tag.split(";")[0];
        } else if (tag.equals("removewallet")) {
            command = "rm -rf " + tfaHome + File.separator + "internal" + File.separator + "tfawallet";
        } else if (tag.equals("removecellnames")) {
            command = "rm -f " + tfaHome + File.separator + "internal" + File.separator + "cellnames.txt";
        } else if (tag.equals("removecellips")) {
            command = "rm -f " + tfaHome + File.separator + "internal" + File.separator + "cellips.txt";
        } else if (tag.startsWith("rmcellinv-")) {
            String cellName = tag.split("-")[1];
            if (cellName != null) {
                // For remote hosts the cell name is not checked against the internal directory.
                command = "rm -f " + tfaHome + File.separator + "internal" + File.separator + "." + cellName + ".inv";
            }
        } else if (tag.equals("maketfawallet")) {
            command = "mkdir -p " + tfaHome + File.separator + "internal" + File.separator + "tfawallet";
        } else if (tag.equals("tfactloratop")) {
            command = tfaCTLPath + " analyze -comp oratop ";
        } else if (tag.equals("tfactlruntool")) {
            command = tfaCTLPath + " run ";
        } else if (tag.contains("tfactlruntool")) {
            String toolname = tag.split(" ")[1];
            command = tfaCTLPath + " run ";
        }

        Output.printTrace("Command in getCommandFromTag :" + command, 3);

        return command;
    }


    /**
     * Performs the action on the remote TFA nodes and returns the last status
     * line received, or failPrefix for a node whose connection fails midway.
     */
    private String performActionsInRemoteNodes(String opt, PrintWriter output,
                                               String commandName, String okPrefix,
                                               String failPrefix) {

        // Returned unchanged when there are no peers or every peer is unreachable.
        String status = "SUCCESS";
        BufferedReader input = null;
        SSLSocket clientSocket = null;
        String serverName = null;
        Host host = new Host();
        String localhost = host.getHostname().trim();
        EntityCursor<TFAHost> cursorTFAHost = null;
        String tfaServerHost = localhost;

        String trustStore = Properties.trustStore;
        String trustStorePassword = Properties.trustStorePassword;

        try {
            String filenamesString = "";

            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            // The primary index is fetched from the entity store directly.
            cursorTFAHost = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class).entities(null, cursorConfig);

            String querycmd = null;
            if (opt != null) {
                // With opt "-c" and command "defaultusers" on node1, the line is
                // "node1:defaultusers:-c"; with no opt it is "node1:defaultusers".
                querycmd = tfaServerHost + ":" + commandName.trim() + ":" + opt;
            } else {
                querycmd = tfaServerHost + ":" + commandName.trim();
            }
            // Each later status overwrites the earlier one, so a peer that fails and a later one
            // that succeeds give the success.
            for (TFAHost tfaHost : cursorTFAHost) {
                serverName = tfaHost.getHostname();
                if (!serverName.equalsIgnoreCase(localhost)) {
                    Output.printTrace("Making Socket connection to :" + serverName, 3);
                    clientSocket = SocketManager.getSecureSocketConnection(serverName.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
                    // A refused connection is reported on output but does not change the status.
                    if (clientSocket == null) {
                        output.println("MessageHandler : Connection refused! " + serverName);
                        continue;
                    } else {
                        try {
                            PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
                            out.println(querycmd);
                            input = new BufferedReader(
                                    new InputStreamReader(
                                            clientSocket.getInputStream()));
                            String inputLine;
                            while ((inputLine = input.readLine()) != null) {
                                // The first DONE, OK-prefix or fail-prefix line ends that peer's
                                // reply and becomes the status.
                                if (inputLine.equals("DONE") || inputLine.startsWith(okPrefix.trim())
                                        || inputLine.startsWith(failPrefix.trim())) {

                                    Output.printTrace("MessageHandler: Status from " + serverName + " : " + inputLine, 3);

                                    status = inputLine;
                                    break;
                                }
                                /**
                                 * This is required because the printprotocols and restrictprotocol
                                 * for other nodes will be sent to the server via this socket connection.
                                 * These are to be displayed to the user by sending it to the output printwriter
                                 * from this method
                                 */
                                else if (commandName.trim().equals("printprotocols") ||
                                        commandName.trim().equals("restrictprotocol") ||
                                        commandName.trim().equals("printconfiguredcomputenodes")) {
                                    // Lines before the status are echoed only for these three
                                    // commands and dropped for every other command.
                                    output.println(inputLine);
                                }
                            }
                            input.close();
                            if (!clientSocket.isClosed()) {
                                clientSocket.close();
                            }
                        } catch (UnknownHostException e) {
                            Output.printTrace("MessageHandler : Don't know about host: " + serverName, 1);
                        } catch (IOException e) {
                            // The node counts as failed, and the nodes after it are still asked
                            Output.printTrace("MessageHandler : Couldn't get I/O for the connection to Host : " + serverName, 1);
                            Output.print("MessageHandler : IOException in performActionsInRemoteNodes");
                            // A mid-read I/O failure marks the status as failed, and the loop goes
                            // on with the next peer.
                            status = failPrefix.trim();
                            try {
                                clientSocket.close();
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
                // For restrictprotocol a failure stops the loop, so the caller can skip the local
                // change.
                if (status.startsWith(failPrefix.trim()) && commandName.trim().equals("restrictprotocol")) {
                    break;
                }
            }
        } finally {
            try {
                cursorTFAHost.close();

            } catch (Exception exp) {
                Output.print("MessageHandler : Exception while closing the cursor in performActionsInRemoteNodes");
            }
        }
        return status;
    }

    /*
     * Check whether the node is part of TFA
     */
    public boolean isNodePartOfTFA(String hostName) {
        // An exact, case-sensitive match against the stored host names.
        if (TFAHost.getHostsInTFA().contains(hostName)) {
            return true;
        }
        return false;
    }

    private void removeKeysForUser(String userName) {
        userName = userName.trim();
        StringBuilder b = new StringBuilder();
        Properties.getInstance();

        // Keys live in <TFA home>/internal/.root, named "<user>_mykey.rsa" and the same name with
        // ".pub".
        String keyPath = b.append(Properties.tfaHome).append(File.separator).append("internal").append(File.separator).append(".root").toString();
        String privateKey = keyPath + File.separator + userName + "_mykey.rsa";
        String publicKey = keyPath + File.separator + userName + "_mykey.rsa.pub";
        // The delete results are ignored, so missing key files cause no error.
        new File(privateKey).delete();
        new File(publicKey).delete();
    }

    private String removeSubDirectoryInNodes(PrintWriter output, String directoryName, String nodeNames) {

        // Stays DONE unless this node is in the list, in which case the local result replaces it.
        String status = "DONE";

        Output.printTrace("removeSubDirectoryInNodes :" + nodeNames, 3);

        BufferedReader input = null;
        SSLSocket clientSocket = null;
        String serverName = null;
        Host host = new Host();
        String localhost = host.getHostname().trim();
        EntityCursor<TFAHost> cursorTFAHost = null;

        Properties.getInstance();
        String trustStore = Properties.trustStore;
        Properties.getInstance();
        String trustStorePassword = Properties.trustStorePassword;

        List<String> listOfNodes = new ArrayList<String>();

        try {

            CursorConfig cursorConfig = new CursorConfig();
            cursorConfig.setReadUncommitted(true);

            //Collect the list of Nodes
            if (nodeNames.equals("all")) {
                cursorTFAHost = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
                for (TFAHost tfaHost : cursorTFAHost) {
                    serverName = tfaHost.getHostname().trim();
                    listOfNodes.add(serverName);
                }
            } else {
                String[] hosts = nodeNames.split(",");
                for (String member : hosts) {
                    member = member.trim();
                    listOfNodes.add(member);
                }
            }

            //Remove the Sub-Directories on the list of Nodes.
            String querycmd = localhost + ":removesubdirectories:" + directoryName;
            // Hosts are handled in list order, with this node's removal done in place.
            for (String hostName : listOfNodes) {
                serverName = hostName.trim();
                if (!serverName.equalsIgnoreCase(localhost)) {
                    Output.printTrace("Making Socket connection to :" + serverName, 3);
                    clientSocket = SocketManager.getSecureSocketConnection(serverName.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
                    // A refused host is reported and the loop goes on.
                    if (clientSocket == null) {
                        output.println("Connection refused!" + serverName);
                    } else {
                        PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
                        out.println(querycmd);
                        input = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                        String inputLine;
                        while ((inputLine = input.readLine()) != null) {
                            // Remote lines are read until the end marker and discarded.
                            if (inputLine.equals("DONE") || inputLine.startsWith("SUCCESS") || inputLine.startsWith("FAILED")) {
                                break;
                            }
                        }
                        input.close();
                        if (!clientSocket.isClosed()) {
                            clientSocket.close();
                        }

                    }
                } else {
                    // The local status returned here is what the caller receives.
                    status = TFADirectoryManager.removeSubDirectories(directoryName, output);
                }
            }
        } catch (UnknownHostException e) {
            Output.printTrace("Don't know about host: " + serverName, 1);
        } catch (IOException e) {
            Output.printTrace("Couldn't get I/O for the connection to Host : " + serverName, 1);
            Output.print("MessageHandler : IOException in dumpDirectoriesInNodes");
        } finally {
            try {
                if (cursorTFAHost != null) cursorTFAHost.close();
            } catch (Exception exp) {
                // Ignore
            }
        }
        return status;
    }

    private void printConfig(PrintWriter out) {
        Host host = new Host();
        String localhost = host.getHostname().trim();

        String version = System.getProperty("java.version");
        // Only the first three characters of the java.version property are kept.
        version = version.substring(0, 3);
        // One "!"-separated line of 25 fields. The hostname is field 16, and the log size is in
        // MB, so 10485760 bytes print as 10.
        out.println(Properties.tfaVersion + "!" + Global.isAllowZips() + "!"
                + Global.isRtScanOn() + "!" + Global.isOdScanOn() + "!" + Global.isRtScanRunning() + "!"
                + Global.isFireZipsInRT() + "!" + Global.isFireZipsInOD() + "!" + Global.isTrimmingOn() + "!" + Global.createSymLinks + "!"
                + Global.getInventorytraceLevel() + "!" + Global.getCollectiontraceLevel() + "!" + Global.getScantraceLevel() + "!" + Global.getOthertraceLevel() + "!"
                + RepositoryManager.getInstance().getCurrentSizeMegabytes() + "!" + RepositoryManager.getInstance().getMaxSizeMegabytes() + "!" +
                localhost + "!" + Global.getMaxLogSize() / (1024 * 1024) + "!" + Global.getMaxLogCount() + "!" + Global.getMaxCoreFileSize() + "!" + Global.getMaxCoreCollectionSize()
                + "!" + Global.isAutoPurge() + "!" + Global.getMinFileAgeToPurge() + "!" + Global.getMinSpaceForRTScan() + "!" + version + "!" + Properties.publicIp);
    }

    /**
     * Method to check if a file is a symbolic link. Return true if the File is
     * symbolic. False otherwise.
     *
     * @param file
     * @return status
     */
    private boolean isSymbolicLink(File file) {
        int i = 0;

        boolean status;

        /** Any failure while resolving the path is treated as a link **/
        try {
            // Any path whose absolute and canonical forms differ counts as a link, including one
            // through a linked directory or one with "." or ".." segments.
            if (file.getAbsoluteFile().equals(file.getCanonicalFile())) {
                status = false;
            } else {
                status = true;
            }
        } catch (Exception e) {
            Output.printTrace("Exception in isSymbolicLink() : " + e.getMessage(), 1);
            status = true;
        }

        return status;
    }

    //Utility functions to set parameter in remote nodes
    private boolean updateJavaHome(String javaHomeValue) {
        boolean result = true;

        // The new home must contain bin/java, or the request fails before any node is asked.
        File javaBinFile = new File(javaHomeValue + File.separator + "bin" + File.separator + "java");
        if (!javaBinFile.exists()) {
            return false;
        }

        // Update Java Home on other nodes of TFA
        List<String> tfaHosts = TFAHost.getHostsInTFA();
        Host host = new Host();
        String localhost = host.getHostname().trim();
        String tfaHome = Properties.tfaHome;
        String tfaCTLPath = tfaHome + File.separator + "bin" + File.separator + "tfactl";
        String remoteTFAHome = "";
        String remoteTFABaseCommand = "";

        for (String eachTFANode : tfaHosts) {
            try {
                if (!eachTFANode.equalsIgnoreCase(localhost)) {
                    // The peer's home is derived by name replacement: "/u01/node1/tfa" on node1
                    // becomes "/u01/node2/tfa" for node2.
                    remoteTFAHome = tfaHome.replace(localhost, eachTFANode);
                    // "-local" asks each peer to change only its own setting.
                    remoteTFABaseCommand = remoteTFAHome + File.separator + "bin" + File.separator + "tfactl set java_home=" + javaHomeValue + " -local";

                    LogFile.writeLog("Updating JAVA_HOME on : " + eachTFANode);
                    // exec is not waited on and exit codes are not checked, so true means only
                    // that every command started. This node's own Java home is not changed here.
                    Runtime.getRuntime().exec(new String[]{tfaCTLPath, "executecommand", eachTFANode, remoteTFABaseCommand});
                }
            } catch (IOException exception) {
                Output.printTrace("Failed to Update Java Home on : " + eachTFANode + " " + exception.getMessage(), 1);
                exception.printStackTrace();
                result = false;
            } catch (Exception exception) {
                Output.printTrace("Failed to Update Java Home on : " + eachTFANode + " " + exception.getMessage(), 1);
                exception.printStackTrace();
                result = false;
            }
        }

        return result;
    }
}
