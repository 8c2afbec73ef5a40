/*
 * Main screen built around a ViewPager. Its page count and titles come from the main_pages string
 * array. Positions 0 to 3 get fixed fragments, and every later position gets an EQ fragment.
 */
package renteto.jieli.com.jingbode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.jieli.ac692x_case.common.fragment.eq.EqFragment;

import renteto.jieli.com.jingbode.eq.MicFragment;
import renteto.jieli.com.jingbode.eq.VolFragment;
import renteto.jieli.com.jingbode.home.HomeFragment;
import renteto.jieli.com.jingbode.radio.RadioFragment;

/**
 * Home, volume, mic, FM and EQ pages over the bottom play bar.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // getCount follows this array's length. The array needs at least five titles for the EQ
        // page to appear, and any extra titles produce more EQ pages.
        final String[] titles = getResources().getStringArray(R.array.main_pages);
        ViewPager pager = findViewById(R.id.vp_main);
        // every page keeps its view, so VolFragment never gets the visible hint before its view exists
        pager.setOffscreenPageLimit(titles.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return HomeFragment.newInstance();
                    case 1:
                        return VolFragment.newInstance();
                    case 2:
                        return MicFragment.newInstance();
                    case 3:
                        return RadioFragment.newInstance();
                    default:
                        return EqFragment.newInstance(false);
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
    }
}
