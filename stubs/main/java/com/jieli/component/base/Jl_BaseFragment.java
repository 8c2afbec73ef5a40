// Stand-in for the maker's component library (com.jieli.component): its base fragment.
package com.jieli.component.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

public class Jl_BaseFragment extends Fragment {

    /** Puts f into containerId on this fragment's own FragmentManager; Back returns to what the container held. */
    public void changeFragment(int containerId, Fragment f, String tag) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction().replace(containerId, f, tag);
        if (fm.findFragmentById(containerId) != null) ft.addToBackStack(tag);
        ft.commit();
    }

    /** Support 28's Fragment lacks requireView(). */
    public View requireView() {
        View view = getView();
        if (view == null) throw new IllegalStateException("Fragment " + this + " has no view");
        return view;
    }
}
