import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

public class Renderer3D {

	private static Graphics3D graphics3d;

	private static Hashtable cache, objectCache;

	private static Background background;
	private static Group sceneRoot;
	private static int clearColor = 0xFF0000;

	private static float zoomDistance = 50f;
	public static Camera camera;
	private static Transform cameraTransform, inverseTransform;
	private static float[] matrixBuffer;
	private static float fieldOfView;
	public static float defaultFov = 45;
	private static float aspectRatio;

	private static int viewportTop;
	private static int viewportBottom;
	private static int viewportWidth;
	private static int viewportHeight;
	private static int viewportInnerHeight;

	private Renderer3D() {
	}

	public static final void init(final int top, final int bottom, final int w, final int h) {

		cache = new Hashtable();
		objectCache = new Hashtable();

		sceneRoot = new Group();

		graphics3d = Graphics3D.getInstance();

		background = new Background();
		// Only depth is cleared on begin, so colour already in the target stays under the 3D
		// layer.
		background.setColorClearEnable(false);
		background.setDepthClearEnable(true);

		setupViewport(top, bottom, w, h);
	}

	public static final Graphics3D getGraphics3D() {
		return graphics3d;
	}

	/**
	 * Must be paired with end, which releases the target and restores the full clip. The effect
	 * count restarts every frame.
	 */
	public static final void begin(final Object g) {
		setClipTop(g);

		graphics3d.bindTarget(g, true, 0);
		graphics3d.clear(background);
		graphics3d.resetLights();

		Effects.effectCount = 0;
	}
	

	public static final void end(final Object g) {
		graphics3d.releaseTarget();
		((Graphics) g).setClip(0, 0, viewportWidth, viewportHeight);
	}

	private static final void setupViewport(final int top, final int bottom, final int width, final int height) {
		viewportTop = top;
		viewportBottom = bottom;

		viewportWidth = width;
		viewportHeight = height;

		// The 3D area excludes the top and bottom bands; for example, 240 x 320 with bands of 20
		// and 40 gives 260 high and an aspect of 0.92.
		viewportInnerHeight = height - top - bottom;

		aspectRatio = (float) viewportWidth / viewportInnerHeight;

		// The camera must exist before setFieldOfView, which sets its perspective.
		camera = new Camera();
		setFieldOfView(defaultFov);

		cameraTransform = new Transform();
		inverseTransform = new Transform();
		matrixBuffer = new float[16];
	}

	
	public static final void setClipTop(Object g) {
		((Graphics)g).setClip(0, viewportTop, viewportWidth, viewportInnerHeight);
	}
	
		/**
		 * xyz holds M3G 4D vectors (x, y, z, w). The point is moved into camera space, projected,
		 * divided by its w and mapped to pixels with y flipped and offset by viewportTop. A
		 * resulting w of 0 divides by zero.
		 */
		public static final void project(final float[] xyz) {
			inverseTransform.set(cameraTransform);
			inverseTransform.invert();
			inverseTransform.transform(xyz);

			camera.getProjection(inverseTransform);
			inverseTransform.transform(xyz);

			xyz[0] = ((0.5f * viewportWidth * xyz[0]) / xyz[3] + (viewportWidth >> 1));
			xyz[1] = ((-0.5f * viewportInnerHeight * xyz[1]) / xyz[3] + (viewportInnerHeight >> 1) + viewportTop);
		}
	
	public static final void setFieldOfView(float fieldOfView) {
		Renderer3D.fieldOfView = fieldOfView;
		// Geometry nearer than 150 or farther than 15000 units is clipped.
		camera.setPerspective(Renderer3D.fieldOfView, aspectRatio, 150, 15000);
	}

	public static final Transform getCameraTransform() {
		return cameraTransform;
	}

	/**
	 * Builds the camera-to-world matrix: side, up and negated forward as its columns, with the eye
	 * as translation. An eye equal to the target, or up parallel to forward, makes a normalisation
	 * divide by zero.
	 */
	public static final void lookAt(float px, float py, float pz, float cx, float cy, float cz, float upx, float upy, float upz) {
		float i; // Temp variables
		float fz_x, fz_y, fz_z;// The three vectors (forward = new z,
		float fy_x, fy_y, fy_z;// up rotated = new y,
		float fx_x, fx_y, fx_z;// side = new x);

		fz_x = cx - px;
		fz_y = cy - py;              // Direction the camera is aiming at
		fz_z = cz - pz;

		i = 1.0f / (float) (Math.sqrt(fz_x * fz_x + fz_y * fz_y + fz_z * fz_z));
		fz_x *= i;
		fz_y *= i;              // Normalize the forward vector
		fz_z *= i;

		// as numbers get very small, we can get false directions
		if (fz_x < 0.0001f && fz_x > -0.0001f)
			fz_x = 0.0f;
		if (fz_y < 0.0001f && fz_y > -0.0001f)
			fz_y = 0.0f;
		if (fz_z < 0.0001f && fz_z > -0.0001f)
			fz_z = 0.0f;

		// Normalize the forward vector, again as we have adjusted values that
		// have been zeroed
		i = 1.0f / (float) (Math.sqrt(fz_x * fz_x + fz_y * fz_y + fz_z * fz_z));
		fz_x *= i;
		fz_y *= i;              // Normalize the forward vector
		fz_z *= i;

		// Cross product of forward and up gives sideways vector
		fx_x = fz_y * upz - fz_z * upy; // Build up the side vector
		fx_y = fz_z * upx - fz_x * upz;
		fx_z = fz_x * upy - fz_y * upx;

		i = 1.0f / (float) (Math.sqrt(fx_x * fx_x + fx_y * fx_y + fx_z * fx_z));

		fx_x *= i;
		fx_y *= i;// Normalize the side vector
		fx_z *= i;

		// A new upward vector
		fy_x = fx_y * fz_z - fx_z * fz_y; // crossProduct(side, forward) is
		fy_y = fx_z * fz_x - fx_x * fz_z; // the correct upvector

		fy_z = fx_x * fz_y - fx_y * fz_x;

		matrixBuffer[0] = fx_x;
		matrixBuffer[1] = fy_x;
		matrixBuffer[2] = -fz_x;
		matrixBuffer[3] = px;
		matrixBuffer[4] = fx_y;
		matrixBuffer[5] = fy_y;
		matrixBuffer[6] = -fz_y;
		matrixBuffer[7] = py;
		matrixBuffer[8] = fx_z;
		matrixBuffer[9] = fy_z;
		matrixBuffer[10] = -fz_z;
		matrixBuffer[11] = pz;
		matrixBuffer[12] = 0;
		matrixBuffer[13] = 0;
		matrixBuffer[14] = 0;
		matrixBuffer[15] = 1;

		cameraTransform.set(matrixBuffer);

		getGraphics3D().setCamera(camera, cameraTransform);
	}
}
