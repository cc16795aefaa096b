package com.caldalin.bn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldalin.bn.DataModel.ServerModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** UdpScanner scan from the page, answered by servers played on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Replies are fields split by "|": the third is the address the screen shows and answers with,
     * the fourth the name.
     */
    private static final String SERVER_A = "pos|9001|http://127.0.0.1:8081/pos|Shop A";
    private static final String SERVER_B = "pos|9001|http://127.0.0.1:8082/pos|Shop B";

    /** Starts scan and opens the screen it asks for, as Android would. */
    private static ActivityController<ServerListActivity> scan(App app, App.Answer[] answer, String args) throws Exception {
        // Robolectric records the activity start instead of running it, so the screen is built
        // below from the recorded intent; answer is an array so the caller gets the Answer back as
        // well.
        answer[0] = app.exec("UdpScanner", "scan", args);
        Intent intent = shadowOf(app.activity).peekNextStartedActivityForResult().intent;
        assertEquals(ServerListActivity.class.getName(),
                app.activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(ServerListActivity.class, new Intent(intent)).setup();
    }

    /** Hands the closed screen's result back to MainActivity, then waits until port 9001 is free. */
    private static void returnResult(App app, ActivityController<ServerListActivity> controller) throws InterruptedException {
        ServerListActivity screen = controller.get();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        // getNext removes the record that peekNext left in place, and its intent is what
        // receiveResult matches to the pending request.
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // 2.5 s lets the scan's socket on port 9001 close before another scan binds it.
        Thread.sleep(2500);
    }

    private static void reply(String message) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = message.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 9001));
        }
    }

    /** Replies until the screen lists count rows (the screen may not listen yet). */
    private static void replyUntil(ListView list, int count, String message) throws Exception {
        // The screen may not be listening yet when the first reply goes out, so replies repeat up
        // to 100 times 50 ms, 5 s in all, idling the looper so received rows reach the adapter.
        for (int i = 0; i < 100 && list.getAdapter().getCount() < count; i++) {
            reply(message);
            Thread.sleep(50);
            App.idle();
        }
        assertEquals(count, list.getAdapter().getCount());
    }

    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void firstServerClosesTheScreenAndAnswersItsAddress() throws Exception {
        // No getprop or ifconfig here: the announcement goes to the Wi-Fi network, 127.0.0.1 alone.
        DhcpInfo wifi = new DhcpInfo();
        wifi.ipAddress = 0x0100007F; // octet 0 in the low bits
        // With all 32 mask bits set the network is this one address, so the announcement stays on
        // 127.0.0.1.
        wifi.netmask = -1;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(wifi);
        try (App app = App.start(); DatagramSocket lastPort = new DatagramSocket(5679, InetAddress.getByName("127.0.0.1"))) {
            lastPort.setSoTimeout(5000);
            App.Answer[] answer = new App.Answer[1];
            ActivityController<ServerListActivity> controller = scan(app, answer, "[{\"isAutoClose\":1}]");
            DatagramPacket announced = new DatagramPacket(new byte[100], 100);
            lastPort.receive(announced);
            assertTrue(new String(announced.getData(), 0, announced.getLength(), StandardCharsets.UTF_8).endsWith("|9001|1.0.0"));
            // With isAutoClose 1 a single reply is enough: returnResult then asserts the screen is
            // finishing.
            replyUntil((ListView) controller.get().findViewById(R.id.serverListView), 1, SERVER_A);
            returnResult(app, controller);
            JSONObject result = answer[0].json();
            assertEquals("http://127.0.0.1:8081/pos", result.getString("ServerUrl"));
            assertFalse(result.getBoolean("cancelled"));
        }
    }

    @Test
    public void listsEachServerOnceAndAnswersTheTappedOne() throws Exception {
        try (App app = App.start()) {
            App.Answer[] answer = new App.Answer[1];
            ActivityController<ServerListActivity> controller = scan(app, answer, "[{\"isAutoClose\":0}]");
            ServerListActivity screen = controller.get();
            ListView list = screen.findViewById(R.id.serverListView);
            replyUntil(list, 1, SERVER_A);
            // SERVER_A is sent again after SERVER_B; the count staying 2 shows a repeated reply
            // adds no row, and B, second to arrive, is row 1.
            reply(SERVER_B);
            reply(SERVER_A);
            Thread.sleep(300);
            App.idle();
            assertEquals(2, list.getAdapter().getCount());
            assertFalse(screen.isFinishing());
            assertEquals("Shop B", row(list, 1, R.id.tv_server_name));
            assertEquals("http://127.0.0.1:8082/pos", row(list, 1, R.id.tv_server_address));

            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
            returnResult(app, controller);
            assertEquals("http://127.0.0.1:8082/pos", answer[0].json().getString("ServerUrl"));
        }
    }

    @Test
    public void cancelAnswersCancelled() throws Exception {
        try (App app = App.start()) {
            App.Answer[] answer = new App.Answer[1];
            // With empty arguments the screen stays open until cancel is clicked, which sets
            // RESULT_CANCELED.
            ActivityController<ServerListActivity> controller = scan(app, answer, "[]");
            controller.get().findViewById(R.id.cancelButton).performClick();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
            returnResult(app, controller);
            JSONObject result = answer[0].json();
            // A cancelled scan answers with an empty ServerUrl and cancelled true, read the same
            // way as a chosen server.
            assertEquals("", result.getString("ServerUrl"));
            assertTrue(result.getBoolean("cancelled"));
        }
    }

    @Test
    public void reloadClearsTheListAndScansAgain() throws Exception {
        try (App app = App.start()) {
            App.Answer[] answer = new App.Answer[1];
            ActivityController<ServerListActivity> controller = scan(app, answer, "[{\"isAutoClose\":0}]");
            ServerListActivity screen = controller.get();
            ListView list = screen.findViewById(R.id.serverListView);
            View reload = screen.findViewById(R.id.reloadButton);
            // While a scan runs, the reload button is disabled and carries an animation; both are
            // checked again after the scan ends and after reload.
            assertFalse(reload.isEnabled());
            assertNotNull(reload.getAnimation());
            replyUntil(list, 1, SERVER_A);

            // The scan listens for 30 s, then the reload button comes back.
            for (int i = 0; i < 400 && !reload.isEnabled(); i++) {
                Thread.sleep(100);
                App.idle();
            }
            assertTrue(reload.isEnabled());
            assertEquals(null, reload.getAnimation());
            // As in returnResult, 2.5 s pass before port 9001 is bound again.
            Thread.sleep(2500);

            reload.performClick();
            // Reload empties the list at once, before any reply to the new scan arrives.
            assertEquals(0, list.getAdapter().getCount());
            assertFalse(reload.isEnabled());
            assertNotNull(reload.getAnimation());
            replyUntil(list, 1, SERVER_B);
            assertEquals("Shop B", row(list, 0, R.id.tv_server_name));
            controller.get().findViewById(R.id.cancelButton).performClick();
            returnResult(app, controller);
        }
    }

    @Test
    public void aStoppedScansTimerLeavesTheNextScanRunning() throws Exception {
        // Collects every list the listener is given when a scan ends; staying empty shows neither
        // scan reported an end.
        List<List<?>> ends = new CopyOnWriteArrayList<>();
        BroadcastServerUDP udp = new BroadcastServerUDP();
        udp.setMessageListener(new BroadcastServerUDP.OnReceiveBroadcastMessageListener() {
            @Override
            public void onReceiveMessage(ServerModel model) {
            }

            @Override
            public void onReceiveMessage(List<ServerModel> lists) {
                ends.add(lists);
            }
        });
        long firstStart = System.currentTimeMillis();
        // The first scan starts at firstStart; after 3 s it is stopped and a second started, whose
        // 30 s run out about 33 s after firstStart.
        udp.getServerInfo();
        Thread.sleep(3000);
        udp.stopReceive();
        udp.getServerInfo();
        // Until the stopped scan's 30 s are over by 1 s; the new scan has 2 s left.
        while (System.currentTimeMillis() - firstStart < BroadcastServerUDP.RECEIVE_TIME + 1000) {
            Thread.sleep(100);
            App.idle();
        }
        assertTrue(ends.isEmpty());
        // The second scan must still be receiving; it is then stopped and port 9001 given time to
        // free.
        assertTrue(udp.mIsReceiveBroadcast);
        udp.stopReceive();
        Thread.sleep(2500);
    }
}
