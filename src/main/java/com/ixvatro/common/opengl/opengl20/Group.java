/*
 * Draws its child meshes using its own transform as their parent model matrix, and draws no
 * geometry itself; each access to the child list holds the list's lock, and adding a mesh that is
 * already present does nothing.
 */
package com.ixvatro.common.opengl.opengl20;

import com.ixvatro.common.opengl.opengl20.camera.Camera;

import java.util.ArrayList;

public class Group extends Mesh
{
	private final ArrayList<Mesh> children = new ArrayList<Mesh>();

	public Group()
	{

	}

	public void addChild(Mesh m)
	{
		synchronized (children)
		{
			if (!children.contains(m))
				children.add(m);
		}
	}

	@Override
	public void draw(float[] parentModelMatrix, Shader shader, Camera camera, float[] lightVector)
	{
		// The matrix must be ready before the loop, since each child builds its own matrix on top
		// of it.
		prapareModelMatrix(parentModelMatrix);
		synchronized (children)
		{
			for (Mesh m : children)
			{
				m.draw(getModelMatrix(), shader, camera, lightVector);
			}
		}
	}

	public void clear()
	{
		synchronized (children)
		{
			children.clear();
		}
	}

	public boolean contains(Mesh m)
	{
		synchronized (children)
		{
			return children.contains(m);
		}
	}

	public void removeChild(Mesh m)
	{
		synchronized (children)
		{
			if (children.contains(m))
				children.remove(m);
		}
	}
}
