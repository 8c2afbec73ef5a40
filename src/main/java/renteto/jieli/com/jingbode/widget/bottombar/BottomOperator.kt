package renteto.jieli.com.jingbode.widget.bottombar

/**
 * 播放控制器协议
 */
interface BottomOperator {

    /**
     * 下一首
     */
    fun next()

    /**
     * 上一首
     */
    fun last()

    /**
     * 播放 / 暂停
     */
    fun center()
}
