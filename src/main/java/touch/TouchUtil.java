/*
 * Turns touch positions on the pad into a keypad-style area number, and tests whether a touch lies
 * in an enabled edge band. The edge tests map the on-screen edge through the pad rotation before
 * they read the stored mask.
 */
package touch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch areas and edge tests of the pad.
 */
public class TouchUtil {
	// Edge mask bits as the set-up page stores them ("padedges"): 1 left, 2 top, 4 right, 8 bottom.
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_TOP = 1;
	private static final int EDGE_RIGHT = 2;
	private static final int EDGE_BOTTOM = 3;

	/**
	 * Which ninth of the view the touch hit, numbered like a numeric keypad: 7 8 9 is the top row,
	 * 4 5 6 the middle and 1 2 3 the bottom row. Touches outside are counted in the nearest area.
	 */
	public static int getTouchArea(MotionEvent event, View view) {
		int width = view.getWidth();
		int height = view.getHeight();
		int col = (width <= 0) ? 1 : third(event.getX(), width);
		int row = (height <= 0) ? 1 : third(event.getY(), height);
		// Width 300 and x 250 give 750/300 = 2.5, so col is 2. y 10 on height 300 gives row 0.
		// (2-0)*3+2+1 is 9, the top-right area. A zero-sized view counts as the middle column or
		// row.
		return (2 - row) * 3 + col + 1;
	}

	private static int third(float pos, int size) {
		int part = (int) (pos * 3 / size);
		// The int cast truncates toward zero, so -50 of 300 gives 0 before clamping, and larger
		// outside positions are clamped to 0 or 2.
		return Math.max(0, Math.min(2, part));
	}

	/**
	 * True when (x, y), in the pad's coordinates, lies within edgeWidth of an enabled left or right
	 * edge, so the cursor moves only vertically.
	 */
	public static boolean shouldLockX(int x, int y, View pad, int edgeWidth, int edgeMask, int rotation) {
		if (edgeWidth <= 0) {
			return false;
		}
		return (x < edgeWidth && isEdgeEnabled(edgeMask, EDGE_LEFT, rotation))
				|| (x >= pad.getWidth() - edgeWidth && isEdgeEnabled(edgeMask, EDGE_RIGHT, rotation));
	}

	/**
	 * True when (x, y) lies within edgeWidth of an enabled top or bottom edge, so the cursor moves
	 * only horizontally.
	 */
	public static boolean shouldLockY(int x, int y, View pad, int edgeWidth, int edgeMask, int rotation) {
		if (edgeWidth <= 0) {
			return false;
		}
		return (y < edgeWidth && isEdgeEnabled(edgeMask, EDGE_TOP, rotation))
				|| (y >= pad.getHeight() - edgeWidth && isEdgeEnabled(edgeMask, EDGE_BOTTOM, rotation));
	}

	/**
	 * The mask is set for rotation 0. The pad's buttons turn with the display (rotation 1 puts the
	 * top row on the left), so the edge seen on screen at a rotation is the stored edge that many
	 * steps further clockwise.
	 */
	private static boolean isEdgeEnabled(int edgeMask, int screenEdge, int rotation) {
		// Rotation 1 with screen left (0) gives edge 1, so the stored top bit (2) is read. The & 3
		// wraps the sum and reduces rotations outside 0-3, so -1 behaves as 3.
		int edge = (screenEdge + (rotation & 3)) & 3;
		return (edgeMask & (1 << edge)) != 0;
	}
}
