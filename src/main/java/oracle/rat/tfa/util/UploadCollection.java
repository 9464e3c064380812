/*
 * Uploads one collection file to a URL by running curl through a shell on its own thread, then
 * records the result under the collection id. run checks the file and URL, builds a curl PUT
 * command, adds an https_proxy export when configured, and reads the merged output for the HTTP
 * code curl prints. That code, or else the process exit status, becomes exitCode, and store
 * appends it to the shared upload record while holding the class lock. printCollection and
 * getCollectionUploadStatus read those records back by id.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.rat.tfa.CommandLine;
import oracle.rat.tfa.db.DataAccessor.TFACollectionUploadInfoDA;
import oracle.rat.tfa.entity.CollectionUploadFile;
import oracle.rat.tfa.entity.TFACollectionUploadInfo;

/**
 * Fields must be set through the four-argument constructor or the setters before start(), because
 * run reads them on the new thread.
 */
public class UploadCollection extends Thread 
{
  private String collectionId;
  private String collectionName;
  private String urlType;
  private String urlAddress;
  /**
   * Holds the HTTP code or the process exit status once run finishes; it stays 0 when run returns
   * early.
   */
  private int exitCode;
  
  /**
   * Leaves urlType null, and no setter exists for it, so records stored from this instance carry a
   * null URL type.
   */
  public UploadCollection()
  { }
  
  public UploadCollection(String incollectionId, String incollectionName, String inurlType, String inurlAddress) {
    collectionId = incollectionId;
    collectionName = incollectionName;
    urlType = inurlType;
    urlAddress = inurlAddress;
  }
    
   public void setCollectionId(String inCID) {
    collectionId = inCID;
  }

  public String getCollectionId() {
    return collectionId;
  }
  
  public void setCollectionName(String inCN) {
    collectionName = inCN;
  }

  public String getCollectionName() {
    return collectionName;
  }
  
  public void setUrlAddress(String inURLAddress) {
    urlAddress = inURLAddress;
  }

  public String getUrlAddress() {
    return urlAddress;
  }
  
  public void setExitCode(int inCode) {
    exitCode = inCode;
  }

  public int getExitCode() {
    return exitCode;
  }
  
  public void run()
  {
    this.setName("UploadCollection");
		
    // The collection name is used directly as the path of the file to upload.
    File collectionFile = new File(getCollectionName());
    if(!collectionFile.exists()) { 
      Output.printTrace("Upload File " + collectionFile.getAbsolutePath() + " not exits. Upload Failed", 1);
      return;
    }
    
    if(getUrlAddress() == null) {
      Output.printTrace("Upload URL Address is not set. Upload Failed", 1);
      return;
    }
    
    LogFile.writeLog("Started Uploading : " + collectionFile.getName());
    LogFile.writeLog("File : " + getCollectionName());
    LogFile.writeLog("URL : " + getUrlAddress());
    
    String curlBinary = File.separator + "usr" + File.separator + "bin" + File.separator + "curl";
    Output.printTrace("CURL Binary : " + curlBinary, 3);
    // -w makes curl print a final line such as HTTP_CODE=201, which the read loop looks for; the
    // format string is single-quoted so the shell leaves it alone.
    String uploadCommand = curlBinary + " -v -X PUT -T " +  shellQuote(getCollectionName()) + " -i " + shellQuote(getUrlAddress()) + " -w '\\nHTTP_CODE=%{http_code}\\n'";
    Output.printTrace("Curl Command : " + uploadCommand, 3);
    // The stored proxy value encodes ":" as ".COLON.", so "host.COLON.8080" becomes "host:8080";
    // the literal string "null" counts as unset.
    String proxy = CommandLine.getConfigValue(Properties.tfaHome, "oss.proxy");
    if(proxy != null && !proxy.equals("null")) {
       String proxyVal = proxy.replaceAll(".COLON.", ":");
       // The export and the ";" run in the same shell as curl, so the proxy setting reaches curl
       // only for this upload.
       uploadCommand = "export https_proxy=" + shellQuote(proxyVal) + "; " + uploadCommand;
    }
    Output.printTrace("Upload Command : " + uploadCommand, 3);
    
    BufferedReader cmdOutReader = null;
    BufferedReader cmdErrReader = null;
    try {
      // Removing JVM default truststore properties if they are set
      System.clearProperty("javax.net.ssl.trustStore");
      System.clearProperty("javax.net.ssl.trustStorePassword");

      // Runs through /bin/sh so the quoting, export and ";" in the command string are interpreted.
      // The error output (curl -v writes much there) joins the output, so it cannot fill an unread pipe.
      Process uploadProc = new ProcessBuilder("/bin/sh", "-c", uploadCommand).redirectErrorStream(true).start();

      String outLine = null;
      String httpCode=null;
      // Lets start reading curl command output
      cmdOutReader = new BufferedReader(new InputStreamReader(uploadProc.getInputStream()));
      // Reading until end of stream drains all curl output, which keeps the process from blocking
      // on a full pipe before waitFor.
      while ((outLine = cmdOutReader.readLine()) != null) {
        Output.printTrace("Upload [" + collectionFile.getName() + "] : " + outLine, 3);
        if(outLine.startsWith("HTTP_CODE=")) {
          // Skips the 10-character "HTTP_CODE=" prefix; if several such lines appear, the last one
          // wins.
          httpCode = outLine.substring(10).trim();
        }
      }

      String errLine = null;
      // The error output was read with the output above, so this stream is empty
      cmdErrReader = new BufferedReader(new InputStreamReader(uploadProc.getErrorStream()));
      while ((errLine = cmdErrReader.readLine()) != null) {
        Output.printTrace("Upload [" + collectionFile.getName() + "] : " + errLine, 3);
        if(errLine.startsWith("HTTP_CODE=")) {
          httpCode = errLine.substring(10).trim();
        }
      }

      // The HTTP code reported by curl takes precedence over the process exit code
      int status = uploadProc.waitFor();
      if(httpCode != null && httpCode.length() > 0) {
        try {
          // When the code is not a number, status keeps the process exit value.
          status = Integer.parseInt(httpCode);
        } catch(Exception e) {}
      }
      setExitCode(status);
      LogFile.writeLog("Upload Status [" + collectionFile.getName() + "] : " + exitCode);
      // The result is stored only on this path, so an exception above or an early return leaves
      // the record unchanged.
      this.store();
    } catch (Exception e) {
           e.printStackTrace();
    } finally {
      try { if (cmdOutReader != null) cmdOutReader.close(); } catch(IOException ie) {}
      try { if (cmdErrReader != null) cmdErrReader.close(); } catch(IOException ie) {}
    }
        
  }

  // Wraps a value in single quotes so the shell passes it through as one literal argument
  private static String shellQuote(String value) {
    // Each embedded quote closes the quoting, adds an escaped quote and reopens it, so a'b becomes
    // 'a'\''b'.
    return "'" + value.replace("'", "'\\''") + "'";
  }

  public void store() 
  {
    // The class-wide lock serializes the read, append and write of upload records across all
    // upload threads, so two uploads for one id cannot overwrite each other's entry.
    synchronized (UploadCollection.class)
    {
      synchronizedstore();
    }
  }

  /**
   * Appends this upload's result to the stored upload info of the collection.
   */
  private void synchronizedstore() 
  {
    TFACollectionUploadInfo storedCollectionInfo;
    try {
      TFACollectionUploadInfoDA storeCIDA = new TFACollectionUploadInfoDA();
      
      // Returns null when this collection has no stored record yet, which leads to a new one-entry
      // record.
      storedCollectionInfo = storeCIDA.pIdx.get(this.collectionId);
      CollectionUploadFile uploadFile = new CollectionUploadFile(collectionName, urlType, urlAddress, exitCode);
      if(storedCollectionInfo == null) {
        List<CollectionUploadFile> uploadFiles = new ArrayList<CollectionUploadFile>();
        uploadFiles.add(uploadFile);
        storedCollectionInfo = new TFACollectionUploadInfo(collectionId, uploadFiles);
      } else {
        storedCollectionInfo.getCollections().add(uploadFile);
      }
      // Writes the whole record back, replacing the earlier one under the same id.
      storeCIDA.pIdx.put(storedCollectionInfo);
    } catch(Exception e) {
      Output.printTrace("Exception while storing Upload Collection Details [" + new File(collectionName).getName() + "] " + e.getMessage(), 1);
      e.printStackTrace();
    }
  }
  
  /**
   * Writes one "!"-separated line per stored upload: id, URL type, file base name, exit code,
   * upload status and date; it prints nothing when no record exists.
   */
  public static void printCollection(PrintWriter out, String collectionId)
  {
    try {
      TFACollectionUploadInfoDA storeCIDA = new TFACollectionUploadInfoDA();
      TFACollectionUploadInfo storedCollectionInfo = storeCIDA.pIdx.get(collectionId);
      if(storedCollectionInfo != null) {
        List<CollectionUploadFile> collections = storedCollectionInfo.getCollections();
        Iterator<CollectionUploadFile> collectionsIterator = collections.iterator();
        CollectionUploadFile next;
        while (collectionsIterator.hasNext()) {
          next = collectionsIterator.next();
          out.println(storedCollectionInfo.getCollectionID() + "!" + next.getUrlType() + "!" + new File(next.getFileName()).getName() + "!" + next.getExitCode() + "!" + next.getUploadStatus() + "!" + next.getUploadDate().toString());
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Returns true as soon as any stored upload for the id reports isUploaded, and false when none
   * does, when no record exists, or when reading fails.
   */
  public static boolean getCollectionUploadStatus(String collectionId)
  {
    boolean status;
    try {
      TFACollectionUploadInfoDA storeCIDA = new TFACollectionUploadInfoDA();
      TFACollectionUploadInfo storedCollectionInfo = storeCIDA.pIdx.get(collectionId);
      if(storedCollectionInfo != null) {
        boolean upl = false;
        List<CollectionUploadFile> collections = storedCollectionInfo.getCollections();
        Iterator<CollectionUploadFile> collectionsIterator = collections.iterator();
        while (collectionsIterator.hasNext()) {
          if((collectionsIterator.next()).isUploaded()) {
            upl = true;
            break;
          }
        }
        status = upl;
      } else {
        status = false;
      }
    } catch(Exception e) {
      status = false;
      e.printStackTrace();
    }
    return status;
  }
}
