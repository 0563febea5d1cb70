// Host stand-in: runs the app under Robolectric and plays the page's JavaScript side on a console.
// Each JSON line typed is posted to window.han as the page would; each message the app sends to
// hanReceive is printed as one line. A few words stand for device actions (see README); the driver
// also plays the system (Device): it starts the services the app asks for, shows WebUiActivity when
// the app starts it, plays the screen capture consent, and prints services started/stopped,
// notifications and the overlay text as they change.
package xyz.prinefen.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import xyz.prinefen.webrtc.MyApp;
import xyz.prinefen.webrtc.WebUiActivity;

public class Console {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Run.class);
        r.getFailures().forEach(f -> System.out.println("crash: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(application = HostApp.class)
    public static class Run {
        private Page page;
        private Device device;
        private Page.Media media;
        // The UVC camera plugged in with `usb attach`; the system's permission dialog is `usb allow|refuse`.
        private UsbDevice uvc;
        private String overlay;

        @Test
        public void run() throws Exception {
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread in = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String l; (l = r.readLine()) != null; ) lines.add(l);
                } catch (Exception ignored) {
                }
                lines.add("quit");
            }, "console-in");
            in.setDaemon(true);
            in.start();
            Device.setUp();
            device = new Device();
            uvc = Device.uvcCamera();
            page = new Page();
            System.out.println("page: " + (page.served == null ? "not loaded"
                    : page.served.getStatusCode() == 0 ? "served " + page.served.getMimeType()
                    : page.served.getStatusCode() + " " + page.served.getReasonPhrase()));
            // Without the page, what the activity shows instead (the WebView-update screen).
            if (page.served == null) System.out.println("screen: " + texts(page.activity().getWindow().getDecorView()));
            System.out.println("ready: type JSON commands or a word (help)");
            while (true) {
                String line = lines.poll(100, TimeUnit.MILLISECONDS);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                print();
                if (line == null || line.isBlank()) continue;
                line = line.trim();
                if (line.equals("quit")) break;
                if (line.startsWith("{")) page.post(line);
                else try {
                    word(line.split("\\s+"));
                } catch (RuntimeException e) {
                    System.out.println("error: " + e);
                }
                print();
            }
            if (!page.activity().isDestroyed()) page.controller.pause().stop().destroy();
            print();
            ((HostApp) RuntimeEnvironment.getApplication()).save();
        }

        private void word(String[] w) throws Exception {
            String arg = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "back":
                    page.back(arg.equals("handled"));
                    if (page.activity().isFinishing()) page.controller.pause().stop().destroy();
                    System.out.println("activity: " + (page.activity().isDestroyed() ? "finished" : "shown"));
                    break;
                case "open":
                    // The launcher icon: a new page once the last one has finished.
                    if (page.activity().isDestroyed()) page = new Page();
                    System.out.println("activity: shown");
                    break;
                case "gum":
                    // The page's getUserMedia; "gum other" asks from another origin.
                    media = page.askMedia(arg.equals("other")
                            ? "https://other.example" : "https://appassets.androidplatform.net");
                    break;
                case "grant":
                case "deny":
                    Device.permit(arg.equals("mic") ? Device.MIC : Device.CAMERA, w[0].equals("grant"));
                    System.out.println("permission: " + (arg.equals("mic") ? "microphone " : "camera ") + (w[0].equals("grant") ? "granted" : "denied"));
                    break;
                case "usb":
                    usb(arg, w.length > 2 ? w[2] : "");
                    break;
                case "share":
                    page.controller.newIntent(new Intent().putExtra("webui.action", "share"));
                    Intent chooser = shadowOf(page.activity()).getNextStartedActivity();
                    Intent send = chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                    System.out.println(send == null ? "started: nothing" : "started: " + send.getAction()
                            + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_TEXT));
                    break;
                case "screen":
                    // The screen.share start intent (webui.action=screen.share).
                    page.controller.newIntent(new Intent().putExtra("webui.action", "screen.share"));
                    break;
                case "hide":
                    page.controller.pause().stop();
                    System.out.println("activity: hidden");
                    break;
                case "show":
                    page.controller.restart().resume();
                    System.out.println("activity: shown");
                    break;
                case "fix":
                    device.fix(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                    break;
                case "location":
                    device.location(arg.equals("on"));
                    break;
                case "consent":
                    // The system's screen capture dialog answers allow (the default) or refuse.
                    device.allow = !arg.equals("refuse");
                    System.out.println("consent: " + (device.allow ? "allow" : "refuse"));
                    break;
                case "overlay":
                    // The app's permission to draw over other apps.
                    ShadowSettings.setCanDrawOverlays(!arg.equals("off"));
                    System.out.println("overlay permission: " + (arg.equals("off") ? "off" : "on"));
                    break;
                case "notes":
                    device.notes().forEach((id, s) -> System.out.println("note " + id + ": " + s));
                    break;
                case "help":
                    System.out.println("words: back [handled], open, gum [other], grant|deny camera|mic, usb attach [noperm], "
                            + "usb allow|refuse, usb detach, share, screen, consent allow|refuse, overlay on|off, hide, show, "
                            + "fix <lat> <lon>, location on|off, notes, quit");
                    break;
                default:
                    System.out.println("unknown word: " + w[0]);
            }
        }

        private void usb(String what, String opt) throws Exception {
            switch (what) {
                case "attach": Device.attach(uvc, !opt.equals("noperm"), page); break;
                case "detach": Device.detach(uvc); break;
                case "allow": case "refuse": Device.answerUsb(uvc, what.equals("allow")); break;
                default: System.out.println("usb: attach [noperm], allow, refuse, detach"); return;
            }
            System.out.println("usb: " + what + " " + MyApp.toString(uvc));
        }

        private static String texts(View v) {
            if (v instanceof TextView) return "[" + ((TextView) v).getText() + "]";
            StringBuilder b = new StringBuilder();
            if (v instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
            return b.toString();
        }

        private void print() {
            page.answerPermissions();
            if (media != null && media.answered()) {
                System.out.println("getUserMedia: " + media);
                media = null;
            }
            device.services().forEach(System.out::println);
            // The app starts WebUiActivity (remote start): a new page, or the open one gets the intent.
            for (Intent i; (i = device.nextActivity()) != null; ) {
                String c = device.capture(i);
                if (c != null) {
                    System.out.println(c);
                    continue;
                }
                if (i.getComponent() == null || !i.getComponent().getClassName().equals(WebUiActivity.class.getName())) {
                    System.out.println("activity: started " + i);
                    continue;
                }
                if (page.activity().isDestroyed()) page = new Page(i);
                else page.controller.newIntent(i);
                System.out.println("activity: shown" + (shadowOf(page.activity()).getShowWhenLocked() ? " over the lock screen" : ""));
            }
            page.received().forEach(System.out::println);
            device.changedNotes().forEach(System.out::println);
            String o = device.overlay();
            if (!Objects.equals(o, overlay)) System.out.println("overlay: " + ((overlay = o) == null ? "gone" : o));
        }
    }
}
