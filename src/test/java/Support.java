import java.io.InputStream;
import java.lang.reflect.Field;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: sets up MicroEmulator once per JVM as its launcher does for the README start (app
 * properties from app.jad as with --propertiesjad, memory records), then what WallApplet's start
 * and first frame do: the MIDlet, its canvas and Engine.initialize.
 */
public final class Support {
    /** The app properties the MIDlet reads. */
    static final JadProperties jad = new JadProperties();
    static WallApplet applet;
    private static WallScreen screens;
    static DCWall3D host;

    private Support() {
    }

    public static synchronized void init() {
        if (applet != null) {
            return;
        }
        EmulatorContext ctx = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return Support.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(ctx) {
            {
                jad = Support.jad;
            }
        };
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        try {
            jad.read(Support.class.getResourceAsStream("/app.jad"));
            common.setDevice(DeviceImpl.create(ctx, Support.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        applet = new WallApplet();
        Engine.setVisible(true);
        Engine.initialize();
    }

    /** Once per JVM: the program's screens, with the renderer loaded as the loading screen 25 loads it. */
    public static synchronized WallScreen screens() {
        if (screens == null) {
            init();
            host = new DCWall3D(applet);
            screens = host.screen;
            for (int phase = 0; phase <= 10; phase++) {
                screens.onScreenTransition(25, phase);
            }
        }
        return screens;
    }

    /** A private field of the program's, for what a test can't reach through a call. */
    static Field field(Class owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
