package com.zenratra.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.magazine.download.service.MagazineDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the host, Android itself, when the app is started by hand (README's start command,
 * `mvn -q test -Pstart`): it starts the stand-in server (unless -Dstart.offline=true), launches the
 * launcher activity CoverManagerStartup (with the deep link of -Dstart.deeplink, if any), runs the
 * main looper and the services that the app starts, follows the activities it starts, and saves a
 * screenshot of each screen into target/start/, printing one line per step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final File DIR = new File("target/start");
    private static final int MAX_STEPS = 5;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Map<String, Service> mServices = new HashMap<>();
    private int mStartId;

    @Test
    public void start() throws Exception {
        boolean offline = Boolean.getBoolean("start.offline");
        String deeplink = System.getProperty("start.deeplink", "");
        DIR.mkdirs();
        for (File old : DIR.listFiles()) {
            old.delete();
        }
        StandInServer server = offline ? null : StandInServer.start();
        System.out.println("start: " + (offline ? "offline" : "online, stand-in server on port 443")
                + (deeplink.isEmpty() ? "" : ", deep link " + deeplink));
        try {
            // a device has its storage mounted, and binding creates the service bound
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Unlike Android, which creates a bound service only when a client binds (with
            // BIND_AUTO_CREATE) and hands onBind the Intent used to bind, this creates
            // MagazineDownloadService before anything binds and calls onBind with null.
            MagazineDownloadService download = Robolectric.buildService(MagazineDownloadService.class).create().get();
            mServices.put(MagazineDownloadService.class.getName(), download);
            shadowOf(mApp).setComponentNameAndServiceForBindService(
                    new ComponentName(mApp, MagazineDownloadService.class), download.onBind(null));

            Intent intent = deeplink.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
            Class<? extends Activity> activityClass = CoverManagerStartup.class;
            List<Activity> activities = new ArrayList<>();
            // Android follows every activity the app starts. Here at most MAX_STEPS (5) are
            // launched. An earlier activity is also never paused or stopped when the next one is
            // built, as Android would do for a full-screen activity.
            for (int step = 1; step <= MAX_STEPS && activityClass != null; step++) {
                Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
                activities.add(activity);
                settle();
                report(step, activity);
                intent = shadowOf(mApp).getNextStartedActivity();
                activityClass = intent == null || intent.getComponent() == null ? null
                        : Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            }
            String end = intent == null ? "the app starts nothing more"
                    : activityClass == null ? "the app leaves for " + intent : "stopped after " + MAX_STEPS + " steps";
            for (Activity activity : activities) {
                end += activity.isFinishing() ? "; " + activity.getClass().getSimpleName() + " has closed" : "";
            }
            System.out.println("start: " + end);
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    /** Runs the main looper and the started services until the app starts an activity, shows a dialog or the time is up. */
    private void settle() throws Exception {
        // Android keeps running the looper and the services with no end. Here each step stops
        // after start.seconds (5 by default), or earlier at the first started activity or shown
        // dialog.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 5) * 1000;
        while (System.currentTimeMillis() < end && shadowOf(mApp).peekNextStartedActivity() == null
                && shownDialog() == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service;
            while ((service = shadowOf(mApp).getNextStartedService()) != null) {
                String name = service.getComponent().getClassName();
                if (!mServices.containsKey(name)) {
                    Class<? extends Service> serviceClass = Class.forName(name).asSubclass(Service.class);
                    mServices.put(name, Robolectric.buildService(serviceClass, service).create().get());
                }
                mServices.get(name).onStartCommand(service, 0, ++mStartId);
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Prints the step's line and saves its screenshots. */
    private void report(int step, Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        StringBuilder line = new StringBuilder("start: step " + step + ": " + name);
        View webView = activity.findViewById(R.id.web_view);
        if (webView instanceof WebView && webView.isShown()) {
            line.append(", web page ").append(shadowOf((WebView) webView).getLastLoadedUrl());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            line.append(", toast \"").append(ShadowToast.getTextOfLatestToast()).append('"');
            ShadowToast.reset();
        }
        line.append(", screen ").append(shoot(activity.getWindow().getDecorView(), step + "-" + name + ".png"));
        AlertDialog dialog = shownDialog();
        if (dialog != null) {
            line.append(", dialog \"").append(shadowOf(dialog).getTitle()).append(": ")
                    .append(String.valueOf(shadowOf(dialog).getMessage()).replace("\n", " "))
                    .append("\" ").append(shoot(dialog.getWindow().getDecorView(), step + "-" + name + "-dialog.png"));
        }
        System.out.println(line);
    }

    /** Draws the view into a PNG file in target/start/ and gives back its path. */
    private static String shoot(View view, String fileName) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(DIR, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
