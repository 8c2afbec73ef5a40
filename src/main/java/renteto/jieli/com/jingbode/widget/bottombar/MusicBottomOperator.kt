/*
 * Music counterpart of the bar's button operator, passing next, previous and play/pause to the
 * PlayControlImpl instance from getInstance().
 */
package renteto.jieli.com.jingbode.widget.bottombar

import com.jieli.ac692x_case.common.playcontroller.PlayControlImpl

/**
 * 音乐场景的播放控制器
 */
class MusicBottomOperator : BottomOperator {
    override fun next() {
        PlayControlImpl.getInstance().playNext()
    }

    override fun last() {
        PlayControlImpl.getInstance().playPre()
    }

    override fun center() {
        PlayControlImpl.getInstance().playOrPause()
    }
}
