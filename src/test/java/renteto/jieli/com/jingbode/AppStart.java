package renteto.jieli.com.jingbode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

// Starts the app as Android does (README: mvn test -Dtest=AppStart); not part of the normal test run.
// Prints the texts on screen and writes the window to target/appstart.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // the stand-in speaker, powered on in range of the phone
        new com.jieli.host.StandInSpeaker().powerOn();
        // the phone's own songs, for Home -> local music
        com.jieli.host.HostMediaStore.install();
        // Durations are in ms, as in the player tests: 200000 is 3 min 20 s.
        com.jieli.host.HostMediaStore.addSong(RuntimeEnvironment.getApplication(), "Alpha", "Ann", 200000);
        com.jieli.host.HostMediaStore.addSong(RuntimeEnvironment.getApplication(), "Beta", "Bob", 150000);

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Five seconds of looper time for the scan, the connection and the first screens to
        // settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        View decor = activity.getWindow().getDecorView();
        print(decor);
        // The qualifiers give a 360x640 dp screen at xhdpi, 2 px per dp, so about 720x1280 px.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Only in NATIVE graphics mode does draw put real pixels into the bitmap.
        decor.draw(new Canvas(bmp));
        // The path is relative to the working directory, and the target directory must already
        // exist there.
        try (FileOutputStream out = new FileOutputStream("target/appstart.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/appstart.png");
    }

    // Texts of the views that are shown and at least partly on screen.
    private static void print(View v) {
        // A hidden or off-screen view cuts off its whole subtree.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
