/*
 * Loads task definitions once and runs them on request as shell commands. The lazily created
 * singleton parses tasks.xml in the resources directory, mapping each task id to its description
 * and the text of its first command element; tasks without a command are skipped, and a read or
 * parse failure keeps only what was mapped before it. runTasks looks up each requested id, prints
 * a header, and streams the command's merged stdout and stderr line by line to the writer, going
 * on to the next id after a failure.
 */
package oracle.rat.tfa.xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Tasks of resources/tasks.xml: &lt;task id description&gt;&lt;command&gt;...&lt;/command&gt;&lt;/task&gt;. A task is
 * run as a shell command and its output is written to the client.
 */
public class TasksXMLReader
{
   private static TasksXMLReader instance = null;

   /**
    * Each value is a pair: index 0 the description, index 1 the command text; a repeated id keeps
    * the last task.
    */
   private Map<String, String[]> tasks = new HashMap<String, String[]>();

   private TasksXMLReader()
   {
      File f = new File(Properties.resourcesDir + File.separator + "tasks.xml");
      try
      {
         NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("task");
         for (int i = 0; i < list.getLength(); i++)
         {
            Element t = (Element) list.item(i);
            NodeList cmd = t.getElementsByTagName("command");
            if (cmd.getLength() > 0)
               tasks.put(t.getAttribute("id").trim(), new String[] { t.getAttribute("description"), cmd.item(0).getTextContent().trim() });
         }
      }
      catch (Exception e)
      {
         Output.printTrace("TasksXMLReader : cannot read " + f + " : " + e.getMessage(), 1);
      }
   }

   public static synchronized TasksXMLReader getInstance()
   {
      if (instance == null)
         instance = new TasksXMLReader();
      return instance;
   }

   /** Runs the tasks in order, printing a header line and the command output for each. */
   public void runTasks(List taskIds, PrintWriter out)
   {
      for (Object id : taskIds)
      {
         // Ids are matched by their string form, so Integer 3 finds task "3".
         String[] task = tasks.get(String.valueOf(id));
         if (task == null)
         {
            out.println("Task " + id + " not found");
            continue;
         }
         out.println("Task " + id + " : " + task[0] + " [" + task[1] + "]");
         try
         {
            Process p = new ProcessBuilder("/bin/sh", "-c", task[1]).redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            // All output is read before waiting for the process to end; the exit status is not
            // printed.
            while ((line = in.readLine()) != null)
               out.println(line);
            in.close();
            p.waitFor();
         }
         catch (Exception e)
         {
            out.println("Task " + id + " failed : " + e.getMessage());
         }
      }
   }
}
