package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.SocketManager;

public class CommandLine
{
  private boolean debug = false;
  
  /**
   * Set by processTFARequest and read by validateSession, so it must be assigned before
   * processCommand runs.
   */
  private static String tfaHome;

  private static String getHostName()
  {
    Host host = new Host();
    if (host != null) {
      return host.getHostname();
    }
    return null;
  }

  /**
   * The writer autoflushes on println. An IOException is only logged, and the caller still goes on
   * to read a reply.
   */
  private static void sendMessage(SSLSocket sslsocket, String cmdString) {
    try {
      PrintWriter clientWriter =
        new PrintWriter(sslsocket.getOutputStream(), true);
      clientWriter.println(cmdString);
    }
    catch (IOException e) {
      Output.print("CommandLine : IOException in writing message to socket");
      e.printStackTrace();
    }
  }
  
  /**
   * The handshake runs first on the same socket, so the command line is sent only after the
   * session and key exchange.
   */
  private static void sendNonRootMessage(Socket socket, String cmdString, String user) {
	validateSession(socket, user);
    try {
      PrintWriter clientWriter =
        new PrintWriter(socket.getOutputStream(), true);
      clientWriter.println(cmdString);
    }
    catch (Exception e) {
      Output.print("CommandLine : Exception in writing message to socket ");
      e.printStackTrace();
    }
  }
  
  /**
   * Requires at least one digit and nothing else: "42" passes, while "" and "4a" fail.
   */
  private static boolean isNumber(String str)  
  {  
    return str.matches("^[0-9]+$");  
  } 
  
  /**
   * Sends a reqUser header and expects one reply line of the form "sessionid=<digits>". The
   * session file for that id under <tfaHome>/.<user> must exist and be at most 10 seconds old. Any
   * of these failures ends the JVM with status 0.
   */
  private static void validateSession(Socket socket, String user) {
	BufferedReader socketReader = null;
    PrintWriter clientWriter = null;
	String absPath = CommandLine.tfaHome;
	
    try {
      clientWriter =
        new PrintWriter(socket.getOutputStream(), true);
      socketReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    } catch (Exception e) {
      Output.print("CommandLine : Failed in session validation.");
      e.printStackTrace();
    }
		
	clientWriter.println("~~~~~~reqUser=" + user + "~~~~~~");
	
	String lineReturned = null;
	String sessionId = null;
	try {
	  // Only the first reply line is examined, and the id is the text between the first and second
	  // "=".
	  if ((lineReturned = socketReader.readLine()) != null && lineReturned.contains("sessionid="))  {
		sessionId = lineReturned.split("=")[1];
	  }
    } catch(Exception e) {
	  e.printStackTrace();	
	}
	
	if (sessionId == null || !isNumber(sessionId)) {
	  Output.print("CommandLine : Failed in reading session id");
	  System.exit(0);
	}
	
	String filePath = absPath + File.separator + "." + user + File.separator + sessionId + "_session.lk";
	try {
      File tempFile = new File(filePath);
	  if (tempFile.exists() == false) {
	    Output.print("CommandLine : Unable to read session details : " + sessionId);
		Output.print("FAILED");
	    System.exit(0);
	  } else {
		// Both times are truncated to whole seconds, so a file at 990.2 s checked at 1000.9 s
		// gives 1000 − 990 = 10 and is accepted, while 11 fails.
		long timeDiff = System.currentTimeMillis()/1000-tempFile.lastModified()/1000;
		if (timeDiff > 10) {  // session id valid for 10 sec
		  Output.print("CommandLine : Invalid session.");
		  Output.print("FAILED");
		  System.exit(0);
	    }
	  }
	  // valid session -> delete the sessionfile
	  if (tempFile.exists()) {
      	// The session file is deleted once accepted, so the same id cannot be used for a second
      	// validation.
      	Runtime.getRuntime().exec(new String[] { "rm", "-f", filePath });
	  }
    } catch (Exception e) {
	  Output.print("CommandLine : Failed in session validation.");
      e.printStackTrace();
	}
	
	try {
	  filePath = absPath + File.separator + "." + user + File.separator + user + "_mykey.rsa.pub";
	  File tempFile = new File(filePath);
	  if (tempFile.exists() == false) {
	    Output.print("CommandLine : Missing KeyFile : " + filePath);
	    System.exit(0);
	  } else {
		FileInputStream in = new FileInputStream(tempFile);
		BufferedReader buff = new BufferedReader(new InputStreamReader(in));
		// The header is sent again, then each key-file line encrypted with the file path, then a
		// closing marker.
		clientWriter.println("~~~~~~reqUser=" + user + "~~~~~~");
        String keyLine = null;
		while (( keyLine = buff.readLine()) != null) {
		  clientWriter.println(EncryptionUtil.encrypt(keyLine,filePath));
        }
		buff.close();
		clientWriter.println("------finished_keyfile------");
	  }
	} catch (Exception e) {
	  Output.print("CommandLine : Failed in session validation.");
	  e.printStackTrace();
    }
  }
  
  // returns the last status line received from TFA
  private static String processCommand(String commandString, String tfaHome, String fport, String userName)
  {
    
	String hostName = getHostName();
    String message = commandString;
	String output = "FAIL";
    try
    {
      SSLSocket sslsocket = null;
      Socket socket = null;
      String host = null;
      
      int ufs = -1;
      try {
		Output.printTrace("Inside processCommand : " + Global.getSocketPort(), 3);
        Output.printTrace("CommandString : " + commandString, 3);
            host = hostName;
			if (fport != null)
			  ufs = new Integer(fport).intValue();
		if(ufs != -1) {			
		  if (userName.equals("root")) {
		    String tstoreLoc = "";
        	String tstorePwd = "";
		    String kstorePwd = "";
		    String cfgFile = tfaHome + File.separator + "internal" + File.separator + "ssl.properties";
			int sslKey = 0;
			int userCert = 0;
			if (new File(cfgFile).exists()) {
	          try {
                Properties prop = new Properties();
                FileInputStream in = new FileInputStream(cfgFile);
   				prop.load(in);
				if (prop.getProperty("clientCert") != null) tstoreLoc = prop.getProperty("clientCert").trim();
				else  tstoreLoc =  tfaHome + "/client.jks";   // default truststore location
   				kstorePwd = prop.getProperty("clientKeyStorePass").trim();
                tstorePwd = prop.getProperty("clientTrustStorePass").trim();
				kstorePwd = EncryptionUtil.decrypt(kstorePwd);
                tstorePwd = EncryptionUtil.decrypt(tstorePwd);
				if (prop.getProperty("sslKey") != null) {
           		  String s = prop.getProperty("sslKey").trim();
				  sslKey = new Integer(s);
				}
				if (prop.getProperty("userCert") != null) {
                  String s = prop.getProperty("userCert").trim();
                  userCert = new Integer(s);
                }
                in.close();
                } 
		  	  catch (FileNotFoundException fnf) {
		  	    fnf.printStackTrace();
		      } 
		      catch (IOException ie) {
			    ie.printStackTrace();
		      } catch (Exception e) {
			    e.printStackTrace();
			  }
		    }
			// When both flags are 0, including when ssl.properties is missing, the public.jks
			// store and fixed encrypted passwords replace whatever was read.
			if (sslKey == 0  && userCert == 0) {
			  tstoreLoc = tfaHome + "/public.jks";
              tstorePwd = "0B814746119D8392A426BD144294D9A9";
              kstorePwd = "0B814746119D8392A426BD144294D9A9";
			  try {
                tstorePwd = EncryptionUtil.decrypt(tstorePwd);
                kstorePwd = EncryptionUtil.decrypt(kstorePwd);
			  } catch (Exception e) {
	            e.printStackTrace();
              }
		    }
		    // These are JVM-wide SSL defaults, so they affect any later SSL use in this process.
		    System.setProperty("javax.net.ssl.trustStore", tstoreLoc);
            System.setProperty("javax.net.ssl.trustStorePassword", tstorePwd);
            System.setProperty("javax.net.ssl.keyStorePassword", kstorePwd);
        	// read config to find out if we can use host ip or otherwise use "127.0.0.1"
        	String pubip = getConfigValue(tfaHome, "publicIp");
        	boolean brd_pubip;
        	if (pubip == null)
        	  brd_pubip = false;
        	else {
          	  brd_pubip = Boolean.parseBoolean(pubip);
        	}
        	// Unless config.properties sets publicIp to true, root connects through the loopback
        	// address instead of the local host name.
        	if (!brd_pubip)
              host = "127.0.0.1";
		  
            sslsocket = SocketManager.getSecureSocketConnection(host, ufs, tstoreLoc, kstorePwd, tstorePwd, tfaHome);
		  } else {
			// Non-root users always use a plain socket to the loopback address.
			socket = SocketManager.getSocketConnection("127.0.0.1",ufs);
		  }
		}
      }
      catch (Exception e)
      {
        Output.print("CommandLine : Exception in connecting to socket in " + hostName);
        e.printStackTrace();
      }
	   
      if (userName.equals("root")) {
        if (sslsocket == null) {
		  output = "CONNFAIL"; 
		  System.out.println("Cannot establish connection to TFA on port " + ufs);
		  return output;
		}
		sendMessage(sslsocket, message);
		BufferedReader in =
		new BufferedReader(new InputStreamReader(sslsocket
							.getInputStream()));

		// Lines are printed until DONE, FAIL, CheckOK, or a line starting with SUCCESS or FAILED.
		// That terminator is returned, and end of stream returns null. For example, "x" then
		// "SUCCESS ok" prints x and returns "SUCCESS ok".
		while (((output = in.readLine()) != null)
			&& (!output.contentEquals("DONE")) &&(!output.startsWith("SUCCESS")) && (!output.contentEquals("FAIL")) && (!output.contentEquals("CheckOK")) && (!output.startsWith("FAILED")))
		{
		  System.out.println(output);
                                    
		}
		in.close();
		sslsocket.close();
	  } else {
		if (socket == null) {
		  output = "CONNFAIL";
		  System.out.println("Cannot establish connection to TFA on port " + ufs);
		  return output;
        }
			
        sendNonRootMessage(socket, message, userName);
		    
        BufferedReader in =
		new BufferedReader(new InputStreamReader(socket
							.getInputStream()));

		try {
          // Same terminators as the root path, plus lines starting with LOGINFAILED.
          while (((output = in.readLine()) != null)
			&& (!output.contentEquals("DONE")) &&(!output.startsWith("SUCCESS")) && (!output.contentEquals("FAIL")) && (!output.contentEquals("CheckOK")) && (!output.startsWith("FAILED")) && (!output.startsWith("LOGINFAILED")))
		  {
		    System.out.println(output);
                                    
		  }
		} catch (Exception e) {
	      e.printStackTrace();	
        }
		in.close();
		socket.close();
	  }
    } catch (IOException ioe)
    {
                
      Output.print("CommandLine : IOException in reading from socket input stream");
    }
    return output;
  }
  
  /**
   * Runs id through the shell and keeps the text inside the parentheses of its second field, taken
   * from the last output line; returns null if the command cannot be started.
   */
  private static String getUserGroupName() {
    String cmdString = "/usr/bin/id | awk '{print $2}' | awk -F\\( '{print $2}' | awk -F\\) '{print $1}'";
	String groupString = null;
    try {
      Process p = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", cmdString });
          
      BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line = null;
      while ((line = in.readLine()) != null) {
        groupString = line;
      }
    }
    catch (IOException ioe) {
      Output.print("CommandLine : Exception in getting Group Name in getGroupName");
    }
    return groupString;
  }
  
  public static String getConfigValue(String tfaHome, String keyString) {
    return getValue(tfaHome + File.separator + "internal" + File.separator + "config.properties", keyString);
  }

  public static String getTFASetupValue(String tfaHome, String keyString) {
    return getValue(tfaHome + File.separator + "tfa_setup.txt", keyString);
  }

  /**
   * Returns null when the file is missing, the key is absent, or loading fails.
   */
  private static String getValue(String configFile, String keyString) {
  	String auth = null;
    FileInputStream in;

	if (!new File(configFile).exists()) {
      return null;
	} 

    try {
      Properties prop = new Properties();
        
      in = new FileInputStream(configFile);
      prop.load(in);
      in.close();
      auth = prop.getProperty(keyString);
	}			
    catch (Exception e)
    {
      e.printStackTrace();
    }        
    return auth;
  }

  public static void main(String[] args)
  {
    // Prints the returned status, including "null" when the stream ended without a terminator
    // line.
    System.out.println(processTFARequest(args));
  }

  // main without printing: returns the last status line received
  public static String processTFARequest(String[] args)
  {
    String severity = "";
    String commandString = "";
	String tfaHome = "";
	String fport = null;
	
	Output.printTrace("In Main of CommandLine : " + Arrays.asList(args), 3);
	if (args.length == 0) {
	  // With no arguments the command defaults to the TFA main check.
	  commandString = "checkTFAMain";
	}
	else {
      // Flags consume the following argument, so -tfaHome or -port given last throws
      // ArrayIndexOutOfBoundsException. Other words are joined with a trailing space, so
      // ["print","status"] becomes "print status ".
      for (int i = 0; i < args.length; i++) {
        if (args[i].equals("-tfaHome")) {
          tfaHome = args[i + 1].trim();
          i++;
        } else if (args[i].equals("-port"))  {
          fport = args[i+1].trim();
          i++;
        }
		else {
          commandString = commandString + args[i] + " ";
		}
      }
	}
	String user = System.getProperty("user.name");
	// A non-root user without a key file gets "FAIL" before any connection is opened.
	if (!user.equals("root")) {
	  String cfgFile = tfaHome + File.separator + "." + user + File.separator + user + "_mykey.rsa.pub";
	  if (new File(cfgFile).exists() == false) {
	    Output.print("CommandLine : Missing KeyFile : " + cfgFile);
		System.out.println("User '" + user + "' does not have keys to run TFA. Please check with TFA Admin(root).");
        return "FAIL";
	  }
	}
	
	Output.printTrace("Input to processCommand : " + commandString, 3);
	CommandLine.tfaHome = tfaHome;
	return processCommand(commandString, tfaHome, fport, user);
  }
}
