package oracle.rat.tfa.index;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;

import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Output;

/**
 * Conversions between search results ({"Result":[...]}) and field maps, used when indexing only
 * changed records.
 */
public class TFAIndexUtils
{
   /** One flattened map per record of {"Result":[...]}; a list holding one empty map when there is none. */
   public static List<HashMap<String, String>> parseJSONToHash(String json)
   {
      List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
      try (JsonReader reader = Json.createReader(new StringReader(json)))
      {
         for (JsonValue rec : reader.readObject().getJsonArray("Result"))
            list.add(JSONUtil.getJSONFields(rec.toString()));
      }
      catch (Exception e)
      {
         Output.printTrace("TFAIndexUtils: cannot parse " + json + " : " + e.getMessage(), 3);
      }
      if (list.isEmpty())
         list.add(new HashMap<String, String>());
      return list;
   }

   /**
    * Query that finds the earlier copy of a record: with the default key every field but the
    * compared "value" and the timestamps, otherwise the comma-separated fields named by searchKey.
    */
   public static String parseHashToJSON(HashMap<String, String> rec, String searchKey, boolean isDefaultKeyUsed)
   {
      StringWriter out = new StringWriter();
      JsonGenerator g = Json.createGenerator(out).writeStartObject();
      if (isDefaultKeyUsed)
      {
         for (Map.Entry<String, String> e : rec.entrySet())
            if (!e.getKey().equals(searchKey) && !e.getKey().equals("timestamp") && !e.getKey().equals("itimestamp"))
               g.write(e.getKey(), e.getValue());
      }
      else
      {
         for (String key : searchKey.split(","))
            if (rec.containsKey(key.trim()))
               g.write(key.trim(), rec.get(key.trim()));
      }
      g.writeEnd().close();
      return out.toString();
   }
}
