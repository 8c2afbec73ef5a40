/*
 * Binds Music items to rows and marks as playing the row whose id equals selectMusicId, but only
 * while the PlayControlImpl mode is 0. It also handles the love icon, which flips the item's
 * collect flag and reports the new state to an optional OnLoveSelectListener. While binding the
 * playing row it keeps that row's time view in tvTime, and its own PlayControlCallback writes the
 * remaining time there on each time change. A play-state change rebinds every row, so the play
 * animation starts or stops. The constructor registers this callback with PlayControlImpl, and
 * release() must be called to remove it.
 */
package com.jieli.ac692x_case.common.music.local;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.ac692x_case.common.R;
import com.jieli.ac692x_case.common.playcontroller.PlayControlCallback;
import com.jieli.ac692x_case.common.playcontroller.PlayControlImpl;
import com.jieli.ac692x_case.common.utils.JL_MediaPlayerServiceManager;
import com.jieli.audio.media_player.Music;

import java.util.List;

public class MusicAdapter extends BaseQuickAdapter<Music, BaseViewHolder> {
    /**
     * -1 marks no selection; convert compares it against each item's id.
     */
    private long selectMusicId = -1;
    /**
     * Holds the time view of the last row bound as playing; it stays set after that row is no
     * longer playing or its view is reused.
     */
    private TextView tvTime;
    private PlayControlCallback playControlCallback = new PlayControlCallback() {
        @Override
        public void onTimeChange(int currentPosition, int duration) {
            super.onTimeChange(currentPosition, duration);
            // In mode 0 this shows the time left, duration minus position; in any other mode the
            // view is hidden instead.
            if (tvTime != null && PlayControlImpl.getInstance().getMode() == 0) {
                tvTime.setText(formatTime(duration - currentPosition));
            } else if (tvTime != null) {
                tvTime.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPlayStateChange(boolean isPlay) {
            super.onPlayStateChange(isPlay);
            if (tvTime != null) {
                // A full rebind lets convert start or stop the play animation of the selected row.
                notifyDataSetChanged();
            }
        }
    };

    public long getSelectMusicId() {
        return selectMusicId;
    }

    private OnLoveSelectListener onLoveSelectListener;

    public MusicAdapter(Context mContext, List<Music> data) {
        super(R.layout.item_default_music, data);
        this.mContext = mContext;
        setNewData(data);
        // Each adapter instance adds its own listener, which stays until release() is called.
        PlayControlImpl.getInstance().registerPlayControlListener(playControlCallback);
    }

    public void setOnLoveSelectListener(OnLoveSelectListener onLoveSelectListener) {
        this.onLoveSelectListener = onLoveSelectListener;
    }

    public void setSelectedMusic(Music music) {
        selectMusicId = music.getId();
        notifyDataSetChanged();
    }

    public void setSelectedMusic(long musicId) {
        this.selectMusicId = musicId;
        notifyDataSetChanged();
    }

    public void release() {
        PlayControlImpl.getInstance().unregisterPlayControlListener(playControlCallback);
    }

    @Override
    protected void convert(BaseViewHolder helper, Music item) {
        if (helper == null || item == null) {
            return;
        }
        // The layout position serves both as the love icon's tag and as the shown track number,
        // position + 1.
        final int position = helper.getLayoutPosition();
        ImageView ivLove = helper.getView(R.id.music_state_iv);
        ImageView ivPlayStatus = helper.getView(R.id.iv_play_status);
        TextView tvMusicName = helper.getView(R.id.tv_music_name);
        TextView tvMusicArtist = helper.getView(R.id.tv_music_artist);
        TextView tvMusicNum = helper.getView(R.id.tv_music_num);
        TextView tvMusicTime = helper.getView(R.id.tv_music_time);
        boolean isPlaying;
        isPlaying = item.getId() == selectMusicId && PlayControlImpl.getInstance().getMode() == 0;
        tvMusicNum.setVisibility(isPlaying ? View.INVISIBLE : View.VISIBLE);
        ivPlayStatus.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        tvMusicTime.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        // The animation runs only for the playing row and only while the controller reports
        // playback.
        updateMusicIcPlayStatus(ivPlayStatus, isPlaying && PlayControlImpl.getInstance().isPlay());
        if (isPlaying) {
            tvTime = tvMusicTime;
            // The initial remaining time comes straight from the player, so the row is correct
            // before the next onTimeChange.
            tvMusicTime.setText(formatTime(JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().getDuration() - JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().getCurrentPosition()));
        }
        // The click handler reads the position back from the tag when clicked, so the item is
        // looked up at click time rather than bind time.
        ivLove.setTag(position);
        ivLove.setSelected(item.isCollect());
        tvMusicName.setSelected(isPlaying);
        ivLove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (int) v.getTag();
                Music music = getItem(index);
                if (music == null) return;
                // The flag is changed on the Music object itself and the row is rebound; with no
                // listener set, only the local flag and icon change.
                music.setCollect(!music.isCollect());
                notifyItemChanged(index);
                if (onLoveSelectListener == null) return;
                if (music.isCollect()) {
                    onLoveSelectListener.onSelected(music);
                } else {
                    onLoveSelectListener.onUnselected(music);
                }
            }
        });
        tvMusicName.setText(item.getTitle());
        tvMusicArtist.setText(item.getArtist());
        tvMusicNum.setText(String.valueOf(position + 1));
    }

    private void updateMusicIcPlayStatus(ImageView ivPlayStatus, boolean isPlaying) {
        // Without a drawable nothing happens; any drawable present is cast to AnimationDrawable.
        if (ivPlayStatus.getDrawable() != null) {
            AnimationDrawable drawable = (AnimationDrawable) ivPlayStatus.getDrawable();
            if (isPlaying) {
                drawable.start();
            } else {
                drawable.stop();
            }
        }
    }


    public interface OnLoveSelectListener {
        void onSelected(Music music);

        void onUnselected(Music music);
    }

    /**
     * Non-positive input gives "00:00". 3725000 ms gives total 3725, hour 1 ("01:"), minutes (3725
     * % 3600) / 60 = 2 ("02:") and seconds 5, so "01:02:05"; 45000 ms gives "00:45".
     */
    static String formatTime(int milliseconds) {
        if (milliseconds <= 0) return "00:00";
        StringBuilder builder = new StringBuilder();
        int total = milliseconds / 1000;
        int hour = total / 3600;
        if (hour > 0) {
            builder.append(String.format("%02d", hour));
            builder.append(":");
        }
        int minute = total / 60;
        int second = total % 60;
        if (minute > 0) {
            builder.append(String.format("%02d", (total % 3600) / 60));
            builder.append(":");
        } else {
            builder.append("00:");
        }
        builder.append(String.format("%02d", second));
        return builder.toString();
    }
}
