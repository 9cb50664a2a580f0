package unnamed;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * Abstract contract for the file-system model that BaseFileFragment holds. FileListFragment casts
 * its model to Fat32FileSystem.
 */
public abstract class FileManagerModel {
	public abstract void setMode(ActionMode actionMode);
	public abstract boolean canGoUp();
	public abstract boolean isAtRoot();
	public abstract String getCurrentPath();
	public abstract void sortEntries();
	public abstract void refreshListing();
	public abstract void rescan();
	public abstract void copySelection();
	public abstract void moveFiles();
	public abstract boolean canPaste();
	public abstract void pasteFiles();
	public abstract void selectAll();
	public abstract void clearSelection();
	public abstract void deselectAll();
	public abstract void deleteSelected();
	public abstract List getSelectedFiles();
	/**
	 * The index-based methods below take an index into the current listing. Range handling is left
	 * to each implementation.
	 */
	public abstract int getEntryCount();
	public abstract String getNameAt(int index);
	public abstract int indexOfName(String name);
	public abstract File getFileAt(int index);
	public abstract long getSizeAt(int index);
	public abstract long getLastModified();
	public abstract boolean isSelectedAt(int index);
	public abstract void selectAt(int index);
	public abstract void deselectAt(int index);
	public abstract void deleteAt(int index);
	public abstract int getSelectionCount();
	public abstract boolean hasSelection();
	public abstract boolean isAllSelected();
	public abstract void reload();
	public abstract void initialize();
	public abstract String getTitle();
	public abstract long getFreeSpace();
	public abstract long getTotalSpace();
	public abstract File getCurrentDirectory();
	public abstract FileOpResult findNode(String name);
	public abstract FileOpResult createNode(String name);
	public abstract FileOpResult createFileNodeAt(int index, String name);
	public abstract int readBuffer(byte[] buffer);
	public abstract int writeBuffer(byte[] buffer);
	public abstract int writeBufferLength(byte[] buffer, int length);
	public abstract FileOpResult addEntry(String name, long size);
	public abstract boolean hasClipboard();
	public abstract boolean hasPendingOperation();
	public abstract void cancelOperation();
	public abstract int getSortMode();
	public abstract int getSortOrder();
	public abstract int getViewMode();
	public abstract boolean isReadOnly();
	public abstract void attachContext(Context context);
	public abstract void releaseResources();
}
