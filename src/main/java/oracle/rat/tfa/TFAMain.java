/*
 * Starts the TFA daemon and runs it until told to stop. It first takes an exclusive lock on
 * tfa.lock in the home directory, then loads properties and the database manager, records the PID,
 * and starts a set of worker threads chosen by node type, run mode and flags in Global. Startup
 * also repairs state left by an earlier run: a still-running inventory run is marked failed, and
 * incomplete actions go back to REQUESTED. The main thread then reads the status file every two
 * seconds. The word stop, or an invalid database environment, makes it stop the workers in a fixed
 * order and wait for the key ones to exit. On every way out, the status file is rewritten as
 * stopped and the lock is released through the static lock fields shared by main and unlockFile.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.Profile;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexPurgeThread;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.receiver.RClientsDiskQuotaMonitor;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.BogusException;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFASignalHandler;
import oracle.rat.tfa.util.Utilities;

/**
 * Holds only static state and static methods, so everything runs on the thread that calls main,
 * apart from the workers it starts.
 */
public class TFAMain {
	/**
	 * The lock file, its channel and the lock taken on it. They are static so unlockFile can
	 * release all three from the finally block of main, and the outer finally can still close the
	 * channel.
	 */
	private static File lockFile = null;
	private static FileChannel lockChannel = null;
	private static FileLock fileLock = null;

  /**
   * args[0] is the TFA home directory; with no arguments, a fixed C: path is used. Two arguments
   * also set the TFA properties file, and three set the properties file and the scan file list.
   * Any other count leaves both untouched. Failures outside the inner try, such as the lock file
   * not opening, end in the outer catches, which only print the stack trace.
   */
  public static void main(String[] args) {

    BufferedReader inp = null;
    try {
      String homeDir = "";
      if (args.length == 0) {
        homeDir = "C:" + File.separator + "tfa_home" + File.separator;
      } else {
        homeDir = args[0];
      }

      Thread.currentThread().setName("TFAMain");

	// Only one process may hold this lock. tryLock returns null when another process already holds
	// it, so a second TFAMain closes its channel and exits with status 1 before it changes any
	// files or starts threads.
	lockFile = new File(homeDir+File.separator+"tfa.lock");
	lockChannel = new RandomAccessFile(lockFile, "rw").getChannel();
	fileLock = lockChannel.tryLock();
		
	if (fileLock == null) {
		lockChannel.close();
		lockChannel = null;
	        Output.printTrace("Only one instance of TFA can run!", 1);
		System.exit(1);
	}

      // Properties is created from homeDir here, before any of the static Properties values such
      // as statusFileName, tfaHome and outputDir are read further down.
      Properties properties = Properties.getInstance(homeDir);

      if (DbManager.getInstance() == null) {
        DbManager.getInstance();
      } else if (!DbManager.getInstance().isEnvironmentValid()) {
        DbManager.getInstance().closeConnections();
        DbManager.getInstance().openConnections();
      }

      Host host = new Host();

      // Every worker is declared here, outside the try, so both the stop-file shutdown and the
      // exception handler reach the same references. Each stays null unless its start branch ran,
      // which is why every stop below is guarded by a null check and an isAlive check.
      ConnectionAcceptor connAccept = null;
      ClusterEventViewer eventViewer = null;
      NonRootConnectionAcceptor nonRootConnAccept = null;
      PrivateConnAcceptor privateConnAcceptor = null;
      InstanceMonitor instanceMonitor = null;
      RepositoryChecker repoChk = null;
      PeriodicChecker periodicChecker = null;
      ActionHandler actHandler = null;
      TFAMonitor tfaMonitor = null;
      AddNodesThread addNodesThread = null;
      Global.pollingThread = null;
      Thread thrVMChecker = null;
      TFAPurgeManager purgeManager = null;
      TFALogMonitorThread logMonitorThread = null;
      TFADbUtlPurgeThread dbUtlPurgeThread = null;
      TFADbUtlThread dbUtilThread = null;
      TFADbUtlScoreThread dbUtlScoreThread = null;
      CellDiscoveryThread cellDiscoveryThread = null;
      RClientsDiskQuotaMonitor rclientMon = null;
      TFAIndexPurgeThread purgeIndexThread = null;
      TFAMasterNodePollingThread masterNodePollingThread = null;
      TFAPluginMonitor tfaPluginMonitor = null;

      String pid = null;

      // The runtime bean name commonly has the form pid@hostname on HotSpot JVMs, so the part
      // before @ is taken: 12345@node1 gives 12345. If this throws, pid stays null and the text
      // null is what gets logged and written to the pidfile.
      try {
        String jvmName = ManagementFactory.getRuntimeMXBean().getName();
        LogFile.writeLog("JVM Name : " + jvmName);
        pid = String.valueOf(jvmName.split("@")[0]);
      } catch (Exception handled) {
        handled.printStackTrace();
      }
      LogFile.writeLog("PID of TFAMain : " + pid);
      Output.print("PID of TFAMain : " + pid);

      BufferedWriter pid_out = null;
      try {
        // The PID goes to internal/.pidfile under the home directory, replacing any earlier
        // content. A write failure is only printed, and startup goes on.
        pid_out = new BufferedWriter(new FileWriter(homeDir + File.separator + "internal" + File.separator + ".pidfile"));
        pid_out.write(pid + "\n");
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (null != pid_out)
          pid_out.close();
      }

      Output.print("Hostname : " + new Host().getHostname().trim());
      Output.print("Host IP : " + new Host().getPublicIp().trim());

      LogFile.writeLog("TFAMain Version : " + Properties.tfaVersion);
      LogFile.writeLog("TFA Build ID : " + Properties.getTFABuildID());
      Output.print("TFA Version : " + Properties.tfaVersion);
      Output.print("TFA Build ID : " + Properties.getTFABuildID());
      Output.print("OS Name : " + Properties.platform);
      Output.print("OS Version : " + System.getProperty("os.version"));
      Output.print("OS Architecture : " + System.getProperty("os.arch"));
      Output.print("Java Version : " + System.getProperty("java.version"));
      Output.print("Java Vendor : " + System.getProperty("java.vendor"));
      Output.print("Java Home : " + System.getProperty("java.home"));

      LogFile.writeLog("TFAMain Starting : " + Utilities.getDateTime());
      Output.printTrace("TFAMain Starting : " + Utilities.getDateTime(), 3);

      TFAHostManager.registerHost(host, homeDir);

      // With exactly two arguments, only the properties file is replaced. The scan file list keeps
      // whatever Properties already holds, and it is only traced.
      if (args.length == 2) {
        Output.printTrace("In the args 2 section", 3);

        String dirFileFull = args[1];

        Output.printTrace("Dir File Full: " + dirFileFull, 3);
        properties.setTfaPropertiesFile(dirFileFull);
        Output.printTrace("File List: " + Properties.scanFileListXml, 3);
      }

      // With exactly three arguments, the properties file comes from args[1] and the scan file
      // list from args[2]. The properties file is set first.
      if (args.length == 3) {
        Output.printTrace("In the args 3 section", 3);

        String dirFileFull = args[1];

        Output.printTrace("Dir File Full: " + dirFileFull, 3);

        String fileFull = args[2];

        properties.setTfaPropertiesFile(dirFileFull);
        Properties.setScanFileListXml(fileFull);
        Output.printTrace("File List: " + Properties.scanFileListXml, 3);
      }

      // If the status file already says stop when startup begins, BogusException is thrown. That
      // skips every thread start and goes straight to the finally block, where the file is
      // rewritten as stopped and the lock is released. Only the first line is compared, trimmed
      // and without regard to case.
      try {
        inp = new BufferedReader(new FileReader(Properties.statusFileName));
        inp.mark(1000);
        String line = inp.readLine();
        if (line.trim().equalsIgnoreCase("stop"))
          throw new BogusException();
        inp.close();
        inp = null;

        // The TERM, ALRM and INT handlers are installed only after the stop check above passes, so
        // a process that exits at once never installs them.
        TFASignalHandler.install("TERM");
        TFASignalHandler.install("ALRM");
        TFASignalHandler.install("INT");

        // The two connection acceptors start first and are stopped last during the normal
        // shutdown, after the worker threads have been waited for.
        Output.print("Starting the Connection Acceptor thread...");
        connAccept = new ConnectionAcceptor();
        connAccept.setName("ConnectionAcceptor");
        connAccept.start();

        Output.print("Starting the Non Root Connection Acceptor thread...");
        nonRootConnAccept = new NonRootConnectionAcceptor();
        nonRootConnAccept.setName("NonRootConnectionAcceptor");
        nonRootConnAccept.start();

        // The indexer is set up, with its data in an index folder under outputDir, before
        // TFAMonitor is started. The shutdown paths later close its writer through
        // IndexGlobals.dataIndexer.
        String indexDir = Properties.outputDir + File.separator + "index";
        TFAIndexer.setInstance(Properties.tfaHome, indexDir);
        Output.print("Starting the TFAMonitor thread...");
        tfaMonitor = new TFAMonitor();
        tfaMonitor.start();

        // RGlobal keeps its own copy of the home path. It is taken from Properties after the
        // argument-specific property files above have been applied.
        RGlobal.tfaHome = oracle.rat.tfa.util.Properties.tfaHome;

        Output.print("Reading tfa_directories.txt...");
        // Directory entries are loaded before the inventory run record is checked and before any
        // scanner or action handler starts.
        readDirectoriesFile();
        Output.print("Done reading tfa_directories.txt in TFAMain");

        // The inventory run is looked up by this host's name. A missing record is created and
        // stored. An existing one that still reports running was left over from a process that
        // ended mid-run, so it is marked failed with the reason INTERRUPTED and stored. Otherwise
        // it is left as it is.
        InventoryRunDA ird = new InventoryRunDA();
        Output.printTrace("Checking if inventory run exists for this host already : " + ird.pIdx.get(host.getHostname()), 3);

        InventoryRun irun = ird.pIdx.get(host.getHostname());
        if (irun == null) {
          irun = new InventoryRun(host.getHostname());
          Output.printTrace("Creating new Inventory Run Record for this host", 3);
          Output.print("Creating new Inventory Run Record for this host");
          Output.print("status of invRun object in TFAMain " + irun.getStatus());
          irun.store();
        } else {
          Output.printTrace("Inventory Run already exists : " + irun.isRunning() + " " + irun.getStatus(), 3);
          if (irun.isRunning()) {
            Output.printTrace("Previously started Inventory Run is still RUNNING. Updating status as FAILED.", 2);
            irun.setStatusFailed("INTERRUPTED");
            irun.store();
            Output.printTrace("After updation, status = " + irun.getStatus(), 3);
          }

        }

        // The action handler starts before incomplete actions are reset to REQUESTED further down,
        // so it is already running when those records are stored.
        actHandler = new ActionHandler();
        actHandler.setName("ActionHandler");
        actHandler.start();

        // The CHA event listener is started only when a CRS home is set, is not empty, and holds a
        // readable jlib/cha-diag-msg.jar. The flag is kept for the main loop, which restarts the
        // viewer if it dies; when the jar is missing, no start or restart is ever tried.
        boolean tryStartingClusterEventViewer = false;
        String pathto_crshome = Properties.crsHome;
        if (pathto_crshome != null && (pathto_crshome == null || pathto_crshome.length() != 0)) {
          File jarFile = new File(pathto_crshome + File.separator + "jlib" + File.separator + "cha-diag-msg.jar");
          if (jarFile.canRead()) {
            LogFile.writeLog("Found cha-diag-msg.jar in Grid Home, Will start CHA event listener");
            tryStartingClusterEventViewer = true;
          } else {
            Output.printTrace("Did not find cha-diag-msg.jar in Grid Home, CHA event listener not started", 1);
          }
        } else {
          Output.printTrace("No CRSHOME set, CHA event listener will not be started", 1);
        }

        if (tryStartingClusterEventViewer) {
          eventViewer = new ClusterEventViewer();
          eventViewer.setName("ClusterEventViewerThread");
          eventViewer.start();
        }

        // The repository checker runs on every node type and is also registered in Global so other
        // code can reach it.
        repoChk = new RepositoryChecker();
        repoChk.start();

        Global.setRepositoryCheckerThread(repoChk);
        
        if(Properties.isExadata()) {
          cellDiscoveryThread = new CellDiscoveryThread();
          cellDiscoveryThread.start();
        }
        
        // Nodes of type ODADom0 and ExadataDom0 skip the periodic checker, the add-nodes thread
        // and the optional scanners. On all other node types, the real-time scan, the disk usage
        // monitor and the log auto-purge each start only outside support mode and only when their
        // Global switch is on. Each one is recorded in Global together with its running flag,
        // which is where shutdown reads the last two and the scan thread back from.
        if (!(Properties.getInstance().getNodeType().equals("ODADom0")) && !(Properties.getInstance().getNodeType().equals("ExadataDom0"))) {
          periodicChecker = new PeriodicChecker();
          periodicChecker.start();

          Global.setPeriodicCheckerThread(periodicChecker);

          addNodesThread = new AddNodesThread();
          addNodesThread.setName("AddNodesThread");
          addNodesThread.start();

          Global.setAddNodesThread(addNodesThread);

          if (Properties.isSupportMode == false) {
            if (Global.isRtScanOn()) {
              instanceMonitor = new InstanceMonitor();
              instanceMonitor.start();
              Output.printTrace("Starting RT Scanner in TFAMain", 3);

              // The scanner gets the full command-line arguments. Global keeps the thread, so the
              // shutdown paths can reach it through getRtScanThread even though this variable goes
              // out of scope.
              TFAScanningMainRT scanThread = new TFAScanningMainRT(args);
              scanThread.start();
              Global.setRtScanThread(scanThread);
              Global.setRtScanRunning(true);
            }

            if (Global.isDiskUsageMonOn()) {
              DiskUsageMonitor duMonitor = new DiskUsageMonitor();
              duMonitor.setName("DiskUsageMonitorThread");
              duMonitor.start();

              Global.setDiskUsageMonitor(duMonitor);
              Global.setDiskUsageMonRunning(true);
            }

            if (Global.isManageLogsAutoPurgeOn()) {
              ManageLogsAutoPurge mlaPurge = new ManageLogsAutoPurge();
              mlaPurge.setName("ManageLogsAutoPurgeThread");
              mlaPurge.start();

              Global.setManageLogsAutoPurge(mlaPurge);
              Global.setManageLogsAutoPurgeRunning(true);
            }
          }

        }

        // Three node types add one more thread each: ODADom0 a private connection acceptor,
        // ODAVMGuest an ODA checker, and ExadataDom0 an Exadata VM checker. Only the last one is
        // kept in a variable, so it is the only one of the three that either shutdown path stops.
        if (Properties.getInstance().getNodeType().equals("ODADom0")) {
          Output.print("Setting ODADom0");
          Thread t = new Thread(new PrivateConnAcceptor(), "PrivateConnAcceptor");
          t.start();
        }

        if (Properties.getInstance().getNodeType().equals("ODAVMGuest")) {
          new Thread(new ODAChecker(), "ODAChecker").start();
        }
      
        if (Properties.getInstance().getNodeType().equals("ExadataDom0")) {
          thrVMChecker = new ExadataVMChecker();
          thrVMChecker.setName("ExadataVMChecker");
          thrVMChecker.start();
        }

        // Actions that an earlier run left incomplete are set back to REQUESTED and stored again.
        // An empty list changes nothing.
        List<Action> actions = Action.getIncompleteActions();
        if (actions.size() > 0) {
          Iterator<Action> iter = actions.iterator();
          while (iter.hasNext()) {
            Action act = iter.next();
            act.setActionStatus("REQUESTED");
            act.store();
          }
        }

        Thread inventoryThread = null;

        // When Global.invalidateBDB is set, all file entities are deleted. Only if that call
        // reports TRUE is a runinventory action run on a new InventoryThread, recorded in Global,
        // and the stored startup, shutdown, parameter, error, eviction, reconfiguration, generic
        // and ADR incident records deleted. The flag is cleared either way, so this happens at
        // most once per start.
        if (Global.invalidateBDB) {
          if (FileEntity.deleteAllFileEntities() == Boolean.TRUE) {
            Action aInventory = new Action("runinventory", "localhost", "tfactl", "");

            TFAInventoryManager invMgr = new TFAInventoryManager(aInventory);
            inventoryThread = new Thread(invMgr, "InventoryThread");
            Global.inventoryManagerThread = invMgr;
            Global.inventoryThread = inventoryThread;
            Output.print("Inventory Thread starting on Host : " + new Host().getHostname());
            inventoryThread.start();

            InstanceStartup.deleteAllStartups();
            InstanceShutdown.deleteAllShutdowns();
            DatabaseParameter.deleteAllDatabaseParameters();
            DatabaseGeneralError.deleteAllDatabaseErrors();
            AlertClusterEviction.deleteAllClusterEvictions();
            AlertClusterReconfiguration.deleteAllClusterReconfigurartions();
            Generic.deleteAllGenerics();
            AdrIncident.deleteAllADRIncidents();
          }

          Global.invalidateBDB = false;
        }

        // These threads start on every node type and in every run mode. The three database utility
        // threads are also stored in Global, and all of them are stopped in both shutdown paths.
        purgeManager = new TFAPurgeManager();
        purgeManager.start();

        logMonitorThread = new TFALogMonitorThread();
        logMonitorThread.start();
        
        purgeIndexThread = new TFAIndexPurgeThread();
        purgeIndexThread.start();

        masterNodePollingThread = new TFAMasterNodePollingThread("MasterNode");
        masterNodePollingThread.start(); 

        dbUtilThread = new TFADbUtlThread() ;
        dbUtilThread.start();
        Global.setTFADbUtlThread(dbUtilThread);
        
        tfaPluginMonitor = new TFAPluginMonitor("TFAExt");
        tfaPluginMonitor.start();

        dbUtlScoreThread = new TFADbUtlScoreThread();
        dbUtlScoreThread.start();
        Global.setTFADbUtlScoreThread(dbUtlScoreThread);

        dbUtlPurgeThread = new TFADbUtlPurgeThread();
        dbUtlPurgeThread.start();
        Global.setTFADbUtlPurgeThread(dbUtlPurgeThread);
        
        // SecureTFA starts when server.jks is missing from the home directory, or when the node
        // runs in receiver mode and receiver/receiver.jks is missing. Global keeps the thread so
        // both shutdown paths can stop it.
        String serverKeyStore = Properties.tfaHome + File.separator + "server.jks";
        String serverTrustStore = Properties.tfaHome + File.separator + "receiver" + File.separator + "receiver.jks";

        File serverKeyStoreFile = new File(serverKeyStore);
        File serverTrustStoreFile = new File(serverTrustStore);

        if (!serverKeyStoreFile.exists() || (!serverTrustStoreFile.exists() && Properties.getTFARunMode().equals("receiver"))) {
          Output.printTrace("Starting secureTFAThread", 3);
          SecureTFA secureTFAThread = new SecureTFA();
          Global.secureTFAThread = secureTFAThread;
          secureTFAThread.start();
        }

        // User keys are created only when ssl.properties exists in the internal directory. If it
        // does not, this step is skipped without a message.
        String propFileName = Properties.internalDir + File.separator + "ssl.properties";
        File propFileGen = new File(propFileName);
        if (propFileGen.exists()) {
          TFAAccessManager.createKeysForUser();
        }
        
        // The polling thread runs only in collector mode with a registered receiver. It is held in
        // Global.pollingThread, which the normal shutdown checks together with the collector mode
        // again before casting and stopping it.
        if (Properties.getTFARunMode().equals("collector") && TFAReceiverManager.isReceiverRegistered()) {
          TFAPollingThread tfaPollingThread = new TFAPollingThread();
          Global.pollingThread = tfaPollingThread;
          Global.pollingThread.start();
        }
        
        if (Properties.getTFARunMode().equals("receiver")) {
          rclientMon = new RClientsDiskQuotaMonitor();
          rclientMon.start();
        }

        // Saved debug-level profiles are applied again by running tfactl.pl dbglevel -set for each
        // profile. If the configured Perl path does not exist, perlexe stays empty. Runtime.exec
        // splits the command on whitespace, so the leading space is dropped and tfactl.pl itself
        // becomes the program run.
        List<Profile> profiles = DBGProfileAccessManager.getAllProfiles();
        long verifyCount = 0;
        Calendar calendar = Calendar.getInstance();
        String cmd = "";
        String perlexe = "";
        if (new File(Properties.perlexe).exists()) {
          perlexe = Properties.perlexe;
        }

        for (int i = 0; i < profiles.size(); i++) {
          Profile prof = profiles.get(i);
          Output.printTrace(prof.getProfileName() + " " + prof.getTimeout(), 3);
          // For a profile with a finite timeout, the remaining time is worked out in whole
          // seconds. For example, a timeout at 10:05:30 and a current time of 10:05:00 give 30000
          // ms / 1000 = 30, so the command ends in -timeout 30s. A result of zero or less means
          // the profile has expired.
          if (prof.getInfiniteTimeoutFlag() == 0) {
            calendar.setTime(new Date());
            long timeout = prof.getTimeout().getTime();
            long currTime = calendar.getTimeInMillis();
            long timeToGo = (timeout - currTime) / 1000;

            if (timeToGo > 0) {
              cmd = perlexe + " " +
                  oracle.rat.tfa.util.Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl.pl dbglevel -set " + prof.getProfileName() + " -timeout " +
                  timeToGo + "s";
            } else {
              // An expired profile is removed from storage, and no command is built or run for it.
              DBGProfileAccessManager.removeTFAProfile(prof.getProfileName());
              // Expired profile: nothing to set
              continue;
            }
          } else {
            cmd = perlexe + " " +
                oracle.rat.tfa.util.Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl.pl dbglevel -set " + prof.getProfileName();
          }
          Output.printTrace("FileHelper : Command : " + cmd, 3);
          try {
            Output.printTrace("Setting the profile...", 3);
            // exec only launches the process and is never waited on, so a command that starts but
            // then fails goes unnoticed. Only an exception from exec itself is traced.
            Runtime.getRuntime().exec(cmd);
          } catch (Exception e) {
            Output.printTrace("Perl command run failed...", 3);
          }
        }

        // Now we sit in the main loop-forever...
        while (true) {
          // The status file is read again on each pass. Together with the 2 s sleep at the end of
          // the loop, this means a stop request is seen within about two seconds.
          inp = new BufferedReader(new FileReader(Properties.statusFileName));
          line = inp.readLine();
          inp.close();
          inp = null;
          // An invalid database environment triggers the same shutdown as a stop request, and it
          // is also logged. Actions are marked interrupted before any worker is asked to stop.
          if (line.trim().equalsIgnoreCase("stop") || !DbManager.getInstance().isEnvironmentValid()) {
            if (!DbManager.getInstance().isEnvironmentValid()) {
              LogFile.writeLog("TFAMain: BDB environment is invalid, shutting down TFAMain and all TFA threads...");
            }
            Output.printTrace("Shutting down TFAMain and all TFA threads...", 1);
            Output.print("Shutting down TFAMain and all TFA threads...");
            Action.setActionsInterrupted();

            // The scan thread, disk usage monitor and log auto-purge are read back from Global,
            // because they were started inside conditional blocks. Each stop below is only a
            // request, made just when the thread is still alive.
            TFAScanningMainRT scanThread = Global.getRtScanThread();
            if (scanThread != null && scanThread.isAlive()) {
              Output.printTrace("Stopping scanThread from TFAMain", 3);
              scanThread.stopRTScanner();
            }

            if (cellDiscoveryThread != null && cellDiscoveryThread.isAlive()) {
              Output.printTrace("Stopping cellDiscoveryThread from TFAMain", 3);
              cellDiscoveryThread.stopThread();
            }
            
            if (instanceMonitor != null && instanceMonitor.isAlive()) {
              Output.printTrace("Stopping instanceMonitor from TFAMain", 3);
              instanceMonitor.stopThread();
            }

            DiskUsageMonitor diskUsageMon = Global.getDiskUsageMonitor();
            if (diskUsageMon != null && diskUsageMon.isAlive()) {
              Output.printTrace("Stopping diskUsageMonitor from TFAMain", 3);
              diskUsageMon.stopThread();
            }

            ManageLogsAutoPurge mlaPurge = Global.getManageLogsAutoPurge();
            if (mlaPurge != null && mlaPurge.isAlive()) {
              Output.printTrace("Stopping ManageLogsAutoPurge from TFAMain", 3);
              mlaPurge.stopThread();
            }

            if (tfaMonitor != null && tfaMonitor.isAlive()) {
              Output.printTrace("Stopping Monitor Thread from TFAMain", 3);
              tfaMonitor.stopThread();
            }
            if (actHandler != null && actHandler.isAlive()) {
              Output.printTrace("Stopping ActionHandlerThread from TFAMain", 3);
              actHandler.stopThread();
            }
            if (eventViewer != null && eventViewer.isAlive()) {
              Output.printTrace("Stopping ClusterEventViewerThread from TFAMain", 3);
              eventViewer.stopThread();
            }

            if (Properties.getTFARunMode().equals("collector") && Global.pollingThread != null && Global.pollingThread.isAlive()) {
              Output.printTrace("Stopping pollingThread Thread from TFAMain", 3);
              ((TFAPollingThread) Global.pollingThread).stopThread();
            }

            if (repoChk != null && repoChk.isAlive()) {
              Output.printTrace("Stopping Repository Checker from TFAMain", 3);
              repoChk.stopThread();
            }

            if (periodicChecker != null && periodicChecker.isAlive()) {
              Output.printTrace("Stopping Periodic Checker from TFAMain", 3);
              periodicChecker.stopThread();
            }

            if (addNodesThread != null && addNodesThread.isAlive()) {
              Output.printTrace("Stopping Add Nodes Thread from TFAMain", 3);
              addNodesThread.stopThread();
            }

            if ((thrVMChecker != null) && thrVMChecker.isAlive()) {
              Output.printTrace("Stopping Exa-VM Checker Thread from TFAMain", 3);
              ((ExadataVMChecker) thrVMChecker).stopThread();
            }

            if (purgeManager != null && purgeManager.isAlive()) {
              Output.printTrace("Stopping TFAPurge Manager Thread from TFAMain", 3);
              purgeManager.stopThread();
            }

            if (logMonitorThread != null && logMonitorThread.isAlive()) {
              Output.printTrace("Stopping TFA Log Monitor Thread from TFAMain", 3);
              logMonitorThread.stopThread();
            }

            if (purgeIndexThread != null && purgeIndexThread.isAlive()) {
              Output.printTrace("Stopping TFA Index Purge Monitor Thread from TFAMain", 3);
              purgeIndexThread.stopThread();
            }

            if (masterNodePollingThread != null && masterNodePollingThread.isAlive()) {
              Output.printTrace("Stopping TFA Master Node Polling Thread from TFAMain", 3);
              masterNodePollingThread.stopThread();
            }
            if (dbUtilThread != null && dbUtilThread.isAlive()) {
              Output.printTrace("Stopping TFADbUtlThread Thread from TFAMain", 3);
              dbUtilThread.stopThread();
            }
            if (tfaPluginMonitor != null && tfaPluginMonitor.isAlive()) {
              Output.printTrace("Stopping TFA External Tools Plugin Monitor Thread from TFAMain", 3);
              tfaPluginMonitor.stopThread();
            }
            if (dbUtlScoreThread != null && dbUtlScoreThread.isAlive()) {
              Output.printTrace("Stopping TFADbUtlScoreThread Thread from TFAMain", 3);
              dbUtlScoreThread.stopThread();
            }
            if (dbUtlPurgeThread != null && dbUtlPurgeThread.isAlive()) {
              Output.printTrace("Stopping TFADbUtlPurgeThread Thread from TFAMain", 3);
              dbUtlPurgeThread.stopThread();
            }

            if (null != rclientMon && rclientMon.isAlive()) {
                Output.printTrace("Stopping R Clinets disk quota monitor thread from TFAMain", 3);
                rclientMon.stopThread();
              }

            SecureTFA secureTFAThread = Global.secureTFAThread;
            if (secureTFAThread != null && secureTFAThread.isAlive()) {
              Output.printTrace("Stopping SecureTFA Thread from TFAMain", 2);
              secureTFAThread.stopThread();
            }

            // TrimZipHandler is interrupted instead of being asked to stop. It is only found
            // through Global, since this method never starts it.
            TrimZipHandler trimzipHandler = Global.getTrimzipHandlerThread();
            if (trimzipHandler != null && trimzipHandler.isAlive()) {
              Output.printTrace("Stopping TrimZipHandler Thread from TFAMain", 3);
              trimzipHandler.interrupt();
            }

            if (nonRootConnAccept != null && nonRootConnAccept.isAlive()) {
              Output.printTrace("Stopping NonRoot Connection Acceptor Thread from TFAMain", 3);
              nonRootConnAccept.stopThread();
            }
            try {
              // Waits until the scan thread, action handler, event viewer, periodic checker,
              // repository checker and add-nodes thread have all exited, repeating each stop
              // request once per second. The cell discovery thread is asked again on each pass but
              // does not decide when the loop ends, and other threads are not waited for at all.
              while ((scanThread != null && scanThread.isAlive()) ||
                  (actHandler != null && actHandler.isAlive()) ||
                  (eventViewer != null && eventViewer.isAlive()) ||
                  (periodicChecker != null && periodicChecker.isAlive()) ||
                  (repoChk != null && repoChk.isAlive()) ||
                  (addNodesThread != null && addNodesThread.isAlive())) {
                if (scanThread != null && scanThread.isAlive()) {
                  Output.printTrace("Scan Thread still running", 3);
                  scanThread.stopRTScanner();
                }
                if (actHandler != null && actHandler.isAlive()) {
                  Output.printTrace("Action Handler Thread still running", 3);
                  actHandler.stopThread();
                }
                if (eventViewer != null && eventViewer.isAlive()) {
                  Output.printTrace("Event Viewer Thread still running", 3);
                  eventViewer.stopThread();
                }
                if (periodicChecker != null && periodicChecker.isAlive()) {
                  Output.printTrace("Periodic Checker Thread still running", 3);
                  periodicChecker.stopThread();
                }
                if (repoChk != null && repoChk.isAlive()) {
                  Output.printTrace("Repository Checker Thread still running", 3);
                  repoChk.stopThread();
                }
                if (addNodesThread != null && addNodesThread.isAlive()) {
                  Output.printTrace("Add Nodes Thread still running", 3);
                  addNodesThread.stopThread();
                }

                if(cellDiscoveryThread != null && cellDiscoveryThread.isAlive()) {
                  Output.printTrace("cellDiscoveryThread still running", 3);
                  cellDiscoveryThread.stopThread();
                }
                // Allow 1 sec for each pass
                Thread.sleep(1000);
              }

              // The non-root acceptor is stopped only after the workers above have exited. It is
              // then interrupted every half second until it ends, which may help free a thread
              // blocked waiting for a connection.
              if (nonRootConnAccept != null && nonRootConnAccept.isAlive()) {
                Output.printTrace("Stopping Non Root Connection Acceptor Thread from TFAMain", 3);
                nonRootConnAccept.stopThread();
              }

              while (nonRootConnAccept != null && nonRootConnAccept.isAlive()) {
                if (nonRootConnAccept != null && nonRootConnAccept.isAlive()) {
                  Output.printTrace("Interrupting Non Root Connection Acceptor Thread from TFAMain", 3);
                  nonRootConnAccept.interrupt();
                }
                // Allow 1/2 sec for each pass
                Thread.sleep(500);
              }

              // The monitor and the main connection acceptor are stopped last, and the acceptor is
              // interrupted every half second until it exits.
              if (tfaMonitor != null && tfaMonitor.isAlive()) {
                Output.printTrace("Stopping Monitor Thread from TFAMain", 3);
                tfaMonitor.stopThread();
              }
              if (connAccept != null && connAccept.isAlive()) {
                Output.printTrace("Stopping Connection Acceptor Thread from TFAMain", 3);
                connAccept.stopThread();
              }
              while (connAccept != null && connAccept.isAlive()) {
                if (connAccept != null && connAccept.isAlive()) {
                  Output.printTrace("Interrupting Connection Acceptor Thread from TFAMain", 3);
                  connAccept.interrupt();
                }
                // Allow 1/2 sec for each pass
                Thread.sleep(500);
              }
              // The index writer is closed only after every thread waited on above has exited.
              if (IndexGlobals.dataIndexer != null) {
                Output.printTrace("Closing Indexer from TFAMain", 3);
                IndexGlobals.dataIndexer.closeIndexWriter();
              }
              // break leaves the main loop, so control passes to the finally block that writes
              // stopped and releases the lock.
              break;
            } catch (InterruptedException e1) {
              e1.printStackTrace();
            }
          }
          // While the event viewer should run but is not alive, verifyCount grows by one each pass
          // and the viewer is restarted when it reaches 30. That is the 31st pass, about 62
          // seconds plus file reads. The count goes back to 0 only on a restart, not when the
          // viewer is seen alive.
          Thread.sleep(2000);
          if (tryStartingClusterEventViewer == true) {
            if (eventViewer == null || !eventViewer.isAlive()) {
              Output.printTrace("ClusterEventViewerThread Available but not running ", 3);
              if (verifyCount == 30) {
                Output.printTrace("Restarting ClusterEventViewerThread from TFAMain check Count " + verifyCount, 1);
                eventViewer = new ClusterEventViewer();
                eventViewer.setName("ClusterEventViewerThread");
                eventViewer.start();
                verifyCount = 0;
              } else {
                verifyCount++;
                Output.printTrace("Cluster Event Thread check Count " + verifyCount, 3);
              }
            }
          }
        }
      } catch (BogusException be) {
        Output.printTrace("Entered code with Stop flag set - exitting immediately", 2);
      } catch (Exception e) {
        e.printStackTrace();
        TFAScanningMainRT scanThread = Global.getRtScanThread();
        if (scanThread != null && scanThread.isAlive()) {
          Output.printTrace("Interrupting Scan Thread due to caught Exception in Main TFAMain Block", 2);
          scanThread.stopRTScanner();
        }
        DiskUsageMonitor diskUsageMon = Global.getDiskUsageMonitor();
        if (diskUsageMon != null && diskUsageMon.isAlive()) {
          Output.printTrace("Stopping Disk Usage Monitor Thread due to caught Exception in Main TFAMain Block", 2);
          diskUsageMon.stopThread();
        }
        ManageLogsAutoPurge mlaPurge = Global.getManageLogsAutoPurge();
        if (mlaPurge != null && mlaPurge.isAlive()) {
          Output.printTrace("Stopping Manage Logs Auto Purge Thread due to caught Exception in Main TFAMain Block", 2);
          mlaPurge.stopThread();
        }
        if (instanceMonitor != null && instanceMonitor.isAlive()) {
          Output.printTrace("Stopping Instance Thread due to caught Exception in Main TFAMain Block", 2);
          instanceMonitor.stopThread();
        }
        if (actHandler != null && actHandler.isAlive()) {
          Output.printTrace("Stopping Action Handler Thread due to caught Exception in Main TFAMain Block", 2);
          actHandler.stopThread();
        }
        if (eventViewer != null && eventViewer.isAlive()) {
          Output.printTrace("Stopping Event Viewer Thread due to caught Exception in Main TFAMain Block", 2);
          eventViewer.stopThread();
        }
        if (periodicChecker != null && periodicChecker.isAlive()) {
          Output.printTrace("Stopping Periodic Checker Thread due to caught Exception in Main TFAMain Block", 2);
          periodicChecker.stopThread();
        }
        
        if(cellDiscoveryThread != null && cellDiscoveryThread.isAlive()) {
          Output.printTrace("Stopping Cell Discovery Thread due to caught Exception in Main TFAMain Block", 2);
          cellDiscoveryThread.stopThread();
        }
        if (repoChk != null && repoChk.isAlive()) {
          Output.printTrace("Stopping Repository Checker due to caught Exception in Main TFAMain Block", 2);
          repoChk.stopThread();
        }
        if (addNodesThread != null && addNodesThread.isAlive()) {
          Output.printTrace("Stopping Add Node Thread due to caught Exception in Main TFAMain Block", 2);
          addNodesThread.stopThread();
        }
        if (purgeManager != null && purgeManager.isAlive()) {
          Output.printTrace("Stopping Purge Manager Thread due to caught Exception in Main TFAMain Block", 2);
          purgeManager.stopThread();
        }
        if (logMonitorThread != null && logMonitorThread.isAlive()) {
          Output.printTrace("Stopping Log Monitor Thread due to caught Exception in Main TFAMain Block", 2);
          logMonitorThread.stopThread();
        }

        if (purgeIndexThread != null && purgeIndexThread.isAlive()) {
          Output.printTrace("Stopping TFA Index Purge Monitor Thread due to caught Exception in Main TFAMain Block", 2);
          purgeIndexThread.stopThread();
        }

        if (masterNodePollingThread != null && masterNodePollingThread.isAlive()) {
          Output.printTrace("Stopping TFA Master Node Polling Thread due to caught Exception in Main TFAMain Block", 2);
          masterNodePollingThread.stopThread();
        }
        if (dbUtilThread != null && dbUtilThread.isAlive()) {
          Output.printTrace("Stopping TFADbUtlThread Thread due to caught Exception in Main TFAMain Block", 2);
          dbUtilThread.stopThread();
        }
        if (tfaPluginMonitor != null && tfaPluginMonitor.isAlive()) {
          Output.printTrace("Stopping TFA External Tools Plugin Monitor Thread due to caught Exception in Main TFAMain Block", 2);
          tfaPluginMonitor.stopThread();
        }
        if (dbUtlScoreThread != null && dbUtlScoreThread.isAlive()) {
          Output.printTrace("Stopping TFADbUtlScoreThread Thread due to caught Exception in Main TFAMain Block", 2);
          dbUtlScoreThread.stopThread();
        }
        if (dbUtlPurgeThread != null && dbUtlPurgeThread.isAlive()) {
          Output.printTrace("Stopping TFADbUtlPurgeThread Thread due to caught Exception in Main TFAMain Block", 2);
          dbUtlPurgeThread.stopThread();
        }

        if (null != rclientMon && rclientMon.isAlive()) {
            Output.printTrace("Stopping R Clinets disk quota monitor thread due to caught Exception in TFAMain", 2);
            rclientMon.stopThread();
          }
        
        if (null != thrVMChecker && thrVMChecker.isAlive()) {
            Output.printTrace("Stopping Exa-VM Checker Thread due to caught Exception in Main TFAMain Block", 2);
            ((ExadataVMChecker) thrVMChecker).stopThread();
          }
        
        SecureTFA secureTFAThread = Global.secureTFAThread;
        if (secureTFAThread != null && secureTFAThread.isAlive()) {
          Output.printTrace("Stopping SecureTFA Thread due to caught Exception in Main TFAMain Block", 2);
          secureTFAThread.stopThread();
        }

        TrimZipHandler trimzipHandler = Global.getTrimzipHandlerThread();
        if (trimzipHandler != null && trimzipHandler.isAlive()) {
          Output.printTrace("Interrupting TrimZipHandler Thread due to caught Exception in Main TFAMain Block", 2);
          trimzipHandler.interrupt();
        }

        if (nonRootConnAccept != null && nonRootConnAccept.isAlive()) {
          Output.printTrace("Interrupting Non Root Connection Acceptor Thread due to caught Exception in Main TFAMain Block", 2);
          nonRootConnAccept.interrupt();
        }

        if (tfaMonitor != null && tfaMonitor.isAlive()) {
          Output.printTrace("Stopping Monitor Thread due to caught Exception in Main TFAMain Block", 2);
          tfaMonitor.stopThread();
        }

        if (IndexGlobals.dataIndexer != null) {
          Output.printTrace("Closing Indexer from TFAMain Block", 3);
          IndexGlobals.dataIndexer.closeIndexWriter();
        }
        if (connAccept != null && connAccept.isAlive()) {
          Output.printTrace("Interrupting ConnAccept Thread due to caught Exception in Main TFAMain Block", 2);
          connAccept.interrupt();
        }
        if (Global.pollingThread != null && Global.pollingThread.isAlive()) {
          Output.printTrace("Stopping Polling Thread due to caught Exception in Main TFAMain Block", 2);
          ((TFAPollingThread) Global.pollingThread).stopThread();
        }

      } finally {
        // This runs after a normal stop, a BogusException or any other exception. Normally inp is
        // null here, because every read path closes and clears it.
        if (inp != null) {
          try {
            inp.close();
          } catch (IOException e2) {
            Output.printTrace("failed to close inputstream", 2);
          }
        }

        // Rewriting the status file as stopped also replaces a stop request, so the next start is
        // not refused at the BogusException check. A failed write is only printed.
        BufferedWriter out = null;
        try {
          out = new BufferedWriter(new FileWriter(Properties.statusFileName));
          out.write("stopped");
          out.newLine();
          out.close();
        } catch (IOException e1) {
          e1.printStackTrace();
        }
        LogFile.writeLog("TFAMain: Completed : " + Utilities.getDateTime());
        Output.printTrace("TFAMain: Completed : " + Utilities.getDateTime(), 3);

        // The lock is released in an inner finally, so an interrupted five-second wait still
        // unlocks. Until unlockFile runs, another TFAMain trying to start is refused.
        try {
          Thread.sleep(5000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        } finally {
          unlockFile();
        }
      }
      
    } catch (IOException ioe) {
      ioe.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // unlockFile may already have closed lockChannel, and closing an already closed FileChannel
      // has no effect. This also closes the channel after the early exit branch and after failures
      // raised before the inner try.
      try {
          if(null != lockChannel){
              lockChannel.close();
          }
          if (null != inp) {
            inp.close();
          }
      } catch (IOException ioe) {
          Output.print("TFAMain : Exception while closing resources: " + ioe.getMessage());
      }
    }

  }

  /**
   * Reads the TFA directories file line by line. Only lines containing DIAGDEST are used, and each
   * one is handed to TFADirectoryManager.addFromFileLine. A read failure is printed and the lines
   * already read stay added, while the reader is closed in every case.
   */
  private static void readDirectoriesFile() {
    BufferedReader inReader = null;
    try {
      Output.printTrace("Reading File: " + Properties.tfaDirectoriesFile, 3);
      inReader = new BufferedReader(new FileReader(Properties.tfaDirectoriesFile));
      String line;
      while ((line = inReader.readLine()) != null) {
        if (line.contains("DIAGDEST")) {
          // SKIP RDBMS FROM DIRECTORY_LIST
          if (line.endsWith("diag" + File.separator + "rdbms")) {
            LogFile.writeLog("Not Adding Directory from Line : " + line);
            continue;
          }
          TFADirectoryManager.addFromFileLine(line);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {    
          if (null != inReader)
              inReader.close();
      }
      catch (IOException ioe) {
          Output.print("TFAMain : Exception in readDirectoriesFile while closing resources: " + ioe.getMessage() );
      }
    }
  }
  
  /**
   * Releases the lock, closes its channel and deletes tfa.lock. fileLock is set to null
   * afterwards, so a second call does nothing, and a call made before any lock was taken also does
   * nothing. An IOException is printed and leaves fileLock set.
   */
  private static void unlockFile() {
	try {
	if (fileLock!= null)
	{	
	    fileLock.release();
	    lockChannel.close();
 	    lockFile.delete();
  	    fileLock = null;
	}
	} catch (IOException e) {
		e.printStackTrace();
	}
  } 

  /**
   * When started as a thread, this runs unlockFile. The null check inside unlockFile keeps a
   * second release from happening if main has already unlocked.
   */
  private static class ShutdownHook extends Thread {
    public void run() {
     unlockFile();
    }
  }
}
