/*
 * Holds the process-wide static state the rest of the program reads and writes: configuration
 * switches, trace levels, purge and disk-space limits, references to long-running worker threads,
 * and shared collections. Almost every member is a plain static field, reached directly or through
 * a get/set pair that only stores or returns the value. The one method with real logic,
 * addToCriticalEvents, filters events by age and processed state, creates the critical-event queue
 * and a TrimZipHandler on first use, and marks each accepted event processed; getCriticalEvents
 * empties that same queue for its consumer.
 */
package oracle.rat.tfa.analysis.Globals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import oracle.rat.tfa.AddNodesThread;
import oracle.rat.tfa.DiskUsageMonitor;
import oracle.rat.tfa.ManageLogsAutoPurge;
import oracle.rat.tfa.PeriodicChecker;
import oracle.rat.tfa.RepositoryChecker;
import oracle.rat.tfa.SecureTFA;
import oracle.rat.tfa.TFADbUtlIncidentTypeList;
import oracle.rat.tfa.TFADbUtlPurgeThread;
import oracle.rat.tfa.TFADbUtlResourceList;
import oracle.rat.tfa.TFADbUtlScoreThread;
import oracle.rat.tfa.TFADbUtlThread;
import oracle.rat.tfa.TFADbUtlTimeList;
import oracle.rat.tfa.TFAInventoryManager;
import oracle.rat.tfa.TFAPluginNotification;
import oracle.rat.tfa.TFAScanningMainRT;
import oracle.rat.tfa.TrimZipHandler;
import oracle.rat.tfa.autosrdcs.SrdcEvent;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

public class Global {
	
	/**
	 * Boxed Boolean that starts true; setTracingOn and setTracingOff switch it.
	 */
	public static Boolean tracingOn = true;
	/**
	 * The per-area trace levels have no initializer, so they read as 0 until their setters run.
	 */
	public static int inventorytraceLevel;
	public static int collectiontraceLevel;
	public static int scantraceLevel;
	public static int othertraceLevel;
	public static int traceLevel;
	/**
	 * Starts true and is read and written through getSaveRestartPoint and setSaveRestartPoint.
	 */
	public static Boolean saveRestartPoint =  true;
	public static Boolean printAllEntities = false;
	public static Boolean rtScanRunning = false;
	/**
	 * A primitive flag kept apart from rtScanRunning; nothing in this class ties the two together.
	 */
	public static boolean forceStopRTScanner = false;
	public static TFAScanningMainRT rtScanThread;
	public static Boolean createSymLinks = false;

	/**
	 * These four boxed Booleans have no initializer and stay null until their setters run. Their
	 * is... getters then return null, and using such a result directly in an if condition unboxes
	 * it and throws NullPointerException.
	 */
	public static Boolean allowZips;
	public static Boolean fireZipsInRT ;
	public static Boolean fireZipsInOD ;
	public static Boolean internalSearchString;
	public static TrimZipHandler trimzipHandlerThread;
	
	public static PeriodicChecker periodicCheckerThread;
	public static RepositoryChecker repositoryCheckerThread;
	
	public static AddNodesThread addNodesThread;
	
	public static TFAInventoryManager inventoryManagerThread;
	
	public static SecureTFA secureTFAThread;
	
	/**
	 * Plain static flag with no accessor; inventoryThread holds whatever thread reference a caller
	 * stores.
	 */
	public static boolean inventoryAborted = false;
	public static Thread inventoryThread;
	
	/**
	 * Private primitives read as false or 0 until their setters run; callers reach them only
	 * through the accessor pairs below.
	 */
	private static boolean rtScanOn;
	private static boolean odScanOn;
	private static boolean trimmingOn;
	private static long trimsize;
	private static long fileCountInventorySwitch;
	private static int threadPoolSizeForInventory ;
	
	/**
	 * Stays null until addToCriticalEvents accepts its first event. With no comparator, the queue
	 * orders entries by EventMapEntity's natural ordering, so the entity must be Comparable or
	 * adding it throws ClassCastException.
	 */
	public static PriorityBlockingQueue<EventMapEntity>  criticalEvents;
	
	public static Boolean offlineMode = false;
	public static String offlineTfaHome = "";
	/**
	 * Read and written through setSocketPort and getSocketPort instead of a setPort/getPort pair.
	 */
	public static int port;
	
	public static boolean setupdates = false;
	/**
	 * setDatePatterns stores the caller's Vector itself, so later changes the caller makes to it
	 * show up here.
	 */
	private static Vector<DateFormatType> datePatterns;
	
	private static long minTimeForAutoDiagCollection;
	/**
	 * setPortMapping stores the map reference as given; it stays null until that call.
	 */
	private static Map<String, Integer> portMapping;
	
	/**
	 * Created at class load, so these sets are never null. They are plain HashSets, so code that
	 * shares them across threads needs its own locking.
	 */
	public static Set<String> directoriesWithNoMappings = new HashSet<String>();
	public static Set<FileEntity> scanFileList = new HashSet<FileEntity>();

	public static boolean invalidateBDB = false;
	public static boolean maskingOn = false; 
	
	public static boolean collectAllDirsByFile = true;
	
	private static boolean secureAdd = false;
	
	public static long maxLogSize ;
	public static int maxLogCount ;
	
	/**
	 * Bounded at 20000 entries: once full, offer returns false, put blocks and add throws
	 * IllegalStateException.
	 */
	public static LinkedBlockingQueue<String> remoteCollectionMessages = new LinkedBlockingQueue<String>(20000) ;
		
	private static int maxCoreFileSize;
	private static int maxCoreCollectionSize;
	public static boolean autoPurge = true;
	public static int purgeFrequency = 4; // default 4 hrs
	public static int minFileAgeToPurge = 12; // default 12 hr
	/**
	 * Defaults of 1024 and 500, each replaceable through its setter.
	 */
	public static int minPossibleSpaceForPurge = 1024;
	public static int minSpaceForRTScan = 500;
	/**
	 * Both lists start empty; protocol stays null until a caller assigns it.
	 */
	public static List<String> restrictedProtocols = new ArrayList<String>();
	public static List<String> availableProtocols = new ArrayList<String>();
	public static String protocol = null;
	
	/**
	 * Defaults to 100 until setSkipScanThreshold replaces it.
	 */
	private static long skipScanThreshold = 100; 
	
	
	public static void setTracingOn() {
		tracingOn = true;
	}
	
	public static void setTracingOff() {
		tracingOn = false;
	}
	
	public static void setSymLinksOff() {
		createSymLinks = false;
	}

	public static void setInventorytraceLevel(int inventorytraceLevel) {
		Global.inventorytraceLevel = inventorytraceLevel;
	}

	public static int getInventorytraceLevel() {
		return inventorytraceLevel;
	}

	public static void setCollectiontraceLevel(int collectiontraceLevel) {
		Global.collectiontraceLevel = collectiontraceLevel;
	}

	public static int getCollectiontraceLevel() {
		return collectiontraceLevel;
	}

	public static void setScantraceLevel(int scantraceLevel) {
		Global.scantraceLevel = scantraceLevel;
	}

	public static int getScantraceLevel() {
		return scantraceLevel;
	}

	public static void setOthertraceLevel(int othertraceLevel) {
		Global.othertraceLevel = othertraceLevel;
	}

	public static int getOthertraceLevel() {
		return othertraceLevel;
	}

	public static void setTraceLevel(int traceLevel) {
		Global.traceLevel = traceLevel;
	}
	
	public static int getTraceLevel() {
		return traceLevel;
	}

	public static void setRtScanRunning(Boolean rtScanRunning) {
		Global.rtScanRunning = rtScanRunning;
	}
	
	public static Boolean isRtScanRunning() {
		return rtScanRunning;
	}

	public static void setRtScanThread(TFAScanningMainRT tfaScanThread) {
		Global.rtScanThread = tfaScanThread;
	}
	
	public static TFAScanningMainRT getRtScanThread() {
		return rtScanThread;
	}

	public static void setAllowZips(Boolean allowZips) {
		Global.allowZips = allowZips;
	}
	
	public static Boolean isAllowZips() {
		return allowZips;
	}

	public static void setFireZipsInRT(Boolean fireZipsInRT) {
		Global.fireZipsInRT = fireZipsInRT;
	}
	
	public static Boolean isFireZipsInRT() {
		return fireZipsInRT;
	}

	public static void setFireZipsInOD(Boolean fireZipsInOD) {
		Global.fireZipsInOD = fireZipsInOD;
	}
	
	public static Boolean isFireZipsInOD() {
		return fireZipsInOD;
	}

	public static void setInternalSearchString(Boolean internalSearchString) {
		Global.internalSearchString = internalSearchString;
	}
	
	public static Boolean isInternalSearchString() {
		return internalSearchString;
	}
	
	public static void setCollectAllDirsByFile(boolean collectAllDirsByFile) {
		Global.collectAllDirsByFile = collectAllDirsByFile;
	}
	
	public static boolean isCollectAllDirsByFile() {
		return collectAllDirsByFile;
	}
	
	public static void setMaxLogSize(long maxLogSize) {
		Global.maxLogSize = maxLogSize;
	}
	
	public static long getMaxLogSize() {
		return maxLogSize;
	}
	
	public static void setMaxLogCount(int maxLogCount) {
		Global.maxLogCount = maxLogCount;
	}
	
	public static int getMaxLogCount() {
		return maxLogCount;
	}
	
	public static void setMaxCoreFileSize(int maxCoreFileSize) {
		Global.maxCoreFileSize = maxCoreFileSize;
	}
	
	public static int getMaxCoreFileSize() {
		return maxCoreFileSize;
	}
	
	public static void setMaxCoreCollectionSize(int maxCoreCollectionSize) {
		Global.maxCoreCollectionSize = maxCoreCollectionSize;
	}
	
	public static int getMaxCoreCollectionSize() {
		return maxCoreCollectionSize;
	}
	
	public static void setAutoPurge(boolean autoPurge) {
		Global.autoPurge = autoPurge;
	}
	
	public static boolean isAutoPurge() {
		return autoPurge;
	}
	
	public static void setPurgeFrequency(int purgeFrequency) {
		Global.purgeFrequency = purgeFrequency;
	}
	
	public static int getPurgeFrequency() {
		return purgeFrequency;
	}
	public static void setMinFileAgeToPurge(int minFileAgeToPurge) {
		Global.minFileAgeToPurge = minFileAgeToPurge;
	}
	
	public static int getMinFileAgeToPurge() {
		return minFileAgeToPurge;
	}
	
	public static void setMinPossibleSpaceForPurge(int minPossibleSpaceForPurge) {
		Global.minPossibleSpaceForPurge = minPossibleSpaceForPurge;
	}
	
	public static int getMinPossibleSpaceForPurge() {
		return minPossibleSpaceForPurge;
	}

	public static void setMinSpaceForRTScan(int minSpaceForRTScan) {
		Global.minSpaceForRTScan = minSpaceForRTScan;
	}

	public static int getMinSpaceForRTScan() {
		return minSpaceForRTScan;
	}
	
	/**
	 * Moves every queued event into a new list, so each event is handed out once. The result is an
	 * empty list, never null, when the queue is empty or was never created.
	 */
	public static List<EventMapEntity>  getCriticalEvents() {
		ArrayList<EventMapEntity> sendToZip = new ArrayList<EventMapEntity>();
		if(criticalEvents != null)
			criticalEvents.drainTo(sendToZip);
		return sendToZip;
	}

	public static void addToCriticalEvents(EventMapEntity eventMapEntity) {

		// The timestamp must be non-null, because Date.after(null) below throws
		// NullPointerException.
		Date eventTime = eventMapEntity.getTimestamp();
		Date currentTime =  Calendar.getInstance().getTime();
		
		boolean alreadyProcessed = eventMapEntity.isProcessStatus();
		// Only events stamped before now are filtered; an event stamped now or in the future skips
		// both checks and is queued.
		if(currentTime.after(eventTime)) {
			// 14400 seconds is 4 hours. An unprocessed event with no process time that is 5 hours
			// old gives 18000 > 14400 and is dropped; at 3 hours old it gives 10800 and passes. An
			// event already flagged processed skips this age check.
			if((currentTime.getTime() - eventTime.getTime())/1000 > 14400 && !alreadyProcessed  && eventMapEntity.getProcessTime() == null ) {
				LogFile.writeLog("Event timestamp "+eventTime+" is more than 4 hours before current timestamp "+currentTime+". Not considering for automatic collection.");
				return;
			}
			else if(!alreadyProcessed  && eventMapEntity.getProcessTime() != null) {
				LogFile.writeLog("Event timestamp "+eventTime+" is already processed. Not considering for automatic collection.");
				LogFile.writeLog("ProcessTime: "+eventMapEntity.getProcessTime());
				return;
			}
		}
		// The first accepted event creates the queue and starts a handler thread to consume it, so
		// the handler exists before anything is added.
		if (criticalEvents == null) {
			LogFile.writeLog("Adding first critical event to criticalEvents and starting TrimzipHandlerThread for event at :" + eventMapEntity.getTimestamp());
			criticalEvents =  new PriorityBlockingQueue<EventMapEntity>();
			TrimZipHandler trimZipHandler = new TrimZipHandler();
			setTrimzipHandlerThread(trimZipHandler);
			trimZipHandler.start();
		}
		// Starts a replacement handler when the stored reference was later cleared, for example by
		// setTrimzipHandlerThread(null). Right after the block above the reference is non-null, so
		// this does not start a second thread.
		if (Global.getTrimzipHandlerThread() == null) {
			Output.printTrace("Got a critical event...so starting a new TrimzipHandlerThread " , 3);
			TrimZipHandler trimZipHandler = new TrimZipHandler();
			Global.setTrimzipHandlerThread(trimZipHandler);
			trimZipHandler.start();
		}

		// Marks the event processed only after queuing it, so a later call with the same entity
		// takes the already-processed path; store() is then called on the updated entity.
		criticalEvents.add(eventMapEntity);
		eventMapEntity.setProcessStatus(true);
		eventMapEntity.store();
	}

	public static void setSaveRestartPoint(Boolean restartStatus) {
		Global.saveRestartPoint = restartStatus;
	}

	public static Boolean getSaveRestartPoint() {
		return Global.saveRestartPoint;
	}
	
	/**
	 * addToCriticalEvents checks this reference for null to decide whether to start a new handler.
	 */
	public static void setTrimzipHandlerThread(TrimZipHandler trimzipHandlerThread) {
		Global.trimzipHandlerThread = trimzipHandlerThread;
	}
	
	public static TrimZipHandler getTrimzipHandlerThread() {
		return trimzipHandlerThread;
	}

	/**
	 * Stores the value as given; nothing here checks its range.
	 */
	public static void setMinTimeForAutoDiagCollection(long configuredTimePeriod) {
		Global.minTimeForAutoDiagCollection = configuredTimePeriod;	
	}
	
	public static long getMinTimeForAutoDiagCollection() {
		return minTimeForAutoDiagCollection;
	}
	
	public static void setSocketPort(int port) {
		Global.port = port;
	}
	
	public static int getSocketPort() {
		return port;
	}

	public static void setRtScanOn(boolean rtScanOn) {
		Global.rtScanOn = rtScanOn;
	}
	
	public static boolean isRtScanOn() {
		return rtScanOn;
	}

	public static void setOdScanOn(boolean odScanOn) {
		Global.odScanOn = odScanOn;
	}
	
	public static boolean isOdScanOn() {
		return odScanOn;
	}
	
	public static void setTrimmingOn(boolean trim) {
		Global.trimmingOn = trim;
	}
	
	public static boolean isTrimmingOn() {
		return trimmingOn;
	}
	
	public static void setSecureAddOn(boolean secureAdd) {
		Global.secureAdd = secureAdd;
	}
	
	public static boolean isSecureAddOn() {
		return secureAdd;
	}

	/**
	 * Stores the reference, not a copy; the getter returns that same Vector.
	 */
	public static void setDatePatterns(Vector<DateFormatType> datePatternsVector) {
		datePatterns = datePatternsVector;
		
	}
	
	public static  Vector<DateFormatType> getDatePatterns() {
		return datePatterns;
		
	}
	
	public static void setPeriodicCheckerThread(PeriodicChecker checker) {
		Global.periodicCheckerThread = checker;
	}
	
	public static PeriodicChecker  getPeriodicCheckerThread() {
		return Global.periodicCheckerThread ;
	}

	public static void setPortMapping(Map<String, Integer> portMapping) {
		Global.portMapping =  portMapping;
	}
	
	public static Map<String, Integer> getPortMapping() {
		return Global.portMapping;
	}
	public static void setRepositoryCheckerThread(RepositoryChecker checker) {
		Global.repositoryCheckerThread = checker;
	}
	
	public static RepositoryChecker  getRepositoryCheckerThread() {
		return Global.repositoryCheckerThread ;
	}
	
	public static void setAddNodesThread(AddNodesThread thread) {
		Global.addNodesThread = thread;
	}
	
	public static AddNodesThread  getAddNodesThread() {
		return Global.addNodesThread ;
	}

	/**
	 * Stored and returned unchanged; it reads as 0 until set.
	 */
	public static void setTrimsize(long trimsize) {
		Global.trimsize = trimsize;	
		
	}
	
	public static long getTrimsize() {
		return trimsize;	
		
	}

	public static void setFileCountInventorySwitch(long fileCountInventorySwitch) {
		Global.fileCountInventorySwitch = fileCountInventorySwitch;	
		
	}
	
	public static long getFileCountInventorySwitch() {
		return Global.fileCountInventorySwitch;
		
	}

	/**
	 * Reads as 0 until a caller sets it.
	 */
	public static void setThreadPoolSizeForInventory(
			int threadPoolSizeForInventory) {
		Global.threadPoolSizeForInventory = threadPoolSizeForInventory;
	}

	public static int getThreadPoolSizeForInventory() {
		return threadPoolSizeForInventory;
	}
	
	public static void setSkipScanThreshold(long skipScanThreshold) {
		Global.skipScanThreshold = skipScanThreshold;
		
	}
	
	public static long getSkipScanThreshold() {
		return Global.skipScanThreshold;
		
	}

	/*
	 * Members below are read by the worker threads; Properties.getInstance(home) fills the
	 * switches from internal/config.properties, the schedule reader fills the dbUtl maps.
	 */
	public static Thread pollingThread;
	public static String myhostname;
	public static String master_node;
	public static int firstDiscovery = 0;
	public static int rediscoveryInterval = 60; // minutes, at least 2
	/**
	 * Holds the four-character text "null" rather than a null reference, so a check for null will
	 * not treat it as unset.
	 */
	public static String ossUrl = "null";
	public static String notificationAddress;

	/**
	 * diskUsageMonOn is public and read through isDiskUsageMonOn; the monitor reference and its
	 * running flag are private and set through the methods below.
	 */
	public static boolean diskUsageMonOn = false;
	private static DiskUsageMonitor diskUsageMonitor;
	private static boolean diskUsageMonRunning = false;
	/**
	 * Mirrors the disk-usage trio: a public switch, a private worker reference and a private
	 * running flag.
	 */
	public static boolean manageLogsAutoPurgeOn = false;
	private static ManageLogsAutoPurge manageLogsAutoPurge;
	private static boolean manageLogsAutoPurgeRunning = false;
	/** Age of diagnostic logs to purge: a number followed by d (days) or h (hours). */
	public static String manageLogsAutoPurgePolicyAge = "30d";
	/** Minutes between two automatic purges. */
	public static long manageLogsAutoPurgeInterval = 60;

	/**
	 * Thread references start null and are filled by the setTFADbUtl... setters.
	 */
	public static TFADbUtlThread tfaDbUtlThread;
	public static TFADbUtlScoreThread tfaDbUtlScoreThread;
	public static TFADbUtlPurgeThread tfaDbUtlPurgeThread;
	/**
	 * These strings start empty rather than null, so their getters return null only if a caller
	 * stores null.
	 */
	private static String tfaDbUtlThreadCat = "";
	private static String tfaDbUtlThreadCmd = "";
	private static String tfaDbUtlScoreThreadResType = "";
	private static String tfaDbUtlScoreThreadKeyName = "";
	private static String tfaDbUtlScoreThreadKeyValue = "";

	/**
	 * ConcurrentHashMap rejects null keys and values with NullPointerException, so absent entries
	 * must be left out instead of mapped to null.
	 */
	public static Map<String, TFADbUtlTimeList> dbUtlSchedList = new ConcurrentHashMap<String, TFADbUtlTimeList>();
	public static Map<String, List<String>> dbUtlProfilesList = new ConcurrentHashMap<String, List<String>>();
	public static Map<String, String> dbUtlProfMembersModeHash = new ConcurrentHashMap<String, String>();
	public static Map<String, String> dbUtlProfMembersLanguageHash = new ConcurrentHashMap<String, String>();
	/**
	 * A synchronized list locks each call, but iterating it still needs a synchronized block on
	 * the list itself.
	 */
	public static List<String> dbUtlResourcesList = Collections.synchronizedList(new ArrayList<String>());
	public static Map<String, TFADbUtlResourceList> dbUtlResTimeCatHash = new ConcurrentHashMap<String, TFADbUtlResourceList>();
	public static Map<String, String> dbUtlScoreHash = new ConcurrentHashMap<String, String>();
	public static Map<String, TFADbUtlIncidentTypeList> dbUtlIncidentTypeList = new ConcurrentHashMap<String, TFADbUtlIncidentTypeList>();
	public static List<String> tfaDbUtlDataTypesList = Collections.synchronizedList(new ArrayList<String>());
	public static String tfaDbUtlPurgeMode = "resource";
	/**
	 * 7 * 24 * 3600 gives 604800 seconds.
	 */
	public static int tfaDbUtlPurgeAge = 7 * 24 * 3600; // seconds
	/**
	 * Plain int counter starting at 0; nothing in this class changes it.
	 */
	public static int tfaDbUtlTelemetryFirstCall = 0;

	/**
	 * A ConcurrentHashMap, so it cannot hold null values, unlike the synchronized HashMap that
	 * follows.
	 */
	public static Map<String, String> notification_plugins = new ConcurrentHashMap<String, String>();
	/** A HashMap: plugin names are put with null values. */
	public static Map<String, TFAPluginNotification> notification_plugins_thread_hash = Collections.synchronizedMap(new HashMap<String, TFAPluginNotification>());

	/**
	 * A plain HashMap, not a concurrent or synchronized one, so shared use needs its own locking.
	 */
	public static Map<String, Set<SrdcEvent>> srdcBucket = new HashMap<String, Set<SrdcEvent>>();
	/**
	 * Concurrent maps keyed by string; blackout maps each key to a Date.
	 */
	public static Map<String, Date> blackout = new ConcurrentHashMap<String, Date>();
	/**
	 * Synchronized list of per-entry maps; iterating it needs a synchronized block on the list.
	 */
	public static List<Map<String, Object>> autoSrdcMetadata = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
	public static Map<String, String> userAddresses = new ConcurrentHashMap<String, String>();

	/**
	 * Only setter for firstDiscovery here; other code reads the public field directly.
	 */
	public static void setFirstDiscovery(int firstDiscovery) {
		Global.firstDiscovery = firstDiscovery;
	}

	public static boolean isDiskUsageMonOn() {
		return diskUsageMonOn;
	}

	public static void setDiskUsageMonitor(DiskUsageMonitor monitor) {
		Global.diskUsageMonitor = monitor;
	}

	public static DiskUsageMonitor getDiskUsageMonitor() {
		return diskUsageMonitor;
	}

	public static void setDiskUsageMonRunning(boolean running) {
		Global.diskUsageMonRunning = running;
	}

	public static boolean isManageLogsAutoPurgeOn() {
		return manageLogsAutoPurgeOn;
	}

	public static void setManageLogsAutoPurge(ManageLogsAutoPurge purge) {
		Global.manageLogsAutoPurge = purge;
	}

	public static ManageLogsAutoPurge getManageLogsAutoPurge() {
		return manageLogsAutoPurge;
	}

	public static void setManageLogsAutoPurgeRunning(boolean running) {
		Global.manageLogsAutoPurgeRunning = running;
	}

	/**
	 * Returns the raw policy string; nothing here parses or checks its format.
	 */
	public static String getManageLogsAutoPurgePolicyAge() {
		return manageLogsAutoPurgePolicyAge;
	}

	public static long getManageLogsAutoPurgeInterval() {
		return manageLogsAutoPurgeInterval;
	}

	/**
	 * Each of these three setters only stores the thread reference; none of them starts the
	 * thread.
	 */
	public static void setTFADbUtlThread(TFADbUtlThread thread) {
		Global.tfaDbUtlThread = thread;
	}

	public static void setTFADbUtlScoreThread(TFADbUtlScoreThread thread) {
		Global.tfaDbUtlScoreThread = thread;
	}

	public static void setTFADbUtlPurgeThread(TFADbUtlPurgeThread thread) {
		Global.tfaDbUtlPurgeThread = thread;
	}

	public static String getTfaDbUtlThreadCat() {
		return tfaDbUtlThreadCat;
	}

	public static void setTfaDbUtlThreadCat(String cat) {
		Global.tfaDbUtlThreadCat = cat;
	}

	public static String getTfaDbUtlThreadCmd() {
		return tfaDbUtlThreadCmd;
	}

	public static void setTfaDbUtlThreadCmd(String cmd) {
		Global.tfaDbUtlThreadCmd = cmd;
	}

	public static String getTfaDbUtlScoreThreadResType() {
		return tfaDbUtlScoreThreadResType;
	}

	public static void setTfaDbUtlScoreThreadResType(String resType) {
		Global.tfaDbUtlScoreThreadResType = resType;
	}

	public static String getTfaDbUtlScoreThreadKeyName() {
		return tfaDbUtlScoreThreadKeyName;
	}

	public static void setTfaDbUtlScoreThreadKeyName(String keyName) {
		Global.tfaDbUtlScoreThreadKeyName = keyName;
	}

	public static String getTfaDbUtlScoreThreadKeyValue() {
		return tfaDbUtlScoreThreadKeyValue;
	}

	public static void setTfaDbUtlScoreThreadKeyValue(String keyValue) {
		Global.tfaDbUtlScoreThreadKeyValue = keyValue;
	}

}
