package cn.com.ralvivan.mediator;

/**
 * Reads an ID card, and reads or writes a SIM card, through a reader plugged into the phone's USB
 * (OTG) port. openUsbDevice must succeed before the other calls.
 */
public interface OTGCardReader {

    void OnDestroy();

    boolean SimInit();

    String TransmitCard(String APDUStr);

    String getApplicationPath();

    String getCardInfo();

    String getSerialNumber();

    String getServerAddress();

    int getServerPort();

    boolean openUsbDevice();

    void readCard();

    String readCard_Sync();

    int readSimICCID(byte[] btICCID);

    void setKey(String KeyName);

    void setServerAddress(String mServerHost);

    void setServerPort(int mServerPort);

    boolean writeSimCard(String imsi, String nationID);

    enum READER_STATUS {
        READ_START,
        READ_SUCCESS,
        READ_FAILED
    }
}
