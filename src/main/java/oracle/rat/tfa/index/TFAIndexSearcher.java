/*
 * Answers index lookups by turning a flat JSON object into a Lucene query, running it, and
 * returning the matching documents as a {"Result":[...]} JSON string. Both entry points parse the
 * JSON with toRows and pick an index in search: the live writer through a shared SearcherManager
 * when the location matches IndexGlobals.dataIndexer, otherwise a reader opened on the directory.
 * buildQuery builds the query, every hit is collected and sorted in memory, and toResultJson
 * serialises the result. The static manager and managerWriter are shared by all callers and change
 * only under acquire's lock. Each acquire must be paired with a release. Failures are logged and
 * give an empty result.
 */
package oracle.rat.tfa.index;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.store.FSDirectory;

import oracle.rat.tfa.util.Output;

/**
 * Searches an index. Queries are rows {field, value}: a non-empty value must match exactly (any case),
 * "" only asks for the field, "from"/"to" bound "timestamp" (yyyyMMddHHmmssSSS, inclusive) in both
 * forms the indexer writes it (lower-cased term or LongPoint). The live index of
 * IndexGlobals.dataIndexer is read near-real-time from its writer, any other index from disk.
 */
public class TFAIndexSearcher
{
   private String tfaHome;
   private String indexLoc;
   /**
    * A single SearcherManager serves the whole JVM and is tied to the writer held in
    * managerWriter. acquire replaces both when the indexer's writer changes.
    */
   private static SearcherManager manager = null;
   private static IndexWriter managerWriter = null;

   public TFAIndexSearcher(String tfaHome, String indexLoc)
   {
      this.tfaHome = tfaHome;
      this.indexLoc = indexLoc;
   }

   /** Newest record matching the flat JSON query, all stored fields: {"Result":[{...}]} or {"Result":[]}. */
   public String fetchLatestRecord(String searchJson)
   {
      try
      {
         // With newestFirst true and max 1, only the first hit after sorting is kept. displayDates
         // is false, so "from" and "to" must already be in the index's yyyyMMddHHmmssSSS form.
         return toResultJson(search(indexLoc, toRows(searchJson, false), null, true, 1));
      }
      catch (Exception e)
      {
         Output.printTrace("TFAIndexSearcher: fetchLatestRecord failed: " + e.getMessage(), 1);
         // Any failure, such as malformed JSON or an IO error, is logged at level 1 and returns
         // the empty result instead of an exception.
         return "{\"Result\":[]}";
      }
   }

   /**
    * Arguments -tfahome H -indexloc L -json Q -fields all|f1,f2. Q is a flat JSON object of exact
    * values plus "from"/"to" as MM/dd/yyyy HH:mm:ss. Returns the matches, oldest first, as {"Result":[...]}.
    */
   public static String indexSearch(String[] args)
   {
      String loc = null;
      String json = "{}";
      List<String> fields = null;
      // Arguments are read in pairs. An unknown flag such as -tfahome is skipped together with its
      // value, and a trailing flag without a value is ignored. With -fields all, fields stays null
      // and every stored field is returned.
      for (int i = 0; i + 1 < args.length; i += 2)
      {
         if (args[i].equals("-indexloc"))
            loc = args[i + 1];
         else if (args[i].equals("-json"))
            json = args[i + 1];
         else if (args[i].equals("-fields") && !args[i + 1].equalsIgnoreCase("all"))
            fields = Arrays.asList(args[i + 1].split(","));
      }
      try
      {
         // Results come oldest first with no limit. When no -indexloc is given, only the live
         // index can answer.
         return toResultJson(search(loc, toRows(json, true), fields, false, 0));
      }
      catch (Exception e)
      {
         Output.printTrace("TFAIndexSearcher: indexSearch failed: " + e.getMessage(), 1);
         return "{\"Result\":[]}";
      }
   }

   private static String[][] toRows(String json, boolean displayDates) throws Exception
   {
      List<String[]> rows = new ArrayList<String[]>();
      try (JsonReader reader = Json.createReader(new StringReader(json)))
      {
         for (Map.Entry<String, JsonValue> e : reader.readObject().entrySet())
         {
            JsonValue v = e.getValue();
            // A non-string JSON value keeps its JSON text, so the number 42 becomes "42" and true
            // becomes "true".
            String value = v instanceof JsonString ? ((JsonString) v).getString() : v.toString();
            // Display dates are converted to the index form at second precision, then padded with
            // milliseconds. "from" gets 000 and "to" gets 999, so the whole last second is
            // included. A date that does not parse throws to the caller.
            if (displayDates && (e.getKey().equals("from") || e.getKey().equals("to")))
               value = new SimpleDateFormat("yyyyMMddHHmmss").format(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(value))
                  + (e.getKey().equals("from") ? "000" : "999");
            rows.add(new String[] { e.getKey(), value });
         }
      }
      return rows.toArray(new String[0][]);
   }

   private static List<HashMap<String, String>> search(String loc, String[][] rows, List<String> fields,
      boolean newestFirst, int max) throws IOException
   {
      TFAIndexer live = IndexGlobals.dataIndexer;
      // The live index is used when no location is given or when the given path normalises to the
      // indexer's own location. Otherwise the directory at loc is opened from disk.
      if (live != null && (loc == null || (live.getIndexLoc() != null && samePath(loc, live.getIndexLoc()))))
      {
         IndexSearcher s = acquire();
         // When the indexer has no open writer, the result is empty; the code does not fall back
         // to disk.
         if (s == null)
            return new ArrayList<HashMap<String, String>>();
         try
         {
            return search(s, buildQuery(rows), fields, newestFirst, max);
         }
         finally
         {
            // Release happens in finally, so the reader's reference count drops even when the
            // search throws.
            release(s);
         }
      }
      if (loc == null)
         return new ArrayList<HashMap<String, String>>();
      try (FSDirectory dir = FSDirectory.open(Paths.get(loc)))
      {
         // A directory that holds no index gives an empty list rather than an error. The directory
         // and the reader are both closed once the search returns.
         if (!DirectoryReader.indexExists(dir))
            return new ArrayList<HashMap<String, String>>();
         try (DirectoryReader reader = DirectoryReader.open(dir))
         {
            return search(new IndexSearcher(reader), buildQuery(rows), fields, newestFirst, max);
         }
      }
   }

   private static boolean samePath(String a, String b)
   {
      // Paths are compared in absolute, normalised form, so "idx/../idx" and "idx" count as the
      // same location.
      return new File(a).getAbsoluteFile().toPath().normalize().equals(new File(b).getAbsoluteFile().toPath().normalize());
   }

   /** Near-real-time searcher over the writer of IndexGlobals.dataIndexer, null when it has none open; give it back with release. */
   public static synchronized IndexSearcher acquire() throws IOException
   {
      TFAIndexer live = IndexGlobals.dataIndexer;
      IndexWriter w = live == null ? null : live.getIndexWriter();
      if (w == null || !w.isOpen())
         return null;
      // A new SearcherManager is built when none exists yet or when the indexer now holds a
      // different writer. The old manager is closed first.
      if (manager == null || managerWriter != w)
      {
         if (manager != null)
            manager.close();
         manager = new SearcherManager(w, null);
         managerWriter = w;
      }
      // Blocks until the searcher reflects the changes made through the writer so far, so a search
      // sees documents added just before the call.
      manager.maybeRefreshBlocking();
      return manager.acquire();
   }

   public static void release(IndexSearcher s) throws IOException
   {
      // Decrements the reader reference that acquire took, so each acquire needs exactly one
      // release.
      s.getIndexReader().decRef();
   }

   /** The query of the rows described in the class comment; no filter matches every document. */
   public static Query buildQuery(String[][] rows)
   {
      BooleanQuery.Builder all = new BooleanQuery.Builder();
      String from = null;
      String to = null;
      boolean any = false;
      for (String[] row : rows)
      {
         // "from" and "to" rows set the range bounds and are never matched as fields. A later row
         // with the same name overrides an earlier one.
         if (row[0].equals("from"))
            from = row[1];
         else if (row[0].equals("to"))
            to = row[1];
         else if (row[1] != null && row[1].length() > 0)
         {
            // A non-empty value matches either its lower-cased term or, when it parses as a whole
            // number, an exact LongPoint; either one is enough. Every such row is required. For
            // example, {"pid","123"} matches the term "123" or the long 123.
            BooleanQuery.Builder one = new BooleanQuery.Builder();
            one.add(new TermQuery(new Term(row[0], row[1].toLowerCase())), Occur.SHOULD);
            Long l = toLong(row[1]);
            if (l != null)
               one.add(LongPoint.newExactQuery(row[0], l), Occur.SHOULD);
            all.add(one.build(), Occur.MUST);
            any = true;
         }
      }
      if ((from != null && from.length() > 0) || (to != null && to.length() > 0))
      {
         // An empty bound becomes null, which leaves that end of the text range open.
         from = from == null || from.isEmpty() ? null : from.toLowerCase();
         to = to == null || to.isEmpty() ? null : to.toLowerCase();
         BooleanQuery.Builder range = new BooleanQuery.Builder();
         range.add(TermRangeQuery.newStringRange("timestamp", from, to, true, true), Occur.SHOULD);
         // A missing bound becomes the extreme long value. If a given bound is not a number, the
         // LongPoint range is left out and only the text range applies.
         Long lf = from == null ? Long.valueOf(Long.MIN_VALUE) : toLong(from);
         Long lt = to == null ? Long.valueOf(Long.MAX_VALUE) : toLong(to);
         if (lf != null && lt != null)
            range.add(LongPoint.newRangeQuery("timestamp", lf, lt), Occur.SHOULD);
         all.add(range.build(), Occur.MUST);
         any = true;
      }
      // With no filters, MatchAllDocsQuery returns every document.
      return any ? all.build() : new MatchAllDocsQuery();
   }

   /**
    * Matches as maps of the given fields (all stored fields when null; a missing field gives ""),
    * ordered by timestamp then index time, newest or oldest first, at most max (0 = all).
    */
   public static List<HashMap<String, String>> search(IndexSearcher searcher, Query query, List<String> fields,
      boolean newestFirst, int max) throws IOException
   {
      // Every match is collected before max is applied, so a limit does not shorten the search
      // itself.
      final List<Integer> ids = new ArrayList<Integer>();
      searcher.search(query, new SimpleCollector()
      {
         private int base;

         protected void doSetNextReader(LeafReaderContext ctx)
         {
            // Adding docBase turns segment-local numbers into the top-level numbers that
            // reader.document expects.
            base = ctx.docBase;
         }

         public void collect(int doc)
         {
            ids.add(base + doc);
         }

         public ScoreMode scoreMode()
         {
            // Scores are not needed, because ordering comes from stored fields.
            return ScoreMode.COMPLETE_NO_SCORES;
         }
      });
      IndexReader reader = searcher.getIndexReader();
      List<Hit> hits = new ArrayList<Hit>();
      for (int id : ids)
      {
         Document doc = reader.document(id);
         Hit hit = new Hit();
         if (fields == null)
         {
            // When a field name repeats in a document, only its first value is kept.
            for (IndexableField f : doc.getFields())
               if (!hit.rec.containsKey(f.name()))
                  hit.rec.put(f.name(), value(f));
         }
         else
         {
            for (String name : fields)
            {
               IndexableField f = doc.getField(name);
               hit.rec.put(name, f == null ? "" : value(f));
            }
         }
         // A missing or non-numeric timestamp or itimestamp sorts as 0, and the document number
         // breaks any remaining tie. For example, keys {5,0,7} and {5,2,3} order by their second
         // entry, so oldest first gives document 7 and then 3.
         Long ts = toLong(doc.getField("timestamp") == null ? null : value(doc.getField("timestamp")));
         Long its = toLong(doc.getField("itimestamp") == null ? null : value(doc.getField("itimestamp")));
         hit.key = new long[] { ts == null ? 0L : ts, its == null ? 0L : its, id };
         hits.add(hit);
      }
      hits.sort((a, b) -> {
         for (int i = 0; i < 3; i++)
         {
            int c = Long.compare(a.key[i], b.key[i]);
            if (c != 0)
               return newestFirst ? -c : c;
         }
         return 0;
      });
      List<HashMap<String, String>> out = new ArrayList<HashMap<String, String>>();
      for (Hit hit : hits)
      {
         // A max of 0 or less keeps every hit.
         if (max > 0 && out.size() >= max)
            break;
         out.add(hit.rec);
      }
      return out;
   }

   /** A match with its sort key: timestamp, index time, document number. */
   private static class Hit
   {
      long[] key;
      HashMap<String, String> rec = new HashMap<String, String>();
   }

   private static String value(IndexableField f)
   {
      // Numeric stored values are printed as digits; other fields give their string value.
      return f.numericValue() != null ? String.valueOf(f.numericValue()) : f.stringValue();
   }

   private static Long toLong(String s)
   {
      try
      {
         // Returns null for null text, non-numeric text, and numbers outside the long range, so
         // callers treat all of them as absent.
         return s == null ? null : Long.valueOf(s.trim());
      }
      catch (NumberFormatException e)
      {
         return null;
      }
   }

   private static String toResultJson(List<HashMap<String, String>> recs)
   {
      StringWriter out = new StringWriter();
      JsonGenerator g = Json.createGenerator(out);
      g.writeStartObject().writeStartArray("Result");
      for (HashMap<String, String> rec : recs)
      {
         g.writeStartObject();
         for (Map.Entry<String, String> e : rec.entrySet())
            g.write(e.getKey(), e.getValue() == null ? "" : e.getValue());
         g.writeEnd();
      }
      // The two writeEnd calls close the array and the root object. Closing the generator flushes
      // it into the StringWriter before toString is read.
      g.writeEnd().writeEnd().close();
      return out.toString();
   }
}
