package am.util.printer;

import com.caldalin.bn.LogUtil;
import com.caldalin.bn.MPOSApplication;
import com.caldalin.bn.PdwPrintDataMaker;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;

/**
 * Prints on a network ESC/POS printer (80 mm paper) over TCP.
 */
public class EscPos {
    private static final String TAG = "EscPos";
    private static final int CONNECT_TIMEOUT = 5000;
    public static final int ERROR_CONNECT = 1;
    public static final int ERROR_WRITE = 2;

    /**
     * @return 0 when every byte was sent, ERROR_CONNECT when the printer can't be reached,
     * ERROR_WRITE when sending failed
     */
    public static int print(JSONArray printdata, String ip, int port) {
        try (Socket socket = new Socket()) {
            try {
                socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
            } catch (IOException e) {
                LogUtil.e(TAG, "connect: " + e.getMessage());
                return ERROR_CONNECT;
            }
            OutputStream out = socket.getOutputStream();
            for (byte[] bytes : new PdwPrintDataMaker(MPOSApplication.CONTEXT, printdata).getPrintData(80)) {
                out.write(bytes);
            }
            out.flush();
            return 0;
        } catch (IOException e) {
            LogUtil.e(TAG, "write: " + e.getMessage());
            return ERROR_WRITE;
        }
    }
}
