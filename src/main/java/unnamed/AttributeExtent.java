package unnamed;

class AttributeExtent implements Comparable {
    long startVcn;
    long recordNumber;

    public AttributeExtent(){}

    /**
     * Compares rather than subtracts, so large VCN gaps cannot overflow an int.
     */
    public int compareByVcn(AttributeExtent other) {
        return startVcn == other.startVcn ? 0 : (startVcn < other.startVcn ? -1 : 1);
    }

    @Override
    public int compareTo(Object another) {
        return compareByVcn((AttributeExtent)another);
    }
}
