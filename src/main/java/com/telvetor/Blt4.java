/*
 * Bluetooth Low Energy transport over GATT. connectBt checks and rewrites the address, opens a
 * GATT client and starts a 10 s timer. On connect the callback discovers services, and findService
 * picks one of four UUID sets, turns on notifications for its read characteristic, stops the timer
 * and reports connected. Each notification is added to the shared frame buffers under mRxLock, and
 * sendCmdData splits commands into 20-byte characteristic writes. A disconnect event stops the
 * timer, closes the client and reports false.
 */
package com.telvetor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.List;
import java.util.UUID;

public class Blt4 extends BltBase {
	private BluetoothManager 	mBltManager;
	private BluetoothGatt 		mBltGatt;	
	/**
	 * Set 1 is used until findService picks the set the peripheral actually offers.
	 */
	private UUID		 	mReadSvr = InvsUid.UUID_READ_SRV1;
	private	UUID			mReadCha = InvsUid.UUID_READ_CHA1;
	private	UUID			mWriteSvr = InvsUid.UUID_WRITE_SRV1;
	private	UUID			mWriteCha = InvsUid.UUID_WRITE_CHA1;
	
	private	LeScanCallback	        mScanCallback = null;
	private	BluetoothGattCallback	mGattCallback = null;
	
	public Blt4(Context context) {
		mContext = context;
		initCallback();
	}
	
	/**
	 * Releases the GATT client and nulls it, so the next connection has to build a new one.
	 */
	protected void close() {
		if (mBltGatt != null) {
			mBltGatt.close();
			mBltGatt = null;
		}
	}
	
	@Override
	public void disconnectBt() {
		mWlt = null;
		mAddr = "";
		if (mBltGatt != null) mBltGatt.disconnect();
	}
	
	// 初始化回调
	void initCallback() {
		// 设备查找回调
		mScanCallback = new LeScanCallback() {                             
            // Every scan result is broadcast without filtering, so a device reported more than
            // once is broadcast each time.
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            	try {
            		DeviceInfo dev = new DeviceInfo();
            		dev.name = device.getName();
                    dev.address = device.getAddress();                  
                    
                    Intent intent = new Intent();
            		intent.setAction("invs.blt");
            		intent.putExtra("cmd", 2);
            		intent.putExtra("DeviceInfo", dev);
            		mContext.sendBroadcast(intent);
            	} catch (Exception e) {
            		
            	}
            }
        };
        
        // 蓝牙连接回调
		mGattCallback = new BluetoothGattCallback() {			
			// 发现服务
			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				if (status == BluetoothGatt.GATT_SUCCESS) findService(gatt.getServices());
			}			
			// 连接状态变化
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {              
					// A connection alone is not reported. Success waits until findService has set
					// up notifications.
					mBltGatt.discoverServices();
	            } else if(newState == BluetoothProfile.STATE_DISCONNECTED){
	            	if (mCallback == null) return;
	            	// The timer is stopped and the client closed before false is reported, so a
	            	// handler that reconnects starts from no client.
	            	stopTimer();
	            	close();
	            	mCallback.onBtState(false);	         
	            }
			}
			// 数据接收通知
			@Override
	        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {				
	            // Only the selected read characteristic is buffered. A null value or a chunk that
	            // overflows the free space resets the position and drops the partial frame, and
	            // results are set as in the classic transport.
	            if (characteristic.getUuid().equals(mReadCha)) {
	            	byte[] data = characteristic.getValue();
	            	mRxLock.writeLock().lock();
	            	if (mCmd == 7) {
						if ((data != null) && (data.length <= mDataExt.length - mPosExt)) {
							System.arraycopy(data, 0, mDataExt, mPosExt, data.length);
							mPosExt += data.length;
						} else {
							mPosExt = 0;
						}
						int result = recvPackData();
						if (result == Suc_RecvOk) {
							switch (checkData()) {
							case Suc_RecvOk:
								mResult = mData[9] & 0xFF;
								break;
							case Err_CheckCrc:
								mResult = 65;
								break;
							}
						}
					} else {
						if ((data != null) && (data.length <= mData.length - mPos)) {
							System.arraycopy(data, 0, mData, mPos, data.length);
							mPos += data.length;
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
	            }
	        }	
			// 遍历服务和特征
		    public void findService(List<BluetoothGattService> gattServices) {
		    	// The four UUID fields are switched as a group as soon as a service UUID matches,
		    	// so they stay at the last matched set even when no usable descriptor is found.
		    	for (BluetoothGattService gattService : gattServices) {
		    		List<BluetoothGattCharacteristic> gattCharacteristics = null;
		    		String szSvrUuid = gattService.getUuid().toString();
		    		if (szSvrUuid.equalsIgnoreCase(InvsUid.UUID_READ_SRV1.toString())) { 
		    			mReadSvr = InvsUid.UUID_READ_SRV1;
		    			mReadCha = InvsUid.UUID_READ_CHA1;
		    			mWriteSvr = InvsUid.UUID_WRITE_SRV1;
		    			mWriteCha = InvsUid.UUID_WRITE_CHA1;		    			
		    		} else if (szSvrUuid.equalsIgnoreCase(InvsUid.UUID_READ_SRV2.toString())) {
		    			mReadSvr = InvsUid.UUID_READ_SRV2;
		    			mReadCha = InvsUid.UUID_READ_CHA2;
		    			mWriteSvr = InvsUid.UUID_WRITE_SRV2;
		    			mWriteCha = InvsUid.UUID_WRITE_CHA2;
		    		} else if (szSvrUuid.equalsIgnoreCase(InvsUid.UUID_READ_SRV3.toString())) {
		    			mReadSvr = InvsUid.UUID_READ_SRV3;
		    			mReadCha = InvsUid.UUID_READ_CHA3;
		    			mWriteSvr = InvsUid.UUID_WRITE_SRV3;
		    			mWriteCha = InvsUid.UUID_WRITE_CHA3;
		    		} else if (szSvrUuid.equalsIgnoreCase(InvsUid.UUID_READ_SRV4.toString())) {
		    			mReadSvr = InvsUid.UUID_READ_SRV4;
		    			mReadCha = InvsUid.UUID_READ_CHA4;
		    			mWriteSvr = InvsUid.UUID_WRITE_SRV4;
		    			mWriteCha = InvsUid.UUID_WRITE_CHA4;
		    		} else {
		    			continue;
		    		}
		    		gattCharacteristics = gattService.getCharacteristics();
		    		for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
		    			if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(mReadCha.toString())) {
		    				// This enables delivery only on the phone side. Writing the descriptor
		    				// is what asks the peripheral to send notifications.
		    				mBltGatt.setCharacteristicNotification(gattCharacteristic, true);	
		    				BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(InvsUid.UUID_CCC);	
		    				if (descriptor != null) {		    					
		    					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		    					mBltGatt.writeDescriptor(descriptor);		    					
				    			if (mCallback == null) return;
				    			// 连接完成
				    			stopTimer();
				    			mCallback.onBtState(true);
				    			return;
		    				}
		    			}
		    	}
		    }			
		};
	}
	
	public boolean initialize() {		
		// Any existing client is closed before the adapter is fetched again.
		close();
		mBltManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBltManager == null) return false;
		mBltAdapter = mBltManager.getAdapter();
		if (mBltAdapter == null) return false;
		if (!mBltAdapter.isEnabled()) mBltAdapter.enable();
		return true;
	}
	
	 private boolean connect() {		 
		 // The timer is started before connect(). It is stopped in findService on success or in
		 // the disconnect callback.
		 startTimer(10*1000);
		 return mBltGatt.connect();
     }
	
	/**
	 * True means only that a connection attempt started; the outcome arrives later through
	 * onBtState.
	 */
	public boolean connectBt(String addr) {		
		boolean result = false;
		mWlt = null;
		mAddr1 = null;
		if ((addr == null) || (addr == "") || (!BluetoothAdapter.checkBluetoothAddress(addr))) {
			callOnBtState(false);
			return false;
		}
		// Example: "00:0E:0E:12:34:56" is kept in mAddr1, and the GATT connection goes to
		// "00:0E:0B:12:34:56".
		if (addr.indexOf("00:0E:0E") == 0) {
			mAddr1 = addr;
			addr = "00:0E:0B" + mAddr1.substring(8);
		} else {
			mAddr1 = null;
		}				
		if (!initialize())  {							// 本地蓝牙
			callOnBtState(false);
		} else {
			if ((mAddr != null) && (addr.equals(mAddr)) && (mBltGatt != null)) {
				result = connect();
			} else {
				mAddr = addr;
				BluetoothDevice device = mBltAdapter.getRemoteDevice(mAddr);
				if (device == null) {
					callOnBtState(false);
				} else {
					// autoConnect is false, so a direct connection is attempted once.
					mBltGatt = device.connectGatt(mContext, false, mGattCallback);
					if (mBltGatt == null) {
						callOnBtState(false);
					} else {
						result = connect();						
					}
				}
			}
		}
		return result;
	}
	
	@Override
	protected boolean sendCmdData(byte[] data) {
		boolean result = false;
		if (mBltGatt == null) return false;
		BluetoothGattService service = mBltGatt.getService(mWriteSvr);
        if (service == null) {
        	return false;
        }
        BluetoothGattCharacteristic charac = service.getCharacteristic(mWriteCha);
        if (charac == null) {
        	return false;
        }
        int iCount = 0;
        int iPackLen = 20;
        int iPos = 0;
        while (iPos < data.length) {
        	if ((data.length - iPos) <= iPackLen) {
        		byte[] tmp = new byte[data.length - iPos];
        		System.arraycopy(data, iPos, tmp, 0, tmp.length);       		
        		charac.setValue(tmp);
        		if (mBltGatt.writeCharacteristic(charac)) result = true;
        		break;
        	}
    		byte[] tmp = new byte[iPackLen];
    		System.arraycopy(data, iPos, tmp, 0, tmp.length);
        	charac.setValue(tmp);
        	if (!mBltGatt.writeCharacteristic(charac)) break;
        	// iPos is computed from the count of full chunks, so it always sits on a 20-byte
        	// boundary.
        	iPos = ++iCount * iPackLen;
        	SystemClock.sleep(10);
        }
		return result;
	}
	
	public void scanDevice(boolean enable) {
		try {
			// A live GATT client is kept: initialize() would close it without a state report.
			if ((mBltGatt == null) && !initialize()) return;
			// Recreates both callbacks if they are missing before a scan is started or stopped.
			if (mScanCallback == null) initCallback();									
			if (enable) {
				// Exceptions from starting or stopping the scan are swallowed, so a failed scan
				// sends no broadcasts.
				mBltAdapter.startLeScan(mScanCallback);
			} else {
				mBltAdapter.stopLeScan(mScanCallback);
			}
		} catch (Exception e) {
			
		}
	}
}
