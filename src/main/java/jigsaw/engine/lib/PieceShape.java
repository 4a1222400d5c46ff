package jigsaw.engine.lib;

import android.graphics.Path;

/**
 * Outline of one puzzle piece. The piece bitmap is 4/3 of a cell and the picture is drawn offset by a
 * sixth of a cell, so the outline goes round the cell from (dx/6, dy/6) to (dx/6+dx, dy/6+dy).
 */
public class PieceShape {

	/**
	 * p1..p4 are the top, right, bottom and left edges: 0 is a straight edge, 1 a tab that sticks
	 * out and -1 a notch of the same shape inward. A tab reaches at most a sixth of the cell out, so
	 * it stays inside the bitmap.
	 */
	static Path generatePath(float dx, float dy, int p1, int p2, int p3, int p4) {
		float x0 = dx / 6, y0 = dy / 6, x1 = x0 + dx, y1 = y0 + dy;
		Path path = new Path();
		path.moveTo(x0, y0);
		// A tab points out of the cell: up on this edge, then right, down and left; with dy = 60
		// it reaches 10 above y0, to 0.
		addEdge(path, x0, y0, x1, y0, 0, -p1 * dy / 6);
		addEdge(path, x1, y0, x1, y1, p2 * dx / 6, 0);
		addEdge(path, x1, y1, x0, y1, 0, p3 * dy / 6);
		addEdge(path, x0, y1, x0, y0, -p4 * dx / 6, 0);
		path.close();
		return path;
	}

	/**
	 * Edge from a to b with a round tab in its middle whose top lies (nx, ny) away from the edge.
	 * The tab is symmetric about the edge's middle, so the two pieces sharing a seam, which go
	 * along it in opposite directions, trace the same curve.
	 */
	private static void addEdge(Path path, float ax, float ay, float bx, float by, float nx, float ny) {
		float ux = bx - ax, uy = by - ay;
		// t is the share along the edge and n the share of the tab's height; t[i] + t[6-i] = 1 and
		// n[i] = n[6-i] keep the curve the same when traced backwards.
		float[] t = {0.40f, 0.32f, 0.30f, 0.50f, 0.70f, 0.68f, 0.60f};
		float[] n = {0, 0.5f, 1, 1, 1, 0.5f, 0};
		float[] px = new float[t.length], py = new float[t.length];
		for (int i = 0; i < t.length; i++) {
			px[i] = ax + ux * t[i] + nx * n[i];
			py[i] = ay + uy * t[i] + ny * n[i];
		}
		path.lineTo(px[0], py[0]);
		path.cubicTo(px[1], py[1], px[2], py[2], px[3], py[3]);
		path.cubicTo(px[4], py[4], px[5], py[5], px[6], py[6]);
		path.lineTo(bx, by);
	}
}
