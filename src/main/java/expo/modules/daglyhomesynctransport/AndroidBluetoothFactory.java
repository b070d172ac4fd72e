/*
 * Hands out Android Bluetooth objects as the one shared implementation of BluetoothFactory. It
 * looks up the system BluetoothManager, takes the LE scanner and advertiser from an adapter, opens
 * a GATT server through a manager, and opens a GATT client connection to a device. Each method
 * forwards straight to the matching platform call and keeps no state between calls.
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
import java.util.Objects;

final class AndroidBluetoothFactory implements BluetoothFactory {

    /**
     * Sole instance, since the constructor is private; BluetoothFactoryHolder.getDefault returns
     * this same object.
     */
    public static final AndroidBluetoothFactory instance = new AndroidBluetoothFactory();

    private AndroidBluetoothFactory() {
    }

    @Override
    public BluetoothManager getBluetoothManager(final Context context) {
        // Null comes back when the service is missing or of another type.
        Object service = context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (service instanceof BluetoothManager) {
            return (BluetoothManager) service;
        }
        return null;
    }

    @Override
    public BluetoothLeScanner getLeScanner(final BluetoothAdapter adapter) {
        // The platform can return null here, for instance when Bluetooth is turned off, so callers
        // must check the result.
        return adapter.getBluetoothLeScanner();
    }

    @Override
    public BluetoothLeAdvertiser getLeAdvertiser(final BluetoothAdapter adapter) {
        return adapter.getBluetoothLeAdvertiser();
    }

    @Override
    public BluetoothGattServer openGattServer(
            final BluetoothManager manager,
            final Context context,
            final BluetoothGattServerCallback callback) {
        // Context and callback fail at once with a NullPointerException naming the argument;
        // manager is used without a check.
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(callback, "callback");
        return manager.openGattServer(context, callback);
    }

    @Override
    public BluetoothGatt connectGatt(
            final BluetoothDevice device,
            final Context context,
            final BluetoothGattCallback callback) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(callback, "callback");
        // autoConnect is false, so this makes a direct connection attempt, and TRANSPORT_LE picks
        // the LE transport even on dual-mode devices.
        return device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
    }
}
