/*
 * Runs as a background thread that deletes aged or excess content from the repository directory
 * that RepositoryManager reports, in a fixed sequence of passes. The first pass removes top-level
 * collections past the minimum age when their summary file yields a collection ID that
 * UploadCollection reports as uploaded. The remaining passes run only when Global auto-purge is
 * on. They delete aged oratop files; then, when disk or repository space is short, the largest
 * aged collections until enough space is freed; then aged entries under the per-host suptools tool
 * folders and the ddu folder. The stop flag is checked before each of the first four passes, so a
 * pass already under way always finishes.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.UploadCollection;

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.comparator.SizeFileComparator;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * Class for purging TFA Collections, oratop files and suptools output from the TFA repository.
 */

public class PurgeTFACollections extends Thread {
  /**
   * Set to the start time of each run, not its end; it stays null until the first run or a
   * setLastRun call.
   */
  private Date lastRun = null;
  /**
   * The oratop, suptools and ddu periods are whole days read when their pass runs, so a setter
   * call takes effect on the next run.
   */
  private int oratopPurgePeriodDays = 15; // default is 15 days
  private int suptoolsPurgePeriodDays = 15; // default is 15 days
  private int dduPurgePeriodDays = 1; // default is 1 day
  /**
   * Volatile so that a stopThread() call from another thread is seen by run(); it is polled only
   * between passes, never inside one.
   */
  private volatile boolean stopThread = false;

  public PurgeTFACollections() {
  }

  public void setLastRun(Date lastRun) {
    this.lastRun = lastRun;
  }

  public Date getLastRun() {
    return lastRun;
  }

  public void setOratopPurgePeriodDays(int oratopPurgePeriodDays) {
    this.oratopPurgePeriodDays = oratopPurgePeriodDays;
  }

  public int getOratopPurgePeriodDays() {
    return oratopPurgePeriodDays;
  }

  public void setSuptoolsPurgePeriodDays(int suptoolsPurgePeriodDays) {
    this.suptoolsPurgePeriodDays = suptoolsPurgePeriodDays;
  }

  public int getSuptoolsPurgePeriodDays() {
    return suptoolsPurgePeriodDays;
  }

  public void setDduPurgePeriodDays(int dduPurgePeriodDays) {
    this.dduPurgePeriodDays = dduPurgePeriodDays;
  }

  public int getDduPurgePeriodDays() {
    return dduPurgePeriodDays;
  }

  @Override
  public void run() {
    this.setName("PurgeTFACollections");
    Output.printTrace("Thread PurgeTFACollections Started...", Integer.valueOf(3));
    // Recorded before the stop check, so a run that stops at once still updates lastRun.
    lastRun = new Date();

    if (stopThread) {
      // Thread has been stopped, so return.
      return;
    }

    /*
     * Purging uploaded TFA Collections older than the minimum purge age
     */
    try {
      // Every pass resolves its paths under this one directory; a failure here falls to the
      // outermost catch and ends the run.
      String repositoryDirectoryPath = RepositoryManager.getInstance().getDirectory();
      try {
        File repositoryDirectory = new File(repositoryDirectoryPath);
        // This pass runs only when the repository exists and Global.ossUrl is not the literal
        // string "null".
        if (repositoryDirectory.exists() && !Global.ossUrl.equals("null")) {
          // Names starting with these prefixes are tool output rather than collections, so the
          // negated filter keeps everything else; matching is case-sensitive.
          PrefixFileFilter startWithFilter =
              new PrefixFileFilter(new String[] { "oratop-", "suptools", "receiver" },
                  IOCase.SENSITIVE);
          NotFileFilter otherCollectionsFilter = new NotFileFilter(startWithFilter);
          Calendar cal = Calendar.getInstance();
          // The minimum age is in hours: with a value of 48 the cutoff is 48 hours before now, and
          // AgeFileFilter accepts entries last modified no later than that cutoff.
          cal.add(Calendar.HOUR_OF_DAY, -1 * (Global.getMinFileAgeToPurge()));
          Date maxAgeToPurgeDate = cal.getTime();
          AgeFileFilter ageFileFilter = new AgeFileFilter(maxAgeToPurgeDate);

          File[] filesList =
              repositoryDirectory.listFiles((FileFilter) new AndFileFilter(otherCollectionsFilter, ageFileFilter));
          if (filesList.length > 0) {
            LogFile.writeLog("Min Age to Purge Collection : " + Global.getMinFileAgeToPurge() + " hours");
            for (File file : filesList) {
              // A null ID means there is no *.zip.txt summary or no ID line in it, and such a
              // collection is left in place.
              String collectionId = getCollectionIdFromDir(file.getAbsolutePath());
              Output.printTrace("CollectionId : " + collectionId, Integer.valueOf(3));
              if (collectionId != null) {
                // Only collections reported as uploaded are deleted here; the others remain until
                // the space-based pass, which does not check upload status.
                boolean collUploaded = UploadCollection.getCollectionUploadStatus(collectionId);
                Output.printTrace("CollectionId : " + collectionId + ", Upload Status : " + collUploaded,
                    Integer.valueOf(3));
                if (collUploaded) {
                  try {
                    LogFile.writeLog("Purging TFA Collection : " + file.getName() + ", last modified on "
                        + new java.util.Date(file.lastModified()));
                    // forceDelete removes a directory together with all its contents; a failure is
                    // logged and the loop moves on to the next collection.
                    FileUtils.forceDelete(file);
                  } catch (Exception e) {
                    Output.printTrace("Exception while purging TFA Collection : " + file.getAbsolutePath(),
                        Integer.valueOf(1));
                  }
                }
              }
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        Output.printTrace("Exception while purging TFA collections older than 60 Days", Integer.valueOf(2));
      }

      // Everything below runs only with auto-purge enabled, while the upload-status pass above
      // runs regardless of this flag.
      if (!Global.isAutoPurge()) {
        LogFile.writeLog("Unable to start PurgeTFACollections as AutoPurge flag is set to : " + Global.isAutoPurge());
        return;
      }

      if (stopThread) {
        // Thread has been stopped, so return.
        return;
      }

      /*
       * Purging oratop files older than n days
       */
      try {
        // TFA Collection Oratop Master Directory
        File oratopMasterDirectory = new File(repositoryDirectoryPath + File.separator + "oratop");
        if (oratopMasterDirectory.exists()) {
          // File Filter to check Oratop Files
          PrefixFileFilter prefixFileFilter = new PrefixFileFilter("oratop-", IOCase.SENSITIVE);

          Calendar cal = Calendar.getInstance();
          // Calendar.add rolls across month and year boundaries, so a 15-day period on January 5
          // gives a cutoff in the previous December.
          cal.add(Calendar.DAY_OF_YEAR, -1 * (oratopPurgePeriodDays));
          Date maxAgeToPurgeDate = cal.getTime();
          AgeFileFilter ageFileFilter = new AgeFileFilter(maxAgeToPurgeDate);

          File[] oratopFilesList =
              oratopMasterDirectory.listFiles((FileFilter) new AndFileFilter(prefixFileFilter, ageFileFilter));

          if (oratopFilesList.length > 0) {
            for (File file : oratopFilesList) {
              // File.delete removes only plain files and empty directories and returns false
              // instead of throwing, so the outcome is reported for each entry.
              if (file.delete()) {
                Output.print("Purged Oratop Collection: " + file.getName());
              } else {
                Output.print("Unable to Purge Oratop Collection :" + file.getName());
              }
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        Output.printTrace("Exception while purging Oratop files in PurgeTFACollections", Integer.valueOf(2));
      }

      if (stopThread) {
        // Thread has been stopped, so return.
        return;
      }

      /*
       * Purge TFA Collections as per space criteria
       */
      try {
        File repositoryDirectory = new File(repositoryDirectoryPath);
        if (repositoryDirectory.exists()) {
          // freeSpaceKb reports kilobytes, and dividing by 1024 gives whole megabytes; for
          // example, 2,097,152 KB becomes 2048 MB.
          long diskFreeSpaceInMB = FileSystemUtils.freeSpaceKb(repositoryDirectoryPath) / 1024;
          Output.printTrace("Disk Space Available in  " + repositoryDirectoryPath + " : " + diskFreeSpaceInMB + " MB",
              Integer.valueOf(3));

          RepositoryManager repository = RepositoryManager.getInstance();

          // Minimum space to free, capped at the repository's maximum size
          int minSpaceReqfForPurge = Global.getMinPossibleSpaceForPurge();
          // Caps the target at the repository's maximum size so the loop below never aims to free
          // more than the repository can hold; for example, a 1000 MB target with a 600 MB maximum
          // becomes 600.
          if (repository.getMaxSizeMegabytes() < minSpaceReqfForPurge) {
            minSpaceReqfForPurge = (int) repository.getMaxSizeMegabytes();
          }
          Output.printTrace("Minimum Space Required for Purge : " + minSpaceReqfForPurge + " MB", Integer.valueOf(3));

          // Calculate Actual Space available in TFA Collection Repostiory
          long repositoryActSpaceAvail =
              repository.getMaxSizeMegabytes() - repository.getCurrentSizeMegabytes();
          // The current size can exceed the maximum, and clamping to zero keeps the freed-space
          // sum below from starting negative.
          if (repositoryActSpaceAvail < 0) {
            repositoryActSpaceAvail = 0;
          }
          Output.printTrace("Actual Free Space Available in Repostory : " + repositoryActSpaceAvail + " MB",
              Integer.valueOf(3));

          // Purging happens only when disk free space is at or below the minimum or the repository
          // has no room left; the disk test compares against the uncapped global minimum, not the
          // capped value.
          if ((diskFreeSpaceInMB > Global.getMinPossibleSpaceForPurge()) && (repositoryActSpaceAvail > 0)) {
            // Do nothing
          } else {
            PrefixFileFilter startWithFilter =
                new PrefixFileFilter(new String[] { "oratop-", "suptools", "receiver" },
                    IOCase.SENSITIVE);
            NotFileFilter otherCollectionsFilter = new NotFileFilter(startWithFilter);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR_OF_DAY, -1 * (Global.getMinFileAgeToPurge()));
            Date maxAgeToPurgeDate = cal.getTime();
            AgeFileFilter ageFileFilter = new AgeFileFilter(maxAgeToPurgeDate);

            File[] files =
                repositoryDirectory.listFiles((FileFilter) new AndFileFilter(otherCollectionsFilter, ageFileFilter));
            Output.printTrace("No of collections after applying filters : " + files.length, Integer.valueOf(3));

            if (files.length > 0) {
              // Sort list of files in descending order of their sizes
              Arrays.sort(files, SizeFileComparator.SIZE_SUMDIR_REVERSE);
              List<File> filesList = new ArrayList<File>();

              // Starts from the room the repository already has and adds each selected
              // collection's size, giving the space that would be free after deleting them.
              long freeSpaceAvailInMB = repositoryActSpaceAvail;
              long actualFreeSpaceAvail = 0;
              for (int i = 0; i < files.length; i++) {
                // Size in whole megabytes with truncation, so a collection under 1 MB adds 0.
                long fileSize = FileHelper.sizeOfDirectory(files[i].getAbsolutePath()) / (1024 * 1024);

                freeSpaceAvailInMB += fileSize;
                filesList.add(files[i]);

                Output.printTrace("Collection Details : " + files[i].getName() + " Size : " + fileSize + " MB",
                    Integer.valueOf(3));
                // Stops after the collection that pushes the total past the target, so that
                // collection is deleted too. For example, with 0 MB free, a 500 MB target and
                // sizes 300, 150 and 100, all three are selected (300, 450, 550).
                if (freeSpaceAvailInMB > minSpaceReqfForPurge) {
                  break;
                }
              }

              // If the target is never exceeded, every aged collection the filter found is
              // selected and deleted.
              if (filesList.size() > 0) {
                for (File file : filesList) {
                  try {
                    LogFile.writeLog("Purging TFA Collection :" + file.getName());
                    FileUtils.forceDelete(file);
                  } catch (Exception e) {
                    Output.printTrace("Exception while removing TFA Collection : " + file.getAbsolutePath(),
                        Integer.valueOf(1));
                  }
                }
              }

              // Reports the estimated space freed, based on sizes measured before deletion,
              // including any collections whose deletion failed.
              Output.printTrace("Purged " + (freeSpaceAvailInMB - repositoryActSpaceAvail) + " MB",
                  Integer.valueOf(3));
            }
          }
        }
      } catch (IOException e) {
        // Only IOException is handled here; any other exception from this pass reaches the
        // outermost catch and skips the suptools and ddu passes.
        e.printStackTrace();
        Output.printTrace("IOException while purging TFA collections in Thread PurgeTFACollections",
            Integer.valueOf(2));
      }

      if (stopThread) {
        // Thread has been stopped, so return.
        return;
      }

      /*
       * Purging Suptools Collections
       */
      try {
        // TFA Collection Suptools Directory
        File suptoolsMasterDirectory = new File(repositoryDirectoryPath + File.separator + "suptools" +
            File.separator + new Host().getHostname());
        // The suptools tree is keyed by this host's name, so this pass purges only the folder for
        // the local host.
        if (suptoolsMasterDirectory.exists()) {
          Calendar cal = Calendar.getInstance();
          cal.add(Calendar.DAY_OF_YEAR, -1 * (suptoolsPurgePeriodDays));
          Date maxAgeToPurgeDate = cal.getTime();
          AgeFileFilter ageFileFilter = new AgeFileFilter(maxAgeToPurgeDate);

          List<String> prefixList = new ArrayList<String>();
          prefixList.add("orachk");
          prefixList.add("exachk");
          prefixList.add("managelogs");
          LogFile.writeLog("Suptools directories to be purged : " + prefixList);
          // Only entries whose names start with orachk, exachk or managelogs are visited; other
          // tool folders are left alone.
          File[] usersDirectoryList = suptoolsMasterDirectory.listFiles((FileFilter) new PrefixFileFilter(prefixList,
              IOCase.SENSITIVE));
          if (usersDirectoryList.length > 0) {
            // for each user directory, apply filter and delete files
            for (File usersDirectory : usersDirectoryList) {
              LogFile.writeLog("Suptools Directory : " + usersDirectory.getName());
              if (usersDirectory != null && usersDirectory.isDirectory()) {
                // Each child is handed to purgeDirectoryByFilter, which deletes the aged entries
                // inside it; a child that is a plain file lists as null there and is skipped.
                File[] userDirectoryList = usersDirectory.listFiles();

                for (File userDirectory : userDirectoryList) {
                  LogFile.writeLog("Suptools user directory for " + usersDirectory.getName() + " : "
                      + userDirectory.getName());
                  purgeDirectoryByFilter(usersDirectory.getName(), userDirectory, ageFileFilter);
                }
              }
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        Output.printTrace("Exception while purging TFA Suptools Directory in PurgeTFACollections",
            Integer.valueOf(1));
      }

      // The ddu folder sits directly under suptools rather than under a host folder, uses its own
      // period (default 1 day) and has no stop check before it.
      File dduCollectionDirectory = new File(repositoryDirectoryPath + File.separator + "suptools" +
          File.separator + "ddu");
      if (dduCollectionDirectory.exists()) {
        // Purge DDU files older than the DDU purge period
        try {
          Calendar cal = Calendar.getInstance();
          cal.add(Calendar.DAY_OF_YEAR, -1 * (dduPurgePeriodDays));
          Date maxAgeToPurgeDate = cal.getTime();

          AgeFileFilter ageFileFilter = new AgeFileFilter(maxAgeToPurgeDate);

          // for each user directory, apply filter and delete files
          if (dduCollectionDirectory.isDirectory()) {
            LogFile.writeLog("Suptools Directory : " + dduCollectionDirectory.getName());
            File[] userDirectoryList = dduCollectionDirectory.listFiles();

            for (File userDirectory : userDirectoryList) {
              LogFile.writeLog("Suptools user directory for " + dduCollectionDirectory.getName() + " : "
                  + userDirectory.getName());
              purgeDirectoryByFilter(dduCollectionDirectory.getName(), userDirectory, ageFileFilter);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
          Output.printTrace("Exception while purging DDU Directory in PurgeTFACollections", Integer.valueOf(1));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      Output.printTrace("Exception in Thread PurgeTFACollections", Integer.valueOf(2));
    }
  }

  /**
   * Deletes each entry of userDirectory that fileFilter accepts, removing directories recursively,
   * and uses usersDirectoryName only to label log lines. A null listing, returned when
   * userDirectory is not a readable directory, deletes nothing, and a failed delete is logged
   * before moving on.
   */
  private void purgeDirectoryByFilter(String usersDirectoryName, File userDirectory, FileFilter fileFilter) {
    File[] fileList = userDirectory.listFiles(fileFilter);
    if (fileList != null && fileList.length > 0) {
      for (File file : fileList) {
        try {
          FileUtils.forceDelete(file);
          LogFile.writeLog("Purged " + usersDirectoryName + "'s File : " + file.getName() + ", last modified on "
              + new java.util.Date(file.lastModified()));
        } catch (Exception e) {
          Output.printTrace("Exception while purging file [" + usersDirectoryName + ", " + file.getName() +
              "] : " + e.getMessage(), Integer.valueOf(1));
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Return the Collection Id from Summary File for the Collection
   * CollectionId can be used to get the upload status from TFAMetadata of the TFA Collection
   */
  public static String getCollectionIdFromDir(String dirName) {
    String collectionId = null;
    File file = new File(dirName);
    String summaryFile = null;

    // Get Name of Summary File inside Collecion Directory.
    String[] list = file.list(new SuffixFileFilter(".zip.txt"));
    // File.list gives no guaranteed order, so when several *.zip.txt files exist the one used is
    // whichever is listed first; the list is null when dirName is not a readable directory.
    if (list != null && list.length > 0) {
      summaryFile = list[0];
    }

    if (summaryFile != null) {
      Output.printTrace("FileName in getCollectionIdFromDir() : " + summaryFile, Integer.valueOf(3));
      collectionId = getCollectionId(dirName + File.separator + summaryFile);
    }
    Output.printTrace("Collection Id : " + collectionId, Integer.valueOf(3));
    return collectionId;

  }

  /**
   * Scans the summary file line by line and returns the text of the first line containing
   * "Collection ID :" with that marker removed and whitespace trimmed; for example, "Collection ID
   * : abc123 " yields "abc123". Returns null when no line matches or the file cannot be read.
   */
  public static String getCollectionId(String summaryFile) {
    String collectionId = null;
    // try-with-resources closes the reader on every path, including when the loop breaks early or
    // reading throws.
    try (BufferedReader in = new BufferedReader(new FileReader(summaryFile))) {
      String line;
      while ((line = in.readLine()) != null) {
        if (line.indexOf("Collection ID :") != -1) {
          Output.printTrace("getCollectionId : " + line, Integer.valueOf(3));
          collectionId = line.replaceAll("Collection ID :", "").trim();
          break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return collectionId;
  }

  /**
   * Only raises the flag: run() returns at its next check, and a pass already in progress is not
   * interrupted.
   */
  public void stopThread() {
    stopThread = true;
  }
}
