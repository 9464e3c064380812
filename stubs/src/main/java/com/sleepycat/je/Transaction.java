/** Small stand-in for Berkeley DB Java Edition, written for this project (only the members the code uses). */
package com.sleepycat.je;

/** Every change is written at once, so commit and abort do nothing. */
public class Transaction
{
   public void commit()
   {
   }

   public void abort()
   {
   }
}
