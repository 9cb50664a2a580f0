package unnamed;

class SectorSortable implements Comparable {
    long sector;
    long start;

    public SectorSortable(){}

    /**
     * Compares rather than subtracts, so large sector gaps cannot overflow an int.
     */
    public int compareBySector(SectorSortable other) {
        return sector == other.sector ? 0 : (sector < other.sector ? -1 : 1);
    }

    @Override
    public int compareTo(Object another) {
        return compareBySector((SectorSortable)another);
    }
}
