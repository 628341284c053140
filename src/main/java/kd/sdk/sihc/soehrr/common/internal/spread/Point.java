/*
 * A cell position as 0-based column (x) and row (y), as ExcelUtils reads it from an A1 reference.
 */
package kd.sdk.sihc.soehrr.common.internal.spread;

public class Point {

    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
