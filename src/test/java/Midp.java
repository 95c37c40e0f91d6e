import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sets up MicroEmulator's device with no window, the way org.microemu.app.Headless does, so tests can use MIDP. */
final class Midp {
    /**
     * Shared by every test in the JVM. Only the first init builds it.
     */
    static Common emulator;

    /** Sets up the device once; with a MIDlet class name, also starts that MIDlet. */
    static synchronized Common init(String midlet) {
        // Later calls return the existing emulator and ignore their MIDlet name.
        if (emulator != null) {
            return emulator;
        }
        // A windowless context built from the no-UI display component and the J2SE device parts.
        // Resources load from the test class path.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return Midp.class.getResourceAsStream(name); }
            // Platform requests are refused here, and tests that count them wrap this context.
            public boolean platformRequest(String url) { return false; }
        };
        emulator = new Common(context);
        List<String> args = new ArrayList<String>();
        // Record stores live in memory, so saves last only as long as the JVM. The screen is 240
        // by 320.
        args.add("--rms");
        args.add("memory");
        args.add("--resizableDevice");
        args.add("240");
        args.add("320");
        if (midlet != null) {
            // The MIDlet's classes come from the test's own class loader, so the test sees its statics.
            args.add("--usesystemclassloader");
            args.add(midlet);
        }
        // The built-in default device description drives the J2SE device.
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Started with the emulator set up; without a MIDlet name only the device is ready.
        emulator.initMIDlet(true);
        return emulator;
    }
}
