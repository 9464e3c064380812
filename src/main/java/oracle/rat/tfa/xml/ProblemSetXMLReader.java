package oracle.rat.tfa.xml;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Problem sets of resources/problemsets.xml: &lt;problemset name description&gt; elements, each with
 * &lt;task id&gt; children naming tasks of tasks.xml. Problem sets are numbered from 1 in file order.
 * A missing or unreadable file gives no problem sets.
 */
public class ProblemSetXMLReader
{
   private static ProblemSetXMLReader instance = null;

   private List<String> names = new ArrayList<String>();
   private List<List<String>> taskIds = new ArrayList<List<String>>();

   private ProblemSetXMLReader()
   {
      File f = new File(Properties.resourcesDir + File.separator + "problemsets.xml");
      try
      {
         NodeList sets = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("problemset");
         for (int i = 0; i < sets.getLength(); i++)
         {
            Element set = (Element) sets.item(i);
            String desc = set.getAttribute("description");
            names.add(set.getAttribute("name") + (desc.length() > 0 ? " : " + desc : ""));
            List<String> ids = new ArrayList<String>();
            NodeList tasks = set.getElementsByTagName("task");
            for (int j = 0; j < tasks.getLength(); j++)
               ids.add(((Element) tasks.item(j)).getAttribute("id").trim());
            taskIds.add(ids);
         }
      }
      catch (Exception e)
      {
         Output.printTrace("ProblemSetXMLReader : cannot read " + f + " : " + e.getMessage(), 1);
      }
   }

   public static synchronized ProblemSetXMLReader getInstance()
   {
      if (instance == null)
         instance = new ProblemSetXMLReader();
      return instance;
   }

   /** Prints "n. name : description" for each problem set. */
   public static void listProblemSets(PrintWriter out)
   {
      List<String> names = getInstance().names;
      for (int i = 0; i < names.size(); i++)
         out.println((i + 1) + ". " + names.get(i));
   }

   public int getNumberOfProblemSets()
   {
      return names.size();
   }

   /** Task ids of problem set number probNum (1-based); empty when there is none. */
   public List<String> getTaskIdsForProblem(String probNum)
   {
      try
      {
         return new ArrayList<String>(taskIds.get(Integer.parseInt(probNum.trim()) - 1));
      }
      catch (Exception e)
      {
         return new ArrayList<String>();
      }
   }
}
