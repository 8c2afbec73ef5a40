/*
 * Checks MainActivity right after setup, with no speaker connected. The pager opens on page 0 and
 * holds home, volume, mic, radio and EQ fragments in that order, with the bottom play bar visible
 * next to it. The USB and SD buttons each show the not-connected toast and start no activity.
 */
package renteto.jieli.com.jingbode;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.ac692x_case.common.fragment.eq.EqFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import renteto.jieli.com.jingbode.eq.MicFragment;
import renteto.jieli.com.jingbode.eq.VolFragment;
import renteto.jieli.com.jingbode.home.HomeFragment;
import renteto.jieli.com.jingbode.radio.RadioFragment;
import renteto.jieli.com.jingbode.widget.bottombar.BottomPlayView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnHomeWithFivePagesAndTheBottomBar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.vp_main);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(0, pager.getCurrentItem());
        Class<?>[] pages = {HomeFragment.class, VolFragment.class, MicFragment.class, RadioFragment.class, EqFragment.class};
        assertEquals(pages.length, adapter.getCount());
        for (int i = 0; i < pages.length; i++) {
            // instantiateItem gives the fragment the adapter uses for each position, so the order
            // of pages is checked as well as their types.
            assertTrue(pages[i].isInstance(adapter.instantiateItem(pager, i)));
        }
        ViewGroup root = (ViewGroup) pager.getParent();
        // This relies on the pager's parent holding BottomPlayView as its second child.
        assertTrue(root.getChildAt(1) instanceof BottomPlayView);
        assertEquals(View.VISIBLE, root.getChildAt(1).getVisibility());
    }

    @Test
    public void usbAndSdAskForTheSpeakerWhileNotConnected() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[]{R.id.ibtn_home_usb, R.id.ibtn_home_sd}) {
            // Toasts are reset before each button, so the check sees only this click's toast and
            // not the one from the previous button.
            ShadowToast.reset();
            activity.findViewById(id).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(activity.getString(R.string.bt_not_connect_device), ShadowToast.getTextOfLatestToast());
            // No activity was started, so a click while disconnected goes nowhere.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
