/*
 * Classic Bluetooth serial transport. connectBt checks and rewrites the address, then sets up the
 * adapter and an RFCOMM socket. It connects on a worker thread that a polling loop waits on, and
 * finally starts RecvThread, which reads blocks into the shared frame buffers under mRxLock and
 * sets mResult. sendCmdData writes straight to the socket's output stream, and disconnectBt closes
 * the streams under the same lock. scanDevice broadcasts bonded and discovered devices as
 * "invs.blt" intents with cmd 2.
 */
package com.telvetor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Blt2 extends BltBase {
	/**
	 * Volatile so that the polling loop in connSock sees the value written by the connect thread.
	 */
	private volatile int	mConnect = 0;		// 蓝牙连接状态, 0表示连接中, 1成功, -1失败
	private BluetoothSocket	mSocket = null;
	private OutputStream    os = null;
	private InputStream	is = null;
	RecvThread		mRecvThread = null;
	
	public Blt2(Context context) {
		mContext = context;
	}

	/**
	 * enable() only asks the adapter to turn on and does not wait, so true can come back while the
	 * radio is still starting.
	 */
	public boolean initialize() {
		mBltAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBltAdapter == null) return false;
		if (!mBltAdapter.isEnabled()) mBltAdapter.enable();
		return true;
	}
	
	/**
	 * Fallback that calls createRfcommSocket(int) through reflection on channel 1. Any reflection
	 * failure returns false and leaves mSocket as it was.
	 */
	private boolean initSock1(BluetoothDevice device) {
		try {
			Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
			try {				
				mSocket = (BluetoothSocket) m.invoke(device, 1);
				return true;
			} catch (IllegalArgumentException e) {				
			} catch (IllegalAccessException e) {				
			} catch (InvocationTargetException e) {				
			}
		} catch (NoSuchMethodException e) {
		}
		return false;
	}
	
	/**
	 * Discovery is cancelled before the socket is made. If the service-record socket throws
	 * IOException, initSock1 is tried on the same device.
	 */
	private boolean initSock(String addr) {
		boolean result = false;
		mBltAdapter.cancelDiscovery();
		BluetoothDevice device = mBltAdapter.getRemoteDevice(addr);
		try {
			mSocket = device.createInsecureRfcommSocketToServiceRecord(InvsUid.MY_UUID); 
			result = true;
		} catch (IOException e) {			
			result = initSock1(device);
		}
		return result;
	}
	
	private boolean connSock() {
		// connect() blocks, so it runs on its own thread and sets mConnect to 1 or -1 for the loop
		// below. mConnect is cleared before the thread starts, so a fast connect is not lost.
	    mConnect = 0;
		Thread thd = new Thread(){
			public void run() {
				try {
					mSocket.connect();
	        	    		mConnect = 1;
	        	    		return;
	        	    	} catch (IOException e) {
	        		}
				mConnect = -1;
			}	        	
	        };
	        thd.start();

		int iCount = 0;
		boolean result = false;
		// This loop polls every 150 ms for up to 101 rounds, about 15.1 s. On timeout it returns
		// false, and connectBt closes the socket.
		do {
			SystemClock.sleep(150);
			if (mConnect != 0) {
				if (mConnect != -1) {
					try {
						os = mSocket.getOutputStream();        	
						is = mSocket.getInputStream();
						result = true;
					} catch (IOException e) {
					}						    					
				} 				
				break;
			}
		} while(++iCount <= 100);
		return result;
	}
	
	/**
	 * The streams are closed while the write lock is held, so the close does not land in the
	 * middle of a buffer update in recvData. A blocked is.read then fails, and RecvThread ends
	 * through its catch path. Close errors are ignored, and the fields are nulled either way.
	 */
	@Override
	public void disconnectBt() {
		mWlt = null;
		mRxLock.writeLock().lock();
		if (mSocket != null) {
			try {
				if (os != null) os.close();
				if (is != null) is.close();
				mSocket.close();
			} catch (Exception e) {
			}
			os = null;
			is = null;
			mSocket = null;
		}
		mRxLock.writeLock().unlock();
	}
	
	/**
	 * Returns true only once the socket is connected, both streams are open and RecvThread has
	 * started. The connected state itself is reported by RecvThread, while each failure path
	 * reports false here.
	 */
	public boolean connectBt(String addr) {
		boolean result = false;
		mWlt = null;
		if ((addr == null) || (addr == "") || (!BluetoothAdapter.checkBluetoothAddress(addr))) {
			callOnBtState(false);
			return false;
		}
		// Example: "00:0E:0B:12:34:56" is kept in mAddr1, and substring(8) is ":12:34:56", so the
		// socket connects to "00:0E:0E:12:34:56".
		if (addr.indexOf("00:0E:0B") == 0) {
			mAddr1 = addr;
			addr = "00:0E:0E" + mAddr1.substring(8);
		} else {
			mAddr1 = null;
		}
		mAddr = addr;
		if (!initialize()) {						// 本地蓝牙
			callOnBtState(false);
		} else {
			if (!initSock(addr)) {					// 准备连接
				callOnBtState(false);
			} else {
				if (!connSock()) {
					disconnectBt();				// closing the socket also ends a pending connect
					callOnBtState(false);
				} else {
					mRecvThread = new RecvThread();
					mRecvThread.start();				// 启动接收线程
					result = true;
				}
			}
		}
		return result;
	}
	
	@Override
	protected boolean sendCmdData(byte[] data) {
		boolean result = false;
		try {
			os.write(data, 0, data.length);
			result = true;
		} catch (Exception e) {
		}
		return result;
	}
	
	 // 设备查找回调
    private BroadcastReceiver	mScanCallback = new BroadcastReceiver() {
    	// Exceptions are swallowed, so a device that cannot be read is just not broadcast.
    	public void onReceive(Context context, Intent intent) {
    		try {
	    		String action = intent.getAction();  
	            if(BluetoothDevice.ACTION_FOUND.equals(action)) {  
	                  BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); 
	                  // The && makes sure getType() is called only on API 18 or later. Devices
	                  // that are not classic type are dropped there.
	                  if ((Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.JELLY_BEAN_MR2) && (btDevice.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC))
	                	  return;
    				  DeviceInfo dev = new DeviceInfo();
    				  dev.name = btDevice.getName();
                      dev.address = btDevice.getAddress();                  
    				  // Devices with this prefix are hidden, matching the rewrite in connectBt.
    				  if (dev.address.indexOf("00:0E:0B") == 0)
    					  return;
    				  Intent devIntent = new Intent();
    				  devIntent.setAction("invs.blt");
    				  devIntent.putExtra("cmd", 2);
    				  devIntent.putExtra("DeviceInfo", dev);
    				  mContext.sendBroadcast(devIntent);
	            }
    		} catch (Exception e) {
    			
    		}
    	}
    };
    
    /**
     * With enable true, bonded devices are broadcast first, then the receiver is registered and
     * discovery started. With false, discovery stops and the receiver is unregistered, and an
     * error from unregistering a receiver that was never registered is ignored.
     */
    public void scanDevice(boolean enable) {
    	if (!initialize()) return;		
    	if (enable) {
    		Object[] lstDevice = mBltAdapter.getBondedDevices().toArray(); 
    		for(int i=0; i<lstDevice.length; i++) {
    			try {
    				BluetoothDevice btDevice = (BluetoothDevice)lstDevice[i]; 
    				DeviceInfo dev = new DeviceInfo();
    				dev.name = btDevice.getName();
                    dev.address = btDevice.getAddress();                  
    				if (dev.address.indexOf("00:0E:0B") == 0)
    					continue;
    				Intent devIntent = new Intent();
    				devIntent.setAction("invs.blt");
    				devIntent.putExtra("cmd", 2);
    				devIntent.putExtra("DeviceInfo", dev);
    				mContext.sendBroadcast(devIntent);
    			} catch (Exception e) {
    			}
    		}
    		
    		IntentFilter intent = new IntentFilter();
    		intent.addAction(BluetoothDevice.ACTION_FOUND);
    		try {
    			mContext.registerReceiver(mScanCallback, intent);
    			mBltAdapter.startDiscovery();
    		} catch (Exception e) {
    			
    		}
    	} else {    		
    		mBltAdapter.cancelDiscovery();
    		try {
    			mContext.unregisterReceiver(mScanCallback);
    		} catch (Exception e) {
    			
    		}
    	}    	
    }
	
	// 数据接收线程
	public class RecvThread extends BltBase.BaseThread {
		/**
		 * Upper bound on the bytes taken by one read.
		 */
		int	m_iBufLen = 4096;
		
		@Override
		public void run() {
			callOnBtState(true);
			while (!isOver()) {
				recvData();
			}
			callOnBtState(false);
		}
		
		/**
		 * The blocking read runs outside the lock, so only the buffer update holds it. If a chunk
		 * does not fit in the space left, the position goes back to 0 and the partial frame is
		 * dropped. On the plain path a read of 0 or -1 does the same.
		 */
		public void recvData() {
			try {    	    	   
				byte[] data = new byte[m_iBufLen];    	 
				int iRecvLen = is.read(data, 0, m_iBufLen);

				mRxLock.writeLock().lock();
				if (mCmd == 7) {
					if (iRecvLen <= mDataExt.length - mPosExt) {
						System.arraycopy(data, 0, mDataExt, mPosExt, iRecvLen);
						mPosExt += iRecvLen;
					} else {
						mPosExt = 0;
					}
					int result = recvPackData();
					if (result == Suc_RecvOk) {
						switch (checkData()) {
						case Suc_RecvOk:
							// mResult takes byte 9 of the checked frame as an unsigned 0 to 255. A
							// CRC error gives 65, and any other checkData result leaves mResult
							// unchanged.
							mResult = mData[9] & 0xFF;
							break;
						case Err_CheckCrc:
							mResult = 65;
							break;
						}
					}
				} else {
					if ((iRecvLen > 0) && (iRecvLen <= mData.length - mPos)) {
						System.arraycopy(data, 0, mData, mPos, iRecvLen);
						mPos += iRecvLen;
					} else {
						mPos = 0;
					}					
					switch (checkData()) {
					case Suc_RecvOk:
						mResult = mData[9] & 0xFF;
						break;
					case Err_CheckCrc:
						mResult = 65;
						break;
					}
				}								
				mRxLock.writeLock().unlock();
			} catch (Exception e) {
				// A failure inside the locked step already holds the lock, so it is taken only once.
				if (!mRxLock.isWriteLockedByCurrentThread()) mRxLock.writeLock().lock();
				// mResult -1 marks the lost link. over() ends the run loop, which then reports
				// false.
				mResult = -1;
				mRecvThread = null;
				os = null;
				is = null;
				mSocket = null;
				mRxLock.writeLock().unlock();
				over();
			}
		}
	}
}
