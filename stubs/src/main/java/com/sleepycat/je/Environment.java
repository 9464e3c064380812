/** Small stand-in for Berkeley DB Java Edition, written for this project (only the members the code uses). */
package com.sleepycat.je;

import java.io.File;

/** A directory holding the stored records; valid from opening until close(). */
public class Environment
{
   private final File home;
   private volatile boolean valid;

   public Environment(File dir)
   {
      if (!dir.isDirectory() && !dir.mkdirs())
      {
         throw new DatabaseException("Cannot create environment directory " + dir);
      }
      home = dir;
      valid = true;
   }

   public File getHome()
   {
      return home;
   }

   public Transaction beginTransaction(Transaction parent, TransactionConfig config)
   {
      return new Transaction();
   }

   public boolean isValid()
   {
      return valid;
   }

   public void close()
   {
      valid = false;
   }
}
