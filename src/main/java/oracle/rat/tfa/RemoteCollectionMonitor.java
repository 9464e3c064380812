package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;

/**
 * <p>
 * Monitors the remote hosts taking part in a collection. It picks up
 * the remote collection messages for this collection id and forwards
 * them to the message queue.
 * <p>
 * When a remote host reports that it has built its zip, the zip, its
 * txt file and its diagcollect log are copied from that host.
 * <p>
 * While no message is waiting, each remaining host is asked whether
 * its collection is still running; hosts that fail are reported in
 * the message queue.
 * <p>
 * This stops once all the nodes involved have completed or failed.
 **/

public class RemoteCollectionMonitor implements Runnable {

    private String collectionId;
    private String masterDiagcollectLog;
    private LinkedBlockingQueue<String> messageQueue;
    /**
     * Hosts still being monitored. The constructor keeps the caller's set, so removals made here
     * are visible to the caller.
     */
    private Set<String> nodes = new HashSet<String>();
    private String tracefac = "COLLECT";

    public RemoteCollectionMonitor() {

    }

    public RemoteCollectionMonitor(String collectionId, String masterDiagcollectLog,
            LinkedBlockingQueue<String> messageQueue, Set<String> nodes) {
        this.collectionId = collectionId;
        this.masterDiagcollectLog = masterDiagcollectLog;
        this.messageQueue = messageQueue;
        this.nodes = nodes;
    }

    public String getCollectionId() {
        return this.collectionId;
    }

    public void setMasterDiagcollectLog(String masterDiagcollectLog) {
        this.masterDiagcollectLog = masterDiagcollectLog;
    }

    public String getMasterDiagcollectLog() {
        return this.masterDiagcollectLog;
    }

    public void setMessageQueue(LinkedBlockingQueue<String> messageQueue) {
        this.messageQueue = messageQueue;
    }

    public LinkedBlockingQueue<String> getMessageQueue() {
        return this.messageQueue;
    }

    public void run() {
        // The local host is never monitored. The loop runs until the set is empty, so a collection
        // on this host alone ends at once.
        nodes.remove(new Host().getHostname().trim());
        new File(masterDiagcollectLog);
        while (nodes.size() > 0) {
            try {
                // Each round waits 10 seconds before looking at the shared queue.
                Thread.sleep(10000);
                Output.printTrace("Start Queue Size : " + Global.remoteCollectionMessages.size(), tracefac, 3);
                // The first message of this collection is looked up anywhere in the shared queue and
                // left in place; it is removed below. Messages of other collections, even of one no
                // longer monitored, stay in the queue and do not hide this collection's messages.
                String message = null;
                for (String queued : Global.remoteCollectionMessages) {
                    if (queued.split(":")[0].trim().equals(collectionId)) {
                        message = queued;
                        break;
                    }
                }
                //Run the test only if no message to pick up
                if (message == null) {
                    Properties.getInstance();
                    String trustStore = Properties.trustStore;
                    Properties.getInstance();
                    String trustStorePass = Properties.trustStorePassword;

                    PrintWriter writer = null;
                    BufferedReader reader = null;
                    String nodeRunningStatus = null;
                    // Each remaining host is asked over TLS whether the collection is still
                    // running. A host is dropped and reported failed if it cannot be reached,
                    // answers anything but "true", or the exchange throws.
                    Iterator<String> nodesIterator = nodes.iterator();
                    while (nodesIterator.hasNext()) {
                        String remoteNode = nodesIterator.next();
                        SSLSocket connection = null;
                        try {
                            connection = SocketManager.getSecureSocketConnection(
                                    remoteNode.trim(), Global.getSocketPort(), trustStore, trustStorePass);

                            if (connection == null) {
                                Output.printTrace("RemoteMonitor " + remoteNode + ":" + "Failed Collection", tracefac, 1);
                                messageQueue.put(remoteNode + ":" + "Failed Collection");
                                // Removing through the iterator keeps the loop valid while the
                                // host is dropped.
                                nodesIterator.remove();
                                continue;
                            }
                            writer = new PrintWriter(connection.getOutputStream(), true);
                            // The request format is "thisHost:isCollectionRunning:collectionId".
                            // The reply is a single line.
                            writer.println(new Host().getHostname().trim() + ":" + "isCollectionRunning" + ":" + collectionId);
                            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            nodeRunningStatus = reader.readLine();

                            //Set to TRUE if node is still running
                            boolean nodeStillRunning = Boolean.parseBoolean(nodeRunningStatus.trim());
                            Output.printTrace("Remote Host " + remoteNode + " Collection " + collectionId + " running status : " + nodeRunningStatus + nodeStillRunning, 3);

                            //Check if Collection is still running on other HOST
                            if (!nodeStillRunning) {
                                Output.printTrace("RemoteMonitor " + remoteNode + ":" + "Failed RemoteRunning check", tracefac, 1);
                                messageQueue.put(remoteNode + ":" + "Failed Collection");
                                nodesIterator.remove();
                            }

                        } catch (Exception e) {
                            try {
                                messageQueue.put(remoteNode + ":" + "Failed Unable to connect to Node " + remoteNode);
                                nodesIterator.remove();
                            } catch (Exception e1) {
                            }
                        } finally {
                            try {
                                if (connection != null) {
                                    connection.close();
                                }
                            } catch (IOException e) {
                            }
                        }
                    }
                } else {
                    //Message is not null
                    String msgSplit[] = message.split(":");
                    // Messages have the form "collectionId:host:status". A message with fewer than
                    // three parts throws here and ends the monitor through the outer catch.
                    String comingCollId = msgSplit[0].trim();
                    String comingHost = msgSplit[1].trim();
                    String comingStatus = msgSplit[2].trim();
                    // Messages for other collections are left in the queue.
                    if (collectionId.equals(comingCollId)) {
                        //Remove Message....
                        Global.remoteCollectionMessages.remove(message);
                        //Message is of my interest
                        Output.printTrace("RemoteMonitor: " + message, tracefac, 3);

                        //Put the status message of comingHost
                        messageQueue.put(comingHost + ":" + comingStatus);

                        // Every status is forwarded. Only "Failed..." and "Completed
                        // Collection..." stop monitoring the host, and a donebuildingremotezip
                        // status starts the copy.
                        if (!comingStatus.startsWith("donebuildingremotezip")) {
                            if (comingStatus.startsWith("Failed") || comingStatus.startsWith("Completed Collection")) {
                                //Host is done, stop monitoring it
                                nodes.remove(comingHost);
                                Output.printTrace("RemoteMonitor: " + nodes, tracefac, 3);
                            }
                        } else {
                            /**
                             * Message would be in the following format:
                             * donebuildingremotezip uuid zipSize txtSize logSize logNameSuffix subDir
                             * uuid is the UUID of the zip file generated in the remote host.
                             **/

                            //Copy the generated zip from Remote Host to local host
                            String splitStatus[] = comingStatus.split(" ");
                            // Fields are read by position from the space-separated status, so a
                            // status with fewer than seven fields throws and ends the monitor.
                            String uuid = splitStatus[1];
                            String zipSize = splitStatus[2];
                            String txtSize = splitStatus[3];
                            String logSize = splitStatus[4];
                            String zipNameWithoutExt = splitStatus[5];
                            String subDir = splitStatus[6];

                            //Do not copy if the file already exists in the local repository
                            ZipEntity reqZip = ZipEntity.getZipForUUID(uuid);
                            // The zip's host and file name come from the stored ZipEntity for the
                            // uuid, not from the host that sent the message.
                            String zipHost = reqZip.getHostname();
                            String fileName = reqZip.getFileNameShort();
                            String repositoryName = RepositoryManager.getInstance().getDirectory();
                            String localPathName = repositoryName + File.separator + subDir + File.separator + fileName;

                            if (new File(localPathName).exists()) {
                                Output.printTrace(localPathName + " already exists in repository. Not copying from " + zipHost, tracefac, 3);
                                continue;
                            }

                            Output.printTrace("Making a request to " + zipHost + " to transfer " + localPathName, tracefac, 3);

                            //Check if Repository is not full and then only perform transfer
                            if (RepositoryManager.getInstance().isRepositoryOpen()) {
                                try {
                                    doTransfer(zipHost, fileName, zipSize, txtSize, subDir, zipNameWithoutExt, logSize);
                                } catch (Exception transferEx) {
                                    messageQueue.put(comingHost + ":" + "Failed to transfer zip");
                                    // A failed transfer drops the host from monitoring.
                                    nodes.remove(comingHost);
                                }
                            } else {
                                messageQueue.put(comingHost + ":" + "Failed. Repository is full and closed in inititaing host");
                                Output.printTrace("The Repository is full and closed.", tracefac, 1);

                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any other failure posts a general failure so the main collection ends, and then
                // this monitor leaves its loop.
                e.printStackTrace();
                try {
                    /*
                     * We put a general message saying master collection
                     * failed in the message queue so that the main process 
                     * is informed and terminates
                     */
                    messageQueue.put("Failed Exception in remote collection monitor");
                } catch (Exception exInner) {
                    //Ignored, the exception is traced below
                }
                Output.printTrace("Exception in RemoteCollectionMonitor: " + e.getMessage(), tracefac, 1);
                break;
            }
            Output.printTrace("End Queue Size : " + Global.remoteCollectionMessages.size(), tracefac, 3);
        }

        //If out of loop, then close this Thread
        Output.printTrace("Closing TFA RemoteMonitor Thread...", tracefac, 3);
    }

    /**
     * This will generate socket connection to the remote Host
     * and transfer the requested files from the remote host to 
     * this host.
     *  
     * @param remoteHost
     * @param fileName
     * @param zipSize
     * @param txtSize
     * @param subDir
     * @param logFileNameShort
     * @param logSize
     * @throws Exception 
     */
    private void doTransfer(String remoteHost, String fileName, String zipSize, String txtSize, String subDir, String logFileNameShort, String logSize) throws Exception {
        // Copies the zip, its txt file and the diagcollect log from remoteHost over one TLS
        // connection, in that order. The remote is asked to delete each file after it is read, and
        // the subdirectory at the end. All three reads share one stream, so the remote must send
        // the files in the requested order.
        String localHostName = new Host().getHostname();
        String localRepositoryName = RepositoryManager.getInstance().getDirectory();
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        PrintWriter writer = null;
        InputStream inputStream = null;

        CursorConfig config = new CursorConfig();
        config.setReadUncommitted(true);
        SSLSocket sslSocketConnection = null;

        //Trust store credentials
        Properties.getInstance();
        String trustStore = Properties.trustStore;
        Properties.getInstance();
        String trustStorePass = Properties.trustStorePassword;

        //Get remote tfa version to decide to use old/new protocol
        String remoteVersion = Properties.getRemoteTFAVersion(remoteHost);
        Output.printTrace("TFA Version on " + remoteHost + " : " + remoteVersion, tracefac, 3);

        //Socket connection to remote host and file transfer
        sslSocketConnection = SocketManager.getSecureSocketConnection(remoteHost.trim(), Global.getSocketPort(), trustStore, trustStorePass);

        // When the connection fails, nothing is copied and no exception is thrown, so the caller
        // reports no failure.
        if (sslSocketConnection == null) {
            Output.printTrace("Unable to connect to " + remoteHost, 3);
        } else try {
            Output.printTrace("I AM :: " + localHostName + "TFAHOST is : " + remoteHost, 3);
            Output.printTrace("Making Socket connection to :" + remoteHost, 3);
            writer = new PrintWriter(sslSocketConnection.getOutputStream(), true);
            inputStream = sslSocketConnection.getInputStream();

            String remoteRequest = null;
            if (remoteVersion.startsWith("12.1")) {
                remoteRequest = localHostName + ":" + "doziptransfer" + ":" + fileName + ":" + subDir;
            } else {
                //Other versions identify the file by its type and the collection id
                remoteRequest = localHostName + ":" + "doziptransfer" + ":" + "zip" + ":" + collectionId;
            }
            Output.printTrace("remoterequest : " + remoteRequest, tracefac, 3);
            Output.printTrace("fileName to be transferred : " + fileName, 3);
            //Send to Remote Host about the FileName to transfer
            writer.println(remoteRequest);
            String localFileName = localRepositoryName + File.separator + subDir + File.separator + fileName;
            //Use the FileName to read
            fos = new FileOutputStream(fileInRepository(localRepositoryName, localFileName));
            bos = new BufferedOutputStream(fos);

            Output.printTrace("Reading from socket input stream of " + remoteHost + " TO " + localFileName, 3);

            readRemoteFile(inputStream, zipSize, bos);

            //Ask remote host to delete the file now.
            doRemoteFileDelete(writer, localHostName, fileName, subDir);

            //txt file (metadata file) related logic for file read + delte
            // The txt file has the zip's name with ".txt" appended. For example, "X" becomes
            // "X.txt".
            fileName = fileName + ".txt";

            String remoteRequestForInfoFileTransfer = null;
            if (remoteVersion.startsWith("12.1")) {
                remoteRequestForInfoFileTransfer = localHostName + ":" + "doziptransfer" + ":" + fileName + ":" + subDir;
            } else {
                remoteRequestForInfoFileTransfer = localHostName + ":" + "doziptransfer" + ":" + "ziptxt" + ":" + collectionId;
            }
            Output.printTrace("remoteRequestForInfoFileTransfer : " + remoteRequestForInfoFileTransfer, tracefac, 3);
            //Send to Remote Host about the FileName to transfer

            writer.println(remoteRequestForInfoFileTransfer);
            localFileName = localRepositoryName + File.separator + subDir + File.separator + fileName;
            //Use the FileName to read
            fos = new FileOutputStream(fileInRepository(localRepositoryName, localFileName));
            bos = new BufferedOutputStream(fos);
            Output.printTrace("Reading from socket input stream of " + remoteHost + " TO " + localFileName, 3);
            readRemoteFile(inputStream, txtSize, bos);
            //txt File (metadata) read completed

            //Ask remote host to delete the file now.
            doRemoteFileDelete(writer, localHostName, fileName, subDir);

            //Log file read logic starts here
            String localHostReplacement = StringUtil.getReplacementFor(remoteHost);
            // For example, suffix "s1" and replacement "r" give "diagcollect_s1_r.log".
            logFileNameShort = "diagcollect_" + logFileNameShort + "_" + localHostReplacement + ".log";

            String remoteRequestForLogFileTransfer = null;
            if (remoteVersion.startsWith("12.1")) {
                remoteRequestForLogFileTransfer = localHostName + ":" + "doziptransfer" + ":" + logFileNameShort + ":" + subDir;
            } else {
                remoteRequestForLogFileTransfer = localHostName + ":" + "doziptransfer" + ":" + "log" + ":" + collectionId;
            }
            Output.printTrace("remoteRequestForLogFileTransfer : " + remoteRequestForLogFileTransfer, tracefac, 3);
            //Send to Remote Host about the FileName to transfer
            writer.println(remoteRequestForLogFileTransfer);
            localFileName = localRepositoryName + File.separator + subDir + File.separator + logFileNameShort;
            //Use the FileName to read
            fos = new FileOutputStream(fileInRepository(localRepositoryName, localFileName));
            bos = new BufferedOutputStream(fos);
            Output.printTrace("Reading from socket input stream of " + remoteHost + " TO " + localFileName, 3);
            readRemoteFile(inputStream, logSize, bos);

            //Log file read complete

            //Ask remote host to delete the file now.
            doRemoteFileDelete(writer, localHostName, logFileNameShort, subDir);

            //Ask remote host to delete the Subdirectory
            doRemoteFileDelete(writer, localHostName, subDir, null);

            writer.close();
            inputStream.close();
            if (!sslSocketConnection.isClosed()) {
                sslSocketConnection.close();
            }
        } finally {
            // A transfer that throws midway still closes the open file and the connection.
            if (bos != null) {
                bos.close();
            }
            if (!sslSocketConnection.isClosed()) {
                sslSocketConnection.close();
            }
        }

    }

    /**
     * This method will ask remote host to delete instructed file
     * 
     * @param writer
     * @param localHostName
     * @param fileName
     * @param subDir 
     */
    private File fileInRepository(String repositoryName, String fileName) throws IOException {
        // Both paths are made canonical so that ".", ".." and symbolic links are resolved before
        // they are compared.
        File base = new File(repositoryName).getCanonicalFile();
        File target = new File(fileName).getCanonicalFile();
        // The target must lie strictly inside the repository. The repository directory itself is
        // rejected.
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("File " + fileName + " is not within the repository " + repositoryName);
        }
        return target;
    }

    /**
     * A null subDir sends the three-part form, which is used to delete the subdirectory itself.
     */
    private void doRemoteFileDelete(PrintWriter writer, String localHostName, String fileName, String subDir) {
        String remoteRequest;
        if (subDir == null) {
            remoteRequest = localHostName + ":" + "dozipdelete" + ":" + fileName;
        } else {
            remoteRequest = localHostName + ":" + "dozipdelete" + ":" + fileName + ":" + subDir;
        }
        writer.println(remoteRequest);
    }

    /**
     * This will read the remote file content using remote inputstream
     * and writes it to output stream.
     * 
     * @param inputStream
     * @param fileSize
     * @param bos
     * @throws Exception 
     */
    private void readRemoteFile(InputStream inputStream, String fileSize, BufferedOutputStream bos) throws Exception {

        Long lFileSize = null;
        /**
         * NOte that this util method accepts buffered outputstream
         * as output ( need to close bos while exting as it is one centralized place
         **/
        byte[] mybytearray = new byte[8192];
        long bytesRead = 0;

        int fileReadStatus;
        // fileSize must be a decimal number. Anything else throws NumberFormatException.
        lFileSize = Long.valueOf(fileSize);

        //Write the data in file
        while ((fileReadStatus = inputStream.read(mybytearray)) != -1 && lFileSize > bytesRead) {
            bos.write(mybytearray, 0, fileReadStatus);
            bos.flush();
            bytesRead = bytesRead + fileReadStatus;
            if (bytesRead == lFileSize) {
                break;
            }
        }
        Output.printTrace("Total number of bytes written = " + bytesRead, 3);
        // The output stream is closed here, so each caller opens a new stream for every file.
        bos.close();
    }

}
