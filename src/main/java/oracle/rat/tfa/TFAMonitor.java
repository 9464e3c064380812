package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

import org.apache.commons.io.FileUtils;

/**
 * 
 *         This thread monitors the Connection Acceptor
 *         process. If it is detected that CA is not
 *         listening, this thread touches the restart file.
 */
public class TFAMonitor extends Thread {

  /**
   * Cleared by stopThread or by an interrupt. The loop checks it again after each wait, so a stop
   * takes effect without running another probe.
   */
  private boolean keeprunning = true;

  public TFAMonitor()
  {}

  /**
   * Stops the TFAMonitor thread
   */
  public synchronized void stopThread() {
    // The notifyAll wakes run() out of its 30-second wait, so the thread exits promptly instead of
    // sleeping out the timeout.
    keeprunning = false;
    notifyAll();
  }

  /**
   * Called on startup of TFAMonitor
   */
  @Override
  public void run() {
    Thread.currentThread().setName("TFAMonitor");
    // Counts consecutive failed probes. Any successful probe resets it to zero.
    int count = 0;
    while (keeprunning) {
      try {
        synchronized (this) {
          // Wake up after sleeping specified time (30000 msec)
          wait(30000);
        }
        if(keeprunning)
        {
          //Start Monitoring ConnectionAceptor only if keeprunning is true
          if (!isCAListening()) {
            count++;
          }
          else
            count = 0;
          // The restart file is touched only on the fourth consecutive failure, about two minutes
          // at 30-second intervals. Each further failure touches it again until a probe succeeds.
          if (count > 3) {
            String restartFile = 
                Properties.tfaHome + File.separator + "internal" +
                File.separator + ".initRestartTFA";
            Output.printTrace("ConnectionAcceptor is not listening for commands",1);
            Output.print("ConnectionAcceptor is not listening for commands");

            FileUtils.touch(new File(restartFile));
          }
        }
        else
          return;
      } catch (InterruptedException e) {
        Output.printTrace("InterruptedException in TFAMonitor",1);
        // Ends the loop after this pass.
        keeprunning = false;
      } catch (IOException e) {
        Output.print("I/O Exception in TFAMonitor: " + e.getMessage());
      } catch (Exception e) {
        Output.print("Exception in TFAMonitor: " + e.getMessage());
      }
    }
  }

  /**
   * Checks if the ConnectionAcceptor (CA) is running.
   * @return boolean - Returns true if CA is running or the normal socket
   *         cannot be created. Else, returns false.
   */
  public boolean isCAListening() {
    Socket plainSocket = null;
    SSLSocket sslSocket = null;
    PrintWriter out = null;
    BufferedReader in = null;

    String trustStore = Properties.trustStore;
    String trustStorePassWord = Properties.trustStorePassword;

    boolean caListening = false;
    String hostname;

    // Only the hostname chosen here is probed. With publicIp off, loopback is used.
    if(Properties.publicIp)
      hostname = new Host().getHostname().trim(); // Check for hostname purpose only. sockets are being created at specified interface
    else
      hostname = "127.0.0.1"; // CA always listening at all interface

    try {
      String request = hostname + ":checkTFAMain";
      sslSocket =
        SocketManager.getSecureSocketConnection(hostname, Global.getSocketPort(),
                                                trustStore,
                                                trustStorePassWord);
      // A null SSL socket is ambiguous. A plain connection to the same port tells an unreachable
      // interface apart from a CA that does not answer.
      if (sslSocket == null)
      {
      	// Normal socket creation should not throw an exception when CA is not running
      	try
      	{
      		// Check normal socket creation
      		plainSocket = new Socket(hostname, Global.getSocketPort());
		      if (!plainSocket.isClosed()) {
		        plainSocket.close();
		      }
      	}
      	catch(Exception ex)
      	{
      		plainSocket = null;
      	}
      	// Check normal socket creation is successfull
	      if (null == plainSocket) {
	        Output.printTrace("Not able to create normal socket. Check interface", 1);
	        // If even a plain socket fails, this is treated as an interface problem. It is
	        // reported as listening so no restart is triggered.
	        return true;
	      } 
  	    else 
  	    {
		      Output.printTrace("Not able to create SSL socket", 1);
		      // The port accepts plain connections but SSL failed, so this counts as not
		      // listening.
		      return caListening;
  	    }
      }
      else 
      {
        out = new PrintWriter(sslSocket.getOutputStream(), true);
        out.println(request);
        in = 
            new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));

        String serverOutput;
        // Reads until the server closes the stream. Any "CheckOK" line marks the CA as listening.
        while ((serverOutput = in.readLine()) != null) {
          Output.printTrace("Server response - " + serverOutput,3);

          if (serverOutput.equals("CheckOK")) {
            caListening = true;
          }
        }
        out.close();
        in.close();
        in = null;
        if (!sslSocket.isClosed()) {
          sslSocket.close();
        }

        return caListening;
      }
    } catch (UnknownHostException e) {
      Output.printTrace("Unknown host - " + hostname,1);
      return caListening;
    } catch (Exception e) {
      Output.printTrace("Exception Occurred",1);
      return caListening;
    } 
    finally {
      try {
        // Closing the socket also closes the writer's and the reader's streams on an error path.
        if (null != sslSocket && !sslSocket.isClosed())
          sslSocket.close();
        if (null != in)
          in.close();
      } catch (IOException e) {
        Output.print("TFAMonitor : Exception in isCAListening while closing resources: " +
                    e.getMessage());
      }
    }
  }
}
