/*
 * Stand-in for JSR-184 (M3G), which no registry serves. This is the renderer, which is not
 * rebuilt: it keeps the bound target and draws nothing.
 */
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;
    private Object target;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (target == null) {
            throw new NullPointerException("target");
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void clear(Background background) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
    }

    public void resetLights() {
    }

    /**
     * M3G keeps the camera and transform for later renders; this stub ignores both.
     */
    public void setCamera(Camera camera, Transform transform) {
    }

    /**
     * M3G would draw here; only the argument and bound-target checks remain.
     */
    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
        if (vertices == null || triangles == null || appearance == null) {
            throw new NullPointerException("render needs vertices, triangles and an appearance");
        }
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
    }
}
