/*
 * Bottom playback bar that shows the title, artist, elapsed and total time and a seek bar, and
 * sends its next, previous and play/pause clicks to whichever BottomOperator is current. While
 * attached to a window it listens to Bluetooth device events and play-control events. Function
 * code 4 swaps in the FM operator and layout, and any other code swaps in the music ones.
 * Play-state and mode changes go through modeHandler, which applies only the newest message of
 * each kind after 200 ms. Detaching drops pending messages and both listeners.
 */
package renteto.jieli.com.jingbode.widget.bottombar

import renteto.jieli.com.jingbode.MainActivity
import renteto.jieli.com.jingbode.R
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.jieli.ac692x_case.common.bluetooth.BluetoothClient
import com.jieli.ac692x_case.common.bluetooth.BluetoothEventCallbackImpl
import com.jieli.ac692x_case.common.bluetooth.bean.FmStatusInfo
import com.jieli.ac692x_case.common.playcontroller.PlayControlCallback
import com.jieli.ac692x_case.common.playcontroller.PlayControlImpl

/**
 * 底部的播放view
 */
class BottomPlayView
    @JvmOverloads
    constructor(context: Context,
                attrs: AttributeSet? = null,
                defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr) {

    // Receives the three button clicks. update() replaces it, so a click goes to the operator
    // chosen by the latest function code, and to music until the first call.
    private var bottomOperator: BottomOperator = MusicBottomOperator()

    private val bluetoothEventCallbackImpl = object : BluetoothEventCallbackImpl() {
        // A connection event of any status resets the bar to music, because update() treats every
        // code other than 4 that way.
        override fun onConnection(device: BluetoothDevice?, status: Int) {
            super.onConnection(device, status)
            update(0)
        }

        override fun onDeviceFunChange(funCode: Byte) {
            super.onDeviceFunChange(funCode)
            update(funCode)
        }

        // FM play state reaches the play/pause icon at once, unlike music play state, which waits
        // in modeHandler. A null status is ignored.
        override fun onFmStatusChange(fmStatusInfo: FmStatusInfo?) {
            super.onFmStatusChange(fmStatusInfo)
            fmStatusInfo?.let {
                findViewById<ImageView>(R.id.iv_bottom_paly_view_play_or_pause).run {
                    isSelected = it.isPlay
                }
            }
        }
    }

    // Bound to the looper of the thread that builds the view. Message 1 carries a play mode in
    // arg1, and message 2 carries a play flag in arg1 (1 means playing). Senders remove pending
    // messages of the same kind before posting a new one 200 ms later, so a burst of changes ends
    // in one view update with the last value.
    private var modeHandler: Handler? = Handler(Handler.Callback { msg ->
        msg?.let {
            if (it.what == 1) {
                val mode = it.arg1
                Log.e("sen", "onModeChange-->$mode")
                Thread.dumpStack()
                // Mode 3 shows the line-in title string and hides the artist, time row and skip
                // buttons. Previous is INVISIBLE rather than GONE, so it still keeps its space in
                // the layout.
                if (mode.toByte() == 3.toByte()) {
                    findViewById<TextView>(R.id.tv_bottom_paly_title).text = context.getString(R.string.btmate_bar_linein)
                    findViewById<TextView>(R.id.tv_bottom_paly_title).gravity = Gravity.CENTER_VERTICAL
                    findViewById<TextView>(R.id.tv_bottom_paly_artist).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.rl_bottom_play_time).visibility = View.GONE
                    findViewById<ImageView>(R.id.iv_bottom_paly_view_last).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.iv_bottom_paly_view_next).visibility = View.GONE
                } else {
                    // Other modes restore the music rows but not the title text, which stays as
                    // last set until onTitleChange sends a new title.
                    findViewById<TextView>(R.id.tv_bottom_paly_title).gravity = Gravity.BOTTOM
                    findViewById<TextView>(R.id.tv_bottom_paly_artist).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.rl_bottom_play_time).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.iv_bottom_paly_view_last).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.iv_bottom_paly_view_next).visibility = View.VISIBLE
                }
                findViewById<RelativeLayout>(R.id.rl_bottom_play_time).requestLayout()
            } else if (it.what == 2) {
                findViewById<ImageView>(R.id.iv_bottom_paly_view_play_or_pause).run {
                    isSelected = it.arg1 == 1
                }
            }
        }
        true
    })

    init {
        LayoutInflater.from(context).inflate(R.layout.item_bottom_play, this, true)
        findViewById<ImageView>(R.id.iv_bottom_paly_view_next).setOnClickListener {
            bottomOperator.next()
        }
        findViewById<ImageView>(R.id.iv_bottom_paly_view_last).setOnClickListener {
            bottomOperator.last()
        }
        findViewById<ImageView>(R.id.iv_bottom_paly_view_play_or_pause).setOnClickListener {
            bottomOperator.center()
        }

        findViewById<SeekBar>(R.id.seekbar_bottom_play_time).setOnSeekBarChangeListener(SeekListener())
    }

    // Sends one seekTo with the final progress when a drag ends, rather than one per step.
    // Progress uses onTimeChange's units, since that callback sets max to total.
    class SeekListener : SeekBar.OnSeekBarChangeListener {
        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            seekBar?.let { PlayControlImpl.getInstance().seekTo(it.progress) }
        }

        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { }

        override fun onStartTrackingTouch(seekBar: SeekBar?) { }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        BluetoothClient.getInstance().registerEventListener(bluetoothEventCallbackImpl)
        PlayControlImpl.getInstance().registerPlayControlListener(playControlCallback)
        // Listeners are registered before refresh() so any callbacks it leads to reach this view.
        // Without device info, the bar keeps the music operator and layout.
        BluetoothClient.getInstance().deviceInfo?.let {
            update(it.deviceFun)
            PlayControlImpl.getInstance().refresh()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Dropping the pending messages stops a delayed update from touching the views after
        // detach. A later attach registers both listeners again.
        modeHandler?.removeCallbacksAndMessages(null)
        BluetoothClient.getInstance().unregisterEventListener(bluetoothEventCallbackImpl)
        PlayControlImpl.getInstance().unregisterPlayControlListener(playControlCallback)
    }

    private val playControlCallback = object : PlayControlCallback() {
        override fun onPlayStateChange(isPlay: Boolean) {
            super.onPlayStateChange(isPlay)
            modeHandler?.removeMessages(2)
            modeHandler?.sendMessageDelayed(Message.obtain(modeHandler, 2, if(isPlay) 1 else 0, 0), 200)
            // Runs at once, not after the 200 ms delay, and only when playback starts inside a
            // MainActivity context.
            if (isPlay && context is MainActivity) PlayControlImpl.getInstance().onStart()
        }

        override fun onModeChange(mode: Int) {
            super.onModeChange(mode)
            modeHandler?.removeMessages(1)
            // The mode goes in both arg1 and arg2, but the handler reads only arg1.
            modeHandler?.sendMessageDelayed(Message.obtain(modeHandler, 1, mode, mode), 200)
        }

        override fun onTimeChange(current: Int, total: Int) {
            super.onTimeChange(current, total)
            findViewById<TextView>(R.id.tv_bottom_start_time).text = formatTime(current)
            findViewById<TextView>(R.id.tv_bottom_total_time).text = formatTime(total)
            // Max is set before progress so the new position is not clamped to the previous
            // track's length.
            findViewById<SeekBar>(R.id.seekbar_bottom_play_time).max = total
            findViewById<SeekBar>(R.id.seekbar_bottom_play_time).progress = current
        }

        override fun onTitleChange(title: String?) {
            super.onTitleChange(title)
            findViewById<TextView>(R.id.tv_bottom_paly_title).text = title
        }

        override fun onArtistChange(name: String?) {
            super.onArtistChange(name)
            findViewById<TextView>(R.id.tv_bottom_paly_artist).text = name
        }

        // Turns milliseconds into MM:SS, or HH:MM:SS once an hour is reached. For example, 3725000
        // gives sec 3725, hour 1, minutes (3725 % 3600) / 60 = 2 and seconds 5, so "01:02:05".
        // 45000 has no whole minute and gives "00:45".
        private fun formatTime(time : Int) : String{
            if (time <= 0) return "00:00" //防止数据源初始化，获取当前时间的值显示为负数
            val sec = time / 1000
            val builder = StringBuilder()
            val hour = sec / 3600
            if (hour > 0) builder.append(String.format("%02d", hour)).append(":")
            if (sec / 60 > 0) builder.append( String.format("%02d", (sec % 3600) / 60)).append(":")
            else builder.append("00:")
            return builder.append(String.format("%02d", sec % 60)).toString()
        }
    }

    // Function code 4 switches the bar to FM: channel controls, no time row, and music playback is
    // paused; a pending mode message is dropped so it cannot restore the music rows. Any other code
    // goes back to music controls and re-applies the current play mode through the debounced handler.
    fun update(funCode : Byte) {
        if (funCode == 4.toByte()) {
            modeHandler?.removeMessages(1)
            findViewById<TextView>(R.id.tv_bottom_paly_title).text = "Fm"
            findViewById<TextView>(R.id.tv_bottom_paly_artist).visibility = View.GONE
            findViewById<TextView>(R.id.tv_bottom_paly_title).gravity = Gravity.CENTER_VERTICAL
            findViewById<RelativeLayout>(R.id.rl_bottom_play_time).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_bottom_paly_view_last).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_bottom_paly_view_next).visibility = View.VISIBLE
            // From here on the buttons send FM channel commands to the device instead of driving
            // music playback.
            bottomOperator = FmBottomOperator()
            PlayControlImpl.getInstance().onPause()
        } else {
            bottomOperator = MusicBottomOperator()
            modeHandler?.removeMessages(1)
            // The mode read now is applied after 200 ms, so a mode change reported within that
            // window replaces it.
            val mode = PlayControlImpl.getInstance().mode
            modeHandler?.sendMessageDelayed(Message.obtain(modeHandler, 1, mode.toInt(), mode.toInt()), 200)
        }
        findViewById<RelativeLayout>(R.id.rl_bottom_play_time).requestLayout()
    }
}
