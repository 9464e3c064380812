package oracle.rat.tfa.autosrdcs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.entity.EventMapEntity;

/**
 * A critical event that maps to an automatic SRDC, with the metadata of every event of the same
 * name folded into it. Equal by event name.
 */
public class SrdcEvent
{
   private EventMapEntity event;
   private List<Map<String, Object>> metadata = new ArrayList<Map<String, Object>>();

   public SrdcEvent(EventMapEntity event)
   {
      this.event = event;
      addMetadata(event);
   }

   public EventMapEntity getEvent()
   {
      return event;
   }

   public void addMetadata(EventMapEntity e)
   {
      Map<String, Object> map = new HashMap<String, Object>();
      map.put("searchString", e.getSearchString());
      map.put("timestamp", e.getTimestamp());
      map.put("fileName", e.getFileName());
      map.put("str", e.getStr());
      metadata.add(map);
   }

   public List<Map<String, Object>> getMetadata()
   {
      return metadata;
   }

   @Override
   public boolean equals(Object o)
   {
      return o instanceof SrdcEvent && String.valueOf(event.getEventName()).equals(String.valueOf(((SrdcEvent) o).event.getEventName()));
   }

   @Override
   public int hashCode()
   {
      return String.valueOf(event.getEventName()).hashCode();
   }
}
