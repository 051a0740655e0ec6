package com.talvalix.planarinfinity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts the app in its host, Robolectric, and keeps it running for start.seconds (default 60):
 * the main looper turns, the intrinsic server answers on 7999 and the website on 8000. The tablet's
 * network address is this machine's, 127.0.0.1. The robot stand-in is paired, configured as the
 * device when the app has none, and plugged into each channel the app opens to it. At the end the main screen is written to
 * target/main-screen.png. Run it with: mvn test -Dtest=AppLauncher -Dstart.seconds=60
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);

        RobotPairing robot = new RobotPairing();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        robot.configure(main, Device.HardwareType.PROFILEOGRAPH);
        // A missing or empty property means 60 seconds; a value that is not a whole number makes
        // parseLong throw, and the test fails.
        String seconds = System.getProperty("start.seconds", "");
        // For example, -Dstart.seconds=5 gives end = now + 5000 ms.
        long end = System.currentTimeMillis() + 1000L * (seconds.isEmpty() ? 60 : Long.parseLong(seconds));
        System.out.println("Planar Infinity started: http://127.0.0.1:8000/ and http://127.0.0.1:7999/pro_documentation.html");
        while (System.currentTimeMillis() < end) {
            robot.plugIn(main);
            // The main looper is paused under Robolectric, so idleFor runs its posted work. The
            // sleep makes each turn take at least 100 ms of real time, so the loop lasts the
            // requested seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        View screen = main.getWindow().getDecorView();
        // The decor view is measured and laid out at 1280x800 because it is drawn here rather than
        // on a display. At mdpi, 1 dp is 1 px, which matches the qualifiers.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1280, 800);
        Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen written to " + png.getAbsolutePath());
    }
}
