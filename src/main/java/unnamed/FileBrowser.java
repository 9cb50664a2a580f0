/*
 * Lists currentDir into sorted directory and file lists that share one position space, directories
 * first, and keeps selection, copy marks and counters against those lists. A copy runs in order:
 * copySelected marks entries, prepareTransfer queues them, beginTransfer points the target at
 * currentDir, and repeated nextTransferItem calls walk the sources depth-first, opening an input
 * stream for each file. createTargetFolder, enterTargetFolder and leaveTargetFolder move the write
 * target, and createTargetFile opens an output stream there. readChunk and writeChunk then move
 * bytes until closeStreams. Per-level counts kept in two parallel stacks let the walk resume the
 * parent level after a folder is finished.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileBrowser extends FileManagerModel {

    /**
     * refresh matches the text after the last dot exactly, so both cases are listed; a mixed-case
     * extension such as "Mp3" is not matched.
     */
    static final String[] mediaExtensions = {"mp3", "m3u", "m3u8", "flac", "ogg", "wav", "MP3", "M3U", "M3U8", "FLAC", "OGG", "WAV", "aac", "AAC", "m4a", "M4A"};
    /**
     * One comparator sorts both lists.
     */
    private static Comparator nameComparator = new FileNameComparator();
    File currentDir = Environment.getExternalStorageDirectory();

    /**
     * Lists of FileState. Position p is directories.get(p) when p < directories.size(), otherwise
     * files.get(p - directories.size()).
     */
    List directories, files;
    /**
     * Number of entries with selected set. Every select and deselect path adjusts it together with
     * selectedNonMediaCount, and refresh resets both to zero.
     */
    int totalSelected = 0;
    /**
     * Counts selected directories plus selected files whose isMedia flag is false. Files flagged as
     * media by refresh are left out, and isOnlyMediaSelected is true only while this is zero.
     */
    int selectedNonMediaCount = 0;

    OutputStream outputStream;
    InputStream inputStream;

    /**
     * Counts files only. It starts at the number of marked top-level files and grows as
     * listDirectory finds nested ones: two marked files plus a marked folder holding three files
     * gives 5.
     */
    int totalToCopy;
    /**
     * remainingDirs and remainingFiles are the entries of the current level still waiting in the
     * queues. stackDepth is how many levels have been entered.
     */
    int remainingDirs, remainingFiles, stackDepth;
    /**
     * Both queues are used as stacks: entries are taken from the end.
     */
    List dirsToCopy, filesToCopy;
    /**
     * Parallel stacks with one entry per entered level. Index stackDepth-1 holds the saved counts
     * of the current level.
     */
    List dirCountStack, fileCountStack;
    /**
     * After nextTransferItem returns true, exactly one of these two is non-null.
     */
    FileState currentDirItem;
    FileState currentFileItem;
    /**
     * One-shot flag, read and cleared by consumeFolderEntered, set when nextTransferItem enters a
     * non-empty directory.
     */
    boolean refreshPending;
    /**
     * Number of levels finished since the last takeCompletedFolderCount.
     */
    int pendingCount;

    /**
     * Last directory made by createTargetFolder, adopted by enterTargetFolder.
     */
    File pendingDir;
    /**
     * Directory in which createTargetFolder and createTargetFile create entries.
     */
    File targetDir;
    File writeFile;
    int readChunkSize;
    ActionMode mode = ActionMode.NORMAL;


    public FileBrowser()
    {
        // Listing at once leaves directories and files non-null, which the position methods rely
        // on.
        this.refresh();
    }

    /**
     * Children are removed before their parent, because File.delete cannot remove a non-empty
     * directory. The delete results are not checked, and a scan broadcast is sent for every path,
     * directories included.
     */
    private void deleteAndScan(File file, Context context)
    {
        if(file.isDirectory())
        {
            File[] children = file.listFiles();
            // null for a directory that cannot be listed: then only its own delete is tried
            int childCount = children == null ? 0 : children.length;
            for(int x=0; x<childCount; x++)
            {
                deleteAndScan(children[x], context);
            }
        }

        Uri fileUri = Uri.fromFile(file);
        file.delete();

        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
        context.sendBroadcast(scanIntent);
    }

    /**
     * Queues the children of a directory for copying and pushes a new level. It returns false for
     * an empty directory or one that cannot be listed, and then nothing is queued or pushed.
     */
    private boolean listDirectory(FileState fileState)
    {
        File[] elements = fileState.file.listFiles();
        if(elements == null || elements.length == 0)
        {
            return false;
        }

        // Both display lists are replaced by new empty lists, because children go only into the
        // copy queues. After a transfer enters a folder, the listing therefore stays empty until
        // refresh runs again.
        this.files = new ArrayList<FileState>();
        this.directories = new ArrayList<FileState>();
        int dirCnt = 0;
        int fileCnt = 0;

        for(int x=0; x<elements.length; x++)
        {
            FileState curElement = new FileState();
            curElement.file = elements[x];
            curElement.selected = false;

            if(elements[x].isDirectory())
            {
                // Children go on the end of the shared queues. nextTransferItem takes from the end,
                // so they are handled before the siblings still queued below them.
                this.dirsToCopy.add(curElement);
                dirCnt++;
            }
            else
            {
                this.filesToCopy.add(curElement);
                fileCnt++;
                // getFileCount can therefore rise while a transfer is running.
                this.totalToCopy++;
            }
        }

        // Overwrites the parent level's saved counts with its current remaining values, which
        // nextTransferItem has already decremented. Depth 0 has no saved entry.
        if(this.stackDepth != 0)
        {
            this.dirCountStack.remove(this.stackDepth - 1);
            this.fileCountStack.remove(this.stackDepth - 1);
            this.dirCountStack.add(Integer.valueOf(this.remainingDirs));
            this.fileCountStack.add(Integer.valueOf(this.remainingFiles));
        }

        // Pushes the child level. The caller increments stackDepth only when this returns true.
        this.dirCountStack.add(dirCnt);
        this.fileCountStack.add(fileCnt);
        this.remainingFiles = fileCnt;
        this.remainingDirs = dirCnt;
        return true;
    }

    /**
     * The target is the directory shown when the transfer begins. The stream references are
     * dropped without being closed.
     */
    @Override public void beginTransfer() { this.targetDir=this.currentDir; this.outputStream=null; this.inputStream=null; }
    /**
     * Each call closes at most one stream: the input stream when it is set, otherwise the output
     * stream. On an IOException the field keeps its value.
     */
    @Override public void closeStreams() {

        if(this.inputStream!=null)
        {
            try
            {
                this.inputStream.close();
                this.inputStream = null;
            } catch (IOException e) {}
        }
        else if(this.outputStream!=null)
        {
            try
            {
                this.outputStream.flush();
                this.outputStream.close();
                this.outputStream = null;
            } catch (IOException e) {}
        }

    }

    @Override public int getFileCount() { return this.totalToCopy; }
    @Override public File getNewFile() { return this.writeFile; }
    @Override public void endTransfer() { this.writeFile = null; }
    @Override public boolean isValid() { return true; }
    @Override public List getSelectedFiles() { return null; }
    @Override public void closeFile() {}
    @Override public int readBuffer(byte[] buffer) { return -1; }
    /**
     * Reads up to readChunkSize bytes from the input stream, so the buffer must be at least that
     * long. Returns -1 at end of stream and 0 on an IOException or when the file did not open.
     */
    @Override
    public int readChunk(byte[] buffer)
    {
        int bytesRead = 0;

        if(this.inputStream != null) try
        {
            bytesRead = this.inputStream.read(buffer, 0, this.readChunkSize);
        }
        catch (IOException e) { }

        return bytesRead;
    }

    /**
     * Requires the output stream opened by createTargetFile. Returns the length written, or 0 when
     * the write fails.
     */
    @Override
    public int writeChunk(byte[] buffer, int length)
    {
        try
        {
            this.outputStream.write(buffer, 0, length);
        }
        catch (IOException e)
        {
            length = 0;
        }

        return length;
    }

    @Override
    public String getCurrentPath()
    {
        return this.currentDir.getAbsolutePath();
    }

    /**
     * createNewFile is used as a probe. It gives false when the name exists and throws when the
     * name cannot be created. The placeholder is then removed and replaced by a directory, which
     * enterTargetFolder later makes the target.
     */
    @Override
    public FileOpResult createTargetFolder(String nodeName)
    {
        this.pendingDir = new File(this.targetDir, nodeName);

        try
        {
            if(!this.pendingDir.createNewFile()) return FileOpResult.EXISTING_FILENAME;
        }
        catch (IOException e)
        {
            return FileOpResult.INVALID_FILENAME;
        }

        this.pendingDir.delete();

        if (this.pendingDir.mkdirs()) { return FileOpResult.NO_ERROR; }
        else return FileOpResult.UNKNOWN_ERROR;
    }

    /**
     * Uses the same create-delete-mkdirs probe as createTargetFolder, but in currentDir. The
     * listing is not refreshed here.
     */
    @Override public FileOpResult createFolder(String nodeName) {
        File newFile = new File(this.currentDir, nodeName);
        boolean fileCreated;

        try
        {
            fileCreated = newFile.createNewFile();
        }
        catch (IOException e)
        {
            return FileOpResult.INVALID_FILENAME;
        }

        if(!fileCreated)
        {
            return FileOpResult.EXISTING_FILENAME;
        }
        else
        {
            newFile.delete();

            if(newFile.mkdirs())
            {
                return FileOpResult.NO_ERROR;
            }
            else
            {
                return FileOpResult.UNKNOWN_ERROR;
            }
        }
    }

    /**
     * Renames the entry at a combined position to nodeName inside currentDir, after the same
     * existence probe used by createFolder.
     */
    @Override
    public FileOpResult renameAt(int itemPosition, String nodeName)
    {
        File newFile = new File(this.currentDir, nodeName);
        boolean fileCreated;

        try
        {
            fileCreated = newFile.createNewFile();
        }
        catch (IOException e)
        {
            return FileOpResult.INVALID_FILENAME;
        }

        if(!fileCreated)
        {
            return FileOpResult.EXISTING_FILENAME;
        }
        else
        {
            newFile.delete();
            boolean moveSuccess;

            // With 2 directories, position 3 renames files.get(1). The probe file was deleted just
            // before, so the name is free for renameTo.
            if(itemPosition < this.directories.size())
            {
                moveSuccess = ((FileState) this.directories.get(itemPosition)).file.renameTo(newFile);
            }
            else moveSuccess = ((FileState) this.files.get(itemPosition - this.directories.size())).file.renameTo(newFile);

            if(moveSuccess)
            {
                return FileOpResult.NO_ERROR;
            }
            else
            {
                return FileOpResult.UNKNOWN_ERROR;
            }
        }
    }

    /**
     * After the probe, opening the FileOutputStream creates the file again. Its stream stays open
     * until closeStreams closes it.
     */
    @Override
    public FileOpResult createTargetFile(String entryName, long fileSize)
    {
        this.writeFile = new File(this.targetDir, entryName);

        try
        {
            if(!this.writeFile.createNewFile()) return FileOpResult.EXISTING_FILENAME;
        }
        catch (IOException e)
        {
            return FileOpResult.INVALID_FILENAME;
        }

        this.writeFile.delete();

        try
        {
            this.outputStream = new BufferedOutputStream(new FileOutputStream(this.writeFile));
        }
        catch (FileNotFoundException e) { return FileOpResult.UNKNOWN_ERROR; }

        return FileOpResult.NO_ERROR;
    }

    /**
     * At a filesystem root getParentFile returns null; isAtRoot detects this beforehand.
     */
    @Override public void navigateUp() { this.currentDir = this.currentDir.getParentFile(); }

    /**
     * There is no check for an entry that is already selected, so a second call for the same
     * position counts it twice; selectAll checks instead.
     */
    public void selectItem(int pos)
    {
        this.totalSelected++;

        // Directories always count toward selectedNonMediaCount. Files count only when they are not
        // flagged as media.
        if(pos < this.directories.size())
        {
            ((FileState) this.directories.get(pos)).selected = true;
            this.selectedNonMediaCount++;
        }
        else
        {
            ((FileState) this.files.get(pos - this.directories.size())).selected = true;
            if(!((FileState) this.files.get(pos - this.directories.size())).isMedia) this.selectedNonMediaCount++;
        }
    }

    /**
     * Changes only currentDir; refresh must run to list the new folder.
     */
    public void enterDirectory(FileState fileState) { this.currentDir = fileState.file; }

    @Override public void setMode(ActionMode mode) { this.mode = mode; }

    /**
     * Mirrors selectItem and expects the position to be selected.
     */
    public void deselectItem(int pos)
    {
        this.totalSelected--;

        if(pos < this.directories.size())
        {
            ((FileState) this.directories.get(pos)).selected = false;
            this.selectedNonMediaCount--;
        }
        else
        {
            ((FileState) this.files.get(pos - this.directories.size())).selected = false;
            if(!((FileState) this.files.get(pos - this.directories.size())).isMedia) this.selectedNonMediaCount--;
        }
    }

    @Override public String getNameAt(int pos) {return (pos < this.directories.size()) ? ((FileState) this.directories.get(pos)).file.getName() : ((FileState) this.files.get(pos - this.directories.size())).file.getName();}
    @Override public int indexOfName(String name) { return 0; }
    @Override public boolean isAtRoot() {return (this.currentDir.getParentFile() == null); }
    /**
     * An empty folder counts as all selected, since 0 equals 0.
     */
    @Override public boolean isAllSelected() { return (this.totalSelected == (this.directories.size() + this.files.size())); }
    @Override public boolean isFileAt(int pos) {return pos >= this.directories.size(); }
    @Override public void openStreamAt(int pos) {}
    @Override public boolean isNothingSelected() { return (this.totalSelected == 0); }
    @Override public int getSelectionCount() {return this.totalSelected; }
    /**
     * Directory positions give null.
     */
    @Override public File getFileAt(int pos) {return (pos < this.directories.size()) ? null : ((FileState) this.files.get(pos - this.directories.size())).file;}
    @Override public long getSizeAt(int pos) {return 0;}
    @Override public boolean isOnlyMediaSelected() {return (this.selectedNonMediaCount==0);}
    /**
     * Sets how many bytes readChunk reads per call.
     */
    @Override public void setChunkSize(int chunkSize) { this.readChunkSize = chunkSize; }
    /**
     * Only unselected entries are counted, so totals stay exact when some entries were already
     * selected.
     */
    @Override public void selectAll() {

        for (int x=0; x<this.directories.size(); x++)
        {
            if (!((FileState) this.directories.get(x)).selected)
            {
                ((FileState) this.directories.get(x)).selected = true;
                this.totalSelected++;
                this.selectedNonMediaCount++;
            }
        }
        for (int x=0; x<this.files.size(); x++)
        {
            if (!((FileState) this.files.get(x)).selected)
            {
                ((FileState) this.files.get(x)).selected = true;
                this.totalSelected++;
                if(!((FileState) this.files.get(x)).isMedia) this.selectedNonMediaCount++;
            }
        }

    }

    /**
     * Counters drop by exactly what selectItem added for each selected entry.
     */
    @Override public void clearSelection() {
        if(this.mode != ActionMode.DELETE)
        {
            for (int x = 0; x < this.directories.size(); x++) {
                if (((FileState) this.directories.get(x)).selected) {
                    ((FileState) this.directories.get(x)).selected = false;
                    this.totalSelected--;
                    this.selectedNonMediaCount--;
                }
            }
            for (int x = 0; x < this.files.size(); x++) {
                if (((FileState) this.files.get(x)).selected) {
                    ((FileState) this.files.get(x)).selected = false;
                    this.totalSelected--;
                    if (!((FileState) this.files.get(x)).isMedia) this.selectedNonMediaCount--;
                }
            }
        }
    }

    /**
     * Recursively deletes every selected entry. The lists are not rebuilt here, so call
     * refresh afterwards.
     */
    @Override
    public void deleteSelected(Context context)
    {
        for(int x=0; x<this.directories.size(); x++)
        {
            if(((FileState)this.directories.get(x)).selected)
            {
                deleteAndScan(((FileState)this.directories.get(x)).file, context);
            }
        }

        for(int x=0; x<this.files.size(); x++)
        {
            if(((FileState)this.files.get(x)).selected)
            {
                deleteAndScan(((FileState)this.files.get(x)).file, context);
            }
        }
    }

    @Override public void openFileAt(int pos) {}

    /**
     * Rebuilds the listing from currentDir and resets totalSelected and selectedNonMediaCount. If
     * listFiles returns null, both lists stay empty.
     */
    @Override public void refresh() {
        this.totalSelected = 0;
        this.selectedNonMediaCount = 0;

        if(this.currentDir!=null)
        {
            this.files = new ArrayList<FileState>();
            this.directories = new ArrayList<FileState>();

            File[] elements = this.currentDir.listFiles();

            if(elements != null)
            {
                for(int x=0; x<elements.length; x++)
                {
                    FileState curElement = new FileState();
                    curElement.file = elements[x];
                    curElement.selected = false;
                    // New FileState objects start unmarked, so a refresh discards any copy marks.
                    curElement.copied = false;

                    if(elements[x].isDirectory())
                    {
                        this.directories.add(curElement);
                    }
                    else
                    {
                        String filename = curElement.file.getName();
                        int index = filename.lastIndexOf(".");
                        boolean isMedia = false;

                        // "song.MP3" gives "MP3", which matches; "archive.tar.ogg" gives "ogg";
                        // "README" has no dot and is not media.
                        if(index >= 0)
                        {
                            String fileExt = filename.substring(index+1);

                            for(int y=0; y<mediaExtensions.length&&!isMedia; y++)
                            {
                                if(fileExt.contentEquals(mediaExtensions[y])) isMedia = true;
                            }
                            curElement.isMedia = isMedia;
                        }
                        else
                        {
                            curElement.isMedia = false;
                        }

                        this.files.add(curElement);
                    }
                }

                Collections.sort(this.directories, nameComparator);
                Collections.sort(this.files, nameComparator);
            }
        }
    }

    /**
     * Returns the combined position of the one selected entry, or -1 unless exactly one is
     * selected. The second loop continues i into the files. With 2 directories and files[1]
     * selected, i runs 0, 1, 2, 3 and 3 is returned.
     */
    @Override
    public int getSingleSelectedIndex()
    {
        boolean found = false;
        int i;

        if(this.totalSelected == 1)
        {
            i = 0;

            while(i<this.directories.size()&&!found)
            {
                found = ((FileState) this.directories.get(i)).selected;
                if(!found) i++;
            }

            while(i<(this.files.size() + this.directories.size())&&!found)
            {
                found = ((FileState) this.files.get(i - this.directories.size())).selected;
                if(!found) i++;
            }
        } else i = -1;

        return i;
    }

    @Override public long getFreeSpace() { return this.currentDir.getFreeSpace(); }
    @Override public long getTotalSpace() { return this.currentDir.getTotalSpace(); }

    /**
     * Marks are set on the FileState objects of the current listing, and the selection is left in
     * place.
     */
    @Override
    public void copySelected()
    {

        for (int x=0; x<this.directories.size(); x++)
        {
            if (((FileState) this.directories.get(x)).selected)
            {
               ((FileState) this.directories.get(x)).copied = true;
            }
        }
        for (int x=0; x<this.files.size(); x++)
        {
            if (((FileState) this.files.get(x)).selected)
            {
                ((FileState) this.files.get(x)).copied = true;
            }
        }

        this.mode = ActionMode.COPY;
    }

    /**
     * In PASTE mode nothing changes, and the mode stays PASTE.
     */
    @Override
    public void clearCopied()
    {
        if(this.mode != ActionMode.PASTE)
        {
            for (int x = 0; x < this.directories.size(); x++) {
                if (((FileState) this.directories.get(x)).copied) {
                    ((FileState) this.directories.get(x)).copied = false;
                }
            }
            for (int x = 0; x < this.files.size(); x++) {
                if (((FileState) this.files.get(x)).copied) {
                    ((FileState) this.files.get(x)).copied = false;
                }
            }

            this.mode = ActionMode.NORMAL;
        }
    }

    /**
     * Read-and-reset: each call returns the number of levels finished since the previous call.
     */
    @Override
    public int takeCompletedFolderCount()
    {
        int pendingCount = this.pendingCount;
        this.pendingCount = 0;
        return pendingCount;
    }

    @Override
    public int getChunkSize() { return 0; }

    /**
     * Files of the current level go before its folders. At depth 0 the counts are ignored; deeper,
     * they stop a level from taking entries queued for an outer level, such as sibling folders
     * still in dirsToCopy. Marked folder A holding f1 and folder B(f2) runs: A (depth 1, counts
     * 1/1), f1, B (A's counts saved as 0/0, depth 2), f2. Then two finished levels are popped,
     * leaving pendingCount 2, and false is returned.
     */
    @Override
    public boolean nextTransferItem()
    {
        if(this.filesToCopy.size()!=0)
        {
            if(this.stackDepth == 0)
            {
                this.currentDirItem = null;
                this.currentFileItem = (FileState) this.filesToCopy.get(this.filesToCopy.size()-1);
                this.filesToCopy.remove(this.filesToCopy.size()-1);

                try {
                    // On failure inputStream stays null, and readChunk then returns 0.
                    this.inputStream = new BufferedInputStream(new FileInputStream(this.currentFileItem.file));
                } catch (FileNotFoundException e) { this.inputStream = null; }

                return true;
            }
            else if(this.remainingFiles != 0)
            {
                this.currentDirItem = null;
                this.currentFileItem = (FileState) this.filesToCopy.get(this.filesToCopy.size()-1);
                this.filesToCopy.remove(this.filesToCopy.size()-1);
                this.remainingFiles--;

                try {
                    this.inputStream = new BufferedInputStream(new FileInputStream(this.currentFileItem.file));
                } catch (FileNotFoundException e) { this.inputStream = null; }

                return true;
            }
        }

        if(this.dirsToCopy.size()!=0)
        {
            if(this.stackDepth == 0)
            {
                this.currentDirItem = (FileState) this.dirsToCopy.get(this.dirsToCopy.size()-1);
                this.currentFileItem = null;
                this.dirsToCopy.remove(this.dirsToCopy.size()-1);
                // An empty or unreadable folder is still returned as an item but adds no level.
                if(listDirectory(this.currentDirItem))
                {
                    this.stackDepth++;
                    this.refreshPending = true;
                }

                return true;
            }
            else if(this.remainingDirs != 0)
            {
                this.currentDirItem = (FileState) this.dirsToCopy.get(this.dirsToCopy.size()-1);
                this.currentFileItem = null;
                this.dirsToCopy.remove(this.dirsToCopy.size()-1);
                this.remainingDirs--;
                if(listDirectory(this.currentDirItem))
                {
                    this.stackDepth++;
                    this.refreshPending = true;
                }

                return true;
            }
        }

        // The current level is finished: its counts are popped, the parent's saved counts are
        // restored, and the search resumes. Recursion goes no deeper than the nesting of the
        // copied folders.
        if(this.stackDepth!=0)
        {
            this.pendingCount++;
            this.dirCountStack.remove(this.stackDepth-1);
            this.fileCountStack.remove(this.stackDepth - 1);
            this.stackDepth--;

            if(this.stackDepth!=0)
            {
                this.remainingFiles = (Integer) this.fileCountStack.get(this.stackDepth-1);
                this.remainingDirs = (Integer) this.dirCountStack.get(this.stackDepth-1);
            }
            else
            {
                this.remainingFiles = 0;
                this.remainingDirs = 0;
            }

            return nextTransferItem();
        }

        return false;
    }

    @Override
    public boolean isCurrentItemDirectory()
    {
        return this.currentDirItem!=null;
    }

    @Override
    public boolean consumeFolderEntered()
    {
        boolean result = false;

        if(this.refreshPending)
        {
            result = true;
            this.refreshPending=false;
        }

        return result;
    }

    @Override
    public String getCurrentItemName()
    {
        // Valid only after nextTransferItem has returned true; before that both items are null.
        return (this.currentDirItem != null) ? this.currentDirItem.file.getName() : this.currentFileItem.file.getName();
    }

    @Override
    public long getCurrentItemSize()
    {
        // Directories report size 0.
        return (this.currentDirItem != null) ? 0 : this.currentFileItem.file.length();
    }

    @Override
    public void enterTargetFolder()
    {
        // Makes the directory created by the last createTargetFolder the write target.
        this.targetDir = this.pendingDir;
    }

    @Override
    public void leaveTargetFolder()
    {
        // Undoes enterTargetFolder by moving the target back to its parent.
        this.targetDir = this.targetDir.getParentFile();
    }

    /**
     * Resets all walk state and queues the entries marked copied in the current listing. It must
     * run before refresh replaces those entries.
     */
    @Override
    public void prepareTransfer()
    {
        this.dirsToCopy = new ArrayList<FileState>();
        this.filesToCopy = new ArrayList<FileState>();
        this.dirCountStack = new ArrayList<Integer>();
        this.fileCountStack = new ArrayList<Integer>();
        this.currentDirItem = null;
        this.currentFileItem = null;
        this.stackDepth = 0;
        this.refreshPending = false;
        this.pendingCount = 0;
        this.remainingFiles = 0;
        this.remainingDirs = 0;
        this.outputStream = null;
        this.inputStream = null;

        for(int x=0; x<this.directories.size(); x++)
        {
            if(((FileState) this.directories.get(x)).copied)
            {
                this.dirsToCopy.add(this.directories.get(x));
            }
        }
        for(int x=0; x<this.files.size(); x++)
        {
            if(((FileState) this.files.get(x)).copied)
            {
                this.filesToCopy.add(this.files.get(x));
            }
        }

        this.totalToCopy = this.filesToCopy.size();
    }

    @Override
    public void clearTransfer()
    {

    }
}
