/*
 * Stand-in for the Android device that hosts the SDK: the few Robolectric calls that a real phone would answer by
 * itself (a connected network, Bluetooth on, the phone's IMEI, the app installed with its version name, the real
 * BeaconReceiverService binder handed to bindService, the main looper run), shared by the example and the tests.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class AndroidHost {
    public static final String IMEI = "356938035643809";
    public static final String APP_VERSION = "3.2.1";

    /** Brings up the phone: network and Bluetooth as given, the service bindable; returns the app's context. */
    public static Application start(boolean networkConnected, boolean bluetoothEnabled) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Always reported as Wi-Fi, unlike a real phone, which reports its actual network type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                networkConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, networkConnected));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothEnabled);
        // A fixed IMEI; a real phone reports its own.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.versionName = APP_VERSION;
        shadowOf(app.getPackageManager()).installPackage(info);

        Intent intent = new Intent(app, BeaconReceiverService.class);
        IBinder binder = Robolectric.buildService(BeaconReceiverService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, BeaconReceiverService.class), binder);
        return app;
    }

    /** Runs what the app's main thread has been handed (e.g. onServiceConnected). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
