/*
 * Drives a SIM card through a serial card port and runs as a background HandlerThread that starts
 * itself in its constructor. OpenPort powers and enables the port, waits one second and opens the
 * device streams. readIccid and writeSimCard then write APDU requests built by
 * DeviceProtocolHelper to mOutputStream and read each framed reply back from serialPort, so
 * OpenPort must run first. A no-card reply is answered by writing RECORD_PREFIX. readIccid and
 * writeSimCard call ClosePort on every return, which also powers the port off.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import android_serialport_api.SerialPort;

import cn.com.ralvivan.hardware.CardPortController;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.DeviceProtocolHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortCardReader extends HandlerThread {
	public final String TAG = "SerialPortCardReader";
	protected SerialPort serialPort = null;
	private OutputStream mOutputStream = null;
	private InputStream mInputStream = null;
	private Context context;
	private Handler handler = null;

	/**
	 * Starts the thread at once, so onLooperPrepared runs on the new thread as soon as each
	 * instance is built.
	 */
	public SerialPortCardReader(Handler callback, Context context) {
		super("SerialPortCardReader Handler", Process.THREAD_PRIORITY_BACKGROUND);

		handler = callback;
		this.context = context;
		start();
	}

	/**
	 * The field is static, so it holds the handler of whichever instance's thread prepared its
	 * looper last.
	 */
	private static Handler looperHandler;

	/**
	 * 发送 SELECT_APDU 并检查应答，失败时关闭串口
	 */
	private int selectRootDirectory() {
		byte[] pbuf;
		pbuf = DeviceProtocolHelper.buildApduRequest(DeviceProtocolHelper.SELECT_APDU);
		try {
			if (mOutputStream != null) {
				DeviceLog.d("SENTER.DEVICE_LOG", "serial write:" + ByteUtils.toHexString(pbuf));
				mOutputStream.write(pbuf);
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				mOutputStream.write(DeviceProtocolHelper.RECORD_PREFIX);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			this.ClosePort();
			return -1;
		}

		byte[] data = DeviceProtocolHelper.readSerialResponse(serialPort);
		if (DeviceProtocolHelper.isNoCardResponse(data)) {
			if (mOutputStream != null) {
				try {
					mOutputStream.write(DeviceProtocolHelper.RECORD_PREFIX);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			this.ClosePort();
			return -1;
		}
		return 0;
	}

	/**
	 * Method for close the device
	 */
	public boolean ClosePort() {
		// The streams are dropped together with the port, so the next OpenPort gets them again.
		// The controller is disabled and powered off even when no port was open, and the result is
		// always true, so repeated calls are harmless.
		if (serialPort != null) {
			Log.d(TAG, "ClosePort");
			serialPort.close();
			Log.d(TAG, "ClosePort ok");
			serialPort = null;
			mOutputStream = null;
			mInputStream = null;
		}
		CardPortController.getInstance().disablePort();
		CardPortController.getInstance().powerOff();
		return true;
	}

	/**
	 * 
	 * 使能串口并打开 /dev/ttyHSL1
	 * 
	 * @return 打开失败时返回 false
	 */
	public boolean OpenPort(String factoryId) {
		Log.d(TAG, "OpenPort*****");
		CardPortController.getInstance().powerOn();
		CardPortController.getInstance().enablePort();
		try {
			SystemClock.sleep(1 * 1000); /* 延时 1s */
			// An existing port and its streams are reused, so calling OpenPort twice opens the
			// device only once.
			if (serialPort == null) {
				serialPort = new SerialPort(new File("/dev/ttyHSL1"), 115200, 0);
				Log.d(TAG, "" + serialPort);
			}
			if (mOutputStream == null) {
				mOutputStream = serialPort.getOutputStream();
				Log.d(TAG, "" + mOutputStream);
			}
			if (mInputStream == null) {
				mInputStream = serialPort.getInputStream();
				Log.d(TAG, "" + mInputStream);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			// A failure here returns without ClosePort, which leaves the port powered on and
			// enabled.
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 读取ICCID到 readiccid；返回 0 成功，1 卡片状态不符，-1 通信失败
	 */
	public int readIccid(byte[] readiccid) {
		byte[] pbuf;
		String ccid;

		byte[] data = null;

		// Only the reply to the last APDU in the sequence stays in data and is parsed below.
		for (int i = 0; i < DeviceProtocolHelper.READ_ICCID_APDUS.length; i++) {
			// 建进制报文 送给tty口
			pbuf = DeviceProtocolHelper.buildApduRequest(DeviceProtocolHelper.READ_ICCID_APDUS[i]);

			try {
				if (mOutputStream != null) {
					DeviceLog.d("SENTER.DEVICE_LOG", "serial write:" + ByteUtils.toHexString(pbuf));
					mOutputStream.write(pbuf);
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					mOutputStream.write(DeviceProtocolHelper.RECORD_PREFIX);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				this.ClosePort();
				return -1;
			}

			data = DeviceProtocolHelper.readSerialResponse(serialPort);
			if (DeviceProtocolHelper.isNoCardResponse(data)) {
				if (mOutputStream != null) {
					try {
						mOutputStream.write(DeviceProtocolHelper.RECORD_PREFIX);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				this.ClosePort();
				return -1;
			}
		}
		ccid = DeviceProtocolHelper.parseCcid(data);

		// An empty ICCID, or one containing eight zeros, only triggers a RECORD_PREFIX write. The
		// method still copies it and goes on reading.
		if (ccid.indexOf("00000000") >= 0 || ccid.length() == 0) {
			if (mOutputStream != null) {
				try {
					mOutputStream.write(DeviceProtocolHelper.RECORD_PREFIX);
				} catch (IOException e) {
					e.printStackTrace();
					this.ClosePort();
					return -1;
				}
			}
		}

		byte[] iccidBytes = ccid.getBytes();
		// readiccid must be at least as long as the ICCID text, or arraycopy throws
		// IndexOutOfBoundsException. It is filled even when the method later returns 1 or -1.
		System.arraycopy(iccidBytes, 0, readiccid, 0, iccidBytes.length);

		DeviceLog.d("SENTER.DEVICE_LOG", "iccid ascii:" + ByteUtils.toHexString(iccidBytes));
		data = null;
		pbuf = null;
		for (int i = 0; i < DeviceProtocolHelper.READ_IMSI_APDUS.length; i++) {
			// 建进制报文 送给tty口
			pbuf = DeviceProtocolHelper.buildApduRequest(DeviceProtocolHelper.READ_IMSI_APDUS[i]);
			if (mOutputStream != null) {
				DeviceLog.d("SENTER.DEVICE_LOG", "serial write:" + ByteUtils.toHexString(pbuf));
				try {
					mOutputStream.write(pbuf);
				} catch (IOException e) {
					e.printStackTrace();
					this.ClosePort();
					return -1;
				}
			}

			data = DeviceProtocolHelper.readSerialResponse(serialPort);

			// In this loop a no-card reply does not stop the sequence. The next APDU is still
			// sent, and only the final reply is checked below.
			if (DeviceProtocolHelper.isNoCardResponse(data)) {
				if (mOutputStream != null) {
					try {
						mOutputStream.write(DeviceProtocolHelper.RECORD_PREFIX);
					} catch (IOException e) {
						e.printStackTrace();
						this.ClosePort();
						return -1;
					}
				}
			}
		}

		String sdatab = "";
		// Each byte from index 2 on becomes two lowercase hex characters. For example, nine FF
		// bytes followed by 90 00 give "ffffffffffffffffff9000", which is 22 characters.
		for (int j = 2; j < data.length; j++) {
			sdatab += String.format("%02x", data[j]);
		}
		// 读ccid 返回的数据长度为11个字节，即22个字符，前18个表示iccid，后4个表示9000
		if (sdatab.length() != 22) {
			// 卡的错误信息
			this.selectRootDirectory();
			// selectRootDirectory may already have closed the port. ClosePort checks for null, so
			// this call then only repeats the disable and power-off.
			ClosePort();
			return 1;
		}
		String readICCID = sdatab.substring(0, 18);
		String stadus = sdatab.substring(18, 22);
		// 如果iccid或状态写的不对
		if (!stadus.equalsIgnoreCase("9000") || !readICCID.equalsIgnoreCase("FFFFFFFFFFFFFFFFFF")) {
			this.selectRootDirectory();
			ClosePort();
			return 1;
		}

		// 写iccid
		data = null;
		pbuf = null;
		for (int i = 0; i < DeviceProtocolHelper.READ_IMSI_7FF0_APDUS.length; i++) {

			pbuf = DeviceProtocolHelper.buildApduRequest(DeviceProtocolHelper.READ_IMSI_7FF0_APDUS[i]);

			if (mOutputStream != null) {
				DeviceLog.d("SENTER.DEVICE_LOG", "serial write:" + ByteUtils.toHexString(pbuf));
				try {
					mOutputStream.write(pbuf);
				} catch (IOException e) {
					e.printStackTrace();
					this.ClosePort();
					return -1;
				}
			}

			data = DeviceProtocolHelper.readSerialResponse(serialPort);

			// As in the earlier loop, a no-card reply writes RECORD_PREFIX but does not end the
			// loop.
			if (DeviceProtocolHelper.isNoCardResponse(data)) {
				if (mOutputStream != null) {
					try {
						mOutputStream.write(DeviceProtocolHelper.RECORD_PREFIX);
					} catch (IOException e) {
						e.printStackTrace();
						this.ClosePort();
						return -1;
					}
				}
			}
		}

		// The result of selectRootDirectory is ignored. The bytes checked below are the response to
		// the last READ_IMSI_7FF0_APDUS command.
		this.selectRootDirectory();
		sdatab = "";
		for (int j = 2; j < data.length; j++) {
			sdatab += String.format("%02x", data[j]);
		}
		// Unlike the matching check above, a mismatch on this reply returns -1 rather than 1.
		if (sdatab.length() != 22) {
			// 写iccid返回的数据为11个字节，即22个字符，前18个表示iccid，后4个表示9000
			this.ClosePort();
			return -1;
		}
		String iccid = sdatab.substring(0, 18);
		String state = sdatab.substring(18, 22);
		if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(iccid)) {
			this.ClosePort();
			return -1;
		}
		if (!"9000".equalsIgnoreCase(state)) {
			this.ClosePort();
			return -1;
		}

		this.ClosePort();
		return 0;
	}

	/**
	 * Returns true only when every script step and the final IMSI update are answered as expected.
	 * The port is closed before every return, whether true or false.
	 */
	public boolean writeSimCard(String ImsiStr, String NationIDStr) {
		byte[] pbuf;

		// 手机号的固定部分，每两位交换顺序
		String number = "801986" + NationIDStr.replace("+86", "") + "F";
		// Worked example: NationIDStr "+86123" gives "801986123F", length 10, so pairCount is 5.
		// Swapping each pair gives "08916821F3". An odd length drops the last character.
		int iLength = number.length();
		int pairCount = iLength / 2;
		String swappedNumber = "";
		for (int i = 0; i < pairCount; i++) {
			swappedNumber = swappedNumber + number.substring(1, 2) + number.substring(0, 1);
			number = number.substring(2);
		}
		// Each step starts with '!' and has the form command,S,,expected. The swapped phone-number
		// digits form part of the last command's data.
		String writeStr = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,"
				+ "9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF"
				+ swappedNumber + "FFFFFFFFFFFF,S,,9000";
		// writeStr begins with '!', so element 0 of the split is empty, which is why the loop
		// starts at 1.
		String[] zhilings = writeStr.split("!");
		// 逐条执行写卡脚本
		for (int j = 1; j < zhilings.length; j++) {
			String zh = zhilings[j];
			// A step with no ",," or no comma before it ends the whole write with false.
			int index = zh.indexOf(",,");

			String temp2;
			if (-1 == index) {
				temp2 = "\u5199\u5361\u811a\u672c\u683c\u5f0f\u89e3\u6790\u8fd4\u56de\u5b57\u7b26\u9519\u8bef\uff01";
				Log.d("", temp2);
				this.ClosePort();
				return false;
			}
			// 取结果 ,9000两个逗号之间的
			String rcv = zh.substring(index + 2).trim();
			// 取指令
			zh = zh.substring(0, index);
			index = zh.indexOf(",");
			if (-1 == index) {
				temp2 = "\u5199\u5361\u811a\u672c\u683c\u5f0f\u89e3\u6790\u811a\u672c\u547d\u4ee4\u9519\u8bef\uff01";
				Log.d("", temp2);
				this.ClosePort();
				return false;
			}
			// 下发指令 一个逗号前面的
			zh = zh.substring(0, index);

			byte[] bsendzhiling = new byte[(zh.length()) / 2];
			int k = 0;
			// Each pair of hex digits becomes one byte. A command of odd length would make
			// substring throw StringIndexOutOfBoundsException.
			for (int i = 0; i < zh.length();) {

				bsendzhiling[k] = (byte) Integer.parseInt(zh.substring(i, i + 2), 16);
				i = i + 2;
				k++;
			}
			DeviceLog.d("SENTER.DEVICE_LOG", "bsendzhiling:" + ByteUtils.toHexString(bsendzhiling));

			pbuf = DeviceProtocolHelper.buildApduRequest(bsendzhiling);

			if (mOutputStream != null) {
				DeviceLog.d("SENTER.DEVICE_LOG", "serial write:" + ByteUtils.toHexString(pbuf));
				try {
					mOutputStream.write(pbuf);
				} catch (IOException e) {
					e.printStackTrace();
					this.ClosePort();
					return false;
				}
			}

			byte[] data = DeviceProtocolHelper.readSerialResponse(serialPort);

			if (DeviceProtocolHelper.isNoCardResponse(data)) {
				if (mOutputStream != null) {
					try {
						mOutputStream.write(DeviceProtocolHelper.RECORD_PREFIX);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				this.ClosePort();
				return false;
			}

			// 应答转为十六进制字符串，跳过前两个字节
			String xdata = "";
			for (int i = 2; i < data.length; i++) {
				xdata += String.format("%02x", data[i]);
			}
			// For "9FXX" only the first reply byte after the two skipped ones must be 9F. The rest
			// is not compared, and a reply without that byte fails.
			if ("9FXX".equals(rcv)) {
				String firstByteHex = xdata.substring(0, Math.min(2, xdata.length()));
				if (!"9F".equals(firstByteHex.toUpperCase())) {
					this.ClosePort();
					return false;
				}
			} else {
				// xdata contains no spaces, so the rejoined text equals xdata and is compared
				// exactly with rcv. For "9000" the reply must be 90 00 after the two skipped
				// bytes.
				String[] buff = xdata.split(" ");
				String xdata1 = "";
				for (int i = 0; i < buff.length; i++) {
					xdata1 += buff[i];
					xdata1 = xdata1.trim();
				}
				if (!xdata1.equals(rcv)) {
					this.ClosePort();
					return false;
				}
			}
		}

		// 写IMSI，每两位交换顺序
		String IMSI = "809" + ImsiStr;
		String IMSI_temp = "";
		for (int n = 0; n < IMSI.length();) {
			String IMSI_tr = IMSI.substring(n, n + 2);
			String IMSI_tr1 = IMSI_tr.substring(0, 1);
			String IMSI_tr2 = IMSI_tr.substring(1, 2);
			IMSI_temp = IMSI_temp + IMSI_tr2 + IMSI_tr1;
			n = n + 2;
		}
		String IMSI_zhiling = "A0F4000012" + IMSI_temp + IMSI_temp;
		DeviceLog.d("SENTER.DEVICE_LOG", "IMSI String:" + IMSI_zhiling);
		byte[] imsi_send = new byte[(IMSI_zhiling.length()) / 2];
		int k = 0;
		for (int i = 0; i < IMSI_zhiling.length();) {

			imsi_send[k] = (byte) Integer.parseInt(IMSI_zhiling.substring(i, i + 2), 16);
			i = i + 2;
			k++;
		}

		DeviceLog.d("SENTER.DEVICE_LOG", "IMSI bsendzhiling:" + ByteUtils.toHexString(imsi_send));

		pbuf = DeviceProtocolHelper.buildApduRequest(imsi_send);
		if (mOutputStream != null) {
			DeviceLog.d("SENTER.DEVICE_LOG", "serial write:" + ByteUtils.toHexString(pbuf));
			try {
				mOutputStream.write(pbuf);
			} catch (IOException e) {
				e.printStackTrace();
				this.ClosePort();
				return false;
			}
		}
		byte[] data = DeviceProtocolHelper.readSerialResponse(serialPort);
		// A no-card reply is followed by a RECORD_PREFIX write but not by a return, so the reply
		// is still compared below.
		if (DeviceProtocolHelper.isNoCardResponse(data)) {
			if (mOutputStream != null) {
				try {
					mOutputStream.write(DeviceProtocolHelper.RECORD_PREFIX);
				} catch (IOException e) {
					e.printStackTrace();
					this.ClosePort();
					return false;
				}
			}
		}

		String xdata = "";
		for (int i = 2; i < data.length; i++) {
			xdata += String.format("%02x", data[i]);
		}

		// Only a reply of exactly 90 00 after the two skipped bytes is accepted.
		if (!xdata.equals("9000")) {
			this.ClosePort();
			return false;
		}
		this.ClosePort();
		return true;
	}

	@Override
	protected void onLooperPrepared() {
		super.onLooperPrepared();
		// The handler is built on this thread's looper once it is ready and is stored in the
		// static field.
		looperHandler = new Handler(getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				}
			}
		};
	}
}
