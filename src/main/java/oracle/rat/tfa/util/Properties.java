/*
 * Holds the daemon configuration in static fields behind one shared instance. getInstance(home)
 * must run first: it derives every path from the home directory, applies config.properties with
 * defaults, and reads the key store settings, the PERL setting, the build id, the cookie and the
 * host name. It then picks a listening port. setTfaPropertiesFile later reapplies only the keys
 * found in another file. Output reads logFile and LogFile reads logDir from here, so tracing and
 * the daemon log reach files only after getInstance(home).
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.type.TFAExt;

/**
 * Daemon configuration singleton. getInstance(home) fixes the home layout in static fields, reads
 * internal/config.properties into the Global switches, internal/ssl.properties into the key store
 * settings, tfa_setup.txt and internal/build_version.txt.
 */
public class Properties
{
   /**
    * Created eagerly, and both getInstance overloads return it, so the instance accessors below
    * also work on static state.
    */
   private static Properties instance = new Properties();

   /**
    * Absolute home set by getInstance(home). While it is null, Output treats the configuration as
    * unread and always shows errors.
    */
   public static String tfaHome;
   public static String internalDir;
   public static String resourcesDir;
   public static String statusFileName;
   public static String tfaDirectoriesFile;
   public static String logDir;
   /**
    * Trace file used by Output.writeTraceFile. It stays null until getInstance(home), so traces
    * before that go only to standard output.
    */
   public static String logFile;
   public static String outputDir;
   public static String inventoryDir;
   public static String inventoryXMLFile;
   public static String removedHostsFile;
   public static String portFile;
   public static String nonRootPortFile;
   public static String portMappingFile;
   public static String cookiesFile;
   public static String buildVersionFile;
   public static String configPropertiesFile;
   public static String sslPropertiesFile;
   public static String scanFileListXml;

   public static String crsHome;
   /**
    * Stays perl unless tfa_setup.txt gives another program under PERL.
    */
   public static String perlexe = "perl";
   public static String platform = System.getProperty("os.name");
   /**
    * The part of the build id before its first underscore.
    */
   public static String tfaVersion = "";
   public static String timezone = TimeZone.getDefault().getID();
   public static String envType;
   public static String TFARunMode = "standalone";
   public static boolean isSupportMode = false;
   /**
    * Recomputed by applyConfig on each call: true exactly when crsHome is set.
    */
   public static boolean tfaClusterMode = false;
   /**
    * From the config key publicIp; when true, getInstance(home) writes the found port to the port
    * and port mapping files itself.
    */
   public static boolean publicIp = false;
   public static HashMap<String, TFAExt> tfaExtHash;

   /**
    * sslKey and userCert from ssl.properties; 0 when absent or not numeric.
    */
   public static int sslSwitch = 0;
   public static int userCert = 0;
   public static String keyStore;
   public static String trustStore;
   /**
    * Decrypted passwords; "" when the key is absent or cannot be decrypted.
    */
   public static String trustStorePassword = "";
   public static String serverKeyStorePassword = "";
   public static String serverTrustStorePassword = "";

   /**
    * Last non-empty line of build_version.txt at load time; getTFABuildID rereads the file and
    * falls back to this value.
    */
   private static String buildId = "";
   private static String nodeType = "other";
   private static String installType = "";
   private static String clusterName;
   private static boolean autoPatchingEnabled = false;
   private static boolean keystoresUpdated = false;
   /**
    * Set by findSocketPort, where "-1" means no free port was found.
    */
   private static String socketPort;
   private static String tfaCookie;
   private static String walletPassword;

   private Properties()
   {
   }

   public static Properties getInstance()
   {
      return instance;
   }

   /**
    * Each call recomputes every path and rereads every file, resolving a relative homeDir against
    * the working directory. logFile is set before load is called, so read errors from load already
    * reach the trace file.
    */
   public static synchronized Properties getInstance(String homeDir)
   {
      String home = new File(homeDir).getAbsolutePath();
      tfaHome = home;
      internalDir = home + File.separator + "internal";
      resourcesDir = home + File.separator + "resources";
      statusFileName = internalDir + File.separator + "tfa.status";
      tfaDirectoriesFile = home + File.separator + "tfa_directories.txt";
      logDir = home + File.separator + "log";
      outputDir = home + File.separator + "output";
      inventoryDir = outputDir + File.separator + "inventory";
      inventoryXMLFile = inventoryDir + File.separator + "inventory.xml";
      removedHostsFile = internalDir + File.separator + "removed_hosts.txt";
      portFile = internalDir + File.separator + "port.txt";
      nonRootPortFile = internalDir + File.separator + "NonRootport.txt";
      portMappingFile = internalDir + File.separator + "portmapping.txt";
      cookiesFile = internalDir + File.separator + "cookie.txt";
      buildVersionFile = internalDir + File.separator + "build_version.txt";
      configPropertiesFile = internalDir + File.separator + "config.properties";
      sslPropertiesFile = internalDir + File.separator + "ssl.properties";
      keyStore = home + File.separator + "server.jks";
      trustStore = home + File.separator + "client.jks";
      // Creates the log directory up front, so LogFile.writeLog and Output can append without
      // creating it themselves.
      new File(logDir).mkdirs();
      logFile = logDir + File.separator + "tfa_trace.log";

      // true resets the switches first, so keys absent from the file cannot keep values left over
      // from an earlier load.
      applyConfig(load(configPropertiesFile), true);
      readSslProperties();
      String perl = readSetupValue("PERL");
      // A missing or blank PERL value falls back to "perl" on the path.
      perlexe = (perl == null || perl.trim().isEmpty()) ? "perl" : perl.trim();
      String build = lastLine(buildVersionFile);
      if (build != null)
      {
         buildId = build;
         // For example, "12.2_abc" gives version "12.2"; a line with no underscore is used whole.
         tfaVersion = build.contains("_") ? build.substring(0, build.indexOf('_')) : build;
      }
      String cookie = lastLine(cookiesFile);
      // lastLine gives null for a missing or all-blank cookie file, and then any cookie already
      // held is kept.
      if (cookie != null && !cookie.isEmpty())
         tfaCookie = cookie;
      // The host name is set before the port search because it is the key of the port mapping
      // written below.
      Global.myhostname = getLocalHostName();
      socketPort = findSocketPort();
      // socketPort is either "-1" or a decimal port from findSocketPort, so parseInt below always
      // receives a number.
      if (publicIp && !"-1".equals(socketPort))
      {
         // ConnectionAcceptor publishes only the loopback port; the public one is published here
         instance.writePortToFile(Integer.parseInt(socketPort));
         // The mapping written here holds only this host.
         Map<String, Integer> portMapping = new HashMap<String, Integer>();
         portMapping.put(Global.myhostname, Integer.valueOf(socketPort));
         writePortMappingToFile(portMapping);
      }
      return instance;
   }

   private static java.util.Properties load(String file)
   {
      // A missing or unreadable file gives an empty Properties, so every lookup in it falls back
      // to its default.
      java.util.Properties p = new java.util.Properties();
      if (file != null && new File(file).exists())
      {
         try (InputStream in = new FileInputStream(file))
         {
            p.load(in);
         }
         catch (Exception e)
         {
            Output.print("Properties : Unable to read " + file + " : " + e.getMessage());
         }
      }
      return p;
   }

   private static String str(java.util.Properties p, String key, String def)
   {
      String v = p.getProperty(key);
      // Blank values count as absent; e.g. "traceLevel=   " keeps the default.
      return (v == null || v.trim().isEmpty()) ? def : v.trim();
   }

   private static boolean bool(java.util.Properties p, String key, boolean def)
   {
      String v = str(p, key, null);
      // Any value other than true, in any case, reads as false; e.g. "yes" gives false.
      return v == null ? def : v.equalsIgnoreCase("true");
   }

   private static long num(java.util.Properties p, String key, long def)
   {
      // A non-numeric value such as "10MB" gives the default instead of failing the whole load.
      try
      {
         String v = str(p, key, null);
         return v == null ? def : Long.parseLong(v);
      }
      catch (NumberFormatException e)
      {
         return def;
      }
   }

   /**
    * Sets the Global switches and node settings from config keys. With defaults = true every
    * absent key takes its default; otherwise only present keys change anything.
    */
   private static void applyConfig(java.util.Properties p, boolean defaults)
   {
      // A full load resets these switches first, so keys absent from the file take these values.
      // The num calls below use whatever Global currently holds as their default.
      if (defaults)
      {
         Global.setAllowZips(false);
         Global.setFireZipsInRT(false);
         Global.setFireZipsInOD(false);
         Global.setInternalSearchString(false);
         Global.setTraceLevel(1);
         Global.setOthertraceLevel(1);
         Global.setMaxLogSize(50L * 1024 * 1024);
         Global.setMaxLogCount(10);
      }
      // On a full load an absent rtscan or odscan becomes false; from an extra file only a present
      // key changes it.
      if (defaults || p.containsKey("rtscan")) Global.setRtScanOn(bool(p, "rtscan", false));
      if (defaults || p.containsKey("odscan")) Global.setOdScanOn(bool(p, "odscan", false));
      if (p.containsKey("firediagcollect")) Global.setAllowZips(bool(p, "firediagcollect", false));
      if (p.containsKey("firediagcollectRT")) Global.setFireZipsInRT(bool(p, "firediagcollectRT", false));
      if (p.containsKey("firediagcollectOD")) Global.setFireZipsInOD(bool(p, "firediagcollectOD", false));
      if (p.containsKey("internalSearchString")) Global.setInternalSearchString(bool(p, "internalSearchString", false));
      if (p.containsKey("publicIp")) publicIp = bool(p, "publicIp", false);
      if (p.containsKey("autoPurge")) Global.setAutoPurge(bool(p, "autoPurge", true));
      if (p.containsKey("trimfiles")) Global.setTrimmingOn(bool(p, "trimfiles", false));
      if (p.containsKey("collectAllDirsByFile")) Global.setCollectAllDirsByFile(bool(p, "collectAllDirsByFile", true));
      // Each num lookup uses Global's current value as its default, so an absent or non-numeric
      // key leaves the setting unchanged.
      Global.setMinFileAgeToPurge((int) num(p, "minFileAgeToPurge", Global.getMinFileAgeToPurge()));
      Global.setMinSpaceForRTScan((int) num(p, "minSpaceForRTScan", Global.getMinSpaceForRTScan()));
      Global.setMinTimeForAutoDiagCollection(num(p, "minTimeForAutoDiagCollection", Global.getMinTimeForAutoDiagCollection()));
      Global.setPurgeFrequency((int) num(p, "purgeFrequency", Global.getPurgeFrequency()));
      Global.setInventorytraceLevel((int) num(p, "inventorytraceLevel", Global.getInventorytraceLevel()));
      Global.setScantraceLevel((int) num(p, "scantraceLevel", Global.getScantraceLevel()));
      Global.setCollectiontraceLevel((int) num(p, "collectiontraceLevel", Global.getCollectiontraceLevel()));
      Global.setOthertraceLevel((int) num(p, "othertraceLevel", Global.getOthertraceLevel()));
      Global.setTraceLevel((int) num(p, "traceLevel", Global.getTraceLevel()));
      Global.setTrimsize(num(p, "trimsize", Global.getTrimsize()));
      Global.setFileCountInventorySwitch(num(p, "fileCountInventorySwitch", Global.getFileCountInventorySwitch()));
      // Which key is read depends on Global.offlineMode, so that flag must be set before this
      // runs.
      Global.setThreadPoolSizeForInventory((int) num(p, Global.offlineMode ? "inventoryThreadPoolSizeOffline"
            : "inventoryThreadPoolSize", Global.getThreadPoolSizeForInventory()));
      Global.setMaxCoreFileSize((int) num(p, "maxCoreFileSize", Global.getMaxCoreFileSize()));
      Global.setMaxCoreCollectionSize((int) num(p, "maxCoreCollectionSize", Global.getMaxCoreCollectionSize()));
      // The value is in megabytes; e.g. 20 gives 20 * 1024 * 1024 = 20971520 bytes, which
      // LogFile.rotate compares with the log length. A present but non-numeric value gives 50 MB.
      if (p.containsKey("maxLogSize")) Global.setMaxLogSize(num(p, "maxLogSize", 50) * 1024 * 1024);
      Global.setMaxLogCount((int) num(p, "maxLogCount", Global.getMaxLogCount()));
      Global.setFirstDiscovery((int) num(p, "firstDiscovery", Global.firstDiscovery));
      // An absent key gives 60 on a full load and keeps the current interval from an extra file.
      Global.rediscoveryInterval = (int) num(p, "rediscoveryInterval", defaults ? 60 : Global.rediscoveryInterval);
      // An absent boolean key gives false on a full load and keeps the current value from an extra
      // file.
      Global.diskUsageMonOn = bool(p, "diskUsageMon", !defaults && Global.diskUsageMonOn);
      Global.manageLogsAutoPurgeOn = bool(p, "manageLogsAutoPurge", !defaults && Global.manageLogsAutoPurgeOn);
      Global.manageLogsAutoPurgePolicyAge = str(p, "manageLogsAutoPurgePolicyAge", Global.manageLogsAutoPurgePolicyAge);
      Global.manageLogsAutoPurgeInterval = num(p, "manageLogsAutoPurgeInterval", Global.manageLogsAutoPurgeInterval);
      Global.ossUrl = str(p, "ossUrl", Global.ossUrl);
      Global.notificationAddress = str(p, "notificationAddress", Global.notificationAddress);
      // Suffixed keys such as "notificationAddress.dba=x" map "dba" to x. Entries are only added
      // or overwritten and never removed, and blank values are skipped.
      for (String key : p.stringPropertyNames())
      {
         if (key.startsWith("notificationAddress.") && !str(p, key, "").isEmpty())
            Global.userAddresses.put(key.substring("notificationAddress.".length()), str(p, key, ""));
         if (key.startsWith("notificationPlugin.") && !str(p, key, "").isEmpty())
            Global.notification_plugins.put(key.substring("notificationPlugin.".length()), str(p, key, ""));
      }
      // A present list replaces the whole set; e.g. " TLSv1, ,TLSv1.1" gives TLSv1 and TLSv1.1,
      // because empty items are dropped.
      String protocols = str(p, "restrictedProtocols", null);
      if (protocols != null)
      {
         Global.restrictedProtocols.clear();
         for (String proto : protocols.split(","))
         {
            if (!proto.trim().isEmpty())
               Global.restrictedProtocols.add(proto.trim());
         }
      }
      // These node settings follow the same rule: a full load resets absent keys, while an extra
      // file keeps them.
      isSupportMode = bool(p, "supportMode", !defaults && isSupportMode);
      nodeType = str(p, "nodeType", defaults ? "other" : nodeType);
      TFARunMode = str(p, "runMode", defaults ? "standalone" : TFARunMode);
      installType = str(p, "installType", defaults ? "" : installType);
      crsHome = str(p, "crsHome", defaults ? null : crsHome);
      tfaClusterMode = crsHome != null;
      clusterName = str(p, "clusterName", defaults ? null : clusterName);
      envType = str(p, "envType", defaults ? null : envType);
   }

   private static void readSslProperties()
   {
      java.util.Properties ssl = load(sslPropertiesFile);
      // An absent or non-numeric sslKey gives 0.
      sslSwitch = (int) num(ssl, "sslKey", 0);
      userCert = (int) num(ssl, "userCert", 0);
      serverKeyStorePassword = decrypt(ssl.getProperty("serverKeyStorePass"));
      serverTrustStorePassword = decrypt(ssl.getProperty("serverTrustStorePass"));
      String clientTrustPass = decrypt(ssl.getProperty("clientTrustStorePass"));
      // The client trust password falls back to clientKeyStorePass when clientTrustStorePass is
      // absent or cannot be decrypted.
      trustStorePassword = clientTrustPass.isEmpty() ? decrypt(ssl.getProperty("clientKeyStorePass")) : clientTrustPass;
      String clientCert = ssl.getProperty("clientCert");
      // A non-blank clientCert replaces the client.jks path that getInstance(home) set just
      // before.
      if (clientCert != null && !clientCert.trim().isEmpty())
         trustStore = clientCert.trim();
   }

   private static String decrypt(String cipher)
   {
      // An absent or blank value gives "" without calling EncryptionUtil.
      if (cipher == null || cipher.trim().isEmpty())
         return "";
      try
      {
         return EncryptionUtil.decrypt(cipher.trim());
      }
      catch (Exception e)
      {
         // The message leaves out both the cipher text and the cause.
         Output.printTrace("Properties : Unable to decrypt a key store password", 1);
         return "";
      }
   }

   private static String readSetupValue(String key)
   {
      if (tfaHome == null)
         return null;
      // tfa_setup.txt is parsed as a Java properties file, so KEY=VALUE lines are expected; it is
      // reread on every call.
      java.util.Properties setup = load(tfaHome + File.separator + "tfa_setup.txt");
      return setup.getProperty(key);
   }

   private static String lastLine(String file)
   {
      if (file == null || !new File(file).exists())
         return null;
      String last = null;
      try (BufferedReader in = new BufferedReader(new FileReader(file)))
      {
         String line;
         while ((line = in.readLine()) != null)
         {
            // Blank lines are skipped, so the result is the last non-empty trimmed line; e.g.
            // "5000\n\n" gives "5000". On a read error, the last line read so far is returned.
            if (!line.trim().isEmpty())
               last = line.trim();
         }
      }
      catch (Exception e)
      {
         Output.print("Properties : Unable to read " + file);
      }
      return last;
   }

   private static String getLocalHostName()
   {
      try
      {
         return InetAddress.getLocalHost().getHostName().toLowerCase();
      }
      catch (Exception e)
      {
         return "localhost";
      }
   }

   /**
    * The configured port (config key port, else the last written port file, else 5000) or the next
    * free one within 100; "-1" when none is free.
    */
   private static String findSocketPort()
   {
      // An explicit port key wins over the port file. A non-numeric port key gives 5000 and still
      // hides the port file.
      java.util.Properties p = load(configPropertiesFile);
      String last = lastLine(portFile);
      long start = num(p, "port", 5000);
      if (!p.containsKey("port") && last != null)
      {
         try
         {
            start = Long.parseLong(last);
         }
         catch (NumberFormatException e)
         {
         }
      }
      // Tries at most 100 consecutive ports below 65536; e.g. a start of 5000 tests 5000 to 5099.
      // A port counts as free when a ServerSocket can bind it, and the probe socket is closed at
      // once.
      for (long port = start; port < start + 100 && port < 65536; port++)
      {
         try (ServerSocket s = new ServerSocket((int) port))
         {
            return String.valueOf(port);
         }
         catch (Exception e)
         {
         }
      }
      return "-1";
   }

   private static void writeLine(String file, String text)
   {
      try
      {
         File f = new File(file);
         if (f.getParentFile() != null)
            f.getParentFile().mkdirs();
         // FileWriter without append replaces the file with the single text written here.
         try (PrintWriter out = new PrintWriter(new FileWriter(f)))
         {
            out.println(text);
         }
      }
      catch (Exception e)
      {
         Output.print("Properties : Unable to write " + file + " : " + e.getMessage());
      }
   }

   /* ---------- static accessors ---------- */

   public static String getTFABuildID()
   {
      // Rereads the file on each call, so a build changed on disk shows up without a reload.
      String build = lastLine(buildVersionFile);
      return build != null ? build : buildId;
   }

   public static String getTFARunMode()
   {
      return TFARunMode == null ? "standalone" : TFARunMode;
   }

   public static boolean isExadata()
   {
      return nodeType != null && nodeType.contains("Exadata");
   }

   public static boolean isSupportMode()
   {
      return isSupportMode;
   }

   public static boolean isWindows()
   {
      // Matches on the os.name prefix; e.g. "Windows Server" gives true.
      return platform != null && platform.toLowerCase().startsWith("windows");
   }

   public static void setScanFileListXml(String file)
   {
      scanFileListXml = file;
   }

   /**
    * Starts a new trace file: the current one is renamed to tfa_trace.log.<yyyyMMddHHmmss> and
    * Output reopens Properties.logFile.
    */
   public static synchronized void setTraceLogFile()
   {
      // Before getInstance(home) there is no trace file to rotate.
      if (logFile == null)
         return;
      // The writer is closed before the rename. Output's next write then sees that logFile is
      // missing and opens a fresh file.
      Output.closeTraceFile();
      File current = new File(logFile);
      if (current.exists())
      {
         String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
         File target = new File(logFile + "." + stamp);
         // Adds _1, _2 and so on when a rotation in the same second already used the stamp.
         for (int i = 1; target.exists(); i++)
            target = new File(logFile + "." + stamp + "_" + i);
         current.renameTo(target);
      }
   }

   public static void writePortMappingToFile(Map<String, Integer> portMapping)
   {
      if (portMapping == null || portMappingFile == null)
         return;
      StringBuilder sb = new StringBuilder();
      // Writes one host=port line per entry, joined by the platform line separator.
      for (Map.Entry<String, Integer> e : portMapping.entrySet())
      {
         if (sb.length() > 0)
            sb.append(System.lineSeparator());
         sb.append(e.getKey()).append('=').append(e.getValue());
      }
      writeLine(portMappingFile, sb.toString());
      // Global receives the map even when the file could not be written.
      Global.setPortMapping(portMapping);
   }

   public static String getInstallType()
   {
      return installType == null ? "" : installType;
   }

   public static String getOracleBase()
   {
      return null;
   }

   public static boolean isAutoPatchingEnabled()
   {
      return autoPatchingEnabled;
   }

   public static void setAutoPatchingEnabled(boolean enabled)
   {
      autoPatchingEnabled = enabled;
   }

   public static boolean isKeystoresUpdated()
   {
      return keystoresUpdated;
   }

   public static void setKeystoresUpdated(boolean updated)
   {
      keystoresUpdated = updated;
   }

   /**
    * Asks the external supervisor for a restart by touching internal/.initRestartTFA.
    */
   public static void restartTFA()
   {
      try
      {
         File marker = new File(internalDir + File.separator + ".initRestartTFA");
         // createNewFile returns false when the marker already exists; touching it then refreshes
         // its modification time instead.
         if (!marker.createNewFile())
            marker.setLastModified(System.currentTimeMillis());
         LogFile.writeLog("Requested a restart of TFA");
      }
      catch (Exception e)
      {
         Output.print("Properties : Unable to request a restart : " + e.getMessage());
      }
   }

   public static String getClusterName()
   {
      // Falls back to the local host name, lower-cased, when no clusterName was configured.
      return clusterName != null ? clusterName : getLocalHostName();
   }

   public static String getUserName()
   {
      return System.getProperty("user.name");
   }

   public static String getRemoteTFAVersion(String host)
   {
      return tfaVersion == null ? "" : tfaVersion;
   }

   /* ---------- instance accessors ---------- */

   /**
    * Loads an extra KEY=VALUE settings file; only the keys it holds change anything.
    */
   public void setTfaPropertiesFile(String file)
   {
      // false: keys absent from this file leave every current setting unchanged.
      applyConfig(load(file), false);
   }

   public String getNodeType()
   {
      return nodeType == null ? "other" : nodeType;
   }

   public String getRemoteTFAHome(String host)
   {
      return tfaHome;
   }

   public String getCRSHome()
   {
      return crsHome;
   }

   public String getTFACookie()
   {
      return tfaCookie;
   }

   public void setTFACookie(String cookie)
   {
      tfaCookie = cookie;
   }

   public void setWalletPassword(String password)
   {
      walletPassword = password;
   }

   public String getWalletPass()
   {
      return walletPassword;
   }

   public String getSocketPort()
   {
      // Gives "-1" before getInstance(home) has searched for a port.
      return socketPort == null ? "-1" : socketPort;
   }

   public void setSocketPort(String port)
   {
      socketPort = port;
   }

   public void writePortToFile(int port)
   {
      writeLine(portFile, String.valueOf(port));
   }

   public void writeNonRootPortToFile(int port)
   {
      writeLine(nonRootPortFile, String.valueOf(port));
   }

   public int getPrivatePort()
   {
      return -1;
   }
}
