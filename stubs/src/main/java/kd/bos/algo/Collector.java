/* Stand-in for the platform's Collector: receives the result rows of a group reduce. */
package kd.bos.algo;

public interface Collector {
    void collect(Object[] values);
}
