/*
 * Keeps the registry of TFA users other than root in a properties file whose values read
 * "type,isAdmin,status", and the RSA key files of those users. Each method that changes the
 * registry is static synchronized on the class and loads the whole file, edits it and writes it
 * back through a temporary file and an atomic move. checkUserAccess answers from the local file,
 * while checkUserAccessOnRemote and performActionsInRemoteNodes send one "host:command[:argument]"
 * line to other nodes' daemons over SSL sockets and read their replies. createKeysForUser reads
 * the registry under the lock and then makes keys for allowed users outside it.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.ssh.KeyGen;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/**
 * The users other than root that may use TFA, kept in internal/tfa_users.properties
 * (user=type,isAdmin,ALLOWED|BLOCKED), their RSA keys for the non-root handshake, and the fan-out
 * of user commands to the other nodes.
 */
public class TFAAccessManager
{
   private static final String ALLOWED = "ALLOWED";
   private static final String BLOCKED = "BLOCKED";

   private static File usersFile()
   {
      return new File(Properties.internalDir, "tfa_users.properties");
   }

   /**
    * A missing or unreadable file yields an empty set; a read error is only logged, so callers see
    * no users instead of an exception.
    */
   private static java.util.Properties load()
   {
      java.util.Properties p = new java.util.Properties();
      File f = usersFile();
      if (f.exists())
      {
         try (FileInputStream in = new FileInputStream(f))
         {
            p.load(in);
         }
         catch (IOException e)
         {
            Output.printTrace("TFAAccessManager : cannot read " + f + " : " + e, 1);
         }
      }
      return p;
   }

   private static boolean save(java.util.Properties p)
   {
      File f = usersFile();
      // The temporary file sits in the same directory as the target, so the atomic move stays
      // within one file system.
      File tmp = new File(f.getPath() + ".tmp");
      try
      {
         try (FileOutputStream out = new FileOutputStream(tmp))
         {
            p.store(out, "TFA users: user=type,isAdmin,status");
         }
         // With ATOMIC_MOVE a reader sees either the old file or the whole new one; a file system
         // that cannot move atomically throws, which is reported as false.
         Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
         return true;
      }
      catch (IOException e)
      {
         Output.printTrace("TFAAccessManager : cannot write " + f + " : " + e, 1);
         return false;
      }
   }

   /** True when the user is registered and not blocked. */
   public static synchronized boolean checkUserAccess(String user)
   {
      // A null user is looked up under the empty key. Status is judged by the suffix alone:
      // "USER,false,ALLOWED" passes, "USER,false,BLOCKED" does not.
      String v = load().getProperty(user == null ? "" : user.trim());
      return v != null && v.endsWith("," + ALLOWED);
   }

   /** Asks the daemon on remoteHost whether the user has access there (this node is asked directly). */
   public static boolean checkUserAccessOnRemote(String remoteHost, String user, PrintWriter out)
   {
      String localhost = new Host().getHostname().trim();
      // The host name is compared ignoring case, and this host is answered from its file without
      // opening a socket.
      if (remoteHost.equalsIgnoreCase(localhost))
      {
         return checkUserAccess(user);
      }
      SSLSocket s = SocketManager.getSecureSocketConnection(remoteHost, Global.getSocketPort(), Properties.trustStore,
                                                            Properties.trustStorePassword);
      if (s == null)
      {
         // A refused connection is written to the caller's output and counted as no access.
         out.println("Connection refused! " + remoteHost);
         return false;
      }
      try
      {
         // Sends "<this host>:checktfaaccess:<user>"; the first line starting with SUCCESS or FAIL
         // decides, and end of stream without either gives false.
         new PrintWriter(s.getOutputStream(), true).println(localhost + ":checktfaaccess:" + user);
         BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
         String line;
         while ((line = in.readLine()) != null)
         {
            if (line.startsWith("SUCCESS") || line.startsWith("FAIL"))
            {
               return line.startsWith("SUCCESS");
            }
         }
      }
      catch (IOException e)
      {
         Output.printTrace("TFAAccessManager : checkUserAccessOnRemote " + remoteHost + " : " + e, 1);
      }
      finally
      {
         try
         {
            s.close();
         }
         catch (IOException e)
         {
            // closed already
         }
      }
      return false;
   }

   /** Adds the owners of the cluster home and the base directory (other than root) as users. */
   public static synchronized boolean addDefaultTFAUsers()
   {
      java.util.Properties p = load();
      for (String dir : new String[] { Properties.crsHome, Properties.getOracleBase() })
      {
         String owner = ownerOf(dir);
         // Existing entries are never overwritten, so an owner who was blocked stays blocked;
         // ownerOf returns null for a blank path or one whose owner cannot be read.
         if (owner != null && !owner.equals("root") && p.getProperty(owner) == null)
         {
            p.setProperty(owner, "USER,false," + ALLOWED);
         }
      }
      // The file is written even when no owner was added.
      return save(p);
   }

   private static String ownerOf(String dir)
   {
      try
      {
         return dir == null || dir.trim().isEmpty() ? null : Files.getOwner(Paths.get(dir.trim())).getName();
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /** Adds a user (false if the name is not a plain user name or the user is already registered). */
   public static synchronized boolean addTFAUser(String user, String userType, boolean isAdmin)
   {
      user = user.trim();
      java.util.Properties p = load();
      // The name must start with a letter, digit or underscore and may then hold dots and hyphens:
      // "oracle.dba" is accepted, "-x" and "a b" are refused.
      if (!user.matches("[A-Za-z0-9_][A-Za-z0-9_.\\-]*") || p.getProperty(user) != null)
      {
         return false;
      }
      // Commas are removed from the type so the value keeps exactly three fields, for example
      // "DB,A" is stored as "DBA".
      String type = userType == null || userType.trim().isEmpty() ? "USER" : userType.trim().replace(",", "");
      p.setProperty(user, type + "," + isAdmin + "," + ALLOWED);
      return save(p);
   }

   public static boolean blockTFAUser(String user)
   {
      return setStatus(user, BLOCKED);
   }

   public static boolean unblockTFAUser(String user)
   {
      return setStatus(user, ALLOWED);
   }

   private static synchronized boolean setStatus(String user, String status)
   {
      java.util.Properties p = load();
      String v = p.getProperty(user.trim());
      if (v == null)
      {
         return false;
      }
      // Keeps everything up to the last comma and replaces only the status: "USER,true,ALLOWED"
      // becomes "USER,true,BLOCKED".
      p.setProperty(user.trim(), v.substring(0, v.lastIndexOf(',') + 1) + status);
      return save(p);
   }

   public static synchronized boolean removeTFAUser(String user)
   {
      java.util.Properties p = load();
      // The && stops at an unknown user, which returns false without writing the file.
      return p.remove(user.trim()) != null && save(p);
   }

   public static synchronized boolean removeAllTFAUsers()
   {
      return save(new java.util.Properties());
   }

   public static synchronized boolean resetTFAUsers()
   {
      // When clearing the file fails, the default users are not added.
      return removeAllTFAUsers() && addDefaultTFAUsers();
   }

   public static void listTFAUsers(PrintWriter out)
   {
      java.util.Properties p = load();
      if (p.isEmpty())
      {
         out.println("No TFA users registered");
         return;
      }
      out.println(String.format("%-20s %-10s %-8s %s", "User Name", "Type", "Admin", "Status"));
      // The TreeSet sorts the names; a value with fewer than three fields prints blank columns for
      // the missing ones.
      for (String user : new TreeSet<String>(p.stringPropertyNames()))
      {
         String[] v = p.getProperty(user).split(",");
         out.println(String.format("%-20s %-10s %-8s %s", user, v[0], v.length > 1 ? v[1] : "", v.length > 2 ? v[2] : ""));
      }
   }

   /**
    * Makes the RSA key pair of every allowed user that has none: internal/.root/<user>_mykey.rsa[.pub]
    * for the daemon, and <home>/.<user>/<user>_mykey.rsa.pub for the user (owned by the user when
    * that OS user exists, readable only by it). Throws when keys of some user could not be written.
    */
   public static void createKeysForUser()
   {
      java.util.Properties p;
      // The lock is held only while reading, so users added or blocked during key generation are
      // not seen until the next call.
      synchronized (TFAAccessManager.class)
      {
         p = load();
      }
      File rootDir = new File(Properties.internalDir, ".root");
      rootDir.mkdirs();
      // The daemon's key directory is left open only to its owner.
      setPerms(rootDir.toPath(), "rwx------");
      List<String> failed = new ArrayList<String>();
      for (String user : p.stringPropertyNames())
      {
         // Blocked users are skipped; keys they already have are left in place.
         if (!p.getProperty(user).endsWith("," + ALLOWED))
         {
            continue;
         }
         try
         {
            String priv = new File(rootDir, user + "_mykey.rsa").getPath();
            // A pair is made again when either half is missing; a complete pair is kept as it is.
            if (!new File(priv).exists() || !new File(priv + ".pub").exists())
            {
               KeyGen.generateKeyFiles("rsa", priv, user);
               setPerms(Paths.get(priv), "rw-------");
               Output.printTrace("Created keys for user " + user, 3);
            }
            Path userDir = Paths.get(Properties.tfaHome, "." + user);
            Path userPub = userDir.resolve(user + "_mykey.rsa.pub");
            Files.createDirectories(userDir);
            // The public key is copied on every call, so the user's copy always matches the
            // daemon's pair.
            Files.copy(Paths.get(priv + ".pub"), userPub, StandardCopyOption.REPLACE_EXISTING);
            setPerms(userDir, "rwx------");
            setPerms(userPub, "r--------");
            try
            {
               // A failure to hand the files to the user, such as no OS user of that name, is
               // logged but not counted as a failure.
               UserPrincipal owner = userDir.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(user);
               Files.setOwner(userDir, owner);
               Files.setOwner(userPub, owner);
            }
            catch (Exception e)
            {
               Output.printTrace("Keys of " + user + " not given to the user : " + e, 2);
            }
         }
         catch (Exception e)
         {
            Output.printTrace("Could not create keys for user " + user + " : " + e, 1);
            // One user's failure does not stop the others; all failures are reported together
            // after the loop.
            failed.add(user);
         }
      }
      if (!failed.isEmpty())
      {
         throw new IllegalStateException("Could not create keys for users " + failed);
      }
   }

   private static void setPerms(Path path, String perms)
   {
      try
      {
         // Errors are ignored, so on a file system without POSIX permissions the files keep their
         // default permissions.
         Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(perms));
      }
      catch (Exception e)
      {
         // not a POSIX file system
      }
   }

   /**
    * Sends host:cmd:opt to every other node of this TFA and returns the last status line received.
    * A leading -c of opt goes as -local: the other node does it only for itself (a node registered
    * under a second name of this host would otherwise send it on again without end).
    */
   public static String performActionsInRemoteNodes(String opt, PrintWriter output, String cmd, String okPrefix,
                                                    String failPrefix)
   {
      String status = "SUCCESS";
      String localhost = new Host().getHostname().trim();
      // The case-insensitive regex changes "-c all" into "-local all" but leaves "-collect" alone,
      // because no word boundary follows its "c".
      String request = localhost + ":" + cmd.trim() + (opt != null ? ":" + opt.trim().replaceFirst("^(?i)-c\\b", "-local") : "");
      for (String node : TFAHost.getHostsInTFA())
      {
         if (node.equalsIgnoreCase(localhost))
         {
            continue;
         }
         SSLSocket s = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), Properties.trustStore,
                                                               Properties.trustStorePassword);
         if (s == null)
         {
            output.println("TFAAccessManager : Connection refused! " + node);
            continue;
         }
         try (SSLSocket sock = s)
         {
            new PrintWriter(s.getOutputStream(), true).println(request);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            String line;
            while ((line = in.readLine()) != null)
            {
               // The first line that is DONE or starts with either prefix ends the read for that
               // node; each answer overwrites status, so the last node to answer decides, and with
               // no other nodes the result is "SUCCESS".
               if (line.equals("DONE") || line.startsWith(okPrefix.trim()) || line.startsWith(failPrefix.trim()))
               {
                  Output.printTrace("TFAAccessManager : Status from " + node + " : " + line, 3);
                  status = line;
                  break;
               }
            }
         }
         catch (IOException e)
         {
            // An I/O error is logged and leaves the status from earlier nodes unchanged.
            Output.printTrace("TFAAccessManager : Couldn't get I/O for the connection to Host : " + node, 1);
         }
      }
      return status;
   }
}
