package oracle.rat.tfa;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFACookieDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class MessageHandler implements Runnable
{
  /**
  * Method to update the cookie file
  */

  private void updateCookieFile()
  {
    /* Method to update the cookie file. */
    BufferedWriter bw = null;
    try
    {
      bw = new BufferedWriter(new FileWriter(Properties.cookiesFile));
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
    if (!(new File(Properties.buildVersionFile)).exists())
      return buildVersion;
    try
    {
      BufferedReader br = new BufferedReader(new FileReader(Properties.buildVersionFile));
      String sCurrentLine;
      while ((sCurrentLine = br.readLine()) != null)
      {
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
    String serverCert = values[2];
    String serverKeyStorePass = values[3];
    String serverTrustStorePass = values[4];
    String clientCert = values[5];
    String clientKeyStorePass = values[6];
    String clientTrustStorePass = values[7];
    try
    {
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
        propObject.load(configIs);
        configIs.close();
        propObject.setProperty("serverCert", serverCert);
        propObject.setProperty("serverKeyStorePass", serverKeyStorePass);
        propObject.setProperty("serverTrustStorePass", serverTrustStorePass);
        propObject.setProperty("clientCert", clientCert);
        propObject.setProperty("clientKeyStorePass", clientKeyStorePass);
        propObject.setProperty("clientTrustStorePass", clientTrustStorePass);
        propObject.setProperty("userCert", "1"); 
        FileOutputStream configOs = new FileOutputStream(fileName);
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
      FileInputStream configIs = new FileInputStream(Properties.configPropertiesFile);
      java.util.Properties propObject = new java.util.Properties();
      propObject.load(configIs);
      configIs.close();
      propObject.setProperty(prop, value);
      FileOutputStream configOs = new FileOutputStream(Properties.configPropertiesFile);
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
    EntityCursor<ZipEntity> ec = DbManager.getInstance().getAllEntities(ZipEntity.class).entities();
    for (Iterator<ZipEntity> ze = ec.iterator(); ze.hasNext();)
    {
      ZipEntity z = ze.next();
      String fullFileName = z.getFileNameFull();
      if (fullFileName.contains(File.separator))
        traceDirList.add(fullFileName.substring(0, fullFileName.lastIndexOf(File.separator))
                                                     .substring(0, fullFileName.lastIndexOf(File.separator)));
    }
    ec.close();
    if (Properties.getInstance().getInstallType().equals("GI"))
    {
      if ((Properties.getInstance().getOracleBase()) != null)
      {
        traceDirList.add(Properties.getInstance().getOracleBase()+File.separator+"tfa"+File.separator+"repository");
      }
      else
      {
        String tfaBase = Properties.getInstance().tfaHome;
        tfaBase = tfaBase.substring(0, tfaBase.substring(0, tfaBase.lastIndexOf(File.separator)).lastIndexOf(File.separator));
        traceDirList.add(tfaBase + File.separator + "repository");
      }
    }
    else
    {
     if ( Properties.getInstance().getNodeType().equals("ODA") || Properties.getInstance().getNodeType().equals("ODADom0") || Properties.getInstance().getNodeType().equals("ODAVMGuest"))
     {
      /*
      * For ODA node types the repository is directly under TFA home
      */ 
      traceDirList.add(Properties.getInstance().tfaHome + File.separator + "repository");
     }
     else
     {   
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
    if (dirName.endsWith(File.separator))
    {
      dirName = dirName.substring(0, dirName.length() - 1);
    }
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
    String msgToSend = localHostName + ":" + "printcookie";
    String response = null;
    try
    {
      if (!remoteHost.equalsIgnoreCase(localHostName))
      {
        Output.printTrace("Making Socket connection to :" + remoteHost, 3);
        socket = SocketManager.getSecureSocketConnection(remoteHost.trim(),Global.getSocketPort(),trustStore,trustStorePass);
        if (socket == null)
        {
          Output.print("Connection refused by " + remoteHost);
          return "CONNECTION REFUSED";
        }
        (new PrintWriter(socket.getOutputStream(), true)).println(msgToSend);
        is = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String responseLine;
        while ((responseLine = is.readLine()) != null)
        {
          if (responseLine.equals("DONE"))
            break;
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
      dbNameList.add(dm.database);
    }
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
      initiateZipTransferUsingTag(sourceHost, "patchScriptWrapFile", out);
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
    String file = getCommandFromTag(tag);
    if (file == null) {
      return;
    }
    File zipFile = new File(file);
    long zipFileLength = zipFile.length();
    String msg = localHostName + ":zipreadyfortransferusingtag:"+ tag + ":" + zipFileLength;
    String trustStore = Properties.getInstance().trustStore;
    String trustStorePass = Properties.getInstance().trustStorePassword;
    try
    {
      Output.printTrace("Making secure socket connection to " + targetHost, 3);
      Output.printTrace("Sending message that file is ready for transfer " + tag, 3);
      socket = SocketManager.getSecureSocketConnection(targetHost.trim(),Global.getSocketPort(),trustStore,trustStorePass);
      if (socket == null)
      {
        out.println("Connection refused!" + targetHost);
        return;
      }
      (new PrintWriter(socket.getOutputStream(), true)).println(msg);
    }
    catch (Exception e)
    {
      Output.print("MessageHandler : Exception in sending message that file is ready for transfer");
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
    }
    catch (Exception e)
    {
      Output.print("MessageHandler : Exception in sending message that file is ready for transfer");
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
    try
    {
      String localHostName = new Host().getHostname().trim();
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
        FileOutputStream fos = new FileOutputStream(targetFileName);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        while ((numberRead = in.read(bytArr)) != -1)
        {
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
    try
    {
      String localHostName = new Host().getHostname().trim();
      String fileToTransfer = getCommandFromTag(tag);
      if (fileToTransfer == null) {
        return;
      }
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
        FileOutputStream fos = new FileOutputStream(fileToTransfer);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        while ((numberRead = in.read(bytArr)) != -1)
        {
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
    }
  }
  
  /**
  * Method to send command to a remote host
  */

  private void sendCommandToRemoteHostPrint(String remoteHost, String command, PrintWriter out, String serialNumberExtra)
  {
    /*
     * Send the command to remote host
     */
    Output.printTrace("Sending command " + command + " to remote host : " + remoteHost, 3);
    SSLSocket socket = null;
    BufferedReader is = null;
    String localHostName = new Host().getHostname().trim();
    String msgToSend = localHostName + ":runcommandinhost:"+ command +":" + serialNumberExtra;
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
  * Method to send command to a remote host
  */
  
  private void sendCommandToRemoteHost(String remoteHost, String command, PrintWriter out)
  {
    Output.printTrace("Sending command " + command + " to remote host : " + remoteHost, 3);
    SSLSocket socket = null;
    BufferedReader is = null;
    String localHostName = new Host().getHostname().trim();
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
    
}
