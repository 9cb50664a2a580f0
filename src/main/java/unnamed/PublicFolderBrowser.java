/*
 * Shows the device's standard public folders as a browsable tree and takes part in copies as
 * either the source or the destination. At the root (level 0) the view is the existingRoots list.
 * Deeper down, refresh fills sorted folders and files lists, and the selection, rename and lookup
 * methods address them by one index that counts folders first. As a source, copySelected marks
 * entries, prepareTransfer queues them on two stacks, and each nextTransferItem call walks the
 * tree depth-first, opening an input stream that readChunk drains. As a destination, workingDir
 * tracks where createTargetFolder and createTargetFile make entries, moving down with
 * enterTargetFolder and up with leaveTargetFolder.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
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
import java.util.Iterator;
import java.util.List;

public class PublicFolderBrowser
  extends FileManagerModel
{
  /**
   * Set when nextTransferItem enters a folder that has entries; consumeFolderEntered reads and
   * clears it once.
   */
  boolean hasChanged;
  File newFile;
  /**
   * Listing of the current folder after refresh, sorted by name; the combined index used by
   * select, getNameAt and the like counts folders first, then files.
   */
  List<FileState> files;
  List<FileState> folders;
  /**
   * Stacks of queued transfer entries, always taken from the end; entries of outer folders stay
   * below those of the folder being walked.
   */
  List pendingFiles;
  List pendingDirs;
  /**
   * How many queued files and folders of the folder at the current depth are still to be taken; at
   * depth 0 they stay 0 and are not checked.
   */
  int remainingFiles;
  int remainingDirs;
  /**
   * Total files queued for the transfer; it starts at the top-level file count and grows as
   * populateFolder lists each entered folder.
   */
  int fileCount;
  /**
   * Saved counts per depth: index depth-1 holds the remaining counts of the folder at that depth,
   * so between calls both lists have depth entries.
   */
  List fileCounts;
  List dirCounts;
  FileState currentFileItem;
  FileState currentDirItem;
  /**
   * Nesting depth of the walk below the top-level selection; 0 means entries come straight from
   * the selection.
   */
  int depth;
  /**
   * Folders the walk has finished since takeCompletedFolderCount last read it.
   */
  int pendingCount;
  int bufferSize;
  InputStream inputStream;
  OutputStream outputStream;
  /**
   * Destination folder for created files and folders; moves down with enterTargetFolder and up
   * with leaveTargetFolder.
   */
  File workingDir;
  /**
   * Last folder made by createTargetFolder, entered by enterTargetFolder.
   */
  File pendingFolder;
  /**
   * Public folders that did not exist when checked; createMissingRoot moves one to existingRoots
   * once it is made, and deleting a root moves it back here.
   */
  List<FileState> missingRoots;
  List<FileState> existingRoots;
  int selectedNonMediaCount;
  File currentFolder;
  int selectedCount;
  /**
   * 0 is the root view of existingRoots, 1 is inside a root, and each openFolder adds one.
   */
  int level;
  /**
   * Starts with "/" and gains one "name/" entry per level; openRoot, openFolder and navigateUp
   * keep it at level + 1 entries.
   */
  List pathSegments;
  ActionMode clipMode;
  /**
   * Shared name order for roots, missing roots and folder listings.
   */
  private static Comparator comparator = new PublicFolderNameComparator();
  /**
   * Matched case-sensitively by refresh, so only the all-lower and all-upper spellings listed here
   * count; "Mp3" does not.
   */
  static final String[] AUDIO_EXTENSIONS = { "mp3", "m3u", "m3u8", "flac", "ogg", "wav", "MP3", "M3U", "M3U8", "FLAC", "OGG", "WAV", "aac", "AAC", "m4a", "M4A" };
  
  /**
   * Sorts each standard public folder into existingRoots or missingRoots by whether it exists now;
   * the documents folder is checked only from API 19, where that constant exists. Every entry
   * starts unselected and not copied, and the view starts at the root.
   */
  @SuppressLint({"NewApi"})
  public PublicFolderBrowser()
  {
    FileState localFileState1 = new FileState();
    localFileState1.selected = false;
    localFileState1.copied = false;
    this.existingRoots = new ArrayList();
    this.missingRoots = new ArrayList();
    localFileState1.file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
    if (localFileState1.file.exists()) {
      this.existingRoots.add(localFileState1);
    } else {
      this.missingRoots.add(localFileState1);
    }
    FileState localFileState2 = new FileState();
    localFileState2.selected = false;
    localFileState2.copied = false;
    localFileState2.file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    if (localFileState2.file.exists()) {
      this.existingRoots.add(localFileState2);
    } else {
      this.missingRoots.add(localFileState2);
    }
    if (Build.VERSION.SDK_INT >= 19)
    {
      FileState localFileState3 = new FileState();
      localFileState3.selected = false;
      localFileState3.copied = false;
      localFileState3.file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
      if (localFileState3.file.exists()) {
        this.existingRoots.add(localFileState3);
      } else {
        this.missingRoots.add(localFileState3);
      }
    }
    FileState localFileState4 = new FileState();
    localFileState4.selected = false;
    localFileState4.copied = false;
    localFileState4.file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    if (localFileState4.file.exists()) {
      this.existingRoots.add(localFileState4);
    } else {
      this.missingRoots.add(localFileState4);
    }
    FileState localFileState5 = new FileState();
    localFileState5.selected = false;
    localFileState5.copied = false;
    localFileState5.file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    if (localFileState5.file.exists()) {
      this.existingRoots.add(localFileState5);
    } else {
      this.missingRoots.add(localFileState5);
    }
    FileState localFileState6 = new FileState();
    localFileState6.selected = false;
    localFileState6.copied = false;
    localFileState6.file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    if (localFileState6.file.exists()) {
      this.existingRoots.add(localFileState6);
    } else {
      this.missingRoots.add(localFileState6);
    }
    FileState localFileState7 = new FileState();
    localFileState7.selected = false;
    localFileState7.copied = false;
    localFileState7.file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
    if (localFileState7.file.exists()) {
      this.existingRoots.add(localFileState7);
    } else {
      this.missingRoots.add(localFileState7);
    }
    FileState localFileState8 = new FileState();
    localFileState8.selected = false;
    localFileState8.copied = false;
    localFileState8.file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    if (localFileState8.file.exists()) {
      this.existingRoots.add(localFileState8);
    } else {
      this.missingRoots.add(localFileState8);
    }
    FileState localFileState9 = new FileState();
    localFileState9.selected = false;
    localFileState9.copied = false;
    localFileState9.file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
    if (localFileState9.file.exists()) {
      this.existingRoots.add(localFileState9);
    } else {
      this.missingRoots.add(localFileState9);
    }
    FileState localFileState10 = new FileState();
    localFileState10.selected = false;
    localFileState10.copied = false;
    localFileState10.file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
    if (localFileState10.file.exists()) {
      this.existingRoots.add(localFileState10);
    } else {
      this.missingRoots.add(localFileState10);
    }
    this.level = 0;
    this.currentFolder = null;
    this.pathSegments = new ArrayList();
    this.pathSegments.add("/");
    this.selectedCount = 0;
    this.selectedNonMediaCount = 0;
    this.clipMode = ActionMode.NORMAL;
  }
  
  /**
   * Deletes depth-first, children before their folder, because File.delete removes only empty
   * folders. After each delete, a media-scanner broadcast is sent for the path so the media index
   * can drop the entry; the Uri is built before the delete.
   */
  private void deleteAndScan(File paramFile, Context paramContext)
  {
    int i;
    if (paramFile.isDirectory())
    {
      File[] arrayOfFile = paramFile.listFiles();
      // null for a folder that cannot be listed: then only its own delete is tried
      for (i = 0; arrayOfFile != null && i < arrayOfFile.length; i++) {
        deleteAndScan(arrayOfFile[i], paramContext);
      }
    }
    Uri localUri = Uri.fromFile(paramFile);
    paramFile.delete();
    paramContext.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", localUri));
  }

  // Queues the folder's entries for transfer and records the counts for this depth
  private boolean populateFolder(FileState paramFileState) {
    int i = 0;
    File[] arrayOfFile1 = paramFileState.file.listFiles();
    // An empty folder, or one that cannot be listed, pushes no count entry, and the caller then
    // leaves depth unchanged, which keeps the count lists and depth in step.
    if (arrayOfFile1 == null || arrayOfFile1.length == 0) {
      return false;
    }
    this.files = new ArrayList<FileState>();
    this.folders = new ArrayList<FileState>();
    int dirCount = 0;
    int j = 0;
    // Folders go to pendingDirs and files to pendingFiles in listing order; only files add to
    // fileCount.
    while (i < arrayOfFile1.length) {
      FileState localFileState = new FileState();
      localFileState.file = arrayOfFile1[i];
      localFileState.selected = false;
      if (arrayOfFile1[i].isDirectory()) {
        dirCount++;
        this.pendingDirs.add(localFileState);
      } else {
        j++;
        this.pendingFiles.add(localFileState);
        this.fileCount++;
      }
      i++;
    }
    // Before the new level is pushed, the parent's entry at index depth-1 is replaced with the
    // live remaining counts, since nextTransferItem has already taken one folder from them.
    // Example: the parent was saved as 0 files, 2 folders; after one is taken, remainingDirs is 1,
    // so its entry becomes 0 and 1 and the child's counts are appended after it.
    if (this.depth != 0) {
      this.dirCounts.remove(this.depth - 1);
      this.fileCounts.remove(this.depth - 1);
      this.dirCounts.add(this.remainingDirs);
      this.fileCounts.add(this.remainingFiles);
    }
    this.dirCounts.add(dirCount);
    this.fileCounts.add(j);
    this.remainingFiles = j;
    this.remainingDirs = dirCount;
    return true;
  }

  @Override
  public void beginTransfer() {
    // The destination starts at the folder now shown; streams are cleared so closeStreams finds
    // none from an earlier transfer.
    this.workingDir = this.currentFolder;
    this.outputStream = null;
    this.inputStream = null;
  }

  @Override
  public void closeStreams() {
    // Closes one stream per call, the input stream first; the output stream is flushed before
    // closing. Errors are ignored.
    if (this.inputStream != null) {
      try {
        this.inputStream.close();
        this.inputStream = null;
      } catch (IOException localIOException1) {
        }
      return;
    }
    if (this.outputStream != null) {
      try {
        this.outputStream.flush();
        this.outputStream.close();
        this.outputStream = null;
      } catch (IOException localIOException2) {
      }
      return;
    }
  }
  
  @Override
  public int getFileCount() {
    return this.fileCount;
  }
  
  @Override
  public File getNewFile() {
    return this.newFile;
  }
  
  @Override
  public void endTransfer() {
    // Clears the file reported by getNewFile once a transfer ends.
    this.newFile = null;
  }
  
  @Override
  public boolean isValid() {
    return true;
  }
  
  @Override
  public List getSelectedFiles() {
    return null;
  }
  
  @Override
  public void closeFile() {
  }
  
  @Override
  public int readChunk(byte[] paramArrayOfByte) {
    try {
      // Reads at most bufferSize bytes, so the array must be at least that long. Returns -1 at end
      // of stream and 0 when the read fails or the file did not open.
      if (this.inputStream != null) return this.inputStream.read(paramArrayOfByte, 0, this.bufferSize);
    }
    catch (IOException localIOException) {
    }
    return 0;
  }
  
  @Override
  public int writeChunk(byte[] paramArrayOfByte, int paramInt) {
    try {
      // Needs the stream opened by createTargetFile. Returns paramInt when the whole write
      // succeeds, or 0 when it throws.
      this.outputStream.write(paramArrayOfByte, 0, paramInt);
    }
    catch (IOException localIOException) {
      return 0;
    }
    return paramInt;
  }
  
  @Override
  public FileOpResult renameAt(int index, String name) {
    // Probes the new name by creating an empty file: false means the name is taken, and an
    // IOException means it cannot be made. The probe is then deleted and the entry renamed; with 3
    // folders, index 4 renames files.get(1).
    File localFile = new File(this.currentFolder, name);
    try {
      if (!localFile.createNewFile())
        return FileOpResult.EXISTING_FILENAME;
    } catch (IOException localIOException) {
      return FileOpResult.INVALID_FILENAME;
    }
    localFile.delete();
    boolean bool;
    if (index < this.folders.size()) {
      bool = this.folders.get(index).file.renameTo(localFile);
    } else {
      bool = this.files.get(index - this.folders.size()).file.renameTo(localFile);
    }
    if (bool)
      return FileOpResult.NO_ERROR;
    return FileOpResult.UNKNOWN_ERROR;
  }
  
  @Override
  public FileOpResult createFolder(String paramString) {
    // Same probe as renameAt; then mkdirs makes the folder, including any missing parents in the
    // name.
    File localFile = new File(this.currentFolder, paramString);
    try {
      if (!localFile.createNewFile())
        return FileOpResult.EXISTING_FILENAME;
    } catch (IOException localIOException) {
      return FileOpResult.INVALID_FILENAME;
    }
    localFile.delete();
    if (localFile.mkdirs())
      return FileOpResult.NO_ERROR;
    return FileOpResult.UNKNOWN_ERROR;
  }
  
  @Override
  public FileOpResult createTargetFile(String paramString, long paramLong) {
    // Kept in newFile so getNewFile can report the file being written until endTransfer.
    this.newFile = new File(this.workingDir, paramString);
    try {
      if (!this.newFile.createNewFile())
        return FileOpResult.EXISTING_FILENAME;
    } catch (IOException localIOException) {
      return FileOpResult.INVALID_FILENAME;
    }
    // The probe file is removed before the output stream creates the file again.
    this.newFile.delete();
    try {
      this.outputStream = new BufferedOutputStream(new FileOutputStream(this.newFile));
    } catch (FileNotFoundException localFileNotFoundException) {
      return FileOpResult.UNKNOWN_ERROR;
    }
    return FileOpResult.NO_ERROR;
  }
  
  @Override
  public void navigateUp() {
    // Expects level above 0. Above 1 it moves to the parent folder; reaching 0 returns to the root
    // view and empties the lists, since roots are shown from existingRoots.
    this.level -= 1;
    this.pathSegments.remove(this.pathSegments.size() - 1);
    if (this.level > 0) {
      this.currentFolder = this.currentFolder.getParentFile();
      return;
    }
    this.currentFolder = null;
    this.files = new ArrayList();
    this.folders = new ArrayList();
  }
  
  public void openRoot(FileState paramFileState)
  {
    // Sets level to 1 whatever it was before; the listings are not rebuilt here, refresh does
    // that.
    this.currentFolder = paramFileState.file;
    this.level = 1;
    this.pathSegments.add(paramFileState.file.getName() + "/");
  }
  
  @Override
  public void deleteSelected(Context paramContext)
  {
    int j;
    if (isAtRoot()) {
      // Walks backwards so removing index j does not shift entries still to be visited. Each
      // deleted root moves to missingRoots, so it can be made again, and that list is re-sorted at
      // the end. Only selectedCount is lowered here.
      for (j = this.existingRoots.size() - 1; j >= 0; j--) {
        if (this.existingRoots.get(j).selected)
        {
          deleteAndScan(this.existingRoots.get(j).file, paramContext);
          this.existingRoots.get(j).selected = false;
          this.selectedCount -= 1;
          this.missingRoots.add(this.existingRoots.get(j));
          this.existingRoots.remove(j);
        }
      }
      Collections.sort(this.missingRoots, comparator);
    } else {
      // Inside a folder, selected entries are deleted from disk but the lists and counts stay as
      // they are until refresh rebuilds them.
      for (j = 0; j < this.folders.size(); j++) {
        if (this.folders.get(j).selected) {
          deleteAndScan(this.folders.get(j).file, paramContext);
        }
      }
      for (j = 0; j < this.files.size(); j++) {
        if (this.files.get(j).selected)
          deleteAndScan(this.files.get(j).file, paramContext);
      }
    }
  }
  
  @Override
  public void setMode(ActionMode paramActionMode)
  {
    this.clipMode = paramActionMode;
  }
  
  public boolean createMissingRoot(int paramInt)
  {
    // mkdirs returns false if the folder could not be made, leaving both lists unchanged; on
    // success the root is moved and existingRoots is re-sorted so its indices stay in name order.
    FileState localFileState = this.missingRoots.get(paramInt);
    if (localFileState.file.mkdirs())
    {
      this.existingRoots.add(localFileState);
      Collections.sort(this.existingRoots, comparator);
      this.missingRoots.remove(paramInt);
      return true;
    }
    return false;
  }
  
  @Override
  public int readBuffer(byte[] paramArrayOfByte)
  {
    return -1;
  }
  
  @Override
  public String getCurrentPath()
  {
    // Joins the segments in order: "/", "DCIM/" and "Camera/" give "/DCIM/Camera/", and at the
    // root the result is just "/".
    String str = "";
    Iterator localIterator = this.pathSegments.iterator();
    while (localIterator.hasNext()) {
      str = str + (String)localIterator.next();
    }
    return str;
  }
  
  @Override
  public FileOpResult createTargetFolder(String paramString)
  {
    // Same probe as createFolder but relative to workingDir; the folder is kept in pendingFolder
    // for enterTargetFolder.
    this.pendingFolder = new File(this.workingDir, paramString);
    try
    {
      if (!this.pendingFolder.createNewFile()) {
        return FileOpResult.EXISTING_FILENAME;
      }
    }
    catch (IOException localIOException)
    {
      return FileOpResult.INVALID_FILENAME;
    }
    this.pendingFolder.delete();
    if (this.pendingFolder.mkdirs()) {
      return FileOpResult.NO_ERROR;
    }
    return FileOpResult.UNKNOWN_ERROR;
  }
  
  public void select(int paramInt)
  {
    // selectedCount counts every selected item. selectedNonMediaCount skips files whose isMedia
    // flag is set, which refresh sets for the audio extensions, and isOnlyMediaSelected reads this
    // second count.
    this.selectedCount += 1;
    // At the root the index is into existingRoots; roots and folders always count as non-media.
    if (isAtRoot())
    {
      this.existingRoots.get(paramInt).selected = true;
      this.selectedNonMediaCount += 1;
      return;
    }
    if (paramInt < this.folders.size())
    {
      this.folders.get(paramInt).selected = true;
      this.selectedNonMediaCount += 1;
      return;
    }
    this.files.get(paramInt - this.folders.size()).selected = true;
    if (!this.files.get(paramInt - this.folders.size()).isMedia) {
      this.selectedNonMediaCount += 1;
    }
  }
  
  public void openFolder(FileState paramFileState) {
    // Descends one level from the current view; like openRoot, it leaves rebuilding the lists to
    // refresh.
    this.currentFolder = paramFileState.file;
    this.level += 1;
    this.pathSegments.add(paramFileState.file.getName() + "/");
  }
  
  @Override
  public int indexOfName(String paramString) {
    return 0;
  }
  
  @Override
  public String getNameAt(int paramInt) {
    // Combined index: below folders.size() it names a folder, otherwise files.get(index -
    // folders.size()).
    if (paramInt < this.folders.size())
      return this.folders.get(paramInt).file.getName();
    return this.files.get(paramInt - this.folders.size()).file.getName();
  }

  @Override
  public boolean isAtRoot() {
    return this.level == 0;
  }
  
  @Override
  public boolean isAllSelected()
  {
    if (isAtRoot()) {
      // Compares selectedCount with the number of entries shown: existingRoots at the root,
      // folders plus files elsewhere.
      return this.selectedCount == this.existingRoots.size();
    }
    return this.selectedCount == this.folders.size() + this.files.size();
  }
  
  @Override
  public boolean isFileAt(int paramInt) {
    return paramInt >= this.folders.size();
  }
  
  @Override
  public void setChunkSize(int paramInt) {
    this.bufferSize = paramInt;
  }
  
  @Override
  public boolean isNothingSelected() {
    return this.selectedCount == 0;
  }
  
  @Override
  public int getSelectionCount() {
    return this.selectedCount;
  }
  
  @Override
  public File getFileAt(int paramInt) {
    // Folder indices give null; a File is returned only for file entries.
    if (paramInt < this.folders.size()) {
      return null;
    }
    return this.files.get(paramInt - this.folders.size()).file;
  }
  
  @Override
  public long getSizeAt(int paramInt) {
    return 0L;
  }
  
  @Override
  public boolean isOnlyMediaSelected()
  {
    // Also true when nothing is selected, since the count is then 0.
    return this.selectedNonMediaCount <= 0;
  }

  @Override
  public void selectAll()
  {
    int j;
    // Only unselected entries are counted, so calling it twice leaves the counts unchanged.
    if (isAtRoot()) {
      for (j = 0; j < this.existingRoots.size(); j++) {
        if (!this.existingRoots.get(j).selected)
        {
          this.existingRoots.get(j).selected = true;
          this.selectedCount += 1;
          this.selectedNonMediaCount += 1;
        }
      }
    } else {
      for (j = 0; j < this.folders.size(); j++) {
        if (!this.folders.get(j).selected)
        {
          this.folders.get(j).selected = true;
          this.selectedCount += 1;
          this.selectedNonMediaCount += 1;
        }
      }
      for (j = 0; j < this.files.size(); j++) {
        if (!this.files.get(j).selected)
        {
          this.files.get(j).selected = true;
          this.selectedCount += 1;
          if (!this.files.get(j).isMedia) {
            this.selectedNonMediaCount += 1;
          }
        }
      }
    }
  }
  
  @Override
  public void openStreamAt(int paramInt)
  {
  }
  
  @Override
  public void clearSelection()
  {
    // In DELETE mode the selection is kept as it is.
    if (this.clipMode == ActionMode.DELETE) {
      return;
    }
    int j;
    if (isAtRoot()) {
      for (j = 0; j < this.existingRoots.size(); j++) {
        if (this.existingRoots.get(j).selected)
        {
          this.existingRoots.get(j).selected = false;
          this.selectedCount -= 1;
          this.selectedNonMediaCount -= 1;
        }
      }
    } else {
      for (j = 0; j < this.folders.size(); j++) {
        if (this.folders.get(j).selected)
        {
          this.folders.get(j).selected = false;
          this.selectedCount -= 1;
          this.selectedNonMediaCount -= 1;
        }
      }
      for (j = 0; j < this.files.size(); j++) {
        if (this.files.get(j).selected)
        {
          this.files.get(j).selected = false;
          this.selectedCount -= 1;
          if (!this.files.get(j).isMedia)
            this.selectedNonMediaCount -= 1;
        }
      }
    }
  }
  
  @Override
  public void openFileAt(int paramInt)
  {
  }
  
  @Override
  public void refresh()
  {
    // selectedCount and selectedNonMediaCount restart at 0 because every rebuilt entry starts
    // unselected.
    this.selectedCount = 0;
    this.selectedNonMediaCount = 0;
    // At the root it stops after zeroing the counts, since that view comes from existingRoots; if
    // the folder cannot be listed, the lists stay empty.
    if (this.currentFolder == null) {
      return;
    }
    this.files = new ArrayList();
    this.folders = new ArrayList();
    File[] arrayOfFile = this.currentFolder.listFiles();
    if (arrayOfFile == null) {
      return;
    }
    for (int j = 0; j < arrayOfFile.length; j++)
    {
      FileState localFileState = new FileState();
      localFileState.file = arrayOfFile[j];
      localFileState.selected = false;
      localFileState.copied = false;
      if (arrayOfFile[j].isDirectory())
      {
        this.folders.add(localFileState);
        continue;
      }
      boolean bool = false;
      String str = localFileState.file.getName();
      // The extension is the text after the last dot: "a.tar.flac" gives "flac" and counts as
      // media, while "song.Mp3" gives "Mp3" and does not; a name with no dot is never media.
      int k = str.lastIndexOf(".");
      if (k >= 0)
      {
        str = str.substring(k + 1);
        for (int m = 0; (m < AUDIO_EXTENSIONS.length) && (!bool); m++) {
          if (str.contentEquals(AUDIO_EXTENSIONS[m])) {
            bool = true;
          }
        }
        localFileState.isMedia = bool;
      }
      else
      {
        localFileState.isMedia = false;
      }
      this.files.add(localFileState);
    }
    // Both lists are sorted by name, so the combined index stays stable across refreshes of an
    // unchanged folder.
    Collections.sort(this.folders, comparator);
    Collections.sort(this.files, comparator);
  }
  
  public void deselect(int paramInt)
  {
    // Mirror of select: it lowers the same counts that select raised for the same index, so it
    // expects an index that is currently selected.
    this.selectedCount -= 1;
    if (isAtRoot())
    {
      this.existingRoots.get(paramInt).selected = false;
      this.selectedNonMediaCount -= 1;
      return;
    }
    if (paramInt < this.folders.size())
    {
      this.folders.get(paramInt).selected = false;
      this.selectedNonMediaCount -= 1;
      return;
    }
    this.files.get(paramInt - this.folders.size()).selected = false;
    if (!this.files.get(paramInt - this.folders.size()).isMedia) {
      this.selectedNonMediaCount -= 1;
    }
  }
  
  @Override
  public int getSingleSelectedIndex()
  {
    // Returns -1 unless exactly one entry is selected. Otherwise it scans folders, then files, for
    // the selected flag and returns the combined index; with 2 folders and files.get(1) selected
    // it returns 3. If no flag is found, the scan ends at folders.size() + files.size().
    if (this.selectedCount != 1) {
      return -1;
    }
    int m = 0;
    boolean bool1 = false;
    while ((m < this.folders.size()) && (!bool1))
    {
      bool1 = this.folders.get(m).selected;
      if (!bool1) {
        m++;
      }
    }
    while ((m < this.files.size() + this.folders.size()) && (!bool1))
    {
      bool1 = this.files.get(m - this.folders.size()).selected;
      if (!bool1) {
        m++;
      }
    }
    return m;
  }
  
 
  @Override
  public long getFreeSpace() {

    // Reports the volume holding the first existing root, or 0 when no root exists; getTotalSpace
    // does the same.
    if (  this.existingRoots.size()!=0) {
    return existingRoots.get(0).file.getFreeSpace();
    }
    return 0L;
  }

  @Override
  public long getTotalSpace() {
    if ( this.existingRoots.size() !=0 ) {
      return existingRoots.get(0).file.getTotalSpace();
    }
    return 0L;
  }

  @Override
  public void copySelected() {
    // Marks selected entries as copied, which prepareTransfer later queues, and switches to COPY
    // mode; selection flags stay set.
    int j;
    if (isAtRoot()) {
      for (j = 0; j < this.existingRoots.size(); j++) {
        if (this.existingRoots.get(j).selected) {
          this.existingRoots.get(j).copied = true;
        }
      }
    } else {
      for (j = 0; j < this.folders.size(); j++) {
        if (this.folders.get(j).selected) {
          this.folders.get(j).copied = true;
        }
      }
      for (j = 0; j < this.files.size(); j++) {
        if (this.files.get(j).selected) {
          this.files.get(j).copied = true;
        }
      }
    }
    this.clipMode = ActionMode.COPY;

  }

  @Override
  public void clearCopied() {
    // In PASTE mode the copied marks are kept; otherwise they are cleared and the mode returns to
    // NORMAL.
    if (this.clipMode == ActionMode.PASTE) {
      return;
    }
    int j;
    if (isAtRoot()) {
      for (j = 0; j < this.existingRoots.size(); j++) {
        if (this.existingRoots.get(j).copied) {
          this.existingRoots.get(j).copied = false;
        }
      }
    } else {
      for (j = 0; j < this.folders.size(); j++) {
        if (this.folders.get(j).copied) {
          this.folders.get(j).copied = false;
        }
      }
      for (j = 0; j < this.files.size(); j++) {
        if (this.files.get(j).copied) {
          this.files.get(j).copied = false;
        }
      }
    }
    this.clipMode = ActionMode.NORMAL;
  }

  // Advances to the next queued file or folder; when a level is exhausted it steps back up and continues
  @Override
  public boolean nextTransferItem() {
    // Files are taken before folders. At depth 0 every queued entry belongs to the top-level
    // selection; deeper down, the remaining counts keep the walk from taking entries of outer
    // folders that lie below on the stacks.
    if (this.pendingFiles.size() != 0) {
      if (this.depth == 0) {
        this.currentDirItem = null;
        this.currentFileItem = ((FileState) this.pendingFiles.get(this.pendingFiles.size() - 1));
        this.pendingFiles.remove(this.pendingFiles.size() - 1);
        try {
          // An unreadable file still counts as the next item; inputStream stays null and readChunk
          // then returns 0.
          this.inputStream = new BufferedInputStream(new FileInputStream(this.currentFileItem.file));
        } catch (FileNotFoundException ignored) {
          this.inputStream = null;
        }
        return true;
      }
      if (this.remainingFiles != 0) {
        this.currentDirItem = null;
        this.currentFileItem = ((FileState) this.pendingFiles.get(this.pendingFiles.size() - 1));
        this.pendingFiles.remove(this.pendingFiles.size() - 1);
        remainingFiles--;
        try {
          this.inputStream = new BufferedInputStream(new FileInputStream(this.currentFileItem.file));
        } catch (FileNotFoundException localFileNotFoundException2) {
          this.inputStream = null;
        }
        return true;
      }
    }
    if (this.pendingDirs.size() != 0) {
      if (this.depth == 0) {
        this.currentDirItem = ((FileState) this.pendingDirs.get(this.pendingDirs.size() - 1));
        this.currentFileItem = null;
        this.pendingDirs.remove(this.pendingDirs.size() - 1);
        // The folder is returned as a directory item even if it is empty; only a non-empty one
        // deepens the walk and sets hasChanged.
        if (populateFolder(this.currentDirItem)) {
          this.depth += 1;
          this.hasChanged = true;
        }
        return true;
      }
      if (this.remainingDirs != 0) {
        this.currentDirItem = ((FileState) this.pendingDirs.get(this.pendingDirs.size() - 1));
        this.currentFileItem = null;
        this.pendingDirs.remove(this.pendingDirs.size() - 1);
             remainingDirs--;
        if (populateFolder(this.currentDirItem)) {
          this.depth += 1;
          this.hasChanged = true;
        }
                return true;

      }
    }
    // The current level is exhausted: it counts as a finished folder, its saved counts are
    // dropped, the parent's remaining counts are restored from index depth-1, and the walk tries
    // again. Example: selected folder A holds file x and folder B with file y; the walk yields A,
    // x, B, y, then leaves B and A, adding 2 to pendingCount, and returns false.
    if (this.depth != 0) {
      this.pendingCount += 1;
      this.dirCounts.remove(this.depth - 1);
      this.fileCounts.remove(this.depth - 1);
      this.depth -= 1;
      if (this.depth != 0) {
        this.remainingFiles = ((Integer) this.fileCounts.get(this.depth - 1));
        this.remainingDirs = ((Integer) this.dirCounts.get(this.depth - 1));
      } else {
        this.remainingFiles = 0;
        this.remainingDirs = 0;
      }
      return nextTransferItem();
    }
    // Reached only at depth 0 with both stacks empty.
    return false;
  }

  @Override
  public boolean isCurrentItemDirectory()
  {
    return this.currentDirItem != null;
  }
  
  @Override
  public boolean consumeFolderEntered()
  {
    // Reports once per entered folder; the flag clears when read.
    if (this.hasChanged)
    {
      this.hasChanged = false;
      return true;
    }
    return false;
  }
  
  @Override
  public int getChunkSize()
  {
    return 0;
  }
  
  @Override
  public String getCurrentItemName()
  {
    // Reads the item last returned by nextTransferItem, which sets exactly one of the two.
    if (this.currentDirItem != null) {
      return this.currentDirItem.file.getName();
    }
    return this.currentFileItem.file.getName();
  }
  
  @Override
  public long getCurrentItemSize()
  {
    // Folders report 0; files report their length on disk.
    if (this.currentDirItem != null) {
      return 0L;
    }
    return this.currentFileItem.file.length();
  }
  
  @Override
  public void enterTargetFolder()
  {
    // Pairs with createTargetFolder, which sets pendingFolder.
    this.workingDir = this.pendingFolder;
  }

  @Override
  public void prepareTransfer() {
    // Resets all walk state and queues the entries copySelected marked in the current view; at the
    // root only roots are queued, all as folders. fileCount starts at the number of top-level
    // files.
    this.pendingDirs = new ArrayList();
    this.pendingFiles = new ArrayList();
    this.dirCounts = new ArrayList();
    this.fileCounts = new ArrayList();
    this.currentDirItem = null;
    this.currentFileItem = null;
    this.depth = 0;
    this.hasChanged = false;
    this.pendingCount = 0;
    this.remainingFiles = 0;
    this.remainingDirs = 0;
    this.outputStream = null;
    this.inputStream = null;
    int j;

    if (isAtRoot()) {
      for (j = 0; j < this.existingRoots.size(); j++) {
        if (existingRoots.get(j).copied) {
          pendingDirs.add(existingRoots.get(j));
        }
      }
    }
    else {
        for (j = 0; j < this.folders.size(); j++) {
            if (folders.get(j).copied) {
                pendingDirs.add(folders.get(j));
            }
        }
        for (j = 0; j < this.files.size(); j++)
          if (files.get(j).copied) {
            pendingFiles.add(files.get(j));
          }
        }
          fileCount = pendingFiles.size();
      }


  //reset copied tags for existing roots
  @Override
  public void clearTransfer()
  {
    int j;
    // Only roots are touched; copied marks inside a folder view stay set.
    for (j = 0; j < this.existingRoots.size(); j++) {
      if (this.existingRoots.get(j).copied) {
        this.existingRoots.get(j).copied = false;
      }
    }
  }
  
  //return value and sets to zero
  @Override
  public int takeCompletedFolderCount(){
    // pendingCount grows by one each time nextTransferItem leaves a folder level.
    int p=this.pendingCount;
    this.pendingCount=0;
    return p;
  }
  
  @Override
  public void leaveTargetFolder()
  {
    // Undoes one enterTargetFolder by moving to the parent of workingDir.
    this.workingDir = this.workingDir.getParentFile();
  }
}
