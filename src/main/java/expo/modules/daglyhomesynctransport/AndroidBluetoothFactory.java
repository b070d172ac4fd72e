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

final class AndroidBluetoothFactory implements BluetoothFactory {

    public static final AndroidBluetoothFactory instance = new AndroidBluetoothFactory();

    private AndroidBluetoothFactory() {
    }

    @Override
    public BluetoothManager getBluetoothManager(final Context context) {
        Ff.o_2.g(context, "context");
        // "bluetooth" is the value of Context.BLUETOOTH_SERVICE. Null comes back when the service
        // is missing or of another type.
        Object service = context.getSystemService("bluetooth");
        if (service instanceof BluetoothManager) {
            return (BluetoothManager) service;
        }
        return null;
    }

    @Override
    public BluetoothLeScanner getLeScanner(final BluetoothAdapter adapter) {
        Ff.o_2.g(adapter, "adapter");
        // The platform may return null here, for example when Bluetooth is off, so callers must
        // check.
        return adapter.getBluetoothLeScanner();
    }

    @Override
    public BluetoothLeAdvertiser getLeAdvertiser(final BluetoothAdapter adapter) {
        Ff.o_2.g(adapter, "adapter");
        return adapter.getBluetoothLeAdvertiser();
    }

    @Override
    public BluetoothGattServer openGattServer(
            final BluetoothManager manager,
            final Context context,
            final BluetoothGattServerCallback callback) {
        Ff.o_2.g(manager, "manager");
        Ff.o_2.g(context, "context");
        Ff.o_2.g(callback, "callback");
        // Passes the platform result through unchanged, null included.
        return manager.openGattServer(context, callback);
    }

    @Override
    public BluetoothGatt connectGatt(
            final BluetoothDevice device,
            final Context context,
            final BluetoothGattCallback callback) {
        Ff.o_2.g(device, "device");
        Ff.o_2.g(context, "context");
        Ff.o_2.g(callback, "callback");
        // autoConnect false requests a direct connection, and TRANSPORT_LE keeps dual-mode devices
        // from using classic Bluetooth.
        return device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
    }
}
