/*
 * Builds one JSON snapshot of cluster health and writes it to a file named after the current
 * minute under the repository directory. generateJson runs shell commands for this node's host
 * names, domain and CRS check, and pings every host known to TFA. It then reads stored index
 * entries through TFADbUtlHelper.getIndexEntry for ASM, listeners, database instances, services,
 * disks, CPU and memory, and runs SQL against the ASM and database instances for usage figures.
 * getIncidents turns event entries from the last minute into incident objects, classified through
 * Global.dbUtlIncidentTypeList. The date formats, CRS home and cluster name are static and set
 * once, when the class loads.
 */
package oracle.rat.tfa.handlers;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.TFADbUtlIncidentTypeList;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Collects the state of the cluster nodes, CRS, ASM, listeners, databases and
 * services, plus disk, CPU and memory usage, and writes it as a JSON file.
 */
public class TelemetryHandler {

  /**
   * Compact 17-digit form (4+2+2+2+2+2+3 digits). It is used for the incident query bounds and to
   * parse stored event timestamps in getIncidents.
   */
  private static java.text.DateFormat dateFormat;
  /**
   * Readable form used for the top-level timestamp field and for each INCIDENT_TIME.
   */
  private static java.text.DateFormat customFormat;
  /**
   * Gives only the minute of the hour, so output names run from telemetry_00.json to
   * telemetry_59.json. A run in the same minute of a later hour replaces the earlier file.
   */
  private static java.text.DateFormat minFormat;
  /**
   * Prefix for the crsctl and cemutlo commands and for the sqlplus path. It is read once in the
   * static block, so a later change to the property is not seen by this class.
   */
  private static String crsHome;
  /**
   * Configured cluster name. When it is non-empty, generateJson uses it and does not run cemutlo.
   */
  private static String clusterName;

  static {
    // These formatter instances are shared by every call of generateJson and getIncidents.
    dateFormat = new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS");
    customFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    minFormat = new java.text.SimpleDateFormat("mm");
    // Reads the properties once, at class initialisation. Any failure here happens before
    // generateJson is first called.
    Properties properties = Properties.getInstance();
    crsHome = properties.getCRSHome();
    clusterName = Properties.getClusterName();
  }

  /**
   * Returns "JsonFile to generate " followed by the written path. The path is replaced by the
   * string "null" when the write fails or any exception reaches the outer catch.
   */
  public static String generateJson() {

    // Starts as "null" so that an exception thrown before the path is built still reports "null".
    String jsonFile = "null";
    try {
      // The same instant gives both the file's minute and the JSON timestamp field, so the two
      // always agree.
      Date date = Calendar.getInstance().getTime();
      String strDate = dateFormat.format(date);
      String strMin = minFormat.format(date);

      //Generate json file
      String hostname = ""; //short, unique hostname
      String hostnamelong = ""; //long host name, contains domain
      String clustername = ""; //cluster name
      // Incident window: toDate is now and fromDate is minuteTimeCriteria minutes earlier. With
      // the value 1, the window covers the last 60 seconds. toDate and curDate come from separate
      // clock reads, so they can differ by a few milliseconds.
      Date toDate   = Calendar.getInstance().getTime();
      Calendar cal = Calendar.getInstance();
      Date curDate = new Date();
      int minuteTimeCriteria=1;
      cal.setTime(curDate);
      cal.add(Calendar.MINUTE, -1 * minuteTimeCriteria);
      Date fromDate = cal.getTime();
      //
      String strToDate = dateFormat.format(toDate);
      // Both bounds use the 17-digit format, matching the stored event timestamps that
      // getIncidents parses with the same formatter.
      String strFromDate = dateFormat.format(fromDate);
      BufferedReader rdr = null;
      ArrayList<String> outputList = null;
      ArrayList<ArrayList<String>> out2 = null;
      String line = null;
      String hostsCSV = "";
      String crsOnline = "";
      String crsCSV = "";
      String asmCSV = "";
      String asmInstance = "";
      String dbInstanceCSV = "";
      String serviceCSV = "";

      String base = RepositoryManager.getInstance().getDirectory();
     
      // Resulting path: <base>/suptools/ddu/user_root/telemetry_<mm>.json. For example, minute 07
      // gives telemetry_07.json.
      jsonFile = base + File.separator + "suptools" + File.separator
      + "ddu" + File.separator + "user_root" + 
        File.separator + "telemetry_" + strMin + ".json";
        
        

      String cmdRet = "";
      String key = "";
      int retryStatus = 0;
      Output.printTrace("TelemetryHandler entry (" + new Date() + ") for " + jsonFile , 3);
      // Each key names a command. The casts below read HandlersUtil.execCmds's result as each
      // command's output text under the same key.
      HashMap cmd2ExecuteMap = new HashMap();
      List<String> hostsInTFA = TFAHost.getHostsInTFA();          
      HashMap cmdsOutputMap = null;
      // Filled from this node's domain only. Every host, local or remote, gets the same suffix
      // appended.
      HashMap<String,String> hostRemapMap = new HashMap(); //short name -> name with domain
      // Three forms of this node's name: the full name (no flag), the short name (-s) and the
      // domain (-d). The short name is the key for most index lookups below.
      cmd2ExecuteMap.put("hostnamelong", HandlersUtil.getCommandLocation("hostname"));
      cmd2ExecuteMap.put("hostname", HandlersUtil.getCommandLocation("hostname") + " -s");
      cmd2ExecuteMap.put("domain", HandlersUtil.getCommandLocation("hostname") + " -d");
      // Runs the CRS check alongside the name commands, so its output is ready for the CRS
      // section.
      cmd2ExecuteMap.put("crsonline", crsHome + "/bin/crsctl check crs");
      cmdsOutputMap = HandlersUtil.execCmds(cmd2ExecuteMap); //run host name and CRS check commands
      
      // Example: host "n2" with domain "dom" maps to "n2.dom". With a null or empty domain, "n2"
      // maps to itself. These mapped names fill every NODE field.
      for (ListIterator iter = hostsInTFA.listIterator(); iter.hasNext();) {
        String hn = (String) iter.next();
        String domain = (String) cmdsOutputMap.get("domain");
        if (domain != null && domain.length() > 0)
          hostRemapMap.put(hn,hn+"."+ (String) cmdsOutputMap.get("domain"));
        else
          hostRemapMap.put(hn,hn);
        
      }
      
      // A null configuration map gives a factory with default settings. All builders below come
      // from this factory.
      JsonBuilderFactory jsonFactory = Json.createBuilderFactory(null);
      JsonObjectBuilder jsonObjBuilder = jsonFactory.createObjectBuilder();


      JsonObject jsonOuterObject = null; 
      hostnamelong = (String) cmdsOutputMap.get("hostnamelong");      
      // The top-level hostname is the full output of the plain hostname command, not the short
      // name used for lookups.
      jsonObjBuilder.add("hostname", hostnamelong);
      jsonObjBuilder.add("timestamp", customFormat.format(date));
      
      if ( clusterName != null && clusterName.length() > 0)
        clustername = clusterName; //already configured
      else{
          // A fresh map, so that execCmds runs only cemutlo and none of the earlier commands.
          cmd2ExecuteMap = new HashMap();        
          cmd2ExecuteMap.put("clustername", crsHome + "/bin/cemutlo -n"); //get clustername          
          clustername = (String) HandlersUtil.execCmds(cmd2ExecuteMap).get("clustername");
      }

      jsonObjBuilder.add("clustername",clustername); //the name of the cluster
      
      // One entry per host, in the order TFAHost.getHostsInTFA returns them.
      JsonArrayBuilder jsonNodeArrBuilder = jsonFactory.createArrayBuilder(); 
      cmd2ExecuteMap = null;
      for (Object hn: hostsInTFA) {
         String host = (String)hn;
         cmd2ExecuteMap = new HashMap();
         JsonObjectBuilder o = jsonFactory.createObjectBuilder();         
         
         o.add("node",hostRemapMap.get(host));
         // Sends a single echo request per host. The node counts as up only if an output line
         // contains ", 0% packet loss". For example, "1 received, 0% packet loss" is ONLINE, while
         // "0 received, 100% packet loss" has no comma-space before a bare 0 and stays OFFLINE.
         cmd2ExecuteMap.put("nodestatus", HandlersUtil.getCommandLocation("ping") + " -c 1 "+host); // ping for node status
         HashMap nodeOutputMap = HandlersUtil.execCmds(cmd2ExecuteMap);
         cmdRet = (String) nodeOutputMap.get("nodestatus");   
         boolean nodeup = false;
         
         for (String outLine : cmdRet.split("\\r?\\n")) {
            Pattern p = Pattern.compile(".*, 0% packet loss.*");
            Matcher m = p.matcher(outLine);
            if (m.find()) {
              nodeup = true;              
            }
         }
         if (nodeup == true ){
           o.add("status","ONLINE");
         }
         else
           o.add("status","OFFLINE");
         
          jsonNodeArrBuilder.add(o);
      }
      jsonObjBuilder.add("Node_Status",jsonNodeArrBuilder);      
      
       boolean crsup = false;
       // The CRS object carries only STATUS and INCIDENTS.
       JsonObjectBuilder crskeyval= jsonFactory.createObjectBuilder();
      // crsctl status
        for (String crsstatline : ((String) cmdsOutputMap.get("crsonline")).split("\\r?\\n")) {
            // CRS is reported ONLINE only when a single output line holds CRS-4638, CRS-4537,
            // CRS-4529 and CRS-4533 in that order, and crsup is true in exactly that case. Any
            // other output, including an empty one, gives OFFLINE.
            Pattern p = Pattern.compile("CRS-4638.*CRS-4537.*CRS-4529.*CRS-4533.*");
            Matcher m = p.matcher(crsstatline);
            if (m.find()) {
              crsup = true;              
            }
         }
        if (crsup == true ){
         crskeyval.add("STATUS","ONLINE");
        }
        else
         crskeyval.add("STATUS","OFFLINE");


        //crs events 
        JsonArrayBuilder jsonCrsEventArrBuilder = jsonFactory.createArrayBuilder(); 
        // CRS events for this node's short name inside the one-minute window. Keys paired with an
        // empty string are the fields getIncidents reads back from each returned entry.
        crskeyval.add("INCIDENTS",getIncidents(new String[][] { {"data_type","event"},{"hostname",(String) cmdsOutputMap.get("hostname")},{"component","CRS"},{"from",strFromDate},{"to",strToDate},{"name",""},{"content",""},{"source",""},{"timestamp",""},{"alertlevel",""}},jsonCrsEventArrBuilder, jsonFactory));      

        jsonObjBuilder.add("CRS", crskeyval);     

      //ASM       
      JsonArrayBuilder jsonAsmArrBuilder = jsonFactory.createArrayBuilder();
      JsonObjectBuilder asmkeyval= jsonFactory.createObjectBuilder();
      String asmStat = "";
      //get asm instance from asm_instance entry
      List asmDataList = TFADbUtlHelper.getIndexEntry(
                                   new String[][] { {"data_type", "asm_instance"}, {"hostname", (String) cmdsOutputMap.get("hostname") }, {"oracle_sid",""}, {"target",""},{"state_details",""},{"internal_state",""}},
                                  true, 1);                                        
      // With no asm_instance entry for this node, the else branch emits ASM as an empty array.
      // Otherwise the array holds exactly one object.
      if (asmDataList != null && asmDataList.size() != 0) {          
          HashMap h = (HashMap) asmDataList.get(0);
          // This SID is used for the diskgroup SQL and as the instance filter for the ASM
          // incidents.
          asmInstance = (String) h.get("oracle_sid");         
          asmkeyval.add("INSTANCE",asmInstance);            
          asmkeyval.add("STATUS",(String) h.get("target"));
          asmkeyval.add("STATE_DETAILS",(String) h.get("state_details"));
          asmkeyval.add("INTERNAL_STATE",(String) h.get("internal_state"));   
          
          //ASM DG details
          List dgDataList = TFADbUtlHelper.getIndexEntry(
                                   new String[][] { {"data_type", "crs_resource"}, {"hostname", (String) cmdsOutputMap.get("hostname") }, {"type", "ora.diskgroup.type"}, {"timestamp",""}},
                                  true, 1);   
          // The first lookup is limited to one entry and supplies a timestamp. Using it as both
          // from and to below selects every diskgroup row that shares it, up to 1000.
          if (dgDataList != null && dgDataList.size() != 0) {          
          HashMap h2 = (HashMap) dgDataList.get(0);
          String dgtstamp = (String) h2.get("timestamp");
          JsonArrayBuilder jsonDgArrBuilder = jsonFactory.createArrayBuilder();
          
          List diskgroupList = TFADbUtlHelper.getIndexEntry(
                                   new String[][] { {"data_type", "crs_resource"}, {"hostname", (String) cmdsOutputMap.get("hostname")  }, {"type", "ora.diskgroup.type"}, {"from",dgtstamp},{"to",dgtstamp},{"name",""},{"target",""},{"internal_state",""}},
                                  true, 1000);  
          
          // Keys have the form "ora.<NAME>.dg" so that they match the resource names in
          // diskgroupList. For example, a SQL row "DATA , 42.5" becomes "ora.DATA.dg" mapped to
          // "42.5".
          HashMap usedDGMap = new HashMap();
          String ASM_DG_SQL = "select name,',',ROUND((1- (free_mb / total_mb))*100, 2) pct_used from v\\$asm_diskgroup order by 1;";
          // The owner of this file becomes the OS user passed to runSql for the sysasm connection.
          File sqlplusFile = new File(crsHome + File.separator + "sqlplus");
          String privOS  = "";   
          try {
              privOS = Files.getOwner(sqlplusFile.toPath()).getName();
              String result =   TFADbUtlHelper.runSql(crsHome, asmInstance, ASM_DG_SQL, "sysasm", privOS);
              // Captures a word and a decimal number separated by a spaced comma, yielding two
              // groups per matching line of sqlplus output.
              ArrayList<ArrayList<String>> out = TFADbUtlHelper.getNGroups("(\\w+)\\s+,\\s+(\\d*\\.?\\d*)", result, 2);
              for (ArrayList<String> al : out) {                   
                        usedDGMap.put("ora." + al.get(0) + ".dg", al.get(1));
                   }
              } catch (Exception ex) {
                  LogFile.writeLog("TelemetryHandler Exception used pct for the DG ... " + ex.getMessage() );            
                  ex.printStackTrace();
             }
         
          // Tracks names already emitted, so each diskgroup appears once and its first row wins.
          HashMap dgNameStateMap = new HashMap();
           
          for (Object o: diskgroupList) {            
            HashMap dgDetails = (HashMap) o;          
           String dgName = (String) dgDetails.get("name");
           double dgUsedPercent = -1.0;
           try{
                // A diskgroup without a SQL figure makes get return null, parseDouble throws, and
                // the value stays at the -1.0 sentinel.
                dgUsedPercent = Double.parseDouble((String) usedDGMap.get(dgName));
           } catch(Exception ex){
                dgUsedPercent = -1.0;
           }           
            if (  !(dgNameStateMap.containsKey(dgName))  ) {
            dgNameStateMap.put(dgName,"inc");
              JsonObjectBuilder jop = jsonFactory.createObjectBuilder();
              jop.add("NAME",dgName);
              jop.add("STATUS",(String) dgDetails.get("target"));
              jop.add("INTERNAL_STATE",(String) dgDetails.get("internal_state"));              
              jop.add("USED_PERCENT",dgUsedPercent);
              jsonDgArrBuilder.add(jop);
            }
          }
          asmkeyval.add("DISKGROUPS",jsonDgArrBuilder);
          }
        
        //asm events
        JsonArrayBuilder jsonAsmEventArrBuilder = jsonFactory.createArrayBuilder(); 
        // ASM events are narrowed to the instance found above, as well as to this node and the
        // one-minute window.
        asmkeyval.add("INCIDENTS",getIncidents(new String[][] { {"data_type","event"},{"hostname",(String) cmdsOutputMap.get("hostname")},{"component","ASM"},{"instance",asmInstance},{"from",strFromDate},{"to",strToDate},{"name",""},{"content",""},{"source",""},{"timestamp",""},{"alertlevel",""}},jsonAsmEventArrBuilder,jsonFactory));      
          
        jsonAsmArrBuilder.add(asmkeyval);
        jsonObjBuilder.add("ASM",jsonAsmArrBuilder);
      } else {
            jsonObjBuilder.add("ASM",jsonAsmArrBuilder); 
          }

      //Listeners 
      JsonArrayBuilder jsonLsnrArrBuilder = jsonFactory.createArrayBuilder();
      JsonObjectBuilder lsnrkeyval= jsonFactory.createObjectBuilder();
      boolean bothLsnr = false;
      // Looks first for a processed_data_type entry and, when none exists, for a listener resource
      // entry. In both cases, only the timestamp of the first returned entry is used.
      List listener_entry = TFADbUtlHelper.getIndexEntry(new String[][] { {"data_type","processed_data_type"},{"data_type_proc","crs_resource"},{"hostname",""},{"timestamp", ""}},
                                                                        true, 1);   
      if (listener_entry != null && listener_entry.size() != 0) {
        bothLsnr = true;
      } else 
        listener_entry = TFADbUtlHelper.getIndexEntry(
                                 new String[][] { {"data_type", "crs_resource"}, {"hostname",""}, {"type", "ora.listener.type"},{"name",""},{"timestamp",""}},
                                true, 1);   

      // bothLsnr is true exactly when the first lookup found an entry, so listener_entry is never
      // empty inside this block.
      if (bothLsnr == true || (listener_entry != null && listener_entry.size() != 0)) {
        HashMap lh = (HashMap) listener_entry.get(0);
                
        // This timestamp becomes the snapshot bound for all listener lookups below.
        String ls_tstamp = (String) lh.get("timestamp");
        // One query per listener type. The list overload of getIndexEntry returns the rows of all
        // four types together, across all hosts.
        List queryList = new ArrayList();
        String[][] query0 = new String[][] { {"data_type","crs_resource"},{"hostname",""},{"type","ora.listener.type"},{"name",""},{"from",ls_tstamp},{"to",ls_tstamp}};
        String[][] query1 = new String[][] { {"data_type","crs_resource"},{"hostname",""},{"type","ora.asm_listener.type"},{"name",""},{"from",ls_tstamp},{"to",ls_tstamp}};
        String[][] query2 = new String[][] { {"data_type","crs_resource"},{"hostname",""},{"type","ora.scan_listener.type"},{"name",""},{"from",ls_tstamp},{"to",ls_tstamp}};
        String[][] query3 = new String[][] { {"data_type","crs_resource"},{"hostname",""},{"type","ora.leaf_listener.type"},{"name",""},{"from",ls_tstamp},{"to",ls_tstamp}};
        queryList.add(query0);
        queryList.add(query1);
        queryList.add(query2);
        queryList.add(query3);
        List allLsnrsList=TFADbUtlHelper.getIndexEntry(queryList,true, 1000);
        // Deduplicates by name across types and hosts, so each listener is listed once with the
        // type of its first row.
        HashMap listenersNameMap = new HashMap();
        
        for (Object o : allLsnrsList) {
          JsonObjectBuilder jsonLsnrobj = jsonFactory.createObjectBuilder();
          HashMap lsnrDetails = (HashMap) o;
          String lsnrName = (String) lsnrDetails.get("name");
          String typeLsnr = (String) lsnrDetails.get("type");
          if (  !(listenersNameMap.containsKey(lsnrName))  ) {   
              listenersNameMap.put(lsnrName,"inc");
                jsonLsnrobj.add("NAME", (String) lsnrDetails.get("name"));
                JsonArrayBuilder statlist = jsonFactory.createArrayBuilder();
                // Looks up the listener's state on each host in the same snapshot. Hosts without a
                // row are left out of STATUS, not reported as offline.
                for (Object hostObj: hostsInTFA) {
                   String lsnrHost = (String) hostObj;
                    JsonObjectBuilder jsonOldStatObjBuilder = jsonFactory.createObjectBuilder();   
                   List statusCheckList = TFADbUtlHelper.getIndexEntry(
                                   new String[][] { {"data_type", "crs_resource"}, {"hostname", lsnrHost}, {"type", typeLsnr}, {"name",lsnrName},{"from",ls_tstamp},{"to",ls_tstamp},{"target",""}},
                                  true, 1);
                   if (statusCheckList != null && statusCheckList.size() != 0) {
                      HashMap statushistory = (HashMap) statusCheckList.get(0);
                      jsonOldStatObjBuilder.add("NODE",hostRemapMap.get(lsnrHost));
                      jsonOldStatObjBuilder.add("STATUS",(String) statushistory.get("target")); 
                      statlist.add(jsonOldStatObjBuilder);
                   }
                }
                jsonLsnrobj.add("STATUS", statlist);
             jsonLsnrArrBuilder.add(jsonLsnrobj);
           }
         }
      }
      jsonObjBuilder.add("LSNR",jsonLsnrArrBuilder);    

      //Databases
      JsonArrayBuilder jsonDbArrBuilder = jsonFactory.createArrayBuilder();
      //db instance
       List dbInstance_entry = TFADbUtlHelper.getIndexEntry(
                                   new String[][] { {"data_type", "db_instance"}, {"timestamp",""},{"hostname",(String) cmdsOutputMap.get("hostname")}},
                                  true, 1);  
       // Uses this node's newest db_instance snapshot. Without one, DATABASE is an empty array.
       if ( dbInstance_entry != null && dbInstance_entry.size() != 0 ) {          
          HashMap h = (HashMap) dbInstance_entry.get(0);
          String dbInstanceTstamp = (String) h.get("timestamp");
          
          List dbInstanceList = TFADbUtlHelper.getIndexEntry(
                                   new String[][] { {"data_type", "db_instance"}, {"hostname", (String) h.get("hostname") }, {"from",dbInstanceTstamp},{"to",dbInstanceTstamp}, {"oracle_sid",""},{"acl",""},{"state_details",""},{"cardinality_id",""},{"db_name",""},{"db_unique_name",""}},
                                  true, 1000);  
         // One DATABASE object per db_unique_name. Later rows with the same name are skipped.
         HashMap dbuniquenameMap = new HashMap();
         
         for (Object o: dbInstanceList) {
            HashMap dbDetails = (HashMap) o;
            String dbUniqueName = (String) dbDetails.get("db_unique_name");
            String dbName = (String) dbDetails.get("db_name");
            String oracleSid = (String) dbDetails.get("oracle_sid");
            String acl = (String) dbDetails.get("acl");
            String statedetails = (String) dbDetails.get("state_details");
            // Sentinels: -1.0 means no FRA figure, and a CONNECTION of -1 means no evidence either
            // way.
            double fraUsedPct = -1.0;
            int tablespaceOffline = -1;
            int connection = -1;
            String cardinality = (String) dbDetails.get("cardinality_id");
            JsonObjectBuilder jsonDbObj = jsonFactory.createObjectBuilder();
            
            if (  !(dbuniquenameMap.containsKey(dbUniqueName))  ) {
              dbuniquenameMap.put(dbUniqueName,"inc");
                
                // Extracts the owner from an acl such as "owner:dbusr:rwx,..." to give "dbusr".
                // That user runs the SQL below. A non-matching acl is kept unchanged, and a null
                // acl throws and becomes "".
                try{
                        Pattern p1 = Pattern.compile("owner:(\\w+):.*");
                        Matcher m = p1.matcher(acl);
                        if (m.find()) {
                          acl = m.group(1);
                        }
                      }catch (Exception ex) {
                        acl = "";
                      }
                
                // Extracts the home path from state details such as "Open,HOME=/h/db" to give
                // "/h/db". That value is passed as the home to runSql. A null value becomes "".
                try{
                      Pattern p1 = Pattern.compile("\\S+,HOME=(.*)");
                      Matcher m = p1.matcher(statedetails);
                      if (m.find()) {
                        statedetails = m.group(1);
                      }
                    }catch (Exception ex) {
                      statedetails = "";
                    }
                //fall back to DB_UNIQUE_NAME
                if (dbName == null || (dbName != null && dbName.length() == 0) )
                  dbName = dbUniqueName;
                
                jsonDbObj.add("DB_NAME", dbName);
                jsonDbObj.add("DB_UNIQUE_NAME", dbUniqueName);
                JsonArrayBuilder jsonOracleInstance = jsonFactory.createArrayBuilder();
                int onlineCount = 0;
                int instanceCount = 0;                
                
                // Finds the newest snapshot for this database across all hosts. Instances are
                // therefore counted cluster-wide, not only on this node.
                List instanceList = TFADbUtlHelper.getIndexEntry(
                                   new String[][] { {"data_type", "db_instance"}, {"hostname",""},{"db_unique_name",dbUniqueName}, {"timestamp",""}},
                                  true, 1);                                        
                if (instanceList != null && instanceList.size() != 0) {          
                    HashMap h2 = (HashMap) instanceList.get(0);
                    String instanceTstamp = (String) h2.get("timestamp");               
                    List instanceInfo = TFADbUtlHelper.getIndexEntry(
                                         new String[][] { {"data_type", "db_instance"}, {"hostname",""},{"db_unique_name",dbUniqueName},{"from",instanceTstamp},{"to",instanceTstamp},{"target",""},{"state",""},{"state_details",""},{"target_server",""},{"cardinality_id",""},{"oracle_sid",""}},
                                        true, 1000);  
                    // Keyed by "<db_unique_name>_<cardinality_id>", for example "db1_1" and
                    // "db1_2", so each instance slot is counted once.
                    HashMap instanceNameStateMap = new HashMap();
                    
                    for (Object o1: instanceInfo) {                     
                        HashMap instanceDetails = (HashMap) o1;                     
                        String referenceName = dbUniqueName + "_" + (String) instanceDetails.get("cardinality_id");
                        String instanceName = (String) instanceDetails.get("oracle_sid");
                        
                        if (  !(instanceNameStateMap.containsKey(referenceName))  ) {
                           instanceNameStateMap.put(referenceName,"inc");
                           String instanceState = (String) instanceDetails.get("state");
                           String instanceStatus = "";
                            // A state containing ONLINE or INTERMEDIATE in any case counts as
                            // ONLINE. For example, "INTERMEDIATE on n1" is ONLINE, while "OFFLINE"
                            // contains neither word and is OFFLINE.
                            Pattern p = Pattern.compile(Pattern.quote("ONLINE"), Pattern.CASE_INSENSITIVE);
                            Matcher m = p.matcher(instanceState);
                            Pattern p2 = Pattern.compile(Pattern.quote("INTERMEDIATE"), Pattern.CASE_INSENSITIVE);
                            Matcher m2 = p2.matcher(instanceState);
                            if (m.find() || m2.find())  {
                               instanceStatus = "ONLINE";
                               
                            }else
                               instanceStatus = "OFFLINE";
                            JsonObjectBuilder instanceJob = jsonFactory.createObjectBuilder();
                            instanceJob.add("NAME",instanceName);
                            instanceJob.add("TARGET",(String) instanceDetails.get("target"));
                            instanceJob.add("STATUS",instanceStatus);
                            instanceJob.add("STATE_DETAILS",(String) instanceDetails.get("state_details"));
                            instanceJob.add("TARGET_SERVER",(String) instanceDetails.get("target_server"));
                            
                            instanceCount++;
                            // CONNECT mirrors the status as 1 or 0. onlineCount feeds
                            // ONLINE_INSTANCES and the connection rule below.
                            if (  instanceStatus.equalsIgnoreCase("ONLINE")  ){
                               instanceJob.add("CONNECT",1);
                               onlineCount++;
                            }else
                               instanceJob.add("CONNECT",0);
                            jsonOracleInstance.add(instanceJob);                          
                        }
                    }
                    jsonDbObj.add("ONLINE_INSTANCES",onlineCount);
                    jsonDbObj.add("TOTAL_INSTANCES",instanceCount);
                    jsonDbObj.add("INSTANCE",jsonOracleInstance);
                    // No online instance sets CONNECTION to 0. A later successful PDB or FRA query
                    // can still raise it to 1.
                    if ( onlineCount == 0  )
                       connection = 0;
                }
                
                //database related events
                JsonArrayBuilder dbDdbEventArrBuilder = jsonFactory.createArrayBuilder(); 
                // Database events are taken from this node only and matched on the database name,
                // which may be the db_unique_name fallback.
                jsonDbObj.add("INCIDENTS",getIncidents(new String[][] { {"data_type","event"},{"hostname",(String) cmdsOutputMap.get("hostname")},{"component","RDBMS"},{"database",dbName},{"from",strFromDate},{"to",strToDate},{"name",""},{"content",""},{"source",""},{"timestamp",""},{"alertlevel",""},{"instance",""}},dbDdbEventArrBuilder,jsonFactory));   

                //tablespace usage
               JsonArrayBuilder cdbtablespace = jsonFactory.createArrayBuilder();
               String tsusage_sql = "select tablespace_name, ',', round(used_percent,2) from dba_tablespace_usage_metrics;";
               ArrayList<ArrayList<String>> tablespaceArr = null;
               try {
                    // Connects as sysdba using the home from state details and the OS user from
                    // the acl, both derived above.
                    String result = TFADbUtlHelper.runSql(statedetails, oracleSid, tsusage_sql, "sysdba",acl);
                    ArrayList<ArrayList<String>> out = TFADbUtlHelper.getNGroups("(\\w+)\\s+,\\s+(\\d*\\.?\\d*)", result, 2);
                    for (ArrayList<String> al : out) {
                       JsonObjectBuilder tbsUsage = jsonFactory.createObjectBuilder();
                       tbsUsage.add("TBS_NAME",al.get(0));
                       // A value that is not a number throws here. The catch below logs it, and
                       // only the tablespaces already added are kept.
                       tbsUsage.add("USED_PERCENT",Double.parseDouble(al.get(1)));
                       cdbtablespace.add(tbsUsage);
                    }
                    
                  } catch (Exception ex) { 
                    LogFile.writeLog("TelemetryHandler Exception CDB TABLESPACES ... " + ex.getMessage() );  
                    ex.printStackTrace();
                  } 
                jsonDbObj.add("CDB_TABLESPACES",cdbtablespace);
                
                
                //pdbs
                 JsonObjectBuilder pdbsStatus = jsonFactory.createObjectBuilder();
                 // Records which local SID the PDB list came from.
                 pdbsStatus.add("INSTANCE", oracleSid);
                 JsonArrayBuilder sgaPdbs = jsonFactory.createArrayBuilder();
                 
                 String sga_pdbs_sql = "column name format a30; \\n column open_mode a30; \\n select name, ',', open_mode from v\\$pdbs;";                 
                 try {
                      String sgaPdbsResult = TFADbUtlHelper.runSql(statedetails,oracleSid,sga_pdbs_sql, "sysdba",acl);
                      ArrayList<ArrayList<String>> outSgaPdbs = TFADbUtlHelper.getNGroups("(\\w+)\\s+,\\s+(\\w+)", sgaPdbsResult, 2);
                      // Any returned PDB row proves the SQL connection worked, so CONNECTION
                      // becomes 1.
                      if (outSgaPdbs != null && outSgaPdbs.size() > 0 ) {                      
                          connection = 1;
                      }
                      for ( ArrayList<String> sga : outSgaPdbs){
                       JsonObjectBuilder pdbsAttr = jsonFactory.createObjectBuilder();
                       pdbsAttr.add("PDB_NAME",sga.get(0));   
                       pdbsAttr.add("STATE",sga.get(1));
                       sgaPdbs.add(pdbsAttr);
                      }
                  } catch (Exception ex) { 
                    LogFile.writeLog("TelemetryHandler Exception PLUGGABLE DBS ... " + ex.getMessage() );  
                    ex.printStackTrace();
                  } 
                  pdbsStatus.add("STATUS", sgaPdbs);
                  jsonDbObj.add("PLUGGABLE_DBS", pdbsStatus);
                
                
                //fra pct
                String fra_sql = "select round(space_used*100/space_limit,2) from v\\$recovery_file_dest;";
                String fraResult = "";
                try {
                  // Takes the first whitespace-prefixed number in the output. Only a successful
                  // parse sets CONNECTION to 1. Any failure leaves CONNECTION unchanged and
                  // reports -1.0.
                  fraResult = TFADbUtlHelper.getFirstGroup("\\s+(\\d*\\.?\\d*)",TFADbUtlHelper.runSql(statedetails, oracleSid, fra_sql, "sysdba", acl));
                  fraUsedPct = Double.parseDouble(fraResult);
                  connection = 1; 
                } catch (Exception ex) {
                  fraUsedPct = -1.0;
                }
                jsonDbObj.add("FRA_USED_PCT", fraUsedPct);
                HashMap family_cmd2ExecuteMap = new HashMap();
                // Lists completed backups for this database through the command at this fixed
                // path. The output text is classified below.
                family_cmd2ExecuteMap.put("backup_complete", "/var/opt/oracle/bkup_api/bkup_api list --dbname " + dbName); // list completed backups
                HashMap family_cmdsOutputMap = HandlersUtil.execCmds(family_cmd2ExecuteMap);
                String bksummary = (String) family_cmdsOutputMap.get("backup_complete");
                // Result codes: 0 when the output says no backups exist, 1 when a line has
                // whitespace followed by a TAG-prefixed word, and -1 otherwise or when the output
                // is null.
                int finalBkup = 0;
                try{
                      Pattern p = Pattern.compile(Pattern.quote("This environment is still clean, no completed backups"), Pattern.CASE_INSENSITIVE);
                      Matcher m = p.matcher(bksummary);
                      if ( m.find() ) {
                          finalBkup = 0;
                      } else {
                         ArrayList<ArrayList<String>> bks_out = TFADbUtlHelper.getNGroups("\\s+(TAG\\w+)\\s+.*", bksummary, 1);
                         if (bks_out != null && bks_out.size() > 0) {
                                finalBkup = 1;
                         } else {
                           finalBkup = -1;
                         }
                      } 
                      
                } catch(Exception e){
                  finalBkup = -1;
                } 

                jsonDbObj.add("BACKUP_COMPLETE", finalBkup);
                // Final value: 1 if the PDB or FRA query succeeded, 0 if instances were found but
                // none was online, and -1 if neither case applies.
                jsonDbObj.add("CONNECTION", connection);                
                jsonDbArrBuilder.add(jsonDbObj);
            }
          }          
        }
      jsonObjBuilder.add("DATABASE",jsonDbArrBuilder);  

      //Service 
      JsonArrayBuilder jsonServiceArrBuilder = jsonFactory.createArrayBuilder();
      // Uses the same snapshot selection as the listener section, but the fallback looks for
      // service resources.
      boolean bothService = false;
      List service_entry = TFADbUtlHelper.getIndexEntry(new String[][] { {"data_type","processed_data_type"},{"data_type_proc","crs_resource"},{"hostname",""},{"timestamp", ""}},
                                                                        true, 1);   
      if (service_entry != null && service_entry.size() != 0) {
        bothService = true;
      } else 
        service_entry = TFADbUtlHelper.getIndexEntry(
                                 new String[][] { {"data_type", "crs_resource"}, {"hostname",""}, {"type", "ora.service.type"},{"name",""},{"timestamp",""}},
                                true, 1);   

      if (bothService == true || (service_entry != null && service_entry.size() != 0)) {
        HashMap lh = (HashMap) service_entry.get(0);
        String ls_tstamp = (String) lh.get("timestamp");
        // Fetches every service row in the chosen snapshot across all hosts, up to 1000.
        List dbsrvcList = TFADbUtlHelper.getIndexEntry(new String[][] { {"data_type", "crs_resource"}, {"hostname",""}, {"type", "ora.service.type"}, {"from",ls_tstamp},{"to",ls_tstamp}, {"name",""}, {"state",""},{"internal_state",""}},
                                                                      true, 1000); 
        HashMap serviceNameMap = new HashMap();             
        for (Object o: dbsrvcList) {                  
              HashMap serviceDetails = (HashMap) o;                        
              String dbsrvc = (String) serviceDetails.get("name");
              String serviceDbName = null;
              // Takes the text between "ora." and the next dot. For example, "ora.db1.svc1.svc"
              // gives "db1".
              serviceDbName = TFADbUtlHelper.getFirstGroup("ora\\.(\\w+)\\..*",dbsrvc);
              // Each service name is emitted once. Its per-host states are gathered in the loop
              // that follows.
              if (  !(serviceNameMap.containsKey(dbsrvc))  ) {
                serviceNameMap.put(dbsrvc,"inc");
                 JsonObjectBuilder jsonServiceObj = jsonFactory.createObjectBuilder();
                 jsonServiceObj.add("NAME", (String) serviceDetails.get("name"));
                 jsonServiceObj.add("DATABASE", serviceDbName);  
                 JsonArrayBuilder jsonDbstArrBuilder = jsonFactory.createArrayBuilder();  
                 for (Object hostObj: hostsInTFA) {
                    String hn = (String)hostObj;
                    JsonObjectBuilder jsonDbstObjBuilder = jsonFactory.createObjectBuilder();  
                    List dbsrv = TFADbUtlHelper.getIndexEntry(
                                   new String[][] { {"data_type", "crs_resource"}, {"hostname", hn}, {"type", "ora.service.type"},{"from",ls_tstamp},{"to",ls_tstamp}, {"name",dbsrvc},{"state",""},{"internal_state",""}},
                                   true, 1000);  
                    // Every row for a host appends a NODE/STATE pair. A state containing ONLINE in
                    // any case is reported as ONLINE, and anything else as OFFLINE.
                    for (Object s: dbsrv) {   
                      HashMap dbsrvMap = (HashMap) s;
                      Pattern p = Pattern.compile(Pattern.quote("ONLINE"), Pattern.CASE_INSENSITIVE);
                      String dbtstr = (String) dbsrvMap.get("state");
                      Matcher m = p.matcher(dbtstr);
                      String statofsrv = "";
                      if (m.find()) 
                        statofsrv="ONLINE";                                
                      else 
                        statofsrv="OFFLINE";
                      jsonDbstObjBuilder.add("NODE",hostRemapMap.get(hn));
                      jsonDbstObjBuilder.add("STATE",statofsrv);
                      jsonDbstArrBuilder.add(jsonDbstObjBuilder);
                    }
                 }
              jsonServiceObj.add("STATUS",jsonDbstArrBuilder);
              jsonServiceArrBuilder.add(jsonServiceObj);
             }
          }
       }
       jsonObjBuilder.add("SERVICE",jsonServiceArrBuilder);

      //filesystem usage
       JsonArrayBuilder disklist = jsonFactory.createArrayBuilder();
       // Looks up by short name first and retries with the long name only when the first result is
       // an empty list. Afterwards, hostnamelong holds the name used by the detail query.
       String[][] DiskQueryKey = { {"data_type","server_disk"}, {"hostname",(String) cmdsOutputMap.get("hostname")},{"timestamp",""}};
       List serverDiskList = TFADbUtlHelper.getIndexEntry(DiskQueryKey,true, 1);
       if (serverDiskList != null && serverDiskList.size() == 0) {
          hostnamelong = (String) cmdsOutputMap.get("hostnamelong"); //retry with the long host name
          // Replaces the hostname value in the same key array before the retry.
          DiskQueryKey[1][1] = hostnamelong;
          serverDiskList = TFADbUtlHelper.getIndexEntry(DiskQueryKey,true, 1);
       } else hostnamelong = (String) cmdsOutputMap.get("hostname");
         
       if (serverDiskList != null && serverDiskList.size() != 0) {              
          String serverTstamp =  (String) ((HashMap) serverDiskList.get(0)).get("timestamp");
          List itemDetailsList = TFADbUtlHelper.getIndexEntry(
                                 new String[][] { {"data_type", "server_disk"}, {"hostname",hostnamelong},{"from",serverTstamp},{"to",serverTstamp}, {"filesystem",""},{"used_percent",""},{"mountpoint",""}},
                                true, 1000);
            for (Object o: itemDetailsList) {          
               HashMap itemDetails = (HashMap) o;
               JsonObjectBuilder jop = jsonFactory.createObjectBuilder();
               jop.add("Disk_Name", (String) itemDetails.get("filesystem"));
               jop.add("MOUNT_POINT", (String) itemDetails.get("mountpoint"));
               String usedPercentage = (String) itemDetails.get("used_percent");
               // A value such as "85%" becomes 85. A non-integer value throws to the outer catch,
               // so the whole file is reported as "null".
               jop.add("USED_PERCENT", Long.parseLong(usedPercentage.replace("%","")));             
               disklist.add(jop);
            }
           // Disk_Status is added only when a snapshot was found. Otherwise the key is absent from
           // the output.
           jsonObjBuilder.add("Disk_Status", disklist);
        }

        JsonObjectBuilder jsonOsObj = jsonFactory.createObjectBuilder();
        //cpu usage
        String[][] serverCpuKey = { {"data_type","server_cpu"}, {"hostname",(String) cmdsOutputMap.get("hostname")},{"pct_user",""},{"pct_sys",""},{"pct_wio",""},{"pct_idle",""}};
        List sysCpuList = TFADbUtlHelper.getIndexEntry(serverCpuKey,true, 1);
        if (sysCpuList != null && sysCpuList.size() == 0) {
          hostnamelong = (String) cmdsOutputMap.get("hostnamelong"); //retry with the long host name
          serverCpuKey[1][1] = hostnamelong;
          sysCpuList = TFADbUtlHelper.getIndexEntry(serverCpuKey,true, 1);
        } else hostnamelong = (String) cmdsOutputMap.get("hostname");

        if ( sysCpuList != null && sysCpuList.size() != 0 ) {
           HashMap hs = (HashMap) sysCpuList.get(0);
           // The percentages must be whole numbers. A decimal string throws, which ends the run
           // through the outer catch.
           jsonOsObj.add("CPU_USR",Long.parseLong((String) hs.get("pct_user")));
           jsonOsObj.add("CPU_SYS",Long.parseLong((String) hs.get("pct_sys")));
           jsonOsObj.add("CPU_OIWAIT",Long.parseLong((String) hs.get("pct_wio")));
           jsonOsObj.add("CPU_IDLE",Long.parseLong((String) hs.get("pct_idle")));           
        }
        
        //memory usage
        List memoryState = TFADbUtlHelper.getIndexEntry(
                                 new String[][] { {"data_type", "server_memory"}, {"hostname",hostnamelong},{"total_memory",""},{"free_memory",""},{"swap_total",""},{"swap_free",""}},
                                true, 1);   

        if ( memoryState != null && memoryState.size() != 0 ) {
             HashMap hs2 = (HashMap) memoryState.get(0);
             // Strips the " kB" suffix. For example, "16384 kB" becomes 16384.
             jsonOsObj.add("MEM_TOTAL_KB",Long.parseLong( ((String) hs2.get("total_memory")).replace(" kB", "")));
             jsonOsObj.add("MEM_FREE_KB",Long.parseLong( ((String) hs2.get("free_memory")).replace(" kB", "")));
             jsonOsObj.add("MEM_SWAP_TOTAL_KB",Long.parseLong( ((String) hs2.get("swap_total")).replace(" kB", "")));
             jsonOsObj.add("MEM_SWAP_FREE_KB",Long.parseLong( ((String) hs2.get("swap_free")).replace(" kB", "")));           
        }
        // Always present, even as an empty object when neither the CPU nor the memory data was
        // found.
        jsonObjBuilder.add("OS_UTILIZATION", jsonOsObj);
        jsonOuterObject = jsonObjBuilder.build();

        try {
          // Removes the file from the same minute of an earlier hour. A delete failure is only
          // logged, and the write is still attempted.
          java.nio.file.Files.deleteIfExists(new File(jsonFile).toPath());
        } catch (Exception ex) {
          LogFile.writeLog("TelemetryHandler Exception new file, delete if exists ... " + ex.getMessage() );  
          ex.printStackTrace();
        }
       // A write failure, or an exception after the path was built, turns the reported path into
       // the string "null".
       if (JSONUtil.writeJson(jsonOuterObject, jsonFile) == false)
          jsonFile = "null";

      } catch (Exception ex) {
        // Any uncaught failure in the sections above lands here. Nothing is written, and "null" is
        // reported.
        LogFile.writeLog("TelemetryHandler Exception ... " + ex.getMessage() );  
        ex.printStackTrace();
        jsonFile = "null";
      
      }
      Output.printTrace("TelemetryHandler done (" + new Date() + ") for " + jsonFile, 3);
    // The path is returned inside this message text, not as a bare path.
    return "JsonFile to generate " + jsonFile; 
  }


  /**
   * Fetches up to 1000 event entries matching queryKeys and appends one object per kept entry to
   * incidentArrBuilder, which is then returned. Each object holds the content, the time, a type
   * and severity from the incident type list, and a fixed ACTION value.
   */
  private static JsonArrayBuilder getIncidents(String queryKeys[][], JsonArrayBuilder incidentArrBuilder, JsonBuilderFactory jsonFactory)
  {
    String type = "";
    String target = "";
    String details = "";
    String alertType = "";
    String actionType = "";
    String actionClass = "";
    List entries = TFADbUtlHelper.getIndexEntry(queryKeys, true, 1000);
    for (Iterator entryIter = entries.iterator(); entryIter.hasNext(); ) {
      JsonObjectBuilder o = jsonFactory.createObjectBuilder();
      HashMap incidentMap = (HashMap) entryIter.next();                          
      // Uppercased so that it matches the case of the component:event keys in the type list.
      String eventName = ((String) incidentMap.get("name")).toUpperCase();
      String component = (String) incidentMap.get("component");
      details = (String) incidentMap.get("content");
      // Entries whose content mentions "Incident details in", in any case, are dropped entirely.
      if ( Pattern.compile(Pattern.quote("Incident details in"), Pattern.CASE_INSENSITIVE).matcher(details).find() ) {
         continue;
      }
      String comp = (String) incidentMap.get("source");
      String alertLevel = (String) incidentMap.get("alertlevel");
      String eventstamp = (String) incidentMap.get("timestamp");
      // A missing or empty component becomes "UNK", which also steers the type lookup below.
      if (component == null || (component != null && component.length() == 0))
        component = "UNK";

       // INSTANCE is written only for RDBMS events, and only when the entry carries an instance
       // value.
       if (component != null && component.equalsIgnoreCase("RDBMS")) {
         if ( incidentMap.get("instance") != null  )
            o.add("INSTANCE",(String) incidentMap.get("instance"));
       }
       o.add("INCIDENT",details);
       try {         
          // Converts a 17-digit stored stamp to the readable format. If parsing fails, the failure
          // is logged and INCIDENT_TIME is left out of this object.
          o.add("INCIDENT_TIME", customFormat.format(dateFormat.parse(eventstamp)));
       } catch (ParseException e) {
            LogFile.writeLog("TelemetryHandler Exception INCIDENT TIME ... " + e.getMessage() );    
            e.printStackTrace();
       } 
      type = null;
      target = null;
        // look up by component and event name, then by component, then the generic entry
        TFADbUtlIncidentTypeList eventTypeDetails =  Global.dbUtlIncidentTypeList.get(component+":"+eventName);
        // Example: component "CRS" and event "X" try "CRS:X", then "CRS:CRS", then "UNK:UNK".
        if (eventTypeDetails == null) {
                  eventTypeDetails =  Global.dbUtlIncidentTypeList.get(component+":"+component);
                  if (eventTypeDetails == null) {
                     eventTypeDetails =  Global.dbUtlIncidentTypeList.get("UNK:UNK");
                  }
        }

        String incidentcomponent = eventTypeDetails.getIncComponent();
        String incidentError = eventTypeDetails.getIncError();
        // Only the type and severity reach the JSON. The component and error read here are not
        // written.
        String incidentType = eventTypeDetails.getIncType();
        Integer incidentSeverity = (Integer) eventTypeDetails.getIncSeverity();
       o.add("INCIDENT_TYPE", incidentType);
       o.add("SEVERITY", incidentSeverity.intValue());
       // Every incident carries this same placeholder value.
       o.add("ACTION", "<action_tag>");
       incidentArrBuilder.add(o);
    }// for loop
    return incidentArrBuilder; 
   }
}
