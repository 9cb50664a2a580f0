/*
 * A synchronized use count that reports sharing above one; the counts are static, so every new
 * instance resets the one shared count.
 */
package unnamed;

class UsageCounter {

    private static int activeCount, sharedCount;

    public UsageCounter(){
        this.activeCount = 0;
        this.sharedCount = 0;
    }

    public synchronized void increment() {
        this.sharedCount++;
    }

    public synchronized void decrement() {
        this.sharedCount--;
    }

    public synchronized boolean isShared() {
        return this.sharedCount>1;
    }
}
