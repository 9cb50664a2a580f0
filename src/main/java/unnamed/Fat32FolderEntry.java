/*
 * Plain holder of name, cluster, slot and flag fields whose natural order is by name.
 */
package unnamed;

class Fat32FolderEntry implements Comparable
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
    
    Fat32FolderEntry()
    {
    }
	
	/**
	 * The name is compared case-insensitively first, and ties are broken case-sensitively: "a"
	 * against "A" ties, then 'a' minus 'A' gives 32, so "A" sorts first.
	 */
	public int compareEntries(Fat32FolderEntry fileEntry1)
	{
		int compare = String.CASE_INSENSITIVE_ORDER.compare(this.name, fileEntry1.name);
		if(compare == 0)
			compare = this.name.compareTo(fileEntry1.name);
		
		return compare;
	}
	
	/**
	 * The argument must be a Fat32FolderEntry, otherwise the cast throws.
	 */
	public int compareTo(Object obj)
	{
		return compareEntries((Fat32FolderEntry) obj);
	}
}
