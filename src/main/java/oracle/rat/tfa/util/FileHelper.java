package oracle.rat.tfa.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * File helpers.
 */
public class FileHelper
{
   /**
    * Size in bytes of all files under the directory (of the file itself for a plain file); 0 when
    * it does not exist.
    */
   public static long sizeOfDirectory(String path) throws IOException
   {
      File dir = new File(path);
      if (!dir.exists())
         return 0;
      try
      {
         return FileUtils.sizeOf(dir);
      }
      catch (IllegalArgumentException e)
      {
         throw new IOException(e.getMessage());
      }
   }
}
