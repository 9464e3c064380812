/*
 * Runs one profile member command on its own thread and handles the JSON file that the command
 * output names. In manual mode a java command calls a static, argument-less generateJson method on
 * a handler class found by reflection, and any other language runs the tfactl command with a
 * 30-second limit; for telemetry, the named file is uploaded to object storage when the
 * environment is ATP and an OSS URL is set. In auto mode the tfactl command runs, and its JSON
 * file is indexed and then deleted. stopThread and lastRun are only stored; run() reads neither.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Utilities;

public class TFADbUtlRunnerThread extends Thread {

  /**
   * These fields default to empty strings, but the constructor stores whatever is passed,
   * including null.
   */
  private String profMemberCommandId = "";
  private String profMemberCmdMode = "";
  private String profMemberCmdLanguage = "";
  private String tfactlCommand = "";

  private boolean stopThread = false;
  private Date lastRun = null;

  TFADbUtlRunnerThread(String profMemberCommandId,
      String profMemberCmdMode,
      String profMemberCmdLanguage,
      String tfactlCommand) {
    this.profMemberCommandId = profMemberCommandId;
    this.profMemberCmdMode = profMemberCmdMode;
    this.profMemberCmdLanguage = profMemberCmdLanguage;
    this.tfactlCommand = tfactlCommand;
  }

  public void run() {
    String retVal = "";

    Thread.currentThread().setName("TFADbUtlRunnerThread");

    // Returns only when all four values are null, as with the thread main() starts.
    if (this.profMemberCommandId == null && this.profMemberCmdMode == null
        && this.tfactlCommand == null && this.profMemberCmdLanguage == null)
      return;

    Output.printTrace(
        "TFADbUtlRunnerThread about to execute the command: " + this.tfactlCommand, 3);
    Output.printTrace(
        "TFADbUtlRunnerThread profMemberCommandId=" + this.profMemberCommandId
            + ", profMemberCmdMode=" + this.profMemberCmdMode
            + ", profMemberCmdLanguage=" + this.profMemberCmdLanguage,
        3);

    if (profMemberCmdMode.equalsIgnoreCase("manual")) {

      if (profMemberCmdLanguage.equalsIgnoreCase("java")) {
        /* skip the first telemetry calls */
        if (Global.tfaDbUtlTelemetryFirstCall < 3) {
          if (profMemberCommandId.equalsIgnoreCase("telemetry")) {
            Global.tfaDbUtlTelemetryFirstCall++;
            return;
          }
        }

        try {
          /* handler class is derived from the command id, e.g. telemetry -> TelemetryHandler */
          Class<?> cls = Class.forName("oracle.rat.tfa.handlers."
              + this.profMemberCommandId.substring(0, 1).toUpperCase()
              + this.profMemberCommandId.substring(1).toLowerCase() + "Handler");

          try {
            Method method = cls.getDeclaredMethod("generateJson");
            // invoke(null) needs a static method; if the lookup or the call fails, the trace is
            // printed and retVal stays empty.
            retVal = (String) method.invoke(null);
          } catch (NoSuchMethodException | SecurityException | IllegalArgumentException
              | InvocationTargetException e) {
            e.printStackTrace();
          }
        } catch (ClassNotFoundException | IllegalAccessException e) {
          e.printStackTrace();
        }

      } else { // not java, so run the tfactl command
        retVal = ExecUtil.execCommand(this.tfactlCommand, 30, TimeUnit.SECONDS);
      }

      Output.printTrace("TFADbUtlRunnerThread callable retVal: " + retVal, 3);

      Output.printTrace("TFADbUtlRunnerThread retVal=" + retVal, 3);

      if (profMemberCommandId.equalsIgnoreCase("telemetry")) {
        String jsonFile = TFADbUtlHelper.getFirstGroup("JsonFile to generate (.*)", retVal);
        File file = new File(jsonFile);
        // A path that does not exist or names a directory becomes the string null, which the
        // upload condition below rejects.
        if (file == null || !file.exists() || file.isDirectory()) {
          jsonFile = "null";
        }
        /* upload the generated JSON file to object storage on ATP */
        if (Properties.envType != null && Properties.envType.equals("ATP") && Global.ossUrl != null
            && !Global.ossUrl.isEmpty() && !Global.ossUrl.equals("null") && jsonFile != null
            && !jsonFile.equalsIgnoreCase("null")) {
          Utilities.upload_to_OSS(jsonFile);
        }
      }

    } else {
      /* auto */
      try {
        retVal = ExecUtil.execCommand(this.tfactlCommand, 30, TimeUnit.SECONDS);
        Output.printTrace("TFADbUtlRunnerThread callable retVal: " + retVal, 3);

        String pattern = "JsonFile to generate (.*)";
        String jsonFile = TFADbUtlHelper.getFirstGroup(pattern, retVal);

        /* run indexer here, and persist the doc */
        boolean retBool = TFADbUtlIndexer.indexJSON(jsonFile);
        if (retBool) {
          Output.printTrace("TFADbUtlRunnerThread JsonFile indexed.", 3);
        } else {
          Output.printTrace("TFADbUtlRunnerThread JsonFile not indexed.", 3);
        }
        /* delete the jsonFile */
        try {
          // The file is deleted whether or not indexing succeeded.
          Files.deleteIfExists((new File(jsonFile)).toPath());
        } catch (Exception e) {
          /* failure to delete the JSON file is ignored */
        }

      } catch (Exception e) {
        // Errors are only traced, also those without a message; the thread then ends.
        Output.print("Exception in TFADbUtlRunnerThread : " + e.getMessage());
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        String stackTrace = errors.toString();
        Output.printTrace("TFADbUtlRunnerThread stacktrace " + stackTrace, 3);
      }

    }

  }

  public void stopThread() {
    // Only records the request; run() never checks this flag, so it does not stop a command that
    // is running.
    this.stopThread = true;
  }

  public void setLastRun(Date lastRun) {
    this.lastRun = lastRun;
  }

  public Date getLastRun() {
    return lastRun;
  }

  public static void main(String[] args) {
    new TFADbUtlRunnerThread(null, null, null, null).start();
  }

}
