package oracle.rat.tfa;
import com.sleepycat.persist.EntityStore;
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

	private SSLSocket socket       = null; // Socket for comminication between client and server
	
	public MessageHandler(SSLSocket socket) {
		this.socket = socket;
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
		String homeHost = home.getHostname().trim();
		List hostList = TFAHost.getHostsInTFA();
		System.getProperty("user.name");
		String receivedHost = socket.getInetAddress().getCanonicalHostName().toString().split("\\.")[0].toLowerCase().trim();
	
		try {
			PrintWriter outMessage = new PrintWriter(socket.getOutputStream(), true);
			inMessage = new BufferedReader( new InputStreamReader (socket.getInputStream()));

			
			while ((serverMessage = inMessage.readLine()) != null)
			{
				// Mask secrets given through setconfig before they reach the log
				String loggedMessage = serverMessage.replaceAll("(?i)(walletpassword|cookie)=[^:]*", "$1=*****");
				Output.printTrace("Received: Message " + loggedMessage + " at Server", Integer.valueOf(3));

				String host = null;
				String actionName = null;
				String actionArgs = null;

				String[] tokens = serverMessage.split(":");
				if (tokens.length >0)
					host = tokens[0].trim();
				if (tokens.length > 1)
					actionName = tokens[1].trim();
				if (tokens.length > 2)
					actionArgs = tokens[2];
				if (tokens.length > 3)
					actionArgs = serverMessage.substring(serverMessage.indexOf(tokens[1])+tokens[1].length()+1);
				String loggedArgs = (actionArgs == null) ? null : actionArgs.replaceAll("(?i)(walletpassword|cookie)=[^:]*", "$1=*****");

				if (Properties.publicIp && !hostList.contains(receivedHost))
				{
					LogFile.writeLog ( "[CONNECTION ERROR] [" + Thread.currentThread().getName() + "] [ Connection request from IP : '"+ socket.getInetAddress().toString()+ " Hostname : "+receivedHost +"' ] " + loggedMessage);
				}
				
				Output.printTrace("Host: " + host + " Name : " + actionName + " Args : " + loggedArgs, Integer.valueOf(3));
				if(actionArgs != null)
				{
					boolean invalid = false;
					if(actionArgs.contains("-u ") || actionArgs.contains("-user ")){
						if(!actionName.equals("startdiagcollection") || host.equalsIgnoreCase(homeHost)){
							outMessage.println("Invalid User argument passed");
							LogFile.writeLog("[ERROR] [User flag cannot be passed to TFA CommandLine] " + loggedMessage);
							invalid = true;
						}
					}
					if(Security.hasInValidChars(actionArgs))
					{
						outMessage.println("Invalid characters found in argument passed");
						LogFile.writeLog("[ERROR] [Invalid characters found in TFA CommandLine] " + loggedMessage);
						invalid = true;
					}
					if(invalid)
					{
						outMessage.println("FAIL");
						
						break;
					}
				}

				boolean validAction = true;
			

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
							sslkey = new Integer (strKey);
						}

						if (sslkey == 0 && Properties.userCert == 0)
						{
							if(actionName.equals("checkTFAMain") || actionName.equals("zipreadyfortransferusingtag") ||
									actionName.equals("startziptransferusingtag") ||
									actionName.equals("checkTFAStatus") ||
									actionName.equals("setconfig") ||
									actionName.equals("runinventory") ||
									actionName.equals("ActionDone") ||
									actionName.equals("printlocationofrepository") ||
									actionName.equals("defaultusers") ||
									actionName.equals("printmax sizeofrepository") ||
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
									actionName.equals("createuserkey")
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
							actionName.equals("createuserkey")
							){
						validAction = true;
					}
					else{
						validAction = false;			
					}
				
				}

				if (!validAction){
					outMessage.println("TFA is not yet secured to run all commands");
					LogFile.writeLog("[ERROR] [TFA is not yet secured to run all commands] " + loggedMessage);
					outMessage.println ("FAIL");
					break;
				}
				else if (actionName.equals("checkTFAMain"))
				{
					outMessage.println ("CheckOK");
					break;
				}
				else if (actionName.equals("checkTFAStatus"))
				{
					String pid = getPidOfTFAMain();
					Host hname = new Host();
					String hostname = hname.getHostname().trim();
					String port = ((Integer)Global.getPortMapping().get(hostname)).toString();
					String buildID = Properties.getTFABuildID();
					if((actionArgs != null) && (actionArgs.trim().contains("noinv")))
						outMessage.println ("CheckOK!" + hostname + "!" + pid + "!" + port + "!" + Properties.tfaVersion + "!" + buildID);
					else
					{
						String inventoryRunStatus = getInventoryRunStatus();
						outMessage.println ("CheckOK!" + hostname + "!" + pid + "!" + port + "!" + Properties.tfaVersion + "!" + buildID + "!" + inventoryRunStatus);
					}

					if(host.equals(hostname))
					{
						checkTFAMainInAllNodes(outMessage);
					}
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
					outMessage.println("TFA Version : " + Properties.tfaVersion);
					outMessage.println("DONE");
					break;
				}
				else if(actionName.equals("checkautopatchingenabled"))
				{
					Host hname = new Host();
					String hostname = hname.getHostname().trim();
					outMessage.println(hostname + "!" + Properties.isAutoPatchingEnabled());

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
					ProblemSetXMLReader.listProblemSets(outMessage);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("runtasks"))
				{
					String probNum = actionArgs.trim();
					int probInt = (new Integer(probNum)).intValue();

					ProblemSetXMLReader reader = ProblemSetXMLReader.getInstance();
					int numProblems = reader.getNumberOfProblemSets();

					if (probInt > 0 && probInt <= numProblems)
					{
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
					new Action (actionName, host, "tfactl", actionArgs).store();
					outMessage.println("SUCCESS");
					actionHandled = true;
				}
				else if(actionName.equals("runodscan"))
				{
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
					if(Global.secureTFAThread != null){
						Global.secureTFAThread.keeprunning = false;
					}
					actionHandled = true;
				}
				else if(actionName.equals("dodiagcollectiontransfer"))
				{
					String[] split = actionArgs.split(":");
					String fullzipName = split[0];
					boolean delete = false;
					if (split.length > 1)
					{
						String delFlag = split[1];
						if (delFlag.equals("delete"))
							delete = true;
					}
					String[] zipFileSplit = fullzipName.split(File.separator);
					int length = zipFileSplit.length;
					String zipName = fullzipName.split(File.separator)[length-1];
					Output.printTrace("Sending file: "+zipName + " to " + host, Integer.valueOf(3));

					// Send File to Other node
					File file = new File(fullzipName);
					if (!isInsideDirectory(file, RepositoryManager.getInstance().getDirectory()))
					{
						Output.printTrace("File " + fullzipName + " is not in the repository, not sending to " + host, Integer.valueOf(1));
						break;
					}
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
					String[] split = actionArgs.split(":");
					receiveFileFromNodeUsingTag(host, split[0], split[1]);
					actionHandled = true;
				}
				else if (actionName.equals("startziptransferusingtag"))
				{
					Output.printTrace("Received message from " + host + " to start file transfer", Integer.valueOf(3));
					String tag = actionArgs.split(":")[0];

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
						outMessage.println("ERROR: Invalid Tag : " + tag);
					}
					actionHandled = true;
				}
				else if (actionName.equals("copytagfile"))
				{
					String[] split = actionArgs.split(":");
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
								arguments = arguments.split(";")[0];
							}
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
							outMessage.print("Arguments are not valid for executecommandprint : " + valueSplit);
							outMessage.println("DONE");
							break;
						}
					}
				}
				else if (actionName.equals("executecommand"))
				{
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
							if (tag.contains("-onlycell "))
							{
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
										String toText = token.substring(fmInd).trim();
										toText = "'"+toText+"' ";
										token = frmText + toText;
									}
									if (tag != null)
										tag = tag+"-"+token;
									else
										tag = token;

								}
							}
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
					String[] valueSplit = actionArgs.split(":", 2);
					String tag = valueSplit[0].trim();
					String command = getCommandFromTag(tag);
					if(command != null){
						try{
							if(valueSplit.length > 1){
								if(actionArgs.contains("-onlycell "))
								{
									command = command+":"+valueSplit[1].split(";")[0].trim();
								}else{
									command = command+" "+valueSplit[1].split(";")[0].trim();
								}
							}
							
							Output.printTrace("Trying to execute command : " + command, Integer.valueOf(3));
							Process p = null;
							if ( tag.contains(" tfactlruntool")){
								String user =tag.split(" ")[1];
								p = Runtime.getRuntime().exec(new String[]{"su",user,"-c",command});
							}else
								p = Runtime.getRuntime().exec(new String[]{"/bin/sh","-c",command});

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
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("parseevents"))
				{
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
					File INVFile = new File(Properties.inventoryXMLFile);
					if(!INVFile.exists())
					{
						outMessage.println("ERROR: Can not run analyze command now as first inventory is not yet finished.");
						outMessage.println("Check status of inventory using tfactl print status command.");
					}
					else {

						Long currentUpdated = new Long(INVFile.lastModified());
						Output.printTrace("Checking if we need to create conf file, last mod " + currentUpdated, Integer.valueOf(3));
						//check if the file propfilets.bin is present and up to date, if not rewrite it and run createtntprop
						String filename = Properties.tfaHome + File.separator  + "ext" + File.separator + "tnt" + File.separator + "conf" + File.separator + "propfilets.bin";
						if(new File(filename).exists())
						{
							FileInputStream fis = new FileInputStream(filename);
							BufferedReader propfile_b = new BufferedReader(new InputStreamReader(fis));
							String lastupdatedTime = propfile_b.readLine();
							fis.close();
							propfile_b.close();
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
							out.write((currentUpdated.longValue()) + "");
							out.close();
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
						String [] valueSplit = actionArgs.split("~");
						ArrayList<String> query = new ArrayList<String>();

						query.add("perl");
						query.add(tntExec);

						String restrictHosts = valueSplit[7].trim();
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

						query.add(valueSplit[2].trim());

						if(!relative)
							query.add(valueSplit[1].trim());

						Host hname = new Host();
						String hostname = hname.getHostname().trim();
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
					String[] actionTokens = actionArgs.split(":");
					String fileName = actionTokens[0];
					String remoteIdentifier = actionTokens[1];
					String repositoryPath = RepositoryManager.getInstance().getDirectory();
					File file = new File(repositoryPath+File.separator+remoteIdentifier+File.separator+fileName);
					Output.printTrace("file path : "+file.getAbsolutePath(), Integer.valueOf(3));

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
					String[] actionTokens = actionArgs.split(":");
					String fileName = actionTokens[0];
					String remoteIdentifier = null;
					if(actionTokens.length > 1)
						remoteIdentifier = actionTokens[1];

					String repositoryPath = RepositoryManager.getInstance().getDirectory();
					File file = new File(repositoryPath+File.separator+fileName);

					if (remoteIdentifier != null)
						file = new File(repositoryPath+File.separator+remoteIdentifier+File.separator+fileName);

					boolean deleted = false;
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
					if (actionArgs == null)
					{
						Output.printTrace("No Arguments passed for diagcollection ", Integer.valueOf(1));
						outMessage.println("No Arguments passed for diagcollection");
						outMessage.println("FAILED");
						break;
					}
					if (!actionArgs.contains(" -logid "))
					{
						Output.printTrace("logid was not passed for diagcollection ", Integer.valueOf(1));
						outMessage.println("logid was not passed for diagcollection");
						outMessage.println("FAILED");
						break;
					}
					String collectionId = actionArgs.substring(actionArgs.lastIndexOf(":") + 1).trim();
					if (collectionId == null)
					{
						Output.printTrace("Attempt to pass null CollectionID to diagcollect", Integer.valueOf(1));
						outMessage.println("Illegal parameter passed to diagcollection : collectionID");
						outMessage.println("FAILED");
						break;
					}
					if (!Pattern.matches("^[A-Za-z0-9\\-]+$", collectionId))
					{
						Output.printTrace("Attempt to pass invalid CollectionID to diagcollect as : " + collectionId, Integer.valueOf(1));
						outMessage.println("Illegal parameter passed to diagcollection : collectionID");
						outMessage.println("FAILED");
						break;
					}

					// Validate the values of the options passed to diagcollect
					String[] options = actionArgs.substring(0, actionArgs.lastIndexOf(":")).split("-");
					for (int i = 0; i < options.length; i++)
					{
						if (!invalidParam && options[i].startsWith("tag "))
						{
							String value = options[i].replaceFirst("tag ", "").trim();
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
								if (Global.maskingOn)
									requestHost = StringUtil.getReplacementFor(host);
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
							if (!Pattern.matches("^[A-Za-z0-9_\\.\\-+]+$", value))
							{
								Output.printTrace("Attempt to pass invalid -z to diagcollect as : " + value, Integer.valueOf(1));
								outMessage.println("Illegal parameter passed to diagcollection -z");
								outMessage.println("FAILED");
								invalidParam = true;
							}
						}
					}
					if (!invalidParam && !actionArgs.contains("-uid"))
					{
						closedNode = RepositoryManager.checkRepositoryIsOpenInNodes(actionArgs);
						if (closedNode != null)
						{
							Output.print("Repository is full and closed. So cannot execute action.");
							outMessage.println("Repository is full and closed in node!" + closedNode);
							outMessage.println("FAILED");
						}
					}
					if (!invalidParam && closedNode == null)
					{
						Action action = new Action(actionName, host, "tfactl", actionArgs);
						List metadataList = new ArrayList();
						Map metadata = new HashMap();
						metadata.put("collectionType", "manual");
						metadataList.add(metadata);
						action.setMetadata(metadataList);
						action.store();
						outMessage.println("SUCCESS");
					}
					actionHandled = true;
				}
				else if (actionName.equals("createSimileTimeline"))
				{
					SimileJSON helper = new SimileJSON();
					outMessage.println("SUCCESS");
					actionHandled = true;
				}
				else if(actionName.equals("modifydirectorypermission"))
				{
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

					String result = TFADirectoryManager.modifyDirectoryPermission(dirPath, permission, owner, modifyNestedDirs);
					outMessage.println(result);
					actionHandled = true;
				}
				else if(actionName.equals("adddirectory"))
				{
					String dirList = actionArgs.trim();
					Output.printTrace("actionArgs for add directory : " + dirList, Integer.valueOf(3));

					String [] valueSplit = dirList.split(":"); 
					String dirPath = valueSplit[0].trim();

					File dir = new File(dirPath);
					if(dir.exists() && dir.isDirectory())
					{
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
							outMessage.println("No directories were added to TFA");
							return;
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
							if (valueSplit[i].trim().equals("-private"))
								isPrivate = true;
							else if (valueSplit[i].trim().equals("-noexclusions"))
								exclusionPolicy = "noexclusions";
							else if (valueSplit[i].trim().equals("-collectall")){
								collectall = true;
								exclusionPolicy = "collectall";
							}
							else if (valueSplit[i].trim().startsWith("-node")){
								nodeList = valueSplit[i].trim().split(" ")[1];
								Output.printTrace("nodelist: " + nodeList, Integer.valueOf(3));
							}else if (valueSplit[i].trim().startsWith("-i"))
								inst = valueSplit[i].trim().replaceFirst("-i ", "").trim();
							else if (valueSplit[i].trim().startsWith("-d"))
								db = valueSplit[i].trim().replaceFirst("-d ", "").trim();
							else if (valueSplit[i].trim().startsWith("-r")){
								optionalComponents = valueSplit[i].trim().replaceFirst("-r ", "").trim();
								Output.printTrace("component:" + optionalComponents, Integer.valueOf(3));
							}else if (valueSplit[i].trim().startsWith("-owner"))
								dirOwner = valueSplit[i].replaceFirst("-owner ", "").trim();
						}
						// Components given as name%sub also record the subcomponent
						List componentList = new ArrayList();
						List subComponentList = new ArrayList();

						if(!optionalComponents.equals(""))
						{
							String[] subComponents = optionalComponents.split(",");
							if(subComponents != null && subComponents.length>0)
							{
								for(String subCom : subComponents){
									if(!subCom.equals(""))
									{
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

						if(("".equals(nodeList)) || ("local".equals(nodeList)) || ("all".equals(nodeList)) || (nodeList.contains(homeHost))){
							Output.printTrace("In Message Handler : isPrivate:" + isPrivate + " owner:" + dirOwner + " collectionPolicy:" + exclusionPolicy+" collectAll: "+collectall, Integer.valueOf(3));
							Output.printTrace("In Message Handler : components:" + componentList + " subcomps:" + subComponentList + " database:" + db  +" instance:"+inst, Integer.valueOf(3));

							output = TFADirectoryManager.addDirectory(dirPath, db, inst, componentList, subComponentList, "", outMessage, isPrivate, dirOwner, exclusionPolicy,collectall);
						}
						
						// Add the directory on the other nodes when a node list was passed
						if(host.equals(homeHost) && !("".equals(nodeList)))
						{
							addDirectoryInNodes(dirList, outMessage, nodeList);
						}
						outMessage.println(output);
						actionHandled = true;
					}
					else{
						outMessage.println("FAILED. Directory does not exist.");
						return;
					}
				}
				else if(actionName.equals("checkdbexistance"))
				{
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
					if (RepositoryManager.getInstance().isRepositoryOpen() )
						outMessage.println("Repository is open");
					else {
						outMessage.println("Repository is full and closed");
					}
					outMessage.println("DONE");
				}
				else if(actionName.equals("checktagexists"))
				{
					String tag = actionArgs.split(":")[0];
					if (homeHost.equals(host))
					{
						String nodeList = actionArgs.split(":")[1];
						if (nodeList != null)
							checkTagExistsInNodes(outMessage, nodeList, tag);
					}
					else
					{
						if(new File(RepositoryManager.getInstance().getDirectory() + File.separator + tag).exists())
						{
							Output.printTrace("Tag " + tag + " already exists in host " + homeHost, Integer.valueOf(3));
							outMessage.println("Tag already exists in host " + homeHost);
						}
					}
					outMessage.println("DONE");
				}
				else if (actionName.equals("checkdirectory"))
				{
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
					String [] valueSplit = actionArgs.split(":"); 
					String id = valueSplit[0].trim();
					String r = host;
					String message = valueSplit[1].trim();

					try {
						Global.remoteCollectionMessages.put(id+":"+r+":"+message);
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
					outMessage.println(CollectionManager.isCollectionRunning(id));
					actionHandled = true;
				}
				else if (actionName.equals("donebuildingremotezip"))
				{
					// The zip details follow host and action name in the raw message
					String[] zipTokens = serverMessage.split(":");
					String actArgs = zipTokens[2]+":"+zipTokens[3]+":"+zipTokens[4]+":"+zipTokens[5]+":"+zipTokens[6]+":"+zipTokens[7];
					if (zipTokens.length > 8)
						actArgs = zipTokens[2]+":"+zipTokens[3]+":"+zipTokens[4]+":"+zipTokens[5]+":"+zipTokens[6]+":"+zipTokens[7]+":"+zipTokens[8];
					new Action (actionName, host, "tfactl", actArgs).store();
					actionHandled = true;
				}
				else if(actionName.equals("completeddiagcollection"))
				{
					Output.printTrace("Inside completeddiagcollection " + actionArgs, Integer.valueOf(3));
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
					String [] valueSplit = dirList.split(":"); 
					dirPath = valueSplit[0];
					Output.printTrace("In remove directory dirPath: " + dirPath, Integer.valueOf(3));
					String nodelist = "";

					if(valueSplit.length > 1)
						nodelist = valueSplit[1];

					Output.printTrace("In remove directory nodelist: " + nodelist, Integer.valueOf(3));
					if(("".equals(nodelist)) || ("local".equals(nodelist)))
					{
						output = TFADirectoryManager.removeDirectory(dirPath, outMessage, false);
					}
					else{
						if(host.equals(homeHost))
							output = removeDirectoryInNodes(outMessage, dirPath, nodelist);
					}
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
					String buildID = Properties.getTFABuildID();
					outMessage.println(buildID);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("printconfiguredcomputenodes"))
				{
					try{
						//Print Compute Node
						String agentNodes = Properties.internalDir + File.separator + "cellnames.txt";
						if(new File(agentNodes).exists())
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
					String javaHome = actionArgs.trim().split(";")[0];
					if(updateJavaHome(javaHome))
						outMessage.println("SUCCESS");
					else
						outMessage.println("FAIL");
					actionHandled = true;
				} 
				else if (actionName.equals("setconfig"))
				{

					String ishome = new Host().getHostname().trim();
					Output.printTrace("flags for setconfig : "+loggedArgs, Integer.valueOf(4));
					String fixName = actionArgs.trim();
					String flag = null;
					if(actionArgs.contains(":"))
					{
						if(actionArgs.split(":").length == 3)
							flag = actionArgs.split(":")[2].trim();
						else{
							fixName = actionArgs.split(":")[0].trim();
							flag = actionArgs.split(":")[1].trim();
						}
					}
					if(host.equals(ishome) && flag != null && flag.equals("1"))
					{
						Output.printTrace("Setting flag across cluster...", Integer.valueOf(3));
						setConfigInAllNodes(outMessage, fixName);
					}
					if ( fixName.startsWith("sslconfig"))
					{
						String[] sslTokens = actionArgs.trim().split(":");
						writeSslConfig(sslTokens);
						outMessage.println("DONE");
					}
					String[] valueSplit = fixName.trim().split("=");
					if(valueSplit.length > 1)
					{
						String var = valueSplit[0].trim();
						String val = valueSplit[1].trim();

						if(var.equalsIgnoreCase("rtscan")){

							if(val.equalsIgnoreCase("true")){
								Global.setRtScanOn(true);

								ishome = new Host().getHostname().trim();
								// Queue an action that starts the real time scan
								new Action ("startrtscan",ishome,"MessageHandler","").store();
							}
							else{
								Global.setRtScanOn(false);
								Output.printTrace("Waiting for RT scanner thread to complete...", Integer.valueOf(3));
								Global.getRtScanThread().stopRTScanner();
								Global.setRtScanRunning(false);
							}
							updateConfigPropertiesFile("rtscan", val);
						}
						else if(var.equalsIgnoreCase("minSpaceForRTScan")){
							Global.setMinSpaceForRTScan(new Integer(val));
							updateConfigPropertiesFile("minSpaceForRTScan", val);
						}
						else if(var.equalsIgnoreCase("cookie")){
							Properties.getInstance().setTFACookie(val);
							Output.printTrace("Updating cookie in bdb......", Integer.valueOf(3));
							updateCookieInBdb();
						}
						else if(var.equals("buildversion")){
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
							if(val.equalsIgnoreCase("true")){
								Global.setSecureAddOn(true);
							}
							else{
								Global.setSecureAddOn(false);
							}						
						}
						else if( var.equalsIgnoreCase("tracelevel")){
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

							if(val.equalsIgnoreCase("true")){
								Properties.setAutoPatchingEnabled(true);
							}
							else{
								Properties.setAutoPatchingEnabled(false);
							}
						}
						else if(var.equalsIgnoreCase("walletpassword")){
							Properties.getInstance().setWalletPassword(val);
							Output.printTrace("Updating wallet password in bdb......", Integer.valueOf(3));
							updateWalletPasswordInBdb();
						}
						else{
							Output.printTrace("Unknown option : " + var, Integer.valueOf(3));
						}
						outMessage.println("DONE");
						actionHandled = true;
					}
				}
				else if(actionName.equals("checktfaaccess"))
				{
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
					String[] userDetails = actionArgs.split(":");
					boolean isAdmin = false;

					if(userDetails[3].contains("true"))
						isAdmin = true;

					if (TFAAccessManager.addTFAUser(userDetails[1], userDetails[2], isAdmin))
					{
						outMessage.println("ADDED");
						if((userDetails[0].trim().equalsIgnoreCase("-c")) && host.equals(homeHost))
						{
							TFAAccessManager.performActionsInRemoteNodes(actionArgs, outMessage, "addtfauser", "ADDED", "FAIL");
						}
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("unblocktfauser"))
				{
					String[] userDetails = actionArgs.split(":");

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
					long maxSizeMb = (long) Integer.parseInt(logdetails[0])*1024*1024;

					long currMaxSizeMb = 0;
					Global.setMaxLogSize(maxSizeMb);
					if (TFALogManager.updateTFALogSize(maxSizeMb))
					{
						outMessage.println("UPDATED");
						if((logdetails[1].trim().equalsIgnoreCase("-c")) && host.equals(homeHost))
							TFALogManager.performActionsInRemoteNodes(actionArgs, outMessage, "updateMaxLogSize", "UPDATED", "FAIL");
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("updateMaxLogCount"))
				{
					String[] logdetails = actionArgs.split(":");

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
					String[] options = actionArgs.split(" ");
					String newValue = options[0];
					if (options[0].equalsIgnoreCase("CURRENT"))
						valid = true;
					if (!valid)
						valid = checkForValidity(newValue);
					if (!valid)
						valid = isDirectoryEmpty(newValue);
					if (valid)
					{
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
					TFAHostManager.addHostOnly(actionArgs, "blah", "blah", "/blah");
					outMessage.println("SUCCESS");
					actionHandled = true;
				}
				// Prints NULL if no ExaDom0 host is registered
				else if (actionName.equals("printExaDom0"))
				{
					Output.printTrace("Inside printExaDom0 for : "+actionArgs, Integer.valueOf(3));
					String closeTag = "NULL";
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
					String output = Dom0PrivateNetwork.addIP(actionArgs);
					if(output.equals("SUCCESS"))
					{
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
					ExaDom0RegistryManager.addReplaceExaDom0Host(host);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("ziptracesfordates"))
				{
					Output.printTrace("We got into ziptracesfordates", Integer.valueOf(3));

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
					
					if(actionArgs.contains(":"))
					{
						newHost = actionArgs.split(":")[0].trim();
						String cli = actionArgs.split(":")[1].trim();
						String remotePort = actionArgs.split(":")[2].trim();

						Output.printTrace("nodeName : " + newHost + " remoteport : " + remotePort + " is_commandline : " + cli, Integer.valueOf(3));

						if(remotePort.equals("-1") && !Global.getPortMapping().containsKey(newHost))
						{

							String port = SocketManager.getTFAPort(newHost);

							if(port != null)
							{
								Output.printTrace("Port on which TFA is listening in node " + newHost + " : " + port, Integer.valueOf(3));

								Map portMapping = Global.getPortMapping();
								portMapping.put(newHost, new Integer(port).intValue());
								Properties.getInstance().writePortMappingToFile(portMapping);
								
								Output.printTrace("After determining remotePort, portMapping in Global : " + Global.getPortMapping(), Integer.valueOf(3));
							}
							else
							{
								Output.printTrace("Could not determine the port on which TFA is running on node " + newHost , Integer.valueOf(3));
								outMessage.println("FAILED - Could not determine TFA port");
								return;
							}
						}else if(!remotePort.equals("-1")){
							Output.printTrace("Port on which TFA is listening in node " + newHost + " : " + remotePort, Integer.valueOf(3));

							Map portMapping = Global.getPortMapping();
							portMapping.put(newHost, new Integer(remotePort).intValue());
							Properties.getInstance().writePortMappingToFile(portMapping);
							Output.printTrace("portMapping in Global : " + Global.getPortMapping(), Integer.valueOf(3));
						}
					}
					String result = TFAHostManager.addHost(newHost, "blah", "blah", "/blah");


					outMessage.println(result);
					actionHandled = true;
				}
				else if (actionName.equals("removehost"))
				{

					String result = TFAHostManager.removeHost(actionArgs, host);
					Map portMapping = Global.getPortMapping();
					portMapping.remove(actionArgs.trim());
					Output.printTrace("updating port mapping after removal of " +actionArgs, Integer.valueOf(3));
					Output.printTrace("port mapping after removal" + portMapping, Integer.valueOf(3));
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
					sendSelfUninstallToHosts(outMessage);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("deletehostfromnode"))
				{
					String hostToDelete = actionArgs.trim();
					Output.printTrace("Received request to delete "+hostToDelete +" from node" , Integer.valueOf(3));

					EntityStore store = DbManager.getInstance().getEntityStore();
					TFAHostDA accessor = new TFAHostDA(store);
					if(accessor.pIdx.delete(hostToDelete)) {}

					outMessage.println("DONE");
					actionHandled = true;

				}
				else if (actionName.equals("gethashkey"))
				{
					GPNPProfileXMLReader profileReader = GPNPProfileXMLReader.getInstance(); 
					String res = profileReader.getHashKey();
					outMessage.println(res);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("addcluster"))
				{
					outMessage.println("SUCCESS");
					actionHandled = true;
				}
				else if (actionName.equals("showactionmonitor"))
				{
					Action.printAll(outMessage, null);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("getLogDirectory"))
				{
					outMessage.println(Properties.getInstance().logDir.trim() + "!");
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("getInventoryLocation"))
				{
					String thishost = actionArgs.trim();

					if(homeHost.equals(thishost))
					{
						outMessage.println(Properties.getInstance().inventoryDir.trim() + "!");
					}
					else{
						dumpRemoteInventoryLocation(outMessage, thishost);
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printrepository"))
				{
					String host1 = "";

					if ( actionArgs == null ){
						RepositoryManager.getInstance().printRepository(outMessage);
					}
					else{
						host1 = actionArgs.trim();
					}

					if(host.equals(homeHost))
					{
						dumpRepositoryInAllNodes(outMessage, host1);
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printlocationofrepository"))
				{
					outMessage.println( RepositoryManager.getInstance().getDirectory());
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("getRepositoryLocation"))
				{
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
					String newHost = StringUtil.getReplacementFor(actionArgs.trim());
					outMessage.println(newHost + "!");
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("printmaxsizeofrepository"))
				{
					outMessage.println(RepositoryManager.getInstance().getMaxSizeMegabytes() );
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printactions"))
				{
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
					TFACookieDA accessor = new TFACookieDA();
					TFACookie entry = (TFACookie)accessor.pIdx.get(hostname);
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
					TFAWalletDA accessor = new TFAWalletDA();
					TFAWallet entry = (TFAWallet)accessor.pIdx.get(hostname);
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
					String printOutput = CollectionManager.printCollections(outMessage);
					outMessage.println(printOutput);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("stopcollection"))
				{
					String printOutput = CollectionManager.stopCollection(actionArgs.trim(), outMessage);
					outMessage.println(printOutput);
					actionHandled = true;
				}
				else if (actionName.equals("printhosts"))
				{
					Output.printTrace("Print Hosts Requested", Integer.valueOf(3));
					TFAHost.printAll(outMessage);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("getsubcompvalues"))
				{
					Output.printTrace("getsubcompvalues: " + actionArgs, Integer.valueOf(1));
					outMessage.print(ComponentEntityManager.getSubCompValues(actionArgs.trim()));
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printdom0ip"))
				{
					Output.printTrace("Print Dom0IP Requested", Integer.valueOf(3));
					Dom0PrivateNetwork.printAll(outMessage);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printprotocols"))
				{
					Output.printTrace("Print Protocols Requested", Integer.valueOf(3));
					outMessage.println("Available : "+ Global.availableProtocols + "!" + homeHost);
					outMessage.println("Restricted : "+ Global.restrictedProtocols + "!" + homeHost);
					if(host.equals(homeHost))
					{
						performActionsInRemoteNodes(null, outMessage, "printprotocols", "SUCCESS", "FAIL");
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("restrictprotocol"))
				{
					Output.printTrace("Restrict Protocol Requested: "+actionArgs, Integer.valueOf(3));
					String [] options = actionArgs.trim().split(":");
					String protocol = options[0];
					String force = options[1];
					String handleRS = "SUCCESS";

					if(host.equals(homeHost))
					{
						handleRS = performActionsInRemoteNodes(actionArgs.trim(), outMessage, "restrictprotocol", "SUCCESS", "FAILED");
					}
					Output.printTrace("Restrict Protocol remote status: "+handleRS, Integer.valueOf(3));
					boolean validate = false;
					if (handleRS.equals("SUCCESS") || handleRS.equals("DONE"))
					{
						if (Global.availableProtocols.contains(protocol))
						{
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
						outMessage.println(handleRS);
					}
					if(validate)
					{
						Global.availableProtocols.remove(protocol);
						Global.restrictedProtocols.add(protocol);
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
					long timeInSeconds = 86400L; // 1 day
					String cellName = null;
					String[] args = actionArgs.trim().split(" ");
					String sincetime = null;
					List cellNames = new ArrayList();

					for(int i=0;i<args.length;i++)
					{
						String arg = args[i].trim();
						if (arg.equalsIgnoreCase("-since"))
						{
							sincetime = args[i+1];
							String timeInFormat = null;

							if(sincetime.endsWith("h")){
								timeInFormat = sincetime.substring(0,sincetime.indexOf("h"));
								if(timeInFormat != null){
									int timeInHours = (new Integer(timeInFormat)).intValue();
									timeInSeconds = timeInHours *60*60;
									Output.printTrace("timeInHours " + timeInHours + " diffInSecs " + timeInSeconds, Integer.valueOf(3));
								}
							}else if(sincetime.endsWith("d")){
								timeInFormat = sincetime.substring(0,sincetime.indexOf("d"));
								if(timeInFormat != null){
									int timeInDays = (new Integer(timeInFormat)).intValue();
									timeInSeconds = timeInDays * 24 *60*60;
									Output.printTrace("timeInDays " + timeInDays + " diffInSecs " + timeInSeconds, Integer.valueOf(3));
								}
							}
						}

						if (arg.equalsIgnoreCase("-cell"))
						{
							cellName = args[i+1];
							if(cellName.equalsIgnoreCase("all")){
								String agentNodes = Properties.tfaHome + File.separator + "internal" + File.separator + "cellnames.txt";
								if(new File(agentNodes).exists())
								{
									try{

										BufferedReader br = new BufferedReader(new FileReader(agentNodes));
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
					InstanceStartup.printEvents(outMessage, timeInSeconds);
					InstanceShutdown.printEvents(outMessage, timeInSeconds);
					DatabaseParameter.printEvents(outMessage);
					DatabaseGeneralError.printEvents(outMessage, timeInSeconds);
					AlertClusterEviction.printEvents(outMessage, timeInSeconds);
					AlertClusterReconfiguration.printEvents(outMessage, timeInSeconds);
					Generic.printEvents(outMessage, timeInSeconds);
					AdrIncident.printEvents(outMessage, timeInSeconds);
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
					InventoryRun.print(outMessage);

					if(host.equals(homeHost))
					{
						dumpInventoryRunStatsInAllNodes(outMessage);
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if(actionName.equals("lastrediscoveryrun")) {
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

					if(host.equals(homeHost)) {
						printIPAddress(outMessage);
					}
					outMessage.println("DONE");
					actionHandled = true;
				}
				else if (actionName.equals("printinternalconfig"))
				{
					Output.printTrace("Print Internal Config Requested " + actionArgs, Integer.valueOf(3));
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
					LogFile.tailLog(outMessage);
					outMessage.println("DONE");
					actionHandled = true;
				}
				else
				{
					if(!actionHandled){
						outMessage.println("Unknown Action received");
						outMessage.println ("FAIL");
					}
				}
			}

			Output.printTrace("MessageHandler : Closing and Exiting", Integer.valueOf(3));
			outMessage.close();
			inMessage.close();
			socket.close();
		}
		catch (SSLHandshakeException e) {
			Output.printTrace("SSLHandshake Failed. Cannot process request from host : "+receivedHost, Integer.valueOf(1));
		}
		catch (IOException e)
		{
			Output.print ("MessageHandler : IOException in running MessageHandler thread");
			e.printStackTrace();

		}
	}

	private static boolean isInsideDirectory(File file, String baseDir) throws IOException
	{
		String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}
}
