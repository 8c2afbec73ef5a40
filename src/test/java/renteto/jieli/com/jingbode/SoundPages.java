package renteto.jieli.com.jingbode;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.jieli.host.HostApp;
import com.jieli.host.SpeakerTests;
import com.jieli.host.StandInSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

// Base of the sound-page tests: the app started as Android starts it, the stand-in speaker on and connected.
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h640dp-xhdpi")
public abstract class SoundPages {
    protected final StandInSpeaker speaker = new StandInSpeaker();
    protected MainActivity activity;

    @Before
    public void startAndConnect() {
        // The speaker is powered on before the activity is built, so its advert is already in the
        // scanner's results when the connect runs.
        speaker.powerOn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SpeakerTests.connectFirstFound();
    }

    @After
    public void powerOff() {
        speaker.powerOff();
        // Runs the main looper so that work posted during power-off is handled before the test
        // ends.
        idle(500);
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that comes due in that span,
        // delayed posts included.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void page(int index) {
        ((ViewPager) activity.findViewById(R.id.vp_main)).setCurrentItem(index);
        idle(500);
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        idle(500);
    }

    /** The knob's value (RotatingView and FreqRotatingView keep it private). */
    static int knob(View knob) {
        // Reads the private field by name through reflection, so renaming that field in either
        // knob class breaks the tests that call this.
        return ReflectionHelpers.getField(knob, "temperature");
    }

    /** A finger turns the knob by degrees (clockwise raises it), 10 degrees per move. */
    static void turn(View knob, float degrees) {
        float c = Math.min(knob.getWidth(), knob.getHeight()) / 2f;
        long t = SystemClock.uptimeMillis();
        // n is the number of move events, each at most 10 degrees: 90 degrees gives 9 moves of 10,
        // and 270f/31 (about 8.7) gives a single move.
        int n = (int) Math.ceil(Math.abs(degrees) / 10);
        // The finger starts at 90 degrees, straight below the centre because screen y grows
        // downward. Larger angles therefore run clockwise on screen.
        knob.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, c, 90, t));
        // Move i sits at the fraction i/n of the full angle, so the last move lands exactly on 90
        // + degrees. Every event carries the same time t.
        for (int i = 1; i <= n; i++) knob.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, c, 90 + degrees * i / n, t));
        knob.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, c, 90 + degrees, t));
    }

    static MotionEvent touch(int action, float c, float deg, long t) {
        double a = Math.toRadians(deg);
        // Places the touch at angle deg on a circle of radius 0.7c around (c, c). For a 200-pixel
        // square knob, c is 100, so 90 degrees gives (100, 170).
        return MotionEvent.obtain(t, t, action, (float) (c + 0.7 * c * Math.cos(a)), (float) (c + 0.7 * c * Math.sin(a)), 0);
    }

    /** A finger drags the view from (x0, y0) to (x1, y1). */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Four moves at 100 ms steps, each a quarter of the way: a drag from x 0 to 100 passes 25,
        // 50, 75 and 100, and the up event follows at 500 ms.
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
