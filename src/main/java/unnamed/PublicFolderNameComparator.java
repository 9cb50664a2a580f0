/*
 * Orders FileState entries by file name ignoring case, and breaks ties with case-sensitive order,
 * so "a" and "A" still get a fixed order.
 */
package unnamed;

import java.util.Comparator;

final class PublicFolderNameComparator
  implements Comparator
{
  public int compareNames(FileState paramFileState1, FileState paramFileState2)
  {
    int i = String.CASE_INSENSITIVE_ORDER.compare(paramFileState1.file.getName(), paramFileState2.file.getName());
    if (i == 0) {
      i = paramFileState1.file.getName().compareTo(paramFileState2.file.getName());
    }
    return i;
  }
  
  @Override
  public int compare(Object paramObject1, Object paramObject2)
  {
    return compareNames((FileState)paramObject1, (FileState)paramObject2);
  }
}
