/** Small stand-in for Berkeley DB Java Edition, written for this project (only the members the code uses). */
package com.sleepycat.je;

public class DatabaseException extends RuntimeException
{
   public DatabaseException(String msg)
   {
      super(msg);
   }

   public DatabaseException(String msg, Throwable cause)
   {
      super(msg, cause);
   }
}
