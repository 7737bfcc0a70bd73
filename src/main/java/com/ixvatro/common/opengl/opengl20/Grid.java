/*
 * Builds a flat grid of line segments in the y=0 plane, spanning -0.5 to 0.5 in x and z, and
 * passes its vertices and sequential indices to init as GL_LINES without normals or texture
 * coordinates.
 */
package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;

public class Grid extends Mesh
{
	public Grid(int m, int n)
	{
		float[] vertices = createGridVertices(m, n);
		short[] indices = createGridIndices(m, n);
		init(vertices, indices, GLES20.GL_LINES, false, false, -1);
	}

	protected float[] createGridVertices(int m, int n)
	{
		float[] vertices = new float[(m * 2 + n * 2 + 4) * 3];

		// m
		int i;
		for (i = 0; i <= m; i++)
		{
			// Line i of the m+1 lines runs along z at x = -0.5 + i/m; for m=2 that gives x = -0.5,
			// 0 and 0.5.
			float x = -.5f + 1.0f / (float) m * i;
			vertices[i * 6 + 0] = x;
			vertices[i * 6 + 1] = 0;
			vertices[i * 6 + 2] = -.5f;

			vertices[i * 6 + 3] = x;
			vertices[i * 6 + 4] = 0;
			vertices[i * 6 + 5] = +.5f;
		}

		// n
		int start = (m * 2 + 2) * 3;
		for (i = 0; i <= n; i++)
		{
			float z = -.5f + 1.0f / (float) n * i;
			vertices[i * 6 + start + 0] = -.5f;
			vertices[i * 6 + start + 1] = 0;
			vertices[i * 6 + start + 2] = z;

			vertices[i * 6 + start + 3] = +.5f;
			vertices[i * 6 + start + 4] = 0;
			vertices[i * 6 + start + 5] = z;
		}

		return vertices;
	}

	protected short[] createGridIndices(int m, int n)
	{
		int N = (m + n + 2) * 2;
		short[] indices = new short[N];

		for (int i = 0; i < N; i++)
		{
			indices[i] = (short) i;
		}

		return indices;
	}
}
