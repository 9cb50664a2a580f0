package unnamed;

/**
 * One run of a non-resident attribute: the VCNs it covers, its length in clusters and its first
 * cluster, -1 for a sparse run.
 */
class DataRun {
    long startVcn;
    long cluster;
    long length;
    long lastVcn;
}
