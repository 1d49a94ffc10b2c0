import java.io.InputStream;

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
import org.microemu.util.MemoryRecordStoreManager;

/** Test helper: sets up MicroEmulator once per JVM so Image, Font, Graphics and RecordStore work. */
public final class Support {
    private static boolean ready;
    private static WallScreen screens;
    static DCWall3D host;

    private Support() {
    }

    public static synchronized void init() {
        if (ready) {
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
        Common common = new Common(ctx);
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        try {
            common.setDevice(DeviceImpl.create(ctx, Support.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        ready = true;
    }

    /** Once per JVM: the program's screens, with the renderer loaded as the loading screen 25 loads it. */
    public static synchronized WallScreen screens() {
        if (screens == null) {
            init();
            Engine.initialize();
            host = new DCWall3D(null);
            screens = host.screen;
            for (int phase = 0; phase <= 10; phase++) {
                screens.onScreenTransition(25, phase);
            }
        }
        return screens;
    }
}
