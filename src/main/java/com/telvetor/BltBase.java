/*
 * Drives a Bluetooth card reader over a framed request/response byte protocol, and leaves the
 * actual transport to subclasses through sendCmdData and disconnectBt. Public commands go through
 * sendCmd, which resets the shared receive state, sends a request and then polls mResult until it
 * turns nonzero or time runs out. checkData and, for the paged command 7, recvPackData with
 * getPack decide when mData holds a whole reply. Parsed results are kept in shared fields such as
 * mInvsIdCard, mWlt, mParam and mValue, and sendMsg can broadcast them. A daemon timer reports a
 * disconnect through the callback unless stopTimer cancels it first.
 */
package com.telvetor;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class BltBase {
	/**
	 * Return codes of checkData and recvPackData; Err_CheckCrc also covers buffer overflow and a
	 * failed next-page request.
	 */
	static protected final int Suc_RecvContinue = 0;
	static protected final int Suc_RecvOk       = 1;
	static protected final int Err_CheckHead   = 2;
	static protected final int Err_CheckCrc    = 3;
	
	protected BluetoothAdapter mBltAdapter;
	protected String mAddr1 = null;
	protected String mAddr = "";
	protected Timer mTimer = null;
	protected TimerTask mTimerTask = null;
	public Context mContext = null;
	protected int mResult = 0;
	protected int mPos = 0;
	protected int mDataLen = 0;

	/**
	 * Receive buffer for one whole reply: a 7-byte header, then mDataLen bytes. mPos counts the
	 * bytes filled so far.
	 */
	protected byte[] mData = new byte[3000];
	public InvsIdCard mInvsIdCard = null;
	protected IClientCallBack mCallback = null;
	/**
	 * Only clearData takes this lock here, so the counter reset happens as one step.
	 */
	protected ReentrantReadWriteLock mRxLock = new ReentrantReadWriteLock();
	protected int m_iRecvLen= 0;
	protected int mValue = 0;
	protected byte[] mParam = null;
	protected int mPosExt = 0;
	protected int mPackNum = 0;
	/**
	 * Holds a single page of a paged reply, with mPosExt as its fill count; its payload is
	 * appended to mData.
	 */
	protected byte[] mDataExt = new byte[3000];
	protected byte[] mWlt = null;
	/**
	 * Set to 7 only while a paged read is in progress, and cleared once sendCmd's wait ends, so
	 * the receive side can tell which parser applies.
	 */
	protected int mCmd = 0;	
	
	protected abstract boolean sendCmdData(byte[] cmdData);
	protected abstract void disconnectBt();
	
	protected void callOnBtState(boolean is_connect)
	{
		if (mCallback != null)
			mCallback.onBtState(is_connect);
	}

	protected synchronized void stopTimer()
	{
		if (mTimer != null) {
			mTimerTask.cancel();
			mTimer.cancel();
			mTimer = null;
			mTimerTask = null;
		}
	}

	/**
	 * Uses a daemon Timer so a pending timeout does not keep the process alive; when it fires it
	 * reports the link as disconnected.
	 */
	protected synchronized void startTimer(int timeOut)
	{
		mTimer = new Timer(true);
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				// A task that stopTimer has already cancelled or replaced does nothing.
				synchronized (BltBase.this) {
					// Checking identity under the same monitor as stopTimer stops a task that was
					// already cancelled or replaced from clearing the newer timer's fields.
					if (mTimerTask != this) return;
					mTimerTask.cancel();
					mTimer.cancel();
					mTimer = null;
					mTimerTask = null;
				}
				if (mCallback != null)
					mCallback.onBtState(false);
			}
		};
		mTimer.schedule(mTimerTask, timeOut);
	}

	/**
	 * Only resets counters and the result; buffer contents stay and are overwritten by the next
	 * reply.
	 */
	protected void clearData() {
		mRxLock.writeLock().lock();
		mPos = 0;
		mDataLen = 0;
		m_iRecvLen = 0;
		mResult = 0;
		mRxLock.writeLock().unlock();
	}

	// 从前往后判断，0：继续接收（头错误时清空数据后也返回0），1：接收完成，3：错误CRC
	int checkData() {
		int  iLow, iHigh;
		
		if (mPos < 5) { // 总长度不够，需要继续接收。
			mDataLen = 0;
			return Suc_RecvContinue;
		}

		// The length is read once per reply and kept in mDataLen, so later calls skip straight to
		// the completeness check.
		if (mDataLen == 0) {
			if (mPos >= 7) {
				if (!InvsUtil.checkHead(mData)) {
					clearData();
					return Suc_RecvContinue;
				}
				iLow = (mData[6] & 0xff);
				iHigh = (mData[5] & 0xff) << 8;
				// The length is big-endian in bytes 5 and 6; for example 0x01,0x04 gives 260, so
				// the reply is complete once mPos reaches 267.
				mDataLen = iHigh + iLow;
				// A length that cannot fit the 3000-byte buffer throws the data away instead of
				// overrunning it.
				if (mDataLen + 7 > mData.length) {
					clearData();
					return Suc_RecvContinue;
				}
			}
		}
		if (mPos - 7 < mDataLen)
			return Suc_RecvContinue;

		// The XOR runs over the two length bytes, the payload and the trailing checksum byte, so a
		// valid frame gives 0.
		if (InvsUtil.ChkSum(mData, 5, 2+mDataLen) != 0)
			return Err_CheckCrc;

		return Suc_RecvOk;
	}

	private void clearDataExt() {
		mPosExt = 0;
	}

	/**
	 * Page 0 starts a fresh paged read by clearing mData and the page counter; later pages only
	 * reset the page buffer, so mData keeps growing.
	 */
	protected boolean getPack(int packNum) {
		boolean ret = false;
		if (packNum == 0) {
			clearData();
			mPackNum = 0;
		}
		clearDataExt();
		byte[] cmdData = new byte[] {(byte)0xe1, (byte)packNum, (byte)0x32};
		if (sendCmdData(InvsUtil.CmdData(cmdData)))
			ret = true;
		return ret;
	}

	/**
	 * A page is 0xcc, page number, payload length n, n payload bytes and a checksum byte, n+4
	 * bytes in all; a page numbered 0xff ends the reply and any other page triggers a request for
	 * the next one.
	 */
	int recvPackData() {
		if ((mDataExt[0] & 0xff) != 0xcc) {
			clearData();
			return Suc_RecvContinue;
		}
		if (mPosExt >= 3) {
			int pack = mDataExt[1] & 0xff;
			int iLen = mDataExt[2] & 0xff;
			if (mPosExt >= iLen+4) {
				if (InvsUtil.ChkSum(mDataExt, 0, iLen+4) != 0)
					return Err_CheckCrc;

				// Guards the append so a run of pages can never write past the end of mData.
				if (mPos < 0 || mPos + iLen > mData.length)
					return Err_CheckCrc;

				System.arraycopy(mDataExt, 3, mData, mPos, iLen);
				mPos += iLen;
				// 包号0xff表示最后一包
				if (pack == 0xff)
					return Suc_RecvOk;
				else {
					mPackNum++;
					if (!getPack(mPackNum))
						return Err_CheckCrc;
				}
			}
		}
		return Suc_RecvContinue;
	}

	/**
	 * Attaches the parsed card, battery value or parameter bytes only for successful replies to
	 * commands 6, 8 and 0x15. Any exception from the broadcast, including one from a null context,
	 * is dropped.
	 */
	protected void sendMsg(int cmd, boolean succ) {
		Intent intent = new Intent();
		intent.setAction("");
		intent.putExtra("cmd", cmd);
		intent.putExtra("tag", succ);
		if (succ && cmd == 6)
			intent.putExtra("InvsIdCard", mInvsIdCard);
		if (succ && cmd == 8)
			intent.putExtra("value", mValue);
		if (succ && cmd == 0x15)			
			intent.putExtra("param", mParam);

		if (cmd == 1)
			intent.setAction("");
		
		try {
			mContext.sendBroadcast(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Blocks the calling thread in 100 ms steps, so it must not run on the thread that fills in
	 * mResult. A timeout returns whatever mResult still holds, which is 0 after clearData.
	 */
	private int recvCmdResult(int timeOut) {
		long iTick = android.os.SystemClock.uptimeMillis();
		while (android.os.SystemClock.uptimeMillis() - iTick < timeOut) {
			android.os.SystemClock.sleep(100);
			if (mResult != 0)
				break;
		}
		mCmd = 0;
		return mResult;
	}

	protected int sendCmd(int cmd, int timeOut) {
		clearData();
		// Command 7 uses the paged transfer, and mCmd is set before the first request goes out so
		// the first page's reply is already parsed as a page.
		if (cmd == 7) {
			mCmd = cmd;
			if (!getPack(0)) {
				mCmd = 0;
				return -1;
			}
		} else {
			byte[] cmdData = InvsUtil.getCmdData(cmd, mParam);
			if (!sendCmdData(cmdData))
				return -1;
		}

		return recvCmdResult(timeOut);
	}

	public int findCardCmd() {
		return sendCmd(4, 500);
	}
	
	public int SelCardCmd() {
		return sendCmd(5, 500);
	}
	
	public boolean wakeupCmd() {
		return (sendCmd(23, 500) == 0x90);
	}
	
	/**
	 * Reuses the photo bytes from the last successful read, and reads the card again only when
	 * none are cached.
	 */
	public String readPhoto() {
		if ((mWlt == null) && (readCardCmd() != 0x90))
			return "";

		return android.util.Base64.encodeToString(mWlt, android.util.Base64.DEFAULT);
	}
	
	public int readCardCmd() {
		int iCmd;
		boolean bDes = false;

		// Cleared first so that after a failed read readPhoto cannot return the previous card's
		// photo.
		mWlt = null;
		if (bDes) {
			if (getKey1() == null)
				return 0;
			iCmd = sendCmd(22, 2500);
		} else
			iCmd = sendCmd(6, 2500);

		if (iCmd == 0x90) {
			if (bDes) {
				try {
					byte[] data = new byte[1280];
					System.arraycopy(mData, 14, data, 0, data.length);
					data = InvsDes3.des3EncodeCBC(mParam, null, data);
					System.arraycopy(data, 0, mData, 14, mData.length);
				} catch (Exception ex) {
					return 0;
				}
			}
			// The card fields are parsed from fixed offsets in mData, which is why this runs only
			// after a 0x90 result.
			mInvsIdCard = InvsUtil.IdCardByte2String(mData);
			mWlt = mInvsIdCard.wlt;
		}

		return iCmd;
	}
	
	public InvsIdCard readCard() {
		if (readCardCmd() == 0x90)
			return mInvsIdCard;
		
		return null;
	}

	/**
	 * Fetches the key into mParam through getKey1, reads the card, builds a tagged text record,
	 * encrypts it with 3DES-CBC under that key and Base64-encodes it. resultFlag is 0 on success
	 * and -1 on any failure, and mac holds mAddr1 when set, otherwise mAddr.
	 */
	public Map readCert() {
		mWlt = null;
		Map newMap = new HashMap();
		if (getKey1() == null) {
			sendMsg(6, false);
			newMap.put("resultFlag", -1);
			newMap.put("errorMsg", "");
			if (mAddr1 == null)
				newMap.put("mac", mAddr);
			else
				newMap.put("mac", mAddr1);
			newMap.put("resultContent", null);
			return newMap;
		}

		if (readCardCmd() == 0x90) {
			newMap.put("resultFlag", 0);
			newMap.put("errorMsg", "");
			if (mAddr1 == null)
				newMap.put("mac", mAddr);
			else
				newMap.put("mac", mAddr1);

			String strCert = "";
			strCert += "<certificate>\r\n";
			strCert += "<partyName>"; strCert += mInvsIdCard.name; strCert += "</partyName>\r\n";

			String strSex = "0";
			if (mInvsIdCard.sex.equalsIgnoreCase(""))
				strSex = "1";

			strCert += "<gender>"; strCert += strSex; strCert += "</gender>\r\n";
			strCert += "<nation>"; strCert += mInvsIdCard.nation; strCert += "</nation>\r\n";
			strCert += "<bornDay>"; strCert += mInvsIdCard.birth; strCert += "</bornDay>\r\n";
			strCert += "<certAddress>"; strCert += mInvsIdCard.address; strCert += "</certAddress>\r\n";
			strCert += "<certNumber>"; strCert += mInvsIdCard.idNo; strCert += "</certNumber>\r\n";
			strCert += "<certOrg>"; strCert += mInvsIdCard.police; strCert += "</certOrg>\r\n";
			strCert += ""; strCert += mInvsIdCard.start; strCert += "";
			strCert += "<expDate>"; strCert += mInvsIdCard.end; strCert += "</expDate>\r\n";
			strCert += "</certificate>\r\n";

			try {
				byte[] data = InvsDes3.des3EncodeCBC(mParam, null, strCert.getBytes("utf8"));
				strCert = android.util.Base64.encodeToString(data, android.util.Base64.DEFAULT);
			} catch (Exception ex) {
				newMap.put("resultFlag", -1);
				newMap.put("errorMsg", "fail");
				if (mAddr1 == null)
					newMap.put("mac", mAddr);
				else
					newMap.put("mac", mAddr1);
				newMap.put("resultContent", null);
				return newMap;
			}
			newMap.put("resultContent", strCert);
		} else {
			newMap.put("resultFlag", -1);
			newMap.put("errorMsg", "");
			newMap.put("mac", mAddr);
			if (mAddr1 == null)
				newMap.put("mac", mAddr);
			else
				newMap.put("mac", mAddr1);
			newMap.put("resultContent", null);
			return newMap;
		}

		return newMap;
	}

	public int readAppCmd() {
		return sendCmd(15, 500);
	}

	/**
	 * Only 16-byte keys are sent; the key becomes mParam, and getCmdData prefixes it with 'B'.
	 */
	public boolean setKey(byte[] bKey) {
		if (bKey.length != 16) {
			sendMsg(20, false);
			return false;
		}

		setParam(bKey);
		if (sendCmd(20, 1500) == 0x90) {
			return true;
		}

		return false;
	}

	public byte[] getKey() {
		if (sendCmd(21, 1500) == 0x90 && isKeyLenValid()) {
			// The key starts at mData[10], after the 7-byte header and three reply bytes, and the
			// length leaves out those three and the checksum; for example mDataLen 20 gives a
			// 16-byte key.
			mParam = new byte[mDataLen - 4];
			System.arraycopy(mData, 10, mParam, 0, mParam.length);
			return mParam;
		}
		return null;
	}
	
	/**
	 * Rejects a negative key length and one that would read past mData.
	 */
	private boolean isKeyLenValid() {
		return mDataLen >= 4 && 10 + (mDataLen - 4) <= mData.length;
	}

	public byte[] getKey1() {
		if (sendCmd(21, 1500) == 0x90 && isKeyLenValid()) {
			mParam = new byte[mDataLen - 4];
			System.arraycopy(mData, 10, mParam, 0, mParam.length);
			return mParam;
		}
		return null;
	}

	public boolean testDev() {
		if (sendCmd(16, 500) == 0x90) {
			// The single reply byte after the header fields is read as unsigned, 0 to 255.
			mValue = mData[10] & 0xff;
			return true;
		}

		return false;
	}
	
	public int readBat() {
		if (sendCmd(8, 500) == 0x90) {
			mValue = mData[10] & 0xff;
			return mValue;
		}

		return -1;
	}

	public void setCallBack(IClientCallBack cb) {
		mCallback = cb;
	}

	public void setParam(byte[] param) {
		mParam = param;
	}

	/**
	 * Worker thread that can be stopped cooperatively: the run loop polls isOver.
	 */
	public class BaseThread extends Thread {
		public volatile boolean mOver = false;

		public boolean isOver() {
			// Thread.interrupted() checks and clears the calling thread's interrupt status, while
			// the volatile mOver flag makes over() visible to the running thread.
			return interrupted() || mOver;
		}

		public void over() {
			interrupt();
			mOver = true;
		}
	}
}
