package fr.raldario.stub.labpad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the radio between the phone and a {@link LabPadDevice}: it makes the device a
 * bonded Bluetooth device named "LabPad" in Robolectric's shadowed stack, gives its GATT the
 * LabPad service, and carries the app's writes to the device and the device's indications back
 * on a radio thread of its own, acknowledging each write asynchronously as a real stack does (the
 * app waits for the acknowledgement of a write before the next one). The connection is made on the
 * main looper.
 */
public final class LabPadBluetooth {
    private static final UUID SERVICE = UUID.fromString("2c1b2470-4a5f-11e5-9595-0002a5d5c51b");
    private static final UUID REQUEST = UUID.fromString("2c1b2472-4a5f-11e5-9595-0002a5d5c51b");
    private static final UUID RESPONSE = UUID.fromString("2c1b2473-4a5f-11e5-9595-0002a5d5c51b");
    private static final UUID CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private LabPadBluetooth() {
    }

    public static BluetoothDevice install(LabPadDevice pDevice) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:80:E1:00:00:01");
        shadowOf(device).setName("LabPad " + pDevice.serialNumber);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(device).setGattConnectionInterceptor(gatt -> attach(gatt, pDevice));
        return device;
    }

    private static void attach(BluetoothGatt pGatt, LabPadDevice pDevice) {
        ShadowBluetoothGatt shadow = shadowOf(pGatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic request = new BluetoothGattCharacteristic(REQUEST, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic response = new BluetoothGattCharacteristic(RESPONSE, BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        response.addDescriptor(new BluetoothGattDescriptor(CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(request);
        service.addCharacteristic(response);
        shadow.addDiscoverableService(service);

        ExecutorService radio = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "labpad-radio");
            thread.setDaemon(true);
            return thread;
        });
        // Indications come later, on the radio's thread: once the phone's main thread has run what
        // was queued before them, as it has by the time a real radio brings an answer.
        pDevice.setIndications(chunk -> radio.execute(() -> {
            CompletableFuture<Void> main = new CompletableFuture<>();
            new Handler(Looper.getMainLooper()).post(() -> main.complete(null));
            main.join();
            response.setValue(chunk);
            app.onCharacteristicChanged(pGatt, response);
        }));
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] chunk = characteristic.getValue().clone();
                radio.execute(() -> {
                    app.onCharacteristicWrite(gatt, characteristic, status);
                    pDevice.write(chunk);
                });
            }
        });
        // connectGatt has not returned yet: the app keeps its BluetoothGatt only once it has.
        new Handler(Looper.getMainLooper()).post(pGatt::connect);
    }
}
