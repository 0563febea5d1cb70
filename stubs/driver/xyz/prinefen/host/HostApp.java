// Host stand-in: the app's MyApp as the console driver starts it. The settings stay in a file between
// starts, as on a device: target/console-prefs.xml (-Dconsole.prefs=...; delete it for a new user).
package xyz.prinefen.host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import xyz.prinefen.webrtc.MyApp;

public class HostApp extends MyApp {
    private static final File saved = new File(System.getProperty("console.prefs", "target/console-prefs.xml"));

    private File prefs() {
        return new File(getDataDir(), "shared_prefs/" + getPackageName() + "_preferences.xml");
    }

    @Override
    public void onCreate() {
        try {
            if (saved.exists()) {
                prefs().getParentFile().mkdirs();
                Files.copy(saved.toPath(), prefs().toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            System.out.println("settings not read: " + e);
        }
        super.onCreate();
    }

    /** Writes the settings out for the next start. */
    void save() {
        sp.edit().commit();
        try {
            if (prefs().exists()) Files.copy(prefs().toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.out.println("settings not saved: " + e);
        }
    }
}
