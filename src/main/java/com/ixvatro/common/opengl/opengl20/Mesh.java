package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.ixvatro.common.opengl.opengl20.camera.Camera;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Generic mesh base class.
 *
 */
public class Mesh
{
	private static final String TAG = "Mesh";

	/**
	 * Creates an OpenGL buffer.
	 * @param target the target type
	 * @param buf the data buffer
	 * @param size the size of the buffer
	 * @param bufferId the id of the buffer
	 */
	protected static void createBuffer(int target, Buffer buf, int size, int bufferId)
	{
		GLES20.glBindBuffer(target, bufferId);
		GLES20.glBufferData(target, size, buf, GLES20.GL_STATIC_DRAW);
		// Unbinding keeps later buffer calls from altering this buffer.
		GLES20.glBindBuffer(target, 0);
	}

	/**
	 * Creates an OpenGL index buffer.
	 * @param target the target type
	 * @param indices the index data
	 * @param bufferId the id of the buffer
	 */
	protected static void createIndexBuffer(int target, short[] indices, int bufferId)
	{
		// Two bytes per short. GL reads from a direct buffer in native byte order.
		int size = indices.length * 2;
		ShortBuffer sb = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()).asShortBuffer();
		sb.put(indices);
		sb.position(0);

		createBuffer(target, sb, size, bufferId);
	}

	/**
	 * Creates an OpenGL vertex buffer.
	 * @param target the target type
	 * @param vertices the vertex data
	 * @param bufferId the id of the buffer
	 */
	protected static void createVertexBuffer(int target, float[] vertices, int bufferId)
	{
		// Four bytes per float, e.g. 36 floats take 144 bytes.
		int size = vertices.length * 4;
		FloatBuffer fb = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(vertices);
		fb.position(0);

		createBuffer(target, fb, size, bufferId);
	}

	/** the color of the object */
	private float[] color = new float[] { 1f, 1f, 1f };

	/** the primitive type to render */
	private int type;

	/** the distance in bytes between two consecutive vertices */
	private int stride;

	/** the number of components of the vertex data */
	private int numComponents;

	/** the number of indices */
	private int numIndices;

	/** the vertex buffer */
	private int vertexBufferId;

	/** the index buffer */
	private int indexBufferId;

	/** our transient model matrix */
	private final float[] modelMatrix = new float[16];

	/** our position */
	private float x = 0, y = 0, z = 0;

	/** our rotation */
	private float rx = 0, ry = 0, rz = 0;

	/** our scaling */
	private float sx = 1, sy = 1, sz = 1;

	/** whether we use normals or not */
	private boolean useNormals;

	/** whether we use texture coordinates or not */
	private boolean useTexCoords;

	/** whether we use lighting or not */
	private boolean useLight = true;
	
	/** a cached transformed light vector */
	private float[] transformedLightVector = new float[3];
	
	/**
	 * Default constructor, keep in mind that you need to call init() manually in this case!
	 */
	public Mesh()
	{

	}

	/**
	 * Parameterized Constructor. Also calls init() immediately after instantiation.
	 * @param vertices the vertex data
	 * @param indices the index data
	 * @param type the primitive type to render
	 * @param vertexNormals whether we also have normals per vertex
	 * @param vertexTexCoords whether we also have texture coordinates per vertex
	 * @param stride the distance in bytes between two vertices, computed if not positive
	 */
	public Mesh(float[] vertices, short[] indices, int type, boolean vertexNormals, boolean vertexTexCoords, int stride)
	{
		init(vertices, indices, type, vertexNormals, vertexTexCoords, stride);
	}

	/**
	 * Returns the scale of the object in the x dimension.
	 * @return the scale
	 */
	public float getScaleX()
	{
		return sx;
	}

	/**
	 * Sets the scale of the object in the x dimension.
	 * @param sx the scale
	 */
	public void setScaleX(float sx)
	{
		this.sx = sx;
	}

	/**
	 * Returns the scale of the object in the y dimension.
	 * @return the scale
	 */
	public float getScaleY()
	{
		return sy;
	}

	/**
	 * Sets the scale of the object in the y dimension.
	 * @param sy the scale
	 */
	public void setScaleY(float sy)
	{
		this.sy = sy;
	}

	/**
	 * Returns the scale of the object in the z dimension.
	 * @return the scale
	 */
	public float getScaleZ()
	{
		return sz;
	}

	/**
	 * Sets the scale of the object in the z dimension.
	 * @param sz the scale
	 */
	public void setScaleZ(float sz)
	{
		this.sz = sz;
	}

	/**
	 * Zeroed ids make draw() return immediately afterwards.
	 */
	void deleteBuffers()
	{
		int[] buffers = new int[] { vertexBufferId, indexBufferId };
		GLES20.glDeleteBuffers(2, buffers, 0);

		vertexBufferId = 0;
		indexBufferId = 0;
	}

	/**
	 * Interleaves each vertex as x, y, z, nx, ny, nz. normals must be at least as long as
	 * vertices. The 24-byte stride matches init with normals on and a stride of 0 or less.
	 */
	static protected float[] mergeVerticesAndNormals(float[] vertices, float[] normals)
	{
		float[] verticesAndNormals = new float[vertices.length * 2];

		for (int i = 0; i < vertices.length / 3; i++)
		{
			verticesAndNormals[i * 6] = vertices[i * 3];
			verticesAndNormals[i * 6 + 1] = vertices[i * 3 + 1];
			verticesAndNormals[i * 6 + 2] = vertices[i * 3 + 2];

			verticesAndNormals[i * 6 + 3] = normals[i * 3];
			verticesAndNormals[i * 6 + 4] = normals[i * 3 + 1];
			verticesAndNormals[i * 6 + 5] = normals[i * 3 + 2];
		}

		return verticesAndNormals;
	}

	/**
	 * Calculates the normal vectors of the faces given by consecutive index triples.
	 * For each face the edge vectors u and v are taken and the normal is given by
	 * the cross product n = u x v; it is assigned to all three vertices of the face.
	 * @param vertices the vertex data
	 * @param indices the index data
	 * @return the normals per vertex
	 */
	static public float[] calculateNormals(float[] vertices, short[] indices)
	{
		// Indices are read as triangles in triples. A vertex shared by several faces keeps the
		// normal of the last face processed. A degenerate face has length 0 and yields NaN
		// components.
		float[] normals = new float[vertices.length];

		for (int i = 0; i < indices.length; i += 3)
		{
			int ix1 = indices[i] * 3;
			int ix2 = indices[i + 1] * 3;
			int ix3 = indices[i + 2] * 3;

			float[] u = new float[] { vertices[ix2] - vertices[ix1], vertices[ix2 + 1] - vertices[ix1 + 1], vertices[ix2 + 2] - vertices[ix1 + 2] };
			float[] v = new float[] { vertices[ix3] - vertices[ix2], vertices[ix3 + 1] - vertices[ix2 + 1], vertices[ix3 + 2] - vertices[ix2 + 2] };

			// get the normal for the face with the indices (ix1,ix2,ix3)
			normals[ix1] = u[1] * v[2] - u[2] * v[1];
			normals[ix1 + 1] = u[2] * v[0] - u[0] * v[2];
			normals[ix1 + 2] = u[0] * v[1] - u[1] * v[0];

			// normalize
			float length = (float) Math.sqrt(normals[ix1] * normals[ix1] + normals[ix1 + 1] * normals[ix1 + 1] + normals[ix1 + 2] * normals[ix1 + 2]);
			normals[ix1] /= length;
			normals[ix1 + 1] /= length;
			normals[ix1 + 2] /= length;

			// set it for the two other vertices
			normals[ix2] = normals[ix1];
			normals[ix2 + 1] = normals[ix1 + 1];
			normals[ix2 + 2] = normals[ix1 + 2];

			normals[ix3] = normals[ix1];
			normals[ix3 + 1] = normals[ix1 + 1];
			normals[ix3 + 2] = normals[ix1 + 2];

			Log.v(TAG, "Normal for face with indices (" + indices[i] + "," + indices[i + 1] + "," + indices[i + 2] + ") is (" + normals[i] + "," + normals[i + 1] + "," + normals[i + 2] + ")");
		}

		return normals;
	}
	
	/**
	 * Updates the cached, transformed light vector (cached to avoid creation of temporary variables,
	 * since this is called by the renderer in real time)
	 * @param camera
	 * @param lightVector
	 */
	protected void updateLightVector(Camera camera, float[] lightVector)
	{
		float[] matrix = getModelMatrix();
		
		// Multiplies by the transpose of the matrix's upper 3x3 part, so translation is ignored.
		// For a pure rotation this equals the inverse, bringing the world light direction into
		// model space.
		transformedLightVector[0] = matrix[0] * lightVector[0] + matrix[1] * lightVector[1] + matrix[2] * lightVector[2];
		transformedLightVector[1] = matrix[4] * lightVector[0] + matrix[5] * lightVector[1] + matrix[6] * lightVector[2];
		transformedLightVector[2] = matrix[8] * lightVector[0] + matrix[9] * lightVector[1] + matrix[10] * lightVector[2];
	}
	
	/**
	 * Draws the mesh.
	 * @param parentModelMatrix the parent model matrix
	 * @param shader the shader to be used
	 * @param camera the camera to be used
	 * @param lightVector the light vector in world coordinates (assuming a directional light)
	 */
	public void draw(float[] parentModelMatrix, Shader shader, Camera camera, float[] lightVector)
	{
		// Drawing before init() or after deleteBuffers() does nothing.
		if (vertexBufferId == 0)
			return;

		prapareModelMatrix(parentModelMatrix);

		updateLightVector(camera, lightVector);
		
		shader.setLight(transformedLightVector);
		shader.setRGB(getColor());
		camera.use(shader, getModelMatrix());
		shader.enableLight(useLight);

		// Bind the vertex buffer; attributes 3, 4 and 5 hold position, normal and texture coordinates
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
		// Attribute locations 3, 4 and 5 are fixed, so the shader must bind position, normal and
		// texture coordinates to exactly these.
		GLES20.glEnableVertexAttribArray(3);
		if (useNormals)
			GLES20.glEnableVertexAttribArray(4);
		if (useTexCoords)
			GLES20.glEnableVertexAttribArray(5);

		int offset = 0;
		// The position occupies bytes 0 to 11 of each vertex, and the normal follows at byte 12
		// when present.
		GLES20.glVertexAttribPointer(3, 3, GLES20.GL_FLOAT, false, stride, offset);
		offset += 12;
		
		if (useNormals)
		{
			GLES20.glVertexAttribPointer(4, 3, GLES20.GL_FLOAT, false, stride, offset);
			offset += 12;
		}
		if (useTexCoords)
		{
			GLES20.glVertexAttribPointer(5, 2, GLES20.GL_FLOAT, false, stride, offset);
			offset += 12;
		}

		// OpenGL Render
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
		// GL_UNSIGNED_SHORT indices limit a mesh to 65536 addressable vertices.
		GLES20.glDrawElements(type, numIndices, GLES20.GL_UNSIGNED_SHORT, 0);

		// Unbind the buffers
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

		// All three attributes are disabled unconditionally, so none stays enabled for the next
		// mesh.
		GLES20.glDisableVertexAttribArray(3);
		GLES20.glDisableVertexAttribArray(4);
		GLES20.glDisableVertexAttribArray(5);
	}

	/**
	 * Updates the model matrix 
	 * @param parentModelMatrix
	 */
	protected void prapareModelMatrix(float[] parentModelMatrix)
	{
		// Each android.opengl.Matrix call post-multiplies. Vertices are therefore scaled first,
		// then rotated about z, y and x in degrees, then translated. The parent matrix must hold
		// 16 elements.
		System.arraycopy(parentModelMatrix, 0, modelMatrix, 0, parentModelMatrix.length);
		Matrix.translateM(modelMatrix, 0, x, y, z);
		Matrix.rotateM(modelMatrix, 0, rx, 1, 0, 0);
		Matrix.rotateM(modelMatrix, 0, ry, 0, 1, 0);
		Matrix.rotateM(modelMatrix, 0, rz, 0, 0, 1);
		Matrix.scaleM(modelMatrix, 0, sx, sy, sz);
	}

	/**
	 * Returns the color of this mesh.
	 * @return the RGB color of this mesh
	 */
	public float[] getColor()
	{
		return color;
	}

	/**
	 * Returns the model matrix of this mesh.
	 * @return the model matrix of this mesh
	 */
	public float[] getModelMatrix()
	{
		return modelMatrix;
	}

	/**
	 * Returns the x-rotation of this mesh.
	 * @return the mesh's x-rotation
	 */
	public float getRotationX()
	{
		return rx;
	}

	/**
	 * Returns the y-rotation of this mesh.
	 * @return the mesh's y-rotation
	 */
	public float getRotationY()
	{
		return ry;
	}

	/**
	 * Returns the z-rotation of this mesh.
	 * @return the mesh's z-rotation
	 */
	public float getRotationZ()
	{
		return rz;
	}

	/**
	 * Returns the x-coordinate of this mesh.
	 * @return the mesh's x-coordinate
	 */
	public float getX()
	{
		return x;
	}

	/**
	 * Returns the y-coordinate of this mesh.
	 * @return the mesh's y-coordinate
	 */
	public float getY()
	{
		return y;
	}

	/**
	 * Returns the z-coordinate of this mesh.
	 * @return the mesh's z-coordinate
	 */
	public float getZ()
	{
		return z;
	}

	/**
	 * Initializes this mesh. This method must be called essentially in order to get things going
	 * with this object instance.
	 * @param vertices the vertex data
	 * @param indices the index data
	 * @param type the primitive type to render
	 * @param vertexNormals whether we also have normals per vertex
	 * @param vertexTexCoords whether we also have texture coordinates per vertex
	 * @param stride the actual distance between the different data fragments (may be different due to extra normal vectors)
	 */
	protected void init(float[] vertices, short[] indices, int type, boolean vertexNormals, boolean vertexTexCoords, int stride)
	{
		// init resets any earlier transform to identity.
		Matrix.setIdentityM(modelMatrix, 0);

		this.type = type;
		this.useNormals = vertexNormals;
		this.useTexCoords = vertexTexCoords;

		numComponents = 3;
		if (useNormals)
			numComponents += 3;
		if (useTexCoords)
			numComponents += 2;

		// Three position floats, plus three for normals, plus two for texture coordinates.
		// Positions with normals give 24 bytes.
		if (stride <= 0)
			this.stride = numComponents * 4; // components per vertex * 4 bytes per component
		else
			this.stride = stride;

		int[] buffers = new int[] { 0, 0 };
		// GL calls need a current context on the calling thread, so init must run on the GL
		// thread.
		GLES20.glGenBuffers(2, buffers, 0);
		vertexBufferId = buffers[0];
		indexBufferId = buffers[1];

		createVertexBuffer(GLES20.GL_ARRAY_BUFFER, vertices, vertexBufferId);
		createIndexBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices, indexBufferId);
		this.numIndices = indices.length;
	}

	/**
	 * Returns whether we use local light or not.
	 * @return whether we use local light or not
	 */
	public boolean isUseLight()
	{
		return useLight;
	}

	/**
	 * Sets the color of this mesh.
	 * @param color the RGB color of this mesh
	 */
	public void setColor(float[] color)
	{
		// The array is kept by reference, so later changes to it show up in the next draw.
		this.color = color;
	}

	/**
	 * Sets the x, y and z-coordinates of this mesh in one go.
	 * @param x the mesh's of x-destination
	 * @param y the mesh's y-destination
	 * @param z the mesh's z-destination
	 */
	public void setPosition(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Sets the x-coordinate of this mesh.
	 * @param x the mesh's of x-destination
	 */
	public void setPositionX(float x)
	{
		this.x = x;
	}

	/**
	 * Sets the y-coordinate of this mesh.
	 * @param y the mesh's y-destination
	 */
	public void setPositionY(float y)
	{
		this.y = y;
	}

	/**
	 * Sets the z-coordinate of this mesh.
	 * @param z the mesh's z-destination
	 */
	public void setPositionZ(float z)
	{
		this.z = z;
	}

	/**
	 * Sets the x, y and z-rotation of this mesh.
	 * @param rx the mesh's x-rotation
	 * @param ry the mesh's y-rotation
	 * @param rz the mesh's z-rotation
	 */
	public void setRotation(float rx, float ry, float rz)
	{
		this.rx = rx;
		this.ry = ry;
		this.rz = rz;
	}

	/**
	 * Sets the x-rotation of the mesh.
	 * @param rx the new x-rotation
	 */
	public void setRotationX(float rx)
	{
		this.rx = rx;
	}

	/**
	 * Sets the y-rotation of the mesh.
	 * @param ry the new y-rotation
	 */
	public void setRotationY(float ry)
	{
		this.ry = ry;
	}

	/**
	 * Sets the z-rotation of the mesh.
	 * @param rz the new z-rotation
	 */
	public void setRotationZ(float rz)
	{
		this.rz = rz;
	}

	/**
	 * Sets whether we use local light or not.
	 * @param useLight whether we use local light or not
	 */
	public void setUseLight(boolean useLight)
	{
		this.useLight = useLight;
	}

	/**
	 * Sets the x-coordinate of this mesh.
	 * @param x the mesh's of x-destination
	 */
	public void setX(float x)
	{
		this.x = x;
	}

	/**
	 * Sets the y-coordinate of this mesh.
	 * @param y the mesh's y-destination
	 */
	public void setY(float y)
	{
		this.y = y;
	}

	/**
	 * Sets the z-coordinate of this mesh.
	 * @param z the mesh's z-destination
	 */
	public void setZ(float z)
	{
		this.z = z;
	}

	/**
	 * Sets the scale of the image.
	 * @param sx the scale in the x dimension
	 * @param sy the scale in the y dimension
	 * @param sz the scale in the z dimension
	 */
	public void setScale(float sx, float sy, float sz)
	{
		this.sx = sx;
		this.sy = sy;
		this.sz = sz;
	}
}
