/*
 * Runs as a one-shot background thread that waits for critical events to gather and pulls more of
 * them from the shared Global.criticalEvents queue into one list. It then sorts that list. Events
 * whose name has an auto SRDC mapping are grouped per instance in Global.srdcBucket and become
 * tfactl diagcollect SRDC commands. Other events become solitary or composite groups by time gaps,
 * and each group is stored as a startdiagcollection Action. Blackout entries in Global.blackout
 * suppress events until they expire. The isNotify and isClusterwide fields are only ever set to
 * true, so once set they also affect every later collection fired by the same instance.
 */
package oracle.rat.tfa;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.autosrdcs.SrdcCollection;
import oracle.rat.tfa.autosrdcs.SrdcEvent;
import oracle.rat.tfa.autosrdcs.SrdcMergeManager;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.singletons.AutoSRDCMappings;
import oracle.rat.tfa.type.AutoSRDCType;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Notification;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.xml.SrdcXMLReader;

/**
 * One instance handles one batch: run waits, gathers events, processes them and finally clears the
 * handler reference kept in Global.
 */
public class TrimZipHandler extends Thread {

	/**
	 * Seconds; overwritten at the start of run, used as the first sleep and as the largest gap in
	 * processEvents that still merges an event into the previous group.
	 */
	private long zip_min_wait_time = 300; // default 5 minutes in seconds
	/**
	 * Seconds between checks for further events; raised to 300 in run when the first event is 30
	 * minutes old or more, and reused in processEvents as the width of the window that opens after
	 * the minimum wait.
	 */
	private long zip_event_check_time = 30; // default 30 seconds in seconds
	/**
	 * Seconds; caps the span from the first event to the next queued one in run, and how far an
	 * event may lie from the last group time in processEvents.
	 */
	private long zip_max_wait_time = 600; // default 10 minutes in seconds

	/**
	 * Set when any processed event asks for notification; nothing in this class resets it.
	 */
	private boolean isNotify = false;
	/**
	 * Set when any processed event asks for a cluster-wide collection; it switches fireTrimZips to
	 * all nodes and to the overlap check against running collections.
	 */
	private boolean isClusterwide = false;

	public void run() {
		try {
			// Value is in seconds: it is divided by 60 for the log message and multiplied by 1000
			// for the sleep.
			zip_min_wait_time = Global.getMinTimeForAutoDiagCollection();
			LogFile.writeLog("Sleeping for " + (zip_min_wait_time / 60) + " minutes to collect events");
			Thread.sleep(zip_min_wait_time * 1000);
			boolean keepWaiting = true;
			// The list must hold at least one event, since get(0) below throws otherwise; the same
			// list keeps growing with events polled later.
			List<EventMapEntity> compositeEvents = Global.getCriticalEvents();
			Output.printTrace("Getting all critical events now : " + compositeEvents.size(), 3);
			EventMapEntity firstEvent = compositeEvents.get(0);
			Output.printTrace("First event at : " + firstEvent.getTimestamp(), 3);
			boolean firstEventTooOld = false;
			// 30 * 60 * 1000 = 1,800,000 ms, so an event logged 31 minutes ago takes the old-event
			// path with a 300 s check interval.
			if ((Calendar.getInstance().getTimeInMillis()) - (firstEvent.getTimestamp().getTime()) >= 30 * 60 * 1000) {
				zip_event_check_time = 300;
				firstEventTooOld = true;
			}
			Output.printTrace("Sleeping for " + zip_event_check_time + " seconds to check for more events",
					3);
			Thread.sleep(zip_event_check_time * 1000);
			// Global.criticalEvents is used as a queue (peek and poll), holding events that
			// arrived after the list above was taken.
			if (Global.criticalEvents.size() > 0) {
				if (firstEventTooOld) {
					// Old-event path: keeps polling one event per check interval until the newest
					// collected event is less than 30 minutes old or the queue is empty; no time
					// cap applies here.
					while (keepWaiting) {
						Date time1 = compositeEvents.get(compositeEvents.size() - 1).getTimestamp();
						if ((Calendar.getInstance().getTimeInMillis()) - time1.getTime() < 30 * 60 * 1000) {
							keepWaiting = false;
						} else if (Global.criticalEvents.size() > 0) {
							EventMapEntity nextCriticalEvent = Global.criticalEvents.poll();
							Output.printTrace("Adding this critical event : " + nextCriticalEvent.getTimestamp(),
									3);
							compositeEvents.add(nextCriticalEvent);
							Output.printTrace("Sleeping for " + zip_event_check_time + " seconds to check for more events",
									3);
							Thread.sleep(zip_event_check_time * 1000);
						} else {
							keepWaiting = false;
						}
					}
				} else {
					// Recent-event path: diff is the span in ms from the first collected event to
					// the head of the queue.
					long diff = (Global.criticalEvents.peek().getTimestamp().getTime())
							- (firstEvent.getTimestamp().getTime());
					Output.printTrace("initial diff in minutes : " + diff / 60000, 3);
					// With the default 600 s cap the loop runs only while that span is at most
					// 600,000 ms.
					while (keepWaiting && diff <= (zip_max_wait_time * 1000)) {
						Output.printTrace("diff in minutes: " + diff / 60000, 3);
						Date time1 = compositeEvents.get(compositeEvents.size() - 1).getTimestamp();
						if (Global.criticalEvents.size() > 0) {
							// Gap in seconds between the newest collected event and the queue
							// head; for example 10:00:00 and 10:00:25 give 25 and the head is
							// taken, while 10:00:45 gives 45 and the loop stops.
							long timeBetweenEvents = ((Global.criticalEvents.peek().getTimestamp().getTime()) - time1
									.getTime()) / 1000;
							// This 30 second limit is fixed and does not follow
							// zip_event_check_time.
							if (timeBetweenEvents <= 30) {
								EventMapEntity nextCriticalEvent = Global.criticalEvents.poll();
								Output.printTrace("Adding this critical event : " + nextCriticalEvent.getTimestamp(),
										3);
								compositeEvents.add(nextCriticalEvent);
								Output.printTrace("Sleeping for " + zip_event_check_time + " seconds to check for more events",
										3);
								Thread.sleep(zip_event_check_time * 1000);
							} else {
								keepWaiting = false;
							}
						} else {
							keepWaiting = false;
						}
						// the queue may have been emptied by the poll above
						if (Global.criticalEvents.size() > 0) {
							// When the poll emptied the queue, diff keeps its old value and the
							// next pass ends the loop through the empty-queue branch.
							diff = (Global.criticalEvents.peek().getTimestamp().getTime())
									- (firstEvent.getTimestamp().getTime());
						}
					}
				}
			}
			Output.printTrace("Out of while loop, now we can process events", 3);
			processEvents(compositeEvents);
			LogFile.writeLog("Done processing events");
			// Reached only on normal completion.
			Global.setTrimzipHandlerThread(null);
		} catch (InterruptedException e) {
			// An interrupt during any sleep ends the thread here without processing the gathered
			// events.
			e.printStackTrace();
		}
	}

	/**
	 * Processes all events in the given list. Makes composite events out of events within zip_min_wait_time of each other and makes solitary events if further apart.
	 * Events with an auto SRDC mapping are grouped per instance. Fires the SRDC collections and the trimzips.
	 * 
	 * @param events
	 *          criticalEventList
	 */
	private void processEvents(List<EventMapEntity> events) {
		// Grouping state: true means the next event is compared with the last group time using
		// zip_min_wait_time; false means a short trailing window after that wait is checked
		// instead.
		boolean toCreateComposite = true;
		// Time of the newest event that started or extended a group; SRDC-mapped events also set
		// it, so they shift the gaps seen by later events.
		Date lastEventTimeInProcLst = null;
		// Each element is either one EventMapEntity (solitary) or a List of them (composite);
		// stays null while no unmapped event has been seen.
		LinkedList<Object> processedEvents = null;

		// 2. handle events for auto SRDCs
		HashMap<String, AutoSRDCType> autoSrds = AutoSRDCMappings.getInstance().getAutoSrdcs();
		// Rebuilt on every call: maps an instance name to the set of SRDC events found for it.
		Global.srdcBucket = new HashMap<String, Set<SrdcEvent>>();

		for (int i = 0; i < events.size(); i++) {
			LogFile.writeLog("Processing event " + events.get(i).getStr() + " at .... " + events.get(i).getTimestamp());
			EventMapEntity event = events.get(i);
			if (event == null) {
				continue;
			}

			// Only one key is checked per event, in this order: the global "blackout", then
			// "blackout." plus the component, then "blackout." plus the database.
			if (Global.blackout.size() > 0) { // if any blackouts exist
				String fileName = event.getFileName();
				FileEntityDA da1 = new FileEntityDA();
				FileEntity fe = da1.pIdx.get(fileName);
				String db = fe.getDatabase();
				String comp = fe.getComponent();
				boolean valid = false;
				String mapKey = null;
				Date blackoutTime = null;
				// Only traces the blackouts; it does not choose the key.
				for (Map.Entry<String, Date> entry : Global.blackout.entrySet()) {
					String key = entry.getKey();
					Date value = entry.getValue();
					Output.printTrace("Currently set blackout - " + key + ":" + value, 3);
				}
				if (Global.blackout.containsKey("blackout")) {
					mapKey = "blackout";
				} else if (Global.blackout.containsKey("blackout." + comp)) {
					mapKey = "blackout." + comp;
				} else if (Global.blackout.containsKey("blackout." + db)) {
					mapKey = "blackout." + db;
				}
				if (null != mapKey) {
					Date eventTime = event.getTimestamp();
					blackoutTime = Global.blackout.get(mapKey);
					Output.printTrace("Validating expiry for " + mapKey, 3);
					Output.printTrace("EventTime & BlackoutTime - " + eventTime + " & " + blackoutTime, 3);

					// If current event is after blackout time, remove from blackout list
					if (eventTime.after(blackoutTime)) {
						Output.printTrace("Blackout time is expired for " + mapKey, 3);
						// Removing the expired key means later events are no longer matched
						// against it.
						Global.blackout.remove(mapKey);
					} else {
						// Current event is before blackout time; blackout still active
						event.setProcessTime(new Date());
						// An event inside an active blackout is marked processed and stored, so it
						// is dropped without any collection.
						event.setProcessStatus(false);
						event.store();
						continue;
					}
				}
			}

			Date eventTime = event.getTimestamp();
			// Events with an auto SRDC mapping skip time grouping entirely and are bucketed by the
			// instance of the file they were found in.
			if (autoSrds.containsKey(event.getEventName())) {
				FileEntityDA da = new FileEntityDA();
				FileEntity fe1 = da.pIdx.get(event.getFileName());

				Output.printTrace("Trying to add " + event.getEventName() + " with db " + fe1.getInstance(), 3);
				// if we have a set of srdcs based on db
				if (Global.srdcBucket.containsKey(fe1.getInstance())) {
					// then get the set and add to it
					Set<SrdcEvent> tmpSrdcsSet = Global.srdcBucket.get(fe1.getInstance());
					// add returns false when the set already holds an equal SrdcEvent; the new
					// event then only lends its metadata to the stored event of the same name and
					// is marked processed at once.
					if (!tmpSrdcsSet.add(new SrdcEvent(event))) {
						Output.printTrace("Event " + event.getEventName() + " db " + fe1.getInstance() + ". Failed to be added as another exists ", 3);
						// we still need to add the metadata here
						// lookup the previous SrdcEvent
						for (SrdcEvent srdcs : tmpSrdcsSet) {
							// compare names
							if (srdcs.getEvent().getEventName().equals(event.getEventName())) {
								srdcs.addMetadata(event);
								break;
							}
						}
						// set this event as processed
						event.setProcessTime(new Date());
						event.setProcessStatus(false);
						event.store();
					} else {
						Output.printTrace("Event " + event.getEventName() + " db " + fe1.getInstance() + ". Successfully added to the set", 3);
						Global.srdcBucket.put(fe1.getInstance(), tmpSrdcsSet);
					}
				} else {
					// else create a new set, add the current event and put the set back
					Set<SrdcEvent> tmpSrdcsSet = new HashSet<SrdcEvent>();
					Output.printTrace("Creating first Event " + event.getEventName() + " db " + fe1.getInstance() + " Successfully added to the set", 3);
					tmpSrdcsSet.add(new SrdcEvent(event));
					Global.srdcBucket.put(fe1.getInstance(), tmpSrdcsSet);
				}
				// Keeps the grouping clock moving even though this event joins no trim zip group.
				lastEventTimeInProcLst = event.getTimestamp();
			} else {
				// The first unmapped event always starts out solitary.
				if (processedEvents == null) {
					Output.printTrace("Adding the first event to processedEvents : " + event.getTimestamp(), 1);
					processedEvents = new LinkedList<Object>();
					processedEvents.add(event);
					lastEventTimeInProcLst = event.getTimestamp();
					// 1. handle events for auto diag collection only
				} else {
					// Local copy of the group time; the non-composite branch below shifts it
					// forward by the minimum wait before the trailing-window test.
					Date tempPrevTime = lastEventTimeInProcLst;
					long prevEventTimeplusFiveMinutesInMillis = 0;

					if (toCreateComposite) {
						// Gap in whole seconds; for example last 10:00:00 and event 10:04:00 give
						// 240 <= 300, so the event is merged and the group time moves to 10:04:00,
						// letting a chain of close events grow one group.
						if (((eventTime.getTime() - tempPrevTime.getTime()) / 1000) <= zip_min_wait_time) {
							LogFile.writeLog("Creating a composite event at " + eventTime);
							// The last element is replaced: a solitary event is wrapped in a new
							// list, and an existing composite is copied into a new list before the
							// event is appended.
							Object obj = processedEvents.removeLast();
							List<Object> compositeEvent = new ArrayList<Object>();
							if (obj != null) {
								if (obj instanceof List<?>) {
									List<Object> objs = (List<Object>) obj;
									compositeEvent.addAll(objs);
								} else {
									compositeEvent.add(obj);
								}
							}
							compositeEvent.add(event);
							lastEventTimeInProcLst = event.getTimestamp();
							processedEvents.add(compositeEvent);
						} else {
							// Gap too large: switch to trailing-window mode and fall through to
							// the test below in the same pass.
							toCreateComposite = false;
							Calendar cal = Calendar.getInstance();
							cal.setTime(tempPrevTime);
							// The cast applies before the division, so whole minutes are added:
							// 330 s gives 5 minutes.
							cal.add(Calendar.MINUTE, (int) zip_min_wait_time / 60);
							// previous event time + zip_min_wait_time
							tempPrevTime = cal.getTime();
							Output.printTrace("Added " + (int) (zip_min_wait_time / 60) + " min to timestamp of last event in processedEvents : " + tempPrevTime,
									1);
						}
					}
					// Example with defaults: last group 10:00:00 is shifted to 10:05:00; an event
					// at 10:05:20 gives 20 < 30 and 320 <= 600 and joins the group, while one at
					// 10:06:00 gives 60 and starts a new solitary event. In later passes in this
					// mode tempPrevTime is the unshifted group time.
					if (!toCreateComposite) {
						if (((eventTime.getTime() - tempPrevTime.getTime()) / 1000) < zip_event_check_time
								&& ((eventTime.getTime() - (lastEventTimeInProcLst.getTime())) / 1000) <= zip_max_wait_time) {
							Output.printTrace("Creating a composite event at : " + eventTime, 1);
							Object obj = processedEvents.removeLast();
							List<Object> compositeEvent = new ArrayList<Object>();
							if (obj != null) {
								if (obj instanceof List<?>) {
									List<Object> objs = (List<Object>) obj;
									compositeEvent.addAll(objs);
								} else {
									compositeEvent.add(obj);
								}
							}
							compositeEvent.add(event);
							processedEvents.add(compositeEvent);
							tempPrevTime = eventTime;
						} else {
							// A new solitary event resets the mode, so the next event is again
							// tested with the minimum wait.
							toCreateComposite = true;
							processedEvents.add(event);
							lastEventTimeInProcLst = event.getTimestamp();
						}
					}
				}
			}
		}

		// handle srdcs for auto srdcs
		if (Global.allowZips && Global.srdcBucket.size() > 0) {
			processSRDCS();
		}

		if (null != processedEvents && Global.allowZips) {
			fireTrimZips(processedEvents);
		} else {
			Output.printTrace("No auto diag collection as processedEvents is null", 3);
		}
	}

	private void processSRDCS() {
		HashMap<String, AutoSRDCType> autoSrds = AutoSRDCMappings.getInstance().getAutoSrdcs();
		String prevDb = "";
		// For a merged set this is the file of whichever event the HashSet yields first, not
		// necessarily the earliest one.
		String firstFileName = ""; // first event file
		// Underscores in place of colons and separators keep the formatted time usable inside a
		// tag.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd'T'HH_mm_ss");
		String hostName = new Host().getHostname().trim();
		Output.printTrace("Process SRDC function", 1);
		// One collection is fired per instance key.
		for (String db_instance : Global.srdcBucket.keySet()) {
			Set<SrdcEvent> srdcsSet = Global.srdcBucket.get(db_instance);
			Date startTime = null;
			// Several mapped events for one instance are merged into one collection; a single
			// event is run by its own SRDC name.
			if (srdcsSet.size() > 1) {
				// There is more than one event of this type so merge them
				Set<String> parameters = new HashSet<>();
				List<SrdcCollection> sourceColls = new ArrayList<>();
				for (SrdcEvent se : srdcsSet) {
					Output.printTrace(se.getEvent().getEventName(), 1);
					FileEntityDA fileEntityDA = new FileEntityDA();
					FileEntity fe = fileEntityDA.pIdx.get(se.getEvent().getFileName());
					// Also add file path and name of first event
					if (startTime == null) {
						startTime = fe.getAnalysisTimestamp();
						firstFileName = fe.getFileName();
					}

					AutoSRDCType autoSrdcType = autoSrds.get(se.getEvent().getEventName());
					// Metadata gathers in the shared Global.autoSrdcMetadata list, which
					// fireSrdcCollection reads for the mail and then clears.
					Global.autoSrdcMetadata.addAll(se.getMetadata());
					parameters.addAll(autoSrdcType.getParameters());
					// Each SRDC type has its own XML definition under resourcesDir; one that
					// cannot be read is left out of the merge with a trace.
					SrdcCollection col = SrdcXMLReader.getInstance().processXML(Properties.resourcesDir + File.separator + autoSrdcType.getFileName());
					if (col != null) {
						sourceColls.add(col);
					} else {
						Output.printTrace("Trying to get collection for " + autoSrdcType.getFileName() + " Failed! ", 3);
					}
					if (!isNotify) {
						if (se.getEvent().isNotify()) {
							isNotify = true;
						}
					}
					// set this event as processed
					se.getEvent().setProcessTime(new Date());
					se.getEvent().setProcessStatus(false);
					se.getEvent().store();
				}
				SrdcCollection mergedColl = SrdcMergeManager.merge(sourceColls);
				if (mergedColl != null) {
					// use BW to write the generated XML to a file
					String outputFileName = Properties.resourcesDir + File.separator + "srdc_autosrdc.xml";
					boolean successfully = false;
					try (BufferedWriter bw = new BufferedWriter(new FileWriter(outputFileName))) {
						bw.write(mergedColl.toString());
						successfully = true;
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (successfully) {
						String args = "-srdc autosrdc ";
						// The union of all types' parameters is used; only "database" and
						// "event_time" add options, others are ignored.
						for (String par : parameters) {
							if (par.equals("database")) {
								args = args + "-database " + db_instance + " ";
							} else if (par.equalsIgnoreCase("event_time")) {
								SimpleDateFormat sdf1 = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss");
								args = args + "-event_time \"" + sdf1.format(startTime) + "\"";
							}
						}

						// Composite tags carry "Composite" and the start time instead of an event
						// name.
						String tag = "auto_srdc" + "Composite" + sdf.format(startTime) + "_node_" + hostName;
						args = args + " -tag " + tag;

						Output.printTrace("Args :" + args, 3);
						fireSrdcCollection(args, firstFileName, hostName, tag);

						// clean up
						if (!new File(outputFileName).delete()) {
							Output.printTrace("File " + outputFileName + "was not able to be deleted", 3);
						}
					}
				} else {
					Output.printTrace("Unable to run auto collection merge was null", 1);
				}
			} else {
				// There is just a single event
				SrdcEvent se = srdcsSet.iterator().next();
				Output.printTrace(se.getEvent().getEventName(), 1);
				FileEntityDA fileEntityDA = new FileEntityDA();
				FileEntity fe = fileEntityDA.pIdx.get(se.getEvent().getFileName());

				AutoSRDCType autoSrdcType = autoSrds.get(se.getEvent().getEventName());
				Global.autoSrdcMetadata.addAll(se.getMetadata());
				String args = "-srdc ";
				args = args + autoSrdcType.getName() + " ";
				for (String par : autoSrdcType.getParameters()) {
					if (par.equals("database")) {
						args = args + "-database " + db_instance + " ";
					} else if (par.equalsIgnoreCase("event_time")) {
						SimpleDateFormat sdf1 = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss");
						// Here event_time uses the file's analysis timestamp while the tag below
						// uses the event timestamp.
						args = args + "-event_time \"" + sdf1.format(fe.getAnalysisTimestamp()) + "\"";
					}
				}

				String tag = "auto_srdc" + se.getEvent().getEventName() + "_" + sdf.format(se.getEvent().getTimestamp()) + "_node_" + hostName;
				args = args + " -tag " + tag;

				Output.printTrace("Args :" + args, 1);
				if (!isNotify) {
					LogFile.writeLog("This was not notify");
					if (se.getEvent().isNotify()) {
						LogFile.writeLog("IsNotifiy set to true");
						isNotify = true;
					}
				}
				// set this event as processed
				se.getEvent().setProcessTime(new Date());
				se.getEvent().setProcessStatus(false);
				se.getEvent().store();
				fireSrdcCollection(args, se.getEvent().getFileName(), hostName, tag);
			}
		}
		// Emptied so the next call to processEvents starts from no buckets.
		Global.srdcBucket.clear();
	}

	private void fireSrdcCollection(String prepArgs, String file, String hostName, String tag) {
		// Builds a perl call of tfactl.pl diagcollect with the prepared SRDC arguments appended.
		String cmd = Properties.perlexe + " " + Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl.pl diagcollect " + prepArgs;
    // Set to 1 once the command was launched, which picks the wording of the notification below.
    int isAllowed = 0;
    String user = "";
		Output.printTrace("Command :" + cmd, 1);
		// On Windows the command runs without a user switch; elsewhere it runs as the owner of the
		// event file, and only if TFAAccessManager allows that user.
		if (Properties.isWindows()) {
			isAllowed = 1;
			// Each SRDC command gets a 600 second timeout.
			ExecUtil.execCommand(cmd, 600, TimeUnit.SECONDS);
		} else {
			Path f1 = Paths.get(file);
			try {
				// If the owner cannot be read the IOException is caught, nothing runs and
				// isAllowed stays 0.
				user = Files.getOwner(f1).getName();
        if (TFAAccessManager.checkUserAccess(user)) {
          isAllowed = 1;
				  ExecUtil.execCommand(user, cmd, 600, TimeUnit.SECONDS);
        }
        else {
          Output.print("AutoSRDC: User " + user + " does not have access to TFA");
        }

			} catch (IOException e) {
				Output.print("Exception while executing SRDC command : " + e.getMessage());
				e.printStackTrace();
			}
		}

		if (isNotify) {
			String orcl = Global.notificationAddress;
			String sub = "TFA Event Notification from " + hostName;
			String message = "";
			String uid = "";
			LogFile.writeLog("Notification from AutoSRDC's");
			// Every metadata map adds one block with the event, its time, file and matching line.
			for (Map<String, Object> map : Global.autoSrdcMetadata) {
				message += "Event: " + map.get("searchString") + "\n";
				message += "Event time: " + map.get("timestamp") + "\n\n";
				message += "File containing event: " + map.get("fileName") + "\n\n";
				message += "String containing event: " + map.get("str") + "\n\n";
			}

			// With no metadata no mail is sent even when isNotify is set.
			if (Global.autoSrdcMetadata.size() > 0) {
				try {
          if (isAllowed == 1) {
				  message += "Logs will be collected at: " + RepositoryManager.getInstance().getDirectory() + File.separator + tag;
          }
          else {
            // we did not run pack but let users know why
				    message += "TFA was not able to generate the autoCollection. User " + user + " does not have permissions to run TFA.";
          }
					// Only the owner of the first metadata file is mailed, and only if
					// Global.userAddresses maps that owner to an address.
					Path path = Paths.get((String) (Global.autoSrdcMetadata.get(0).get("fileName")));
					uid = Files.getOwner(path).getName();
					String emailAddress = Global.userAddresses.get(uid);
					LogFile.writeLog("File Owner: " + uid + " User Address: " + emailAddress);
					if (null != emailAddress) {
						Notification mail = new Notification("tfa", emailAddress, null, null, sub, message);
						mail.start();
					}
				} catch (Exception e) {
					Output.print("Exception while sending a mail : " + e.getMessage());
					e.printStackTrace();
				}

				// The general notification address gets the same message whether or not the owner
				// lookup succeeded.
				if (orcl != null) {
					Notification mail1 = new Notification("tfa", orcl, null, null, sub, message);
					mail1.start();
				}
			}
		}
		// Cleared after every call so one instance's metadata does not appear in the next
		// instance's mail.
		Global.autoSrdcMetadata.clear();
	}

	/**
	 * Stores a diag collection action for each solitary or composite event.
	 * 
	 * @param events
	 *          solitary events and lists of composite events
	 */
	private void fireTrimZips(LinkedList<Object> events) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd'T'HH_mm_ss");
		String hostName = new Host().getHostname().trim();
		for (Object obj : events) {
			// One metadata map per event in the group; it is attached to the stored Action and
			// also drives the component list and mail.
			List<Map<String, Object>> metadata = new ArrayList<Map<String, Object>>();
			// Buffers are in milliseconds, as they are subtracted from and added to getTime
			// values.
			long eventTrimStartBuffer = 0L;
			long eventTrimEndBuffer = 0L;
			Date startTime = null;
			Date endTime = null;
			String file = "";
			String fileName;

			if (obj instanceof List<?>) {
				List<EventMapEntity> compositeEvents = (List<EventMapEntity>) obj;

				for (EventMapEntity event : compositeEvents) {
					LogFile.writeLog("compositeEvents: " + event.getTimestamp());
				}

				// The TreeSet drops events that compare equal and iterates in their natural order.
				Set<EventMapEntity> uniqueEvents = new TreeSet<EventMapEntity>(compositeEvents);
				Iterator<EventMapEntity> itr = uniqueEvents.iterator();
				int i = 0;
				while (itr.hasNext()) {
					EventMapEntity eventObj = itr.next();
					if (eventObj == null || eventObj.getTimestamp() == null) {
						continue;
					}

					Map<String, Object> map = new HashMap<String, Object>();
					// CHA_EVENT entries have no file entity, so fixed host, database, instance and
					// component values are used and they add no trim buffers.
					if (eventObj.getSearchString().contentEquals("CHA_EVENT")) {
						map.put("str", eventObj.getStr());
						map.put("timestamp", eventObj.getTimestamp());
						map.put("searchString", eventObj.getSearchString());
						map.put("fileName", "CHA_EVENT");
						map.put("host", new Host().getHostname().trim());
						map.put("database", "mydb");
						map.put("instance", "mydb1");
						map.put("component", "CHA");
						map.put("alsoCollectFor", null);
						map.put("requestClient", "CHA_EVENT");
					} else {
						FileEntityDA fed = new FileEntityDA();
						FileEntity fe = fed.pIdx.get(eventObj.getFileName());
						// A composite group uses the largest start and end buffers of its members.
						eventTrimStartBuffer = getMax(eventTrimStartBuffer, eventObj.getEventStartTrimBuffer());
						eventTrimEndBuffer = getMax(eventTrimEndBuffer, eventObj.getEventEndTrimBuffer());
						map.put("str", eventObj.getStr());
						map.put("timestamp", eventObj.getTimestamp());
						map.put("searchString", eventObj.getSearchString());
						map.put("fileName", eventObj.getFileName());
						map.put("host", fe.getHostname());
						map.put("database", fe.getDatabase());
						map.put("instance", fe.getInstance());
						map.put("component", fe.getComponent());
						map.put("alsoCollectFor", fe.getAlsoCollectFor());
					}
					List<String> extras = eventObj.getExtraComponents();
					if (extras != null && extras.size() > 0) {
						map.put("extraFilesToCollect", eventObj.getExtraComponents());
					}
					map.put("collectionType", "auto");
					metadata.add(map);

					// Flags are only raised, never lowered, once any event asks for them.
					if (!isNotify || !isClusterwide) {
						if (eventObj.isNotify()) {
							isNotify = true;
						}
						if (eventObj.isClusterwide()) {
							isClusterwide = true;
						}
					}

					Output.printTrace("compositeEvent " + eventObj.getSearchString() + " " + eventObj.getFileName() + " " + eventObj.getTimestamp(), 3);
					Output.printTrace("compositeEvent " + i++ + " timestamp : " + eventObj.getStr(), 3);

					// set this event as processed
					eventObj.setProcessTime(new Date());
					eventObj.setProcessStatus(false);
					eventObj.store();
				}

				// Start time
				eventTrimStartBuffer = ((List<EventMapEntity>)obj).get(0).getTimestamp().getTime() - eventTrimStartBuffer;
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(eventTrimStartBuffer);
				startTime = cal.getTime();
				cal.setTimeInMillis(((List<EventMapEntity>)obj).get(0).getTimestamp().getTime() + eventTrimEndBuffer);
				endTime = cal.getTime();
				// In real-time mode an event from the last 30 minutes extends the window to the
				// current time.
				if (Global.fireZipsInRT && ((List<EventMapEntity>)obj).get(0).getTimestamp().getTime() > (Calendar.getInstance().getTimeInMillis() - (30 * 60 * 1000))) {
					endTime = Calendar.getInstance().getTime();
				}

				// The zip name comes from the first event's time, while the tag below comes from
				// the window start.
				fileName = "tfa_" + sdf.format(((List<EventMapEntity>)obj).get(0).getTimestamp()) + ".zip";
			} else {
				LogFile.writeLog("Solitary Event : " + ((EventMapEntity) obj).getTimestamp());
				// A solitary event uses its own buffers directly.
				eventTrimStartBuffer = ((EventMapEntity) obj).getEventStartTrimBuffer();
				eventTrimEndBuffer = ((EventMapEntity) obj).getEventEndTrimBuffer();
				// Start time
				long eventTime = ((EventMapEntity) obj).getTimestamp().getTime() - eventTrimStartBuffer;
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(eventTime);
				startTime = cal.getTime();
				cal.setTimeInMillis(((EventMapEntity) obj).getTimestamp().getTime() + eventTrimEndBuffer);
				endTime = cal.getTime();
				if (Global.fireZipsInRT && ((EventMapEntity) obj).getTimestamp().getTime() > (Calendar.getInstance().getTimeInMillis() - (30 * 60 * 1000))) {
					endTime = Calendar.getInstance().getTime();
				}

				FileEntityDA fed = new FileEntityDA();
				FileEntity fe = fed.pIdx.get(((EventMapEntity) obj).getFileName());
				fileName = "tfa_" + sdf.format(((EventMapEntity) obj).getTimestamp()) + ".zip";

				Map<String, Object> map = new HashMap<String, Object>();
				if (((EventMapEntity) obj).getSearchString().contentEquals("CHA_EVENT")) {
					map.put("str", ((EventMapEntity) obj).getStr());
					map.put("timestamp", ((EventMapEntity) obj).getTimestamp());
					map.put("searchString", ((EventMapEntity) obj).getSearchString());
					map.put("fileName", "CHA_EVENT");
					map.put("host", new Host().getHostname().trim());
					map.put("database", "mydb");
					map.put("instance", "mydb1");
					map.put("component", "CHA");
					map.put("alsoCollectFor", null);
					map.put("requestClient", "CHA_EVENT");
				} else {
					map.put("str", ((EventMapEntity) obj).getStr());
					map.put("timestamp", ((EventMapEntity) obj).getTimestamp());
					map.put("searchString", ((EventMapEntity) obj).getSearchString());
					map.put("fileName", ((EventMapEntity) obj).getFileName());
					map.put("host", fe.getHostname());
					map.put("database", fe.getDatabase());
					map.put("instance", fe.getInstance());
					map.put("component", fe.getComponent());
					map.put("alsoCollectFor", fe.getAlsoCollectFor());
					// Only solitary non-CHA events are labelled with the TFAScanning request
					// client.
					map.put("requestClient", "TFAScanning");
				}
				List<String> extras = ((EventMapEntity) obj).getExtraComponents();
				if (extras != null && extras.size() > 0) {
					map.put("extraFilesToCollect", ((EventMapEntity) obj).getExtraComponents());
				}
				map.put("collectionType", "auto");
				metadata.add(map);

				if (!isNotify || !isClusterwide) {
					if (((EventMapEntity) obj).isNotify()) {
						isNotify = true;
					}
					if (((EventMapEntity) obj).isClusterwide()) {
						isClusterwide = true;
					}
				}

				// set this event as processed
				((EventMapEntity) obj).setProcessTime(new Date());
				((EventMapEntity) obj).setProcessStatus(false);
				((EventMapEntity) obj).store();
			}

			Output.printTrace("Firing trim zip with start : " + startTime + " and end : " + endTime, 3);
			SimpleDateFormat sdf1 = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss");
			String startDateString = sdf1.format(startTime);
			String endDateString = null;
			if (endTime != null) {
				endDateString = sdf1.format(endTime);
			}
			// Tag is built from the window start and the local host name.
			String tag = "collection_" + sdf.format(startTime) + "_node_" + hostName;
			// Current time in ms, later suffixed with a host-based string.
			String logid = "" + Calendar.getInstance().getTimeInMillis();
			Set<String> comps = new HashSet<String>();
			Set<String> dblist = new HashSet<String>();
			// Components are gathered lowercase together with any extra components; RDBMS entries
			// also contribute their trimmed database names.
			for (Map<String, Object> map : metadata) {
				String str = (String) map.get("component");
				if (str.equalsIgnoreCase("RDBMS")) {
					dblist.add(((String)map.get("database")).trim());
				}
				comps.add(str.toLowerCase());
				List<String> lst = (List<String>) map.get("extraFilesToCollect");
				if (lst != null) {
					for (String cmp : lst) {
						comps.add(cmp.toLowerCase());
					}
				}
			}

			Output.printTrace("Components to collect : " + comps, 3);

			// Default collection is on the local node only.
			String nodeStr = " -node local";
			if (isClusterwide) {
				nodeStr = " -node all -copy";
				// A cluster-wide request is skipped when a running auto collection covers all its
				// components and ends at least 80% into the new window: for 09:00 to 10:10 the
				// cutoff is 09:56, so a running one ending 10:00 suppresses it.
				List<String> runningAutoCltns = Action.getRunningAutoCollections();
				LogFile.writeLog("RunningAutoCollections: " + runningAutoCltns);
				boolean fireTrimzip = true;
				for (String tag1 : runningAutoCltns) {
					Collection rac = CollectionManager.getCollection(tag1);
					// compare components.
					Output.printTrace("Current Components to collect : " + comps, 1);
					Output.printTrace("Running autocollection components : " + rac.getComponentList(), 1);
					if (rac.getComponentList().containsAll(comps)) {
						Output.printTrace("current end time: " + endTime.getTime(), 3);
						Output.printTrace("current start time: " + startTime.getTime(), 3);
						double cutOffTime = (double) (endTime.getTime() - startTime.getTime()) * 0.8;
						Output.printTrace("cutoff range: " + cutOffTime, 3);
						long cutOff = startTime.getTime() + (long)cutOffTime;
						Output.printTrace("cutoff: " + cutOff, 1);
						Output.printTrace("Previous end time: " + rac.getEndTime().getTime(), 1);
						if (rac.getEndTime().getTime() >= cutOff) {
							// don't fire this one
							fireTrimzip = false;
							LogFile.writeLog("Ignoring AutoCollect");
							break;
						}
					}
				}
				// A skipped group sends no mail and stores no Action, though its events were
				// already marked processed above.
				if (!fireTrimzip)
					continue;
			}

			String args = " -from " + startDateString + " -to " + endDateString + " -z " + fileName + nodeStr + " -tag " + tag + " -logid " + logid;
			for (String component : comps) {
				if (component.equalsIgnoreCase("rdbms")) {
					if (dblist.size() > 0) {
						args = args + " -database ";
						// Database names are joined with a trailing comma, giving for example "
						// -database db1,db2, -rdbms".
						for (String db : dblist) {
							args = args + db + ",";
						}
					} else {
						args = args + " -database all";
					}
				}
				// Each component becomes its own option, placed after any database option.
				args = args + " -" + component;		
			}
			logid = logid + StringUtil.getReplacementFor(hostName);
			// The logid is attached with a colon to the last component option.
			args = args + ":" + logid;
			LogFile.writeLog("Args for trim zip : " + args);
			if (isNotify) {
				String orcl = Global.notificationAddress;
				String sub = "TFA Event Notification from " + hostName;
				String message = "";
				// The message builds up over the loop, so each owner mail holds the blocks of all
				// maps handled so far.
				for (Map<String, Object> map : metadata) {
					message += "Event: " + map.get("searchString") + "\n";
					message += "Event time: " + map.get("timestamp") + "\n\n";
					message += "File containing event: " + map.get("fileName") + "\n\n";
					message += "String containing event: " + map.get("str") + "\n\n";
					message += "Logs will be collected at: " + RepositoryManager.getInstance().getDirectory() + File.separator + tag;
					try {
						// A failed owner lookup only skips that owner's mail; the loop and the
						// general notification continue.
						Path path = Paths.get((String) map.get("fileName"));
						String uid = Files.getOwner(path).getName();
						String emailAddress = Global.userAddresses.get(uid);
						LogFile.writeLog("File Owner: " + uid + " User Address: " + emailAddress);
						if (null != emailAddress) {
							Notification mail = new Notification("tfa", emailAddress, null, null, sub, message);
							mail.start();
						}
					} catch (Exception e) {
						Output.print("Exception while sending a mail : " + e.getMessage());
						e.printStackTrace();
					}
				}

				if (orcl != null) {
					Notification mail1 = new Notification("tfa", orcl, null, null, sub, message);
					mail1.start();
				}
			}

			// make an action and add an action arraylist here
			Action action = new Action("startdiagcollection", hostName, "TFAScanning", args);
			action.setMetadata(metadata);
			Output.printTrace("Metadata : " + metadata, 3);
			action.store();
		}
	}

	/**
	 * Returns the larger of the two values.
	 */
	private Long getMax(long f, long s) {
		// Boxes both values to compare them; equal values return the first, and the result is
		// boxed again as Long.
		Long first = new Long(f);
		Long second = new Long(s);
		if (first.compareTo(second) >= 0) {
			return f;
		}
		return s;
	}
}
