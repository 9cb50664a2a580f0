/*
 * Orders FileState entries by file name, case-insensitively first, with a case-sensitive tiebreak.
 */
package unnamed;

import java.util.Comparator;

final class FileNameComparator implements Comparator
{
	FileNameComparator()
	{
	}

	public int compareItems(FileState fileState, FileState fileEntry1)
	{
		int result = String.CASE_INSENSITIVE_ORDER.compare(fileState.file.getName(), fileEntry1.file.getName());
		if(result == 0)
			result = fileState.file.getName().compareTo(fileEntry1.file.getName());
		return result;
	}

	public int compare(Object obj, Object obj1)
	{
		return compareItems((FileState) obj, (FileState) obj1);
	}
}
