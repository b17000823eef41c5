/*
 * Runs an app's flow twice, first over the classic link and then over LE. A receiver prints the
 * found devices of cmd-2 broadcasts. Each client scans while its reader announces itself, stops
 * the scan and connects. It then prints the card, the start of the photo and the battery through
 * the shared BltBase methods, and disconnects.
 */
package com.telvetor;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.telvetor.stubs.IdCardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: an app's part, run against the reader stand-in of stubs/ with
 * mvn -q test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();
		// One reader within reach, classic at 00:0E:0E:…, LE at 00:0E:0B:…, a card lying on it.
		IdCardReader classic = new IdCardReader("00:0E:0E:12:34:56", "ID reader");
		// The LE reader offers the Nordic UART service.
		IdCardReader le = new IdCardReader("00:0E:0B:12:34:56", "ID reader LE",
				InvsUid.UUID_READ_SRV3, InvsUid.UUID_READ_CHA3, InvsUid.UUID_WRITE_CHA3);
		for (IdCardReader reader : new IdCardReader[] {classic, le})
			reader.putCard(new byte[] {1, 2, 3}, "张三", "1", "01", "19900101", "北京市东城区景山前街4号",
					"11010119900101123X", "北京市公安局东城分局", "20200101", "20300101");
		le.bond();		// a classic scan leaves out bonded 00:0E:0B:… devices

		// The receiver listens for action invs.blt, where cmd 2 marks a found device.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				if (intent.getIntExtra("cmd", 0) == 2) {
					DeviceInfo dev = (DeviceInfo) intent.getSerializableExtra("DeviceInfo");
					System.out.println("found " + dev.name + " " + dev.address);
				}
			}
		}, new IntentFilter("invs.blt"));

		Blt2 blt2 = new Blt2(context);
		blt2.setCallBack(connected -> System.out.println("classic connected: " + connected));
		blt2.scanDevice(true);
		classic.announce(context);
		// Draining the main looper delivers the found broadcast to the receiver before the scan
		// stops.
		shadowOf(Looper.getMainLooper()).idle();
		blt2.scanDevice(false);
		if (blt2.connectBt("00:0E:0E:12:34:56"))
			print(blt2);
		blt2.disconnectBt();

		Blt4 blt4 = new Blt4(context);
		blt4.setCallBack(connected -> System.out.println("LE connected: " + connected));
		// For LE, announce reaches the scan callback registered by scanDevice(true), not a
		// discovery broadcast.
		blt4.scanDevice(true);
		le.announce(context);
		shadowOf(Looper.getMainLooper()).idle();
		blt4.scanDevice(false);
		if (blt4.connectBt("00:0E:0B:12:34:56"))
			print(blt4);
		blt4.disconnectBt();
	}

	/**
	 * Takes a BltBase, so the same reads work over either link.
	 */
	private static void print(BltBase blt) {
		InvsIdCard card = blt.readCard();
		System.out.println("name " + card.name + ", sex " + card.sex + ", nation " + card.nation + ", birth " + card.birth);
		System.out.println("address " + card.address + ", number " + card.idNo + ", police " + card.police);
		// 1024 photo bytes give well over 8 Base64 characters.
		System.out.println("valid " + card.start + " to " + card.end + ", photo " + blt.readPhoto().substring(0, 8) + "…");
		System.out.println("battery " + blt.readBat());
	}
}
