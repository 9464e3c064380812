package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.HashMap;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

/**
 * 
 *         Parent Threads dispatches plugin requests received from client into
 *         different plugin objects. Using this object method, each of these
 *         plugin objects parses the JSON, executes the plugin specific code
 *         via CommandLine and returns the output as a JSON to parent thread.
 */

public class TFAPlugin {
  public String   pluginName   = null;
  public String   tfaHome = null;
  
  public TFAPlugin(String pluginName, String tfaHome) {
    this.pluginName = pluginName;
    this.tfaHome = tfaHome;
  }
  
  /**
   * Parses the input Request JSON and unboxing the parsed values
   * into HashMap
   */
  public void parseRequestConfig( String reqConfig, HashMap<String,String> reqInput) {
    
    // getString and getBoolean throw if a key is missing or has the wrong type. Every request
    // needs hostname, action and clusterwide. Requests for cnsmon also need indexChanges, keyList
    // and notifyLevel.
    JsonReader   jsonReader   = Json.createReader(new StringReader(reqConfig));
    JsonObject   jsonObject   = jsonReader.readObject();  
    jsonReader.close();
    reqInput.put("hostname", jsonObject.getString("hostname"));
    reqInput.put("action", jsonObject.getString("action"));
    reqInput.put("clusterwide", String.valueOf(jsonObject.getBoolean("clusterwide")));
    
    if(pluginName.equalsIgnoreCase("cnsmon"))
    {
      reqInput.put("indexChanges", String.valueOf(jsonObject.getBoolean("indexChanges")));
      reqInput.put("keyList", jsonObject.getString("keyList"));
      reqInput.put("notifyLevel", jsonObject.getString("notifyLevel"));
    }
  }

  /**
   * Executes the plugin action requested for and returns the output in JSON format
   */
  public String processRequest(String tfaPlugin, String reqConfig) {
    
    String tfaSetupValue = CommandLine.getTFASetupValue(tfaHome, "DAEMON_OWNER");
    String loggedInUser = Properties.getUserName();
    // This is true only when DAEMON_OWNER matches the current user. A null setup value counts as
    // non-root, which selects NonRootport.txt.
    boolean isRoot = (tfaSetupValue != null && tfaSetupValue.equals(loggedInUser)) ? true : false;
    String port  = get_TFA_port(isRoot);
    String jsonResult = "";
    HashMap<String,String> reqInput = new HashMap<String,String>();
    reqInput.put("json", tfaPlugin);
    parseRequestConfig(reqConfig, reqInput);

    // Arguments are joined with _TFAARGSEP_. For example, hostname "node1", action "start", plugin
    // "cnsmon" and clusterwide true give "node1:start:-json_TFAARGSEP_cnsmon_TFAARGSEP_-c".
    String command =
      reqInput.get("hostname") + ":" + reqInput.get("action") + ":-json_TFAARGSEP_" + tfaPlugin;

    // Add clusterwide parameter
    if (reqInput.get("clusterwide").equalsIgnoreCase("true")) {
      command += "_TFAARGSEP_-c";
    }

    if(pluginName.equalsIgnoreCase("cnsmon"))
    {
      if(reqInput.get("indexChanges").equalsIgnoreCase("true"))
      {
        command += "_TFAARGSEP_-indexChanges";
        // An empty keyList is sent as the literal "null", so the argument after -indexChanges is
        // always present.
        if(reqInput.get("keyList").equalsIgnoreCase(""))
        {
          command += "_TFAARGSEP_" + "null";
        }
        else
          command += "_TFAARGSEP_" + reqInput.get("keyList");
      }
      command += "_TFAARGSEP_-notifyLevel_TFAARGSEP_" + reqInput.get("notifyLevel");
    }

    // Generate command
    LogFile.printClientTrace("TFAPlugin: tfaHome - "+tfaHome);
    LogFile.printClientTrace("TFAPlugin: port - "+port);
    LogFile.printClientTrace("TFAPlugin: command - "+command);
    // The masked form is what gets passed on. The raw form is traced above it for comparison.
    String cmdStr = Utilities.maskSplChars(command);
    LogFile.printClientTrace("TFAPlugin: command - "+cmdStr);
     
    String[] args =
      new String[] { "-tfaHome", tfaHome, "-port", port,
                     cmdStr };
    jsonResult = CommandLine.processTFARequest(args);
    LogFile.printClientTrace("TFAPlugin: processTFARequest output - "+jsonResult);
    return jsonResult;
  }

  /**
   * Reads the TFA port value
   * @param root_yn - flag to indicate if TFA is being run by root user
   * @return String - port number
   */
  public String get_TFA_port( boolean root_yn ) 
  {
      String port_dir = "";
      if( root_yn ) {
        port_dir = tfaHome + File.separator + "internal" + File.separator + "port.txt";
      } else {
        port_dir = tfaHome + File.separator + "internal" + File.separator + "NonRootport.txt";
      }
      File file_ptr = new File(port_dir);
      String port = ""; 
      try (BufferedReader reader = new BufferedReader(new FileReader(file_ptr))) {
        String line;
        // Only the last line of the file is kept. An empty or unreadable file yields "", which is
        // then passed as the port.
        while ((line = reader.readLine()) != null)
        {
          port = line;
        }
      } catch (Exception e) {
        LogFile.printClientLog("Exception encountered - " + e.getMessage());
      }
      return port.trim();
  }
}
