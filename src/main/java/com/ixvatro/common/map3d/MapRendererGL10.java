/*
 * Draws a scene-graph group with OpenGL ES 1.0 from a camera tilted by the roll angle. The
 * constructor fixes the centre coordinates, builds the light buffers, creates the GIS manager and
 * fills the root with a single cube. onSurfaceCreated sets lighting and depth testing,
 * onSurfaceChanged sets the viewport and frustum, and onDrawFrame positions the scene and draws
 * the root. The GIS callbacks and the configuration and viewport setters have empty bodies, so
 * they change nothing.
 */
package com.ixvatro.common.map3d;

import android.opengl.GLSurfaceView;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.opengl.opengl10.Cube;
import com.ixvatro.common.opengl.opengl10.Group;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISObjectManager;
import com.ixvatro.efa.gis.Street;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapRendererGL10 implements GLSurfaceView.Renderer, GISObjectManager.GISObjectUpdateListener
{
	private Group root = new Group();
	private Odv center;
	/**
	 * Tilt in degrees; the scene is rotated by 90 - roll about X, so the default 75 gives 15
	 * degrees.
	 */
	private float roll = 75;

	public float getRoll()
	{
		return roll;
	}

	public void setRoll(float roll)
	{
		this.roll = roll;
	}
	
	private FloatBuffer ambientLightColor;
	private FloatBuffer diffLightColor;
	private FloatBuffer lightPosition;

	private GISObjectManager gisMgr;

	public MapRendererGL10()
	{
		center = new Odv();
		center.setCoords(4471098.0, 827000.0);
		resetLights();
        gisMgr = new GISObjectManager(AppConfig.getInstance().Map_Name);
		requestGIS();
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		// Moves the scene 1 unit down and 4 into the screen, which places it between the near
		// plane at 1 and the far plane at 10.
		gl.glTranslatef(0, -1, -4);
		float rollOld = (90 - roll);
		gl.glRotatef(rollOld, 1f, 0, 0);
		gl.glRotatef(0, 0, 1f, 0);
        
        if (root!=null){
            root.draw(gl);
        }
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
        gl.glViewport(0, 0, width, height);
		// Example: 1080 by 1920 gives 0.5625, so the frustum spans x from -0.5625 to 0.5625 at the
		// near plane.
		float ratio = (float) width / height;

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustumf(-ratio, ratio, -1, 1, 1, 10);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// Only the ambient colour is passed to light 0 here.
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, ambientLightColor);
		gl.glEnable(GL10.GL_LIGHT0);
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

		gl.glClearColor(0, 0, 0, 0);

		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glShadeModel(GL10.GL_SMOOTH);

        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_LIGHTING);
	}
	
	protected void requestGIS(){
		// Replaces whatever the root holds with one 2 by 2 by 2 cube.
		root.clear();
		Cube c = new Cube(2f,2f,2f);
		root.add(c);
	}

	protected void resetLights()
	{
        float[] ambientLight = {1f, 1f, 1f, 1f};
        // GL reads from native memory, so each array goes into a direct, native-ordered buffer of
        // 4 bytes per float and is rewound to position 0.
        ByteBuffer bbb = ByteBuffer.allocateDirect(ambientLight.length * 4);
        bbb.order(ByteOrder.nativeOrder());
        ambientLightColor = bbb.asFloatBuffer();
        ambientLightColor.put(ambientLight);
        ambientLightColor.position(0);

        float[] diffLightValue = {1f, 1f, 1f, 1f};
        bbb = ByteBuffer.allocateDirect(diffLightValue.length * 4);
        bbb.order(ByteOrder.nativeOrder());
        diffLightColor = bbb.asFloatBuffer();
        diffLightColor.put(diffLightValue);
        diffLightColor.position(0);

        float[] lightPos = {0, 0, 2f, 1};
        bbb = ByteBuffer.allocateDirect(lightPos.length * 4);
        bbb.order(ByteOrder.nativeOrder());
        lightPosition = bbb.asFloatBuffer();
        lightPosition.put(lightPos);
        lightPosition.position(0);
	}

    /**
     * Both GIS callbacks are empty, so objects delivered to them are not drawn.
     */
    @Override
    public void onNewAreaObjects(ArrayList<Area> areas)
    {
    		
    }

    @Override
    public void onNewLineObjects(ArrayList<Street> streets)
    {
    	
    }
    
    public void setMapConfiguration(MapConfiguration mapConfig)
    {
    	
    }
    public void setViewport(int width, int height, int scaleFactor){
    	
    }


}
