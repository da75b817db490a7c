/*
 * Holds a mutable pixel rectangle, built either from origin and size or from two drag corners, and
 * written out as a single text line.
 */
package vallaren.tool.windows;

/**
 * A rectangle in pixels. toString gives the line that RectPicker writes and reads back.
 */
public class Rectangle {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rectangle(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * The rectangle spanned by two opposite corners given in either order, as a drag may go in
	 * any direction.
	 */
	public Rectangle(Point a, Point b) {
		// For example, corners 200,300 and 100,100 give x=100, y=100, width=100, height=200.
		this(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(a.x - b.x), Math.abs(a.y - b.y));
	}

	/**
	 * "x,y,width,height", the one line form that RectPicker.checkFormat accepts.
	 */
	public String toString() {
		return x + "," + y + "," + width + "," + height;
	}
}
