/*
 * Finds servers on the local network over UDP. getServerInfo clears the result lists, broadcasts
 * this device's IP, reply port and interface version to ports 5670 to 5679, and listens for
 * replies on port 9001 for 30 seconds. Each reply goes from the receive thread to mHandler, which
 * parses the pipe-separated text, drops repeated addresses and reports each new ServerModel to the
 * listener. A timer thread then posts the end-of-scan message, which clears the flags and hands
 * the whole list to the listener. The broadcast address comes from eth0 properties, then ifconfig
 * output, then Wi-Fi DHCP data.
 */
package com.caldalin.bn;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caldalin.bn.DataModel.ServerModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class BroadcastServerUDP {
    // 定义常量
    public static final int RECEIVE_TIME = 30 * 1000;
    private static final String TAG = "BroadcastServerUDP";
    private static final String SEPARATOR = "|";
    private static final String INTERFACE_VERSION = "1.0.0";  //  接口版本号
    private static final int SEND_SERVER_SUCCESS = 11;
    private static final int RECEIVE_SERVER_SUCCESS = 10;
    /**
     * Used as the receive socket's timeout in milliseconds, so the receive loop rechecks
     * mIsReceiveBroadcast at least every 2 s.
     */
    private static final int TIMEOUT_SECOND = 2000; // 广播超时时间
    private static final int SEND_PORT = 5670; // 端口
    /**
     * Replies are expected on this port, and its number is also sent in each announcement so
     * servers know where to answer.
     */
    private static final int RECEIVE_PORT = 9001;

    // 变量
    public volatile Boolean mIsReceiveBroadcast = false;
    /**
     * Servers found in the current scan; null before the first scan, then cleared at the start of
     * each new one.
     */
    public List<ServerModel> mServerList;
    /**
     * Addresses already reported in this scan, used to drop repeated replies.
     */
    public List<String> mServerAddressList;
    /**
     * Set while a scan runs; getServerInfo ignores calls until the timer or stopReceive clears it.
     */
    private Boolean mIsStarting = false;
    // Counts the scans started, so the timer of a stopped scan cannot end a later one.
    private int mScanCount = 0;

    /**
     * Built with the constructing thread's Looper, so this class must be created on a thread that
     * has one; all list changes and listener calls run there, one at a time.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RECEIVE_SERVER_SUCCESS:
                    String str = (String) msg.obj;
                    if (StringUtil.isNullOrEmpty(str)) {
                        Log.d(TAG, "收到的数据为空");
                        break;
                    }
                    String[] arrayStr = str.split("\\|");
                    ServerModel model = new ServerModel();
                    // With fewer than three fields the model is still added, with no address and
                    // no duplicate check.
                    if (arrayStr.length >= 3) {
                        // An address already seen in this scan ends handling, so each server is
                        // reported once per scan.
                        if (!mServerAddressList.contains(arrayStr[2])) {
                            model.setServerAddress(arrayStr[2]);
                            mServerAddressList.add(arrayStr[2]);
                        } else {
                            break;
                        }
                    }
                    if (arrayStr.length >= 4) {
                        model.setServerName(arrayStr[3]);
                    }
                    // Each new server is reported at once; the complete list follows when the scan
                    // ends.
                    mServerList.add(model);
                    if (mMessageListener != null) {
                        mMessageListener.onReceiveMessage(model);
                    }
                    Log.d(TAG, str);
                    break;
                // Sent once RECEIVE_TIME has passed. Clearing the flags ends the receive loop and
                // lets getServerInfo start a new scan. A stopped scan's timer is ignored.
                case SEND_SERVER_SUCCESS:
                    if (msg.arg1 != mScanCount) {
                        break;
                    }
                    mIsStarting = false;
                    mIsReceiveBroadcast = false;
                    if (mMessageListener != null) {
                        mMessageListener.onReceiveMessage(mServerList);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private OnReceiveBroadcastMessageListener mMessageListener;

    public interface OnReceiveBroadcastMessageListener {
        void onReceiveMessage(ServerModel model);
        void onReceiveMessage(List<ServerModel> lists);
    }


    /**
     * 获取服务器信息
     */
    public void getServerInfo() {
        if (!mIsStarting) {
            mIsStarting = true;
            final int scan = ++mScanCount;
            // The lists are created together on first use and only cleared afterwards, so anyone
            // holding mServerList keeps seeing the same object.
            if(mServerList == null) {
                mServerList = new ArrayList<>();
                mServerAddressList = new ArrayList<>();
            }else{
                mServerList.clear();
                mServerAddressList.clear();
            }
            // Order matters: sendBroadcastMessage sets mIsReceiveBroadcast before the receive
            // thread starts, so the receive loop does not exit at once.
            sendBroadcastMessage();
            receiveBroadcastMessage();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupt ends the wait early, but the end message is still posted.
                        Thread.sleep(RECEIVE_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // arg1 carries this scan's number for the check against mScanCount.
                    Message msg = mHandler.obtainMessage(SEND_SERVER_SUCCESS, scan, 0);
                    mHandler.sendMessage(msg);
                }
            }).start();
        }
    }

    public void setMessageListener(OnReceiveBroadcastMessageListener listener) {
        mMessageListener = listener;
    }

    public void sendBroadcastMessage() {
        new SendThread().start();
        mIsReceiveBroadcast = true;
    }

    public void receiveBroadcastMessage() {
        new ReceiveThread().start();
    }

    /**
     * 停止接受
     */
    public void stopReceive() {
        // The receive loop exits within TIMEOUT_SECOND. This scan's timer still fires later: if no
        // new scan has started by then the listener gets the list, otherwise the message is
        // ignored.
        mIsStarting = false;
        mIsReceiveBroadcast = false;
    }

    private class ReceiveThread extends Thread {

        @Override
        public void run() {
            try {
                receiveIP();
            }catch (SocketTimeoutException e){
                Log.e(TAG, e.getMessage());
            }catch (Exception e){
                Log.e(TAG, e.getMessage());
            }
        }

        private void receiveIP() throws Exception {
            // If binding fails, the exception reaches run and is logged, and no replies are read
            // in this scan.
            DatagramSocket dgSocket = new DatagramSocket(RECEIVE_PORT);
            dgSocket.setSoTimeout(TIMEOUT_SECOND);
            dgSocket.setReuseAddress(true);
            while (mIsReceiveBroadcast) {
                try {
                    // A fresh 1024-byte buffer for each packet; longer datagrams are cut to this
                    // size.
                    byte[] by = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(by, by.length);
                    dgSocket.receive(packet);
                    // Decoded with the platform default charset, using only the received length.
                    String str = new String(packet.getData(), 0, packet.getLength());
                    Message msg = mHandler.obtainMessage(RECEIVE_SERVER_SUCCESS);
                    msg.obj = str;
                    mHandler.sendMessage(msg);
                }catch (SocketTimeoutException e){
                    Log.e(TAG, e.getMessage());
                }catch (IOException ioe){
                    Log.e(TAG, ioe.getMessage());
                }
            }
            dgSocket.close();
        }
    }

    public class SendThread extends  Thread{

        public SendThread(){
        }

        @Override
        public void run() {
            // Sends one announcement to each of ten ports, 5670 to 5679; the first failure stops
            // the rest.
            int i = 0;
            while(i<10){
                int port = SEND_PORT + i ;
                try {
                    this.BroadcastIP(port);
                    i++;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        private void BroadcastIP(int port) throws Exception {
            DatagramSocket dgSocket = new DatagramSocket();
            dgSocket.setBroadcast(true);
            dgSocket.setReuseAddress(true);
            String  sendMessage = NetUtil.getIP() + SEPARATOR + RECEIVE_PORT + SEPARATOR +
                                    INTERFACE_VERSION;
            byte[] b = sendMessage.getBytes();
            // The broadcast address is worked out again for every port, running the shell lookups
            // each time.
            DatagramPacket dgPacket = new DatagramPacket(b, b.length, getBroadcastAddress(), port);
            dgSocket.send(dgPacket);
            dgSocket.close();
            Log.d(TAG, "send message is ok.");
        }
    }

    /**
     * 计算出来广播地址
     */
    private InetAddress calcBroadcastAddress(InetAddress mask, InetAddress ip) throws IOException {
        // getIntAddress puts the first octet in the low byte, and the loop below writes the low
        // byte first, so octet order is kept.
        int ipaddress = getIntAddress(ip);
        int maskaddress = getIntAddress(mask);
        int broadcast = ipaddress & maskaddress | ~maskaddress;

        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte)((broadcast >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }

    /**
     * 计算广播地址
     */
    private InetAddress getBroadcastAddress() throws IOException {
        InetAddress broadcastAddress;
        String strIp = getCommandResult("/system/bin/getprop","dhcp.eth0.ipaddress").trim();
        String strMask = getCommandResult("/system/bin/getprop","dhcp.eth0.mask").trim();

        // getprop ends its answer with a newline, and prints only that when the property is unset.
        if (!strIp.isEmpty()) {
            InetAddress mask = InetAddress.getByName(strMask);
            InetAddress ip = InetAddress.getByName(strIp);
            Log.d("ws-discovery", "auto ip:" + strIp);
            broadcastAddress =  calcBroadcastAddress(mask, ip);
        } else {
            String strEth = getCommandResult("/system/bin/ifconfig","eth0");
            String[] netInfo = strEth.split(" ");
            if (netInfo.length >= 5) {
                InetAddress mask = InetAddress.getByName(netInfo[4]);
                InetAddress ip = InetAddress.getByName(netInfo[2]);
                Log.d("ws-discovery", "manual ip:" + netInfo[2]);
                broadcastAddress =  calcBroadcastAddress(mask, ip);
            } else {
                // Last resort: Wi-Fi DHCP data, whose int addresses already hold the first octet
                // in the low byte, as getIntAddress does.
                WifiManager wifi = (WifiManager) MPOSApplication.CONTEXT.getSystemService(Context.WIFI_SERVICE);
                DhcpInfo d = wifi.getDhcpInfo();
                Log.d("ws-discovery", "wifi ip:" + Integer.toString(d.ipAddress));
                int broadcast = d.ipAddress & d.netmask | ~d.netmask;
                byte[] quads = new byte[4];
                for (int k = 0; k < 4; k++) {
                    quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
                }
                broadcastAddress =  InetAddress.getByAddress(quads);
            }
        }
        return broadcastAddress;
    }

    /**
     * 获取整型的IP
     */
    private int getIntAddress(InetAddress address){
        byte[] addrs = address.getAddress();

        return ((addrs[3] & 0xFF) << 24) |
                ((addrs[2] & 0xFF) << 16) |
                ((addrs[1] & 0xFF) << 8) |
                (addrs[0] & 0xFF);
    }

    /**
     * 运行命令
     */
    private String getCommandResult(String commands, String args){
        // Empty when the command can't be run.
        String strResult = "";
        Process process = null;
        try {
            // stderr is merged into stdout, so an error message comes back as the result.
            process = new ProcessBuilder(commands, args).redirectErrorStream(true).start();
            InputStream in = process.getInputStream();
            int available = in.available();
            // Waits until some output is buffered; only what is available at that moment is read,
            // so later output is left out.
            while (available == 0) {
                available = in.available();
            }
            byte[] buffer = new byte[available];
            in.read(buffer);
            strResult = new String(buffer);
        } catch (IOException ex) {
            ex.printStackTrace();
        }finally {
            if(process != null){
                // The process is ended once read, whether or not it has finished.
                process.destroy();
            }
        }
        return strResult;
    }

}
