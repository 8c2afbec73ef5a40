package renteto.jieli.com.jingbode;

import android.app.Application;

import com.jieli.ac692x_case.common.bluetooth.BluetoothClient;
import com.jieli.ac692x_case.common.utils.JL_MediaPlayerServiceManager;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.component.utils.ToastUtil;

public class MainApplication extends Application {
    private static MainApplication instance;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Set before anything else so getMainContext does not return null later in this process.
        CommonUtil.setMainContext(this);
        // ToastUtil must be ready before checkConnected can toast.
        ToastUtil.init(this);
        // the phone's player first, then the client (it turns Bluetooth on and reconnects the last device)
        JL_MediaPlayerServiceManager.getInstance().bindService(this);
        BluetoothClient.getInstance();
    }

    /**
     * Runs check only while a speaker is connected; otherwise toasts when showFailedToast is set.
     */
    public void checkConnected(boolean showFailedToast, ConnectedCheck check) {
        // The check runs at once on the calling thread; nothing is queued for a later connection.
        if (BluetoothClient.getInstance().isConnected()) {
            check.success();
        } else if (showFailedToast) {
            ToastUtil.showToastShort(R.string.bt_not_connect_device);
        }
    }

    public interface ConnectedCheck {
        void success();
    }
}
