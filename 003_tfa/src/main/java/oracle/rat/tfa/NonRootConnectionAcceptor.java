package oracle.rat.tfa;

import com.sleepycat.je.ThreadInterruptedException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.ssh.KeyGen;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class NonRootConnectionAcceptor implements Runnable
{
    public static boolean listening = true;
    public void run()
    {
        ServerSocket serverSocket = null;
        
        try{
                 
         InetAddress loopBackAddr = InetAddress.getByName("127.0.0.1");
         
         if(loopBackAddr == null) {
            Output.print("Unable to determine Loopback Address");
            return;
         }
            
         serverSocket = new ServerSocket(0,5,loopBackAddr);
         serverSocket.setSoTimeout(5000);
         
         Output.print("InetAddress " + serverSocket.getInetAddress());
         Output.print("Local Port " + serverSocket.getLocalPort());
         
         Properties.getInstance().writeNonRootPortToFile(serverSocket.getLocalPort());
             
         while (listening) 
         {
             try{
                 new Thread(new NonRootMessageHandler(serverSocket.accept())).start();
             }
             catch(SocketTimeoutException stimeOutStakeE){
                  Output.printTrace("SocketTimeoutException while listening", 2);
             }
              catch(ThreadInterruptedException threadInterruptedException){
                 
                     Output.print("ThreadInterruptedException while listening");
                     listening = false;
                 }
             catch(Exception connectionAcceptorE){
                 Output.print("Exception while listening");
                 connectionAcceptorE.printStackTrace();
             }
             if (Thread.interrupted()) {
                 Output.printTrace("NonRootConnectionAcceptor is Interrupted", 2);
                 listening = false;
                 
             }
         }
         Output.print("Received Message to shutdown through Interrupt");
             if(!serverSocket.isClosed())
             {
                 serverSocket.close();
             }

        }
        catch(SocketException serverSocketE){
            
            serverSocketE.printStackTrace();
        }
        catch(IOException ioE)
        {
            ioE.printStackTrace();
        }
        catch(Exception ioE)
        {
            ioE.printStackTrace();
        }

    }
    
    private static boolean isKeySetup(){
     
       String userName = System.getProperty("user.name");

       if(!userName.equals("root"))
       {      
           System.out.println("User '" + userName + "' do not have permissions to run on remote node.");
           System.out.println("DONE");
           System.exit(0);
       }

       String keyFileName = Properties.getInstance().tfaHome +File.separator + "internal" + File.separator + ".root" + File.separator + "mykey.rsa";

       if(!(new File(keyFileName).exists())){

           System.out.println("Keyfile '" + keyFileName + "' does not exists.");
           return false;
       }

       return true;
       
    }
    
    private static void setupKeys(){

        String userName = System.getProperty("user.name");
        String hostName = new Host().getHostname().trim();

        if(!userName.equals("root"))
        {      
            System.out.println("User '" + userName + "' do not have permissions to run on remote node.");
            System.out.println("DONE");
            System.exit(0);
        }

        System.out.println("Creating keys");

        String keyFileDir = Properties.getInstance().tfaHome + File.separator + "internal" + File.separator + ".root";
        String keyFileName = keyFileDir + File.separator + "mykey.rsa";

        // create directory
        File f = new File(keyFileDir);
        if (!f.exists()) {
            f.mkdirs();

            // set permission
            try {
                Runtime.getRuntime().exec("chmod 700 " + keyFileDir);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        new KeyGen();
        KeyGen.generateKeyFiles("rsa", keyFileName, "root" + "@" + hostName);

        String publicMyKeyFileName =  keyFileName + ".pub";

        // copy the public key into the .root directory
        String internalDir = Properties.getInstance().tfaHome + File.separator + ".root";
        String tokenFileName = internalDir + File.separator + "root_mykey.rsa.pub";

        f = new File(internalDir);
        if (!f.exists()) {
            f.mkdirs();

            // set permission
            try {
                Runtime.getRuntime().exec("chmod 700 " + internalDir);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        try {
            Runtime.getRuntime().exec("cp -f " + publicMyKeyFileName + " " + tokenFileName);
            Runtime.getRuntime().exec("chmod 700 " + tokenFileName);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }
    
    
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
            System.out.println("NonRoot Could not listen on port: " + socketPort); 
            return false; 
        }
    }
}
