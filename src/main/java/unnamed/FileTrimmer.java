package unnamed;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Utility class to trim files
 */

final class FileTrimmer {

    /**
     * Accepts every file name, for trimming whole folders.
     */
    private static final FilenameFilter ACCEPT_ALL = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return true;
        }
    };

    /**
     * Trims a file list removing the first files in comparator order
     * @param folder        folder where the file list is calculated
     * @param maxToKeep     max file count to keep
     * @param comparator    comparator used to sort the files
     * @return the file count remaining
     */
    static int trimFiles(File folder, int maxToKeep, Comparator<File> comparator) {
        return trimFiles(folder, ACCEPT_ALL, maxToKeep, comparator);
    }

    /**
     * Trims a file list removing the first files in comparator order
     * @param folder        folder where the file list is calculated
     * @param filter        filter to apply
     * @param maxToKeep     max file count to keep
     * @param comparator    comparator used to sort the files
     * @return the file count remaining
     */
    static int trimFiles(File folder, FilenameFilter filter, int maxToKeep, Comparator<File> comparator) {
        File[] files = folder.listFiles(filter);
        // listFiles returns null when the folder doesn't exist or can't be read. That case is
        // treated as empty.
        int fileCount = files == null ? 0 : files.length;
        if (fileCount == 0) {
            return 0;
        }
        // sort the file array
        Arrays.sort(files, comparator);
        // delete
        for (File file : files) {
            // Deletes from the start of the sorted order until only maxToKeep remain. For example,
            // 7 files with maxToKeep 5 deletes the first two. A failed delete still counts as
            // removed.
            if (fileCount <= maxToKeep) {
                break;
            }
            file.delete();
            fileCount--;
        }
        return fileCount;
    }
}
