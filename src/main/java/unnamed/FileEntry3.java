package unnamed;

class FileEntry3 implements Comparable
{
    int firstSlot;
    String name;
    String shortName;
    long cluster;
	long parentCluster;
    int lastSlot;
    long firstSlotCluster;
    boolean marked;
    boolean hasLongName;
    boolean selected;
    
    FileEntry3()
    {
    }
	
	/**
	 * Compares names case-insensitively, with a case-sensitive tiebreak. Both names must be
	 * non-null.
	 */
	public int compareEntries(FileEntry3 fileEntry1)
	{
		int compare = String.CASE_INSENSITIVE_ORDER.compare(this.name, fileEntry1.name);
		if(compare == 0)
			compare = this.name.compareTo(fileEntry1.name);
		
		return compare;
	}
	
	/**
	 * The argument must be a FileEntry3, otherwise the cast throws.
	 */
	public int compareTo(Object obj)
	{
		return compareEntries((FileEntry3) obj);
	}
}
