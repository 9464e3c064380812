package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class MessageHandler implements Runnable {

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
        String trimmedTFAHome = Properties.tfaHome.trim();
        String tfaCTLPath = trimmedTFAHome + File.separator + "bin" + File.separator + "tfactl";

        if (tag.startsWith(tfaCTLPath)) {
            command = tag.split(";")[0];
        } else if (tag.equals("removewallet")) {
            command = "rm -rf " + Properties.internalDir + File.separator + "tfawallet";
        } else if (tag.equals("removecellnames")) {
            command = "rm -f " + Properties.internalDir + File.separator + "cellnames.txt";
        } else if (tag.equals("removecellips")) {
            command = "rm -f " + Properties.internalDir + File.separator + "cellips.txt";
        } else if (tag.startsWith("cellinv-")) {
            String cellName = tag.split("-")[1];
            if (cellName != null) {
                command = Properties.internalDir + File.separator + "." + cellName + ".inv";
            }
        } else if (tag.startsWith("cellinvxml-")) {
            String cellName = tag.split("-")[1];
            if (cellName != null) {
                command = Properties.inventoryDir + File.separator + "inventory_" + cellName + ".xml";
            }
        } else if (tag.startsWith("rmcellinv-")) {
            String cellName = tag.split("-")[1];
            if (cellName != null) {
                command = "rm -f " + Properties.internalDir + File.separator + "." + cellName + ".inv";
            }
        } else if (tag.equals("maketfawallet")) {
            command = "mkdir -p " + Properties.internalDir + File.separator + "tfawallet";
        } else if (tag.equals("cellnames")) {
            command = Properties.internalDir + File.separator + "cellnames.txt";
        } else if (tag.equals("cellips")) {
            command = Properties.internalDir + File.separator + "cellips.txt";
        } else if (tag.startsWith("walletfile-")) {
            String fileName = tag.split("-")[1];

            if (fileName != null && !fileName.contains("..")) {
                try {
                    command = new File(Properties.internalDir).getCanonicalPath() + File.separator + "tfawallet" + File.separator + fileName;
                    if (isSymbolicLink(new File(command)))
                        command = null;
                } catch (IOException e) {
                    command = null;
                }
            }
        } else if (tag.startsWith("repofile-")) {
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
            String fileName = tag.split("-TAG-")[1];
            String user;
            if (tag.split("-TAG-")[0].contains("-USER-")) {
                user = tag.split("-TAG-")[0].replace("srdcfile-USER-", "");
            } else {
                user = "root";
            }

            Output.printTrace("getCommandFromTag srdc tag: " + fileName, 1);
            Output.printTrace("getCommandFromTag srdcuser: " + user, 1);

            if (fileName != null && !fileName.contains("..")) {
                try {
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
            command = trimmedTFAHome + File.separator + "server.jks";
        } else if (tag.equals("client.jks")) {
            command = trimmedTFAHome + File.separator + "client.jks";
        } else if (tag.equals("ssl.properties")) {
            command = Properties.internalDir + File.separator + "ssl.properties";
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
     * Maps a request tag to the command to run on a remote node, using that
     * node's TFA home. Returns null for a null or unknown tag.
     *
     * @param remoteHost
     * @param tag
     * @return command
     */
    private String getCommandFromTag(String remoteHost, String tag) {
        String command = null;

        if (tag == null) {
            return command;
        }

        String tfaHome = getRemoteTFAHome(remoteHost);
        String tfaCTLPath = tfaHome + File.separator + "bin" + File.separator + "tfactl";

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
     * line received.
     */
    private String performActionsInRemoteNodes(String opt, PrintWriter output,
                                               String commandName, String responseString1,
                                               String responseString2) {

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

            cursorTFAHost = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class).entities(null, cursorConfig);

            String querycmd = null;
            if (opt != null) {
                querycmd = tfaServerHost + ":" + commandName.trim() + ":" + opt;
            } else {
                querycmd = tfaServerHost + ":" + commandName.trim();
            }
            for (TFAHost tfaHost : cursorTFAHost) {
                serverName = tfaHost.getHostname();
                if (!serverName.equalsIgnoreCase(localhost)) {
                    Output.printTrace("Making Socket connection to :" + serverName, 3);
                    clientSocket = SocketManager.getSecureSocketConnection(serverName.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
                    if (clientSocket == null) {
                        output.println("MessageHandler : Connection refused! " + serverName);
                        continue;
                    } else {
                        PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
                        out.println(querycmd);
                        input = new BufferedReader(
                                new InputStreamReader(
                                        clientSocket.getInputStream()));
                        String inputLine;
                        while ((inputLine = input.readLine()) != null) {
                            if (inputLine.equals("DONE") || inputLine.startsWith(responseString1.trim())
                                    || inputLine.startsWith(responseString2.trim())) {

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
                                output.println(inputLine);
                            }
                        }
                        input.close();
                        if (!clientSocket.isClosed()) {
                            clientSocket.close();
                        }
                    }
                }
                if (status.startsWith(responseString2.trim()) && commandName.trim().equals("restrictprotocol")) {
                    break;
                }
            }
        } catch (UnknownHostException e) {
            Output.printTrace("MessageHandler : Don't know about host: " + serverName, 1);
        } catch (IOException e) {
            Output.printTrace("MessageHandler : Couldn't get I/O for the connection to Host : " + serverName, 1);
            Output.print("MessageHandler : IOException in performActionsInRemoteNodes");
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
        if (TFAHost.getHostsInTFA().contains(hostName)) {
            return true;
        }
        return false;
    }

    private void removeKeysForUser(String userName) {
        StringBuilder b = new StringBuilder();
        Properties.getInstance();

        String keyPath = b.append(Properties.tfaHome).append(File.separator).append("internal").append(File.separator).append(".root").toString();
        String privateKey = keyPath + File.separator + userName + "_mykey.rsa";
        String publicKey = keyPath + File.separator + userName + "_mykey.rsa.pub";
    }

    private String removeSubDirectoryInNodes(PrintWriter output, String directoryName, String nodeNames) {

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
                for (TFAHost trace : cursorTFAHost) {
                    serverName = trace.getHostname().trim();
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
            for (String hostName : listOfNodes) {
                serverName = hostName.trim();
                if (!serverName.equalsIgnoreCase(localhost)) {
                    Output.printTrace("Making Socket connection to :" + serverName, 3);
                    clientSocket = SocketManager.getSecureSocketConnection(serverName.trim(), Global.getSocketPort(), trustStore, trustStorePassword);
                    if (clientSocket == null) {
                        output.println("Connection refused!" + serverName);
                    } else {
                        PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
                        out.println(querycmd);
                        input = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                        String inputLine;
                        while ((inputLine = input.readLine()) != null) {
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
        String tmp = version.substring(0, 3);
        version = tmp;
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
                    remoteTFAHome = tfaHome.replace(localhost, eachTFANode);
                    remoteTFABaseCommand = remoteTFAHome + File.separator + "bin" + File.separator + "tfactl set java_home=" + javaHomeValue + " -local";

                    LogFile.writeLog("Updating JAVA_HOME on : " + eachTFANode);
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
