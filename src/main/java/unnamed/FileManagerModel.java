/*
 * Abstract operations a file-system model must supply for browsing, selection, copying and chunked
 * transfers, folder and file creation, renaming and deletion; it holds no state or code of its
 * own. Per-position selection and entering a directory are not declared here, so Fat32ListFragment
 * reaches those through its cast to Fat32FileSystem.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * Abstract contract for the file-system model that BaseFileFragment holds. Fat32ListFragment casts
 * its model to Fat32FileSystem.
 */
public abstract class FileManagerModel {
	public abstract void setMode(ActionMode actionMode);
	public abstract boolean isOnlyMediaSelected();
	public abstract boolean isAtRoot();
	public abstract String getCurrentPath();
	public abstract void refresh();
	public abstract void endTransfer();
	public abstract void leaveTargetFolder();
	public abstract void clearCopied();
	public abstract void prepareTransfer();
	public abstract boolean nextTransferItem();
	public abstract void enterTargetFolder();
	public abstract void selectAll();
	public abstract void clearSelection();
	public abstract void copySelected();
	public abstract void clearTransfer();
	public abstract List getSelectedFiles();
	public abstract int getSingleSelectedIndex();
	public abstract String getNameAt(int index);
	public abstract int indexOfName(String name);
	public abstract File getFileAt(int index);
	public abstract long getSizeAt(int index);
	public abstract long getCurrentItemSize();
	public abstract boolean isFileAt(int index);
	public abstract void openStreamAt(int index);
	public abstract void setChunkSize(int chunkSize);
	public abstract void openFileAt(int index);
	public abstract int getSelectionCount();
	public abstract boolean isAllSelected();
	public abstract boolean isNothingSelected();
	public abstract void closeStreams();
	public abstract void navigateUp();
	public abstract String getCurrentItemName();
	public abstract long getFreeSpace();
	public abstract long getTotalSpace();
	public abstract File getNewFile();
	/**
	 * Four methods, the three creators and renameAt, report their outcome as a FileOpResult.
	 */
	public abstract FileOpResult createTargetFolder(String name);
	public abstract FileOpResult createFolder(String name);
	public abstract FileOpResult renameAt(int index, String name);
	public abstract int readBuffer(byte[] buffer);
	public abstract int readChunk(byte[] buffer);
	public abstract int writeChunk(byte[] buffer, int length);
	public abstract FileOpResult createTargetFile(String name, long size);
	public abstract boolean isCurrentItemDirectory();
	public abstract boolean isValid();
	public abstract void closeFile();
	public abstract int getChunkSize();
	public abstract int getFileCount();
	public abstract int takeCompletedFolderCount();
	public abstract boolean consumeFolderEntered();
	/**
	 * Deletion is the only operation here that takes an Android Context.
	 */
	public abstract void deleteSelected(Context context);
	public abstract void beginTransfer();
}
