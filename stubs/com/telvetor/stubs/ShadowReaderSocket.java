package com.telvetor.stubs;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the RFCOMM link to a reader device: connect() joins the socket to the classic
 * IdCardReader at its remote address, and each write is answered at once into the socket's input.
 */
@Implements(BluetoothSocket.class)
public class ShadowReaderSocket extends ShadowBluetoothSocket {
	@RealObject
	private BluetoothSocket mSocket;
	private IdCardReader mReader = null;

	@Resetter
	public static void reset() {
		IdCardReader.sReaders.clear();
	}

	@Implementation
	@Override
	protected void connect() throws IOException {
		String addr = mSocket.getRemoteDevice().getAddress();
		IdCardReader reader = IdCardReader.sReaders.get(addr);
		if (reader == null || reader.isLe())
			throw new IOException("no reader at " + addr);
		super.connect();
		mReader = reader;
	}

	@Implementation
	@Override
	protected OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				byte[] answer = mReader.recv(b, off, len);
				if (answer != null) {
					getInputStreamFeeder().write(answer);
					getInputStreamFeeder().flush();		// wakes the reading thread
				}
			}
			@Override
			public void close() throws IOException {
				getInputStreamFeeder().close();
			}
		};
	}
}
