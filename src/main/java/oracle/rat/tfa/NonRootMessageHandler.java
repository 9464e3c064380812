/*
 * Serves one client connection per thread on behalf of a non-root user. It admits the user by
 * checking an access list and a session directory, then collects a public key line by line and
 * compares it with a stored key pair. After that it answers commands of the form host:name:args
 * until the client disconnects or a command ends the session. Many commands answer locally and,
 * when the requested host is this node, also query every other registered host over SSL sockets
 * and relay their lines. Those peer helpers share one pattern: read the trust store settings, walk
 * a read-uncommitted cursor of TFAHost entities, send one action line per peer and copy the reply
 * into the client's writer.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.ssh.UserAuthPubKey;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.xml.SimileJSON;

import org.apache.commons.io.FileUtils;

/*
 *  Message Handler for running server commands as non-root user
 */
public class NonRootMessageHandler implements Runnable {
	/**
	 * Accepted client connection owned by this handler; run closes it after a login failure and
	 * after the command loop ends, but not from its exception handlers.
	 */
	private Socket socket = null;
	/**
	 * Regex that splits on a colon not followed by a backslash, so an escaped colon stays inside
	 * its field. For example "t1:h2" gives "t1" and "h2", while "C:\dir" is left whole. Only
	 * copytagfile uses it.
	 */
	private String TFAARGSEP = ":(?!\\\\)";
	/**
	 * User this connection acts for. It is first set from the reqUser marker and can be reassigned
	 * while key lines are read. It then names the session directory, the stored key file, the
	 * -user value injected into diagcollect and the srdc report directory.
	 */
	private String reqUser = "";

	/**
	 * Only stores the socket; all reading and writing happens in run on the handler's own thread.
	 */
	public NonRootMessageHandler(Socket socket) {
		this.socket = socket;
	}

	/**
	 * Runs the session in three phases. First, the opening line must carry the reqUser marker for
	 * a user with access. Second, decrypted key lines go into a temporary .pub file until the
	 * finished_keyfile marker triggers a key-pair comparison. Third, each later line is dispatched
	 * on its name field. A failed check answers LOGINFAILED and closes the streams and socket. A
	 * command that ends in continue keeps the connection for more requests, while one that ends in
	 * break finishes the session after its reply.
	 */
	public void run() {

		Thread.currentThread().setName("NonRootMessageHandler");
		BufferedWriter bw = null;
		// set once any action has been handled on this connection
		int actionHandled = 0;
		// 0 while key lines are still expected and 1 once the finished_keyfile marker has been
		// accepted; nothing resets it.
		int keyFileFinished = 0;
		String version = "";

		// Computed once per connection and returned unchanged by every getTFARunMode request on
		// it.
		String mode = Properties.TFARunMode.toUpperCase();
		String hostName = new Host().getHostname().trim();
		// Host list snapshot taken at connect time; the membership checks in copytagfile and
		// executecommandprint use this copy, so hosts registered later in the session are not
		// seen.
		List hostsInTFA = TFAHost.getHostsInTFA();

		long thisthreadid = Thread.currentThread().getId();

		// Thread id plus the current millisecond gives a name that differs between live handler
		// threads; thread 42 at time 1000 writes "42_1000.pub".
		String sKeyFileName = thisthreadid + "_" + System.currentTimeMillis() + ".pub";

		String sKeyFilePath = Properties.tfaHome + File.separator + "internal" + File.separator + ".root"
				+ File.separator + sKeyFileName;

		// Default stored key path; it is replaced by the per-user "<reqUser>_mykey.rsa" path as
		// soon as a key line arrives.
		String userKeyFileName = Properties.tfaHome + File.separator + "internal" + File.separator + ".root"
				+ File.separator + "mykey.rsa";

		File sKeyFile = new File(sKeyFilePath);
		FileWriter fw = null;

		File sFile = null;
		try {

			// The temporary key file is created before any login check, which is why each
			// rejection branch below deletes it before answering.
			fw = new FileWriter(sKeyFile);
			bw = new BufferedWriter(fw);

			InputStream clientSocketIn = socket.getInputStream();
			// Autoflush is on so every println reaches the client at once; the client reads line
			// by line and waits for terminators such as DONE or FAIL.
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(clientSocketIn));
			String fromClient;
			/*
			 * Initial handshake for Login Validation
			 */
			fromClient = in.readLine();

			// If the client closes before sending anything, validation is skipped and reqUser
			// stays empty. The session path below then resolves to the home directory itself,
			// which isWithinDirectory rejects because it is not strictly below the base, so the
			// client gets LOGINFAILED.
			if (fromClient != null) {

				if (fromClient.contains("~~~~~~reqUser=")) {
					// Takes the text between the first '=' and the next '~';
					// "~~~~~~reqUser=dbuser~~~~~~" yields "dbuser".
					reqUser = fromClient.split("=")[1].split("~")[0].trim();
					// The user must pass the access check before anything else; a refused user
					// never receives a session id.
					if (!TFAAccessManager.checkUserAccess(reqUser)) {
						try {
							sKeyFile.delete();
						} catch (Exception e) {

							Output.printTrace("Could not delete keyFile" + sKeyFilePath, 1);
						}

						Output.printTrace("Access Denied. User " + reqUser + " does not have permission to run TFA.", 1);
						out.println("LOGINFAILED");
						out.close();
						in.close();
						socket.close();
						return;
					}
				} else {
					// A first line without the reqUser marker is treated as an invalid request and
					// refused the same way.
					try {
						sKeyFile.delete();
					} catch (Exception e) {

						Output.printTrace("Could not delete keyFile" + sKeyFilePath, 1);
					}

					Output.printTrace("Access Denied. Invalid request.", 1);
					out.println("LOGINFAILED");
					out.close();
					in.close();
					socket.close();
					return;
				}
			}

			// The session directory ".<user>" must already exist directly under the home.
			// Canonical comparison rejects a user name whose dots or separators would resolve
			// outside the home.
			File sessionFile = new File(Properties.tfaHome + File.separator + "." + reqUser);
			if (!sessionFile.exists() || !isWithinDirectory(new File(Properties.tfaHome), sessionFile)) {
				try {
					sKeyFile.delete();
				} catch (Exception e) {

					Output.printTrace("Could not delete keyFile" + sKeyFilePath, 1);
				}

				Output.printTrace("Access Denied. User " + reqUser + " does not have permission to run TFA.", 1);
				out.println("LOGINFAILED");

				out.close();
				in.close();
				socket.close();
				return;
			}

			// The millisecond time doubles as the session id; it is sent to the client and names
			// the lock file.
			long sessionid = System.currentTimeMillis();
			String sessionidFilePath = Properties.tfaHome + File.separator + "." + reqUser + File.separator + sessionid
					+ "_session.lk";
			sFile = new File(sessionidFilePath);
			// touch creates the lock file empty, or updates its modification time if it is already
			// there.
			FileUtils.touch(sFile);
			// set permissions to strictly user
			Runtime.getRuntime().exec(new String[] { "chown", reqUser, sessionidFilePath });
			// exec starts chown and chmod without waiting for them, so the permission change may
			// still be in progress when the sessionid line is sent.
			Runtime.getRuntime().exec(new String[] { "chmod", "700", sessionidFilePath });

			// The client learns the session id from this line; the lock file named after it is
			// what checkAndRemoveFile later deletes.
			out.println("sessionid=" + sessionid);

			// Reads until the client closes the stream or a command breaks out; both phases share
			// this loop and keyFileFinished decides which branch handles a line.
			while ((fromClient = in.readLine()) != null) {

				// The lock file is removed when the first line after the handshake arrives, so it
				// exists only between the sessionid reply and the client's next line; later calls
				// find no file and do nothing.
				checkAndRemoveFile(sFile);

				if (keyFileFinished == 0) {
					if (fromClient.contains("------finished_keyfile------")) {

						// Closing the writer flushes every received key line to disk before the
						// comparison reads the file.
						keyFileFinished = 1;
						bw.close();
						UserAuthPubKey akey = new UserAuthPubKey();
						// Compares against "<reqUser>_mykey.rsa.pub", or "mykey.rsa.pub" if no key
						// line arrived before the marker.
						String path_userpubkeyfile = userKeyFileName + ".pub";
						boolean validKey = true;
						// Access is checked again because reqUser may have changed during the key
						// phase, for example to root or to the user named at the end of a key
						// line.
						if (TFAAccessManager.checkUserAccess(reqUser)
								&& isWithinDirectory(sKeyFile.getParentFile(), new File(path_userpubkeyfile))) {
							// Succeeds only when the stored public key and the received one form
							// the same key pair; any other outcome ends the session with
							// LOGINFAILED.
							validKey = UserAuthPubKey.sameKeyPairPub(path_userpubkeyfile, sKeyFilePath);
						} else {
							validKey = false;
						}
						try {
							// The temporary key file is deleted whether or not the key matched,
							// before the result is acted on.
							sKeyFile.delete();
						} catch (Exception e) {

							e.printStackTrace();
						}
						if (!validKey) {

							Output.printTrace("Access Denied. User " + reqUser + " does not have permission to run TFA.",
									1);
							out.println("LOGINFAILED");
							out.close();
							in.close();
							socket.close();
							return;
						}

						// The marker line is not a command; the next line is the first one
						// dispatched.
						continue;
					} else if (fromClient.contains("~~~~~~reqUser=")) {
						// A repeated reqUser marker during the key phase switches the user without
						// being written to the key file.
						reqUser = fromClient.split("=")[1].split("~")[0].trim();
						continue;
					}
					// The per-user key path is rebuilt on every key line so decryption uses the
					// current reqUser's key.
					userKeyFileName = Properties.tfaHome + File.separator + "internal" + File.separator + ".root"
							+ File.separator + reqUser + "_mykey.rsa";

					try {
						// If decryption throws, the stack trace is printed and the raw line is
						// written to the key file unchanged.
						fromClient = EncryptionUtil.decrypt(fromClient, userKeyFileName);
					} catch (Exception e1) {

						e1.printStackTrace();
					}

					bw.write(fromClient);
					bw.newLine();
					// A decrypted line containing " root@" makes the session act as root for the
					// later access check and key lookup.
					if (fromClient.contains(" root@")) {
						reqUser = "root";
						String user[] = fromClient.split("@");
						if (user[user.length - 1].trim().equals(hostName)) {
						}
					} else if (fromClient.contains("rsa")) {
						String temp[] = fromClient.trim().split(" ");
						reqUser = temp[temp.length - 1].trim();

						userKeyFileName = Properties.tfaHome + File.separator + "internal" + File.separator + ".root"
								+ File.separator + reqUser + "_mykey.rsa";

					}
					continue;
				}
				/*
				 * Running Triage TFA
				 */

				Output.printTrace("Non Root userName " + reqUser, 3);

				Output.printTrace("Non Root Received: Message " + fromClient + " at Server", 3);

				String Host = null;
				String Name = null;
				String Args = null;

				// Commands have the form host:name:args. When there are more than two colons, Args
				// is everything after the name and its colon, so colons inside the arguments
				// survive. For example "h1:printactions:a:b" gives Host h1, Name printactions and
				// Args "a:b".
				String temp[] = fromClient.split(":");

				if (temp.length > 0)
					Host = temp[0];
				if (temp.length > 1)
					Name = temp[1].trim();
				if (temp.length > 2)
					Args = temp[2];

				if (temp.length > 3)
					Args = fromClient.substring(fromClient.indexOf(temp[1]) + temp[1].length() + 1);

				Output.printTrace("Host: " + Host + " Name : " + Name + " Args : " + Args, 3);

				// Arguments are screened before dispatch. A user flag or a character rejected by
				// Security.hasInValidChars prints its own message, then a single FAIL, and the
				// session ends.
				if (Args != null) {
					boolean isValid = true;
					if (Args.contains("-u ") || Args.contains("-user ")) {
						out.println("Invalid User argument passed");

						LogFile.writeLog("[ERROR] [User flag cannot be passed to TFA CommandLine] " + fromClient);
						isValid = false;
					}

					if (Security.hasInValidChars(Args)) {
						out.println("Invalid characters found in argument passed");

						LogFile.writeLog("[ERROR] [Invalid characters found in TFA CommandLine] " + fromClient);
						isValid = false;
					}

					if (!isValid) {
						out.println("FAIL");
						break;
					}

				}
				// Dispatch on the command name. Branches that end in break close the session after
				// their reply; branches that end in continue wait for the next line.
				if (Name.equals("checkTFAMain")) {
					// Liveness probe: one CheckOK line, then the session ends.
					out.println("CheckOK");
					break;
				} else if (Name.equals("getTFARunMode")) { /* TFA Run Mode */
					out.println("TFA_RUN_MODE:" + mode);
					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("checkTFAStatus")) { /* TFA Status */
					// Replies "CheckOK!host!pid!port!version!build", followed by
					// "!inventoryStatus" unless the arguments contain noinv, and then closes
					// without a DONE line.
					String pid = getPidOfTFAMain();
					String hName = new Host().getHostname().trim();
					// Looks up this node's port in the global host-to-port map using the trimmed
					// local host name.
					String port = Integer.toString(Global.getPortMapping().get(hName));
					String buildID = Properties.getTFABuildID();
					if (Args != null && Args.trim().contains("noinv")) {
						out.println("CheckOK!" + hName + "!" + pid + "!" + port + "!" + Properties.tfaVersion + "!"
								+ buildID);
					} else {
						String invStatus = getInventoryRunStatus();
						out.println("CheckOK!" + hName + "!" + pid + "!" + port + "!" + Properties.tfaVersion + "!"
								+ buildID + "!" + invStatus);
					}

					// Other hosts are queried only when the request named this node as Host. A
					// request naming another host is answered with the local line alone.
					if (Host.equals(hName)) {
						checkTFAMainInAllNodes(out);
					}
					break;
				} else if (Name.equals("Bye")) {
					out.println("Bye");
					break;
				}

				else if (Thread.interrupted()) {
					out.println("Closing due to Interruption");
					out.println("Bye");
					Output.printTrace("Received Message to shutdown through Interrupt", 2);
					break;
				} else if (Name.equals("checkversion")) {
					// Version reply ends the session after DONE.
					out.println("TFA Version : " + Properties.tfaVersion);
					out.println("DONE");
					break;
				} else if (Name.equals("runinventory")) {
					Output.printTrace("Inside runinventory in NonRootMessageHandler : " + Args, 3);

					// Records an Action for the inventory run and replies SUCCESS as soon as store
					// returns, without waiting for the inventory itself.
					Action action = new Action(Name, Host, "tfactl", Args);
					action.store();
					out.println("SUCCESS");
					actionHandled = 1;
					continue;
				} else if (Name.equals("runodscan")) {
					// An on-demand scan is refused when that scan type is switched off or a
					// real-time scan is running; only otherwise is an Action stored.
					if (!Global.isOdScanOn()) {
						out.println("On Demand Scan is disabled");
						out.println("FAILED");
					} else if (Global.isRtScanRunning()) {
						out.println("Real Time scan is running");
						out.println("FAILED");
					} else {
						Action action = new Action(Name, Host, "tfactl", Args);
						action.store();
						out.println("SUCCESS");
					}
					actionHandled = 1;
					continue;
				} else if (Name.equals("copytagfile")) {
					// Args is "tag:host", split with the escaped-colon-aware separator. The target
					// host must be in the snapshot taken at connect time.
					String tag = (Args.split(TFAARGSEP)[0]).trim();
					String host = (Args.split(TFAARGSEP)[1]).trim();

					Output.printTrace("Action copytagfile tag: " + tag + " remoteHost: " + host, 3);

					if (hostsInTFA.contains(host)) {
						// getCommandFromTag resolves the tag to a local file path or command; null
						// means the tag is unknown or a path check rejected it.
						String cmd = getCommandFromTag(tag);
						Output.printTrace("ActionName copytagfile command after get: " + cmd, 3);
						if (cmd != null) {
							Output.printTrace("ActionName copytagfile tag is >>" + tag + "<<", 3);
							// srdc report tags get the session user inserted, so "srdcfile-TAG-r1"
							// becomes "srdcfile-USER-dbuser-TAG-r1". The text after "-TAG-" is
							// unchanged, so the same report file under the user's directory is
							// resolved again.
							String tagNew = "-USER-" + reqUser + "-TAG-";
							if (tag.startsWith("srdcfile-")) {
								Output.printTrace("ActionName copytagfile Replacing -TAG- with " + tagNew, 3);
								tag = tag.replace("-TAG-", tagNew);
								Output.printTrace("ActionName copytagfile new tag is >>" + tag + "<<", 3);
							}
							initiateZipTransferUsingTag(host, tag, out);
						} else {
							out.println("ERROR: Invalid Copy Tag : " + tag);
						}
						out.println("DONE");
						actionHandled = 1;
						continue;
					}
					// An unknown target host ends the session with FAILED rather than continuing.
					out.println("Remote Host '" + host + "' is not part of TFA Node List.");
					out.println("FAILED");
					break;
				} else if (Name.equals("parseevents")) {

					// Runs "tfactl parseevents" and drains its standard output until the child
					// closes it, so DONE is sent only after the parser has finished writing.
					String cmd = Properties.getInstance().tfaHome + File.separator + "bin" + File.separator + "tfactl";
					cmd += " parseevents ";
					Output.printTrace("Trying to execute command : " + cmd, 3);
					try {
						Process p = Runtime.getRuntime().exec(cmd);
						BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
						String line;
						while ((line = br.readLine()) != null) {
							Output.printTrace("Parser Output : " + line, 3);
						}
						Output.printTrace("Successfully updated events in TFA ", 3);
					} catch (Exception ex) {

						Output.print("MessageHandler : Exception in parseevents");
					}
					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("executecommandprint")) {
					// Args is "host:tag[:args]". Only the tfactloratop and tfactlruntool tags are
					// forwarded, and the extra arguments are cut at the first ';'. For example
					// "h2:tfactlruntool:summary;more" forwards only "summary".
					String[] values = Args.split(":");
					String host = values[0].trim();
					String tag = values[1].trim();
					String args = "";
					if (!hostsInTFA.contains(host)) {
						out.println("Remote Host '" + host + "' is not part of TFA Node List.");
						out.println("FAILED");
					} else {
						if (tag.equals("tfactloratop") || tag.equals("tfactlruntool")) {
							if (values.length > 2) {
								args = values[2].trim();

								String temp1[] = args.split(";");
								args = temp1[0];

							}

							// The remote variant builds the command from the target host's install
							// path, which getRemoteTFAHome derives from the local one.
							if (getCommandFromTag(host, tag) != null) {
								sendCommandToRemoteHostPrint(host, tag, out, args, reqUser);
							} else {
								out.println("ERROR: Invalid Tag : " + tag);
							}
							out.println("DONE");
							actionHandled = 1;
							continue;
						}
						out.println("Arguments are not valid for executecommandprint : " + values);
						out.println("DONE");
					}
					break;
				} else if (Name.equals("searchusingtnt")) {
					String cmd = Properties.getInstance().tfaHome + File.separator + "bin" + File.separator + "tfactl";

					Boolean createConf = true;
					// The analyzer needs the inventory XML; until the first inventory has written
					// it, the command only prints guidance and DONE.
					File propFile = new File(Properties.inventoryXMLFile);

					if (!propFile.exists()) {
						out.println("ERROR: Can not run analyze command now as first inventory is not yet finished.");
						out.println("Check status of inventory using tfactl print status command.");
					} else {
						Long lastModified = new Long(propFile.lastModified());

						Output.printTrace("Checking if we need to create conf file, last mod " + lastModified, 3);
						String propFileName = Properties.tfaHome + File.separator + "ext" + File.separator + "tnt"
								+ File.separator + "conf" + File.separator + "propfilets.bin";

						// propfilets.bin holds the inventory XML's modification time from the last
						// configuration build. If it equals the current time (stored 1000, current
						// 1000) the rebuild is skipped.
						if ((new File(propFileName)).exists()) {
							FileInputStream fstream = new FileInputStream(propFileName);
							BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
							String strLine = br.readLine();
							fstream.close();

							br.close();
							Long lastBTime = new Long(Long.parseLong(strLine));

							Output.printTrace("last run time " + lastBTime, 3);
							if (lastModified.equals(lastBTime)) {
								createConf = false;
							}

						}

						// The new timestamp is written before createtntprop runs, so a failure in
						// that command is not retried until the inventory file changes again.
						if (createConf) {
							FileWriter fwrite = new FileWriter(propFileName);
							BufferedWriter bwrite = new BufferedWriter(fwrite);
							bwrite.write(lastModified + "");

							bwrite.close();

							cmd += " createtntprop " + Properties.inventoryXMLFile + " \"" + Properties.timezone
									+ "\"";
							Output.printTrace("Trying to execute command : " + cmd, 3);
							try {
								Process p = Runtime.getRuntime().exec(cmd);
								BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
								String line;
								while ((line = br.readLine()) != null) {
									Output.printTrace("TNT Configuration" + line, 3);

								}
								Output.printTrace("Successfully updated TNT Configuration in TFA ", 3);
							} catch (Exception ex) {

								Output.print("NonRootMessageHandler : Exception in searchusingtnt");
							}
						}
						String tntLoc = Properties.tfaHome + File.separator + "ext" + File.separator + "tnt"
								+ File.separator + "bin" + File.separator + "tnt";
						// Args has tilde-separated fields: 0 group (-p), 1 count, 2 incident, 3
						// target (-t), 4 start or date, 5 limit (-l), 6 "1" to add -e, and 7 the
						// host filter. For example "pg1~10~err1~~~~0~h1" builds "perl tnt -p pg1
						// err1 10".
						String[] values = Args.split("~");

						ArrayList<String> listTntOpt = new ArrayList<String>();
						listTntOpt.add("perl");
						listTntOpt.add(tntLoc);

						// An empty host filter means every host; otherwise a host qualifies when
						// its name occurs anywhere in the filter text.
						String limitedHosts = values[7].trim();

						if (values[6].trim().equals("1"))
							listTntOpt.add("-e");

						if (!values[0].trim().equals("")) { // PG
							listTntOpt.add("-p");
							listTntOpt.add(values[0].trim());
						}
						if (!values[3].trim().equals("")) { // Target
							listTntOpt.add("-t");
							listTntOpt.add(values[3].trim());
						}
						// With field 4 and field 5 set, the options are "-s start -l limit"; with
						// only field 4 set, "-d date". The count is appended only when field 4 is
						// empty.
						boolean opt = false;
						if (!values[4].trim().equals("")) {
							opt = true;
							if (!values[5].trim().equals("")) {
								listTntOpt.add("-s");
								listTntOpt.add(values[4].trim());
								listTntOpt.add("-l");
								listTntOpt.add(values[5].trim());
							} else {
								listTntOpt.add("-d");
								listTntOpt.add(values[4].trim());
							}
						}
						listTntOpt.add(values[2].trim());// Incident
						if (!opt) {
							listTntOpt.add(values[1].trim());// Count

						}

						String hName = new Host().getHostname().trim();

						if (limitedHosts.equals("") || limitedHosts.indexOf(hName) >= 0) {

							String[] listTntCMD = listTntOpt.toArray(new String[listTntOpt.size()]);

							try {
								// The argument array is passed to exec directly, so no shell
								// interprets the option values.
								Process p = Runtime.getRuntime().exec(listTntCMD);
								BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
								String line;
								while ((line = br.readLine()) != null) {

									out.println(line);
								}
								br.close();
							} catch (Exception ex) {

								Output.print("NonRootMessageHandler : Exception in searchusingtnt");

							}
						}
						// The requesting node also runs the same search on every peer that matches
						// the host filter and appends their output.
						if (Host.equals(hName)) {
							doSearchInAllNodes(out, Args);
						}
					}

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("startdiagcollection")) {
					// A diagnostic collection request is accepted only after several checks. It
					// needs -logid, a trailing collection id of letters, digits and dashes, and
					// safe -tag and -z values. The logid must be numeric and equal the collection
					// id once the local host name is removed.
					boolean flagError = false;
					String collectionID = null;
					String errorMsg = null;
					if (Args == null) {
						// string was null
						Output.printTrace("No Arguments passed for diagcollection ", 1);
						out.println("No Arguments passed for diagcollection");
						out.println("FAILED");
						break;

					} else if (!Args.contains(" -logid ")) {
						// There was no logid passed
						Output.printTrace("logid was not passed for diagcollection ", 1);
						out.println("logid was not passed for diagcollection");
						out.println("FAILED");
						break;

					} else {
						// Check for a "CollectionID" to be passed back to the
						// CLI
						// This will be a string taken from the end of the
						// Argument string
						// It will consist of the hostname appended to the
						// logID.

						// Take the end part of the string
						collectionID = Args.substring(Args.lastIndexOf(":") + 1).trim();

						if (collectionID == null) {
							// A null CollectionID was passed - this is an
							// illegal parameter
							// In normal operation of the CLI, we expect to
							// receive a valid collectionID
							Output.printTrace("Attempt to pass null CollectionID to diagcollect", 1);
							out.println("Illegal parameter passed to diagcollection : collectionID");
							out.println("FAILED");
							break;

						} else {
							// Validate the Collection ID
							// using a regex which allows only letters, numbers,
							// & dashes
							if (Pattern.matches("^[A-Za-z0-9\\-]+$", collectionID)) {
								// Check the CollectionID against the logid and
								// hostname

								// First, take the actual argument string
								String myArgs = Args.substring(0, Args.lastIndexOf(":"));

								// Break into tokens, dividing by "-"
								String req_args[] = myArgs.split("-");

								// Step through each token
								for (int i = 0; i < req_args.length; i++) {
									// Tokens come from splitting on every '-'. For Args " -tag t1
									// -logid 123:123node1" on host node1, the tokens are " ", "tag
									// t1 " and "logid 123"; logid 123 plus node1 equals the
									// collection id "123node1".
									Output.printTrace("Argument_" + i + " " + req_args[i], 3);
									// If the flagError is currently false,
									// check
									// each argument item.
									// Doesn't need to check once flagError is
									// true
									if (!flagError) {
										// Look for '-user'
										if (req_args[i].startsWith("user ")) {

											// A -user value from the client is refused outright;
											// the session user is injected later instead.
											String userID = req_args[i].replaceFirst("user ", "").trim();

											Output.printTrace("Attempt to pass -user to diagcollect as : " + userID,
													1);
											out.println("Illegal parameter passed to diagcollection -user");
											out.println("FAILED");
											flagError = true;
										}
										// Look for -tag with possible illegal
										// chars
										if (req_args[i].startsWith("tag ")) {
											String tagID = req_args[i].replaceFirst("tag ", "").trim();

											if (!Pattern.matches("^[A-Za-z0-9_\\-]+$", tagID)) {
												Output.printTrace(
														"Attempt to pass invalid -tag to diagcollect as : " + tagID,
														1);
												out.println("Illegal parameter passed to diagcollection -tag");
												out.println("FAILED");
												flagError = true;
											}
										}
										// Look for logid
										if (req_args[i].startsWith("logid ")) {
											String logID = req_args[i].replaceFirst("logid ", "").trim();

											// First validate the logID is a
											// number
											if (!Pattern.matches("^[0-9]+$", logID)) {
												// The logID is not a number!
												// Illegal/manipulated parameter
												Output.printTrace(
														"Attempt to pass invalid -logid to diagcollect as : " + logID,
														1);
												out.println("Illegal parameter passed to diagcollection -logid");
												out.println("FAILED");
												flagError = true;
											}
											if (!flagError) {
												// Take the logId and append
												// the
												// hostname
												String hName = new Host().getHostname().trim();
												String checkCollId = logID + hName;

												// This should match the
												// collectionID
												if (!checkCollId.equals(collectionID)) {
													// There is a mismatch
													// between the CollectionID
													// and the logID + hostname
													Output.printTrace(
															"Attempt to pass invalid CollectionID to diagcollect as : "
																	+ collectionID,
															1);
													out.println(
															"Illegal parameter passed to diagcollection :CollectionID");
													out.println("FAILED");
													flagError = true;
												}
											}
										}

										// Look for -z with possible illegal
										// chars
										if (req_args[i].startsWith("z ")) {
											String zID = req_args[i].replaceFirst("z ", "").trim();

											if (!Pattern.matches("^[A-Za-z0-9_\\.\\-+]+$", zID)) {
												Output.printTrace("Attempt to pass invalid -z to diagcollect as : "
														+ zID, 1);
												out.println("Illegal parameter passed to diagcollection -z");
												out.println("FAILED");
												flagError = true;
											}
										}

									}
								}
								if(!flagError){
									 // Rebuilds the arguments with the session user placed before
									 // -logid. Using the example above, the rest is "-logid
									 // 123:123node1" and the part before it, from the second
									 // character, is "-tag t1". The result is "-tag t1 -user
									 // dbuser -logid 123:123node1".
									 String restOfTheCMD = Args.substring(Args.lastIndexOf("-logid"));
									 String beforeLogIDStr = Args.substring(1, Args.lastIndexOf("-logid") - 1);
									 Args = beforeLogIDStr + " -user " + reqUser + " " + restOfTheCMD;
									 Output.printTrace("Adding : -user " + reqUser + " to actionArgs in diagcollect",
									 3);
									 Output.printTrace("New actionArgs in diagcollect:" + Args, 3);
									
								}
								if (!flagError) {
									// The repository-open check across nodes is skipped when -uid
									// is present. A non-null message means some node's repository
									// is full, and the request is answered FAILED without storing
									// an action.
									if (!Args.contains("-uid")) {
										errorMsg = RepositoryManager.checkRepositoryIsOpenInNodes(Args);
										if (errorMsg != null) {
											// Repository was full & closed on a
											// node
											Output.print("Repository is full and closed. So cannot execute action.");
											out.println("Repository is full and closed in node!" + errorMsg);
											out.println("FAILED");
											actionHandled = 1;
											continue;
										}
									}
								}
							} else {
								// The collectionID is not a valid value
								Output.printTrace("Attempt to pass invalid CollectionID to diagcollect as : "
										+ collectionID, 1);
								out.println("Illegal parameter passed to diagcollection : collectionID");
								out.println("FAILED");
								break;
							}
						}
					}
					// Store the collection when all checks have passed
					if (!flagError) {
						if (errorMsg == null) {
							// The stored Action carries metadata marking the collection as manual;
							// SUCCESS is sent right after store returns.
							Action action = new Action(Name, Host, "tfactl", Args);
							List metadata = new ArrayList();
							Map collectionType = new HashMap();
							collectionType.put("collectionType", "manual");
							metadata.add(collectionType);
							action.setMetadata(metadata);
							action.store();
							out.println("SUCCESS");
						}
					}
					actionHandled = 1;
					continue;
				} else if (Name.equals("createSimileTimeline")) {
					// Replies SUCCESS once the SimileJSON constructor returns; the object is not
					// used afterwards.
					SimileJSON simileJSON = new SimileJSON();
					out.println("SUCCESS");
					actionHandled = 1;
					continue;
				} else if (Name.equals("checkdbexistance")) {
					// Answers from the database names found in the directory mappings; this branch
					// does not set actionHandled.
					if (checkDbExistance(Args)) {
						out.println("DB EXISTS");
					} else {
						out.println("DB DOES NOT EXIST");
					}
					out.println("DONE");
					continue;
				} else if (Name.equals("checkrepositoryisopen")) {
					boolean bIsRepoOpen = RepositoryManager.getInstance().isRepositoryOpen();
					if (bIsRepoOpen)
						out.println("Repository is open");
					else
						out.println("Repository is full and closed");
					out.println("DONE");
					continue;
				} else if (Name.equals("checktagexists")) {
					// Args is "tag:nodes". When this node is the requested host, only the listed
					// peers are asked and the local repository is not checked. Otherwise the local
					// repository directory is checked for an entry named by the tag.
					String tag = Args.split(":")[0];
					if (hostName.equals(Host)) {
						String nodeList = Args.split(":")[1];
						if (nodeList != null) {
							checkTagExistsInNodes(out, nodeList, tag);
						}
					} else {
						File existCheck = new File(
								RepositoryManager.getInstance().getDirectory() + File.separator + tag);
						if (existCheck.exists()) {
							Output.printTrace("Tag " + tag + " already exists in host " + hostName, 3);
							out.println("Tag already exists in host " + hostName);
						}
					}
					out.println("DONE");

					continue;
				} else if (Name.equals("checkdirectory")) {
					// Both directory-check commands pass Host and Args through to
					// TFADirectoryManager and always reply SUCCESS.
					TFADirectoryManager.checkDirectory(Host, Args);
					out.println("SUCCESS");
					actionHandled = 1;
					continue;
				} else if (Name.equals("donecheckingdirectory")) {
					TFADirectoryManager.doneChecking(Host, Args);
					out.println("SUCCESS");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printbuildversion")) {
					version = Properties.getTFABuildID();
					out.println(version);
					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("checktfaaccess")) {
					// Answers whether the user named in the first Args field has access; the reply
					// has no DONE line.
					String userName = Args.split(":")[0].trim();
					if (TFAAccessManager.checkUserAccess(userName)) {
						out.println("SUCCESS");
					} else {
						out.println("FAILED");
					}

					actionHandled = 1;
					continue;
				} else if (Name.equals("checkaccessonremote")) {
					// Args is "remoteHost:user"; TFAAccessManager may also write its own lines to
					// the client before SUCCESS or FAILED.
					String remoteHost = Args.split(":")[0].trim();
					String userName = Args.split(":")[1].trim();
					if (TFAAccessManager.checkUserAccessOnRemote(remoteHost, userName, out)) {
						out.println("SUCCESS");
					} else {
						out.println("FAILED");
					}

					actionHandled = 1;
					continue;
				} else if (Name.equals("checkuseraccess")) {
					// Only an allowed user gets the ACCESS GRANTED line; DONE follows in both
					// cases, so the client tells the outcome apart by that first line.
					if (TFAAccessManager.checkUserAccess(Args.split(":")[0].trim()))
						out.println("ACCESS GRANTED");

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("listtfausers")) {
					TFAAccessManager.listTFAUsers(out);
					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printExaDom0")) {
					Output.printTrace("Inside printExaDom0 for : " + Args, 3);

					// Prints "NULL" when no ExaDom0 host is registered so the client always
					// receives one value line before DONE.
					String hostname = ExaDom0RegistryManager.getRegisteredExaDom0Host();
					if (hostname == null) {
						out.println("NULL");
					} else {
						out.println(hostname);
					}
					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("showactionmonitor")) {
					Action.printAll(out, null);
					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("getLogDirectory")) {

					// The log directory is sent with a trailing '!' after it.
					String inv = Properties.getInstance().logDir.trim() + "!";
					out.println(inv);

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("getInventoryLocation")) {
					// The local inventory directory is printed when the named host is this node;
					// otherwise that host is asked for its own location.
					String hostname = Args.trim();
					if (hostName.equals(hostname)) {
						String inv = Properties.getInstance().inventoryDir.trim() + "!";
						out.println(inv);
					} else {
						dumpRemoteInventoryLocation(out, hostname);
					}

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printrepository")) {
					// Without arguments, the local repository is printed and, when this node is
					// the requested host, every peer's as well. With a host name, local output is
					// skipped and only that host is asked.
					String hostname = "";
					if (Args == null) {
						RepositoryManager.getInstance().printRepository(out);
					} else {
						hostname = Args.trim();
					}
					if (Host.equals(new Host().getHostname().trim())) {
						dumpRepositoryInAllNodes(out, hostname);
					}
					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printlocationofrepository")) {
					String dir = RepositoryManager.getInstance().getDirectory();
					Output.printTrace("printlocationofrepository" + dir, 1);
					out.println(dir);
					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("getRepositoryLocation")) {
					String hostname = Args.trim();
					if (hostName.equals(hostname)) {
						String repo = RepositoryManager.getInstance().getDirectory() + "!";
						out.println(repo);
					} else {
						dumpRemoteRepositoryLocation(out, hostname);
					}

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("getReplacedHostName")) {
					// hostname is passed as arg
					String replacedHost = StringUtil.getReplacementFor(Args.trim());

					out.println(replacedHost + "!");

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printmaxsizeofrepository")) {
					out.println(RepositoryManager.getInstance().getMaxSizeMegabytes());
					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printactions")) {
					// Local actions are printed first, filtered by Args, then each peer's when
					// this node was the requested host.
					Action.printAll(out, Args);

					if (Host.equals(new Host().getHostname().trim())) {
						dumpActionsInAllNodes(out, Args);
					}

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printOngoingCollections")) {
					Action.getOngoingCollections(out);

					if (Host.equals(new Host().getHostname().trim())) {
						dumpOngoingCollectionsInAllNodes(out);
					}

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printtfahome")) {
					String home = Properties.tfaHome;
					Output.printTrace("Inside print printtfahome " + home, 3);
					if (home != null) {
						out.println(home);
					} else {
						out.println("");
					}
					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printcollections")) {
					// printCollections may write to the client itself; the string it returns is
					// printed after that output.
					String collections = CollectionManager.printCollections(out);
					out.println(collections);
					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("stopcollection")) {
					// Only the response string is sent here, with no DONE after it.
					String response = CollectionManager.stopCollection(Args.trim(), out);
					out.println(response);
					actionHandled = 1;
					continue;
				} else if (Name.equals("printhosts")) {
					Output.printTrace("Print Hosts Requested", 3);
					TFAHost.printAll(out);

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("getsubcompvalues")) {
					Output.printTrace("getsubcompvalues: " + Args, 1);
					String returnVal = ComponentEntityManager.getSubCompValues(Args.trim());
					out.print(returnVal);
					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printevents")) {

					// Default 24 hours
					long diffInSecs = 24 * 60 * 60;

					// "-since Nh" or "-since Nd" sets the window in seconds, and the default is 24
					// hours. For example "-since 5h" gives 18000 and "-since 2d" gives 172800.
					String[] tokens = Args.trim().split(" ");

					List<String> cellList = new ArrayList<String>();
					for (int i = 0; i < tokens.length; i++) {
						String token = tokens[i].trim();
						if (token.equalsIgnoreCase("-since")) {
							String timeToSearch = tokens[i + 1];
							if (timeToSearch.endsWith("h")) {
								timeToSearch = timeToSearch.substring(0, timeToSearch.indexOf("h"));
								if (timeToSearch != null) {
									int timeInHours = new Integer(timeToSearch);
									diffInSecs = timeInHours * 60 * 60;
									Output.printTrace("timeInHours " + timeInHours + " diffInSecs " + diffInSecs, 3);
								}
							} else if (timeToSearch.endsWith("d")) {
								timeToSearch = timeToSearch.substring(0, timeToSearch.indexOf("d"));
								int timeInDays = new Integer(timeToSearch);
								diffInSecs = timeInDays * 24 * 60 * 60;
								Output.printTrace("timeInDays " + timeInDays + " diffInSecs " + diffInSecs, 3);
							}

						}

						// "-cell all" reads the cell names from internal/cellnames.txt; any other
						// value is a comma-separated list of cell names.
						if (token.equalsIgnoreCase("-cell")) {
							if (tokens[i + 1].equalsIgnoreCase("all")) {
								String cellNames = Properties.tfaHome + File.separator + "internal" + File.separator
										+ "cellnames.txt";
								if ((new File(cellNames)).exists()) {
									try {
										BufferedReader br = new BufferedReader(new FileReader(cellNames));
										String str;
										while ((str = br.readLine()) != null) {
											cellList.add(str.trim());
										}
										br.close();
									} catch (FileNotFoundException e) {
										Output.print("NonRootMessageHandler : FileNotFoundException encountered in printevents");
									} catch (IOException e) {
										Output.print("NonRootMessageHandler : IOException encountered in printevents");
									}
								}
							} else {
								String[] cellsToQuery = tokens[i + 1].split(",");
								for (String cellName : cellsToQuery) {
									cellList.add(cellName.trim());
								}
							}
						}

					}

					// Local events of each kind are printed for the chosen window; parameter
					// events are printed without a window.
					InstanceStartup.printEvents(out, diffInSecs);
					InstanceShutdown.printEvents(out, diffInSecs);
					DatabaseParameter.printEvents(out);
					DatabaseGeneralError.printEvents(out, diffInSecs);
					AlertClusterEviction.printEvents(out, diffInSecs);
					AlertClusterReconfiguration.printEvents(out, diffInSecs);
					Generic.printEvents(out, diffInSecs);
					AdrIncident.printEvents(out, diffInSecs);

					// Handle cell option
					if (cellList.size() > 0) {
						InstanceStartup.printXMLEvents(out, diffInSecs, cellList);
						InstanceShutdown.printXMLEvents(out, diffInSecs, cellList);
						DatabaseParameter.printXMLEvents(out, cellList);
						DatabaseGeneralError.printXMLEvents(out, diffInSecs, cellList);
						AlertClusterEviction.printXMLEvents(out, diffInSecs, cellList);
						AlertClusterReconfiguration.printXMLEvents(out, diffInSecs, cellList);
						Generic.printXMLEvents(out, diffInSecs, cellList);
					}

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printstartups")) {
					Output.printTrace("Print Startups Requested", 3);
					InstanceStartup.printAll(out);

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printshutdowns")) {
					Output.printTrace("Print Shutdowns Requested", 3);
					InstanceShutdown.printAll(out);

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printparameters")) {
					Output.printTrace("Print Parameters Requested", 3);
					DatabaseParameter.printAll(out);

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printerrors")) {
					Output.printTrace("Print Errors Requested", 3);
					DatabaseGeneralError.printAll(out);

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printclustereviction")) {
					Output.printTrace("Print Cluster Evictions Requested", 3);
					AlertClusterEviction.printAll(out);

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printclusterreconfig")) {
					Output.printTrace("Print Cluster Reconfigurations Requested", 3);
					AlertClusterReconfiguration.printAll(out);

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printgenericevent")) {
					Output.printTrace("Print Generic Events Requested", 3);
					Generic.printAll(out);

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printadrincidents")) {
					Output.printTrace("Print ADR Incidents Requested", 3);
					AdrIncident.printAll(out);

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printinventory")) {
					Output.printTrace("Print Inventory Requested " + Args, 3);
					// An argument other than empty or "local" selects hosts ("all" or a comma
					// list); otherwise only the local inventory is printed.
					if (Args != null && !Args.trim().equals("") && !Args.trim().equals("local")) {
						dumpInventoryInNodes(out, Args.trim());
					} else {
						TFAInventoryManager.printInventory(out);
					}

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printinventorymerge")) {
					Output.printTrace("Print Inventory For Merge Requested", 3);
					// Args is passed through unchanged as the selector for the inventory files to
					// merge.
					TFAInventoryManager.printInvFilesForMerge(out, Args);

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printdirectories")) {
					Output.printTrace("Inside printdirectories " + Args, 3);
					// Uses the same host selection rules as printinventory.
					if (Args != null && !Args.trim().equals("") && !Args.trim().equals("local")) {
						dumpDirectoriesInNodes(out, Args.trim());
					} else {
						TFADirectoryManager.dumpDirectories(out);
					}
					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printinvrunstat")) {
					// Local inventory run statistics are printed first, then each peer's when this
					// node was the requested host.
					InventoryRun.print(out);

					if (Host.equals(new Host().getHostname().trim())) {
						dumpInventoryRunStatsInAllNodes(out);
					}

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("lastrediscoveryrun")) {
					// If there is no periodic checker thread or no recorded run, the reply is just
					// DONE.
					if (Global.getPeriodicCheckerThread() != null) {
						Date rediscRunDate = Global.getPeriodicCheckerThread().getLastRediscoveryRun();
						if (rediscRunDate != null) {
							out.println(rediscRunDate);
						}
					}
					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printconfig")) {
					Output.printTrace("Print Config Requested" + Args, 3);
					// Uses the same host selection rules as printinventory; the local form is one
					// '!'-separated line from printConfig.
					if (Args != null && !Args.trim().equals("") && !Args.trim().equals("local")) {
						dumpConfigInNodes(out, Args.trim());
					} else {
						printConfig(out);
					}

					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printinternalconfig")) {
					Output.printTrace("Print Internal Config Requested " + Args, 3);

					// Each value line ends with an extra newline, so the client sees a blank line
					// after every setting.
					out.println("Number of Threads to inventory files in parallel : "
							+ Global.getThreadPoolSizeForInventory() + "\n");
					out.println("File Count to switch inventory to parallel file processing : "
							+ Global.getFileCountInventorySwitch() + "\n");
					if (Global.isInternalSearchString()) {
						out.println("Search String based script execution : ON\n");
					} else {
						out.println("Search String based script execution : OFF\n");
					}

					if (Global.isCollectAllDirsByFile()) {
						out.println("Collect All Directories by XML file : ON\n");
					} else {
						out.println("Collect All Directories by XML file : OFF\n");
					}

					String hostnameExaDom0 = ExaDom0RegistryManager.getRegisteredExaDom0Host();
					if (hostnameExaDom0 != null) {
						out.println("Registered ExaDom0 Host: " + hostnameExaDom0 + "\n");
					}
					out.println("DONE");
					actionHandled = 1;
					continue;
				} else if (Name.equals("printlog")) {
					// A "Node:" header comes before the local log so output gathered from several
					// nodes stays attributable.
					String localHost = new Host().getHostname().trim();
					out.println("Node: " + localHost);
					LogFile.printLog(out);
					if (Host.equals(localHost)) {
						printLogInAllNodes(out);
					}

					out.println("DONE");
					actionHandled = 1;
					continue;
				}

				// actionHandled stays 1 once any command has set it, so after that an unrecognised
				// name gets no reply and the loop reads the next line.
				if (actionHandled == 0) {
					out.println("Unknown or Invalid Action received for user : " + reqUser);
					out.println("FAIL");
				}

			}
			// Reached when the client closes the stream or a command breaks out; the lock file is
			// removed again in case no command line ever arrived.
			checkAndRemoveFile(sFile);
			Output.printTrace("NonRootMessageHandler : Closing and Exiting", 3);
			out.close();
			in.close();

			socket.close();
			return;
		} catch (SSLHandshakeException handshakeException) {
			// Both exception handlers remove the lock file and log the error; the streams and
			// socket are not closed here.
			checkAndRemoveFile(sFile);
			Output.print("NonRootMessageHandler : SSLHandshakeException in running NonRootMessageHandler Thread"
					+ handshakeException.getMessage());
			handshakeException.printStackTrace();
		} catch (IOException e) {
			checkAndRemoveFile(sFile);
			Output.print("NonRootMessageHandler : IOException in running NonRootMessageHandler thread");
			e.printStackTrace();
		}
	}

	/**
	 * Deletes by running "rm -f" as a child process. exec returns without waiting, so the file may
	 * still exist for a moment after this returns, and a later call can start rm again.
	 */
	private void checkAndRemoveFile(File sFile) {
		try {
			if (sFile != null && sFile.exists()) {
				Runtime.getRuntime().exec(new String[] { "rm", "-f", sFile.getAbsolutePath() });
			}
		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Relays each peer's status line. The reply is read to end of stream because a checkTFAStatus
	 * reply in this handler carries no DONE line. A peer with no socket is reported as
	 * "CheckFAIL!host!-".
	 */
	private void checkTFAMainInAllNodes(PrintWriter out) {
		String hName = null;
		String thisHost = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;

		CursorConfig cc = new CursorConfig();
		// Read-uncommitted lets the cursor walk the host records without waiting for concurrent
		// writers, at the cost of possibly seeing records that are not yet committed.
		cc.setReadUncommitted(true);
		try {
			cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);

			String action = thisHost + ":checkTFAStatus:";
			for (TFAHost tfaHost : cursor) {
				hName = tfaHost.getHostname();
				if (!hName.equalsIgnoreCase(thisHost)) {
					Output.printTrace("Making Socket connection to :" + hName, 3);
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hName.trim(), Global.getSocketPort(),
							certStore, certStorePassword);
					if (sslSocket == null) {
						String port = "-";
						out.println("CheckFAIL!" + hName + "!" + port);
						continue;
					}

					PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
					// Peers receive this node's name as Host, so a handler like this one answers
					// with local data only and does not fan out again.
					writer.println(action);

					BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
					String fromServer = null;
					while ((fromServer = reader.readLine()) != null) {
						out.println(fromServer);
					}
					reader.close();
					if (!sslSocket.isClosed()) {
						sslSocket.close();
					}

				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + hName, 1);
		} catch (IOException e) {
			// The exception handlers sit outside the loop, so an I/O error on one peer ends the
			// fan-out and later peers are not asked.
			Output.printTrace("Couldn't get I/O for the connection to Host : " + hName, 1);
			Output.print("NonRootMessageHandler : IOException in checkTFAMainInAllNodes");
		} finally {
			try {
				// Any failure to close is swallowed, which also covers a null cursor when opening
				// it threw.
				cursor.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Returns the last line of the pid file, or null when the file cannot be read.
	 */
	private String getPidOfTFAMain() {
		BufferedReader br = null;
		String pid = null;
		try {

			String sCurrentLine;

			br = new BufferedReader(new FileReader(Properties.internalDir + File.separator + ".pidfile"));

			while ((sCurrentLine = br.readLine()) != null) {
				Output.printTrace("Inside getPidOfTFAMain: " + sCurrentLine, 3);
				pid = sCurrentLine;
			}
			br.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return pid;
	}

	/**
	 * Selects hosts: "" or "local" gives an empty list and prints nothing, "all" gives every
	 * registered host, and anything else is a comma list. The local host is printed directly and
	 * the others are asked over SSL.
	 */
	private void dumpDirectoriesInNodes(PrintWriter out, String hostname) {
		String hName = null;
		String thisHost = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;

		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		List<String> hostList = new ArrayList<String>();
		try {
			if (hostname.equals("") || hostname.equals("local")) {

			} else if (hostname.equals("all")) {
				cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);

				for (TFAHost tfaHost : cursor) {
					hName = tfaHost.getHostname().trim();
					hostList.add(hName);
				}
			} else {
				String[] nodes = hostname.split(",");
				for (String node : nodes) {
					hostList.add(node.trim());
				}
			}
			String action = thisHost + ":printdirectories";
			for (String host : hostList) {
				hName = host;
				if (!hName.equalsIgnoreCase(thisHost)) {
					Output.printTrace("Making Socket connection to :" + hName, 3);
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hName.trim(), Global.getSocketPort(),
							certStore, certStorePassword);
					if (sslSocket == null) {
						out.println("Connection refused!" + hName);
						continue;
					}

					PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
					writer.println(action);

					BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
					String fromServer = null;
					// Stops at the peer's DONE so that terminator is not forwarded; the caller
					// sends the single DONE the client waits for.
					while ((fromServer = reader.readLine()) != null && !fromServer.equals("DONE")) {
						out.println(fromServer);
					}
					reader.close();
					if (!sslSocket.isClosed()) {
						sslSocket.close();
					}

				} else {
					TFADirectoryManager.dumpDirectories(out);
				}
			}
		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + hName, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : " + hName, 1);
			Output.print("NonRootMessageHandler : IOException in dumpDirectoriesInNodes");
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Uses the same host selection as the directory dump. For "all" it also prints each cell's
	 * inventory from inventory_<cell>.xml for every cell listed in internal/cellnames.txt.
	 */
	private void dumpInventoryInNodes(PrintWriter out, String hostname) {
		String hName = null;
		String thisHost = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;

		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;

		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		List<String> hostList = new ArrayList<String>();
		try {
			if (hostname.equals("") || hostname.equals("local")) {

			} else if (hostname.equals("all")) {

				cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);

				for (TFAHost tfaHost : cursor) {
					hName = tfaHost.getHostname().trim();
					hostList.add(hName);
				}
			} else {
				String[] nodes = hostname.split(",");
				for (String node : nodes) {
					hostList.add(node.trim());
				}
			}
			String action = thisHost + ":printinventory";
			for (String host : hostList) {
				hName = host;
				if (!hName.equalsIgnoreCase(thisHost)) {
					Output.printTrace("Making Socket connection to :" + hName, 3);
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hName.trim(), Global.getSocketPort(),
							certStore, certStorePassword);
					if (sslSocket == null) {
						out.println("Connection refused!" + hName);
						continue;
					}
					PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
					writer.println(action);

					BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
					String fromServer = null;
					while ((fromServer = reader.readLine()) != null && !fromServer.equals("DONE")) {
						out.println(fromServer);
					}
					reader.close();
					if (!sslSocket.isClosed()) {
						sslSocket.close();
					}

				} else {
					TFAInventoryManager.printInventory(out);
				}
			}
		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + hName, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : " + hName, 1);
			Output.print("NonRootMessageHandler : IOException in dumpDirectoriesInAllNodes");
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}

		// The cell inventories are read from local XML files, not fetched from peers, and run
		// after the host loop even if that loop ended on an I/O error.
		if (hostname.equals("all")) {

			List<String> cellNodes = new ArrayList<String>();

			String cellNames = Properties.internalDir + File.separator + "cellnames.txt";
			if ((new File(cellNames)).exists()) {
				try {
					BufferedReader br = new BufferedReader(new FileReader(cellNames));
					String str;
					while ((str = br.readLine()) != null) {
						cellNodes.add(str.trim());
					}
					br.close();
					if (cellNodes.size() > 0) {
						Output.printTrace("No of cells : " + cellNodes.size(), 3);
						for (String cellNode : cellNodes) {
							String invFile = Properties.inventoryDir + File.separator + "inventory_" + cellNode
									+ ".xml";
							if ((new File(invFile)).exists()) {
								Output.printTrace("Inventory File exists : " + invFile, 3);

								// Each cell's XML is parsed into FileEntity objects, and every
								// file line is printed tagged with its cell name.
								CreateFileEntitiesFromXml createFileEntitiesFromXml = new CreateFileEntitiesFromXml(
										invFile);

								List<FileEntity> files = createFileEntitiesFromXml.getFileEntities();

								for (FileEntity fileE : files) {
									fileE.printFileDetails(out, cellNode);
								}

							}
						}
					}
				} catch (FileNotFoundException e) {
					Output.print("NonRootMessageHandler : FileNotFoundException encountered in printinventory");
				} catch (IOException e) {
					Output.print("NonRootMessageHandler : IOException encountered in printinventory");
				}
			}

		}
	}

	/**
	 * Asks every peer except this one for its ongoing collections; unreachable peers produce a
	 * "Connection refused!" line.
	 */
	private void dumpOngoingCollectionsInAllNodes(PrintWriter out) {
		String hName = null;
		String thisHost = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;

		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		try {
			cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);

			String action = thisHost + ":printOngoingCollections";
			for (TFAHost tfaHost : cursor) {
				hName = tfaHost.getHostname();
				if (!hName.equalsIgnoreCase(thisHost)) {
					Output.printTrace("Making Socket connection to :" + hName, 3);
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hName.trim(), Global.getSocketPort(),
							certStore, certStorePassword);
					if (sslSocket == null) {
						out.println("Connection refused!" + hName);
						continue;
					}
					PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
					writer.println(action);

					BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
					String fromServer = null;
					while ((fromServer = reader.readLine()) != null && !fromServer.equals("DONE")) {
						out.println(fromServer);
					}
					reader.close();
					if (!sslSocket.isClosed()) {
						sslSocket.close();
					}

				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + hName, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : " + hName, 1);
			Output.print("NonRootMessageHandler : IOException in dumpOngoingCollectionsInAllNodes");
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * The client's filter is forwarded in the action; with no filter the action is sent without a
	 * trailing argument field.
	 */
	private void dumpActionsInAllNodes(PrintWriter out, String Args) {
		String hName = null;
		String thisHost = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;

		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		try {
			cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);

			String action = thisHost + ":printactions:" + Args;
			if (Args == null)
				action = thisHost + ":printactions";
			for (TFAHost tfaHost : cursor) {
				hName = tfaHost.getHostname();
				if (!hName.equalsIgnoreCase(thisHost)) {
					Output.printTrace("Making Socket connection to :" + hName, 3);
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hName.trim(), Global.getSocketPort(),
							certStore, certStorePassword);
					if (sslSocket == null) {
						out.println("Connection refused!" + hName);
						continue;
					}
					PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
					writer.println(action);

					BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
					String fromServer = null;
					while ((fromServer = reader.readLine()) != null && !fromServer.equals("DONE")) {
						out.println(fromServer);
					}
					reader.close();
					if (!sslSocket.isClosed()) {
						sslSocket.close();
					}

				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + hName, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : " + hName, 1);
			Output.print("NonRootMessageHandler : IOException in dumpActionsInAllNodes");
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * With an empty hostname every peer is asked. A named host replaces each cursor entry and the
	 * loop breaks after one pass, so that host is asked once; if it names this node, nothing is
	 * printed.
	 */
	private void dumpRepositoryInAllNodes(PrintWriter out, String hostname) {
		String hName = null;
		String thisHost = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;

		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		try {
			cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);

			String action = thisHost + ":printrepository";
			for (TFAHost tfaHost : cursor) {
				hName = tfaHost.getHostname();
				if (!hostname.equals("")) {
					hName = hostname;
				}
				if (!hName.equalsIgnoreCase(thisHost)) {
					Output.printTrace("Making Socket connection to :" + hName, 3);
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hName.trim(), Global.getSocketPort(),
							certStore, certStorePassword);
					if (sslSocket == null) {
						out.println("Connection refused!" + hName);
						// a named node is asked once
						if (!hostname.equals("")) {
							break;
						}
						continue;
					}
					PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
					writer.println(action);

					BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
					String fromServer = null;
					while ((fromServer = reader.readLine()) != null && !fromServer.equals("DONE")) {
						out.println(fromServer);
					}
					reader.close();
					if (!sslSocket.isClosed()) {
						sslSocket.close();
					}

				}
				if (!hostname.equals("")) {
					break;
				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + hName, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : " + hName, 1);
			Output.print("NonRootMessageHandler : IOException in dumpRepositoryInAllNodes");
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Sends the target host's own name as the argument, so the peer treats it as local and answers
	 * from its own settings.
	 */
	private void dumpRemoteInventoryLocation(PrintWriter out, String hostname) {
		String hName = null;
		String thisHost = new Host().getHostname().trim();
		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;

		try {

			String action = thisHost + ":getInventoryLocation:" + hostname;
			hName = hostname;
			if (hName.equals(thisHost)) {

			} else {
				Output.printTrace("Making Socket connection to :" + hName, 3);
				SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hName.trim(), Global.getSocketPort(),
						certStore, certStorePassword);
				if (sslSocket == null) {
					out.println("Connection refused!" + hName);
					return;
				}
				PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
				writer.println(action);

				BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
				String fromServer = null;
				while ((fromServer = reader.readLine()) != null && !fromServer.equals("DONE")) {
					out.println(fromServer);
				}
				reader.close();
				if (!sslSocket.isClosed()) {
					sslSocket.close();
				}

			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + hName, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : " + hName, 1);
			Output.print("NonRootMessageHandler : IOException in dumpRemoteInventoryLocation");
		}

	}

	/**
	 * Same pattern as the inventory location lookup, for the repository directory.
	 */
	private void dumpRemoteRepositoryLocation(PrintWriter out, String hostname) {
		String hName = null;
		String thisHost = new Host().getHostname().trim();
		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;

		try {

			String action = thisHost + ":getRepositoryLocation:" + hostname;
			hName = hostname;
			if (hName.equals(thisHost)) {

			} else {
				Output.printTrace("Making Socket connection to :" + hName, 3);
				SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hName.trim(), Global.getSocketPort(),
						certStore, certStorePassword);
				if (sslSocket == null) {
					out.println("Connection refused!" + hName);
					return;
				}
				PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
				writer.println(action);

				BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
				String fromServer = null;
				while ((fromServer = reader.readLine()) != null && !fromServer.equals("DONE")) {
					out.println(fromServer);
				}
				reader.close();
				if (!sslSocket.isClosed()) {
					sslSocket.close();
				}

			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + hName, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : " + hName, 1);
			Output.print("NonRootMessageHandler : IOException in dumpRemoteRepositoryLocation");
		}

	}

	/**
	 * Asks every peer except this one for its inventory run statistics; unreachable peers produce
	 * a "Connection refused!" line.
	 */
	private void dumpInventoryRunStatsInAllNodes(PrintWriter out) {
		String hName = null;
		String thisHost = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;

		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		try {
			cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);

			String action = thisHost + ":printinvrunstat";
			for (TFAHost tfaHost : cursor) {
				hName = tfaHost.getHostname();
				if (!hName.equalsIgnoreCase(thisHost)) {
					Output.printTrace("Making Socket connection to :" + hName, 3);
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hName.trim(), Global.getSocketPort(),
							certStore, certStorePassword);
					if (sslSocket == null) {
						out.println("Connection refused!" + hName);
						continue;
					}
					PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
					writer.println(action);

					BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
					String fromServer = null;
					while ((fromServer = reader.readLine()) != null && !fromServer.equals("DONE")) {
						out.println(fromServer);
					}
					reader.close();
					if (!sslSocket.isClosed()) {
						sslSocket.close();
					}

				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + hName, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : " + hName, 1);
			Output.print("NonRootMessageHandler : IOException in dumpInventoryRunStatsInAllNodes");
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Asks every peer except this one for its log and relays it until the peer's DONE.
	 */
	private void printLogInAllNodes(PrintWriter out) {
		String hName = null;
		String thisHost = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;

		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		try {
			cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);

			String action = thisHost + ":printlog";
			for (TFAHost tfaHost : cursor) {
				hName = tfaHost.getHostname();
				if (!hName.equalsIgnoreCase(thisHost)) {
					Output.printTrace("Making Socket connection to :" + hName, 3);
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hName.trim(), Global.getSocketPort(),
							certStore, certStorePassword);
					if (sslSocket == null) {
						out.println("Connection refused!" + hName);
						continue;
					}
					PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
					writer.println(action);

					BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
					String fromServer = null;
					while ((fromServer = reader.readLine()) != null && !fromServer.equals("DONE")) {
						out.println(fromServer);
					}
					reader.close();
					if (!sslSocket.isClosed()) {
						sslSocket.close();
					}

				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + hName, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : " + hName, 1);
			Output.print("NonRootMessageHandler : IOException in printLogInAllNodes");
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Forwards the full search arguments to every peer that passes the same host filter as the
	 * local run. An unreachable peer produces an ERROR line naming it, and the loop moves on.
	 */
	private void doSearchInAllNodes(PrintWriter out, String Args) {
		String hName = null;
		String thisHost = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;

		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		try {
			cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);

			String action = thisHost + ":searchusingtnt:" + Args;
			if (Args == null)
				action = thisHost + ":searchusingtnt";
			String limitedHosts = Args.split("~")[7].trim();
			for (TFAHost tfaHost : cursor) {
				hName = tfaHost.getHostname();

				boolean matchesLimited = false;

				if (limitedHosts.equals("") || limitedHosts.indexOf(hName) >= 0) {
					matchesLimited = true;
				}

				if (!hName.equalsIgnoreCase(thisHost) && matchesLimited) {
					Output.printTrace("Making Socket connection to :" + hName, 3);
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hName.trim(), Global.getSocketPort(),
							certStore, certStorePassword);
					if (sslSocket == null) {
						out.println("\n\nERROR : Skipping analysis on the host " + hName + " as TFA is down !\n\n");
						continue;
					} else {
						PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
						writer.println(action);

						BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
						String fromServer = null;
						while ((fromServer = reader.readLine()) != null && !fromServer.equals("DONE")) {
							out.println(fromServer);
						}
						reader.close();
						if (!sslSocket.isClosed()) {
							sslSocket.close();
						}
					}

				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + hName, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : " + hName, 1);
			Output.print("NonRootMessageHandler : IOException in doSearchInAllNodes");
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Returns the trimmed last line of the build version file, or an empty string if the file is
	 * absent or unreadable.
	 */
	private String getBuildVersion() {

		// reading build version file

		BufferedReader br = null;

		Output.printTrace("Reading build version file....", 3);
		String sCurrentLine;
		String releaseVersion = "";
		File versionFile = new File(Properties.buildVersionFile);
		if (versionFile.exists()) {
			try {
				br = new BufferedReader(new FileReader(Properties.buildVersionFile));
				while ((sCurrentLine = br.readLine()) != null) {
					releaseVersion = sCurrentLine.trim();
				}

				br.close();
			} catch (Exception e) {
				Output.print("NonRootMessageHandler : IOException while reading build file");

			}
		}
		return releaseVersion;

	}

	/**
	 * Loads the config properties file, sets one key and writes the whole file back.
	 * java.util.Properties.store does not keep existing comments or key order.
	 */
	private void updateConfigPropertiesFile(String property, String value) {

		try {
			FileInputStream iStream = new FileInputStream(Properties.configPropertiesFile);
			java.util.Properties props = new java.util.Properties();
			props.load(iStream);
			iStream.close();
			props.setProperty(property, value);
			FileOutputStream oStream = new FileOutputStream(Properties.configPropertiesFile);
			props.store(oStream, null);
			oStream.close();
		} catch (IOException e) {

			Output.print("NonRootMessageHandler : IOException while updating config file: " + e.getMessage());
		} catch (Exception ex) {

			Output.print("NonRootMessageHandler : Exception while updating config file " + ex.getMessage());
		}

	}

	/**
	 * Collects the allowed repository directories and checks whether repoPath, after dropping one
	 * trailing separator, equals one of them exactly. The candidates are the parent directory of
	 * each stored zip's full path plus a location that depends on the install type and node type.
	 */
	private boolean checkForValidity(String repoPath) {
		boolean result = false;
		Set<String> validDirs = new HashSet<String>();
		EntityCursor<ZipEntity> cursor = null;

		cursor = DbManager.getInstance().getAllEntities(ZipEntity.class).entities();

		for (ZipEntity zipEnt : cursor) {
			String fileNameFull = zipEnt.getFileNameFull();
			if (fileNameFull.contains(File.separator)) {
				String rDir = fileNameFull.substring(0, fileNameFull.lastIndexOf(File.separator));
				String hostDir = rDir.substring(0, fileNameFull.lastIndexOf(File.separator));
				validDirs.add(hostDir);
			}
		}
		cursor.close();

		Properties.getInstance();
		if (Properties.getInstallType().equals("GI")) {
			if (Properties.getOracleBase() != null) {
				validDirs.add(Properties.getOracleBase() + File.separator + "tfa" + File.separator + "repository");
			} else {
				// Goes two levels up from the install home. For "/u01/tfa/node1/tfa_home",
				// tfaHomePID is "/u01/tfa/node1" and its last separator is at index 8, so tfaBase
				// is "/u01/tfa" and "/u01/tfa/repository" is allowed.
				String tfaHome = Properties.tfaHome;
				String tfaHomePID = tfaHome.substring(0, tfaHome.lastIndexOf(File.separator));
				String tfaBase = tfaHome.substring(0, tfaHomePID.lastIndexOf(File.separator));
				validDirs.add(tfaBase + File.separator + "repository");
			}
		} else if (Properties.getInstance().getNodeType().equals("ODA")
				|| Properties.getInstance().getNodeType().equals("ODADom0")
				|| Properties.getInstance().getNodeType().equals("ODAVMGuest")) {
			validDirs.add(Properties.tfaHome + File.separator + "repository");
		} else {
			// When the home path contains the local host name, the repository sits two levels
			// above it; otherwise it sits directly inside the home.
			if (Properties.tfaHome.contains(new Host().getHostname().trim())) {
				String tfaHome = Properties.tfaHome;
				String tfaHomePID = tfaHome.substring(0, tfaHome.lastIndexOf(File.separator));
				String tfaBase = tfaHome.substring(0, tfaHomePID.lastIndexOf(File.separator));
				validDirs.add(tfaBase + File.separator + "repository");
			} else {
				validDirs.add(Properties.tfaHome + File.separator + "repository");
			}
		}
		Output.printTrace("Valid directories for repository : " + validDirs, 3);
		if (repoPath.endsWith(File.separator)) {
			repoPath = repoPath.substring(0, repoPath.length() - 1);
		}
		if (validDirs.contains(repoPath)) {
			result = true;
		}
		Output.printTrace("Output of validity : " + result, 3);

		return result;
	}

	/**
	 * True only for an existing directory with no entries; a missing path or a plain file gives
	 * false.
	 */
	private boolean isDirectoryEmpty(String dirPath) {
		boolean result = false;
		File file = new File(dirPath);
		if (file.isDirectory()) {
			if (file.list().length == 0) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Treats its argument as a host name. For another host it asks for printtfahome and joins the
	 * reply lines up to DONE or FAIL. For this host it returns an empty string, and with no socket
	 * it returns "CONNECTION REFUSED".
	 */
	public String getTFAHome(String reqUser) {
		String tfaHome = "";

		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;

		String hName = new Host().getHostname().trim();

		String action = hName + ":printtfahome";
		try {
			if (!reqUser.equalsIgnoreCase(hName)) {
				Output.printTrace("Making Socket connection to :" + reqUser, 3);
				SSLSocket sslSocket = SocketManager.getSecureSocketConnection(reqUser.trim(), Global.getSocketPort(),
						certStore, certStorePassword);
				if (sslSocket == null) {
					Output.print("Connection refused by " + reqUser);
					return "CONNECTION REFUSED";
				} else {
					PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
					writer.println(action);

					BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
					String fromServer = null;
					while ((fromServer = reader.readLine()) != null) {
						if (fromServer.equals("DONE") || fromServer.equals("FAIL")) {
							break;
						}
						tfaHome = tfaHome + fromServer;

					}
					reader.close();
					if (!sslSocket.isClosed()) {
						sslSocket.close();
					}

				}
			}
		} catch (UnknownHostException e) {
			Output.print("Unknown host: " + reqUser);
		} catch (IOException e) {
			Output.print("NonRootMessageHandler : IOException while getTFAHome");
		}

		Output.printTrace("tfahome: " + tfaHome, 3);
		return tfaHome;
	}

	/**
	 * Returns true when the name matches a mapped database in all-lowercase or all-uppercase form.
	 * Stored "sales" matches a query of "SALES", but a stored "Sales" matches neither form.
	 */
	private boolean checkDbExistance(String db) {

		db = db.trim();
		Output.printTrace("Checking for existance of database : " + db, 3);
		boolean checkFailed = false;
		Vector<DirectoryMappingType> directories = DirectoryMappings.getInstance().getDirectories();
		Set<String> dbs = new HashSet<String>();
		for (DirectoryMappingType mapping : directories) {
			dbs.add(mapping.database);
		}
		if (dbs.contains(db.toLowerCase()) || dbs.contains(db.toUpperCase())) {
			checkFailed = true;
		}

		Output.printTrace("Database exists : " + checkFailed, 3);
		return checkFailed;
	}

	/**
	 * Tells the target host that a file is ready, by sending
	 * "thisHost:zipreadyfortransferusingtag:tag:size" and closing without reading a reply.
	 * File.length gives 0 when the resolved path is not an existing file.
	 */
	private void initiateZipTransferUsingTag(String host, String tag, PrintWriter out) {

		String hName = new Host().getHostname().trim();

		String command = getCommandFromTag(tag);
		if (command == null) {

			return;
		}

		File fileZip = new File(command);
		long size = fileZip.length();

		String action = hName + ":zipreadyfortransferusingtag:" + tag + ":" + size;

		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;

		SSLSocket sslSocket = null;

		try {
			Output.printTrace("Making secure socket connection to " + host, 3);
			Output.printTrace("Sending message that file is ready for transfer " + tag, 3);

			sslSocket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), certStore,
					certStorePassword);
			if (sslSocket == null) {
				out.println("Connection refused!" + host);
				return;
			}
			PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
			writer.println(action);
			sslSocket.close();

		} catch (Exception ex) {

			Output.print("MessageHandler : Exception in sending message that file is ready for transfer");
			try {
				if (sslSocket != null) {
					sslSocket.close();
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Asks the host to run the tag as the session user. For example tag tfactlruntool, args
	 * "summary" and user dbuser give "node1:runcommandinhost:su dbuser -c tfactlruntool:summary".
	 * The reply is relayed until DONE, and any exception is swallowed.
	 */
	private void sendCommandToRemoteHostPrint(String host, String tag, PrintWriter out, String args, String reqUser) {
		Output.printTrace("Sending command " + tag + " to remote host : " + host, 3);

		String hName = new Host().getHostname().trim();

		String action = hName + ":runcommandinhost:su " + reqUser + " -c " + tag + ":" + args;

		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;

		SSLSocket sslSocket = null;

		try {
			Output.printTrace("Making secure socket connection to " + host, 3);
			Output.printTrace("Sending message to execute command : " + tag, 3);

			sslSocket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), certStore,
					certStorePassword);
			if (sslSocket == null) {
				out.println("Connection refused!" + host);
				return;
			}
			PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
			writer.println(action);

			BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
			String fromServer = null;
			while ((fromServer = reader.readLine()) != null && !fromServer.equals("DONE")) {
				out.println(fromServer);
			}
			reader.close();
			if (!sslSocket.isClosed()) {
				sslSocket.close();
			}

		} catch (Exception ex) {
		}

	}

	/**
	 * Sends "thisHost:runcommandinhost:tag" and closes without reading any reply; errors are
	 * swallowed.
	 */
	private void sendCommandToRemoteHost(String host, String tag, PrintWriter out) {
		Output.printTrace("Sending command " + tag + " to remote host : " + host, 3);

		String hName = new Host().getHostname().trim();

		String action = hName + ":runcommandinhost:" + tag;

		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;

		SSLSocket sslSocket = null;

		try {
			Output.printTrace("Making secure socket connection to " + host, 3);
			Output.printTrace("Sending message to execute command : " + tag, 3);

			sslSocket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), certStore,
					certStorePassword);
			if (sslSocket == null) {
				out.println("Connection refused!" + host);
				return;
			}
			PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
			writer.println(action);

			if (!sslSocket.isClosed()) {
				sslSocket.close();
			}

		} catch (Exception ex) {
		}

	}

	/**
	 * Relays each peer's answer to the auto-patching query, reading until the peer closes the
	 * stream rather than until DONE.
	 */
	private void checkAutoPatchingInAllNodes(PrintWriter out) {
		String hName = null;
		String thisHost = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;

		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		try {
			cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);

			String action = thisHost + ":checkautopatchingenabled:";
			for (TFAHost tfaHost : cursor) {
				hName = tfaHost.getHostname().trim();
				if (!hName.equalsIgnoreCase(thisHost)) {
					Output.printTrace("Making Socket connection to :" + hName, 3);
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hName.trim(), Global.getSocketPort(),
							certStore, certStorePassword);
					if (sslSocket == null) {
						out.println("Connection Refused by " + hName);
						continue;
					}
					PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
					writer.println(action);

					BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
					String fromServer = null;
					while ((fromServer = reader.readLine()) != null) {
						out.println(fromServer);
					}
					reader.close();
					if (!sslSocket.isClosed()) {
						sslSocket.close();
					}

				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + hName, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : " + hName, 1);
			Output.print("NonRootMessageHandler : IOException in checkAutoPatchingInAllNodes");
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Relays each peer's answer to the keystore query, reading to end of stream.
	 */
	private void checkKeyStoresUpdatedInAllNodes(PrintWriter out) {
		String hName = null;
		String thisHost = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;

		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		try {
			cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);

			String action = thisHost + ":checkkeystoresupdated:";
			for (TFAHost tfaHost : cursor) {
				hName = tfaHost.getHostname();
				if (!hName.equalsIgnoreCase(thisHost)) {
					Output.printTrace("Making Socket connection to :" + hName, 3);
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hName.trim(), Global.getSocketPort(),
							certStore, certStorePassword);
					if (sslSocket == null) {
						out.println("Connection Refused by " + hName);
						continue;
					}
					PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
					writer.println(action);

					BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
					String fromServer = null;
					while ((fromServer = reader.readLine()) != null) {
						out.println(fromServer);
					}
					reader.close();
					if (!sslSocket.isClosed()) {
						sslSocket.close();
					}

				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + hName, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : " + hName, 1);
			Output.print("NonRootMessageHandler : IOException in checkKeyStoresUpdatedInAllNodes");
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Asks the space-separated nodes, except this one, whether the tag exists. It stops at the
	 * first peer whose reply contains "Tag already exists"; unreachable peers are skipped without
	 * output.
	 */
	private void checkTagExistsInNodes(PrintWriter out, String nodeList, String tag) {
		String hName = null;
		String thisHost = new Host().getHostname().trim();

		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;
		SSLSocket sslSocket = null;
		boolean tagExists = false;

		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		try {
			String[] nodes = nodeList.split(" ");
			String action = thisHost + ":checktagexists:" + tag;
			for (String node : nodes) {
				hName = node;
				if (!hName.equalsIgnoreCase(thisHost)) {
					Output.printTrace("Making Socket connection to :" + hName, 3);
					sslSocket = SocketManager.getSecureSocketConnection(hName.trim(), Global.getSocketPort(), certStore,
							certStorePassword);
					if (sslSocket == null) {
						continue;

					}
					PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
					writer.println(action);

					BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
					String fromServer = null;
					while ((fromServer = reader.readLine()) != null) {
						if (fromServer.contains("Tag already exists")) {
							tagExists = true;
						}
						out.println(fromServer);
					}
					if (tagExists) {
						break;
					}
					reader.close();
					if (!sslSocket.isClosed()) {
						sslSocket.close();
					}

				}
			}

		} catch (UnknownHostException e) {

			Output.print("Unknown host: " + hName);
		} catch (IOException e) {
			Output.print("NonRootMessageHandler : IOException in checkTagExistsInNodes");
		}

	}

	/**
	 * Thin wrapper that traces and returns the stored inventory run status.
	 */
	private String getInventoryRunStatus() {

		String status = InventoryRun.getInventoryStatus();

		Output.printTrace("status of Inventory Run : " + status, 3);

		return status;
	}

	/**
	 * Sends the add-directory arguments to each selected peer. Peer output is relayed only when
	 * the comma list does not contain this host's name, so a local-plus-remote request stays quiet
	 * about remote lines. Reading stops at DONE or a SUCCESS or FAILED prefix.
	 */
	private void addDirectoryInNodes(String Args, PrintWriter out, String hostname) {
		String hName = null;
		String thisHost = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;
		boolean printRemote = false;
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		List<String> hostList = new ArrayList<String>();
		try {
			if (hostname.equals("all")) {

				cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);

				for (TFAHost tfaHost : cursor) {
					hName = tfaHost.getHostname().trim();
					hostList.add(hName);
				}
			} else {
				String[] nodes = hostname.split(",");
				for (String node : nodes) {
					hostList.add(node.trim());
				}
				if (!hostname.contains(thisHost)) {
					printRemote = true;
				}
			}
			String action = thisHost + ":adddirectory:" + Args;
			for (String host : hostList) {
				hName = host;
				if (!hName.equalsIgnoreCase(thisHost)) {
					Output.printTrace("Making Socket connection to :" + hName, 3);
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hName.trim(), Global.getSocketPort(),
							certStore, certStorePassword);
					if (sslSocket == null) {
						if (printRemote) {
							out.println("Connection refused!" + hName);
						}
						continue;
					}
					PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
					writer.println(action);

					BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
					String fromServer = null;
					while ((fromServer = reader.readLine()) != null && !fromServer.equals("DONE")
							&& !fromServer.startsWith("SUCCESS") && !fromServer.startsWith("FAILED")) {
						if (printRemote) {
							out.println(fromServer);
						}
					}
					// The terminating line ended the read loop without being printed, so it is
					// printed here when peer output is being shown.
					if (fromServer != null) {
						Output.printTrace("fromServer : " + fromServer, 3);
						if (printRemote) {
							out.println(fromServer);
						}
					}
					reader.close();
					if (!sslSocket.isClosed()) {
						sslSocket.close();
					}
				}
			}
		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + hName, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : " + hName, 1);
			Output.print("NonRootMessageHandler : IOException in addDirectoryInNodes");
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Removes the directory on every selected host. Peer replies are read to their terminator and
	 * discarded, and only the local result is returned; it stays "DONE" when this host is not in
	 * the list.
	 */
	private String removeDirectoryInNodes(PrintWriter out, String Args, String hostname) {
		String finalOutput = "DONE";
		String hName = null;
		String thisHost = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		Output.printTrace("removeDirectoryInNodes :" + hostname, 3);
		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;

		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		List<String> hostList = new ArrayList<String>();
		try {
			if (hostname.equals("all")) {

				cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);

				for (TFAHost tfaHost : cursor) {
					hName = tfaHost.getHostname().trim();
					hostList.add(hName);
				}
			} else {
				String[] nodes = hostname.split(",");
				for (String node : nodes) {
					hostList.add(node.trim());
				}
			}
			String action = thisHost + ":removedirectory:" + Args;
			for (String host : hostList) {
				hName = host;
				if (!hName.equalsIgnoreCase(thisHost)) {
					Output.printTrace("Making Socket connection to :" + hName, 3);
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hName.trim(), Global.getSocketPort(),
							certStore, certStorePassword);
					if (sslSocket == null) {
						continue;
					}
					PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
					writer.println(action);

					BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
					String fromServer = null;
					while ((fromServer = reader.readLine()) != null && !fromServer.equals("DONE")
							&& !fromServer.startsWith("SUCCESS") && !fromServer.startsWith("FAILED")) {

					}
					reader.close();
					if (!sslSocket.isClosed()) {
						sslSocket.close();
					}

				} else {
					finalOutput = TFADirectoryManager.removeDirectory(Args, out, false);
				}
			}
		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + hName, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : " + hName, 1);
			Output.print("NonRootMessageHandler : IOException in dumpDirectoriesInNodes");
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
			}
		}
		return finalOutput;

	}

	/**
	 * Derives a peer's install home by replacing "<localHost>/tfa_home" with
	 * "<remoteHost>/tfa_home". For example "/u01/node1/tfa_home" becomes "/u01/node2/tfa_home".
	 * replaceAll reads the local part as a regex, and a path without that segment is returned
	 * unchanged.
	 */
	private String getRemoteTFAHome(String remoteHost) {

		String localHost = new Host().getHostname().trim();
		String localPath = localHost + File.separator + "tfa_home";
		String remotePath = remoteHost + File.separator + "tfa_home";
		String remoteTFAHome = Properties.getInstance().tfaHome.trim().replaceAll(localPath, remotePath);

		return remoteTFAHome;
	}

	/**
	 * Maps a tag to a local file path or shell command, or null when the tag is unknown or a path
	 * check fails. Name-based tags use only the text up to the next '-', so "cellinv-c1" maps to
	 * internal/.c1.inv. Repository tags map to "<repo>/h1/a.zip" for "repofile-TAG-h1-FILE-a.zip".
	 */
	private String getCommandFromTag(String tag) {

		String cmd = null;

		Properties.getInstance();
		String tfaHome = Properties.tfaHome.trim();
		String tfactlCmd = tfaHome + File.separator + "bin" + File.separator + "tfactl";

		// A tag that already is a full tfactl command keeps only the part before the first ';'.
		if (tag.startsWith(tfactlCmd)) {
			cmd = tag.split(";")[0];
		} else if (tag.equals("removewallet")) {
			cmd = "rm -rf " + Properties.internalDir + File.separator + "tfawallet";
		} else if (tag.equals("removecellnames")) {
			cmd = "rm -f " + Properties.internalDir + File.separator + "cellnames.txt";
		} else if (tag.equals("removecellips")) {
			cmd = "rm -f " + Properties.internalDir + File.separator + "cellips.txt";
		} else if (tag.startsWith("cellinv-")) {
			String cellName = tag.split("-")[1];
			if (cellName != null) {
				cmd = Properties.internalDir + File.separator + "." + cellName + ".inv";
				// The cell name must not lead the path outside the internal directory once
				// canonicalized.
				if (!isWithinDirectory(new File(Properties.internalDir), new File(cmd))) {
					cmd = null;
				}
			}
		} else if (tag.startsWith("cellinvxml-")) {
			String cellName = tag.split("-")[1];
			if (cellName != null) {
				cmd = Properties.inventoryDir + File.separator + "inventory_" + cellName + ".xml";
				if (!isWithinDirectory(new File(Properties.inventoryDir), new File(cmd))) {
					cmd = null;
				}
			}
		} else if (tag.startsWith("rmcellinv-")) {
			String cellName = tag.split("-")[1];
			if (cellName != null) {
				cmd = "rm -f " + Properties.internalDir + File.separator + "." + cellName + ".inv";
				if (!isWithinDirectory(new File(Properties.internalDir), new File(Properties.internalDir + File.separator + "." + cellName + ".inv"))) {
					cmd = null;
				}
			}
		} else if (tag.equals("maketfawallet")) {
			cmd = "mkdir -p " + Properties.internalDir + File.separator + "tfawallet";
		} else if (tag.equals("cellnames")) {
			cmd = Properties.internalDir + File.separator + "cellnames.txt";
		} else if (tag.equals("cellips")) {
			cmd = Properties.internalDir + File.separator + "cellips.txt";
		} else if (tag.startsWith("walletfile-")) {
			String walletFile = tag.split("-")[1];
			// The name is rejected if it contains "..", and the result is rejected if its absolute
			// and canonical forms differ.
			if (walletFile != null && !walletFile.contains("..")) {
				try {
					cmd = new File(Properties.internalDir).getCanonicalPath() + File.separator + "tfawallet"
							+ File.separator + walletFile;
					File f = new File(cmd);
					if (isSymbolicLink(f)) {
						cmd = null;
					}
				} catch (IOException ex) {
					cmd = null;
				}
			}
		} else if (tag.startsWith("repofile-")) {
			String repoFile = tag.split("-TAG-")[1].replace("-FILE-", File.separator);

			if (repoFile != null && !repoFile.contains("..")) {
				try {
					cmd = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath()
							+ File.separator + repoFile;
					File f = new File(cmd);
					if (isSymbolicLink(f)) {
						cmd = null;
					}
				} catch (IOException ex) {

					cmd = null;
				}
			}
		} else if (tag.startsWith("srdcfile-")) {
			String srdcTag = tag.split("-TAG-")[1];

			Output.printTrace("getCommandFromTag srdc tag: " + srdcTag, 1);

			if (srdcTag != null && !srdcTag.contains("..")) {
				try {
					String srdcReportFileName = "tfa_" + srdcTag + ".xml";
					// The srdc report is looked up as tfa_<tag>.xml inside the session user's own
					// directory under the repository, so one user's tag cannot point into another
					// user's directory.
					cmd = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator
							+ "suptools" + File.separator + "srdc" + File.separator + "user_" + reqUser
							+ File.separator + srdcReportFileName;
					Output.printTrace("getCommandFromTag srdc command: " + cmd, 1);
					File f = new File(cmd);
					if (isSymbolicLink(f)) {
						cmd = null;
					}
				} catch (IOException ex) {
					cmd = null;
				}
			}
		} else if (tag.equals("tfactloratop")) {
			cmd = tfactlCmd + " analyze -comp oratop ";
		} else if (tag.equals("tfactlruntool")) {
			cmd = tfactlCmd + " run ";
		}
		Output.print("Command in getCommandFromTag :" + cmd);
		Output.printTrace("Command in getCommandFromTag :" + cmd, 3);
		return cmd;
	}

	/**
	 * Remote form of the tag mapping, built from the peer's derived install path. It covers only
	 * command tags, does no path checks, and returns null for a null tag.
	 */
	private String getCommandFromTag(String hostName, String tag) {
		String cmd = null;

		if (tag == null)
			return cmd;

		String tfaHomePath = getRemoteTFAHome(hostName);
		String tfactlCmd = tfaHomePath + File.separator + "bin" + File.separator + "tfactl";

		if (tag.startsWith(tfactlCmd)) {
			cmd = tag.split(";")[0];
		} else if (tag.equals("removewallet")) {
			cmd = "rm -rf " + tfaHomePath + File.separator + "internal" + File.separator + "tfawallet";
		} else if (tag.equals("removecellnames")) {
			cmd = "rm -f " + tfaHomePath + File.separator + "internal" + File.separator + "cellnames.txt";
		} else if (tag.equals("removecellips")) {
			cmd = "rm -f " + tfaHomePath + File.separator + "internal" + File.separator + "cellips.txt";
		} else if (tag.startsWith("rmcellinv-")) {
			String cellName = tag.split("-")[1];
			if (cellName != null) {
				cmd = "rm -f " + tfaHomePath + File.separator + "internal" + File.separator + "." + cellName + ".inv";
			}
		} else if (tag.equals("maketfawallet")) {
			cmd = "mkdir -p " + tfaHomePath + File.separator + "internal" + File.separator + "tfawallet";
		} else if (tag.equals("tfactloratop")) {
			cmd = tfactlCmd + " analyze -comp oratop ";
		} else if (tag.equals("tfactlruntool")) {
			cmd = tfactlCmd + " run ";
		}
		Output.printTrace("Command in getCommandFromTag :" + cmd, 3);
		return cmd;

	}

	/**
	 * Sends "thisHost:action:nodeName" to every other host. It waits only for DONE or a line
	 * starting with the given ok or fail prefix and discards the rest. The cursor comes from the
	 * entity store's String-keyed primary index of TFAHost.
	 */
	private void performActionsInRemoteNodes(String nodeName, PrintWriter out, String action, String ok, String fail) {
		String hName = null;
		String thisHost = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		String certStore = Properties.trustStore;
		String certStorePassword = Properties.trustStorePassword;

		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		try {
			cursor = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class)
					.entities(null, cc);

			String actionToSend = thisHost + ":" + action.trim() + ":" + nodeName;
			for (TFAHost tfaHost : cursor) {
				hName = tfaHost.getHostname();
				if (!hName.equalsIgnoreCase(thisHost)) {
					Output.printTrace("Making Socket connection to :" + hName, 3);
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hName.trim(), Global.getSocketPort(),
							certStore, certStorePassword);
					if (sslSocket == null) {

						out.println("NonRootMessageHandler : Connection refused! " + hName);

						continue;
					}
					PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
					writer.println(actionToSend);

					BufferedReader reader = new BufferedReader(new InputStreamReader((sslSocket.getInputStream())));
					String fromServer = null;
					while ((fromServer = reader.readLine()) != null) {
						if (fromServer.equals("DONE") || fromServer.startsWith(ok.trim())
								|| fromServer.startsWith(fail.trim())) {
							Output.printTrace("NonRootMessageHandler: Status from " + hName + " : " + fromServer, 3);
							break;
						}
					}
					reader.close();
					if (!sslSocket.isClosed()) {
						sslSocket.close();
					}

				}
			}

		} catch (UnknownHostException e) {
			Output.printTrace("NonRootMessageHandler : Don't know about host: " + hName, 1);

		} catch (IOException e) {
			Output.printTrace("NonRootMessageHandler : Couldn't get I/O for the connection to Host : " + hName, 1);
			Output.print("NonRootMessageHandler : IOException in performActionsInRemoteNodes");
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
				Output.print("NonRootMessageHandler : Exception while closing the cursor in performActionsInRemoteNodes");
			}
		}

	}

	/**
	 * Reads the host list fresh on each call, unlike the snapshot run takes at connect time.
	 */
	public boolean isNodePartOfTFA(String host) {
		List hostsInTFA = TFAHost.getHostsInTFA();
		return hostsInTFA.contains(host);
	}

	/**
	 * Same flow as the directory removal helper, for sub-directories: peer replies are discarded
	 * and only the local result is returned.
	 */
	private String removeSubDirectoryInNodes(PrintWriter out, String Args, String hostname) {
		String finalOutput = "DONE";
		String hName = null;
		String thisHost = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		Output.printTrace("removeSubDirectoryInNodes :" + hostname, 3);
		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;

		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		List<String> hostList = new ArrayList<String>();
		try {
			if (hostname.equals("all")) {

				cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);

				for (TFAHost tfaHost : cursor) {
					hName = tfaHost.getHostname().trim();
					hostList.add(hName);
				}
			} else {
				String[] nodes = hostname.split(",");
				for (String node : nodes) {
					hostList.add(node.trim());
				}
			}
			String action = thisHost + ":removesubdirectories:" + Args;
			for (String host : hostList) {
				hName = host;
				if (!hName.equalsIgnoreCase(thisHost)) {
					Output.printTrace("Making Socket connection to :" + hName, 3);
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hName.trim(), Global.getSocketPort(),
							certStore, certStorePassword);
					if (sslSocket == null) {
						out.println("Connection refused!" + hName);
						continue;
					}
					PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
					writer.println(action);

					BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
					String fromServer = null;
					while ((fromServer = reader.readLine()) != null && !fromServer.equals("DONE")
							&& !fromServer.startsWith("SUCCESS") && !fromServer.startsWith("FAILED")) {

					}
					reader.close();
					if (!sslSocket.isClosed()) {
						sslSocket.close();
					}

				} else {
					finalOutput = TFADirectoryManager.removeSubDirectories(Args, out);
				}
			}
		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + hName, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : " + hName, 1);
			Output.print("NonRootMessageHandler : IOException in dumpDirectoriesInNodes");
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
			}
		}
		return finalOutput;

	}

	/**
	 * Prints one '!'-separated line whose field order clients read by position, so new fields must
	 * be appended. The log size is divided by 1024*1024 to give megabytes. The Java version is cut
	 * to three characters, so "1.8.0_292" gives "1.8" and "17.0.2" gives "17.".
	 */
	private void printConfig(PrintWriter out) {
		String hName = new Host().getHostname().trim();
		String javaVersion = System.getProperty("java.version");
		javaVersion = javaVersion.substring(0, 3);
		out.println(Properties.tfaVersion + "!" + Global.isAllowZips() + "!" + Global.isRtScanOn() + "!"
				+ Global.isOdScanOn() + "!" + Global.isRtScanRunning() + "!" + Global.isFireZipsInRT() + "!"
				+ Global.isFireZipsInOD() + "!" + Global.isTrimmingOn() + "!" + Global.createSymLinks + "!"
				+ Global.getInventorytraceLevel() + "!" + Global.getCollectiontraceLevel() + "!"
				+ Global.getScantraceLevel() + "!" + Global.getOthertraceLevel() + "!"
				+ RepositoryManager.getInstance().getCurrentSizeMegabytes() + "!"
				+ RepositoryManager.getInstance().getMaxSizeMegabytes() + "!" + hName + "!"
				+ Global.getMaxLogSize() / (1024 * 1024) + "!" + Global.getMaxLogCount() + "!"
				+ Global.getMaxCoreFileSize() + "!" + Global.getMaxCoreCollectionSize() + "!" + Global.isAutoPurge()
				+ "!" + Global.getMinFileAgeToPurge() + "!" + Global.getMinSpaceForRTScan() + "!" + javaVersion
				+ "!" + Properties.publicIp);
	}

	/**
	 * Uses the same host selection as the directory dump; the local host is printed with
	 * printConfig and peers are asked for printconfig.
	 */
	private void dumpConfigInNodes(PrintWriter out, String hostname) {
		String hName = null;
		String thisHost = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		Properties.getInstance();
		String certStore = Properties.trustStore;
		Properties.getInstance();
		String certStorePassword = Properties.trustStorePassword;

		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		List<String> hostList = new ArrayList<String>();
		try {
			if (hostname.equals("") || hostname.equals("local")) {

			} else if (hostname.equals("all")) {
				cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cc);

				for (TFAHost tfaHost : cursor) {
					hName = tfaHost.getHostname().trim();
					hostList.add(hName);
				}
			} else {
				String[] nodes = hostname.split(",");
				for (String node : nodes) {
					hostList.add(node.trim());
				}
			}
			String action = thisHost + ":printconfig";
			for (String host : hostList) {
				hName = host;
				if (!hName.equalsIgnoreCase(thisHost)) {
					Output.printTrace("Making Socket connection to :" + hName, 3);
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(hName.trim(), Global.getSocketPort(),
							certStore, certStorePassword);
					if (sslSocket == null) {
						out.println("Connection refused!" + hName);
						continue;
					}
					PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
					writer.println(action);

					BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
					String fromServer = null;
					while ((fromServer = reader.readLine()) != null && !fromServer.equals("DONE")) {

						out.println(fromServer);
					}
					reader.close();
					if (!sslSocket.isClosed()) {
						sslSocket.close();
					}

				} else {
					printConfig(out);
				}
			}
		} catch (UnknownHostException e) {
			Output.printTrace("Don't know about host: " + hName, 1);
		} catch (IOException e) {
			Output.printTrace("Couldn't get I/O for the connection to Host : " + hName, 1);
			Output.print("MessageHandler : IOException in dumpDirectoriesInNodes");
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * True only when the file's canonical path lies strictly below the base's. Appending a
	 * separator keeps "/opt/tfa2/x" from counting as inside "/opt/tfa", and the base itself is not
	 * inside. Any I/O error gives false.
	 */
	static boolean isWithinDirectory(File baseDir, File file) {
		try {
			String base = baseDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A path whose absolute and canonical forms differ is treated as a link. This also happens
	 * when a parent directory is a link or the path has "." or ".." segments.
	 */
	private boolean isSymbolicLink(File file) {
		boolean result = false;
		try {
			result = !file.getAbsoluteFile().equals(file.getCanonicalFile());
		} catch (Exception e) {

			Output.printTrace("Exception in isSymbolicLink() : " + e.getMessage(), 1);
			result = true; // treat the path as a link when it cannot be resolved
		}
		return result;
	}
}
