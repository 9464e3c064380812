/*
 * Runs on its own thread and pulls two files from the requesting node over one SSL connection. It
 * first checks that subDir resolves to a folder strictly inside the local repository. It skips the
 * copy when the target would be the source file itself or when the repository is closed. It then
 * asks for the zip and then the .txt, writing exactly the announced number of bytes for each. The
 * peer sends raw bytes with no framing, so the sizes in args are the only thing that separates the
 * two files on the stream.
 */
package oracle.rat.tfa;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

/**
 * Fetches a finished collection zip and its .txt summary from the node that reported it with
 * completeddiagcollection (args "&lt;full zip path&gt;:&lt;zip size&gt;:&lt;txt size&gt;:&lt;subDir&gt;:&lt;collection id&gt;"),
 * through that node's dodiagcollectiontransfer, into &lt;repository&gt;/&lt;subDir&gt;/.
 */
public class DiagCollectionTransfer implements Runnable
{
   private String requesterHost;
   private String args;

   public DiagCollectionTransfer(String requesterHost, String args)
   {
      this.requesterHost = requesterHost == null ? "" : requesterHost.trim();
      this.args = args == null ? "" : args.trim();
   }

   public void run()
   {
      // Only the first four fields are read, so the collection id in the fifth field is not needed
      // here.
      String[] t = args.split(":");
      if (t.length < 4)
      {
         Output.printTrace("DiagCollectionTransfer : bad arguments " + args, 1);
         return;
      }
      String remoteZip = t[0].trim();
      String subDir = t[3].trim();
      SSLSocket s = null;
      try
      {
         long zipSize = Long.parseLong(t[1].trim());
         long txtSize = Long.parseLong(t[2].trim());
         // Both paths are made canonical before they are compared, so a subDir of ".." or one
         // reached through a link is judged by where it resolves. An empty subDir resolves to the
         // repository itself and is rejected as well.
         File dir = new File(RepositoryManager.getInstance().getDirectory(), subDir).getCanonicalFile();
         File repo = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalFile();
         if (!dir.toPath().startsWith(repo.toPath()) || dir.equals(repo))
         {
            Output.printTrace("DiagCollectionTransfer : " + subDir + " is not inside the repository", 1);
            return;
         }
         File target = new File(dir, new File(remoteZip).getName());
         // If the remote path is already this target, opening the output stream would truncate the
         // very file that is meant to be read.
         if (target.getCanonicalPath().equals(new File(remoteZip).getCanonicalPath()))
         {
            Output.printTrace("DiagCollectionTransfer : " + target + " is already in this repository", 3);
            return;
         }
         if (!RepositoryManager.getInstance().isRepositoryOpen())
         {
            LogFile.writeLog("Repository is full and closed, not copying " + remoteZip + " from " + requesterHost);
            return;
         }
         dir.mkdirs();
         s = CollectionManager.connect(requesterHost);
         if (s == null)
         {
            Output.print("DiagCollectionTransfer : unable to connect to " + requesterHost);
            return;
         }
         String me = new Host().getHostname().trim();
         PrintWriter out = new PrintWriter(s.getOutputStream(), true);
         InputStream in = s.getInputStream();
         // The zip must be read in full before the .txt is requested. The peer's
         // dodiagcollectiontransfer branch keeps the connection open and streams each file
         // straight onto it.
         out.println(me + ":dodiagcollectiontransfer:" + remoteZip);
         read(in, zipSize, target);
         out.println(me + ":dodiagcollectiontransfer:" + remoteZip + ".txt");
         read(in, txtSize, new File(target.getPath() + ".txt"));
         LogFile.writeLog("Copied collection " + target.getName() + " from " + requesterHost + " to " + dir);
      }
      catch (Exception e)
      {
         Output.print("DiagCollectionTransfer : copy of " + remoteZip + " from " + requesterHost + " failed : " + e.getMessage());
      }
      finally
      {
         CollectionManager.close(s);
      }
   }

   /** Reads exactly size bytes (the sender keeps the connection open) into target. */
   private static void read(InputStream in, long size, File target) throws Exception
   {
      byte[] buf = new byte[8192];
      long total = 0;
      try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target)))
      {
         while (total < size)
         {
            // Asking for at most the bytes still owed keeps the next file's bytes in the stream.
            // For a 20000-byte zip the reads ask for 8192, 8192 and then 3616 bytes.
            int n = in.read(buf, 0, (int) Math.min(buf.length, size - total));
            if (n < 0)
               throw new java.io.EOFException("connection closed after " + total + " of " + size + " bytes");
            out.write(buf, 0, n);
            total += n;
         }
      }
   }
}
