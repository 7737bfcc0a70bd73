/*
 * Renders a map scene with OpenGL ES 2.0. setShader and setCamera must be called before the
 * surface is created, because onSurfaceCreated compiles the shader and the other callbacks use the
 * camera. onSurfaceCreated builds a root group with ground, sky and a text mesh, fixes the centre,
 * and asks the GIS manager to load objects with this renderer as listener. The area and street
 * callbacks shift routes relative to that centre and add meshes to the root. Each frame activates
 * and clears the shader, advances the camera and draws the root.
 */
package com.ixvatro.common.map3d;

import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.ixvatro.common.opengl.opengl20.Circle;
import com.ixvatro.common.opengl.opengl20.Grid;
import com.ixvatro.common.opengl.opengl20.Group;
import com.ixvatro.common.opengl.opengl20.Mesh;
import com.ixvatro.common.opengl.opengl20.PolygonBorderMesh;
import com.ixvatro.common.opengl.opengl20.PolygonMesh;
import com.ixvatro.common.opengl.opengl20.RouteMesh;
import com.ixvatro.common.opengl.opengl20.Shader;
import com.ixvatro.common.opengl.opengl20.Skybox;
import com.ixvatro.common.opengl.opengl20.camera.Camera;
import com.ixvatro.common.opengl.opengl20.font.Mdv3DFont;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MathHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISHelper;
import com.ixvatro.efa.gis.GISObjectManager;
import com.ixvatro.efa.gis.Street;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapRendererGL20 implements GLSurfaceView.Renderer, GISObjectManager.GISObjectUpdateListener
{
	private final GISObjectManager gisMGr = new GISObjectManager(AppConfig.getInstance().Map_Name);
	private Group root;
	private Odv center;
	private Mesh grid;
	private Skybox sky;
	private Mesh earth;
	
	private Shader shader;
	private Camera camera;
	private String fragmentShaderCode = null;
	/**
	 * Light direction passed to every draw call of the root.
	 */
	private final float[] lightVector = { 0.33333333f, 0.66666667f, 0.0f};//vector of light
	/**
	 * Set to identity in onSurfaceCreated and passed as the parent transform of the root.
	 */
	float identityMatrix[] = new float[16];
	
	private String vertexShaderCode = null;
	
	public Camera getCamera() {
		return camera;
	}

	/**
	 * Near and far planes of the camera perspective; the far value matches the 2000 size used for
	 * the ground and sky.
	 */
	private final float viewDistanceNear;
	private final float viewDistanceFar;
	
	
	public Shader getShader() {
		return shader;
	}

	public MapRendererGL20()
	{
		viewDistanceNear = 1.0f;
		viewDistanceFar = 2000.0f;
		
	}
	
    @Override
    public void onDrawFrame(GL10 unused) 
    {
    	shader.use(); // must be called first before sending variables to shader

    	shader.clearView();
		// Advances the camera once per frame, before the scene is drawn with it.
		camera.tick();
		
        root.draw(identityMatrix, shader, camera, lightVector);
    }

	@Override
	public void onNewAreaObjects(ArrayList<Area> areas)
	{
		for (Area area : areas){
			float height = GISHelper.getHeight(area);
			Route r = area.getRoute().copy();
			
			// The winding and concavity tests run on coordinates relative to the centre plus 1000;
			// the route is then shifted back by 1000. Example: a point at (4471198, 827050) is
			// tested as (1100, 1050) and meshed at (100, 50).
			r.translate(-center.getCoordX()+1000, -center.getCoordY()+1000);
			boolean isCW = MathHelper.isClockwiseWinding(r);
			boolean isCP = MathHelper.isConcavePolygon(r);	
			r.translate(-1000, -1000);
			float[] color = GISHelper.getRGB(area);
			
		    // Each area gets a fill mesh at its height; a concave area gets a second fill with the
		    // opposite winding.
		    PolygonMesh polygonMesh = new PolygonMesh(r, isCW);
		    polygonMesh.setColor(color);

		    polygonMesh.setPositionY(height);
		    root.addChild(polygonMesh);
		    
		    if (isCP){
		    	PolygonMesh polygonMesh2 = new PolygonMesh(r, !isCW);
		    	polygonMesh2.setColor(color);
		    	polygonMesh2.setPositionY(height);
		    	root.addChild(polygonMesh2);
		    }
		    // Only raised areas get border walls, which are doubled with the opposite winding for
		    // concave shapes.
		    if (height>0){
		    	PolygonBorderMesh routeMesh2 = new PolygonBorderMesh(r, height, isCW);
		    	routeMesh2.setColor(color);
		    	root.addChild(routeMesh2);
		    	
		    	if (isCP){
		    		PolygonBorderMesh routeMesh3 = new PolygonBorderMesh(r, height, !isCW);
		    		routeMesh3.setColor(color);
		    		root.addChild(routeMesh3);
		    	}
		    }
		}
	}

	@Override
	public void onNewLineObjects(ArrayList<Street> streets)
	{
		for (Street street : streets){
			Route r = street.getRoute().copy();
			// Streets are shifted by the centre alone, because no winding or concavity test is run
			// on them.
			r.translate(-center.getCoordX(), -center.getCoordY());
			
			RouteMesh rm = new RouteMesh(r, GISHelper.getWidth(street));
			rm.setColor(GISHelper.getRGB(street));
			// Lifts each street by a tenth of its width and draws it without lighting.
			rm.setPositionY(GISHelper.getWidth(street)/10);
			rm.setUseLight(false);
			root.addChild(rm);
		}
		
	}
    // perspective view def
	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) 
	{
		camera.setPerspective(width, height, viewDistanceNear, viewDistanceFar);
		Shader.setViewPort(width, height);
	}

	
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) 
	{
	    Matrix.setIdentityM(identityMatrix,0);
	    
		GISHelper.loadConfig();
		// Compiles the shader from the source strings given to setShader, so setShader must come
		// first.
		shader.init(vertexShaderCode, fragmentShaderCode);
		
		root = new Group();

		grid = new Grid(200, 200);
		grid.setColor(new float[] { 0.4f, 0.4f, 0.4f});
		grid.setPosition(0.0f, 0.0f, 0.0f);
		grid.setScaleX(2000);
		grid.setScaleZ(2000);
		grid.setUseLight(false);
		
		earth = new Circle(2000, 20, 1.0f);
		earth.setColor(new float[] { 0.3f, 0.74f, 0.2f});
		earth.setUseLight(false);
		// The ground sits 1 unit below the origin.
		earth.setPosition(0.0f, -1.0f, 0.0f);
		root.addChild(earth);
		
		sky = new Skybox(2000, 2000, 2000);
		sky.setColor(new float[] { 0.0f, 0.75f, 1.0f});
		sky.setPosition(0.0f, 0.0f, 0.0f);
		root.addChild(sky);

		// Red text mesh placed 10 units above the origin at scale 20.
		Mdv3DFont test = new Mdv3DFont("AAA");
		test.setPosition(0f,10f,0f);
		test.setScale(20f, 20f, 20f);
		test.setColor(new float[] { 1.0f, 0.0f, 0.0f});
		root.addChild(test);

		center = new Odv();
		// The centre must be set before loading, because the callbacks translate every route by
		// it, and the root already exists to receive the meshes.
		center.setCoords(4471098.0, 827000.0);
		gisMGr.loadGISObjects(center, 500, 500, 8, this);
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	public void setShader(Shader shader, String vertexShaderCode, String fragmentShaderCode) {
		this.shader = shader;
		this.vertexShaderCode = vertexShaderCode;
		this.fragmentShaderCode = fragmentShaderCode;
	}

}
