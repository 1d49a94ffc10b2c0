/* Stand-in for JSR-184 (M3G), which no registry serves: a scene graph node with no members called. */
package javax.microedition.m3g;

public class Group {
}
