/*
 * Runs as a thread that listens on the private network and hands each accepted connection to a
 * PrivateIPMessageHandler on a new thread. Before binding, it waits for dbs.txt in the internal
 * directory, checking up to twelve times ten seconds apart (about two minutes), and goes on
 * whether or not the file appears. It binds to the first address of interface "priv1", or else to
 * the first fallback address that accepts a bind. The public static listening flag keeps the
 * accept loop running until it is false.
 */
package oracle.rat.tfa;

import com.sleepycat.je.ThreadInterruptedException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;

import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class PrivateConnAcceptor implements Runnable {

    public static boolean listening = true;

    public void run() {

        ServerSocket serverSocket = null;
        int privatePort = Properties.getInstance().getPrivatePort();
        // -1 marks that no free port was found, so the acceptor never starts.
        if (privatePort == -1) {
            Output.print("Could not find a free port to run privateConnectionAcceptor");
            return;
        }

        try {

            //Wait for dbs.txt to be generated before starting to accept connections
            for (int i = 0; i < 12; i++) {
                if (new File(Properties.internalDir + File.separator + "dbs.txt").exists()) {
                    break;
                }
                Thread.sleep(10000);
            }

            try {
                //Multiple Private IP handling
                InetAddress privateInetAddress = null;

                NetworkInterface priv1 = NetworkInterface.getByName("priv1");
                if (priv1 != null) {
                    // If priv1 has no addresses, get(0) throws, and the catch below logs this and
                    // returns without listening.
                    privateInetAddress = Collections.list(priv1.getInetAddresses()).get(0);
                }

                if (privateInetAddress == null) {
                    //If not able to determine the PrivateIP Address
                    String[] privateIP = {"192.168.16.24", "192.168.16.25"};
                    // A failed bind is logged and the next address is tried; if none binds,
                    // serverSocket stays null and the check below stops the thread.
                    for (String privIP : privateIP) {
                        try {
                            InetAddress inetAddr = InetAddress.getByName(privIP);
                            if (inetAddr != null) {
                                // The backlog of 5 caps connections waiting to be accepted.
                                serverSocket = new ServerSocket(privatePort, 5, inetAddr);
                                if (serverSocket != null) {
                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            Output.print("Could not create socket with Private IP Address: " + privIP);
                        }
                    }
                } else {
                    serverSocket = new ServerSocket(privatePort, 5, privateInetAddress);
                }
            } catch (Exception e) {
                Output.print("Unable to determine Private IP Address");
                return;
            }

            if (serverSocket == null) {
                Output.print("Cound not create socket with private IP Address");
                return;
            }

            Output.print("PrivateConnectionAcceptor InetAddress " + serverSocket.getInetAddress());
            Output.print("PrivateConnectionAcceptor LocalPort " + serverSocket.getLocalPort());

            while (listening) {
                try {
                    // Each connection gets its own thread, so a slow handler does not hold up the
                    // next accept.
                    new Thread(new PrivateIPMessageHandler(serverSocket.accept())).start();
                } catch (SocketTimeoutException ste) {
                    // No accept timeout is set in this method, so this only fires if one is set on
                    // the socket.
                    Output.print("PrivateConnAcceptor: SocketTimeoutException");
                    listening = false;
                } catch (ThreadInterruptedException e) {
                    Output.print("PrivateConnAcceptor: This Thread was Interrupted");
                    listening = false;
                }
            }

            LogFile.writeLog("PrivateConnAcceptor: Received Message to shutdown through Interrupt");

            // Closing releases the port once the loop has ended.
            if (!serverSocket.isClosed()) {
                serverSocket.close();
            }

        } catch (SocketException se) {
            se.printStackTrace();
            Output.printTrace("Could not determine private IPAddress: ", 1);
            // An I/O failure such as accept failing ends the whole process with status -1, not
            // just this thread.
            System.exit(-1);
        } catch (IOException e) {
            e.printStackTrace();
            Output.printTrace("Could not listen on port: " + privatePort, 1);
            System.exit(-1);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }

    }

}
