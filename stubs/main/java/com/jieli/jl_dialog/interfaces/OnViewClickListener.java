// Stand-in for the maker's jl_dialog library (com.jieli.jl_dialog): its button listener.
package com.jieli.jl_dialog.interfaces;

import android.support.v4.app.DialogFragment;
import android.view.View;

public interface OnViewClickListener {
    void onClick(View v, DialogFragment fragment);
}
