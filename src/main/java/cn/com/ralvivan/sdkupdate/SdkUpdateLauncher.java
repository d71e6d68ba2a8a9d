package cn.com.ralvivan.sdkupdate;

import android.content.Context;

/**
 * Starts SdkLoader's background update once it knows the context and the server's address and
 * port. SdkLoader itself lets only one download run per process.
 */
public class SdkUpdateLauncher {
    private Context context;
    private String serverAddress;
    private int serverPort;

    public void setContext(Context context) {
        this.context = context;
        launch();
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
        launch();
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
        launch();
    }

    private void launch() {
        if (context != null && serverAddress != null && serverAddress.trim().length() > 0 && serverPort > 0) {
            SdkLoader.getInstance().startBackgroundDownload(context, serverAddress, serverPort);
        }
    }
}
