/*
 * Checks that CurrentJDK.version returns exactly the expected version string.
 */
package oracle.aurora.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CurrentJDKTest
{
   @Test
   void versionGivesItsVersionString()
   {
      assertEquals("1.6.0_171", CurrentJDK.version());
   }
}
