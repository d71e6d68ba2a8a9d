package cn.com.ralvivan.mediator;

/**
 * Reads an ID card, and reads or writes a SIM card, through a Bluetooth reader.
 */
public interface IBluetoothReader {

    void OnDestroy();

    boolean SimInit();

    String TransmitCard(String APDUStr);

    String getApplicationPath();

    String getCardInfo();

    String getSerialNumber();

    String getServerAddress();

    int getServerPort();

    boolean isConnected();

    void readCard();

    String readCard_Sync();

    int readSimICCID(byte[] btICCID);

    boolean registerBlueCard(String cardName);

    void setKey(String KeyName);

    void setServerAddress(String mServerHost);

    void setServerPort(int mServerPort);

    boolean unRegisterBlueCard();

    boolean writeSimCard(String imsi, String nationID);
}
