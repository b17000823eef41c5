package com.telvetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.telvetor.stubs.IdCardReader;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Blt4Test {
	Application mApp = RuntimeEnvironment.getApplication();
	LinkedBlockingQueue<Boolean> mStates = new LinkedBlockingQueue<Boolean>();
	Blt4 mBlt = new Blt4(mApp);

	@Test
	public void scansAdvertisements() {
		IdCardReader reader = new IdCardReader("00:0E:0B:12:34:56", "reader LE", InvsUid.UUID_READ_SRV3, InvsUid.UUID_READ_CHA3, InvsUid.UUID_WRITE_CHA3);
		mBlt.scanDevice(true);
		// announce calls every registered LE scan callback, so scanDevice(true) must have
		// registered one.
		reader.announce(mApp);
		DeviceInfo dev = (DeviceInfo) Blt2Test.broadcasts(mApp, 2).get(0).getSerializableExtra("DeviceInfo");
		assertEquals("reader LE 00:0E:0B:12:34:56", dev.name + " " + dev.address);
		mBlt.scanDevice(false);
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void connectsReadsCardAndDisconnects() throws Exception {
		mBlt.setCallBack(mStates::add);
		// An empty address is refused, and false is reported before connectBt returns.
		assertFalse(mBlt.connectBt(""));
		assertEquals(false, mStates.poll());

		// An FFF0 module, with separate notify and write characteristics.
		IdCardReader reader = new IdCardReader("00:0E:0B:12:34:56", "reader LE", InvsUid.UUID_READ_SRV2, InvsUid.UUID_READ_CHA2, InvsUid.UUID_WRITE_CHA2);
		Blt2Test.putCard(reader);
		// 00:0E:0E:… is dialled as 00:0E:0B:…
		assertTrue(mBlt.connectBt("00:0E:0E:12:34:56"));
		assertEquals(true, mStates.poll(3, TimeUnit.SECONDS));
		// stopping a scan keeps the link
		mBlt.scanDevice(false);
		// the card comes in 20-byte notifications and is put together whole
		assertEquals("310101198512311234", mBlt.readCard().idNo);
		mBlt.disconnectBt();
		assertEquals(false, mStates.poll(3, TimeUnit.SECONDS));
	}

	@Test
	public void timesOutWithoutUsableService() throws Exception {
		// Random UUIDs match none of InvsUid's sets, so the link never becomes usable.
		new IdCardReader("00:0E:0B:65:43:21", "other LE", UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID());
		mBlt.setCallBack(mStates::add);
		assertTrue(mBlt.connectBt("00:0E:0B:65:43:21"));
		// No report comes within 9 seconds, then false within the next 3. connectBt returns true
		// while the link is still being set up, and the failure is reported later.
		assertNull(mStates.poll(9, TimeUnit.SECONDS));
		assertEquals(false, mStates.poll(3, TimeUnit.SECONDS));
	}
}
