/*
 * Runs a TLS listener thread that loads the server keystore, builds an SSLContext, opens a server
 * socket and hands each accepted connection to its own MessageHandler thread. Settings come from
 * the Properties singleton, and the chosen protocol, port, port mapping and remaining protocols
 * are published into Global for other code. The accept loop runs until stopThread clears the flag
 * or the thread is interrupted, and any setup failure ends the process with exit status -1.
 */
package oracle.rat.tfa;

import com.sleepycat.je.ThreadInterruptedException;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

public class ConnectionAcceptor extends Thread
{
    /**
     * Written by stopThread from another thread and read by the accept loop, so it is volatile for
     * the change to be seen without locking.
     */
    private volatile boolean listening = true;

    public void stopThread()
    {
        listening = false;
    }

    public void run()
    {
        SSLServerSocket sslServerSocket = null;
        Properties pr = Properties.getInstance();
        
        String fileName = pr.keyStore;
        char []trustStoreSecret=pr.serverTrustStorePassword.toCharArray();
        char []keyStoreSecret=pr.serverKeyStorePassword.toCharArray();
        
        // SSLContext.init below passes null trust managers, so the default trust managers are
        // used, and those read these javax.net.ssl properties; they must be set before the context
        // is initialized.
        System.setProperty("javax.net.ssl.trustStore", fileName);        
        System.setProperty("javax.net.ssl.trustStorePassword", pr.serverKeyStorePassword);
        System.setProperty("javax.net.ssl.keyStorePassword", pr.serverKeyStorePassword);
        Output.printTrace("Connection Acceptor Thread started", 3);
        
        SSLContext sc=null;
        
        Output.printTrace("Setting port in ConnectionAcceptor " + Properties.getInstance().getSocketPort(), 3);
        int socketPort = new Integer(Properties.getInstance().getSocketPort());
        
        // A port of -1 ends only this thread, not the process, and no listener is opened.
        if(socketPort == -1) 
        {
            Output.print("Could not find a free port to run TFA");
            return;
        }
        Global.setSocketPort(socketPort);
        
         try{
            KeyStore ks=KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream(fileName)) {
                ks.load(in, trustStoreSecret);
            }
            
            String os=System.getProperty("os.name").toLowerCase();
            Output.printTrace("OS Name : "+os, 3);
            // A null factory means SocketManager offers no key manager for this platform, so the
            // thread returns without listening.
            KeyManagerFactory kf=SocketManager.getSystemSpecificKeyManager();
            
            if(kf == null)
            {
            	Output.print("Platform "+os+" is not supported.");
            	return;
            }
            kf.init(ks, keyStoreSecret);
            
            // Only picks a protocol when none was set. The version string is cut to three
            // characters and parsed: "1.8.0_292" gives 1.8 and "11.0.2" gives "11." which parses
            // as 11.0, both choosing TLSv1.2; "1.6.0" gives 1.6 and falls back to TLS.
            if(Global.protocol == null)
            {
	            String version=System.getProperty("java.version");
	            version=version.substring(0, Math.min(3, version.length()));
	            if(new Double(version) >= 1.7)
	            {
	              Global.protocol = "TLSv1.2";
	            }
	            else
	            {
	              Global.protocol = "TLS";
	            }
            }

            Output.printTrace("Restricted Protocols : "+Global.restrictedProtocols, 3);
            Output.printTrace("SSLContext Protocol : "+Global.protocol, 3);
            sc=SSLContext.getInstance(Global.protocol);
            
            sc.init(kf.getKeyManagers(), null, null);
                      
            SSLServerSocketFactory ssf = sc.getServerSocketFactory();
            
            
            if(Properties.getInstance().publicIp)
            {
            sslServerSocket = (SSLServerSocket) ssf.createServerSocket(socketPort);
            }
            else
            {
                Output.print("Starting Connection Acceptor on LoopBack Address localhost/127.0.0.1");
                sslServerSocket = (SSLServerSocket) ssf.createServerSocket(0,5,InetAddress.getByName("127.0.0.1"));
                int portNumber=sslServerSocket.getLocalPort();
                socketPort = portNumber;
                Properties.getInstance().writePortToFile(portNumber);
                Global.setSocketPort(portNumber);
                Properties.getInstance().setSocketPort(Integer.toString(portNumber));
                Map<String, Integer> portMapping = new HashMap<String, Integer>();
                portMapping.put(new Host().getHostname().trim(), portNumber);
                Properties.getInstance().writePortMappingToFile(portMapping);
                Global.setPortMapping(portMapping);
                
            }
            // Accept waits at most 5000 ms before throwing SocketTimeoutException, which lets the
            // loop notice stopThread or an interrupt within about five seconds.
            sslServerSocket.setSoTimeout(5000);
            sslServerSocket.setNeedClientAuth(true);
            
            //Restrict the protocols category
            String []supportedProtocols=sslServerSocket.getEnabledProtocols();
            // Keeps each enabled protocol not in Global.restrictedProtocols: enabled TLSv1.3,
            // TLSv1.2 and TLSv1 with TLSv1 restricted leaves TLSv1.3 and TLSv1.2, in no fixed
            // order because of the HashSet.
            Set<String> availableprotocolSet=new HashSet<String>();
            for (String protocol : supportedProtocols) {
              if(!Global.restrictedProtocols.contains(protocol))
              {
                availableprotocolSet.add(protocol);
              }
            }
            Output.print("EnabledProtocol : "+availableprotocolSet);
            sslServerSocket.setEnabledProtocols(availableprotocolSet.toArray(new String[0]));
            
            Global.availableProtocols=new ArrayList<String>(availableprotocolSet);
            
            Output.print("Inet Address : "+sslServerSocket.getInetAddress());
            Output.print("Port : "+sslServerSocket.getLocalPort());
            Output.printTrace("Supported Cipher Suites :", 3);
            for (String s : sslServerSocket.getSupportedCipherSuites()) {
                Output.printTrace(s, 3);
            }
            
            Properties prop = Properties.getInstance();
            prop.setKeystoresUpdated(true);
            // Two TLS 1.3 suites and two ECDHE RSA GCM suites for TLS 1.2; JSSE rejects an
            // unsupported suite name with IllegalArgumentException, which the outer catch turns
            // into a process exit.
            sslServerSocket.setEnabledCipherSuites(new String[] {"TLS_AES_256_GCM_SHA384", "TLS_AES_128_GCM_SHA256",
                "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"});
            Output.printTrace("Enabled Cipher Suites :", 3);
            for (String s : sslServerSocket.getEnabledCipherSuites()) {
                Output.printTrace(s, 3);
            }
             
            while (listening) 
            {
                try{
                    // Each connection gets a new thread, so a slow client does not hold up later
                    // accepts.
                    new Thread(new MessageHandler((SSLSocket)sslServerSocket.accept())).start();
                }
                catch(SocketTimeoutException ste){
                     // The normal outcome of an idle five second wait; the loop just re-checks its
                     // flags.
                     Output.printTrace("SocketTimeoutException while listening", 2);
                }
                catch(ThreadInterruptedException threadInterruptedException){
                
                    Output.print("ThreadInterruptedException while listening");
                    listening = false;
                }
                catch(Exception e){
                    Output.print("Exception while listening");
                    e.printStackTrace();
                }
                // Thread.interrupted also clears the interrupt status; an interrupt or a
                // ThreadInterruptedException ends the loop after this pass.
                if (Thread.interrupted()) {
                    Output.printTrace("ConnectionAcceptor is Interrupted", 2);
                    listening = false;
                    
                }
            }
            
            Output.print("Received Message to shutdown through Interrupt");
            if(!sslServerSocket.isClosed())
            {
                sslServerSocket.close();
            }
        }
        catch(IOException e){
            // Bind and keystore read failures land here and end the JVM with status -1.
            e.printStackTrace();
            Output.printTrace("Could not listen on port : " + socketPort, 1);
            System.exit(-1);
        }
        catch(Exception e){
            e.printStackTrace();
            System.exit(-1);
        }
        
    }


        
        
    /**
     * Probes a port by binding a plain ServerSocket and closing it at once; true means the bind
     * worked at that moment, false means it threw IOException, such as when the port is in use.
     */
    private boolean isPortAvailable(int socketPort)
    {
        
        ServerSocket serverSocket = null;
        
        Output.printTrace("Checking for port availability : " + socketPort, 3);
        try { 
            serverSocket = new ServerSocket(socketPort);
            serverSocket.close();
            return true;
        }
        catch(IOException e) { 
            System.out.println("Could not listen on port: " + socketPort); 
            return false; 
        }
    }
    
    /**
     * Dumps the listener's address, port, client-auth and client-mode settings at trace level 4.
     */
    private static void printServerSocketInfo(SSLServerSocket s) {
        Output.printTrace("Server socket class: " + s.getClass(), 4);
        Output.printTrace("   Socker address = " + s.getInetAddress().toString(), 4);
        Output.printTrace("   Socker port = " + s.getLocalPort(), 4);
        Output.printTrace("   Need client authentication = " + s.getNeedClientAuth(), 4);
        Output.printTrace("   Want client authentication = " + s.getWantClientAuth(), 4);
        Output.printTrace("   Use client mode = " + s.getUseClientMode(), 4);
    }
}
