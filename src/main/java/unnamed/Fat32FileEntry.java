/*
 * Holds one file entry's names, size, cluster and slot positions and list flags, and orders
 * entries by name.
 */
package unnamed;

class Fat32FileEntry implements Comparable {
	String name;
	String shortName;
	long size;
	long cluster;
	long parentCluster;
	int firstSlot;
	int lastSlot;
	long firstSlotCluster;
	boolean hasLongName;
	boolean marked;
	boolean selected;
	boolean isAudio;
	
	public int compareByName(Fat32FileEntry entry) {
		String name = this.name;
		int result = String.CASE_INSENSITIVE_ORDER.compare(name, entry.name);
		// Names equal ignoring case, such as "a.txt" and "A.TXT", fall back to case-sensitive
		// order, so only identical names tie.
		if (result == 0) result = name.compareTo(entry.name);
		return result;
	}
	
	@Override
	public int compareTo(Object another) {
		// Any argument that is not a Fat32FileEntry throws ClassCastException.
		return this.compareByName((Fat32FileEntry)another);
	}
}
