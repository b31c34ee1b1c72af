/*
 * Starts MicroEmulator once per JVM with its default device, in-memory record stores and no
 * window, and acts as the EmulatorContext that the device asks for its display, input method,
 * fonts and resources. Every test calls start, and the synchronized check on started makes each
 * call after the first return at once, so all tests share one device.
 */
package harness;

import java.io.InputStream;
import java.util.ArrayList;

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

/**
 * Sets up MicroEmulator's default device without a window, as its Headless launcher does, so that
 * fonts, images, RMS and displays work in tests.
 */
public final class Emulator implements EmulatorContext {
    private static boolean started;
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();

    /**
     * The default device, counting the calls that reach its vibrator.
     */
    public static class Device extends J2SEDevice {
        /**
         * Static and never reset, so tests compare against a count read before they act rather
         * than against zero.
         */
        public static int vibrations;

        /**
         * Counts the call, then hands it to the default device.
         */
        public boolean vibrate(int duration) {
            vibrations++;
            return super.vibrate(duration);
        }
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        ArrayList params = new ArrayList();
        // Keeps record stores in memory, so nothing is written to disk.
        params.add("--rms");
        params.add("memory");
        // Passing Device.class makes the emulator build the counting device in place of the plain
        // J2SE one.
        new Common(new Emulator()).initParams(params,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                Device.class);
        started = true;
    }

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public InputStream getResourceAsStream(String name) {
        // Class.getResourceAsStream resolves a name relative to the harness package unless it
        // starts with a slash.
        return Emulator.class.getResourceAsStream(name);
    }

    /**
     * Always declines platform requests.
     */
    public boolean platformRequest(String url) {
        return false;
    }
}
