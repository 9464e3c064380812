/*
 * Runs a background thread that waits until every cluster node reports the local build, or until a
 * day has passed, before it creates keystores. If no server.jks exists by then, it sends each
 * remote node the stopSecureTFAThread request and runs tfactl generatecerts. Only when generation
 * succeeds does it announce the keystore files to remote nodes, start their sslrestart, and
 * finally restart the local node. The set of cluster nodes comes from the constructor and is
 * shared with the build check. The volatile keeprunning flag, cleared by stopThread or an
 * interrupt, gates the wait loop and the later steps.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class SecureTFA extends Thread {

  /**
   * Epoch milliseconds taken at the start of run; every elapsed-minutes value (diff) is measured
   * from it.
   */
  private long startTime;
  /**
   * Filled once by the constructor and compared with the TFA host list on each build check.
   */
  private Set<String> clusterNodes = null;
  /**
   * Volatile so that a stopThread call from another thread is seen by the wait loop and by the
   * checks before generating and before the remote steps.
   */
  public volatile boolean keeprunning = true;

  SecureTFA() {
    if (clusterNodes == null) {
      clusterNodes = new AddNodesThread().getClusterNodes();
    }
  }

  public void run() {
    boolean secure = false;
    List<String> hosts = new ArrayList<String>();

    Thread.currentThread().setName("SecureTFAThread");
    // Recorded before the initial sleep, so the first diff is already about 3 minutes.
    startTime = Calendar.getInstance().getTimeInMillis();
    LogFile.writeLog("Cluster Nodes : " + clusterNodes);
    try {
      Thread.sleep(180 * 1000);

      Properties prop = Properties.getInstance();

      final String tfa_home = prop.tfaHome;
      final String jksFileName = tfa_home + "/server.jks";
      String command = null;

      File jks = new File(jksFileName);

      long currentTime = Calendar.getInstance().getTimeInMillis();
      // Whole minutes elapsed, e.g. 4,320,000 ms / 60,000 = 72.
      long diff = (currentTime - startTime) / (60 * 1000);

      Output.printTrace("startTime: " + startTime, 3);
      Output.printTrace("currentTime: " + currentTime, 3);
      Output.printTrace("diff: " + diff, 3);

      // Polls every 3 minutes for up to 1440 minutes (24 hours), so there are roughly 480 passes
      // at most, and it stops early once server.jks appears or keeprunning is cleared.
      while ((diff < (60 * 24)) && !jks.exists() && keeprunning) {

        Output.printTrace("diff: " + diff, 3);
        // The host list from the last pass is the one later used to notify, copy to and restart
        // nodes.
        hosts = TFAHost.getHostsInTFA();

        secure = isClusterNodesUpgraded();

        if (secure) {
          Output.printTrace("All nodes Upgraded", 3);
          break;
        } else {
          // Re-try after 3 mins
          Thread.sleep(180 * 1000);
        }
        currentTime = Calendar.getInstance().getTimeInMillis();
        diff = (currentTime - startTime) / (60 * 1000);
      }

      Output.printTrace("secure: " + secure + " diff: " + diff + " jks.exists(): " + jks.exists(), 3);
      // Proceeds when all nodes matched the local build, or when the day ran out without a match,
      // as long as no keystore exists yet.
      if ((secure || (diff >= (60 * 24))) && !jks.exists() && keeprunning) {

        boolean generated = false;
        try {
          String javaHome = getJavaHome(tfa_home);
          // Passes tfa_home, the resolved Java home and a trailing 0 as arguments to
          // generatecerts.
          command = tfa_home + File.separator + "bin" + File.separator + "tfactl" + " generatecerts " + tfa_home + " " + javaHome + " " + 0;
          Output.printTrace("Generate Certificates command: " + command, 3);
          LogFile.writeLog("Generating Certificates");

          // Remote nodes get the stop request before the local command creates the keystores.
          notifyRemoteNodes(hosts);

          Process p = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", command });
          // waitFor blocks until the shell exits, and only exit status 0 counts as success.
          generated = p.waitFor() == 0;
          if (!generated) {
            Output.printTrace("Failed to generate certificates with command: " + command + " exit status " + p.exitValue(), 1);
          }
        } catch (Exception e) {
          Output.printTrace("Failed to generate certificates with command: " + command, 1);
          e.printStackTrace();
        }
        // Without new keystores nothing is copied and no node is restarted.
        if (!generated) {
          return;
        }

        // Rechecked because a stop may have arrived while generatecerts ran; if so, the remote
        // copy and restart are skipped.
        if (keeprunning) {
          copyKeystoresToRemoteNodes(tfa_home, hosts);
          restartRemoteNodes(tfa_home, hosts);
        }

        // restartRemoteNodes does not wait for the processes it starts, so this 2-minute pause
        // comes between those restarts and the local one.
        Thread.sleep(120 * 1000);

        String restartCommand = tfa_home + File.separator + "bin" + File.separator + "tfactl" + " sslrestart ";
        Output.printTrace("Restarting Localhost: " + restartCommand, 3);
        LogFile.writeLog("Restarting Localhost");
        // The local restart is started and not waited on.
        Process p = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", restartCommand });
      }

    } catch (InterruptedException ex) {
      Output.printTrace("Caught Interrupt Signal in SecureTFA Thread", 3);
      // An interrupt during any of the sleeps ends the thread here and clears the flag.
      keeprunning = false;
    } catch (Exception ex) {
      Output.print("Exception in SecureTFA Thread : " + ex.getMessage());
      ex.printStackTrace();
    }
  }

  public void stopThread() {
    this.keeprunning = false;
  }

  /**
   * Resolves a Java home in this order: a bundled JRE directory under tfa_home, then the JAVA_HOME
   * line of tfa_setup.txt, then the JAVA_HOME line of java_install.out under TFA_BASE plus the
   * hostname, and finally tfa_home/bin/java. If an exception is thrown before the default is
   * applied, it returns whatever was found so far, which may be null.
   */
  private String getJavaHome(String tfa_home) {
    String javaHome = null;
    String tfaBase = null;

    try {

      File jdkLocation = new File(tfa_home + "/jre1.6.0_18");

      if (jdkLocation.exists()) {
        javaHome = tfa_home + "/jre1.6.0_18";
      } else {
        // JAVA_HOME in tfa_setup.txt
        File tfa_setup = new File(tfa_home + "/tfa_setup.txt");

        if (tfa_setup.exists()) {
          BufferedReader in = new BufferedReader(new FileReader(tfa_home + File.separator + "tfa_setup.txt"));
          String line;

          // Later matching lines overwrite earlier ones, so the last JAVA_HOME and TFA_BASE lines
          // in the file win.
          while ((line = in.readLine()) != null) {
            if (line.startsWith("JAVA_HOME=")) {
              javaHome = line.substring("JAVA_HOME=".length());
            }
            if (line.startsWith("TFA_BASE=")) {
              tfaBase = line.substring("TFA_BASE=".length());
            }
          }
          in.close();
          if (javaHome == null) {
            // If javaHome is not found yet, check java_install.out
            String installFileName = tfaBase + (new Host()).getHostname().trim() + "/java_install.out";
            File installFile = new File(installFileName);

            if (installFile.exists()) {
              in = new BufferedReader(new FileReader(installFileName));
              while ((line = in.readLine()) != null) {
                if (line.startsWith("JAVA_HOME=")) {
                  javaHome = line.substring("JAVA_HOME=".length());
                }
              }
              in.close();
            }
          }
        }
      }

      if (javaHome == null) {
        // Default
        javaHome = tfa_home + "/bin/java";
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return javaHome;
  }

  /**
   * For each of server.jks, client.jks and ssl.properties in turn, opens a new connection to every
   * remote host and sends one announcement line; no reply is read. Each remote host therefore gets
   * three separate connections.
   */
  private void copyKeystoresToRemoteNodes(String tfa_home, List<String> hosts) {
    final String serverJks = tfa_home + "/server.jks";
    final String clientJks = tfa_home + "/client.jks";
    final String sslProperties = tfa_home + "/internal/ssl.properties";

    PrintWriter writer = null;
    String host = null;
    String localhost = (new Host()).getHostname().trim();
    Properties prop = Properties.getInstance();
    String truststore = prop.trustStore;
    String truststorePassword = prop.trustStorePassword;

    for (File file : new File[] { new File(serverJks), new File(clientJks), new File(sslProperties) }) {
      for (String h : hosts) {
        SSLSocket sock = null;
        try {
          // Example line: n1:zipreadyfortransferusingtag:server.jks:2048. File.length() gives 0
          // for a missing file.
          String remoterequest = localhost + ":zipreadyfortransferusingtag:" + file.getName() + ":" + file.length();
          host = h;

          // The local host is skipped by a case-insensitive name match, here and in the other host
          // loops.
          if (!host.equalsIgnoreCase(localhost)) {

            Output.printTrace("remoterequest : " + remoterequest, 3);
            Output.printTrace("Making Socket connection to :" + host, 3);

            sock = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), truststore, truststorePassword);
            if (sock == null) {
              Output.printTrace("Failed to transfer certificates to Host : " + host, 1);
              // A failed connection skips only this host for this file; the finally block still
              // runs.
              continue;
            } else {
              LogFile.writeLog("Copying " + file.getName() + " to host " + host);
              writer = new PrintWriter(sock.getOutputStream(), true);
              writer.println(remoterequest);

              if (!sock.isClosed())
                sock.close();
            }
          }
        } catch (UnknownHostException e) {
          Output.printTrace("Failed to transfer certificates to Host : " + host + " " + e.getMessage(), 1);
          e.printStackTrace();
        } catch (IOException e) {
          Output.printTrace("Failed to transfer certificates to Host : " + host + " " + e.getMessage(), 1);
          e.printStackTrace();
        } catch (Exception e) {
          Output.printTrace("Failed to transfer certificates to Host : " + host + " " + e.getMessage(), 1);
          e.printStackTrace();
        } finally {
          closeSocket(sock);
        }
      }
    }
  }

  /**
   * Starts tfactl sslrestart on each remote host by running the local tfactl executecommand with
   * the remote path in quotes. Each process is started and not waited on, and a failure on one
   * host does not stop the others.
   */
  private void restartRemoteNodes(String tfa_home, List<String> hosts) {
    String host = null;
    String localhost = (new Host()).getHostname().trim();

    for (String h : hosts) {
      try {
        host = h;

        if (!host.equalsIgnoreCase(localhost)) {
          // Derives the remote home by replacing every occurrence of the local hostname in the
          // path, e.g. /opt/tfa/n1/tfa_home on n1 becomes /opt/tfa/n2/tfa_home for n2.
          String remote_tfa_home = tfa_home.replace(localhost, host);
          // On ODAVMGuest nodes the configured remote home is used instead of the derived path.
          if (Properties.getInstance().getNodeType().equals("ODAVMGuest")) {
            remote_tfa_home = Properties.getInstance().getRemoteTFAHome(host);
          }
          final String remoteCommand = remote_tfa_home + File.separator + "bin" + File.separator + "tfactl " + "sslrestart";
          String initRestartTFA = tfa_home + File.separator + "bin" + File.separator + "tfactl";

          String command = initRestartTFA + " executecommand " + host + " " + "\"" + remoteCommand + "\"";

          LogFile.writeLog("Restarting remoteHost: " + host);
          Process p = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", command });
        }

      } catch (IOException e) {
        Output.printTrace("Failed to restart remote Host : " + host + " " + e.getMessage(), 1);
        e.printStackTrace();
      } catch (Exception e) {
        Output.printTrace("Failed to restart remote Host : " + host + " " + e.getMessage(), 1);
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns true only when the TFA host set matches the cluster nodes and each remote host reports
   * the local build ID. For ODAVMGuest nodes, a TFA host set that contains all cluster nodes is
   * enough to match. The result is the value left by the last host visited, and visiting the local
   * host does not change it.
   */
  private boolean isClusterNodesUpgraded() {
    PrintWriter writer = null;
    BufferedReader reader = null;
    String host = "";
    String localhost;
    String response;
    boolean upgraded = false;

    List<String> hosts = new ArrayList<String>();

    hosts = TFAHost.getHostsInTFA();
    Set<String> tfaHosts = new HashSet<String>(hosts);

    LogFile.writeLog("TFA Hosts : " + tfaHosts);

    // A mismatch skips all querying and returns false.
    if (clusterNodes.equals(tfaHosts) || (Properties.getInstance().getNodeType().equals("ODAVMGuest") && tfaHosts.containsAll(clusterNodes))) {

      // A single-node cluster has no remote build to compare, so it counts as upgraded.
      if (clusterNodes.size() == 1) {
        return true;
      }

      String localBuildId = Properties.getTFABuildID();
      LogFile.writeLog("BuildId : " + localBuildId);

      String remoteBuildId = "";
      localhost = (new Host()).getHostname().trim();
      Properties prop = Properties.getInstance();
      String truststore = prop.trustStore;
      String truststorePassword = prop.trustStorePassword;

      // HashSet iteration order is unspecified, so which host is asked first can vary.
      for (String h : tfaHosts) {
        remoteBuildId = "";
        host = null;
        SSLSocket sock = null;
        try {
          String remoterequest = localhost + ":printbuildversion";
          host = h;

          if (!host.equalsIgnoreCase(localhost)) {

            Output.printTrace("remoterequest : " + remoterequest, 3);
            Output.printTrace("Making Socket connection to :" + host, 3);

            sock = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), truststore, truststorePassword);

            if (sock == null) {
              upgraded = false;
              Output.printTrace("Cannot establish Socket connection to Host : " + host, 1);
              break;
            } else {
              writer = new PrintWriter(sock.getOutputStream(), true);
              writer.println(remoterequest);

              reader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
              // Keeps the last line before DONE or end of stream, e.g. lines "B1" then "DONE" give
              // the build ID B1.
              while ((response = reader.readLine()) != null) {
                if (response.equals("DONE"))
                  break;

                remoteBuildId = response;
              }

              reader.close();
              if (!sock.isClosed())
                sock.close();

              LogFile.writeLog("Host " + host + " BuildId : " + remoteBuildId);
              LogFile.writeLog("Are localBuildId and remoteBuildId same : " + remoteBuildId.equals(localBuildId));

              if (remoteBuildId.equals(localBuildId)) {
                upgraded = true;
              } else {
                upgraded = false;
              }
            }
          }

        } catch (UnknownHostException e) {
          upgraded = false;
          Output.printTrace("Don't know about host: " + host, 1);
        } catch (IOException e) {
          upgraded = false;
          Output.printTrace("Couldn't get I/O for the connection to Host : " + host, 1);
        } catch (Exception e) {
          upgraded = false;
          Output.printTrace("Exception in connecting to Host : " + host, 1);
        } finally {
          closeSocket(sock);
        }

        // Stop at the first remote host that is not on the local build
        if (!upgraded && !host.equalsIgnoreCase(localhost)) {
          LogFile.writeLog("Host Not Yet Upgraded : " + host);
          break;
        }
      }
    }

    LogFile.writeLog("isClusterNodesUpgraded :" + upgraded);
    return upgraded;
  }

  /**
   * Sends each remote host a single stopSecureTFAThread line and reads no reply. A failure on one
   * host is logged and the loop moves on to the next.
   */
  private void notifyRemoteNodes(List<String> hosts) {
    PrintWriter writer = null;
    String host = null;
    String localhost = (new Host()).getHostname().trim();
    Properties prop = Properties.getInstance();
    String truststore = prop.trustStore;
    String truststorePassword = prop.trustStorePassword;

    for (String h : hosts) {
      SSLSocket sock = null;
      try {
        String remoterequest = localhost + ":stopSecureTFAThread:";
        host = h;

        if (!host.equalsIgnoreCase(localhost)) {

          Output.printTrace("remoterequest : " + remoterequest, 3);
          Output.printTrace("Making Socket connection to :" + host, 3);

          sock = SocketManager.getSecureSocketConnection(host, Global.getSocketPort(), truststore, truststorePassword);
          if (sock == null) {
            Output.printTrace("Failed to notify Host : " + host + " to stop SecureTFA thread", 1);
            continue;
          } else {
            writer = new PrintWriter(sock.getOutputStream(), true);
            writer.println(remoterequest);

            if (!sock.isClosed())
              sock.close();
          }
        }
      } catch (UnknownHostException e) {
        Output.printTrace("Failed to notify Host : " + host + " to stop SecureTFA thread " + e.getMessage(), 1);
        e.printStackTrace();
      } catch (IOException e) {
        Output.printTrace("Failed to notify Host : " + host + " to stop SecureTFA thread " + e.getMessage(), 1);
        e.printStackTrace();
      } catch (Exception e) {
        Output.printTrace("Failed to notify Host : " + host + " to stop SecureTFA thread " + e.getMessage(), 1);
        e.printStackTrace();
      } finally {
        closeSocket(sock);
      }
    }
  }

  /** Closes a socket left open when an exchange throws. */
  private void closeSocket(SSLSocket sock) {
    try {
      // Also runs after normal exchanges that already closed the socket, so the closed check
      // avoids a second close, and any close error is ignored.
      if (sock != null && !sock.isClosed())
        sock.close();
    } catch (IOException e) {
    }
  }
}
