/*
 * Stand-in for JSR-184 (M3G), which no registry serves: a 4x4 float matrix, row-major in
 * get/set, post-multiplied by the post* methods, as the specification describes.
 */
package javax.microedition.m3g;

public class Transform {
    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1 : 0;
        }
    }

    public void set(Transform other) {
        System.arraycopy(other.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        // An array shorter than 16 floats fails in System.arraycopy with
        // IndexOutOfBoundsException, whereas M3G's set(float[]) throws IllegalArgumentException;
        // get(float[]) below behaves the same way.
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void invert() {
        float[] inv = new float[16];
        float[] a = new float[32];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                a[r * 8 + c] = m[r * 4 + c];
                a[r * 8 + 4 + c] = r == c ? 1 : 0;
            }
        }
        // Gauss-Jordan elimination with partial pivoting
        for (int c = 0; c < 4; c++) {
            int pivot = c;
            for (int r = c + 1; r < 4; r++) {
                if (Math.abs(a[r * 8 + c]) > Math.abs(a[pivot * 8 + c])) {
                    pivot = r;
                }
            }
            if (Math.abs(a[pivot * 8 + c]) < 1e-12f) {
                throw new ArithmeticException("singular matrix");
            }
            for (int k = 0; k < 8; k++) {
                float t = a[c * 8 + k];
                a[c * 8 + k] = a[pivot * 8 + k];
                a[pivot * 8 + k] = t;
            }
            float d = a[c * 8 + c];
            for (int k = 0; k < 8; k++) {
                a[c * 8 + k] /= d;
            }
            for (int r = 0; r < 4; r++) {
                if (r != c) {
                    float f = a[r * 8 + c];
                    for (int k = 0; k < 8; k++) {
                        a[r * 8 + k] -= f * a[c * 8 + k];
                    }
                }
            }
        }
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                inv[r * 4 + c] = a[r * 8 + 4 + c];
            }
        }
        set(inv);
    }

    /** Transforms (x, y, z, w) vectors in place, four floats each. */
    public void transform(float[] vectors) {
        // A trailing group of fewer than four floats is skipped here, while M3G's transform
        // rejects an array whose length is not a multiple of four with IllegalArgumentException.
        for (int i = 0; i + 3 < vectors.length; i += 4) {
            float x = vectors[i], y = vectors[i + 1], z = vectors[i + 2], w = vectors[i + 3];
            for (int r = 0; r < 4; r++) {
                vectors[i + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
            }
        }
    }

    private void postMultiply(float[] b) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                float s = 0;
                for (int k = 0; k < 4; k++) {
                    s += m[i * 4 + k] * b[k * 4 + j];
                }
                r[i * 4 + j] = s;
            }
        }
        set(r);
    }

    public void postTranslate(float tx, float ty, float tz) {
        postMultiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    public void postScale(float sx, float sy, float sz) {
        postMultiply(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
    }

    /** Rotates by angle degrees about the axis (ax, ay, az); a zero angle leaves it unchanged. */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0) {
            return;
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1 - c;
        float x = ax / len, y = ay / len, z = az / len;
        postMultiply(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
            0, 0, 0, 1});
    }

    /** Rotates by the quaternion (qx, qy, qz, qw), normalised first. */
    public void postRotateQuat(float qx, float qy, float qz, float qw) {
        float len = (float) Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        if (len == 0) {
            throw new IllegalArgumentException("zero quaternion");
        }
        float x = qx / len, y = qy / len, z = qz / len, w = qw / len;
        postMultiply(new float[] {
            1 - 2 * (y * y + z * z), 2 * (x * y - w * z), 2 * (x * z + w * y), 0,
            2 * (x * y + w * z), 1 - 2 * (x * x + z * z), 2 * (y * z - w * x), 0,
            2 * (x * z - w * y), 2 * (y * z + w * x), 1 - 2 * (x * x + y * y), 0,
            0, 0, 0, 1});
    }
}
