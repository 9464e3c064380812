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
 * Checks the local connection acceptor every 30 seconds. After more than 3 consecutive failures
 * (the 4th, about 2 minutes in) it touches internal/.initRestartTFA, and again on each further
 * failed check until one succeeds and resets the count.
 */
public class TFAMonitor extends Thread {
	private boolean keeprunning = true;

	public void stopThread() {
		keeprunning = false;
	}

	public void run() {

		Thread.currentThread().setName("TFAMonitor");
		int failcount = 0;
		while (keeprunning) {
			try {

				Thread.sleep(30 * 1000);

				if (isCAListening()) {
					failcount = 0;
				} else {
					failcount++;
				}
				if (failcount > 3) {
					String restartTFALock = Properties.tfaHome + File.separator
							+ "internal" + File.separator + ".initRestartTFA";
					Output.printTrace(
							"ConnectionAcceptor is not listening for commands",
							1);
					Output.print("ConnectionAcceptor is not listening for commands");
					File file = new File(restartTFALock);
					FileUtils.touch(file);
				}

			} catch (InterruptedException ex) {
				Output.printTrace("InterruptedException in TFAMonitor", 1);
				keeprunning = false;
			} catch (IOException ex) {
				Output.print("I/O Exception in TFAMonitor: " + ex.getMessage());

			} catch (Exception ex) {
				Output.print("Exception in TFAMonitor: " + ex.getMessage());

			}
		}

	}

	public boolean isCAListening() {
		PrintWriter writer = null;
		BufferedReader reader = null;
		String host = null;
		boolean listening = false;

		String truststore = Properties.trustStore;
		String truststorePassword = Properties.trustStorePassword;

		// Get the interface nodename from publicip
		if (Properties.publicIp) {
			host = new Host().getHostname().trim();
		} else {
			host = "127.0.0.1";
		}

		try {

			String remoterequest = host + ":checkTFAMain";

			SSLSocket sock = SocketManager.getSecureSocketConnection(host,
					Global.getSocketPort(), truststore, truststorePassword);
			// If SSL fails, a plain socket decides. When that also fails the interface is
			// suspected and true is returned, so the failure count does not grow. When it
			// connects, false is returned.
			if (sock == null) {
				Socket soc = null;
				try {
					soc = new Socket(host, Global.getSocketPort());
					if (!soc.isClosed()) {
						soc.close();
					}
				} catch (Exception e) {
					soc = null;
				}

				if (null == soc) {
					Output.printTrace(
							"Not able to create normal socket. Check interface",
							1);
					return true;
				} else {
					Output.printTrace("Not able to create SSL socket", 1);
					return false;
				}
			} else {
				writer = new PrintWriter(sock.getOutputStream(), true);
				writer.println(remoterequest);

				reader = new BufferedReader(new InputStreamReader(
						sock.getInputStream()));
				String response;
				// The whole reply is read until the server closes the stream, and any CheckOK line
				// counts.
				while ((response = reader.readLine()) != null) {
					Output.printTrace("Server response - " + response, 3);
					if (response.equals("CheckOK")) {
						listening = true;
					}
				}

				writer.close();
				reader.close();
				if (!sock.isClosed())
					sock.close();

			}

		} catch (UnknownHostException e) {
			Output.printTrace("Unknown host - " + host, 1);
		} catch (Exception e) {
			Output.printTrace("Exception Occurred", 1);
		}
		// Any exception yields false, which counts as a failure.
		return listening;
	}
}
