/*
 * Stand-in for JSR-184 (M3G), which no registry serves: the projection matrices follow the public
 * specification's formulas for setPerspective and setParallel.
 */
package javax.microedition.m3g;

/**
 * M3G's Camera is a Node with its own transform and place in a scene graph; this one extends
 * nothing and only holds the projection.
 */
public class Camera {
    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    private final Transform projection = new Transform();
    private int type = GENERIC;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0 || fovy >= 180 || aspectRatio <= 0 || near <= 0 || far <= 0 || near == far) {
            throw new IllegalArgumentException("bad perspective");
        }
        float h = (float) Math.tan(Math.toRadians(fovy) / 2);
        projection.set(new float[] {
            1 / (aspectRatio * h), 0, 0, 0,
            0, 1 / h, 0, 0,
            0, 0, -(near + far) / (far - near), -2 * near * far / (far - near),
            0, 0, -1, 0});
        type = PERSPECTIVE;
    }

    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0 || aspectRatio <= 0 || near == far) {
            throw new IllegalArgumentException("bad parallel projection");
        }
        projection.set(new float[] {
            2 / (aspectRatio * fovy), 0, 0, 0,
            0, 2 / fovy, 0, 0,
            0, 0, -2 / (far - near), -(near + far) / (far - near),
            0, 0, 0, 1});
        type = PARALLEL;
    }

    public void setGeneric(Transform transform) {
        projection.set(transform);
        type = GENERIC;
    }

    public int getProjection(Transform transform) {
        if (transform != null) {
            transform.set(projection);
        }
        return type;
    }
}
