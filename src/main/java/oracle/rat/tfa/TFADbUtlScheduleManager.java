/*
 * Loads the utility schedule catalogue into local maps and checks that every cross-reference
 * resolves. Only after that does it copy the maps into the shared Global dbUtl collections and
 * bring the stored schedule rows into line with the catalogue. Rows live in a Berkeley DB primary
 * index keyed "type:category:command". readSchedules and the two add methods are synchronized, so
 * their read-then-put of a row never interleaves. The add methods record a row's last run or last
 * purge, and each keeps the other time from the stored row.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Properties;

/**
 * Reads the utility schedule catalogue (resources/tfadbutl_schedule.properties) into the Global
 * dbUtl maps and the stored TFADbUtlSchedule rows, and keeps the rows' last run and purge times.
 */
public class TFADbUtlScheduleManager
{
   private static PrimaryIndex<String, TFADbUtlSchedule> index()
   {
      return DbManager.getInstance().getAllEntities(TFADbUtlSchedule.class);
   }

   /** Reads the catalogue; null on success, else the reason. Rows already stored keep their times. */
   public static synchronized String readSchedules()
   {
      String path = Properties.resourcesDir + File.separator + "tfadbutl_schedule.properties";
      java.util.Properties cat = new java.util.Properties();
      // Everything is gathered into these locals first, so a failed or partial read never touches
      // the Global collections.
      Map<String, TFADbUtlTimeList> times = new HashMap<String, TFADbUtlTimeList>();
      Map<String, String> modes = new HashMap<String, String>();
      Map<String, String> languages = new HashMap<String, String>();
      Map<String, List<String>> profiles = new HashMap<String, List<String>>();
      Map<String, String[]> rows = new HashMap<String, String[]>();
      Map<String, String> resourceRows = new HashMap<String, String>();
      Map<String, TFADbUtlResourceList> resources = new HashMap<String, TFADbUtlResourceList>();
      Map<String, String> scores = new HashMap<String, String>();
      Map<String, TFADbUtlIncidentTypeList> incidents = new HashMap<String, TFADbUtlIncidentTypeList>();
      List<String> dataTypes = new ArrayList<String>();
      String purgeMode = "resource";
      // When the catalogue sets neither value, the purge mode defaults to "resource" and the purge
      // age keeps its current value.
      int purgeAge = Global.tfaDbUtlPurgeAge;
      try (FileReader reader = new FileReader(path))
      {
         cat.load(reader);
         for (String name : cat.stringPropertyNames())
         {
            String value = cat.getProperty(name).trim();
            String[] v = value.split("\\s+");
            // Splits the key at its first dot, so "schedule.profile.base.cmd" gives kind
            // "schedule" and rest "profile.base.cmd"; a key with no dot throws, and the read
            // fails.
            String kind = name.substring(0, name.indexOf('.'));
            String rest = name.substring(name.indexOf('.') + 1);
            // A time value is "<frequency> <unit>": "1.5 hours" stores 1.5, "hours" and round(1.5
            // × 3600) = 5400 seconds.
            if (kind.equals("time"))
               times.put(rest, new TFADbUtlTimeList(Double.parseDouble(v[0]), v[1],
                  (int) Math.round(Double.parseDouble(v[0]) * unitSeconds(v[1]))));
            else if (kind.equals("command"))
            {
               modes.put(rest, v[0]);
               languages.put(rest, v[1]);
            }
            else if (kind.equals("schedule"))
            {
               // The rest splits into at most three parts (type, category, command), so only the
               // command may contain dots; the value names the run and purge time categories.
               String[] k = rest.split("\\.", 3);
               rows.put(rest, new String[] { k[0], k[1], k[2], v[0], v[1] });
            }
            else if (kind.equals("profile"))
               profiles.put(rest.replaceFirst("\\.", ":"), new ArrayList<String>(Arrays.asList(v)));
            else if (kind.equals("resource"))
               resourceRows.put(rest, value);
            else if (kind.equals("score"))
               scores.put(rest, value);
            else if (kind.equals("incident"))
            {
               // The split limit of 2 keeps any dots inside the error part: "incident.comp.err = T
               // 3" is stored under "comp:err" with type T and severity 3.
               String[] k = rest.split("\\.", 2);
               incidents.put(k[0] + ":" + k[1], new TFADbUtlIncidentTypeList(k[0], k[1], v[0], Integer.parseInt(v[1])));
            }
            else if (name.equals("purge.mode"))
               purgeMode = value;
            else if (name.equals("purge.age"))
               purgeAge = Integer.parseInt(value);
            else if (name.equals("purge.datatypes"))
               dataTypes.addAll(Arrays.asList(v));
         }
         // What the scheduler, runner, score and telemetry code look up without a null check.
         for (String[] row : rows.values())
         {
            if (!times.containsKey(row[3]) || !times.containsKey(row[4]))
               return "unknown time category in schedule " + String.join(".", row[0], row[1], row[2]);
            // A profile row checks each member command of profile "category:command", and any
            // other row checks only its own command; an undefined profile gives null and is
            // checked as empty.
            List<String> members = row[0].equalsIgnoreCase("profile") ? profiles.get(row[1] + ":" + row[2]) : Arrays.asList(row[2]);
            for (String member : members == null ? new ArrayList<String>() : members)
               if (!modes.containsKey(member))
                  return "no mode and language for command " + member;
         }
         for (Map.Entry<String, String> r : resourceRows.entrySet())
         {
            // A resource value names a schedule by its dotted key, such as "profile.base.cmd".
            String[] row = rows.get(r.getValue());
            if (row == null)
               return "resource " + r.getKey() + " names no schedule";
            resources.put(r.getKey(), new TFADbUtlResourceList(row[0], row[1], row[2], times.get(row[3]).getSeconds(),
               times.get(row[4]).getSeconds()));
            String key = r.getKey() + "_currscore";
            // Follows the score map from "<resource>_currscore" until it reaches the value "done":
            // with a_currscore→x and x→done, the key becomes x and then done. A missing link
            // fails, and taking more steps than the map has entries means the chain loops.
            for (int i = 0; !key.equals("done"); i++)
               if ((key = scores.get(key)) == null || i > scores.size())
                  return "score chain of " + r.getKey() + " does not end with done";
         }
         if (!incidents.containsKey("UNK:UNK"))
            return "incident UNK.UNK missing";
      }
      catch (Exception e)
      {
         LogFile.writeLog("TFADbUtlScheduleManager : cannot read " + path + " : " + e);
         return "cannot read " + path + " : " + e;
      }

      replace(Global.dbUtlSchedList, times);
      replace(Global.dbUtlProfMembersModeHash, modes);
      replace(Global.dbUtlProfMembersLanguageHash, languages);
      replace(Global.dbUtlProfilesList, profiles);
      replace(Global.dbUtlResTimeCatHash, resources);
      replace(Global.dbUtlScoreHash, scores);
      replace(Global.dbUtlIncidentTypeList, incidents);
      replace(Global.dbUtlResourcesList, new ArrayList<String>(resources.keySet()));
      replace(Global.tfaDbUtlDataTypesList, dataTypes);
      Global.tfaDbUtlPurgeMode = purgeMode;
      Global.tfaDbUtlPurgeAge = purgeAge;

      // A new row has not run yet and counts as purged now, so the purge thread takes it up.
      PrimaryIndex<String, TFADbUtlSchedule> idx = index();
      Set<String> keys = new HashSet<String>();
      for (String[] row : rows.values())
      {
         TFADbUtlSchedule old = idx.get(row[0] + ":" + row[1] + ":" + row[2]);
         // An existing row keeps its last run and last purge while its time categories are
         // refreshed from the catalogue; a row with no stored last purge gets the current time.
         TFADbUtlSchedule s = new TFADbUtlSchedule(row[0], row[1], row[2], row[3], row[4], old == null ? null : old.getLastRun(),
            old == null || old.getLastPurge() == null ? new Date() : old.getLastPurge());
         idx.put(s);
         keys.add(s.getKey());
      }
      // Rows no longer in the catalogue are deleted; the rows are first copied into a list, so no
      // cursor is open during the deletes.
      for (TFADbUtlSchedule s : getAllTFADbUtlSchedule())
         if (!keys.contains(s.getKey()))
            idx.delete(s.getKey());
      LogFile.writeLog("TFADbUtlScheduleManager : read " + rows.size() + " schedules from " + path);
      return null;
   }

   private static long unitSeconds(String units)
   {
      String u = units.toLowerCase();
      // Units match by case-insensitive prefix: "Minutes" gives 60 and "days" gives 86400, while
      // an unknown unit gives 0, which makes the category 0 seconds.
      return u.startsWith("sec") ? 1 : u.startsWith("min") ? 60 : u.startsWith("hour") ? 3600 : u.startsWith("day") ? 86400 : 0;
   }

   /** Brings a shared map to the new contents without emptying it in between. */
   private static <V> void replace(Map<String, V> target, Map<String, V> source)
   {
      // Adding first and pruning stale keys second keeps any key found in both the old and new
      // contents visible throughout.
      target.putAll(source);
      target.keySet().retainAll(source.keySet());
   }

   /** Lists are changed only when different, so threads iterating them are not disturbed. */
   private static void replace(List<String> target, List<String> source)
   {
      // Locking the list makes the clear and refill a single step for any code that also
      // synchronizes on it.
      synchronized (target)
      {
         if (!target.equals(source))
         {
            target.clear();
            target.addAll(source);
         }
      }
   }

   public static List<TFADbUtlSchedule> getAllTFADbUtlSchedule()
   {
      List<TFADbUtlSchedule> list = new ArrayList<TFADbUtlSchedule>();
      // The cursor is closed in finally, and the rows are returned as a separate list that needs
      // no open cursor.
      EntityCursor<TFADbUtlSchedule> cursor = index().entities();
      try
      {
         for (TFADbUtlSchedule s : cursor)
            list.add(s);
      }
      finally
      {
         cursor.close();
      }
      return list;
   }

   public static TFADbUtlSchedule getSchedule(String type, String categoryId, String commandId)
   {
      // Uses the same "type:category:command" key that readSchedules stores, and returns null when
      // the row is not stored.
      return index().get(type + ":" + categoryId + ":" + commandId);
   }

   /** Stores the row with a new last run, keeping its last purge. */
   public static synchronized void addTFADbUtlScheduleTimeCategory(String type, String categoryId, String commandId,
      String timeCategory, String purgeTimeCategory, Date lastRun)
   {
      // A row that is not yet stored gets a null last purge here.
      TFADbUtlSchedule old = getSchedule(type, categoryId, commandId);
      index().put(new TFADbUtlSchedule(type, categoryId, commandId, timeCategory, purgeTimeCategory, lastRun,
         old == null ? null : old.getLastPurge()));
   }

   /** Stores the row with a new last purge, keeping its last run. */
   public static synchronized void addTFADbUtlSchedulePurgeTimeCategory(String type, String categoryId, String commandId,
      String timeCategory, String purgeTimeCategory, Date lastPurge)
   {
      // A row that is not yet stored gets a null last run here.
      TFADbUtlSchedule old = getSchedule(type, categoryId, commandId);
      index().put(new TFADbUtlSchedule(type, categoryId, commandId, timeCategory, purgeTimeCategory,
         old == null ? null : old.getLastRun(), lastPurge));
   }
}
