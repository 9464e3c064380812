package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.JsonWriter;

/**
 * JSON helpers for the index and the utility handlers: JSON-per-line files, validation, flattened
 * fields and writing a JSON file.
 */
public class JSONUtil
{
   /** Non-empty lines of the file, one JSON record each; an unreadable file gives an empty list. */
   public static List<String> jsonFileToList(String path)
   {
      List<String> list = new ArrayList<String>();
      try (BufferedReader reader = new BufferedReader(new FileReader(path)))
      {
         String line;
         while ((line = reader.readLine()) != null)
         {
            if (line.trim().length() > 0)
               list.add(line.trim());
         }
      }
      catch (Exception e)
      {
         Output.printTrace("JSONUtil: cannot read " + path + " : " + e.getMessage(), 1);
      }
      return list;
   }

   public static boolean isJSONValid(String json)
   {
      if (json == null)
         return false;
      try (JsonReader reader = Json.createReader(new StringReader(json)))
      {
         reader.read();
         return true;
      }
      catch (Exception e)
      {
         return false;
      }
   }

   /**
    * Fields of a JSON object as strings; nested objects (also inside arrays) give names like "a.b",
    * as the indexer names them, and nulls are left out.
    */
   public static HashMap<String, String> getJSONFields(String json)
   {
      HashMap<String, String> fields = new HashMap<String, String>();
      try (JsonReader reader = Json.createReader(new StringReader(json)))
      {
         flatten("", reader.readObject(), fields);
      }
      return fields;
   }

   private static void flatten(String name, JsonValue value, HashMap<String, String> fields)
   {
      switch (value.getValueType())
      {
         case OBJECT:
            for (Map.Entry<String, JsonValue> e : ((JsonObject) value).entrySet())
               flatten(name.isEmpty() ? e.getKey() : name + "." + e.getKey(), e.getValue(), fields);
            break;
         case ARRAY:
            for (JsonValue v : (JsonArray) value)
               flatten(name, v, fields);
            break;
         case STRING:
            fields.put(name, ((JsonString) value).getString());
            break;
         case NULL:
            break;
         default:
            fields.put(name, value.toString());
      }
   }

   /** Writes the object to path, creating missing parent directories; false on failure. */
   public static boolean writeJson(JsonObject json, String path)
   {
      try
      {
         File parent = new File(path).getAbsoluteFile().getParentFile();
         if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            return false;
         try (Writer out = new FileWriter(path); JsonWriter writer = Json.createWriter(out))
         {
            writer.writeObject(json);
         }
         return true;
      }
      catch (Exception e)
      {
         Output.printTrace("JSONUtil: cannot write " + path + " : " + e.getMessage(), 1);
         return false;
      }
   }
}
