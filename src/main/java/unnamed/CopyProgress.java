/*
 * Mutable copy progress snapshot: file counts, current name, byte counts and the chunk size
 * scaling byte progress.
 */
package unnamed;

import com.renvavia.nexususbotgfilemanager.MainActivity;

public class CopyProgress {
    final MainActivity activity;
    int totalFiles;
    int completedFiles;
    String currentName;
    long totalBytes;
    long copiedBytes;
    int blockSize;

    CopyProgress(MainActivity activity) {
        this.activity = activity;
    }
}
