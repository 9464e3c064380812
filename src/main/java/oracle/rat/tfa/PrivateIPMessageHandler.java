package oracle.rat.tfa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;

import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Serves one connection from a guest on the private network (the peer is ODAChecker):
 * "host:recieveFile:a!b!c" answers EXIST when internal/ssl.properties is already here, else
 * NOTEXIST, then takes the raw ssl.properties, server.jks and client.jks of a, b and c bytes,
 * answering DONE after each; they are saved and TFA is restarted to load them.
 * "host:addhost:host:cookie" records the guest as a host and answers SUCCESS.
 */
public class PrivateIPMessageHandler implements Runnable
{
   private Socket socket;

   public PrivateIPMessageHandler(Socket socket)
   {
      this.socket = socket;
   }

   public void run()
   {
      try
      {
         InputStream in = socket.getInputStream();
         PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
         String line = readLine(in);
         String[] tokens = (line == null) ? new String[0] : line.split(":");
         String action = (tokens.length > 1) ? tokens[1].trim() : "";
         Output.printTrace("PrivateIPMessageHandler : " + (tokens.length > 0 ? tokens[0] : "") + " " + action, 3);
         if (action.equals("recieveFile") && tokens.length > 2)
         {
            File sslProps = new File(Properties.internalDir + File.separator + "ssl.properties");
            if (sslProps.exists())
            {
               out.println("EXIST");
            }
            else
            {
               out.println("NOTEXIST");
               String[] sizes = tokens[2].trim().split("!");
               File[] targets = { sslProps, new File(Properties.tfaHome + File.separator + "server.jks"), new File(Properties.tfaHome + File.separator + "client.jks") };
               byte[][] data = new byte[3][];
               for (int i = 0; i < 3; i++)
               {
                  data[i] = readBytes(in, Long.parseLong(sizes[i].trim()));
                  out.println("DONE");
               }
               // The key stores first, ssl.properties last: it marks the certificates as present.
               for (int i = 2; i >= 0; i--)
               {
                  try (FileOutputStream fos = new FileOutputStream(targets[i]))
                  {
                     fos.write(data[i]);
                  }
               }
               LogFile.writeLog("PrivateIPMessageHandler : certificates received from " + tokens[0].trim() + ", restarting TFA");
               Properties.restartTFA();
            }
         }
         else if (action.equals("addhost") && tokens.length > 2)
         {
            TFAHostManager.addHostOnly(tokens[2], "blah", "blah", "/blah");
            LogFile.writeLog("PrivateIPMessageHandler : host " + tokens[2].trim() + " added");
            out.println("SUCCESS");
         }
         else
         {
            out.println("FAIL");
         }
      }
      catch (Exception e)
      {
         Output.printTrace("PrivateIPMessageHandler : " + e, 1);
      }
      finally
      {
         try
         {
            socket.close();
         }
         catch (IOException e)
         {
         }
      }
   }

   /** One line read byte by byte, so no bytes of the files that follow are consumed. */
   private static String readLine(InputStream in) throws IOException
   {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) != -1 && b != '\n')
      {
         if (b != '\r')
            buf.write(b);
      }
      return (b == -1 && buf.size() == 0) ? null : buf.toString("UTF-8");
   }

   private static byte[] readBytes(InputStream in, long len) throws IOException
   {
      byte[] data = new byte[(int) len];
      int off = 0;
      while (off < len)
      {
         int n = in.read(data, off, (int) len - off);
         if (n == -1)
            throw new IOException("connection closed after " + off + " of " + len + " bytes");
         off += n;
      }
      return data;
   }
}
