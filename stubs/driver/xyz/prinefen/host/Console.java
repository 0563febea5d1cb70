// Host stand-in: runs the app under Robolectric and plays the page's JavaScript side on a console.
// Each JSON line typed is posted to window.han as the page would; each message the app sends to
// hanReceive is printed as one line. A few words stand for device actions (see README).
package xyz.prinefen.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import xyz.prinefen.webrtc.MyApp;

public class Console {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Run.class);
        r.getFailures().forEach(f -> System.out.println("crash: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        private Page page;
        private Page.Media media;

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
            page = new Page();
            System.out.println("page: " + (page.served == null ? "not loaded"
                    : page.served.getStatusCode() == 0 ? "served " + page.served.getMimeType()
                    : page.served.getStatusCode() + " " + page.served.getReasonPhrase()));
            System.out.println("ready: type JSON commands or a word (help)");
            while (true) {
                String line = lines.poll(100, TimeUnit.MILLISECONDS);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                page.answerPermissions();
                if (media != null && media.answered()) {
                    System.out.println("getUserMedia: " + media);
                    media = null;
                }
                print();
                if (line == null || line.isBlank()) continue;
                line = line.trim();
                if (line.equals("quit")) break;
                if (line.startsWith("{")) page.post(line);
                else word(line.split("\\s+"));
                print();
            }
            page.controller.pause().stop().destroy();
            print();
        }

        private void word(String[] w) throws Exception {
            String arg = w.length > 1 ? w[1] : "";
            switch (w[0]) {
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
                case "hide":
                    page.controller.pause().stop();
                    System.out.println("activity: hidden");
                    services();
                    break;
                case "show":
                    page.controller.restart().resume();
                    System.out.println("activity: shown");
                    break;
                case "back":
                    page.back(w.length > 1 && w[1].equals("handled"));
                    System.out.println("activity: " + (page.activity().isFinishing() ? "finishing" : "shown"));
                    break;
                case "gum":
                    // The page's getUserMedia; "gum other" asks from another origin.
                    media = page.askMedia(w.length > 1 && w[1].equals("other")
                            ? "https://other.example" : "https://appassets.androidplatform.net");
                    break;
                case "help":
                    System.out.println("words: back [handled], gum [other], grant|deny camera|mic, usb attach [noperm], usb allow|refuse, "
                            + "usb detach, share, hide, show, quit");
                    break;
                default:
                    System.out.println("unknown word: " + w[0]);
            }
        }

        // The UVC camera plugged in with `usb attach`; the system's permission dialog is `usb allow|refuse`.
        private final UsbDevice uvc = Device.uvcCamera();

        private void usb(String what, String opt) throws Exception {
            switch (what) {
                case "attach": Device.attach(uvc, !opt.equals("noperm"), page); break;
                case "detach": Device.detach(uvc); break;
                case "allow": case "refuse": Device.answerUsb(uvc, what.equals("allow")); break;
                default: System.out.println("usb: attach [noperm], allow, refuse, detach"); return;
            }
            System.out.println("usb: " + what + " " + MyApp.toString(uvc));
        }

        private void services() {
            for (Intent i; (i = shadowOf(Device.app()).getNextStartedService()) != null; )
                System.out.println("service started: " + i.getComponent().getShortClassName());
        }

        private void print() {
            page.received().forEach(System.out::println);
        }
    }
}
