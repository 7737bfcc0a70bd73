/*
 * Builds a lit triangle strip along the lower half of a circle: x steps from -1 to 1 in n
 * segments, and each step adds two vertices at radius 0.75, one at depth 0.975 and one at 0.825.
 */
package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;

public class Halfpipe extends Mesh
{
	public Halfpipe(int numberOfSegments)
	{
		float[] vertices = createVertices(numberOfSegments);
		short[] indices = createIndices(numberOfSegments);
		init(vertices, indices, GLES20.GL_TRIANGLE_STRIP, true, false, -1);
	}

	protected float[] createVertices(int n)
	{
		float dx = 2.0f / (float) n;
		float[] vertices = new float[(n + 1) * 6 * 2];

		// vertizes
		for (int i = 0; i < n + 1; i++)
		{
			int I0 = i * 12;
			int I1 = i * 12 + 6;

			float x = -1.0f + i * dx;
			// Each point lies on the unit circle, so (x, y, 0) serves as a unit normal; for n=2
			// the points are (-1,0), (0,-1) and (1,0).
			float y = -(float) Math.sqrt(1.0 - x * x);

			vertices[I0 + 0] = x * 0.75f;
			vertices[I0 + 1] = y * 0.75f;
			vertices[I0 + 2] = 0.975f;

			vertices[I0 + 3] = x;
			vertices[I0 + 4] = y;
			vertices[I0 + 5] = 0;

			vertices[I1 + 0] = x * 0.75f;
			vertices[I1 + 1] = y * 0.75f;
			vertices[I1 + 2] = 0.975f - 0.15f;

			vertices[I1 + 3] = x;
			vertices[I1 + 4] = y;
			vertices[I1 + 5] = 0;
		}

		return vertices;
	}

	protected short[] createIndices(int n)
	{
		short[] indices = new short[(n + 1) * 2];
		for (short i = 0; i < (n + 1) * 2; i++)
			indices[i] = i;

		return indices;
	}
}
