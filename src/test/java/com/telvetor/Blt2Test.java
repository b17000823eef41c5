package com.telvetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.telvetor.stubs.IdCardReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Blt2Test {
	/**
	 * Only these four of the card's 1024 photo bytes are set and the rest stay zero, so the checks
	 * compare this prefix.
	 */
	static final byte[] PHOTO = {0x57, 0x4c, 0x66, 0x7e};
	static final byte[] KEY = "0123456789abcdef".getBytes();

	Application mApp = RuntimeEnvironment.getApplication();
	LinkedBlockingQueue<Boolean> mStates = new LinkedBlockingQueue<Boolean>();
	IdCardReader mReader;
	/**
	 * JUnit builds a new instance per test, so every test has its own client, queue and reader.
	 */
	Blt2 mBlt = new Blt2(mApp);

	static void putCard(IdCardReader reader) {
		// Sex is 2 and nation is 03; code 03 indexes InvsConst.Nation[3], which readsCard expects
		// back.
		reader.putCard(PHOTO, "李四", "2", "03", "19851231", "上海市黄浦区人民大道200号",
				"310101198512311234", "上海市公安局黄浦分局", "20150601", "20350601");
	}

	static List<Intent> broadcasts(Application app, int cmd) {
		// Broadcasts run through the main looper, so it is drained first; intents without a cmd
		// extra read as 0 and never match.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (intent.getIntExtra("cmd", 0) == cmd)
				found.add(intent);
		return found;
	}

	@Before
	public void connect() throws Exception {
		mReader = new IdCardReader("00:0E:0E:12:34:56", "reader");
		putCard(mReader);
		mBlt.setCallBack(mStates::add);
		// 00:0E:0B:… is dialled as 00:0E:0E:…
		assertTrue(mBlt.connectBt("00:0E:0B:12:34:56"));
		assertEquals(true, mStates.poll(3, TimeUnit.SECONDS));
		assertTrue(mBlt.mRecvThread.isAlive());
	}

	@After
	public void disconnect() {
		mBlt.disconnectBt();
	}

	@Test
	public void connectsAndDisconnects() throws Exception {
		mBlt.disconnectBt();
		assertEquals(false, mStates.poll(3, TimeUnit.SECONDS));
		// With no link, a command gives -1 instead of a status byte.
		assertEquals(-1, mBlt.findCardCmd());

		// connectBt reports false to the callback before it returns, so poll() needs no wait.
		assertFalse(mBlt.connectBt("no address"));
		assertEquals(false, mStates.poll());
		// no reader answers there
		assertFalse(mBlt.connectBt("00:11:22:33:44:55"));
		assertEquals(false, mStates.poll());
	}

	@Test
	public void stopsReceiveThread() throws Exception {
		// over() from the caller ends the receive thread while it waits in read
		Blt2.RecvThread thread = mBlt.mRecvThread;
		thread.over();
		thread.join(3000);
		assertFalse(thread.isAlive());
		assertEquals(false, mStates.poll(3, TimeUnit.SECONDS));

		// a read that fails during a packet transfer (mCmd 7) leaves the lock free
		Blt2 blt = new Blt2(mApp);
		assertTrue(blt.connectBt("00:0E:0E:12:34:56"));
		assertEquals(0x90, blt.findCardCmd());
		thread = blt.mRecvThread;
		blt.mCmd = 7;
		blt.disconnectBt();
		thread.join(3000);
		assertFalse(blt.mRxLock.isWriteLocked());
	}

	@Test
	public void scansBondedAndFoundClassicDevices() {
		// The bonded classic reader must come first and the far reader only after announce; the
		// bonded LE reader must not appear at all.
		new IdCardReader("00:0E:0B:12:34:56", "reader LE", InvsUid.UUID_READ_SRV1, InvsUid.UUID_READ_CHA1, InvsUid.UUID_WRITE_CHA1).bond();
		mReader.bond();
		IdCardReader far = new IdCardReader("00:11:22:33:44:66", "far reader");
		// The scan must start discovery, as announce only sends ACTION_FOUND while the adapter is
		// discovering.
		mBlt.scanDevice(true);
		far.announce(mApp);
		List<String> found = new ArrayList<String>();
		for (Intent intent : broadcasts(mApp, 2)) {
			DeviceInfo dev = (DeviceInfo) intent.getSerializableExtra("DeviceInfo");
			found.add(dev.name + " " + dev.address);
		}
		assertEquals(Arrays.asList("reader 00:0E:0E:12:34:56", "far reader 00:11:22:33:44:66"), found);
		mBlt.scanDevice(false);
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}

	@Test
	public void readsCard() {
		// 1295 bytes come through a 1024-byte pipe, so the answer arrives over several reads
		InvsIdCard card = mBlt.readCard();
		assertEquals("李四|回|19851231|上海市黄浦区人民大道200号|310101198512311234|上海市公安局黄浦分局|20150601|20350601",
				String.join("|", card.name, card.nation, card.birth, card.address, card.idNo, card.police, card.start, card.end));
		assertArrayEquals(PHOTO, Arrays.copyOf(card.wlt, PHOTO.length));
	}

	@Test
	public void readsPhoto() {
		// readPhoto returns Base64 text, which the MIME decoder reads even with line breaks.
		byte[] photo = Base64.getMimeDecoder().decode(mBlt.readPhoto());
		assertEquals(1024, photo.length);
		assertArrayEquals(PHOTO, Arrays.copyOf(photo, PHOTO.length));
	}

	@Test
	public void readsCertUnderReadersKey() throws Exception {
		Map cert = mBlt.readCert();
		assertEquals(-1, cert.get("resultFlag"));
		assertFalse(broadcasts(mApp, 6).get(0).getBooleanExtra("tag", true));

		assertTrue(mBlt.setKey(KEY));
		cert = mBlt.readCert();
		assertEquals(0, cert.get("resultFlag"));
		// mac is the address given to connectBt, not the 00:0E:0E:… one that is dialled.
		assertEquals("00:0E:0B:12:34:56", cert.get("mac"));
		// Builds the same 24-byte K1 K2 K1 key as InvsDes3 and uses a zero IV, to decrypt
		// resultContent into XML.
		byte[] key24 = Arrays.copyOf(KEY, 24);
		System.arraycopy(KEY, 0, key24, 16, 8);
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key24, "DESede"), new IvParameterSpec(new byte[8]));
		String xml = new String(cipher.doFinal(Base64.getMimeDecoder().decode((String) cert.get("resultContent"))), "utf8");
		assertTrue(xml, xml.contains("<partyName>李四</partyName>") && xml.contains("<certNumber>310101198512311234</certNumber>"));
	}

	@Test
	public void storesAndReadsKey() {
		assertTrue(mBlt.setKey(KEY));
		assertArrayEquals(KEY, mReader.mKey);
		assertArrayEquals(KEY, mBlt.getKey());
		assertArrayEquals(KEY, mBlt.getKey1());

		assertFalse(mBlt.setKey(Arrays.copyOf(KEY, 15)));
		assertFalse(broadcasts(mApp, 20).get(0).getBooleanExtra("tag", true));
		assertArrayEquals(KEY, mReader.mKey);
	}

	@Test
	public void runsCardAndDeviceCommands() {
		assertEquals(0x90, mBlt.findCardCmd());
		assertEquals(0x90, mBlt.SelCardCmd());
		assertEquals(0x90, mBlt.readAppCmd());
		assertTrue(mBlt.wakeupCmd());
		assertTrue(mBlt.testDev());
		mReader.mBattery = 57;
		assertEquals(57, mBlt.readBat());
	}

	@Test
	public void failsWithoutCard() {
		mReader.takeCard();
		assertEquals(0x80, mBlt.findCardCmd());
		assertNull(mBlt.readCard());
		assertEquals("", mBlt.readPhoto());
	}

	@Test
	public void failsOnBadChecksum() {
		// Every answer then carries a checksum XORed with 0x5a, so readBat gives -1 and readCard
		// gives null.
		mReader.mBadSum = true;
		assertEquals(-1, mBlt.readBat());
		assertNull(mBlt.readCard());
	}
}
