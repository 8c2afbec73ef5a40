// Stand-in for the maker's jl_dialog library (com.jieli.jl_dialog): its builder-made dialog.
package com.jieli.jl_dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jieli.jl_dialog.interfaces.OnViewClickListener;

/** Title, content, an optional progress bar and an optional left button; the view is built in code. */
public class Jl_Dialog extends DialogFragment {
    private float width;
    private boolean cancel = true;
    private boolean showProgressBar;
    private String title, content, left;
    private OnViewClickListener leftClickListener;
    private boolean isShow;

    public static Builder builder() {
        return new Builder();
    }

    public boolean isShow() {
        return isShow;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        isShow = true;
        super.show(manager, tag);
    }

    // device events may close it while the activity is stopped
    @Override
    public void dismiss() {
        isShow = false;
        super.dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        isShow = false;
        super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        if (title != null) {
            TextView tvTitle = new TextView(inflater.getContext());
            tvTitle.setText(title);
            tvTitle.setTextSize(18);
            root.addView(tvTitle);
        }
        if (content != null) {
            TextView tvContent = new TextView(inflater.getContext());
            tvContent.setText(content);
            tvContent.setPadding(0, pad, 0, pad);
            root.addView(tvContent);
        }
        if (showProgressBar) root.addView(new ProgressBar(inflater.getContext()));
        if (left != null) {
            Button btnLeft = new Button(inflater.getContext());
            btnLeft.setText(left);
            btnLeft.setOnClickListener(v -> {
                if (leftClickListener != null) leftClickListener.onClick(v, this);
                else dismiss();
            });
            root.addView(btnLeft);
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null || getDialog().getWindow() == null) return;
        getDialog().setCanceledOnTouchOutside(cancel);
        if (width > 0) {
            int w = (int) (getResources().getDisplayMetrics().widthPixels * width);
            getDialog().getWindow().setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static class Builder {
        private final Jl_Dialog dialog = new Jl_Dialog();

        public Builder width(float fraction) {
            dialog.width = fraction;
            return this;
        }

        public Builder cancel(boolean cancel) {
            dialog.cancel = cancel;
            return this;
        }

        public Builder showProgressBar(boolean show) {
            dialog.showProgressBar = show;
            return this;
        }

        public Builder title(String title) {
            dialog.title = title;
            return this;
        }

        public Builder content(String content) {
            dialog.content = content;
            return this;
        }

        public Builder left(String text) {
            dialog.left = text;
            return this;
        }

        public Builder leftClickListener(OnViewClickListener listener) {
            dialog.leftClickListener = listener;
            return this;
        }

        public Jl_Dialog build() {
            dialog.setCancelable(dialog.cancel);
            dialog.setStyle(STYLE_NO_TITLE, 0);
            return dialog;
        }
    }
}
