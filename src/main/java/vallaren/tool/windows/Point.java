/*
 * Holds a mutable pair of pixel coordinates, read by Rectangle's two-corner constructor.
 */
package vallaren.tool.windows;

/**
 * A point in image pixels, as ImageToolFrame4AL.touch gives it.
 */
public class Point {
	public int x;
	public int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
