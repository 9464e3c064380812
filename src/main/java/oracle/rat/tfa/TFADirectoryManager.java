package oracle.rat.tfa;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

/**
 * Keeps the list of directories whose files are inventoried and scanned (stored as
 * DirectoryMappingType records through DirectoryMappings). A registered directory covers its whole
 * tree; a file belongs to the nearest registered directory above it.
 */
public class TFADirectoryManager
{
   private static final String[] SYSTEM_DIRS = { "/usr", "/bin", "/sbin", "/boot", "/dev", "/proc", "/sys", "/lib", "/lib64" };

   /** Canonical form of a path, without a trailing separator; the plain absolute path if that fails. */
   static String normalize(String path)
   {
      File f = new File(path.trim());
      try
      {
         return f.getCanonicalPath();
      }
      catch (IOException e)
      {
         return f.getAbsolutePath();
      }
   }

   private static boolean isSystemDirectory(String path)
   {
      if (path.equals(File.separator) || path.equals("/etc"))
         return true;
      for (String s : SYSTEM_DIRS)
      {
         if (path.equals(s) || path.startsWith(s + "/"))
            return true;
      }
      return false;
   }

   /**
    * Registers a directory. Returns the line the caller prints: "SUCCESS..." or "FAILED..." with the reason.
    */
   public static String addDirectory(String dir, String db, String inst, List comps, List subComps, String alsoCollectFor,
         PrintWriter out, boolean isPrivate, String owner, String exclusionPolicy, boolean collectAll)
   {
      File f = new File(dir.trim());
      if (!f.isDirectory())
      {
         return "FAILED. Directory does not exist: " + dir.trim();
      }
      String path = normalize(dir);
      if (isSystemDirectory(path))
      {
         return "FAILED. System directory " + path + " cannot be added";
      }
      if (DirectoryMappings.getInstance().getDirectory(path) != null)
      {
         return "FAILED. Directory " + path + " is already in the list";
      }
      DirectoryMappingType d = new DirectoryMappingType(path);
      d.database = db == null ? "" : db.trim();
      d.instance = inst == null ? "" : inst.trim();
      d.components = DirectoryMappingType.names(comps);
      d.subComponents = DirectoryMappingType.names(subComps);
      d.alsoCollectFor = alsoCollectFor == null ? "" : alsoCollectFor.trim();
      d.isPrivate = isPrivate;
      d.owner = (owner == null || owner.trim().equals("")) ? "root" : owner.trim();
      d.exclusionPolicy = (exclusionPolicy == null || exclusionPolicy.trim().equals("")) ? "exclusions" : exclusionPolicy.trim();
      d.collectAll = collectAll;
      DirectoryMappings.getInstance().putDirectory(d);
      LogFile.writeLog("Added directory " + d);
      return "SUCCESS. Directory " + path + " added";
   }

   /**
    * Registers the directory of a tfa_directories.txt line "[COMPONENT_]DIAGDEST=<directory>" (or
    * "... DIAGDEST <directory>"): the directory is the text after the last '=' (else the last word),
    * the component the key before DIAGDEST, lower-cased ("diag" when none). Lines starting with # are comments.
    */
   public static void addFromFileLine(String line)
   {
      String text = line.trim();
      if (text.startsWith("#"))
         return;
      int eq = text.lastIndexOf('=');
      String dir = eq >= 0 ? text.substring(eq + 1).trim() : text.substring(text.lastIndexOf(' ') + 1).trim();
      String key = eq >= 0 ? text.substring(0, eq) : text;
      String comp = key.contains("DIAGDEST") ? key.substring(0, key.indexOf("DIAGDEST")).replaceAll("[^A-Za-z0-9]", "").toLowerCase() : "";
      if (comp.equals(""))
         comp = "diag";
      List<String> comps = new ArrayList<String>();
      comps.add(comp);
      String result = addDirectory(dir, "", "", comps, new ArrayList<String>(), "", null, false, "root", "exclusions", false);
      LogFile.writeLog("Directory from line " + line + " : " + result);
   }

   /**
    * Removes one directory record; with recursive also the registered directories below it.
    */
   public static String removeDirectory(String dir, PrintWriter out, boolean recursive)
   {
      String path = find(dir);
      if (path == null)
      {
         return "FAILED. Directory " + dir.trim() + " is not in the list";
      }
      DirectoryMappings.getInstance().removeDirectory(path);
      if (recursive)
      {
         removeSubDirectories(path, out);
      }
      LogFile.writeLog("Removed directory " + path);
      return "SUCCESS. Directory " + path + " removed";
   }

   /**
    * Removes the registered directories below dir (not dir itself), printing one line per removal.
    */
   public static String removeSubDirectories(String dir, PrintWriter out)
   {
      String path = normalize(dir);
      for (DirectoryMappingType d : DirectoryMappings.getInstance().getDirectories())
      {
         if (d.directory.startsWith(path + File.separator))
         {
            DirectoryMappings.getInstance().removeDirectory(d.directory);
            LogFile.writeLog("Removed directory " + d.directory);
            if (out != null)
               out.println("Removed " + d.directory);
         }
      }
      return "DONE";
   }

   /**
    * Sets a directory (and with recursive the registered ones below it) "private" or "public";
    * a non-null owner replaces the owner.
    */
   public static String modifyDirectoryPermission(String dir, String perm, String owner, boolean recursive)
   {
      if (!perm.equalsIgnoreCase("private") && !perm.equalsIgnoreCase("public"))
      {
         return "FAILED. Invalid permission " + perm + " (private or public)";
      }
      String path = find(dir);
      if (path == null)
      {
         return "FAILED. Directory " + dir.trim() + " is not in the list";
      }
      int n = 0;
      for (DirectoryMappingType d : DirectoryMappings.getInstance().getDirectories())
      {
         if (d.directory.equals(path) || (recursive && d.directory.startsWith(path + File.separator)))
         {
            d.isPrivate = perm.equalsIgnoreCase("private");
            if (owner != null)
               d.owner = owner;
            DirectoryMappings.getInstance().putDirectory(d);
            n++;
         }
      }
      return "SUCCESS. Permission set to " + perm.toLowerCase() + " for " + n + " director" + (n == 1 ? "y" : "ies");
   }

   /** A host starts checking the directory given in args; only logged. */
   public static void checkDirectory(String requesterHost, String args)
   {
      Output.printTrace("Directory " + args.trim() + " is being checked by " + requesterHost.trim(), 3);
   }

   /** The host is done checking the directory given in args; only logged. */
   public static void doneChecking(String requesterHost, String args)
   {
      Output.printTrace("Directory " + args.trim() + " checked by " + requesterHost.trim(), 3);
   }

   /** Prints one line per registered directory. */
   public static void dumpDirectories(PrintWriter out)
   {
      for (DirectoryMappingType d : DirectoryMappings.getInstance().getDirectories())
      {
         out.println(d.toString());
      }
   }

   /** Key of the stored record for dir (as given or canonical), null when not registered. */
   private static String find(String dir)
   {
      String given = dir.trim();
      while (given.length() > 1 && given.endsWith(File.separator))
         given = given.substring(0, given.length() - 1);
      if (DirectoryMappings.getInstance().getDirectory(given) != null)
         return given;
      String path = normalize(dir);
      return DirectoryMappings.getInstance().getDirectory(path) != null ? path : null;
   }
}
