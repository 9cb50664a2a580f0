/*
 * Reads and writes a FAT32 volume on a BlockDevice for a file manager. It parses the boot sector,
 * lists a directory, creates files and folders with long names, renames, deletes, and streams file
 * data cluster by cluster. Two single-block caches are shared by all methods: fatBuffer holds one
 * block of the first FAT, and clusterBuffer holds one directory cluster (loadedCluster); each is
 * written back by its flush method only when its dirty flag is set. Listings come from refresh,
 * which fills subdirs and files, and combined indices number the directories first and then the
 * files. A transfer runs prepareTransfer, then nextTransferItem repeatedly, with readChunk for
 * each source file or createTargetFile plus writeChunk for each target file.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Most failures are reported only by clearing valid, so callers check isValid after an operation
 * rather than relying on return values alone.
 */
public class Fat32FileSystem extends FileManagerModel {

	/**
	 * Set true only by a fully successful constructor; cleared by failed reads, failed writes and
	 * broken chains, and nothing in this class sets it back.
	 */
	boolean valid;
	/**
	 * Device block size in bytes; the FAT cache is one block of this size, so it holds
	 * bytesPerBlock / 4 entries, e.g. 128 for 512-byte blocks.
	 */
	int bytesPerBlock;
	/**
	 * Set only when the boot sector passes its checks.
	 */
	BlockDevice device;
	/**
	 * streamCluster and streamRemaining hold the cluster and bytes left for readBuffer; readCluster
	 * and readRemaining do the same for readChunk.
	 */
	long partitionStart, streamCluster, streamRemaining;
	/**
	 * Boot-sector values in sector units; sector numbers derived from them are passed to the
	 * device as block numbers unchanged.
	 */
	int bytesPerSector, sectorsPerCluster, reservedSectors, fatCount;
	/**
	 * fatStart and dataStart are absolute sector numbers: with partitionStart 2048, 32 reserved
	 * sectors and 2 FATs of 1000 sectors, fatStart is 2080 and dataStart is 4080.
	 */
	long totalSectors, sectorsPerFat, rootCluster, fatStart, secondFatStart, dataStart;
	/**
	 * clusterSize is the number of bytes per cluster; clusterBlocks is the number of device blocks
	 * that one cluster read or write covers.
	 */
	int clusterSize, clusterBlocks;
	/**
	 * freeClusters starts at -1 (unknown) and is counted only by getFreeSpace. The create methods
	 * refuse any value below 1, so getFreeSpace must run before them. Allocating or freeing a
	 * cluster moves the count by one.
	 */
	long clusterCount, freeClusters;
	/**
	 * currentCluster is the first cluster of the listed directory; loadedCluster is the cluster
	 * whose bytes clusterBuffer holds; lastChainCluster is the last cluster handed out, and the
	 * next allocation search starts just after it.
	 */
	long currentCluster, loadedCluster, lastChainCluster;
	/**
	 * Directory cluster cache for loadedCluster; it is replaced whenever another directory cluster
	 * is read.
	 */
	byte[] clusterBuffer;
	/**
	 * True when clusterBuffer differs from disk; flushClusterBuffer must then write it to
	 * loadedCluster before the buffer is reused.
	 */
	boolean clusterDirty;
	/**
	 * pathNames holds "/" and then one "name/" per entered directory; dirStack holds the entered
	 * directory entries; subdirs and files are the sorted listing from refresh.
	 */
	List pathNames, dirStack, subdirs, files;
	byte[] fatBuffer;
	/**
	 * fatBuffer caches one FAT block: fatEntriesPerBuffer entries starting at fatBufferStart, read
	 * from block fatBufferBlock. fatDirty means it must be written before being replaced. After a
	 * failed read it caches none: fatBufferStart is then -fatEntriesPerBuffer.
	 */
	long fatBufferStart, fatBufferBlock;
	int fatEntriesPerBuffer;
	boolean fatDirty;
	/**
	 * NORMAL, COPY or DELETE. copySelected sets COPY; DELETE comes only through setMode, and
	 * deleteSelected acts only in DELETE.
	 */
	ActionMode mode;
	/**
	 * The item last returned by nextTransferItem: a directory in pendingDir or a file in
	 * pendingFile. openFileAt also sets pendingFile as the source for readChunk.
	 */
	Fat32FolderEntry pendingDir;
	Fat32FileEntry pendingFile;
	/**
	 * selectedCount counts selected entries; selectedNonAudioCount counts selected directories and
	 * selected non-audio files.
	 */
	int selectedCount, selectedNonAudioCount;
	/**
	 * Number of files queued for a transfer. prepareTransfer sets it to the top-level count, and
	 * loadDirectory raises it for every file found below.
	 */
	int entryCount;
	/**
	 * resumeCluster is the directory made by createTargetFolder; savedCluster is kept by
	 * beginTransfer; chainClusters is the chain allocated by createTargetFile, used in order by
	 * writeChunk.
	 */
	long resumeCluster, savedCluster, chainClusters[];
	/**
	 * Walk state for prepareTransfer and nextTransferItem: the queued entries and, per depth, the
	 * counts of each directory's items.
	 */
	List dirQueue, fileQueue, dirCountStack, fileCountStack;
	/**
	 * Set when nextTransferItem enters a nonempty directory; read and cleared by
	 * consumeFolderEntered.
	 */
	boolean changed;
	/**
	 * stackDepth is how many directories below the selection the walk currently is. fileCountHere
	 * and dirCountHere count the items of the innermost directory still queued. popCount counts
	 * the levels left, for takeCompletedFolderCount.
	 */
	int stackDepth, fileCountHere, dirCountHere, popCount;
	long readCluster, readRemaining;
	/**
	 * chainLength is the cluster count of the file being created; chainIndex is the next position
	 * in chainClusters for writeChunk.
	 */
	int chainLength, chainIndex;
	/**
	 * refresh compares a file's suffix after its last dot with these entries exactly, so only
	 * all-lower or all-upper spellings count as audio: "song.Mp3" does not.
	 */
	static final String[] audioExtensions = new String[] {"mp3", "m3u", "m3u8", "flac", "ogg", "wav", "MP3", "M3U", "M3U8", "FLAC", "OGG", "WAV", "aac", "AAC", "m4a", "M4A"};

	/**
	 * Finds a free 32-byte slot in the current directory and returns its byte offset in
	 * clusterBuffer, which then holds loadedCluster; the caller writes the entry and flushes.
	 * Returns -1 on a failed read, an out-of-range cluster or a broken link, and -2 when every
	 * cluster is full and no free cluster remains.
	 */
	private int findFreeSlot() {
		int result;
		long clusterIndex = currentCluster;
		int slotIndex;
		// Reading starts afresh from the first cluster, so clusterBuffer must not hold unwritten
		// changes when this is called.
		clusterBuffer = new byte[clusterSize];
		long tempLong;
		long chainSteps = 0;
		while (clusterIndex != 0xfffffff) {
			loadedCluster = clusterIndex;
			// chainSteps caps the walk at clusterCount clusters, so a chain that loops back on
			// itself fails instead of running forever.
			if (isClusterInRange(loadedCluster) && ++chainSteps <= clusterCount && device.readBlocks(clusterBuffer, clusterToSector(loadedCluster), clusterBlocks)) {
				slotIndex = 0;
				while (slotIndex != clusterSize) {
					if (clusterBuffer[slotIndex] == 0) {
						// the following slot becomes the new end of the directory
						if (slotIndex + 32 < clusterSize) {
							clusterBuffer[slotIndex + 32] = 0;
							clusterDirty = true;
						}
						return slotIndex;
					}
					// A deleted slot is reused as it is, and the end mark after it stays where it
					// was.
					if (clusterBuffer[slotIndex] == (byte) 0xe5) {
						return slotIndex;
					}
					slotIndex += 32;
				}
				// Move to the directory's next cluster: 0xfffffff ends the loop, and 0 means a
				// broken link.
				clusterIndex = readFatEntry(loadedCluster);
				if (clusterIndex == 0) {
					return -1;
				}
			} else {
				clusterBuffer = null;
				clusterDirty = false;
				return -1;
			}
		}
		// Every slot in every cluster is in use, so the directory is extended by one cluster.
		if (freeClusters < 1) {
			result = -2;
		} else {
			// The search starts at the directory's last cluster, and findFreeCluster marks the new
			// cluster as end of chain before it is linked here.
			tempLong = findFreeCluster(loadedCluster);
			if (tempLong != 0) {
				// Link the old last cluster to the new one; the zeroed buffer makes slot 0 both
				// the free slot returned and the end mark.
				if (writeFatEntry(loadedCluster, tempLong)) {
					loadedCluster = tempLong;
					for (int i = 0; i < clusterSize; i++) {
						clusterBuffer[i] = 0;
					}
					clusterDirty = true;
					result = 0;
				} else {
					result = -1;
				}
			} else {
				result = -1;
			}
		}
		return result;
	}

	/**
	 * Writes the cached FAT block to the first FAT and to the same place in each further copy,
	 * sectorsPerFat blocks apart. A failed write clears valid.
	 */
	private void flushFatBuffer() {
		if (fatDirty) {
			if (device.writeBlocks(fatBuffer, fatBufferBlock, 1))
				fatDirty =  false;
			else
				valid = false;
			// Copy n lies copy * sectorsPerFat blocks after the first FAT: with 1000-sector FATs,
			// block fatStart + 5 is also written to fatStart + 1005.
			for (int copy = 1; copy < fatCount; copy++)
				if (device.writeBlocks(fatBuffer, fatBufferBlock + copy * sectorsPerFat, 1))
					fatDirty =  false;
				else
					valid = false;
		}
	}

	/**
	 * Writes clusterBuffer back to loadedCluster when it is dirty, so loadedCluster must still
	 * name the cluster the buffer was read from or built for. A failed write clears valid and
	 * leaves the dirty flag set.
	 */
	private void flushClusterBuffer() {
		if (clusterDirty) {
			if (device.writeBlocks(clusterBuffer, clusterToSector(loadedCluster), clusterBlocks))
				clusterDirty = false;
			else
				valid = false;
		}
	}

	/**
	 * Frees a removed directory's own cluster chain and, depth first, the chains of every file and
	 * subdirectory under it. The entries inside are not marked deleted, because the clusters that
	 * hold them become free.
	 */
	private void collectDirectoryClusters(long currentCluster) {
		// Uses clusterBuffer as scratch without flushing it, so any pending directory change must
		// be written first, as deleteDirEntry does.
		clusterBuffer = new byte[clusterSize];
		int fileBlock;
		long fileCluster;
		List dirClusters = new ArrayList();
		List fileClusters = new ArrayList();
		while (currentCluster != 0xfffffff) {
			loadedCluster = currentCluster;
			if (isClusterInRange(loadedCluster) && device.readBlocks(clusterBuffer, clusterToSector(loadedCluster), clusterBlocks)) {
				fileBlock = 0;
				while (fileBlock != clusterSize) {
					// A zero first byte marks the end of the used slots, so the rest of this
					// cluster is skipped.
					if (clusterBuffer[fileBlock] == 0)
						break;
					else if (clusterBuffer[fileBlock] == (byte) 0xe5) {
						fileBlock += 32;
						continue;
					} else if (clusterBuffer[fileBlock] == (byte) 0x2e) {
						fileBlock += 32;
						continue;
					} else if ((clusterBuffer[fileBlock + 11] & 0x08) == 0x08) {
						fileBlock += 32;
						continue;
					} else if (clusterBuffer[fileBlock + 11] == (byte) 0x0f) {
						fileBlock += 32;
						continue;
					} else {
						// First cluster: the low 16 bits are at bytes 26-27 and the high 16 bits
						// at bytes 20-21. For example, 05 00 and 01 00 give 0x10005.
						fileCluster = (clusterBuffer[fileBlock + 26] & 0xffL) + ((clusterBuffer[fileBlock + 27] & 0xffL) << 8) + ((clusterBuffer[fileBlock + 20] & 0xffL) << 16) + ((clusterBuffer[fileBlock + 21] & 0xffL) << 24);
						// Attribute bit 0x10 marks a subdirectory. A file is queued only when its
						// 32-bit size at bytes 28-31 is nonzero, because an empty file owns no
						// chain.
						if ((clusterBuffer[fileBlock + 11] & 0x10) == 0x10)
							dirClusters.add(Long.valueOf(fileCluster));
						else if (((clusterBuffer[fileBlock + 28] & 0xffL) + ((clusterBuffer[fileBlock + 29] & 0xffL) << 8) + ((clusterBuffer[fileBlock + 30] & 0xffL) << 16) + ((clusterBuffer[fileBlock + 31] & 0xffL) << 24)) != 0)
							fileClusters.add(Long.valueOf(fileCluster));
						fileBlock += 32;
						continue;
					}
				}
			} else {
				clusterBuffer = null;
				clusterDirty = false;
				valid = false;
				return;
			}
			// Reads this directory cluster's link and clears it in the same step, so the
			// directory's own chain is freed as it is walked.
			currentCluster = readAndClearFatEntry(loadedCluster);
			if (currentCluster == 0) {
				valid = false;
				return;
			}
		}
		// Only after the whole directory has been read: free the file chains, write the cached FAT
		// block, then recurse into each subdirectory, whose call reuses clusterBuffer.
		for (int i = 0; i < fileClusters.size(); i++) {
			freeClusterChain(((Long) fileClusters.get(i)).longValue());
		}
		flushFatBuffer();
		for (int i = 0; i < dirClusters.size(); i++) {
			collectDirectoryClusters(((Long) dirClusters.get(i)).longValue());
		}
	}

	/**
	 * Reads a directory met during a transfer walk and appends its entries to dirQueue and
	 * fileQueue, parsing them as refresh does (long names, case bits, cluster halves). Returns
	 * false for an empty directory or on any failure, and a failure also clears valid. On success
	 * it pushes the directory's counts for nextTransferItem.
	 */
	@SuppressLint("DefaultLocale")
	private boolean loadDirectory(Fat32FolderEntry directoryEntry) {
		boolean longName = false;
		long currentCluster = directoryEntry.cluster;
		int fileBlock;
		int clusterEnd = 0;
		int dirCount = 0;
		int fileCount = 0;
		String longName8 = "";
		List longNameList = new LinkedList();
		byte[] longNameArray;
		byte[] entryName, entryExt;
		int cursor, fileOffset;
		boolean nameEnded;
		long fileCluster;
		String name8, name;
		Fat32FolderEntry entryEntry;
		Fat32FileEntry e;
		long chainSteps = 0;
		clusterBuffer = new byte[clusterSize];
		while (currentCluster != 0xfffffff) {
			loadedCluster = currentCluster;
			// The same bounds as in refresh: an out-of-range cluster, a chain longer than
			// clusterCount or a failed read ends the walk with valid false.
			if (!isClusterInRange(loadedCluster) || ++chainSteps > clusterCount || !device.readBlocks(clusterBuffer, clusterToSector(loadedCluster), clusterBlocks)) {
				clusterBuffer = null;
				clusterDirty = false;
				valid = false;
				return false;
			}
			for (fileBlock = 0; fileBlock != clusterSize && clusterBuffer[fileBlock] != 0; fileBlock += 32) {
				if (clusterBuffer[fileBlock] == (byte) 0xe5 || clusterBuffer[fileBlock] == (byte) 0x2e)
					continue;
				if (clusterBuffer[fileBlock + 11] == (byte) 0x0f) {
					if (!longName) {
						longName = true;
						clusterEnd = fileBlock;
					}
					// Each long-name entry's units are inserted in front of those already
					// collected, because the parts are stored last part first; cursor restarts at
					// 0 for every entry.
					cursor = 0;
					nameEnded = false;
					fileOffset = 0;
					// Characters sit at bytes 1-10, 14-25 and 28-31 of the entry, 13 UTF-16 units
					// in all; a 0x0000 unit ends the name, and the padding after it is not read.
					while (fileOffset != 10 && !nameEnded) {
						if (clusterBuffer[fileBlock + fileOffset + 1] == 0 && clusterBuffer[fileBlock + fileOffset + 1 + 1] == 0) {
							nameEnded = true;
						} else {
							longNameList.add(cursor++, Byte.valueOf(clusterBuffer[fileBlock + fileOffset + 1]));
							longNameList.add(cursor++, Byte.valueOf(clusterBuffer[fileBlock + fileOffset + 1 + 1]));
							fileOffset += 2;
						}
					}
					fileOffset = 0;
					while (fileOffset != 12 && !nameEnded) {
						if (clusterBuffer[fileBlock + fileOffset + 14] == 0 && clusterBuffer[fileBlock + fileOffset + 14 + 1] == 0) {
							nameEnded = true;
						} else {
							longNameList.add(cursor++, Byte.valueOf(clusterBuffer[fileBlock + fileOffset + 14]));
							longNameList.add(cursor++, Byte.valueOf(clusterBuffer[fileBlock + fileOffset + 14 + 1]));
							fileOffset += 2;
						}
					}
					fileOffset = 0;
					while (fileOffset != 4 && !nameEnded) {
						if (clusterBuffer[fileBlock + fileOffset + 28] == 0 && clusterBuffer[fileBlock + fileOffset + 28 + 1] == 0) {
							nameEnded = true;
						} else {
							longNameList.add(cursor++, Byte.valueOf(clusterBuffer[fileBlock + fileOffset + 28]));
							longNameList.add(cursor++, Byte.valueOf(clusterBuffer[fileBlock + fileOffset + 28 + 1]));
							fileOffset += 2;
						}
					}
				} else if ((clusterBuffer[fileBlock + 11] & 0x08) != 0x08) {
					// A long name collected from the entries just before applies to this short
					// entry; the list is then reset for the next entry.
					if (longName) {
						longNameArray = new byte[longNameList.size()];
						cursor = 0;
						for (final Iterator it = longNameList.iterator(); it.hasNext(); cursor++)
							longNameArray[cursor] = ((Byte) it.next()).byteValue();
						try {
							longName8 = new String(longNameArray, "UTF-16LE");
						} catch (final UnsupportedEncodingException e6) {
							valid = false;
							return false;
						}
						longNameList = new LinkedList();
					}
					entryName = new byte[9];
					for (cursor = 0; cursor != 8 && clusterBuffer[fileBlock + cursor] != 0x20; cursor++)
						entryName[cursor] = clusterBuffer[fileBlock + cursor];
					// 0x05 stands for a leading 0xe5 byte
					if (entryName[0] == 5) {
						entryName[0] = (byte) 0xe5;
					}
					try {
						name8 = new String(entryName, 0, cursor, "US-ASCII");
					} catch (final UnsupportedEncodingException e5) {
						valid = false;
						return false;
					}
					// Bit 0x08 of byte 12 means the base name is shown in lower case, and bit 0x10
					// the extension.
					if ((clusterBuffer[fileBlock + 12] & 0x08) == 0x08) {
						name8 = name8.toLowerCase(Locale.US);
					}
					if (clusterBuffer[fileBlock + 8] != 0x20) {
						entryExt = new byte[4];
						for (cursor = 0; cursor != 3 && clusterBuffer[fileBlock + 8 + cursor] != 0x20; cursor++)
							entryExt[cursor] = clusterBuffer[fileBlock + 8 + cursor];
						try {
							name = new String(entryExt, 0, cursor, "US-ASCII");
						} catch (final UnsupportedEncodingException e2) {
							valid = false;
							return false;
						}
						if ((clusterBuffer[fileBlock + 12] & 0x10) == 0x10) {
							name = name.toLowerCase(Locale.US);
						}
						name8 = name8 + "." + name;
					}
					fileCluster = (clusterBuffer[fileBlock + 26] & 0xffL) + ((clusterBuffer[fileBlock + 27] & 0xffL) << 8) + ((clusterBuffer[fileBlock + 20] & 0xffL) << 16) + ((clusterBuffer[fileBlock + 21] & 0xffL) << 24);
					if ((clusterBuffer[fileBlock + 11] & 0x10) == 0x10) {
						entryEntry = new Fat32FolderEntry();
						entryEntry.cluster = fileCluster;
						entryEntry.parentCluster = loadedCluster;
						entryEntry.selected = false;
						if (longName) {
							entryEntry.name = longName8;
							entryEntry.shortName = name8;
							entryEntry.firstSlot = clusterEnd;
							entryEntry.lastSlot = fileBlock;
							entryEntry.hasLongName = true;
							longName = false;
						} else {
							entryEntry.name = name8;
							entryEntry.shortName = name8;
							entryEntry.firstSlot = fileBlock;
							entryEntry.lastSlot = fileBlock;
							entryEntry.hasLongName = false;
						}
						// Queued at the end, so nextTransferItem, which takes from the end,
						// handles this directory's items before its parent's remaining ones.
						dirQueue.add(entryEntry);
						dirCount++;
					} else {
						e = new Fat32FileEntry();
						e.cluster = fileCluster;
						e.parentCluster = loadedCluster;
						e.size = ((clusterBuffer[fileBlock + 28] & 0xffL) + ((clusterBuffer[fileBlock + 29] & 0xffL) << 8) + ((clusterBuffer[fileBlock + 30] & 0xffL) << 16) + ((clusterBuffer[fileBlock + 31] & 0xffL) << 24));
						e.selected = false;
						if (longName) {
							longName = false;
							e.name = longName8;
							e.shortName = name8;
							e.firstSlot = clusterEnd;
							e.lastSlot = fileBlock;
							e.hasLongName = true;
						} else {
							e.name = name8;
							e.shortName = name8;
							e.firstSlot = fileBlock;
							e.lastSlot = fileBlock;
							e.hasLongName = false;
						}
						fileQueue.add(e);
						// entryCount grows with every file found, giving the total file count of
						// the transfer.
						entryCount++;
						fileCount++;
					}
				}
			}
			currentCluster = readFatEntry(loadedCluster);
			if (currentCluster == 0) {
				valid = false;
				return false;
			}
		}
		// An empty directory pushes nothing, so nextTransferItem stays at the same depth.
		if (dirCount == 0 && fileCount == 0)
			return false;
		// When going deeper, the parent's counts on top of the stacks are replaced with what is
		// still left of it (fileCountHere, dirCountHere), so nextTransferItem resumes the parent
		// correctly after popping back.
		if (stackDepth != 0) {
			dirCountStack.remove(stackDepth - 1);
			fileCountStack.remove(stackDepth - 1);
			dirCountStack.add(Integer.valueOf(dirCountHere));
			fileCountStack.add(Integer.valueOf(fileCountHere));
		}
		dirCountStack.add(Integer.valueOf(dirCount));
		fileCountStack.add(Integer.valueOf(fileCount));
		fileCountHere = fileCount;
		dirCountHere = dirCount;
		return true;
	}

	/**
	 * Fills the 32-byte short entry at offset i of clusterBuffer. The name and extension are
	 * padded with spaces; the attribute is 0x00 for a file (flag true) or 0x10 for a directory;
	 * byte 12 holds the case bits; all time and date bytes are zero; the cluster is split into
	 * halves; the size goes at 28-31 for files only. entryName may hold at most 8 bytes and
	 * entryExtension at most 3.
	 */
	private void writeShortEntry(final boolean flag, final int i, final byte[] entryName, final byte[] entryExtension, final byte flags, final long fileCluster, final long fileSize) {
		int cursor, dateTime1;
		for (cursor = 0; cursor < entryName.length; cursor++)
			clusterBuffer[i + cursor] = entryName[cursor];
		while (cursor < 8)
			clusterBuffer[i + cursor++] = (byte) 0x20;
		cursor = 0;
		if (entryExtension != null) {
			for (cursor = 0; cursor < entryExtension.length; cursor++) {
				clusterBuffer[i + 8 + cursor] = entryExtension[cursor];
			}
		}
		while (cursor < 3)
			clusterBuffer[i + 8 + cursor++] = (byte) 0x20;
		if (flag) {
			clusterBuffer[i + 11] = 0;
		} else {
			clusterBuffer[i + 11] = (byte) 0x10;
		}
		clusterBuffer[i + 12] = flags;
		dateTime1 = 0;
		while (dateTime1 < 7) {
			clusterBuffer[i + 13 + dateTime1++] = 0;
		}
		// Example: cluster 0x00012345 gives bytes 20-21 = 01 00 and bytes 26-27 = 45 23.
		clusterBuffer[i + 20] = (byte) ((fileCluster >>> 16) & 0xff);
		clusterBuffer[i + 21] = (byte) ((fileCluster >>> 24) & 0xff);
		dateTime1 = 0;
		while (dateTime1 < 4) {
			clusterBuffer[i + 22 + dateTime1++] = 0;
		}
		clusterBuffer[i + 26] = (byte) (fileCluster & 0xff);
		clusterBuffer[i + 27] = (byte) ((fileCluster >>> 8) & 0xff);
		if (flag) {
			clusterBuffer[i + 28] = (byte) (fileSize & 0xff);
			clusterBuffer[i + 29] = (byte) ((fileSize >>> 8) & 0xff);
			clusterBuffer[i + 30] = (byte) ((fileSize >>> 16) & 0xff);
			clusterBuffer[i + 31] = (byte) ((fileSize >>> 24) & 0xff);
		} else {
			dateTime1 = 0;
			while (dateTime1 < 4) {
				clusterBuffer[i + 28 + dateTime1++] = 0;
			}
		}
		clusterDirty = true;
	}

	/**
	 * Checks whether name can be stored as a single short entry: at most 8 base characters and 3
	 * after one dot, none of + , ; = [ ] or space, and each part all lower or all upper case. On
	 * success nameParts holds the upper-case ASCII bytes, and flags[0] and flags[1] tell whether
	 * the base and extension were lower case. For example, "notes.txt" gives NOTES and TXT with
	 * both flags true, which callers turn into attribute bits 0x08 and 0x10.
	 */
	@SuppressLint("DefaultLocale")
	private boolean isValid8_3Name(final String name, final byte[][] nameParts, final boolean[] flags) {
		String entryName = "";
		String name8;
		final boolean noExtension;
		if (name.length() > 12)
			return false;
		final int first = name.indexOf(".");
		// A second dot or a dot at the end means the name needs a long name.
		if (first != name.lastIndexOf(".") || first == name.length() - 1 || name.contains("+") || name.contains(",") || name.contains(";") || name.contains("=") || name.contains("[") || name.contains("]") || name.contains(" "))
			return false;
		if (first == -1) {
			if (name.length() > 8)
				return false;
			noExtension = true;
		} else {
			// A leading dot, a base over 8 characters or an extension over 3 is refused. For
			// example, "report.html" has length 11 and its dot at 6, and 11 - 6 = 5 exceeds 4.
			if (name.indexOf(".") == 0 || name.indexOf(".") > 8 || name.length() - first > 4)
				return false;
			noExtension = false;
		}
		if (noExtension)
			name8 = name;
		else
			name8 = name.substring(0, first);
		// A part with no letters equals both of its cases and takes the lower-case branch, so
		// "2024" sets flags[0].
		if (name8.equals(name8.toLowerCase(Locale.US))) {
			flags[0] = true;
			name8 = name8.toUpperCase(Locale.US);
		} else if (name8.equals(name8.toUpperCase(Locale.US))) {
			flags[0] = false;
		} else {
			return false;
		}
		if (!noExtension) {
			entryName = name.substring(first + 1, name.length());
			if (entryName.equals(entryName.toLowerCase(Locale.US))) {
				flags[1] = true;
				entryName = entryName.toUpperCase(Locale.US);
			} else if (entryName.equals(entryName.toUpperCase(Locale.US))) {
				flags[1] = false;
			} else {
				return false;
			}
		} else {
			nameParts[1] = null;
			flags[1] = false;
		}
		try {
			nameParts[0] = name8.getBytes("US-ASCII");
		} catch (final UnsupportedEncodingException e1) {
			return false;
		}
		// US-ASCII encoding turns characters it cannot map into '?' (0x3f), and hasIllegalChars
		// has already refused a real '?'. So a '?' here means a non-ASCII name, which must take
		// the long-name path.
		for (int last = 0; last < nameParts[0].length; last++) {
			if (nameParts[0][last] == (byte) 0x3f)
				return false;
		}
		// A first byte of 0xe5 would read as a deleted slot, so it is stored as 0x05, which
		// refresh turns back.
		if (nameParts[0][0] == (byte) 0xe5) {
			nameParts[0][0] = (byte) 0x05;
		}
		if (!noExtension) {
			try {
				nameParts[1] = entryName.getBytes("US-ASCII");
			} catch (final UnsupportedEncodingException e) {
				return false;
			}
			for (int last = 0; last < nameParts[1].length; last++) {
				if (nameParts[1][last] == (byte) 0x3f)
					return false;
			}
		}
		return true;
	}

	/**
	 * Derives a unique short name for a name that needs long entries and stores its base and
	 * extension bytes in nameParts. The name is upper-cased, disallowed characters are replaced,
	 * leading dots and all spaces are dropped, and up to 8 base and 3 extension characters are
	 * kept. The result is used as it is only if nothing was lost or replaced and the listing does
	 * not already hold it; otherwise a numeric tail is added, so "Report draft.docx" becomes
	 * REPORT~1.DOC, or REPORT~2.DOC if that name already exists.
	 */
	private FileOpResult toShortName(final String name, final byte[][] nameParts) {
		byte[] bytesName8 = new byte[8];
		byte[] entryExtension = new byte[3];
		String entryExt = "";
		boolean formatExtension = false;
		boolean lossless = true;
		final String longName8 = name.toUpperCase(Locale.US);
		final String name8;
		final String shortName;
		final byte[] bytes;
		try {
			// Characters outside ASCII become '?' here and then '_' in the loop below.
			bytes = longName8.getBytes("US-ASCII");
		} catch (final UnsupportedEncodingException e14) {
			return FileOpResult.UNKNOWN_ERROR;
		}
		// characters not allowed in short names become '_'
		for (int current = 0; current < bytes.length; current++) {
			if (bytes[current] == '\"' || bytes[current] == '*' || bytes[current] == '/' || bytes[current] == ':' || bytes[current] == '<' || bytes[current] == '>' || bytes[current] == '?' || bytes[current] == '\\' || bytes[current] == '|' || bytes[current] == '+' || bytes[current] == ',' || bytes[current] == ';' || bytes[current] == '=' || bytes[current] == '[' || bytes[current] == ']') {
				bytes[current] = (byte) 0x5f;
				formatExtension = true;
			}
		}
		int current = 0;
		while (current < bytes.length && bytes[current] == (byte) 0x2e) {
			current++;
			lossless = false;
		}
		int nameLength = 0;
		for (; current < bytes.length && nameLength < 8 && bytes[current] != (byte) 0x2e; current++) {
			if (bytes[current] != 0x20) {
				bytesName8[nameLength] = bytes[current];
				nameLength++;
			} else {
				lossless = false;
			}
		}
		int extLength = 0;
		// The extension comes from after the last dot, and only if the base scan stopped at or
		// before that dot. For example, "a.b.txt" gives base A and extension TXT, and is lossy.
		if (current <= longName8.lastIndexOf(".")) {
			for (current = longName8.lastIndexOf(".") + 1; current < bytes.length && extLength < 3; current++) {
				if (bytes[current] != 0x20) {
					entryExtension[extLength] = bytes[current];
					extLength++;
				} else {
					lossless = false;
				}
			}
			// The name is lossless only if base, dot and extension account for every character:
			// "NOTES.TXT" is 5 + 1 + 3 = 9.
			if (longName8.length() != nameLength + extLength + 1) {
				lossless = false;
			}
		} else if (longName8.length() != nameLength) {
			lossless = false;
		}
		try {
			name8 = new String(bytesName8, 0, nameLength, "US-ASCII");
			if (extLength != 0)
				entryExt = new String(entryExtension, 0, extLength, "US-ASCII");
		} catch (final UnsupportedEncodingException e13) {
			return FileOpResult.UNKNOWN_ERROR;
		}
		if (extLength != 0)
			shortName = name8 + "." + entryExt;
		else
			shortName = name8;
		// Example: "Readme.txt" needs long entries because of its mixed case, but its short form
		// README.TXT is exact, so no tail is added unless the listing already holds that name.
		if (!formatExtension && lossless && !hasShortNameClash(shortName)) {
			nameParts[0] = new byte[nameLength];
			for (int cursor = 0; cursor < nameLength; cursor++) {
				nameParts[0][cursor] = bytesName8[cursor];
			}
		} else {
			// look for a free numeric tail such as NAME~1
			int baseLength = 6;
			boolean found = false;
			int tailNumber = 1;
			int nextDigitLimit = 10;
			String candidate;
			// baseLength shrinks by one each time the tail gains a digit, keeping base, '~' and
			// digits within 8 characters: tails 1-9 keep 6 base characters, 10-99 keep 5, and so
			// on down to 1 for tails up to 999999.
			while (!found && tailNumber <= 999999) {
				if (nameLength < baseLength + 1) {
					if (extLength != 0)
						candidate = name8 + "~" + tailNumber + "." + entryExt;
					else
						candidate = name8 + "~" + tailNumber;
				} else {
					if (extLength != 0)
						candidate = name8.substring(0, baseLength) + "~" + tailNumber + "." + entryExt;
					else
						candidate = name8.substring(0, baseLength) + "~" + tailNumber;
				}
				if (!hasShortNameClash(candidate)) {
					found = true;
					continue;
				}
				if (++tailNumber == nextDigitLimit) {
					baseLength--;
					nextDigitLimit *= 10;
				}
			}
			if (!found) {
				return FileOpResult.EXISTING_FILENAME;
			}
			// Only the base goes into nameParts[0]; the extension is copied below.
			if (nameLength < baseLength)
				candidate = name8 + "~" + tailNumber;
			else
				candidate = name8.substring(0, baseLength) + "~" + tailNumber;
			try {
				nameParts[0] = candidate.getBytes("US-ASCII");
			} catch (final UnsupportedEncodingException e2) {
				return FileOpResult.UNKNOWN_ERROR;
			}
		}
		if (extLength != 0) {
			nameParts[1] = new byte[extLength];
			for (int cursor = 0; cursor < extLength; cursor++) {
				nameParts[1][cursor] = entryExtension[cursor];
			}
		} else {
			nameParts[1] = null;
		}
		return FileOpResult.NO_ERROR;
	}

	/**
	 * Writes longEntries long-name entries from firstLongEntry down to just above the short entry.
	 * Each holds 13 UTF-16 units and the short entry's checksum; ordinal 1 sits directly before
	 * the short entry, and the topmost entry gets ordinal | 0x40 and the end of the name. Example:
	 * a 20-character name (40 bytes) uses 2 entries: ordinal 1 at offset 32 holds units 0-12, and
	 * the entry at offset 0 is 0x42 with units 13-19, a 0x0000 terminator and 0xFFFF padding.
	 */
	private void writeLongNameEntries(final int firstLongEntry, final int longEntries, final byte[] chars, final byte checksum) {
		boolean firstNull = true;
		boolean hasWrittenNulls = false;
		int longNameIndex = (longEntries - 1) * 32;
		byte ordinal = 1, cursorIndex;
		int offset = 0;
		final int charCount = chars.length;
		// Every entry except the topmost is filled completely from chars, so chars must hold at
		// least 26 * (longEntries - 1) bytes.
		while (ordinal != longEntries) {
			clusterBuffer[firstLongEntry + longNameIndex] = ordinal;
			cursorIndex = 0;
			while (cursorIndex < 10) {
				clusterBuffer[firstLongEntry + longNameIndex + 1 + cursorIndex] = chars[offset];
				offset += 1;
				cursorIndex++;
			}
			clusterBuffer[firstLongEntry + longNameIndex + 11] = (byte) 0x0f;
			clusterBuffer[firstLongEntry + longNameIndex + 12] = (byte) 0x00;
			clusterBuffer[firstLongEntry + longNameIndex + 13] = checksum;
			cursorIndex = 0;
			while (cursorIndex < 12) {
				clusterBuffer[firstLongEntry + longNameIndex + 14 + cursorIndex] = chars[offset];
				offset += 1;
				cursorIndex++;
			}
			// Bytes 26-27 hold a cluster number in short entries and must be zero in long ones.
			clusterBuffer[firstLongEntry + longNameIndex + 26] = (byte) 0x00;
			clusterBuffer[firstLongEntry + longNameIndex + 27] = (byte) 0x00;
			cursorIndex = 0;
			while (cursorIndex < 4) {
				clusterBuffer[firstLongEntry + longNameIndex + 28 + cursorIndex] = chars[offset];
				offset += 1;
				cursorIndex++;
			}
			ordinal++;
			longNameIndex -= 32;
		}
		// the last long entry: a 0x0000 terminator, then 0xff padding
		clusterBuffer[firstLongEntry] = (byte) (ordinal | (byte) 0x40);
		cursorIndex = 0;
		while (cursorIndex < 10) {
			if (offset < charCount) {
				clusterBuffer[firstLongEntry + 1 + cursorIndex] = chars[offset];
				offset += 1;
			} else {
				// After the name, exactly two zero bytes form the 0x0000 terminator, counted by
				// firstNull and hasWrittenNulls, and every byte after them is 0xff. When the name
				// fills the entry exactly, no terminator is written.
				if (!hasWrittenNulls) {
					clusterBuffer[firstLongEntry + 1 + cursorIndex] = (byte) 0x00;
					if (firstNull) {
						firstNull = false;
					} else {
						hasWrittenNulls = true;
					}
				} else {
					clusterBuffer[firstLongEntry + 1 + cursorIndex] = (byte) 0xff;
				}
			}
			cursorIndex++;
		}
		clusterBuffer[firstLongEntry + 11] = (byte) 0x0f;
		clusterBuffer[firstLongEntry + 12] = (byte) 0x00;
		clusterBuffer[firstLongEntry + 13] = checksum;
		cursorIndex = 0;
		while (cursorIndex < 12) {
			if (offset < charCount) {
				clusterBuffer[firstLongEntry + 14 + cursorIndex] = chars[offset];
				offset += 1;
			} else {
				if (!hasWrittenNulls) {
					clusterBuffer[firstLongEntry + 14 + cursorIndex] = (byte) 0x00;
					if (firstNull) {
						firstNull = false;
					} else {
						hasWrittenNulls = true;
					}
				} else {
					clusterBuffer[firstLongEntry + 14 + cursorIndex] = (byte) 0xff;
				}
			}
			cursorIndex++;
		}
		clusterBuffer[firstLongEntry + 26] = (byte) 0x00;
		clusterBuffer[firstLongEntry + 27] = (byte) 0x00;
		cursorIndex = 0;
		while (cursorIndex < 4) {
			if (offset < charCount) {
				clusterBuffer[firstLongEntry + 28 + cursorIndex] = chars[offset];
				offset += 1;
			} else {
				if (!hasWrittenNulls) {
					clusterBuffer[firstLongEntry + 28 + cursorIndex] = (byte) 0x00;
					if (firstNull) {
						firstNull = false;
					} else {
						hasWrittenNulls = true;
					}
				} else {
					clusterBuffer[firstLongEntry + 28 + cursorIndex] = (byte) 0xff;
				}
			}
			cursorIndex++;
		}
		clusterDirty = true;
	}

	/**
	 * Computes the checksum of the 11 name and extension bytes of the short entry at offset, which
	 * is stored in each of its long entries. Each step rotates the running byte right by one and
	 * adds the next name byte. The short entry must already be written, so callers evaluate this
	 * after writeShortEntry.
	 */
	private byte lfnChecksum(final int offset) {
		int cursor = 0;
		long longBothChecksum = 0;
		while (cursor < 11) {
			// Because & binds more loosely than +, the mask applies to the whole sum and keeps the
			// value in 0-255.
			longBothChecksum = (longBothChecksum >>> 1) + ((longBothChecksum & 0x1) << 7) + clusterBuffer[offset + cursor] & 0xff;
			cursor++;
		}
		return (byte) (longBothChecksum & 0xff);
	}

	/**
	 * Compares case-insensitively with the loaded listing, so the result is only as current as the
	 * last refresh: "Music" clashes with an existing "MUSIC".
	 */
	private boolean hasLongNameClash(final String longName) {
		boolean result = false;
		for (int current = 0; current < subdirs.size(); current++)
			if (longName.equalsIgnoreCase(((Fat32FolderEntry) subdirs.get(current)).name)) {
				result = true;
				break;
			}
		if (!result)
			for (int current = 0; current < files.size(); current++)
				if (longName.equalsIgnoreCase(((Fat32FileEntry) files.get(current)).name)) {
					result = true;
					break;
				}
		return result;
	}

	/**
	 * Performs the same check against short names; toShortName uses it to pick a free short form.
	 */
	private boolean hasShortNameClash(final String shortName) {
		boolean result = false;
		for (int current = 0; current < subdirs.size(); current++)
			if (shortName.equalsIgnoreCase(((Fat32FolderEntry) subdirs.get(current)).shortName)) {
				result = true;
				break;
			}
		if (!result)
			for (int current = 0; current < files.size(); current++)
				if (shortName.equalsIgnoreCase(((Fat32FileEntry) files.get(current)).shortName)) {
					result = true;
					break;
				}
		return result;
	}

	/**
	 * Sets every byte from startSlot to endSlot of markCluster to 0xe5, first loading that cluster
	 * if clusterBuffer holds another one (writing back a dirty one). With endSlot at the short
	 * entry's offset, this fills every long-name slot and sets the short entry's first byte, which
	 * marks it deleted: firstSlot 64 and lastSlot 128 set bytes 64-128. The caller flushes.
	 */
	private boolean markClusters(final long markCluster, final int startSlot, final int endSlot) {
		int currentSlot;
		boolean result = false;
		if (loadedCluster != markCluster || clusterBuffer == null) {
			flushClusterBuffer();
			clusterBuffer = new byte[clusterSize];
			if (device.readBlocks(clusterBuffer, clusterToSector(markCluster), clusterBlocks)) {
				loadedCluster = markCluster;
			} else {
				clusterBuffer = null;
				valid = false;
				return result;
			}
		}
		currentSlot = startSlot;
		while (currentSlot <= endSlot) {
			clusterBuffer[currentSlot] = (byte) 0xe5;
			currentSlot++;
		}
		clusterDirty = true;
		result = true;
		return result;
	}

	/**
	 * Marks an entry's slots deleted. Its long-name slots may start in the cluster before the one
	 * that holds its short entry; then the run is marked in both.
	 */
	private boolean markEntrySlots(final long firstCluster, final int firstSlot, final long lastCluster, final int lastSlot) {
		if (firstCluster == lastCluster)
			return markClusters(lastCluster, firstSlot, lastSlot);
		return markClusters(firstCluster, firstSlot, clusterSize - 1) && markClusters(lastCluster, 0, lastSlot);
	}

	/**
	 * Marks the directory's entry deleted and writes that cluster, then frees the directory's
	 * chain and everything under it.
	 */
	private void deleteDirEntry(final Fat32FolderEntry e) {
		if (markEntrySlots(e.firstSlotCluster, e.firstSlot, e.parentCluster, e.lastSlot)) {
			flushClusterBuffer();
			collectDirectoryClusters(e.cluster);
		}
	}

	/**
	 * A file of size 0 owns no chain; other files have their chains freed. The FAT changes stay
	 * cached until deleteSelected flushes them.
	 */
	private void deleteFileEntry(final Fat32FileEntry e) {
		if (markEntrySlots(e.firstSlotCluster, e.firstSlot, e.parentCluster, e.lastSlot)) {
			if (e.size != 0) {
				freeClusterChain(e.cluster);
			}
		}
	}

	/**
	 * Cluster 2 is the first data cluster: with dataStart 4080 and 8 sectors per cluster, cluster
	 * 5 starts at sector 4104.
	 */
	private long clusterToSector(final long clusterNumber) {
		return dataStart + (clusterNumber - 2) * sectorsPerCluster;
	}

	/**
	 * Data clusters are numbered 2 to clusterCount + 1.
	 */
	private boolean isClusterInRange(final long cluster) {
		return cluster >= 2 && cluster < clusterCount + 2;
	}

	/**
	 * Maps a raw 28-bit FAT value to a next cluster. Values of 0x0ffffff8 and above become the end
	 * mark 0xfffffff, in-range values pass unchanged, and anything else (0, 1, bad-cluster marks,
	 * out-of-range values) becomes 0, which callers treat as a broken chain.
	 */
	private long checkedClusterLink(final long next) {
		if (next >= 0xffffff8L)
			return 0xfffffff;
		return isClusterInRange(next) ? next : 0;
	}

	/**
	 * Clears every FAT entry of the chain that starts at startCluster and adds one to freeClusters
	 * per entry. The walk ends when the value read is not a data cluster, which includes the end
	 * mark; the changes stay in fatBuffer until a flush.
	 */
	private void freeClusterChain(final long startCluster) {
		long currentCluster = startCluster;
		int fatPos = 0;
		if (!isClusterInRange(startCluster))
			return;
		while (isClusterInRange(currentCluster)) {
			if (currentCluster >= fatBufferStart && currentCluster < fatBufferStart + fatEntriesPerBuffer) {
				fatPos = (int) (currentCluster - fatBufferStart) * 4;
				// The top 4 bits of a FAT32 entry are reserved, so only 28 bits are read.
				currentCluster = (fatBuffer[fatPos] & 0xffL) + ((fatBuffer[fatPos + 1] & 0xffL) << 8) + ((fatBuffer[fatPos + 2] & 0xffL) << 16) + ((fatBuffer[fatPos + 3] & 0xfL) << 24);
				fatBuffer[fatPos] = (byte) 0x00;
				fatBuffer[fatPos + 1] = (byte) 0x00;
				fatBuffer[fatPos + 2] = (byte) 0x00;
				fatBuffer[fatPos + 3] = (byte) 0x00;
				fatDirty = true;
				++freeClusters;
			} else {
				flushFatBuffer();
				// Load the FAT block that holds this entry, at 4 bytes per entry. With 512-byte
				// sectors, cluster 300 is in block fatStart + 2, which starts at entry 256, at
				// byte offset 176.
				final long tempLong = 4 * currentCluster / bytesPerSector;
				fatBufferBlock = fatStart + tempLong;
				if (device.readBlocks(fatBuffer, fatBufferBlock, 1)) {
					fatBufferStart = tempLong * bytesPerSector / 4;
					fatPos = (int) (currentCluster - fatBufferStart) * 4;
					currentCluster = (fatBuffer[fatPos] & 0xffL) + ((fatBuffer[fatPos + 1] & 0xffL) << 8) + ((fatBuffer[fatPos + 2] & 0xffL) << 16) + ((fatBuffer[fatPos + 3] & 0xfL) << 24);
					fatBuffer[fatPos] = (byte) 0x00;
					fatBuffer[fatPos + 1] = (byte) 0x00;
					fatBuffer[fatPos + 2] = (byte) 0x00;
					fatBuffer[fatPos + 3] = (byte) 0x00;
					fatDirty = true;
					++freeClusters;
				} else {
					// A negative start makes the cache match no cluster, so the next access
					// rereads a block.
					fatBufferStart = -fatEntriesPerBuffer;
					valid = false;
					return;
				}
			}
		}
		fatBuffer[fatPos] = (byte) 0x00;
		fatBuffer[fatPos + 1] = (byte) 0x00;
		fatBuffer[fatPos + 2] = (byte) 0x00;
		fatBuffer[fatPos + 3] = (byte) 0x00;
		fatDirty = true;
	}

	/**
	 * Returns the checked next link of currentCluster, as readFatEntry does, and zeroes the entry
	 * while counting it as free; this frees a directory chain while walking it. Returns 0 on a
	 * failed read.
	 */
	private long readAndClearFatEntry(final long currentCluster) {
		int tempOffset;
		long tempLong;
		long nextCluster;
		if (currentCluster >= fatBufferStart && currentCluster < fatBufferStart + fatEntriesPerBuffer) {
			tempOffset = (int) (currentCluster - fatBufferStart) * 4;
			tempLong = (fatBuffer[tempOffset] & 0xffL) + ((fatBuffer[tempOffset + 1] & 0xffL) << 8) + ((fatBuffer[tempOffset + 2] & 0xffL) << 16) + ((fatBuffer[tempOffset + 3] & 0xfL) << 24);
			fatBuffer[tempOffset] = (byte) 0x00;
			fatBuffer[tempOffset + 1] = (byte) 0x00;
			fatBuffer[tempOffset + 2] = (byte) 0x00;
			fatBuffer[tempOffset + 3] = (byte) 0x00;
			fatDirty = true;
			++freeClusters;
			nextCluster = checkedClusterLink(tempLong);
		} else {
			flushFatBuffer();
			tempLong = 4 * currentCluster / bytesPerSector;
			fatBufferBlock = fatStart + tempLong;
			if (device.readBlocks(fatBuffer, fatBufferBlock, 1)) {
				fatBufferStart = tempLong * bytesPerSector / 4;
				tempOffset = (int) (currentCluster - fatBufferStart) * 4;
				tempLong = (fatBuffer[tempOffset] & 0xffL) + ((fatBuffer[tempOffset + 1] & 0xffL) << 8) + ((fatBuffer[tempOffset + 2] & 0xffL) << 16) + ((fatBuffer[tempOffset + 3] & 0xfL) << 24);
				fatBuffer[tempOffset] = (byte) 0x00;
				fatBuffer[tempOffset + 1] = (byte) 0x00;
				fatBuffer[tempOffset + 2] = (byte) 0x00;
				fatBuffer[tempOffset + 3] = (byte) 0x00;
				fatDirty = true;
				++freeClusters;
				nextCluster = checkedClusterLink(tempLong);
			} else {
				fatBufferStart = -fatEntriesPerBuffer;
				nextCluster = 0;
			}
		}
		return nextCluster;
	}

	/**
	 * Returns the checked next cluster after currentCluster, first loading the covering FAT block
	 * (writing back a dirty one) if the cache does not hold it. Returns 0 for a failed read or an
	 * invalid link, and 0xfffffff at the end of the chain.
	 */
	private long readFatEntry(final long currentCluster) {
		long nextCluster;
		if (currentCluster >= fatBufferStart && currentCluster < fatBufferStart + fatEntriesPerBuffer) {
			final int tempOffset = (int) (currentCluster - fatBufferStart) * 4;
			final long longWord0 = fatBuffer[tempOffset] & 0xffL;
			final long longWord1 = fatBuffer[tempOffset + 1] & 0xffL;
			final long longWord2 = fatBuffer[tempOffset + 2] & 0xffL;
			final long longWord3 = fatBuffer[tempOffset + 3] & 0x0fL;
			nextCluster = checkedClusterLink(longWord0 + (longWord1 << 8) + (longWord2 << 16) + (longWord3 << 24));
		} else {
			flushFatBuffer();
			final long tempLong;
			tempLong = 4 * currentCluster / bytesPerSector;
			fatBufferBlock = fatStart + tempLong;
			if (device.readBlocks(fatBuffer, fatBufferBlock, 1)) {
				fatBufferStart = tempLong * bytesPerSector / 4;
				final int tempOffset = (int) (currentCluster - fatBufferStart) * 4;
				final long longWord0 = fatBuffer[tempOffset] & 0xffL;
				final long longWord1 = fatBuffer[tempOffset + 1] & 0xffL;
				final long longWord2 = fatBuffer[tempOffset + 2] & 0xffL;
				final long longWord3 = fatBuffer[tempOffset + 3] & 0x0fL;
				nextCluster = checkedClusterLink(longWord0 + (longWord1 << 8) + (longWord2 << 16) + (longWord3 << 24));
			} else {
				nextCluster = 0;
				fatBufferStart = -fatEntriesPerBuffer;
			}
		}
		return nextCluster;
	}

	/**
	 * Lists the characters refused in any name. The characters + , ; = [ ] pass here, because
	 * isValid8_3Name sends such names down the long-name path and toShortName replaces them.
	 */
	private boolean hasIllegalChars(final String name) {
		if (name.contains("\"") || name.contains("*") || name.contains("/") || name.contains(":") || name.contains("<") || name.contains(">") || name.contains("?") || name.contains("\\") || name.contains("|"))
			return true;
		else
			return false;
	}

	/**
	 * Scans the FAT upward from currentCluster for a zero entry, marks it as end of chain
	 * (0x0fffffff), records it in lastChainCluster and returns it. Returns 0 when nothing is found
	 * or a read fails. Past clusterCount the scan restarts at 2 if it began above 2; a scan that
	 * began at 2 gives up there.
	 */
	private long findFreeCluster(final long currentCluster) {
		long tempCurrent = currentCluster, tempLong = 0;
		boolean tryExhausted = false;
		int fatPos = 0;
		while (tempLong == 0 && !tryExhausted) {
			if (tempCurrent >= fatBufferStart && tempCurrent < fatBufferStart + fatEntriesPerBuffer) {
				fatPos = (int) (tempCurrent - fatBufferStart) * 4;
				// Any nonzero bit of the 28-bit value means the cluster is in use.
				if (((fatBuffer[fatPos + 3] & 0xfL)) != 0) {
					tempCurrent++;
				} else if ((fatBuffer[fatPos + 2] & 0xffL) != 0) {
					tempCurrent++;
				} else if ((fatBuffer[fatPos + 1] & 0xffL) != 0) {
					tempCurrent++;
				} else if ((fatBuffer[fatPos] & 0xffL) != 0) {
					tempCurrent++;
				} else {
					tempLong = tempCurrent;
					continue;
				}
				if (tempCurrent > clusterCount) {
					if (currentCluster > 2) {
						tempCurrent = 2;
					} else {
						tryExhausted = true;
					}
				}
			} else {
				flushFatBuffer();
				final long sectorOffset = 4 * tempCurrent / bytesPerBlock;
				fatBufferBlock = fatStart + sectorOffset;
				if (device.readBlocks(fatBuffer, fatBufferBlock, 1)) {
					fatBufferStart = sectorOffset * bytesPerBlock / 4;
					fatPos = (int) (tempCurrent - fatBufferStart) * 4;
					if (((fatBuffer[fatPos + 3] & 0xfL)) != 0) {
						tempCurrent++;
					} else if ((fatBuffer[fatPos + 2] & 0xffL) != 0) {
						tempCurrent++;
					} else if ((fatBuffer[fatPos + 1] & 0xffL) != 0) {
						tempCurrent++;
					} else if ((fatBuffer[fatPos] & 0xffL) != 0) {
						tempCurrent++;
					} else {
						tempLong = tempCurrent;
						continue;
					}
					if (tempCurrent > clusterCount) {
						if (currentCluster > 2) {
							tempCurrent = 2;
						} else {
							tryExhausted = true;
						}
					}
				} else {
					fatBufferStart = -fatEntriesPerBuffer;
					tryExhausted = true;
				}
			}
		}
		if (!tryExhausted) {
			// mark the cluster as end of chain
			fatBuffer[fatPos] = (byte) 0xff;
			fatBuffer[fatPos + 1] = (byte) 0xff;
			fatBuffer[fatPos + 2] = (byte) 0xff;
			fatBuffer[fatPos + 3] = (byte) 0x0f;
			fatDirty = true;
			lastChainCluster = tempLong;
			--freeClusters;
		}
		return tempLong;
	}

	/**
	 * Takes the first length free clusters found scanning up from currentCluster, links each to
	 * the next through writeFatEntry and ends the chain with 0x0fffffff. Returns the cluster
	 * numbers in order, or null if the FAT cannot supply them. Example: starting at 100, with only
	 * 101 in use among 100-103, length 3 gives 100, 102, 103, with entries 100→102, 102→103 and
	 * 103→end.
	 */
	private long[] allocateChain(final long currentCluster, final int length) {
		long tempCurrent = currentCluster;
		long[] chainClusters = new long[length];
		int currentCount = 0, fatPos = 0;
		while (currentCount < length) {
			if (tempCurrent >= fatBufferStart && tempCurrent < fatBufferStart + fatEntriesPerBuffer) {
				fatPos = (int) (tempCurrent - fatBufferStart) * 4;
				if (((fatBuffer[fatPos + 3] & 0xfL)) != 0) {
					tempCurrent++;
				} else if ((fatBuffer[fatPos + 2] & 0xffL) != 0) {
					tempCurrent++;
				} else if ((fatBuffer[fatPos + 1] & 0xffL) != 0) {
					tempCurrent++;
				} else if ((fatBuffer[fatPos] & 0xffL) != 0) {
					tempCurrent++;
				} else {
					chainClusters[currentCount] = tempCurrent;
					// Each cluster after the first is linked from the one found before it, so the
					// chain's order is the scan order.
					if (currentCount > 0) {
						writeFatEntry(chainClusters[currentCount - 1], chainClusters[currentCount]);
					}
					currentCount++;
					--freeClusters;
					tempCurrent++;
				}
				if (tempCurrent > clusterCount) {
					if (currentCluster > 2) {
						tempCurrent = 2;
					} else {
						return null;
					}
				}
			} else {
				flushFatBuffer();
				final long tempLong = 4 * tempCurrent / bytesPerBlock;
				fatBufferBlock = fatStart + tempLong;
				if (device.readBlocks(fatBuffer, fatBufferBlock, 1)) {
					fatBufferStart = tempLong * bytesPerBlock / 4;
					fatPos = (int) (tempCurrent - fatBufferStart) * 4;
					if (((fatBuffer[fatPos + 3] & 0xfL)) != 0) {
						tempCurrent++;
					} else if ((fatBuffer[fatPos + 2] & 0xffL) != 0) {
						tempCurrent++;
					} else if ((fatBuffer[fatPos + 1] & 0xffL) != 0) {
						tempCurrent++;
					} else if ((fatBuffer[fatPos] & 0xffL) != 0) {
						tempCurrent++;
					} else {
						chainClusters[currentCount] = tempCurrent;
						if (currentCount > 0) {
							writeFatEntry(chainClusters[currentCount - 1], chainClusters[currentCount]);
						}
						currentCount++;
						--freeClusters;
						tempCurrent++;
					}
					if (tempCurrent > clusterCount) {
						if (currentCluster > 2) {
							tempCurrent = 2;
						} else {
							return null;
						}
					}
				} else {
					fatBufferStart = -fatEntriesPerBuffer;
					return null;
				}
			}
		}
		// mark the last cluster as end of chain
		if (!writeFatEntry(chainClusters[length - 1], 0x0fffffffL))
			return null;
		// The chain's last cluster becomes lastChainCluster, so the next allocation begins after
		// it.
		lastChainCluster = chainClusters[--currentCount];
		return chainClusters;
	}

	/**
	 * Stores data as the 32-bit FAT entry of location, first loading the covering FAT block
	 * (writing back a dirty one). The value reaches disk only at the next flush. Returns false on
	 * a failed read.
	 */
	private boolean writeFatEntry(final long location, final long data) {
		if (location >= fatBufferStart && location < fatBufferStart + fatEntriesPerBuffer) {
			final int tempOffset = (int) (location - fatBufferStart) * 4;
			fatBuffer[tempOffset] = (byte) (data & 0xffL);
			fatBuffer[tempOffset + 1] = (byte) ((data >>> 8) & 0xffL);
			fatBuffer[tempOffset + 2] = (byte) ((data >>> 16) & 0xffL);
			fatBuffer[tempOffset + 3] = (byte) ((data >>> 24) & 0xffL);
			fatDirty = true;
		} else {
			flushFatBuffer();
			final long tempLong = 4 * location / bytesPerSector;
			fatBufferBlock = fatStart + tempLong;
			if (device.readBlocks(fatBuffer, fatBufferBlock, 1)) {
				fatBufferStart = tempLong * bytesPerSector / 4;
				final int tempOffset = (int) (location - fatBufferStart) * 4;
				fatBuffer[tempOffset] = (byte) (data & 0xffL);
				fatBuffer[tempOffset + 1] = (byte) ((data >>> 8) & 0xffL);
				fatBuffer[tempOffset + 2] = (byte) ((data >>> 16) & 0xffL);
				fatBuffer[tempOffset + 3] = (byte) ((data >>> 24) & 0xffL);
				fatDirty = true;
			} else {
				fatBufferStart = -fatEntriesPerBuffer;
				return false;
			}
		}
		return true;
	}

	/**
	 * Finds numberOfEntries consecutive free slots (first byte 0x00 or 0xe5) within one cluster of
	 * the current directory and returns the first slot's offset in clusterBuffer, which then holds
	 * loadedCluster. If the chain ends first, it adds a zeroed cluster and returns 0, provided the
	 * run fits in one cluster. Returns -1 on failures or for a run longer than a cluster, and -2
	 * when no cluster is free.
	 */
	private int findFreeSlots(final int numberOfEntries) {
		long tempLong;
		long clusterIndex = currentCluster;
		int result = 0, slotIndex, consecutiveCount;
		boolean inRun;
		long chainSteps = 0;
		clusterBuffer = new byte[clusterSize];
		while (clusterIndex != 0xfffffff) {
			loadedCluster = clusterIndex;
			if (isClusterInRange(loadedCluster) && ++chainSteps <= clusterCount && device.readBlocks(clusterBuffer, clusterToSector(loadedCluster), clusterBlocks)) {
				// The count restarts for every cluster, so a run never spans two clusters.
				consecutiveCount = 0;
				inRun = false;
				slotIndex = 0;
				while (slotIndex != clusterSize) {
					if (clusterBuffer[slotIndex] == 0) {
						// Each 0x00 slot counted also moves the end mark one slot further, as in
						// findFreeSlot.
						if (slotIndex + 32 < clusterSize) {
							clusterBuffer[slotIndex + 32] = 0;
							clusterDirty = true;
						}
						if (!inRun) {
							inRun = true;
							result = slotIndex;
						}
						if (++consecutiveCount == numberOfEntries) {
							return result;
						}
					} else if (clusterBuffer[slotIndex] == (byte) 0xe5) {
						if (!inRun) {
							inRun = true;
							result = slotIndex;
						}
						if (++consecutiveCount == numberOfEntries) {
							return result;
						}
					} else if (inRun) {
						inRun = false;
						consecutiveCount = 0;
					}
					slotIndex += 32;
				}
				// The run may go into a later cluster: free slots here become 0xE5, so that no
				// 0x00 end mark hides it from other readers
				for (slotIndex = 0; slotIndex != clusterSize; slotIndex += 32)
					if (clusterBuffer[slotIndex] == 0) {
						clusterBuffer[slotIndex] = (byte) 0xe5;
						clusterDirty = true;
					}
				flushClusterBuffer();
				clusterIndex = readFatEntry(loadedCluster);
				if (clusterIndex == 0) {
					return -1;
				}
			} else {
				clusterBuffer = null;
				clusterDirty = false;
				return -1;
			}
		}
		if (freeClusters < 1) {
			result = -2;
		} else {
			tempLong = findFreeCluster(loadedCluster);
			if (tempLong != 0) {
				if (writeFatEntry(loadedCluster, tempLong)) {
					loadedCluster = tempLong;
					// The run must fit in the new cluster: with 4096-byte clusters (128 slots), up
					// to 127 entries are accepted.
					if (numberOfEntries < clusterSize / 32) {
						for (int i = 0; i < clusterSize; i++) {
							clusterBuffer[i] = 0;
						}
						clusterDirty = true;
						result = 0;
					} else {
						result = -1;
					}
				} else {
					result = -1;
				}
			} else {
				result = -1;
			}
		}
		return result;
	}

	/**
	 * Checks boot-sector fields read as little-endian values. It requires bytes per sector 1-4096,
	 * an even sectors-per-cluster count from 2 to 128, and nonzero reserved sectors, FAT count,
	 * total sectors, sectors per FAT and root cluster. It also requires zero in the 16-bit field
	 * at offsets 22-23, which FAT32 leaves zero because it keeps the FAT size at offsets 36-39.
	 */
	public static boolean isValidBootSector(byte[] boot) {
		boolean result = true;
		int bytesPerSector = (boot[11] & 0xff) + ((boot[12] & 0xff) << 8);
		final int sectorsPerCluster = boot[13] & 0xff;
		final int reservedSectors = (boot[14] & 0xff) + ((boot[15] & 0xff) << 8);
		int fatCount = boot[16] & 0xff;
		int rootCount = (boot[22] & 0xff) + ((boot[23] & 0xff) << 8);
		long totalSectors = (boot[32] & 0xffL) + ((boot[33] & 0xffL) << 8) + ((boot[34] & 0xffL) << 16) + ((boot[35] & 0xffL) << 24);
		final long sectorsPerFat = (boot[36] & 0xffL) + ((boot[37] & 0xffL) << 8) + ((boot[38] & 0xffL) << 16) + ((boot[39] & 0xffL) << 24);
		final long rootCluster = (boot[44] & 0xffL) + ((boot[45] & 0xffL) << 8) + ((boot[46] & 0xffL) << 16) + ((boot[47] & 0xffL) << 24);
		if (bytesPerSector <= 0 || bytesPerSector > 4096) {
			result = false;
		} else if (sectorsPerCluster <= 0) {
			result = false;
		} else if (sectorsPerCluster > 128) {
			result = false;
		} else if (sectorsPerCluster % 2 != 0) {
			result = false;
		} else if (reservedSectors <= 0) {
			result = false;
		} else if (fatCount <= 0) {
			result = false;
		} else if (rootCount != 0) {
			result = false;
		} else if (totalSectors <= 0) {
			result = false;
		} else if (sectorsPerFat <= 0) {
			result = false;
		} else if (rootCluster <= 0) {
			result = false;
		}
		return result;
	}

	/**
	 * Reads and checks the boot sector of partition p and derives the volume layout. On any
	 * mismatch or failed read, valid stays false and most fields stay unset, so isValid must be
	 * checked before anything else is called.
	 */
	public Fat32FileSystem(final BlockDevice d, final Partition p) {
		if (p.type != FileSystemType.FAT32)
			valid = false;
		else {
			partitionStart = p.firstSector;
			bytesPerBlock = d.getBlockSize();
			int blockCount = 1;
			// At least 512 bytes are read: with 256-byte blocks, two blocks are read.
			if (bytesPerBlock >= 512)
				blockCount = 1;
			else
				blockCount = 512 / bytesPerBlock;
			final byte[] boot = new byte[512];
			if (d.readBlocks(boot, partitionStart, blockCount)) {
				// The bytes 0x55 0xAA at offsets 510-511 are the boot sector signature.
				if (!((boot[510] == (byte) 0x55) & (boot[511] == (byte) 0xaa)))
					valid = false;
				else if (isValidBootSector(boot)) {
					device = d;
					bytesPerSector = (boot[11] & 0xff) + ((boot[12] & 0xff) << 8);
					sectorsPerCluster = boot[13] & 0xff;
					reservedSectors = (boot[14] & 0xff) + ((boot[15] & 0xff) << 8);
					fatCount = boot[16] & 0xff;
					totalSectors = (boot[32] & 0xffL) + ((boot[33] & 0xffL) << 8) + ((boot[34] & 0xffL) << 16) + ((boot[35] & 0xffL) << 24);
					sectorsPerFat = (boot[36] & 0xffL) + ((boot[37] & 0xffL) << 8) + ((boot[38] & 0xffL) << 16) + ((boot[39] & 0xffL) << 24);
					rootCluster = (boot[44] & 0xffL) + ((boot[45] & 0xffL) << 8) + ((boot[46] & 0xffL) << 16) + ((boot[47] & 0xffL) << 24);
					fatStart = partitionStart + reservedSectors;
					secondFatStart = fatStart + sectorsPerFat;
					// The data area follows the reserved sectors and all FAT copies.
					dataStart = partitionStart + reservedSectors + fatCount * sectorsPerFat;
					clusterSize = sectorsPerCluster * bytesPerSector;
					clusterBlocks = clusterSize / bytesPerBlock;
					// Example: 1,000,000 total sectors, 32 reserved, 2 FATs of 1000 sectors and 8
					// sectors per cluster give (1,000,000 - 2,032) / 8 = 124,746 clusters.
					clusterCount = (totalSectors - (reservedSectors + fatCount * sectorsPerFat)) / sectorsPerCluster;
					freeClusters = -1;
					currentCluster = rootCluster;
					loadedCluster = currentCluster;
					pathNames = new ArrayList();
					pathNames.add("/");
					dirStack = new ArrayList();
					subdirs = new ArrayList();
					files = new ArrayList();
					fatBuffer = new byte[bytesPerBlock];
					// The first FAT block is cached from the start, so fatBufferStart 0 covers
					// entries 0 to fatEntriesPerBuffer - 1.
					if (d.readBlocks(fatBuffer, fatStart, 1)) {
						fatBufferStart = 0L;
						fatBufferBlock = fatStart;
						fatEntriesPerBuffer = bytesPerBlock / 4;
						clusterBuffer = new byte[clusterSize];
						mode = ActionMode.NORMAL;
						clusterDirty = false;
						fatDirty = false;
						lastChainCluster = rootCluster;
						pendingDir = null;
						pendingFile = null;
						valid = true;
					} else {
						valid = false;
					}
				} else
					valid = false;
			} else
				valid = false;
		}
	}

	/**
	 * Joins the path parts: "/", "Music/" and "Rock/" give "/Music/Rock/".
	 */
	@Override
	public String getCurrentPath() {
		String result = "";
		final Iterator it = pathNames.iterator();
		while (it.hasNext())
			result = result + (String) it.next();
		return result;
	}

	@Override
	public File getNewFile() {
		return null;
	}

	/**
	 * Also true when nothing is selected.
	 */
	@Override
	public boolean isOnlyMediaSelected() {
		boolean result = false;
		if (selectedNonAudioCount <= 0)
			result = true;
		return result;
	}

	/**
	 * Drops the last directory from dirStack and goes to its parent, whose listing is read again,
	 * leaving pathNames unchanged; navigateUp also drops the last path part.
	 */
	@Override
	public void leaveTargetFolder() {
		if (!isAtRoot()) {
			dirStack.remove(dirStack.size() - 1);
			if (dirStack.size() != 0)
				currentCluster = ((Fat32FolderEntry) dirStack.get(dirStack.size() - 1)).cluster;
			else
				currentCluster = rootCluster;
			refresh();
		}
	}

	/**
	 * Goes to the parent as leaveTargetFolder does, but also drops the last path part and does not
	 * refresh, so the caller must call refresh before using the listing.
	 */
	@Override
	public void navigateUp() {
		if (!isAtRoot()) {
			dirStack.remove(dirStack.size() - 1);
			pathNames.remove(pathNames.size() - 1);
			if (dirStack.size() != 0)
				currentCluster = ((Fat32FolderEntry) dirStack.get(dirStack.size() - 1)).cluster;
			else
				currentCluster = rootCluster;
		}
	}

	/**
	 * Makes the directory current without reading it; refresh must follow before the listing or
	 * the name checks are used.
	 */
	public void enterDirectory(final Fat32FolderEntry directoryEntry) {
		currentCluster = directoryEntry.cluster;
		pathNames.add(directoryEntry.name + "/");
		dirStack.add(directoryEntry);
	}

	/**
	 * Returns the combined index of the single selected entry, directories first and then files,
	 * or -1 unless exactly one entry is selected. Example: with 3 directories and the second file
	 * selected, the result is 4.
	 */
	@Override
	public int getSingleSelectedIndex() {
		int result = -1;
		boolean tempBoolean = false;
		if (selectedCount == 1) {
			int tempInt = 0;
			while (tempInt < subdirs.size() && !tempBoolean) {
				tempBoolean = ((Fat32FolderEntry) subdirs.get(tempInt)).selected;
				if (!tempBoolean)
					tempInt++;
			}
			int offset = subdirs.size();
			while (tempInt < files.size() + offset && !tempBoolean) {
				tempBoolean = ((Fat32FileEntry) files.get(tempInt - offset)).selected;
				if (!tempBoolean)
					tempInt++;
			}
			result = tempInt;
		}
		return result;
	}

	/**
	 * Counts the files queued for a transfer, not the listing.
	 */
	@Override
	public int getFileCount() {
		return entryCount;
	}

	/**
	 * readChunk and writeChunk work in whole clusters, so buffers passed to them must hold
	 * clusterSize bytes.
	 */
	@Override
	public int getChunkSize() {
		return clusterSize;
	}

	@Override
	public int takeCompletedFolderCount() {
		// Returns how many directory levels nextTransferItem has left since the last call, and
		// resets the count.
		final int result = popCount;
		popCount = 0;
		return result;
	}

	/**
	 * Combined index: below subdirs.size() it names a directory, otherwise files[index -
	 * subdirs.size()]; getSizeAt, isFileAt and the selection methods use the same scheme.
	 */
	@Override
	public String getNameAt(final int index) {
		String result;
		if (index < subdirs.size())
			result = ((Fat32FolderEntry) subdirs.get(index)).name;
		else
			result = ((Fat32FileEntry) files.get(index - subdirs.size())).name;
		return result;
	}

	@Override
	public long getSizeAt(final int index) {
		long result;
		if (index < subdirs.size())
			result = 0;
		else
			result = ((Fat32FileEntry) files.get(index - subdirs.size())).size;
		return result;
	}

	/**
	 * Reports changed once: true after nextTransferItem entered a nonempty directory, then false
	 * until that happens again.
	 */
	@Override
	public boolean consumeFolderEntered() {
		boolean result = false;
		if (changed) {
			changed = false;
			result = true;
		}
		return result;
	}

	/**
	 * Compares clusters only; enterTargetFolder and leaveTargetFolder move currentCluster without
	 * changing pathNames.
	 */
	@Override
	public boolean isAtRoot() {
		return currentCluster == rootCluster;
	}

	@Override
	public File getFileAt(final int i) {
		return null;
	}

	@Override
	public boolean isFileAt(final int index) {
		return (index >= subdirs.size());
	}

	@Override
	public boolean isNothingSelected() {
		return (selectedCount == 0);
	}

	/**
	 * Sets up readBuffer for the file at a combined index, which must point at a file.
	 */
	@Override
	public void openStreamAt(final int index) {
		streamCluster = ((Fat32FileEntry) files.get(index - subdirs.size())).cluster;
		streamRemaining = ((Fat32FileEntry) files.get(index - subdirs.size())).size;
	}

	/**
	 * isOnlyMediaSelected is true only while selectedNonAudioCount is 0 or less.
	 */
	@Override
	public void selectAll() {
		int current;
		for (current = 0; current < subdirs.size(); current++) {
			if (!((Fat32FolderEntry) subdirs.get(current)).selected) {
				((Fat32FolderEntry) subdirs.get(current)).selected = true;
				selectedCount++;
				// Directories always count as non-audio.
				selectedNonAudioCount++;
			}
		}
		for (current = 0; current < files.size(); current++) {
			if (!((Fat32FileEntry) files.get(current)).selected) {
				((Fat32FileEntry) files.get(current)).selected = true;
				selectedCount++;
				if (!((Fat32FileEntry) files.get(current)).isAudio)
					selectedNonAudioCount++;
			}
		}
	}

	@Override
	public void clearSelection() {
		// In DELETE mode the selection is kept, since deleteSelected deletes the selected entries.
		if (mode != ActionMode.DELETE) {
			int current;
			for (current = 0; current < subdirs.size(); current++) {
				if (((Fat32FolderEntry) subdirs.get(current)).selected) {
					((Fat32FolderEntry) subdirs.get(current)).selected = false;
					selectedCount--;
					selectedNonAudioCount--;
				}
			}
			for (current = 0; current < files.size(); current++) {
				if (((Fat32FileEntry) files.get(current)).selected) {
					((Fat32FileEntry) files.get(current)).selected = false;
					selectedCount--;
					if (!((Fat32FileEntry) files.get(current)).isAudio)
						selectedNonAudioCount--;
				}
			}
		}
	}

	/**
	 * The chunk size is fixed to clusterSize, so the argument is ignored.
	 */
	@Override
	public void setChunkSize(int chunkSize) {
	}

	/**
	 * The counts are adjusted unconditionally, so this must be called only for an entry that is
	 * selected, and setSelected only for one that is not.
	 */
	public void clearSelected(final int index) {
		selectedCount--;
		if (index < subdirs.size()) {
			((Fat32FolderEntry) subdirs.get(index)).selected = false;
			selectedNonAudioCount--;
		} else {
			((Fat32FileEntry) files.get(index - subdirs.size())).selected = false;
			if (!((Fat32FileEntry) files.get(index - subdirs.size())).isAudio)
				selectedNonAudioCount--;
		}
	}

	public void setSelected(final int index) {
		selectedCount++;
		if (index < subdirs.size()) {
			((Fat32FolderEntry) subdirs.get(index)).selected = true;
			selectedNonAudioCount++;
		} else {
			((Fat32FileEntry) files.get(index - subdirs.size())).selected = true;
			if (!((Fat32FileEntry) files.get(index - subdirs.size())).isAudio)
				selectedNonAudioCount++;
		}
	}

	@Override
	public int getSelectionCount() {
		return selectedCount;
	}

	/**
	 * Lists only the selected files, with their combined indices; returns null, not an empty list,
	 * when nothing is selected.
	 */
	@Override
	public List getSelectedFiles() {
		List result = new ArrayList();
		if (selectedCount > 0) {
			for (int current = 0; current < files.size() && result.size() < selectedCount; current++) {
				if (((Fat32FileEntry) files.get(current)).selected) {
					final ListItem item = new ListItem();
					item.name = ((Fat32FileEntry) files.get(current)).name;
					item.index = subdirs.size() + current;
					result.add(item);
				}
			}
		} else
			result = null;
		return result;
	}

	/**
	 * Marks the selected entries and enters COPY mode; prepareTransfer later queues the marked
	 * ones, and clearCopied clears the marks.
	 */
	@Override
	public void copySelected() {
		int current;
		for (current = 0; current < subdirs.size(); current++) {
			if (((Fat32FolderEntry) subdirs.get(current)).selected)
				((Fat32FolderEntry) subdirs.get(current)).marked = true;
		}
		for (current = 0; current < files.size(); current++) {
			if (((Fat32FileEntry) files.get(current)).selected)
				((Fat32FileEntry) files.get(current)).marked = true;
		}
		mode = ActionMode.COPY;
	}

	/**
	 * Acts only in COPY mode: clears every mark and returns to NORMAL.
	 */
	@Override
	public void clearCopied() {
		if (mode == ActionMode.COPY) {
			int current;
			for (current = 0; current < subdirs.size(); current++)
				if (((Fat32FolderEntry) subdirs.get(current)).marked) {
					((Fat32FolderEntry) subdirs.get(current)).marked = false;
				}
			for (current = 0; current < files.size(); current++)
				if (((Fat32FileEntry) files.get(current)).marked) {
					((Fat32FileEntry) files.get(current)).marked = false;
				}
			mode = ActionMode.NORMAL;
		}
	}

	/**
	 * Puts the next transfer item into pendingDir or pendingFile, depth first, and returns false
	 * when none is left. Items come from the end of fileQueue and dirQueue: files of the current
	 * level come before its directories, and entering a directory appends its contents, which are
	 * handled before the parent's remaining directories. Example: for a selection {A, f} where A
	 * holds g, the calls yield f, then A (entered, changed set), then g, then pop with popCount 1
	 * and return false.
	 */
	@Override
	public boolean nextTransferItem() {
		boolean result = false;
		if (fileQueue.size() != 0) {
			// At depth 0, every queued item belongs to the selection itself, so no count applies.
			if (stackDepth == 0) {
				pendingDir = null;
				pendingFile = (Fat32FileEntry) fileQueue.get(fileQueue.size() - 1);
				fileQueue.remove(fileQueue.size() - 1);
				return true;
			}
			// Deeper down, the queues also hold items of outer levels beneath the current ones, so
			// fileCountHere limits taking to the current directory's files.
			if (fileCountHere != 0) {
				pendingDir = null;
				pendingFile = (Fat32FileEntry) fileQueue.get(fileQueue.size() - 1);
				fileQueue.remove(fileQueue.size() - 1);
				fileCountHere--;
				return true;
			}
		}
		if (dirQueue.size() != 0) {
			if (stackDepth == 0) {
				pendingDir = (Fat32FolderEntry) dirQueue.get(dirQueue.size() - 1);
				pendingFile = null;
				dirQueue.remove(dirQueue.size() - 1);
				// A directory is returned even when it is empty or unreadable; it is entered only
				// when loadDirectory found items.
				if (loadDirectory(pendingDir)) {
					stackDepth++;
					changed = true;
				}
				return true;
			}
			if (dirCountHere != 0) {
				pendingDir = (Fat32FolderEntry) dirQueue.get(dirQueue.size() - 1);
				pendingFile = null;
				dirQueue.remove(dirQueue.size() - 1);
				dirCountHere--;
				if (loadDirectory(pendingDir)) {
					stackDepth++;
					changed = true;
				}
				return true;
			}
		}
		// The current level is used up: pop its counts, restore the parent's remaining counts and
		// try again from there.
		if (stackDepth != 0) {
			popCount++;
			dirCountStack.remove(stackDepth - 1);
			fileCountStack.remove(stackDepth - 1);
			stackDepth--;
			if (stackDepth != 0) {
				fileCountHere = ((Integer) fileCountStack.get(stackDepth - 1)).intValue();
				dirCountHere = ((Integer) dirCountStack.get(stackDepth - 1)).intValue();
			} else {
				fileCountHere = 0;
				dirCountHere = 0;
			}
			result = nextTransferItem();
		}
		return result;
	}

	/**
	 * Starts a transfer walk from the current listing: the marked directories and files become the
	 * depth-0 queues, and every counter is reset. It must follow copySelected, which sets the
	 * marks, while the same listing is loaded.
	 */
	@Override
	public void prepareTransfer() {
		dirQueue = new ArrayList();
		fileQueue = new ArrayList();
		dirCountStack = new ArrayList();
		fileCountStack = new ArrayList();
		pendingDir = null;
		pendingFile = null;
		stackDepth = 0;
		changed = false;
		popCount = 0;
		fileCountHere = 0;
		dirCountHere = 0;
		int current;
		readCluster = 0;
		for (current = 0; current < subdirs.size(); current++) {
			if (((Fat32FolderEntry) subdirs.get(current)).marked)
				dirQueue.add(subdirs.get(current));
		}
		for (current = 0; current < files.size(); current++) {
			if (((Fat32FileEntry) files.get(current)).marked)
				fileQueue.add(files.get(current));
		}
		entryCount = fileQueue.size();
	}

	/**
	 * readCluster 0 makes the next readChunk start again at the file's first cluster.
	 */
	@Override
	public void closeFile() {
		pendingFile = null;
		readCluster = 0;
	}

	/**
	 * True when the item from nextTransferItem is a directory.
	 */
	@Override
	public boolean isCurrentItemDirectory() {
		boolean result = false;
		if (pendingDir != null)
			result = true;
		return result;
	}

	/**
	 * Valid only after nextTransferItem returned true, when exactly one of pendingDir and
	 * pendingFile is set.
	 */
	@Override
	public String getCurrentItemName() {
		return pendingDir != null ? pendingDir.name : pendingFile.name;
	}

	/**
	 * Directories report 0.
	 */
	@Override
	public long getCurrentItemSize() {
		return pendingDir != null ? 0L : pendingFile.size;
	}

	/**
	 * With an empty listing and nothing selected, 0 equals 0, so the result is true.
	 */
	@Override
	public boolean isAllSelected() {
		return (selectedCount == subdirs.size() + files.size());
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	/**
	 * Reads the next cluster of pendingFile into buf, which must hold clusterSize bytes;
	 * readCluster 0 means start at the file's first cluster. Returns how many bytes of buf belong
	 * to the file: clusterSize, then the remainder for the last cluster, after which readCluster is
	 * back at 0. A failed read returns 0, as does the call after a broken link. Example: 10,000
	 * bytes in 4096-byte clusters give 4096, 4096, 1808.
	 */
	@Override
	public synchronized int readChunk(byte[] buf) {
		int result = 0;
		if (readCluster == 0) {
			readCluster = pendingFile.cluster;
			readRemaining = pendingFile.size;
		}
		if ((readRemaining == 0 || isClusterInRange(readCluster)) && device.readBlocks(buf, clusterToSector(readCluster), clusterBlocks)) {
			if (readRemaining > clusterSize) {
				readRemaining -= clusterSize;
				readCluster = readFatEntry(readCluster);
				// 0 would start the file again: a broken link fails the next call instead
				if (readCluster == 0)
					readCluster = -1;
				result = clusterSize;
			} else {
				readCluster = 0;
				result = (int) readRemaining;
			}
		}
		return result;
	}

	/**
	 * Writes one chunk to the next cluster allocated by createTargetFile, which also reset
	 * chainIndex to 0. chainIndex moves on only after a successful write; a failed write returns 0.
	 */
	@Override
	public synchronized int writeChunk(byte[] buf, int length) {
		boolean written;
		if (length == clusterSize) {
			written = device.writeBlocks(buf, clusterToSector(chainClusters[chainIndex]), clusterBlocks);
		} else {
			// pad a short last chunk with zeros up to a whole cluster
			final byte[] padded = new byte[clusterSize];
			int cursor;
			for (cursor = 0; cursor < length; cursor++)
				padded[cursor] = buf[cursor];
			for (; cursor < clusterSize; cursor++)
				padded[cursor] = 0;
			written = device.writeBlocks(padded, clusterToSector(chainClusters[chainIndex]), clusterBlocks);
		}
		if (written)
			chainIndex++;
		else
			length = 0;
		return length;
	}

	@Override
	public void closeStreams() {
	}

	/**
	 * Creates a directory named name in the current directory, as createFolder does, and keeps its
	 * cluster in resumeCluster so enterTargetFolder can enter it. Names are checked for length up
	 * to 255, illegal characters, a leading or trailing space, a trailing dot and a
	 * case-insensitive clash with the loaded listing.
	 */
	@Override
	public synchronized FileOpResult createTargetFolder(String name) {
		final byte[][] location = new byte[2][];
		final boolean[] flags = new boolean[2];
		FileOpResult result = FileOpResult.NO_ERROR;
		byte attributes = (byte) 0;
		long newClusterNumber = 0;
		int newEntry = 0;
		// A count of -1, before getFreeSpace has run, also fails this check.
		if (freeClusters < 1)
			result = FileOpResult.NOT_ENOUGH_MEMORY;
		else if (name.length() > 255)
			result = FileOpResult.INVALID_FILENAME;
		else if (hasIllegalChars(name))
			result = FileOpResult.ILLEGAL_FILENAME;
		else if (name.indexOf(" ") == 0 || name.lastIndexOf(" ") == name.length() - 1 || name.lastIndexOf(".") == name.length() - 1)
			result = FileOpResult.INVALID_FILENAME;
		else if (hasLongNameClash(name))
			result = FileOpResult.EXISTING_FILENAME;
		else {
			// The new directory's cluster is taken first and marked end of chain, so the slot
			// search cannot hand it out again when it extends the parent.
			newClusterNumber = findFreeCluster(lastChainCluster + 1);
			if (newClusterNumber == 0)
				result = FileOpResult.UNKNOWN_ERROR;
			else {
				// Names that fit 8.3 with one case per part need a single slot, and the case bits
				// keep them shown as typed.
				if (isValid8_3Name(name, location, flags)) {
					if (flags[0])
						attributes |= (byte) 0x08;
					if ((location[1] != null) && flags[1])
						attributes |= (byte) 0x10;
					newEntry = findFreeSlot();
					if (newEntry >= 0) {
						// FAT changes reach disk before the directory entry that refers to them.
						flushFatBuffer();
						writeShortEntry(false, newEntry, location[0], location[1], attributes, newClusterNumber, 0);
						flushClusterBuffer();
					} else if (newEntry == -2)
						return FileOpResult.NOT_ENOUGH_MEMORY;
					else
						return FileOpResult.UNKNOWN_ERROR;
				} else {
					byte[] nameBuffer = null;
					try {
						nameBuffer = name.getBytes("UTF-16LE");
					} catch (final UnsupportedEncodingException e1) {
						return FileOpResult.UNKNOWN_ERROR;
					}
					// One long entry per 13 characters, plus the short entry: a 20-character name
					// needs 2 + 1 slots.
					int requiredSlots = name.length() / 13;
					if (name.length() % 13 != 0)
						requiredSlots++;
					int newSlot = findFreeSlots(requiredSlots + 1);
					if (newSlot >= 0) {
						flushFatBuffer();
						result = toShortName(name, location);
						if (result != FileOpResult.NO_ERROR)
							return result;
						writeShortEntry(false, newSlot + (requiredSlots * 32), location[0], location[1], (byte) 0, newClusterNumber, 0);
						writeLongNameEntries(newSlot, requiredSlots, nameBuffer, lfnChecksum(newSlot + (requiredSlots * 32)));
						flushClusterBuffer();
					} else if (newSlot == -2)
						return FileOpResult.NOT_ENOUGH_MEMORY;
					else
						return FileOpResult.UNKNOWN_ERROR;
				}
				// fill the new directory cluster with the "." and ".." entries
				loadedCluster = newClusterNumber;
				writeShortEntry(false, 0, new byte[] { (byte) 0x2e }, null, (byte) 0, newClusterNumber, 0);
				final byte[] temp = new byte[] { (byte) 0x2e, (byte) 0x2e };
				// The ".." entry of a directory directly in the root holds cluster 0, as FAT
				// requires, rather than the root's cluster number.
				if (currentCluster == rootCluster)
					writeShortEntry(false, 32, temp, null, (byte) 0, 0, 0);
				else
					writeShortEntry(false, 32, temp, null, (byte) 0, currentCluster, 0);
				for (int i = 64; i < clusterSize; i++)
					clusterBuffer[i] = 0;
				clusterDirty = true;
				flushClusterBuffer();
				// Kept for enterTargetFolder; refresh then shows the new directory in the listing.
				resumeCluster = newClusterNumber;
				refresh();
				result = FileOpResult.NO_ERROR;
			}
		}
		return result;
	}

	/**
	 * Enters the directory made by createTargetFolder. The pushed entry has only its cluster set,
	 * and no path part is added.
	 */
	@Override
	public void enterTargetFolder() {
		final Fat32FolderEntry de = new Fat32FolderEntry();
		de.cluster = resumeCluster;
		currentCluster = de.cluster;
		dirStack.add(de);
		refresh();
	}

	/**
	 * Acts only in DELETE mode: deletes every selected file, then every selected directory with
	 * its contents, and writes both caches. Entries are found by the slot positions recorded by
	 * refresh, and the listing is not reread, so refresh should follow.
	 */
	@Override
	public synchronized void deleteSelected(final Context c) {
		int current;
		if (mode == ActionMode.DELETE) {
			for (current = 0; current < files.size(); current++) {
				if (((Fat32FileEntry) files.get(current)).selected)
					deleteFileEntry((Fat32FileEntry) files.get(current));
			}
			for (current = 0; current < subdirs.size(); current++) {
				if (((Fat32FolderEntry) subdirs.get(current)).selected)
					deleteDirEntry((Fat32FolderEntry) subdirs.get(current));
			}
			flushClusterBuffer();
			flushFatBuffer();
		}
	}

	@Override
	public void setMode(final ActionMode mode) {
		this.mode = mode;
	}

	/**
	 * Saves currentCluster for endTransfer to return to.
	 */
	@Override
	public void beginTransfer() {
		savedCluster = currentCluster;
	}

	/**
	 * Returns to the directory saved by beginTransfer without rereading it; pathNames and dirStack
	 * are left as they are.
	 */
	@Override
	public void endTransfer() {
		currentCluster = savedCluster;
	}

	/**
	 * Rereads the current directory into subdirs and files. It walks the cluster chain, joins
	 * long-name parts to their short entry, applies the case bits, and records each entry's first
	 * cluster, slot range and the cluster of its first slot, then flags audio files, sorts both
	 * lists and clears the selection counts. On a failed read or broken chain it stops with valid
	 * false, and the lists hold only what was read so far, unsorted.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public void refresh() {
		boolean longName = false;
		long currentCluster = this.currentCluster;
		int fileBlock;
		int clusterEnd = 0;
		long firstSlotCluster = 0;
		String longName8 = "";
		List longNameList = new LinkedList();
		this.clusterBuffer = new byte[clusterSize];
		this.subdirs = new ArrayList();
		files = new ArrayList();
		byte[] longNameArray;
		byte[] entryName, entryExt;
		int cursor, fileOffset;
		boolean nameEnded;
		long fileCluster;
		String name8, name;
		Fat32FolderEntry entryEntry;
		Fat32FileEntry e;
		long chainSteps = 0;
		// Each step reads one cluster; readFatEntry gives the next cluster, 0xfffffff ends the
		// walk and 0 means a broken link.
		while (currentCluster != 0xfffffff) {
			this.loadedCluster = currentCluster;
			if (!isClusterInRange(loadedCluster) || ++chainSteps > clusterCount || !device.readBlocks(this.clusterBuffer, clusterToSector(loadedCluster), clusterBlocks)) {
				clusterBuffer = null;
				clusterDirty = false;
				valid = false;
				return;
			}
			// A slot whose first byte is 0 ends the directory; slots starting with 0xe5 are
			// deleted, and those starting with 0x2e are "." and "..".
			for (fileBlock = 0; fileBlock != clusterSize && clusterBuffer[fileBlock] != 0; fileBlock += 32) {
				if (clusterBuffer[fileBlock] == (byte) 0xe5 || clusterBuffer[fileBlock] == (byte) 0x2e)
					continue;
				// A long-name run may cross a cluster boundary: longName and the collected bytes
				// carry over, and firstSlotCluster remembers the cluster where the run began.
				if (clusterBuffer[fileBlock + 11] == (byte) 0x0f) {
					if (!longName) {
						longName = true;
						clusterEnd = fileBlock;
						firstSlotCluster = loadedCluster;
					}
					cursor = 0;
					nameEnded = false;
					fileOffset = 0;
					while (fileOffset != 10 && !nameEnded) {
						if (clusterBuffer[fileBlock + fileOffset + 1] == 0 && clusterBuffer[fileBlock + fileOffset + 1 + 1] == 0) {
							nameEnded = true;
						} else {
							// Units go in front of those collected so far, because entries are
							// stored last part first: "My holiday video.mp4" is read as "deo.mp4",
							// and then "My holiday vi" is placed before it.
							longNameList.add(cursor++, Byte.valueOf(clusterBuffer[fileBlock + fileOffset + 1]));
							longNameList.add(cursor++, Byte.valueOf(clusterBuffer[fileBlock + fileOffset + 1 + 1]));
							fileOffset += 2;
						}
					}
					fileOffset = 0;
					while (fileOffset != 12 && !nameEnded) {
						if (clusterBuffer[fileBlock + fileOffset + 14] == 0 && clusterBuffer[fileBlock + fileOffset + 14 + 1] == 0) {
							nameEnded = true;
						} else {
							longNameList.add(cursor++, Byte.valueOf(clusterBuffer[fileBlock + fileOffset + 14]));
							longNameList.add(cursor++, Byte.valueOf(clusterBuffer[fileBlock + fileOffset + 14 + 1]));
							fileOffset += 2;
						}
					}
					fileOffset = 0;
					while (fileOffset != 4 && !nameEnded) {
						if (clusterBuffer[fileBlock + fileOffset + 28] == 0 && clusterBuffer[fileBlock + fileOffset + 28 + 1] == 0) {
							nameEnded = true;
						} else {
							longNameList.add(cursor++, Byte.valueOf(clusterBuffer[fileBlock + fileOffset + 28]));
							longNameList.add(cursor++, Byte.valueOf(clusterBuffer[fileBlock + fileOffset + 28 + 1]));
							fileOffset += 2;
						}
					}
				} else if ((clusterBuffer[fileBlock + 11] & 0x08) != 0x08) {
					if (longName) {
						longNameArray = new byte[longNameList.size()];
						cursor = 0;
						for (final Iterator it = longNameList.iterator(); it.hasNext(); cursor++)
							longNameArray[cursor] = ((Byte) it.next()).byteValue();
						try {
							longName8 = new String(longNameArray, "UTF-16LE");
						} catch (final UnsupportedEncodingException e6) {
							valid = false;
							return;
						}
						longNameList = new LinkedList();
					}
					entryName = new byte[9];
					// The base stops at the first space or after 8 bytes, so "README  " gives
					// README.
					for (cursor = 0; cursor != 8 && clusterBuffer[fileBlock + cursor] != 0x20; cursor++)
						entryName[cursor] = clusterBuffer[fileBlock + cursor];
					// 0x05 stands for a leading 0xe5 byte
					if (entryName[0] == 5) {
						entryName[0] = (byte) 0xe5;
					}
					try {
						name8 = new String(entryName, 0, cursor, "US-ASCII");
					} catch (final UnsupportedEncodingException e5) {
						valid = false;
						return;
					}
					if ((clusterBuffer[fileBlock + 12] & 0x08) == 0x08) {
						name8 = name8.toLowerCase(Locale.US);
					}
					if (clusterBuffer[fileBlock + 8] != 0x20) {
						entryExt = new byte[4];
						for (cursor = 0; cursor != 3 && clusterBuffer[fileBlock + 8 + cursor] != 0x20; cursor++)
							entryExt[cursor] = clusterBuffer[fileBlock + 8 + cursor];
						try {
							name = new String(entryExt, 0, cursor, "US-ASCII");
						} catch (final UnsupportedEncodingException e2) {
							valid = false;
							return;
						}
						if ((clusterBuffer[fileBlock + 12] & 0x10) == 0x10) {
							name = name.toLowerCase(Locale.US);
						}
						name8 = name8 + "." + name;
					}
					// The first cluster combines the low half at bytes 26-27 with the high half at
					// bytes 20-21.
					fileCluster = (clusterBuffer[fileBlock + 26] & 0xffL) + ((clusterBuffer[fileBlock + 27] & 0xffL) << 8) + ((clusterBuffer[fileBlock + 20] & 0xffL) << 16) + ((clusterBuffer[fileBlock + 21] & 0xffL) << 24);
					if ((clusterBuffer[fileBlock + 11] & 0x10) == 0x10) {
						entryEntry = new Fat32FolderEntry();
						entryEntry.cluster = fileCluster;
						entryEntry.parentCluster = loadedCluster;
						entryEntry.selected = false;
						if (longName) {
							entryEntry.name = longName8;
							entryEntry.shortName = name8;
							entryEntry.firstSlot = clusterEnd;
							entryEntry.firstSlotCluster = firstSlotCluster;
							entryEntry.lastSlot = fileBlock;
							entryEntry.hasLongName = true;
							longName = false;
						} else {
							entryEntry.name = name8;
							entryEntry.shortName = name8;
							entryEntry.firstSlot = fileBlock;
							entryEntry.firstSlotCluster = loadedCluster;
							entryEntry.lastSlot = fileBlock;
							entryEntry.hasLongName = false;
						}
						subdirs.add(entryEntry);
					} else {
						e = new Fat32FileEntry();
						e.cluster = fileCluster;
						e.parentCluster = loadedCluster;
						e.size = ((clusterBuffer[fileBlock + 28] & 0xffL) + ((clusterBuffer[fileBlock + 29] & 0xffL) << 8) + ((clusterBuffer[fileBlock + 30] & 0xffL) << 16) + ((clusterBuffer[fileBlock + 31] & 0xffL) << 24));
						e.selected = false;
						if (longName) {
							longName = false;
							e.name = longName8;
							e.shortName = name8;
							e.firstSlot = clusterEnd;
							e.firstSlotCluster = firstSlotCluster;
							e.lastSlot = fileBlock;
							e.hasLongName = true;
						} else {
							e.name = name8;
							e.shortName = name8;
							e.firstSlot = fileBlock;
							e.firstSlotCluster = loadedCluster;
							e.lastSlot = fileBlock;
							e.hasLongName = false;
						}
						// Only the part after the last dot is compared, so "live.flac" matches
						// "flac".
						int lastDotIndex = e.name.lastIndexOf(".");
						if (lastDotIndex >= 0) {
							String suffix = e.name.substring(lastDotIndex + 1);
							boolean couldBeAudioFile = false;
							for (int audioExtensionCursor = 0; audioExtensionCursor < audioExtensions.length && !couldBeAudioFile; audioExtensionCursor++) {
								if (suffix.contentEquals(audioExtensions[audioExtensionCursor]))
									couldBeAudioFile = true;
							}
							e.isAudio = couldBeAudioFile;
						} else
							e.isAudio = false;
						files.add(e);
					}
				}
			}
			currentCluster = readFatEntry(loadedCluster);
			if (currentCluster == 0) {
				valid = false;
				return;
			}
		}
		// Combined indices refer to these sorted lists, so an index is valid only until the next
		// refresh.
		Collections.sort(this.subdirs);
		Collections.sort(files);
		// A new listing has no selection, so the counters restart at 0.
		selectedCount = 0;
		selectedNonAudioCount = 0;
		// The buffer was only read, so nothing is pending for the last loaded cluster.
		clusterDirty = false;
	}

	@Override
	public void clearTransfer() {
	}

	/**
	 * Makes the file at a combined index the source for readChunk, starting at its first cluster.
	 */
	@Override
	public void openFileAt(final int index) {
		pendingFile = (Fat32FileEntry) files.get(index - subdirs.size());
		readCluster = 0;
	}

	/**
	 * Looks up a file, not a directory, by exact case-sensitive name and returns its combined
	 * index, or -1.
	 */
	@Override
	public int indexOfName(final String name) {
		int result = -1;
		for (int currentEntry = 0; currentEntry < files.size(); currentEntry++) {
			if (((Fat32FileEntry) files.get(currentEntry)).name.equals(name)) {
				result = subdirs.size() + currentEntry;
				break;
			}
		}
		return result;
	}

	/**
	 * Reads the next cluster of the file set up by openStreamAt into buf (clusterSize bytes).
	 * Returns clusterSize while more clusters follow, the remaining byte count for the last one,
	 * and -1 on a failed read.
	 */
	@Override
	public int readBuffer(byte[] buf) {
		int result = -1;
		if ((streamRemaining == 0 || isClusterInRange(streamCluster)) && device.readBlocks(buf, clusterToSector(streamCluster), clusterBlocks))
			if (streamRemaining > clusterSize) {
				streamRemaining -= clusterSize;
				// A broken link sets streamCluster to 0, which fails the range check on the next
				// call and gives -1, since bytes still remain at that point.
				streamCluster = readFatEntry(streamCluster);
				result = clusterSize;
			} else
				result = (int) streamRemaining;
		return result;
	}

	/**
	 * Creates a file entry for entrySize bytes and allocates its chain; the data is then written
	 * with writeChunk. Sizes above 4294967295 do not fit the 32-bit size field.
	 */
	@Override
	public synchronized FileOpResult createTargetFile(final String name, final long entrySize) {
		final byte[][] location = new byte[2][];
		final boolean[] flags = new boolean[2];
		int newEntry = 0;
		FileOpResult result = FileOpResult.NO_ERROR;
		byte attributes = (byte) 0x00;
		if (entrySize > 4294967295L)
			result = FileOpResult.TOO_BIG;
		else {
			// Example: 10,000 bytes in 4096-byte clusters need 2 whole clusters plus one for the
			// last 1808 bytes, so chainLength is 3.
			chainLength = (int) (entrySize / clusterSize);
			if (entrySize % clusterSize != 0)
				chainLength++;
			if (freeClusters < chainLength)
				result = FileOpResult.NOT_ENOUGH_MEMORY;
			else if (name.length() > 255)
				result = FileOpResult.INVALID_FILENAME;
			else if (hasIllegalChars(name))
				result = FileOpResult.ILLEGAL_FILENAME;
			else if (name.indexOf(" ") == 0 || name.lastIndexOf(" ") == name.length() - 1 || name.lastIndexOf(".") == name.length() - 1)
				result = FileOpResult.INVALID_FILENAME;
			else if (hasLongNameClash(name))
				result = FileOpResult.EXISTING_FILENAME;
			else {
				if (entrySize != 0) {
					// The data chain is allocated before the entry so that the entry can name its
					// first cluster; an empty file gets no chain and cluster 0.
					chainClusters = allocateChain(lastChainCluster + 1, chainLength);
					if (chainClusters == null)
						return FileOpResult.UNKNOWN_ERROR;
				}
				if (isValid8_3Name(name, location, flags)) {
					if (flags[0])
						attributes |= (byte) 0x08;
					if ((location[1] != null) && flags[1])
						attributes |= (byte) 0x10;
					newEntry = findFreeSlot();
					if (newEntry >= 0) {
						flushFatBuffer();
						if (entrySize != 0) {
							writeShortEntry(true, newEntry, location[0], location[1], attributes, chainClusters[0], entrySize);
						} else {
							writeShortEntry(true, newEntry, location[0], location[1], attributes, 0, entrySize);
						}
						flushClusterBuffer();
					} else if (newEntry == -2)
						return FileOpResult.NOT_ENOUGH_MEMORY;
					else
						return FileOpResult.UNKNOWN_ERROR;
				} else {
					byte[] nameBuffer = null;
					try {
						nameBuffer = name.getBytes("UTF-16LE");
					} catch (final UnsupportedEncodingException e1) {
						return FileOpResult.UNKNOWN_ERROR;
					}
					int requiredSlots = name.length() / 13;
					if (name.length() % 13 != 0)
						requiredSlots++;
					int newSlot = findFreeSlots(requiredSlots + 1);
					if (newSlot >= 0) {
						flushFatBuffer();
						result = toShortName(name, location);
						if (result != FileOpResult.NO_ERROR)
							return result;
						if (entrySize != 0) {
							writeShortEntry(true, newSlot + (requiredSlots * 32), location[0], location[1], (byte) 0x00, chainClusters[0], entrySize);
						} else {
							writeShortEntry(true, newSlot + (requiredSlots * 32), location[0], location[1], (byte) 0x00, 0, entrySize);
						}
						writeLongNameEntries(newSlot, requiredSlots, nameBuffer, lfnChecksum(newSlot + (requiredSlots * 32)));
						flushClusterBuffer();
					} else if (newSlot == -2)
						return FileOpResult.NOT_ENOUGH_MEMORY;
					else
						return FileOpResult.UNKNOWN_ERROR;
				}

				// writeChunk starts at chainClusters[0].
				chainIndex = 0;
				// The listing is reread so the new file appears in files for later name checks.
				refresh();
				result = FileOpResult.NO_ERROR;
			}
		}
		return result;
	}

	/**
	 * Creates a directory in the current directory as createTargetFolder does, but keeps no
	 * cluster for later entry and does not reread the listing, so name checks made right after do
	 * not see the new directory until refresh.
	 */
	@Override
	public synchronized FileOpResult createFolder(final String name) {
		final byte[][] location = new byte[2][];
		final boolean[] flags = new boolean[2];
		FileOpResult result = FileOpResult.NO_ERROR;
		byte attributes = (byte) 0;
		long newClusterNumber = 0;
		int newEntry = 0;
		if (freeClusters < 1)
			result = FileOpResult.NOT_ENOUGH_MEMORY;
		else if (name.length() > 255)
			result = FileOpResult.INVALID_FILENAME;
		else if (hasIllegalChars(name))
			result = FileOpResult.ILLEGAL_FILENAME;
		else if (name.indexOf(" ") == 0 || name.lastIndexOf(" ") == name.length() - 1 || name.lastIndexOf(".") == name.length() - 1)
			result = FileOpResult.INVALID_FILENAME;
		else if (hasLongNameClash(name))
			result = FileOpResult.EXISTING_FILENAME;
		else {
			newClusterNumber = findFreeCluster(lastChainCluster + 1);
			if (newClusterNumber == 0)
				result = FileOpResult.UNKNOWN_ERROR;
			else {
				if (isValid8_3Name(name, location, flags)) {
					if (flags[0])
						attributes |= (byte) 0x08;
					if ((location[1] != null) && flags[1])
						attributes |= (byte) 0x10;
					newEntry = findFreeSlot();
					if (newEntry >= 0) {
						flushFatBuffer();
						writeShortEntry(false, newEntry, location[0], location[1], attributes, newClusterNumber, 0);
						flushClusterBuffer();
					} else if (newEntry == -2)
						return FileOpResult.NOT_ENOUGH_MEMORY;
					else
						return FileOpResult.UNKNOWN_ERROR;
				} else {
					byte[] nameBuffer = null;
					try {
						nameBuffer = name.getBytes("UTF-16LE");
					} catch (final UnsupportedEncodingException e1) {
						return FileOpResult.UNKNOWN_ERROR;
					}
					int requiredSlots = name.length() / 13;
					if (name.length() % 13 != 0)
						requiredSlots++;
					int newSlot = findFreeSlots(requiredSlots + 1);
					if (newSlot >= 0) {
						flushFatBuffer();
						result = toShortName(name, location);
						if (result != FileOpResult.NO_ERROR)
							return result;
						writeShortEntry(false, newSlot + (requiredSlots * 32), location[0], location[1], (byte) 0, newClusterNumber, 0);
						writeLongNameEntries(newSlot, requiredSlots, nameBuffer, lfnChecksum(newSlot + (requiredSlots * 32)));
						flushClusterBuffer();
					} else if (newSlot == -2)
						return FileOpResult.NOT_ENOUGH_MEMORY;
					else
						return FileOpResult.UNKNOWN_ERROR;
				}
				// fill the new directory cluster with the "." and ".." entries
				loadedCluster = newClusterNumber;
				writeShortEntry(false, 0, new byte[] { (byte) 0x2e }, null, (byte) 0, newClusterNumber, 0);
				final byte[] temp = new byte[] { (byte) 0x2e, (byte) 0x2e };
				if (currentCluster == rootCluster)
					writeShortEntry(false, 32, temp, null, (byte) 0, 0, 0);
				else
					writeShortEntry(false, 32, temp, null, (byte) 0, currentCluster, 0);
				for (int i = 64; i < clusterSize; i++)
					clusterBuffer[i] = 0;
				clusterDirty = true;
				flushClusterBuffer();
				result = FileOpResult.NO_ERROR;
			}
		}
		return result;
	}

	/**
	 * Renames the entry at a combined index by writing a new entry with the same first cluster and
	 * size into a free slot, then marking the old slots deleted; the data itself is not touched.
	 * The listing is not reread. Renaming to the same name in another case is refused, because the
	 * clash check still sees the old entry.
	 */
	@Override
	public synchronized FileOpResult renameAt(final int index, final String name) {
		final byte[][] location = new byte[2][];
		final boolean[] flags = new boolean[2];
		FileOpResult result = FileOpResult.NO_ERROR;
		byte attributes = (byte) 0x00;
		int newEntry = 0;
		if (name.length() > 255)
			result = FileOpResult.INVALID_FILENAME;
		else if (hasIllegalChars(name))
			result = FileOpResult.ILLEGAL_FILENAME;
		else if (name.indexOf(" ") == 0 || name.lastIndexOf(" ") == name.length() - 1 || name.lastIndexOf(".") == name.length() - 1)
			result = FileOpResult.INVALID_FILENAME;
		else if (hasLongNameClash(name))
			result = FileOpResult.EXISTING_FILENAME;
		else {
			long targetSize;
			boolean isFile;
			long targetCluster, parentCluster, firstSlotCluster;
			int refCluster, refEntry;
			// firstSlot and lastSlot are byte offsets within firstSlotCluster and parentCluster,
			// as recorded by refresh.
			if (index < subdirs.size()) {
				targetCluster = ((Fat32FolderEntry) subdirs.get(index)).cluster;
				parentCluster = ((Fat32FolderEntry) subdirs.get(index)).parentCluster;
				firstSlotCluster = ((Fat32FolderEntry) subdirs.get(index)).firstSlotCluster;
				refCluster = ((Fat32FolderEntry) subdirs.get(index)).firstSlot;
				refEntry = ((Fat32FolderEntry) subdirs.get(index)).lastSlot;
				targetSize = 0;
				isFile = false;
			} else {
				targetCluster = ((Fat32FileEntry) files.get(index - subdirs.size())).cluster;
				parentCluster = ((Fat32FileEntry) files.get(index - subdirs.size())).parentCluster;
				firstSlotCluster = ((Fat32FileEntry) files.get(index - subdirs.size())).firstSlotCluster;
				refCluster = ((Fat32FileEntry) files.get(index - subdirs.size())).firstSlot;
				refEntry = ((Fat32FileEntry) files.get(index - subdirs.size())).lastSlot;
				targetSize = ((Fat32FileEntry) files.get(index - subdirs.size())).size;
				isFile = true;
			}
			if (isValid8_3Name(name, location, flags)) {
				if (flags[0])
					attributes |= (byte) 0x08;
				if ((location[1] != null) && flags[1])
					attributes |= (byte) 0x10;
				newEntry = findFreeSlot();
				if (newEntry >= 0) {
					flushFatBuffer();
					writeShortEntry(isFile, newEntry, location[0], location[1], attributes, targetCluster, targetSize);
					flushClusterBuffer();
				} else if (newEntry == -2)
					return FileOpResult.NOT_ENOUGH_MEMORY;
				else
					return FileOpResult.UNKNOWN_ERROR;
			} else {
				byte[] nameBuffer = null;
				try {
					nameBuffer = name.getBytes("UTF-16LE");
				} catch (final UnsupportedEncodingException e1) {
					return FileOpResult.UNKNOWN_ERROR;
				}
				int requiredSlots = name.length() / 13;
				if (name.length() % 13 != 0)
					requiredSlots++;
				int newSlot = findFreeSlots(requiredSlots + 1);
				if (newSlot >= 0) {
					flushFatBuffer();
					result = toShortName(name, location);
					if (result != FileOpResult.NO_ERROR)
						return result;
					writeShortEntry(isFile, newSlot + (requiredSlots * 32), location[0], location[1], (byte) 0x00, targetCluster, targetSize);
					writeLongNameEntries(newSlot, requiredSlots, nameBuffer, lfnChecksum(newSlot + (requiredSlots * 32)));
					flushClusterBuffer();
				} else if (newSlot == -2)
					return FileOpResult.NOT_ENOUGH_MEMORY;
				else
					return FileOpResult.UNKNOWN_ERROR;
			}
			// remove the old directory entry
			if (!markEntrySlots(firstSlotCluster, refCluster, parentCluster, refEntry))
				result = FileOpResult.UNKNOWN_ERROR;
			else {
				flushClusterBuffer();
				result = FileOpResult.NO_ERROR;
			}
		}
		return result;
	}

	/**
	 * Counts free clusters once, on first use, and then relies on the running count. For example,
	 * 1000 free clusters of 8 sectors of 512 bytes give 4,096,000 bytes.
	 */
	@Override
	public synchronized long getFreeSpace() {
		long result = 0;
		if (freeClusters != -1L)
			result = freeClusters * sectorsPerCluster * bytesPerSector;
		else {
			freeClusters = countFreeClusters();
			result = freeClusters * sectorsPerCluster * bytesPerSector;
		}
		return result;
	}

	/**
	 * Counts FAT entries whose 28-bit value is zero for clusters 2 up to clusterCount - 1, reading
	 * the FAT in clusterSize pieces; any failed read makes it return 0.
	 */
	private synchronized long countFreeClusters() {
		long result = 0, clusterIndex = 2;
		boolean error = false;
		final byte[] buffer = new byte[clusterSize];
		int bufferNext;
		long bufferBase = 0;
		long tempOffset = fatStart;
		if (!device.readBlocks(buffer, tempOffset, clusterBlocks))
			error = true;
		while (clusterIndex != clusterCount && !error) {
			if (clusterIndex < bufferBase + clusterSize / 4) {
				bufferNext = (int) (clusterIndex - bufferBase) * 4;
				if (((buffer[bufferNext + 3] & 0xf)) != 0)
					;
				else if ((buffer[bufferNext + 2] & 0xff) != 0)
					;
				else if ((buffer[bufferNext + 1] & 0xff) != 0)
					;
				else if ((buffer[bufferNext] & 0xff) != 0)
					;
				else
					result++;
			} else {
				tempOffset = 4 * clusterIndex / bytesPerBlock + fatStart;
				if (device.readBlocks(buffer, tempOffset, clusterBlocks)) {
					if (((buffer[3] & 0xf)) != 0)
						;
					else if ((buffer[2] & 0xff) != 0)
						;
					else if ((buffer[1] & 0xff) != 0)
						;
					else if ((buffer[0] & 0xff) != 0)
						;
					else
						result++;
					bufferBase = clusterIndex;
				} else
					error = true;
			}
			clusterIndex++;
		}
		if (error) {
			return 0;
		} else {
			return result;
		}
	}

	/**
	 * Gives the size of the data area only: 124,746 clusters of 8 × 512 bytes give 510,959,616
	 * bytes.
	 */
	@Override
	public long getTotalSpace() {
		return (clusterCount * sectorsPerCluster * bytesPerSector);
	}
}
