/* Stand-in for JSR-184 (M3G), which no registry serves: the base of the triangle lists. */
package javax.microedition.m3g;

public abstract class IndexBuffer {
}
