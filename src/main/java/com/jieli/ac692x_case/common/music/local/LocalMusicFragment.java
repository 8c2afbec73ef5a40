/*
 * Shows the player's phone music list in a vertical list through MusicAdapter, and turns row taps
 * into playback and love-icon taps into collect or uncollect calls on the shared JL_MediaPlayer.
 * The row highlight follows the player: refreshSelectedMusic reads the current play music and
 * pushes its id into the adapter. It runs once the activity is created, and again whenever the
 * play control mode changes or the player reports a music change. Listeners added in onCreateView
 * and onActivityCreated are all removed in onDestroyView, which also releases the adapter's own
 * play control listener.
 */
package com.jieli.ac692x_case.common.music.local;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jieli.ac692x_case.common.R;
import com.jieli.ac692x_case.common.playcontroller.PlayControlCallback;
import com.jieli.ac692x_case.common.playcontroller.PlayControlImpl;
import com.jieli.ac692x_case.common.utils.JL_MediaPlayerServiceManager;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerCallback;
import com.jieli.audio.media_player.Music;
import com.jieli.audio.media_player.MusicObserver;
import com.jieli.component.base.Jl_BaseFragment;
import com.jieli.component.ui.CommonDecoration;

import java.util.List;

/**
 * 本地音乐
 */
public class LocalMusicFragment extends Jl_BaseFragment {
    private RecyclerView mRecyclerView;
    private MusicAdapter mMusicAdapter;

    public static LocalMusicFragment newInstance() {
        return new LocalMusicFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_music, container, false);
        // The adapter starts on the player's phone music list; later changes arrive through
        // musicObserver, which replaces the adapter data.
        mMusicAdapter = new MusicAdapter(getContext(), JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().getPhoneMusicList());
        mRecyclerView = view.findViewById(R.id.local_music_rc);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        int rc_color = getResources().getColor(R.color.rc_decoration);
        CommonDecoration commonDecoration = new CommonDecoration(getContext(), LinearLayoutManager.VERTICAL, rc_color, 1);
        mRecyclerView.addItemDecoration(commonDecoration);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(mMusicAdapter);
        mMusicAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (mMusicAdapter != null) {
                    JL_MediaPlayer jl_mediaPlayer = JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer();
                    // This compares references, not contents, so the phone list is installed only
                    // when the player currently holds another list object; play(position) then
                    // indexes the phone list.
                    if (jl_mediaPlayer.getData() != jl_mediaPlayer.getPhoneMusicList()) {
                        jl_mediaPlayer.setData(jl_mediaPlayer.getPhoneMusicList());
                    }
                    // The highlight is set by id before playback starts, so the tapped row is
                    // redrawn as selected without waiting for the player's music-changed callback.
                    mMusicAdapter.setSelectedMusic(mMusicAdapter.getData().get(position).getId());
                    jl_mediaPlayer.play(position);
                }
            }
        });
        mMusicAdapter.setOnLoveSelectListener(new MusicAdapter.OnLoveSelectListener() {
            @Override
            public void onSelected(Music music) {
                // The adapter has already flipped the Music's collect flag before calling this, so
                // the player only records the new state.
                JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().insertCollectMusic(music);
            }

            @Override
            public void onUnselected(Music music) {
                JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().deleteCollectedMusic(music);
            }
        });
        // The music observer and the play control listener are registered here and unregistered in
        // onDestroyView.
        JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().registerMusicObserver(musicObserver);
        PlayControlImpl.getInstance().registerPlayControlListener(playControlCallback);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The current track is highlighted before the callback is registered, so a view opened
        // during playback shows its row at once; the adapter exists here because onCreateView has
        // already run.
        refreshSelectedMusic();
        JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().registerMusicPlayerCallback(jl_mediaPlayerCallback);
    }

    @Override
    public void onDestroyView() {
        if (mMusicAdapter != null) {
            // Without this, the adapter's own play control listener would stay registered and keep
            // updating a detached view.
            mMusicAdapter.release();
        }
        PlayControlImpl.getInstance().unregisterPlayControlListener(playControlCallback);
        JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().unregisterMusicObserver(musicObserver);
        JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().unregisterMusicPlayerCallback(jl_mediaPlayerCallback);
        super.onDestroyView();
    }

    /**
     * Each change replaces the adapter's whole list with the data passed in, rather than updating
     * single rows.
     */
    private MusicObserver musicObserver = new MusicObserver() {
        @Override
        public void onChange(List<Music> data) {
            if (mMusicAdapter != null) {
                mMusicAdapter.setNewData(data);
            }
        }
    };

    /**
     * The adapter only draws a row as playing while the controller mode is 0, so a mode change
     * re-applies the selection to force a full rebind.
     */
    private PlayControlCallback playControlCallback = new PlayControlCallback() {
        @Override
        public void onModeChange(int mode) {
            refreshSelectedMusic();
        }
    };

    /**
     * This needs the adapter built in onCreateView; when the player has no current music, the
     * previous highlight is left as it was.
     */
    public void refreshSelectedMusic() {
        Music currentPlayMusic = JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer().getCurrentPlayMusic();
        if (currentPlayMusic != null) {
            mMusicAdapter.setSelectedMusic(currentPlayMusic.getId());
        }
    }

    private JL_MediaPlayerCallback jl_mediaPlayerCallback = new JL_MediaPlayerCallback() {

        @Override
        public void onMusicChanged(Music music) {
            super.onMusicChanged(music);
            refreshSelectedMusic();
        }
    };
}
