/*
 * Adapts the IBluetoothReader interface to a BluetoothCardReader created in the constructor,
 * forwarding each call to it and returning its results unchanged. Two methods answer without the
 * reader: getApplicationPath returns an empty string and isConnected returns false. OnDestroy ends
 * the reader by quitting the looper it exposes.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.IBluetoothReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.BluetoothCardReader;

public class BCardRead implements IBluetoothReader {

	/**
	 * 构造函数
	 * 
	 * @param callbackHandler
	 *            结果主动回调Handler
	 * @param context
	 */
	public BCardRead(Handler callbackHandler, Context context) {
		mBlueCardReader = new BluetoothCardReader(callbackHandler, context);
	}

	/**
	 * 
	 * 退出读卡线程
	 */
	@Override
	public void OnDestroy() {
		// Quits the looper that the reader returns, which stops that reader's message loop.
		mBlueCardReader.getLooper().quit();
	}

	/**
	 * Created once in the constructor and never reassigned, so every delegating method below can
	 * dereference it.
	 */
	private BluetoothCardReader mBlueCardReader;

	@Override
	public boolean SimInit() {
		return mBlueCardReader.verifyConnection();

	}

	@Override
	public String TransmitCard(String APDUStr) {
		return mBlueCardReader.sendApdu(APDUStr);
	}

	@Override
	public String getApplicationPath() {
		return "";
	}

	@Override
	public String getCardInfo() {
		return mBlueCardReader.buildResultJson();
	}

	@Override
	public String getSerialNumber() {
		// The serial number is answered with the reader's device model.
		return mBlueCardReader.getDeviceModel();
	}

	@Override
	public String getServerAddress() {

		return mBlueCardReader.getServerIp();
	}

	@Override
	public int getServerPort() {

		return mBlueCardReader.getServerPort();
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public void readCard() {

		// The string that startRead returns is dropped here; readCard_Sync below returns it to the
		// caller.
		mBlueCardReader.startRead();
	}

	@Override
	public String readCard_Sync() {

		return mBlueCardReader.startRead();
	}

	@Override
	public int readSimICCID(byte[] btICCID) {

		return mBlueCardReader.readIccid(btICCID);
	}

	@Override
	public boolean registerBlueCard(String cardName) {

		return mBlueCardReader.connectDevice(cardName);
	}

	@Override
	public void setKey(String KeyName) {

		mBlueCardReader.setKeyName(KeyName);
	}

	@Override
	public void setServerAddress(String mServerHost) {

		mBlueCardReader.setServerIp(mServerHost);
	}

	@Override
	public void setServerPort(int mServerPort) {
		mBlueCardReader.setServerPort(mServerPort);

	}

	@Override
	public boolean unRegisterBlueCard() {

		return mBlueCardReader.closeBluetooth();
	}

	@Override
	public boolean writeSimCard(String imsi, String nationID) {

		return mBlueCardReader.runPersonalizeScript(imsi, nationID);
	}

}
