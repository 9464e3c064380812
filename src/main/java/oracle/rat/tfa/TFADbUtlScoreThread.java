/*
 * Runs a background checker that scores how available monitored server resources are, judged by
 * how recent their latest samples in the index are. It first polls the action list until the
 * readtfactldbutlschedule action completes, and quits if that action failed. It then pauses once,
 * indexes a scorethread_ping document and enters a ticker loop. Each tick walks
 * Global.dbUtlResourcesList, compares each registered resource's newest sample against a threshold
 * taken from its schedule's last run, and marks stale or offline entries unavailable, deducting
 * scores along a tier chain. stopThread() wakes any wait and ends the loop, after which the ping
 * document is deleted.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Every timed wait below is taken on this instance's monitor, so the notifyAll in stopThread()
 * cuts any of them short.
 */
public class TFADbUtlScoreThread extends Thread {
	/**
	 * Set from another thread by stopThread() or from inside run() on errors; each loop checks it
	 * before going on.
	 */
	private boolean stopThread = false;
	/**
	 * While set, the resource named by Global's score-thread resource type, keyname and keyvalue
	 * is marked unavailable on the next tick whatever its sample age.
	 */
	private boolean sampleNow = false;
	/**
	 * Reset to the current time at the start of every tick of the main loop.
	 */
	private Date lastRun = null;
	/**
	 * Seconds between polls of the action list during startup; 30 gives a wait of 30000 ms.
	 */
	private int freq = 30;
	public void run() {
		Thread.currentThread().setName("TFADbUtlScoreThread");
		// One-off pause, in milliseconds, between the schedule action completing and the first
		// tick.
		long tfaDBASleep = 30000;
		// 300000 ms, so ticks start about five minutes apart plus the time a tick takes.
		long tickerSleepInterval = 300000;
		int tfaDBASchedExists = 0;
		int initQuery = 1;
		Date scheduleLastRun = null;
		String targetCurrScore = "";
		Host h = new Host();
		String currHostname = h.getHostname().trim();
		// Produces 17-digit timestamps (year down to milliseconds), the form stored in and parsed
		// from index timestamp fields.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		// Taken once, so the ping document deleted at shutdown carries the same timestamp as the
		// one indexed at startup.
		String ctimeReadCatUtilStr = sdf.format(new Date());
		LogFile.writeLog("TFADbUtlScoreThread : initial setup ...");
		// Without a valid environment no waiting or indexing is attempted at all.
		if (DbManager.getInstance().isEnvironmentValid()==false) {
			LogFile.writeLog("TFADbUtlScoreThread : BDB Environment is invalid, exiting thread ...");
			return;
		}
		while (tfaDBASchedExists == 0 && !stopThread) {
			List completed = Action.getAction("readtfactldbutlschedule","COMPLETE", false );
			List failed = Action.getAction("readtfactldbutlschedule", "FAILED-Error when reading catalog", false );
			Output.printTrace("TFADbUtlScoreThread : Actions completed " + completed.size(), 3);
			Output.printTrace("TFADbUtlThread : Actions failed " + failed.size(), 3);
			// A completed action wins even if a failed one is also listed.
			if (completed.size() >= 1) {
				tfaDBASchedExists = 1;
				Output.printTrace("TFADbUtlScoreThread : Action readtfactldbutlschedule completed.", 3);
				break;
			} 
			else if (failed.size() >= 1) {
				LogFile.writeLog("TFADbUtlScoreThread : Error when reading isa catalogs, exiting thread ...");
				return; 
			} 
			// sleep for a while 
			try {
				// An interrupt sets stopThread, so the loop ends and run() returns at the next
				// check.
				synchronized(this) { this.wait(this.freq * 1000); }
			} catch (InterruptedException ex) {
				Output.printTrace("Caught Interrupt Signal in TFADbUtlScoreThread",3);
				stopThread=true;
			}
		}
		if (stopThread) return;
		LogFile.writeLog("TFADbUtlScoreThread : Action readtfactldbutlschedule completed.");
		LogFile.writeLog("TFADbUtlScoreThread : Sleeping for 60 seconds before starting TFA DBA Utilities Score Checker.");
		Output.printTrace("TFADbUtlScoreThread sleep begin",3);
		// sleep for a while 
		try {
			synchronized(this) { this.wait(tfaDBASleep); }
		} catch (InterruptedException ex) {
			Output.printTrace("Caught Interrupt Signal in TFADbUtlScoreThread",3);
			stopThread=true;
		} catch (Exception e) {
			if (e.getMessage() != null) {
				Output.print("Exception in TFADbUtlScoreThread" + e.getMessage());
				e.printStackTrace();
			}
			stopThread=true;
		}
		Output.printTrace("TFADbUtlScoreThread sleep end",3);
		
		if (stopThread) return;
		
		// The shared indexer is created lazily and its writer reopened if closed, because the ping
		// document is indexed next.
		if (IndexGlobals.dataIndexer == null) {
			IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome,
					Properties.outputDir + File.separator + "index");
		}
		if (IndexGlobals.dataIndexer.getIndexWriter() != null) {
			if (!IndexGlobals.dataIndexer.getIndexWriter().isOpen()) {
				IndexGlobals.dataIndexer.setIndexWriter();
			}
		}
		// If indexing the ping fails, stopThread skips the main loop but the cleanup at the end
		// still runs.
		try {
			HashMap instData = new HashMap();
			instData.put("data_type", "scorethread_ping");
			instData.put("hostname", currHostname);
			instData.put("timestamp", ctimeReadCatUtilStr);
			TFADbUtlHelper.indexFields(instData);
		} catch (Exception e) {
			LogFile.writeLog("TFADbUtlScoreThread exception raised "+ e.getMessage()+" when inserting scorethread_ping record");
			stopThread=true;
		}
		while (!stopThread) {
			try {
				lastRun = new Date();
				Output.printTrace("TFADbUtlScoreThread Ticker begin",3);
				int seconds;
				String resType = "";
				String ctimeScoreThreadStr = "";
				String pType = ""; String categoryId=""; String commandId="";
				Calendar c = Calendar.getInstance();
				Calendar cal = Calendar.getInstance();
				// One timestamp for the whole tick, reused for unavailable records and score
				// updates.
				ctimeScoreThreadStr = sdf.format(c.getTime());
				TFADbUtlResourceList res;
				Date currTime, refDate, resourceDate, availableThreshold;
				for (String resource : Global.dbUtlResourcesList) {
					Output.printTrace("TFADbUtlScoreThread : resource "+resource,3);
					res = Global.dbUtlResTimeCatHash.get(resource);
					pType = res.getPType();
					categoryId = res.getCategoryId();
					commandId = res.getCommandId();
					// The interval is negated and scaled so it can be added as a backward offset:
					// 600 becomes -660 (the cast truncates toward zero).
					seconds = (Integer) res.getSeconds();
					seconds = (int) (seconds * -1.1);
					// Checked per resource, so an environment that becomes invalid mid-tick ends
					// the thread at once.
					if (DbManager.getInstance().isEnvironmentValid() == false) {
						LogFile.writeLog("TFADbUtlThread : BDB Environment is invalid, exiting thread ...");
						return;
					}
					TFADbUtlSchedule tfaDBASched = TFADbUtlScheduleManager.getSchedule(pType, categoryId, commandId);
					scheduleLastRun = null;
					if (tfaDBASched != null) scheduleLastRun = tfaDBASched.getLastRun();
					c.setTime(new Date());
					// Schedules with no last run, or one older than six months, are treated as not
					// initialized and the resource is skipped for this tick.
					c.add(Calendar.MONTH, -6);
					refDate = c.getTime();
					if (scheduleLastRun != null && scheduleLastRun.compareTo(refDate) >= 0) {
						Output.printTrace("TFADbUtlScoreThread :timeCategory for  resource " + resource + " : " + seconds, 3);
						Output.printTrace("TFADbUtlScoreThread : pType categoryId commandId " + pType + " " + categoryId + " " + commandId, 3);
						Output.printTrace("TFADbUtlScoreThread :scheduleLastRun " + scheduleLastRun, 3);
					} else  {
						Output.printTrace("TFADbUtlScoreThread : scheduleLastRun init in progress. refDate: " + refDate + ", scheduleLastRun :" + scheduleLastRun, 3);
						continue;		// schedule not yet initialized
					}	
					// A resource name outside these five leaves resType as set by the previous
					// resource.
					if (resource.equalsIgnoreCase("server_disk")) resType = "server_disk";
					else if (resource.equalsIgnoreCase("server_network")) resType = "server_network";
					else if (resource.equalsIgnoreCase("db_instance")) resType = "db_instance";
					else if (resource.equalsIgnoreCase("asm_instance")) resType = "asm_instance";
					else if (resource.equalsIgnoreCase("mgmtdb_instance")) resType = "mgmtdb_instance";
					HashMap reqMap = new HashMap();
					reqMap.put("data_type", "server_resource");
					reqMap.put("resource_data_type", resType);
					reqMap.put("hostname", "");
					reqMap.put("keyname", "");
					reqMap.put("keyvalue", "");
					reqMap.put("status", "enabled");
					if (isSampleNow() ) Output.printTrace("TFADbUtlScoreThread sampleNow mode enabled.", 3);
					try {
						// Each returned entry describes one enabled registered resource by type,
						// hostname and a single keyname/keyvalue pair.
						List rec = TFADbUtlHelper.getIndexEntry(reqMap, false, 1000 );
						HashMap keyMap = new HashMap();
						for(Object keys: rec) {
							// keyMap is reused, so it is cleared to keep one entry's key pair from
							// leaking into the next lookup.
							keyMap.clear();
							keyMap.put("data_type", ((HashMap)keys).get("resource_data_type"));
							keyMap.put("hostname", ((HashMap)keys).get("hostname"));
							keyMap.put(((HashMap)keys).get("keyname"), ((HashMap)keys).get("keyvalue"));
							keyMap.put("timestamp", "");
							if (resType.equalsIgnoreCase("db_instance") || resType.equalsIgnoreCase("asm_instance") ||
											resType.equalsIgnoreCase("mgmtdb_instance")) 
								keyMap.put("target", "");
							// Only the first element of the result is read, as the latest sample.
							List latestSamples = TFADbUtlHelper.getIndexEntry(keyMap, true, 1);
							Output.printTrace("TFADbUtlScoreThread checking availability for : " +  ((HashMap)keys).get("resource_data_type") + " " + ((HashMap)keys).get("keyname") + " " + ((HashMap)keys).get("keyvalue") , 3);
							// An entry with no samples is neither counted available nor marked
							// unavailable.
							if (latestSamples == null || latestSamples.isEmpty()) continue;
							boolean makeResUn=false;
							boolean dbOffline=false;
							HashMap latestSample = (HashMap) latestSamples.get(0);
							SimpleDateFormat sdfZ = new SimpleDateFormat("yyyyMMddHHmmssSSS");
							currTime = null;
							resourceDate = null;
							Calendar calRes = Calendar.getInstance();
							calRes.setTime(new Date());
							// currTime lies 1.1 intervals before now; it is only a fallback date
							// and a logged value.
							calRes.add(Calendar.SECOND,seconds);
							currTime = calRes.getTime();
							if (resType.equalsIgnoreCase("db_instance") || resType.equalsIgnoreCase("asm_instance") ||
											resType.equalsIgnoreCase("mgmtdb_instance")) 
								if ( ( (String) latestSample.get("target")).equalsIgnoreCase("offline") ) dbOffline=true;
							try { 
								resourceDate = sdfZ.parse((String) latestSample.get("timestamp")); 
							} catch (ParseException e) {
								Output.printTrace("TFADbUtlScoreThread could not parsed timestamp field for resource : " +  e.getMessage() , 3);
								// An unparsable timestamp is treated as currTime, which is then
								// compared with the threshold like any other date.
								resourceDate = currTime;
							}
							Output.printTrace("TFADbUtlScoreThread comparing timestamps, resourceDate:" + resourceDate+", currTime:"+sdfZ.format(currTime), 3);
							String compareResult = String.valueOf(resourceDate.compareTo(currTime));
							Output.printTrace("TFADbUtlScoreThread compare result : " + compareResult , 3);
							if ( isSampleNow() ) {
								String keynameUn = (String) ((HashMap)keys).get("keyname");
								String keyvalueUn = (String) ((HashMap)keys).get("keyvalue");
								Output.printTrace("TFADbUtlScoreThread makeResUn resource: " + resource + ",cmp resource " + Global.getTfaDbUtlScoreThreadResType() , 3);
								Output.printTrace("TFADbUtlScoreThread makeResUn keyname: " + keynameUn + ", cmp keyname " + Global.getTfaDbUtlScoreThreadKeyName() , 3);
								Output.printTrace("TFADbUtlScoreThread makeResUn keyvalue: " + keyvalueUn + ", cmp keyvalue " + Global.getTfaDbUtlScoreThreadKeyValue() , 3);
								// All three must match case-insensitively; otherwise makeResUn
								// stays false and sampleNow has no effect on this entry.
								if (resource.equalsIgnoreCase(Global.getTfaDbUtlScoreThreadResType()) && 
									keynameUn.equalsIgnoreCase(Global.getTfaDbUtlScoreThreadKeyName()) &&
									        keyvalueUn.equalsIgnoreCase(Global.getTfaDbUtlScoreThreadKeyValue())) {
									makeResUn = true;
								}
								Output.printTrace("TFADbUtlScoreThread makeResUn : " + makeResUn, 3);
							}
							// With seconds = -660 the offset is -330, so a sample stamped 330
							// seconds or less before the schedule's last run, or later, counts as
							// available.
							cal.setTime(scheduleLastRun);
							cal.add(Calendar.SECOND, (int)(seconds *0.5));
							availableThreshold = cal.getTime();
							if (!dbOffline && availableThreshold.compareTo(resourceDate) <= 0 && !makeResUn) {
								// resource is available
								Output.printTrace("TFADbUtlScoreThread resource available ", 3);
								continue;
							}
							// mark resource as unavailable
							int maxCounter = 0;
							Output.printTrace("TFADbUtlScoreThread resource unavailable : " +  ((HashMap)keys).get("resource_data_type") + " " + ((HashMap)keys).get("keyname") + " " + ((HashMap)keys).get("keyvalue") , 3);
							// The map is changed in place: the entry is re-indexed without a
							// timestamp as unavailable, then indexed again as a
							// server_unavailable_resource record stamped with the tick time.
							TFADbUtlHelper.deleteDocument((HashMap)keys);
							((HashMap)keys).remove("timestamp");
							((HashMap)keys).put("status", "unavailable");
							TFADbUtlHelper.indexFields((HashMap)keys);
							Output.printTrace("TFADbUtlScoreThread marked resource as unavailable : " +  ((HashMap)keys).get("resource_data_type") + " " + ((HashMap)keys).get("keyname") + " " + ((HashMap)keys).get("keyvalue") , 3);
							((HashMap)keys).put("data_type", "server_unavailable_resource");
							((HashMap)keys).put("timestamp", ctimeScoreThreadStr);
							TFADbUtlHelper.indexFields((HashMap)keys);
							Output.printTrace("TFADbUtlScoreThread created unavailable resource record : " +  ((HashMap)keys).get("resource_data_type") + " " + ((HashMap)keys).get("keyname") + " " + ((HashMap)keys).get("keyvalue") , 3);
							// deduct score
							String sourceName = "unavailable";
							int score = 0;
							String tmpHostname = (String) ((HashMap)keys).get("hostname");
							String tmpRDTKey = (String) ((HashMap)keys).get("resource_data_type");
							// Deduction by type: disk 10, network 20, database or management
							// instance 50, ASM instance 70; any other type passes 0.
							if (tmpRDTKey.equalsIgnoreCase("server_disk")) score = 10;
							else if (tmpRDTKey.equalsIgnoreCase("server_network")) score = 20;
							else if ((tmpRDTKey.equalsIgnoreCase("db_instance")) || (tmpRDTKey.equalsIgnoreCase("mgmtdb_instance")))
								score = 50;
							else if (tmpRDTKey.equalsIgnoreCase("asm_instance")) score = 70;
							// The same value is written at each tier, following dbUtlScoreHash
							// from this type's key until the chain yields done.
							targetCurrScore = tmpRDTKey+"_currscore";
							while (!targetCurrScore.equalsIgnoreCase("done")) {
								TFADbUtlHelper.updateCurrScore(tmpHostname, sourceName, score, targetCurrScore, "");
								// get next in tier 
								targetCurrScore = Global.dbUtlScoreHash.get(targetCurrScore);
							}
						}
						// sampleNow is one-shot: after this resource's entries it is cleared along
						// with the Global match fields.
						if (isSampleNow() ) {
							Global.tfaDbUtlScoreThread.cancelSampleNow();
							Global.setTfaDbUtlScoreThreadResType("");
							Global.setTfaDbUtlScoreThreadKeyName("");
							Global.setTfaDbUtlScoreThreadKeyValue("");
							Output.printTrace("TFADbUtlScoreThread, stopThread:" + stopThread, 3);
							Output.printTrace("TFADbUtlScoreThread, sampleNow:" + isSampleNow(), 3);
							Output.printTrace("TFADbUtlScoreThread, restype: " + Global.getTfaDbUtlScoreThreadResType(), 3);
							Output.printTrace("TFADbUtlScoreThread, keyname: " + Global.getTfaDbUtlScoreThreadKeyName(), 3);
							Output.printTrace("TFADbUtlScoreThread, keyvalue: " + Global.getTfaDbUtlScoreThreadKeyValue(), 3);
						}
					} catch (Exception e) {
						Output.printTrace("TFADbUtlScoreThread exception in main Thread " + e.getMessage(),3);
						StringWriter sw = new StringWriter();
						e.printStackTrace(new PrintWriter(sw));
						String exceptionAsString = sw.toString();
						Output.printTrace("TFADbUtlScoreThread stacktrace " + exceptionAsString, 3);
						// The remaining resources are still processed; the ticker wait is then
						// skipped and the outer loop ends.
						stopThread=true;
					}
				
					// After each resource that passed the schedule check, the host's chain is
					// updated with score 0 from the score thread and the tick time, even after a
					// caught exception.
					int score = 0;
					String sourceName = "scorethread";
					targetCurrScore = resType+"_currscore";
					while (!targetCurrScore.equalsIgnoreCase("done")) {
						Output.printTrace( "TFADbUtlScoreThread : Action targetCurrScore " + targetCurrScore +  " indexTime "+ ctimeScoreThreadStr , 3);
						TFADbUtlHelper.updateCurrScore(currHostname, sourceName, score, targetCurrScore, ctimeScoreThreadStr);
						// get next in tier
						targetCurrScore = Global.dbUtlScoreHash.get(targetCurrScore);
						Output.printTrace( "TFADbUtlScoreThread : Action new targetCurrScore " + targetCurrScore , 3);
					}
				}
				// sleep for a 5min in interval
				synchronized(this) { if (!stopThread) this.wait(tickerSleepInterval); }
				Output.printTrace("TFADbUtlScoreThread Ticker end",3);
			} catch (InterruptedException ex) {
				Output.printTrace("Caught Interrupt Signal in TFADbUtlScoreThread",3);
				Output.printTrace("TFADbUtlScoreThread InterruptedException, stopThread:" + stopThread, 3);
				Output.printTrace("TFADbUtlScoreThread InterruptedException, sampleNow:" + isSampleNow(), 3);
				Output.printTrace("TFADbUtlScoreThread InterruptedException, restype: " + Global.getTfaDbUtlScoreThreadResType(), 3);
				Output.printTrace("TFADbUtlScoreThread InterruptedException, keyname: " + Global.getTfaDbUtlScoreThreadKeyName(), 3);
				Output.printTrace("TFADbUtlScoreThread InterruptedException, keyvalue: " + Global.getTfaDbUtlScoreThreadKeyValue(), 3);

				// An interrupt during the ticker wait or a tick ends the main loop and leads
				// straight to cleanup.
				stopThread=true;
			}  catch (Exception e) {
				if (e.getMessage() != null) {
					Output.print("Exception in TFADbUtlScoreThread : " + e.getMessage());
					e.printStackTrace();
				}
				stopThread=true;
			}
		}
		
		// Repeats the writer check because the writer may have been closed while the thread ran.
		if (IndexGlobals.dataIndexer == null) {
			IndexGlobals.dataIndexer = new TFAIndexer(Properties.tfaHome,
					Properties.outputDir + File.separator + "index");
		}
		if (IndexGlobals.dataIndexer.getIndexWriter() != null) {
			if (!IndexGlobals.dataIndexer.getIndexWriter().isOpen()) {
				IndexGlobals.dataIndexer.setIndexWriter();
			}
		}
		try {
			HashMap instData = new HashMap();
			instData.put("data_type", "scorethread_ping");
			instData.put("hostname", currHostname);
			instData.put("timestamp", ctimeReadCatUtilStr);
			// Built from the same fields as the startup ping, so this removes that document.
			TFADbUtlHelper.deleteDocument(instData);
		} catch (Exception e) {
			LogFile.writeLog("TFADbUtlScoreThread exception raised "+ e.getMessage()+" when deleting scorethread_ping record");
			stopThread=true;
		}
	}

	/**
	 * Only sets the flag; no wait is notified, so the request takes effect on the next tick.
	 */
	public void sampleNow() {
		this.sampleNow = true;
	}

	public void cancelSampleNow() {
		this.sampleNow = false;
	}

	public boolean isSampleNow() {
		return this.sampleNow;
	}
	/**
	 * Synchronized because notifyAll needs this monitor; it wakes whichever of the three waits is
	 * pending.
	 */
	public synchronized void stopThread() {
		this.stopThread = true;
		this.notifyAll();
	}

	/******** Accessors *********/
	public void setFreq(int freq) {
		this.freq = freq;
	}
	public int getFreq() {
		return this.freq;
	}
	public void setLastRun(Date lastRun) {
		this.lastRun = lastRun;
	}
	public Date getLastRun() {
		return this.lastRun;
	}

	/**
	 * Starts the checker on its own thread; run() returns at once if the environment is invalid.
	 */
	public static void main(String[] args) {
		new TFADbUtlScoreThread().start();
	}
}
