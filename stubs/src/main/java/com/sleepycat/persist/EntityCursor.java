/** Small stand-in for Berkeley DB Java Edition, written for this project (only the members the code uses). */
package com.sleepycat.persist;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Iterates a copy of the records taken when the cursor was opened, so changes meanwhile are safe. */
public class EntityCursor<E> implements Iterable<E>
{
   private final PrimaryIndex<Object, E> index;
   private final List<Map.Entry<Object, byte[]>> snapshot;

   EntityCursor(PrimaryIndex<Object, E> index, List<Map.Entry<Object, byte[]>> snapshot)
   {
      this.index = index;
      this.snapshot = snapshot;
   }

   public Iterator<E> iterator()
   {
      final Iterator<Map.Entry<Object, byte[]>> it = snapshot.iterator();
      return new Iterator<E>()
      {
         private Object lastKey;

         public boolean hasNext()
         {
            return it.hasNext();
         }

         public E next()
         {
            Map.Entry<Object, byte[]> e = it.next();
            lastKey = e.getKey();
            return index.decode(e.getValue());
         }

         public void remove()
         {
            if (lastKey == null)
            {
               throw new IllegalStateException();
            }
            index.delete(lastKey);
            lastKey = null;
         }
      };
   }

   public void close()
   {
   }
}
