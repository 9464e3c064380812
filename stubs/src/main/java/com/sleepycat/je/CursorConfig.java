/** Small stand-in for Berkeley DB Java Edition, written for this project (only the members the code uses). */
package com.sleepycat.je;

/** Cursors always read a snapshot here, so the setting is only kept. */
public class CursorConfig
{
   private boolean readUncommitted;

   public CursorConfig setReadUncommitted(boolean readUncommitted)
   {
      this.readUncommitted = readUncommitted;
      return this;
   }

   public boolean getReadUncommitted()
   {
      return readUncommitted;
   }
}
