/*
 * Play control for a mode in which the Bluetooth device plays AUX input, driven by commands to
 * BluetoothClient. A cached isPlay flag is updated from device AUX status events and forwarded to
 * a single PlayControlCallback. play and pause send the same toggle command, and only when the
 * cached flag shows it is needed; the new state then arrives through the event callback. Volume
 * steps are computed from the device info's current and maximum volume and sent as an absolute
 * value. Track navigation, seeking and play mode calls do nothing. The constructor registers the
 * event listener, and release() removes it.
 */
package com.jieli.ac692x_case.common.playcontroller;

import com.jieli.ac692x_case.common.bluetooth.BluetoothClient;
import com.jieli.ac692x_case.common.bluetooth.BluetoothEventCallbackImpl;
import com.jieli.audio.media_player.JL_PlayMode;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.component.utils.ToastUtil;

class AuxPlayControlImpl implements PlayControl {
    private String tag = getClass().getSimpleName();
    /**
     * Starts as playing until the device reports its AUX status.
     */
    private boolean isPlay = true;
    private PlayControlCallback mPlayControlCallback;
    /**
     * Static, so shared by all instances; while true, setVolume and the step methods send nothing,
     * and refresh sets it back to false.
     */
    private static boolean isSetVolume;

    private BluetoothEventCallbackImpl callback = new BluetoothEventCallbackImpl() {

        @Override
        public void onAuxStatusChange(boolean isStart) {
            super.onAuxStatusChange(isStart);
            // The cache is updated even when no callback has been set yet.
            isPlay = isStart;
            if (mPlayControlCallback != null) {
                mPlayControlCallback.onPlayStateChange(isPlay);
            }
        }
    };

    public AuxPlayControlImpl() {
        BluetoothClient.getInstance().registerEventListener(callback);
        // The current AUX status is queried at construction; a response with status 3 makes it
        // send the query once more, with no callback.
        BluetoothClient.getInstance().getAuxStatusInfo(new CommandCallback() {
            @Override
            public void onErrCode(BaseError error) {
            }

            @Override
            public void onCommandResponse(CommandBase byCommand) {
                if (byCommand.getStatus() == 3) {
                    BluetoothClient.getInstance().getAuxStatusInfo(null);
                }
            }
        });
    }

    @Override
    public void playOrPause() {
        // This decides from the cached flag, not from a fresh device query.
        if (isPlay) {
            pause();
        } else {
            play();
        }
    }

    @Override
    public void play() {
        // auxPlayOrPause toggles the device, so it is only sent when the cached state is paused;
        // the command responses are ignored, and the new state comes back through
        // onAuxStatusChange.
        if (isPlay == false) {
            BluetoothClient.getInstance().auxPlayOrPause(new CommandCallback() {
                @Override
                public void onErrCode(BaseError error) {

                }

                @Override
                public void onCommandResponse(CommandBase byCommand) {

                }
            });
        }
    }

    @Override
    public void pause() {
        if (isPlay) {
            BluetoothClient.getInstance().auxPlayOrPause(new CommandCallback() {
                @Override
                public void onErrCode(BaseError error) {

                }

                @Override
                public void onCommandResponse(CommandBase byCommand) {

                }
            });
        }
    }

    @Override
    public void playNext() {

    }

    @Override
    public void playPre() {

    }

    @Override
    public void seekTo(int position) {

    }

    @Override
    public void setVolume(int value) {
        if (!isSetVolume) {
            BluetoothClient.getInstance().adjustVolume(value);
        }
    }

    @Override
    public void setPlaymode(JL_PlayMode mode) {

    }

    @Override
    public void setNextPlaymode() {

    }

    private void volumeUp(int step) {
        if (!isSetVolume) {
            // With volume 14, max 16 and step 6, the value becomes 20 and is clamped to 16; at the
            // maximum a toast shows the volume and no command is sent.
            int value = BluetoothClient.getInstance().getDeviceInfo().getVolume();
            int max_value = BluetoothClient.getInstance().getDeviceInfo().getMaxVolume();
            if (value == max_value) {
                ToastUtil.showToastTop("当前音量：" + value, 0);
                return;
            }
            value += step;
            if (value > max_value) {
                value = max_value;
            }
            setVolume(value);
        }
    }

    @Override
    public void volumeUp() {
        // The buttons step by 6, while the ByHand variants step by 1.
        volumeUp(6);
    }

    @Override
    public void volumeDown() {
        volumeDown(6);
    }

    private void volumeDown(int step) {
        if (!isSetVolume) {
            int value = BluetoothClient.getInstance().getDeviceInfo().getVolume();
            // With volume 4 and step 6, the value becomes -2 and is clamped to 0; at 0 only a
            // toast is shown.
            if (value == 0) {
                ToastUtil.showToastTop("当前音量：" + value, 0);
                return;
            }
            value -= step;
            if (value < 0) {
                value = 0;
            }
            setVolume(value);
        }
    }

    @Override
    public void volumeDownByHand() {
        volumeDown(1);
    }

    @Override
    public void volumeUpByHand() {
        volumeUp(1);
    }

    @Override
    public void setPlayControlCallback(PlayControlCallback playControlCallback) {
        this.mPlayControlCallback = playControlCallback;
    }

    @Override
    public void refresh() {
        if (BluetoothClient.getInstance().isConnected()) {
            // While connected this uses mPlayControlCallback without a null check, so
            // setPlayControlCallback must come first.
            mPlayControlCallback.onDownloadStateChange(false);
            mPlayControlCallback.onVolumeChange(BluetoothClient.getInstance().getDeviceInfo().getVolume(), BluetoothClient.getInstance().getDeviceInfo().getMaxVolume());
            // When the device function equals the controller's current mode, the AUX status is
            // queried; an error or a non-zero status sends the query once more, with no callback.
            if (BluetoothClient.getInstance().getDeviceInfo().getDeviceFun() == PlayControlImpl.getInstance().getMode()) {
                BluetoothClient.getInstance().getAuxStatusInfo(new CommandCallback() {
                    @Override
                    public void onErrCode(BaseError error) {
                        BluetoothClient.getInstance().getAuxStatusInfo(null);
                    }

                    @Override
                    public void onCommandResponse(CommandBase byCommand) {
                        if (byCommand.getStatus() != 0) {
                            onErrCode(null);
                        }
                    }
                });
            } else {
                isPlay = false;
                mPlayControlCallback.onPlayStateChange(false);
            }
            // A null cover is reported each time this is refreshed.
            mPlayControlCallback.onCoverChange(null);
            // Also reports the cached play state, which the other branch has set to paused, so the
            // listener ends on isPlay.
            mPlayControlCallback.onPlayStateChange(isPlay);
            isSetVolume = false;
        }

    }

    @Override
    public void release() {
        // Only the Bluetooth event listener is removed; the stored PlayControlCallback stays set.
        BluetoothClient.getInstance().unregisterEventListener(callback);
    }

    @Override
    public boolean isPlay() {
        return isPlay;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {

    }
}
