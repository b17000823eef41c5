package com.telvetor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import com.telvetor.InvsUid;
import com.telvetor.InvsUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a Bluetooth ID-card reader device, for tests and the README's example. It answers
 * the library's command frames from the card, key and battery level its caller gives it, over a
 * classic socket (ShadowReaderSocket) or over GATT (a connection interceptor on its device).
 */
public class IdCardReader {
	static final Map<String, IdCardReader> sReaders = new ConcurrentHashMap<String, IdCardReader>();
	// Widths of the card's text fields in bytes: name, sex, nation, birth, address, number,
	// police, start, end. The text is 256 bytes of UTF-16LE.
	static final int[] FIELD_WIDTH = {30, 2, 4, 16, 70, 36, 30, 16, 16};

	public final BluetoothDevice mDevice;
	public int mBattery = 100;
	public byte[] mKey = null;
	public boolean mBadSum = false;		// answers carry a wrong checksum
	private byte[] mCard = null;		// 4 length bytes, 256 bytes of text, 1024 bytes of photo
	private final UUID[] mUids;		// LE: service, read (notify) and write characteristics
	private final ByteArrayOutputStream mIn = new ByteArrayOutputStream();

	/**
	 * A classic reader when no UUIDs are given, else an LE reader offering service le[0] with read
	 * characteristic le[1] and write characteristic le[2].
	 */
	public IdCardReader(String address, String name, UUID... le) {
		mUids = le;
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(mDevice).setName(name);
		shadowOf(mDevice).setType(isLe() ? BluetoothDevice.DEVICE_TYPE_LE : BluetoothDevice.DEVICE_TYPE_CLASSIC);
		if (isLe())
			shadowOf(mDevice).setGattConnectionInterceptor(this::onGattConnection);
		sReaders.put(address, this);
	}

	public boolean isLe() {
		return mUids.length > 0;
	}

	// Fields in the order of FIELD_WIDTH, each padded with spaces to its width.
	public void putCard(byte[] photo, String... fields) {
		byte[] card = new byte[4 + 256 + 1024];
		card[0] = 0x01;		// text length 0x0100
		card[2] = 0x04;		// photo length 0x0400
		for (int i = 4; i < 4 + 256; i += 2)
			card[i] = ' ';
		int pos = 4;
		for (int i = 0; i < FIELD_WIDTH.length; i++) {
			byte[] field = fields[i].getBytes(StandardCharsets.UTF_16LE);
			System.arraycopy(field, 0, card, pos, Math.min(field.length, FIELD_WIDTH[i]));
			pos += FIELD_WIDTH[i];
		}
		System.arraycopy(photo, 0, card, 4 + 256, Math.min(photo.length, 1024));
		mCard = card;
	}

	public void takeCard() {
		mCard = null;
	}

	public void bond() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(mDevice);
		shadowOf(adapter).setBondedDevices(bonded);
	}

	// Makes itself seen: to a running discovery when classic, to each LE scan when LE.
	public void announce(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (isLe()) {
			for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks())
				cb.onLeScan(mDevice, -50, new byte[0]);
		} else if (adapter.isDiscovering()) {
			Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
			intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
			context.sendBroadcast(intent);
		}
	}

	// Takes bytes the app sent; returns the answer once a whole command frame is in, else null.
	public synchronized byte[] recv(byte[] data, int off, int len) {
		mIn.write(data, off, len);
		byte[] in = mIn.toByteArray();
		if (in.length < 7)
			return null;
		int frameLen = 7 + ((in[5] & 0xff) << 8 | (in[6] & 0xff));
		if (in.length < frameLen)
			return null;
		mIn.reset();
		return answer(Arrays.copyOfRange(in, 7, frameLen - 1));
	}

	private byte[] answer(byte[] body) {
		if (body.length == 0)			// find, select, read app
			return answer(mCard != null ? 0x90 : 0x80, new byte[0]);
		switch (body[0] & 0xff) {
			case 0xa0: case 0xb0:		// read card
				return mCard != null ? answer(0x90, mCard) : answer(0x80, new byte[0]);
			case 0x81:			// self test passed
				return answer(0x90, new byte[] {0});
			case 'P':			// battery
				return answer(0x90, new byte[] {(byte) mBattery});
			case 'B':			// set key
				mKey = Arrays.copyOfRange(body, 1, body.length);
				return answer(0x90, new byte[0]);
			case 'C':			// get key
				return mKey != null ? answer(0x90, mKey) : answer(0x80, new byte[0]);
			default:			// wake up and the rest
				return answer(0x90, new byte[0]);
		}
	}

	// AA AA AA 96 69, length, three status bytes (the third the result), data, XOR checksum
	private byte[] answer(int result, byte[] data) {
		int len = 3 + data.length + 1;
		byte[] frame = new byte[7 + len];
		frame[0] = frame[1] = frame[2] = (byte) 0xaa;
		frame[3] = (byte) 0x96;
		frame[4] = 0x69;
		frame[5] = (byte) (len >> 8);
		frame[6] = (byte) len;
		frame[9] = (byte) result;
		System.arraycopy(data, 0, frame, 10, data.length);
		frame[frame.length - 1] = InvsUtil.ChkSum(frame, 5, frame.length - 6);
		if (mBadSum)
			frame[frame.length - 1] ^= 0x5a;
		return frame;
	}

	// Offers the service, and answers each whole frame written to it in notifications of 20 bytes.
	private void onGattConnection(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		final BluetoothGattCallback app = shadow.getGattCallback();
		BluetoothGattService service = new BluetoothGattService(mUids[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
		final BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(mUids[1],
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		final BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(InvsUid.UUID_CCC, BluetoothGattDescriptor.PERMISSION_WRITE);
		read.addDescriptor(ccc);
		service.addCharacteristic(read);
		if (!mUids[2].equals(mUids[1]))
			service.addCharacteristic(new BluetoothGattCharacteristic(mUids[2],
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadow.addDiscoverableService(service);
		// The app's callback is replaced by one that forwards only connection state, service
		// discovery and the notifications made here. onCharacteristicWrite and descriptor
		// callbacks never reach the app, unlike Android, which reports each completed write to the
		// app's callback.
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}
			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				byte[] data = c.getValue();
				byte[] answer = recv(data, 0, data.length);
				if (answer == null || !Arrays.equals(ccc.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
					return;
				for (int pos = 0; pos < answer.length; pos += 20) {
					read.setValue(Arrays.copyOfRange(answer, pos, Math.min(pos + 20, answer.length)));
					app.onCharacteristicChanged(g, read);
				}
			}
		});
	}
}
