package com.torsavel.mobile.component.play;

import java.nio.FloatBuffer;

/**
 * Vertices of the full-screen quad that shows the mirrored picture, three floats (x, y, z) per
 * corner: bottom-left, bottom-right, top-left, top-right. ClientApplication scales x or y to the
 * screen's aspect ratio and keeps the buffer form in vertexBuffer.
 */
public final class GlMatrix {
	/**
	 * vertexBuffer copies this array at class load, so later writes here need a rebuilt buffer.
	 */
	public static float[] vertices = {
			-1.0f, -1.0f, 0.0f,
			1.0f, -1.0f, 0.0f,
			-1.0f, 1.0f, 0.0f,
			1.0f, 1.0f, 0.0f };
	public static FloatBuffer vertexBuffer = GlUtil.toBuffer(vertices);
}
