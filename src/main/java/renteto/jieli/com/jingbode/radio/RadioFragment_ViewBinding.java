/*
 * Binds the radio fragment to its layout. The constructor looks up each required view by id,
 * stores six of them in the fragment's fields, and attaches click listeners that call the
 * fragment's handler methods. It keeps its own references to the eight clickable views so that
 * unbind can detach their listeners later. unbind nulls the fragment fields and these references,
 * and a second call fails. The fragment keeps the instance returned by ButterKnife.bind as its
 * Unbinder and calls unbind from onDestroyView.
 */
package renteto.jieli.com.jingbode.radio;

import renteto.jieli.com.jingbode.R;
import renteto.jieli.com.jingbode.widget.RotatingView;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class RadioFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which then serves as the marker that the bindings are gone.
   */
  private RadioFragment target;

  /**
   * Each clickable view is kept only so unbind can clear its listener.
   */
  private View ibtnRadioPlayOrPauseView;

  private View ibtnDownFreqView;

  private View ibtnLastChannelView;

  private View ibtnNextChannelView;

  private View ibtnAddFreqView;

  private View btnRadioScanForwardView;

  private View ibtnRadioScanView;

  private View btnRadioScanBackView;

  @UiThread
  public RadioFragment_ViewBinding(final RadioFragment target, View source) {
    this.target = target;

    View view;
    // A missing view or a view of the wrong type throws at bind time; the quoted text names the
    // field in that error.
    target.tvCurFreq = Utils.findRequiredViewAsType(source, R.id.tv_cur_freq, "field 'tvCurFreq'", TextView.class);
    target.rcRadioChannle = Utils.findRequiredViewAsType(source, R.id.rc_radio_channle, "field 'rcRadioChannle'", RecyclerView.class);
    target.freqView = Utils.findRequiredViewAsType(source, R.id.freq_view, "field 'freqView'", JL_ScrollRadioView.class);
    // The play/pause button is both a field and a click target, so it is found once, cast to
    // ImageButton and given a listener.
    view = Utils.findRequiredView(source, R.id.ibtn_radio_play_or_pause, "field 'ibtnRadioPlayOrPause' and method 'onIbtnRadioPlayOrPauseClicked'");
    target.ibtnRadioPlayOrPause = Utils.castView(view, R.id.ibtn_radio_play_or_pause, "field 'ibtnRadioPlayOrPause'", ImageButton.class);
    ibtnRadioPlayOrPauseView = view;
    // The debouncing listener ignores a click that comes too soon after another, so a quick double
    // tap sends one command.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIbtnRadioPlayOrPauseClicked();
      }
    });
    target.rotationFmFreq = Utils.findRequiredViewAsType(source, R.id.rotation_fm_freq, "field 'rotationFmFreq'", FreqRotatingView.class);
    target.rotationFmVol = Utils.findRequiredViewAsType(source, R.id.rotation_fm_vol, "field 'rotationFmVol'", RotatingView.class);
    // Views bound only for a click method get no fragment field; only this binding keeps them.
    view = Utils.findRequiredView(source, R.id.ibtn_down_freq, "method 'onIbtnDownFreqClicked'");
    ibtnDownFreqView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIbtnDownFreqClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibtn_last_channle, "method 'onIbtnLastChannleClicked'");
    ibtnLastChannelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIbtnLastChannleClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibtn_next_channle, "method 'onIbtnNextChannleClicked'");
    ibtnNextChannelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIbtnNextChannleClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibtn_add_freq, "method 'onIbtnAddFreqClicked'");
    ibtnAddFreqView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIbtnAddFreqClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_radio_scan_forward, "method 'onBtnRadioScanForwardClicked'");
    btnRadioScanForwardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnRadioScanForwardClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ibtn_radio_scan, "method 'onIbtnRadioScanClicked'");
    ibtnRadioScanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onIbtnRadioScanClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_radio_scan_back, "method 'onBtnRadioScanBackClicked'");
    btnRadioScanBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnRadioScanBackClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RadioFragment target = this.target;
    // Calling unbind twice throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fragment fields are nulled so the fragment stops holding views after its view is
    // destroyed.
    target.tvCurFreq = null;
    target.rcRadioChannle = null;
    target.freqView = null;
    target.ibtnRadioPlayOrPause = null;
    target.rotationFmFreq = null;
    target.rotationFmVol = null;

    // Clearing each listener breaks the link from the view back to this binding and the fragment.
    ibtnRadioPlayOrPauseView.setOnClickListener(null);
    ibtnRadioPlayOrPauseView = null;
    ibtnDownFreqView.setOnClickListener(null);
    ibtnDownFreqView = null;
    ibtnLastChannelView.setOnClickListener(null);
    ibtnLastChannelView = null;
    ibtnNextChannelView.setOnClickListener(null);
    ibtnNextChannelView = null;
    ibtnAddFreqView.setOnClickListener(null);
    ibtnAddFreqView = null;
    btnRadioScanForwardView.setOnClickListener(null);
    btnRadioScanForwardView = null;
    ibtnRadioScanView.setOnClickListener(null);
    ibtnRadioScanView = null;
    btnRadioScanBackView.setOnClickListener(null);
    btnRadioScanBackView = null;
  }
}
