package oracle.rat.tfa;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.stream.JsonGenerator;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Helpers of the database utilities: regular-expression groups, SQL through the SQL client, and
 * queries and updates of the shared index (IndexGlobals.dataIndexer). Query rows are {field, value}
 * as described in TFAIndexSearcher; every change is committed at once.
 */
public class TFADbUtlHelper
{
   /** Group 1 of the first match, "" when none. */
   public static String getFirstGroup(String regex, String input)
   {
      Matcher m = Pattern.compile(regex).matcher(input == null ? "" : input);
      return m.find() && m.groupCount() >= 1 && m.group(1) != null ? m.group(1).trim() : "";
   }

   /** Groups 1..n of every match. */
   public static ArrayList<ArrayList<String>> getNGroups(String regex, String input, int n)
   {
      ArrayList<ArrayList<String>> out = new ArrayList<ArrayList<String>>();
      Matcher m = Pattern.compile(regex).matcher(input == null ? "" : input);
      while (m.find())
      {
         ArrayList<String> groups = new ArrayList<String>();
         for (int i = 1; i <= n && i <= m.groupCount(); i++)
            groups.add(m.group(i));
         out.add(groups);
      }
      return out;
   }

   /**
    * Output of the SQL client of oracleHome connected "/ as role" to sid, run as osUser; "" on failure.
    * The SQL goes through the shell inside double quotes and printf %b, so \$ and \n work as written.
    */
   public static String runSql(String oracleHome, String sid, String sql, String role, String osUser)
   {
      String script = "ORACLE_HOME='" + oracleHome + "'; ORACLE_SID='" + sid + "'; export ORACLE_HOME ORACLE_SID; printf '%b\\n' \""
         + sql + "\" | \"$ORACLE_HOME/bin/sqlplus\" -S '/ as " + role + "'";
      File tmp = null;
      try
      {
         tmp = File.createTempFile("tfasql", ".out");
         ProcessBuilder pb = osUser == null || osUser.isEmpty() || osUser.equals(System.getProperty("user.name"))
            ? new ProcessBuilder("/bin/sh", "-c", script) : new ProcessBuilder("su", osUser, "-c", script);
         Process p = pb.redirectOutput(tmp).redirectError(ProcessBuilder.Redirect.DISCARD).start();
         if (!p.waitFor(120, TimeUnit.SECONDS))
            p.destroyForcibly();
         return new String(Files.readAllBytes(tmp.toPath()));
      }
      catch (Exception e)
      {
         Output.printTrace("TFADbUtlHelper runSql failed : " + e.getMessage(), 3);
         return "";
      }
      finally
      {
         if (tmp != null)
            tmp.delete();
      }
   }

   private static TFAIndexer indexer()
   {
      if (IndexGlobals.dataIndexer == null)
         TFAIndexer.setInstance(Properties.tfaHome, Properties.outputDir + File.separator + "index");
      return IndexGlobals.dataIndexer;
   }

   private static String[][] rows(HashMap<String, String> fields)
   {
      String[][] rows = new String[fields.size()][];
      int i = 0;
      for (Map.Entry<String, String> e : fields.entrySet())
         rows[i++] = new String[] { e.getKey(), e.getValue() == null ? "" : e.getValue() };
      return rows;
   }

   public static List<HashMap<String, String>> getIndexEntry(String[][] query, boolean newestFirst, int max)
   {
      return getIndexEntry(Arrays.asList(new String[][][] { query }), newestFirst, max);
   }

   public static List<HashMap<String, String>> getIndexEntry(HashMap<String, String> query, boolean newestFirst, int max)
   {
      return getIndexEntry(rows(query), newestFirst, max);
   }

   /** Records matching any of the queries, with every field the queries name ("" when missing). */
   public static List<HashMap<String, String>> getIndexEntry(List<String[][]> queries, boolean newestFirst, int max)
   {
      List<String> fields = new ArrayList<String>();
      BooleanQuery.Builder any = new BooleanQuery.Builder();
      for (String[][] q : queries)
      {
         for (String[] row : q)
            if (!row[0].equals("from") && !row[0].equals("to") && !fields.contains(row[0]))
               fields.add(row[0]);
         any.add(TFAIndexSearcher.buildQuery(q), Occur.SHOULD);
      }
      try
      {
         indexer();
         IndexSearcher s = TFAIndexSearcher.acquire();
         if (s == null)
            return new ArrayList<HashMap<String, String>>();
         try
         {
            return TFAIndexSearcher.search(s, queries.size() == 1 ? TFAIndexSearcher.buildQuery(queries.get(0)) : any.build(),
               fields, newestFirst, max);
         }
         finally
         {
            TFAIndexSearcher.release(s);
         }
      }
      catch (Exception e)
      {
         Output.printTrace("TFADbUtlHelper getIndexEntry failed : " + e.getMessage(), 1);
         return new ArrayList<HashMap<String, String>>();
      }
   }

   /** Null values match any value. */
   public static boolean existsIndexEntry(HashMap<String, String> query)
   {
      try
      {
         indexer();
         IndexSearcher s = TFAIndexSearcher.acquire();
         if (s == null)
            return false;
         try
         {
            return s.count(TFAIndexSearcher.buildQuery(rows(query))) > 0;
         }
         finally
         {
            TFAIndexSearcher.release(s);
         }
      }
      catch (Exception e)
      {
         Output.printTrace("TFADbUtlHelper existsIndexEntry failed : " + e.getMessage(), 1);
         return false;
      }
   }

   /** Deletes every matching document. */
   public static synchronized boolean deleteDocument(HashMap<String, String> query)
   {
      try
      {
         TFAIndexer ix = indexer();
         IndexWriter w = ix == null ? null : ix.getIndexWriter();
         if (w == null)
            return false;
         Query q = TFAIndexSearcher.buildQuery(rows(query));
         w.deleteDocuments(q);
         ix.commit();
         return true;
      }
      catch (Exception e)
      {
         Output.printTrace("TFADbUtlHelper deleteDocument failed : " + e.getMessage(), 1);
         return false;
      }
   }

   /** Indexes the fields as one JSON record, data_type first (null values are left out). */
   public static synchronized boolean indexFields(HashMap<String, String> fields)
   {
      TFAIndexer ix = indexer();
      IndexWriter w = ix == null ? null : ix.getIndexWriter();
      if (w == null || !w.isOpen())
         return false;
      StringWriter json = new StringWriter();
      JsonGenerator g = Json.createGenerator(json).writeStartObject();
      if (fields.get("data_type") != null)
         g.write("data_type", fields.get("data_type"));
      for (Map.Entry<String, String> e : fields.entrySet())
         if (!e.getKey().equals("data_type") && e.getValue() != null)
            g.write(e.getKey(), e.getValue());
      g.writeEnd().close();
      // the operation count, not the document count, which a merge of deleted documents can lower meanwhile
      long before = w.getMaxCompletedSequenceNumber();
      ix.indexRecord(json.toString());
      boolean added = w.getMaxCompletedSequenceNumber() > before;
      ix.commit();
      return added;
   }

   /**
    * Keeps one score record (data_type = currScoreKey) per host: insert adds the resource's points to
    * the current and the maximum score, insert_re gives them back, unavailable takes them off, and
    * scorethread only restamps it; the current score stays within 0..maximum.
    */
   public static synchronized void updateCurrScore(String host, String source, int score, String currScoreKey, String timestamp)
   {
      HashMap<String, String> query = new HashMap<String, String>();
      query.put("data_type", currScoreKey);
      query.put("hostname", host);
      query.put("score", "");
      query.put("maxscore", "");
      List<HashMap<String, String>> old = getIndexEntry(query, true, 1);
      int curr = old.isEmpty() ? 0 : toInt(old.get(0).get("score"));
      int max = old.isEmpty() ? 0 : toInt(old.get(0).get("maxscore"));
      if (source.equalsIgnoreCase("insert"))
      {
         curr += score;
         max += score;
      }
      else if (source.equalsIgnoreCase("insert_re"))
         curr += score;
      else if (source.equalsIgnoreCase("unavailable"))
         curr -= score;
      curr = Math.max(0, Math.min(curr, max));
      query.remove("score");
      query.remove("maxscore");
      deleteDocument(query);
      query.put("score", String.valueOf(curr));
      query.put("maxscore", String.valueOf(max));
      query.put("source", source);
      query.put("timestamp", timestamp == null || timestamp.isEmpty() ? new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) : timestamp);
      indexFields(query);
   }

   private static int toInt(String s)
   {
      try
      {
         return Integer.parseInt(s.trim());
      }
      catch (Exception e)
      {
         return 0;
      }
   }
}
