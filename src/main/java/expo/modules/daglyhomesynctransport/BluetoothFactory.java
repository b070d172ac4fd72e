/*
 * Declares how Bluetooth objects are obtained: the system manager, an adapter's LE scanner and
 * advertiser, a GATT server, and a GATT client connection to a device. AndroidBluetoothFactory
 * implements these operations, and the nested holder hands out that implementation as the default.
 */
package expo.modules.daglyhomesynctransport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;

public interface BluetoothFactory {

    BluetoothManager getBluetoothManager(final Context context);

    BluetoothLeScanner getLeScanner(final BluetoothAdapter adapter);

    BluetoothLeAdvertiser getLeAdvertiser(final BluetoothAdapter adapter);

    BluetoothGattServer openGattServer(
            final BluetoothManager manager,
            final Context context,
            final BluetoothGattServerCallback callback);

    BluetoothGatt connectGatt(
            final BluetoothDevice device,
            final Context context,
            final BluetoothGattCallback callback);

    /**
     * DEFAULT holds the holder, not a factory, so callers reach the implementation through
     * DEFAULT.getDefault().
     */
    BluetoothFactoryHolder DEFAULT = BluetoothFactoryHolder.instance;

    final class BluetoothFactoryHolder {
        static final BluetoothFactoryHolder instance = new BluetoothFactoryHolder();
        private BluetoothFactoryHolder() {
        }
        /**
         * Returns the same shared AndroidBluetoothFactory on every call.
         */
        public final BluetoothFactory getDefault() {
            return AndroidBluetoothFactory.instance;
        }
    }
}
