/*
 * Accepts local connections for non-root clients and gives each one to its own
 * NonRootMessageHandler thread. The server socket binds to a free port on the loopback address,
 * and that port number is written to a file through Properties so that clients can find it. A
 * 5-second accept timeout lets the loop re-check the static listening flag. Clearing that flag
 * with stopThread, or interrupting the thread, therefore ends the loop within about five seconds.
 * A Throwable that escapes the socket handling asks Properties to restart TFA. If that request
 * itself throws, the process exits with -1.
 */
package oracle.rat.tfa;

import com.sleepycat.je.ThreadInterruptedException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

public class NonRootConnectionAcceptor extends Thread
{
   /**
    * Static and volatile, so a stop made from any thread, through any instance, is seen by every
    * acceptor loop.
    */
   public static volatile boolean listening = true;

   public synchronized void stopThread()
   {
      listening = false;
   }

   public void run()
   {
      try
      {
         try (ServerSocket serverSocket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")))
         {

            serverSocket.setSoTimeout(5000);
            Output.print("InetAddress " + serverSocket.getInetAddress());
            Output.print("Local Port " + serverSocket.getLocalPort());

            Properties properties = Properties.getInstance();
            // The port file can only be written after the bind, because the port number is not
            // known until then.
            properties.writeNonRootPortToFile(serverSocket.getLocalPort());

            // Holds only the most recently accepted socket; earlier ones are owned by their
            // handler threads.
            Socket socket = null;

            while (listening)
            {
               try
               {
                  socket = serverSocket.accept();
                  // Each handler runs on its own thread, so the acceptor returns to accept without
                  // waiting for the message to finish.
                  new Thread(new NonRootMessageHandler(socket)).start();
               }
               catch (SocketTimeoutException ste)
               {
                  // A timeout is the normal way the loop wakes up to re-check listening.
                  Output.printTrace("SocketTimeoutException while listening", 2);
               }
               catch (ThreadInterruptedException tie)
               {
                  Output.print("ThreadInterruptedException while listening");
                  listening = false;
               }
               catch (Exception e)
               {
                  Output.print("Exception while listening");
                  e.printStackTrace();
               }
               catch (OutOfMemoryError oe)
               {
                  // Closes both sockets, then rethrows, so the outer Throwable catch requests a
                  // TFA restart.
                  if (socket != null && !socket.isClosed())
                  {
                     socket.close();
                  }
                  if (!serverSocket.isClosed())
                  {
                     serverSocket.close();
                  }
                  throw oe;
               }
               // Thread.interrupted also clears the interrupt status while it reads it.
               if (Thread.interrupted())
               {
                  Output.printTrace("NonRootConnectionAcceptor is Interrupted", 2);
                  listening = false;
               }
            }

            Output.print("Received Message to shutdown");
            if (socket != null && !socket.isClosed())
            {
               socket.close();
            }
            if (!serverSocket.isClosed())
            {
               serverSocket.close();
            }
         }
      }
      catch (SocketException se)
      {

         se.printStackTrace();
      }
      catch (IOException ioe)
      {
         ioe.printStackTrace();
      }
      catch (Throwable e)
      {
         e.printStackTrace();
         try
         {
            // Asks for a TFA restart, then sleeps 30 seconds before this thread ends; an interrupt
            // during the sleep is ignored.
            Properties.restartTFA();
            Thread.sleep(30000);
         }
         catch (InterruptedException ie)
         {
         }
         catch (Throwable t)
         {
            // Reached only if the restart request or the sleep throws something other than an
            // interrupt.
            System.exit(-1);
         }
      }
   }
}
