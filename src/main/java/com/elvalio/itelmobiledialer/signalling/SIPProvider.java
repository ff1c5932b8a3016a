package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.media.MediaDataPlayer;
import com.elvalio.itelmobiledialer.media.MediaDataReceiver;
import com.elvalio.itelmobiledialer.media.MediaDataRecorder;
import com.elvalio.itelmobiledialer.media.ReceiverThreadTCP;
import com.elvalio.itelmobiledialer.media.SocialMediaSocketManager;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.tls.PseudoTLSSocket;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.IdGenerator;
import com.elvalio.mobiledialer.mycard_21113.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The dialer's SIP client: registration with digest authentication, presence, subscriptions,
 * in-call signalling, sign-up requests and the media sockets, all with the switch named in the
 * settings, over UDP or one TCP connection.
 */
public final class SIPProvider {
    private static final String TAG = "SIPProvider";

    public static boolean debugEnabled = false;
    public static boolean loggingEnabled = false;
    public static volatile boolean registrationFlag = false;
    public static volatile boolean imRegistered = false;
    public static boolean smsSignupEnabled = false;
    public static boolean tlsRtpDisabled = false;
    public static volatile boolean mediaActive = false;
    public static long totalPayloadBytes = 0;
    public static final List<SocketAddress> mediaIps = new CopyOnWriteArrayList<>();
    public static MediaDataReceiver secondaryMediaSession;
    public static PseudoTLSSocket secondaryTlsSocket;

    /**
     * Loaded once for the class and shared by every provider, including one made by a restart.
     */
    private static final StunInfo stunInfo = StunInfo.load();

    public DatagramSocket rtpSocket;
    public PseudoTLSSocket rtpTlsSocket;
    public InetSocketAddress mediaServerAddress;
    public MediaDataReceiver mediaPlayer;
    public final MediaDataRecorder mediaRecorder = new MediaDataRecorder();
    public SocialMediaSocketManager socialMediaSocketManager;
    private ReceiverThreadTCP rtpTcpReceiver;
    public int rtpMode = 0;
    public volatile boolean playRBTFlag = false;

    public volatile int registrationUnrepliedCount = 0;
    /**
     * Receive threads fill this set, so it is synchronized.
     */
    public final Set<String> presenceStore = Collections.synchronizedSet(new HashSet<String>());
    public final RegistrationThread registrationThread;
    public final InCallRetransmissionThread inCallRetransmissionThread;
    private volatile SubscriptionThread subscriptionThread;

    private final Context context;
    private final SharedPreferences preferences;
    private final DatagramSocket signalingSocket;
    private Socket tcpSocket;
    private volatile boolean running = true;
    /**
     * One Call-ID serves every request this provider sends, except BYE, which uses the in-call
     * one.
     */
    private final String callId = UUID.randomUUID().toString();
    /**
     * Rises by one per request, under the instance lock. SUBSCRIBE sends its own id instead.
     */
    private int cseq = 1;
    /**
     * The Expires of the last REGISTER, repeated when a 401 makes it resend with credentials.
     */
    private int lastExpires = 60;
    private String realm;
    private String nonce;
    private String inCallId;

    public SIPProvider(Context context) throws IOException {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        mediaServerAddress = stunInfo.getMediaServerAddress();
        signalingSocket = new DatagramSocket();
        rtpSocket = new DatagramSocket();
        registrationThread = new RegistrationThread(this);
        inCallRetransmissionThread = new InCallRetransmissionThread(this);
        // The UDP receiver runs from construction, even when signalling goes over TCP.
        new Thread(this::receiveUdp, "SIPReceiver").start();
        if (stunInfo.useTCPforSignaling) {
            checkTcpConnection(true);
        }
    }

    public static StunInfo getConfig() {
        return stunInfo;
    }

    public Context getContext() {
        return context;
    }

    /** Starts the registration thread, or wakes it if it was paused. */
    public void startRegistration() {
        if (registrationThread.isAlive()) {
            registrationThread.resumeRegistration();
        } else {
            registrationThread.start();
        }
    }

    /** Opens the media path of a call: the TLS or TCP media connection when configured, then receiving. */
    public void startMedia() throws IOException {
        // The receiver and the social bypass manager are made once per provider; later calls keep
        // them.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaDataReceiver(this);
            if (stunInfo.enableSocialBypass == 1) {
                socialMediaSocketManager = new SocialMediaSocketManager(this);
            }
        }
        // TLS opens a new connection on every call, while the TCP receiver is made only once.
        if (stunInfo.useTLSforRTP && !tlsRtpDisabled) {
            rtpTlsSocket = new PseudoTLSSocket();
            rtpTlsSocket.connect(mediaServerAddress);
        } else if (stunInfo.useTCPforRTP && rtpTcpReceiver == null) {
            Socket socket = new Socket();
            // Waits up to 5 seconds for the media server.
            socket.connect(mediaServerAddress, 5000);
            rtpTcpReceiver = new ReceiverThreadTCP(this, MediaDataPlayer.getInstance(this), mediaPlayer, socket, socialMediaSocketManager);
            rtpTcpReceiver.start();
            rtpTcpReceiver.resumeReceiving(socket);
        }
        mediaActive = true;
        mediaPlayer.reconfigure();
        mediaRecorder.resume();
    }

    /** Stops every thread and socket of this provider. */
    public void stop() {
        // Set first, so the receive loops treat the errors from closing sockets as shutdown, and
        // checkTcpConnection opens no new connection.
        running = false;
        registrationThread.stopRegistration();
        if (subscriptionThread != null) {
            subscriptionThread.stopThread();
        }
        inCallRetransmissionThread.stopThread();
        signalingSocket.close();
        closeTcp();
        rtpSocket.close();
        if (mediaPlayer != null) {
            mediaPlayer.shutdown();
        }
        if (socialMediaSocketManager != null) {
            socialMediaSocketManager.stop();
        }
        if (rtpTcpReceiver != null) {
            rtpTcpReceiver.close();
        }
        // These flags are static, so they stay cleared until a new provider registers.
        registrationFlag = false;
        imRegistered = false;
    }

    public synchronized void sendRegister(int expires) {
        lastExpires = expires;
        String user = preferences.getString("username", "");
        String password = preferences.getString("password", "");
        String headers = "Expires: " + expires + "\r\n";
        // Until a 401 has given a nonce, REGISTER goes without Authorization. The digest is ha1 =
        // md5(user:realm:password), ha2 = md5(REGISTER:uri), response = md5(ha1:nonce:ha2), with
        // no qop or cnonce.
        if (nonce != null) {
            String uri = "sip:" + stunInfo.switchHost;
            String ha1 = md5(user + ":" + realm + ":" + password);
            String ha2 = md5("REGISTER:" + uri);
            headers += "Authorization: Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\""
                    + nonce + "\", uri=\"" + uri + "\", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"\r\n";
        }
        // Counts REGISTERs sent since the last REGISTER response of any code.
        registrationUnrepliedCount++;
        send(request("REGISTER", cseq++, headers, ""));
    }

    public synchronized void sendPresence(String status, String note) {
        send(request("PUBLISH", cseq++, "", status + ";" + note));
    }

    public synchronized void sendSubscribe(String payload, int type, int id) {
        // The id goes out as CSeq, so a 200 carrying that CSeq number removes subscription id.
        send(request("SUBSCRIBE", id, "Subscription-Type: " + type + "\r\n", payload));
    }

    /** Saves the contacts the subscriptions now cover. */
    public void storeSubscribedContacts() {
        preferences.edit().putStringSet("subscribed_contacts", new HashSet<>(DialerService.subscribedContacts)).apply();
    }

    /** Sends an in-call message; the call it names is the one a later BYE ends. */
    public void sendSignalingMessage(ByteArray message) {
        String text = message.toString();
        // Only messages that carry a Call-ID change which call BYE ends.
        String id = parse(text).get("call-id");
        if (id != null) {
            inCallId = id;
        }
        send(text);
    }

    public synchronized void sendBye() {
        send("BYE sip:" + stunInfo.switchHost + " SIP/2.0\r\nCall-ID: " + inCallId + "\r\nCSeq: " + cseq++
                + " BYE\r\nContent-Length: 0\r\n\r\n");
    }

    /** Asks the switch for its media addresses; the answer fills mediaIps. */
    public void checkSocialBypass() {
        sendSignupRequest("mediaaddress");
    }

    /** A media packet from an address not yet known adds it to mediaIps. */
    public void onPacketFrom(SocketAddress address) {
        // mediaIps is a copy-on-write list, so readers can iterate while packets add to it.
        if (!mediaIps.contains(address)) {
            mediaIps.add(address);
        }
    }

    /** Sends a sign-up request (signup, pinverification, voicecall) for this device. */
    public synchronized void sendSignupRequest(String requestType) {
        // One key=value field per line. phone and TEMP_PIN are empty until they have been saved.
        String body = "requesttype=" + requestType + "\ndeviceid=" + IdGenerator.getDeviceId(context)
                + "\nphone=" + preferences.getString("phone", "") + "\npin=" + preferences.getString("TEMP_PIN", "");
        send(request("MESSAGE", cseq++, "", body));
    }

    /** Reopens the TCP signalling connection when it is closed and reconnect is asked. */
    public synchronized void checkTcpConnection(boolean reconnect) {
        // Connects only for TCP signalling, while running, with no open socket, and when reconnect
        // is true.
        if (!stunInfo.useTCPforSignaling || !running || (tcpSocket != null && !tcpSocket.isClosed()) || !reconnect) {
            return;
        }
        try {
            final Socket socket = new Socket();
            // Waits up to 5 seconds. A failure is logged and tcpSocket keeps its old value, so the
            // next send tries again.
            socket.connect(stunInfo.getSwitchAddress(), 5000);
            tcpSocket = socket;
            // Each connection gets its own reader thread, which closes the socket when the stream
            // ends.
            new Thread(() -> receiveTcp(socket), "SIPReceiverTCP").start();
        } catch (IOException e) {
            Log.e(TAG, "TCP connection to the switch failed: " + e.getMessage());
        }
    }

    private synchronized void closeTcp() {
        try {
            if (tcpSocket != null) {
                tcpSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String request(String method, int sequence, String headers, String body) {
        String user = preferences.getString("username", "");
        String address = "<sip:" + user + "@" + stunInfo.switchHost + ">";
        // Each header in headers must end with \r\n, since the blank line follows them directly.
        return method + " sip:" + stunInfo.switchHost + " SIP/2.0\r\nFrom: " + address + "\r\nTo: " + address
                + "\r\nCall-ID: " + callId + "\r\nCSeq: " + sequence + " " + method + "\r\n" + headers
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    private void send(String message) {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        try {
            if (stunInfo.useTCPforSignaling) {
                // Reconnects first if the connection is closed; if there is still no socket, the
                // message is not sent.
                checkTcpConnection(true);
                // tcpSocket is read once, so both writes go to the same socket even if a reconnect
                // replaces it.
                Socket socket = tcpSocket;
                if (socket != null) {
                    socket.getOutputStream().write(bytes);
                    socket.getOutputStream().flush();
                }
            } else {
                signalingSocket.send(new DatagramPacket(bytes, bytes.length, stunInfo.getSwitchAddress()));
            }
            if (debugEnabled) {
                Log.d(TAG, "sent " + message);
            }
        } catch (IOException e) {
            Log.e(TAG, "sending failed: " + e.getMessage());
            // Closing the failed connection makes the next send reconnect.
            if (stunInfo.useTCPforSignaling) {
                closeTcp();
            }
        }
    }

    private void receiveUdp() {
        // Datagrams longer than 4096 bytes are cut to the buffer size.
        byte[] buffer = new byte[4096];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (running) {
            try {
                signalingSocket.receive(packet);
                onMessage(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // After stop closes the socket, receive throws, and the loop ends without logging.
                if (running) {
                    Log.e(TAG, "receiving failed: " + e.getMessage());
                }
            }
        }
    }

    private void receiveTcp(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String message;
            while ((message = readMessage(in)) != null) {
                onMessage(message);
            }
        } catch (Exception e) {
            // A malformed message, such as a non-numeric Content-Length, also ends up here and
            // drops the connection.
            Log.e(TAG, "TCP signalling closed: " + e.getMessage());
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Reads one message from a stream: the headers up to the blank line, then Content-Length bytes. */
    private static String readMessage(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        // Header bytes are read one at a time, each taken as a single char, so non-ASCII header
        // text is not decoded as UTF-8. The body is.
        while (head.indexOf("\r\n\r\n") < 0) {
            if ((c = in.read()) < 0) {
                // End of stream, before or inside a message, gives null and ends the reader.
                return null;
            }
            head.append((char) c);
        }
        String length = parse(head.toString()).get("content-length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
        for (int read = 0; read < body.length; ) {
            int count = in.read(body, read, body.length - read);
            if (count < 0) {
                return null;
            }
            read += count;
        }
        return head + new String(body, StandardCharsets.UTF_8);
    }

    /** The headers of a message by lower-case name, the body under "". */
    private static Map<String, String> parse(String message) {
        Map<String, String> headers = new HashMap<>();
        // Without a blank line the whole text counts as headers, and the body is empty.
        int end = message.indexOf("\r\n\r\n");
        headers.put("", end < 0 ? "" : message.substring(end + 4));
        // Names are lower-cased and values trimmed; a repeated header keeps its last value. "CSeq:
        // 5 REGISTER" maps cseq to "5 REGISTER".
        for (String line : (end < 0 ? message : message.substring(0, end)).split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private void onMessage(String message) {
        if (debugEnabled) {
            Log.d(TAG, "received " + message);
        }
        Map<String, String> headers = parse(message);
        // Text with no CRLF gives an empty first token and matches nothing.
        String[] first = message.substring(0, Math.max(message.indexOf("\r\n"), 0)).split(" ");
        // Responses are routed by the method in CSeq; a response without CSeq goes to no handler.
        String[] sequence = headers.containsKey("cseq") ? headers.get("cseq").split(" ") : new String[]{"0", ""};
        if (first[0].equals("SIP/2.0") && first.length > 1) {
            // A non-numeric code throws: the UDP loop logs it and goes on, and the TCP loop drops
            // its connection.
            int code = Integer.parseInt(first[1]);
            switch (sequence[1]) {
                case "REGISTER":
                    onRegisterResponse(code, headers);
                    break;
                case "SUBSCRIBE":
                    if (code == 200 && subscriptionThread != null) {
                        subscriptionThread.removeSubscription(Integer.parseInt(sequence[0]));
                    }
                    break;
                case "INVITE":
                    inCallRetransmissionThread.onMessageAcknowledged(InCallRetransmissionThread.State.INVITE);
                    break;
                case "BYE":
                    inCallRetransmissionThread.onMessageAcknowledged(InCallRetransmissionThread.State.DISCONNECT);
                    break;
                case "MESSAGE":
                    onSignupAnswer(headers.get(""));
                    break;
                default:
                    break;
            }
        } else if (first[0].equals("NOTIFY")) {
            // The trimmed NOTIFY body is the presence entry.
            presenceStore.add(headers.get("").trim());
        } else if (first[0].equals("ACK")) {
            inCallRetransmissionThread.onMessageAcknowledged(InCallRetransmissionThread.State.ACCEPT);
        }
    }

    private void onRegisterResponse(int code, Map<String, String> headers) {
        // Any REGISTER response counts as a reply, 401 and 403 included.
        registrationUnrepliedCount = 0;
        if (code == 401) {
            // A 401 resends at once with the new realm and nonce, and each further 401 does the
            // same.
            String challenge = headers.get("www-authenticate");
            realm = field(challenge, "realm");
            nonce = field(challenge, "nonce");
            sendRegister(lastExpires);
        } else if (code == 200) {
            registrationFlag = true;
            // IM registration follows the IM setting.
            imRegistered = stunInfo.IM;
            broadcastStatus(context.getString(R.string.registered));
            // Under the lock, two 200s make only one subscription thread, and none is made after
            // stop.
            synchronized (this) {
                if (stunInfo.IM && subscriptionThread == null && running) {
                    subscriptionThread = new SubscriptionThread(this);
                    subscriptionThread.start();
                }
            }
        } else if (code == 403) {
            registrationFlag = false;
            broadcastStatus(context.getString(R.string.invalid_login));
        }
    }

    /** Hands the switch's answer to a sign-up request to the screens; success saves the account. */
    private void onSignupAnswer(String body) {
        Map<String, String> answer = new HashMap<>();
        for (String line : body.split("\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                answer.put(line.substring(0, equals), line.substring(equals + 1).trim());
            }
        }
        String type = answer.get("requesttype");
        if ("mediaaddress".equals(type)) {
            mediaIps.clear();
            // Replaces the whole list. Each entry is split at its last colon into host and port,
            // so a host containing colons keeps them.
            for (String address : answer.get("media").split(",")) {
                int colon = address.lastIndexOf(':');
                mediaIps.add(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
            }
            // Media address answers are not broadcast.
            return;
        }
        if ("success".equals(type)) {
            // commit writes before the broadcast, so receivers read the new values.
            preferences.edit().putString("username", answer.get("username"))
                    .putString("password", answer.get("password")).commit();
        } else if ("pin_received".equals(type)) {
            preferences.edit().putString("TEMP_PIN", answer.get("pin")).commit();
        }
        Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
        intent.putExtra("requesttype", type);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastStatus(String status) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra("com.elvalio.itelmobiledialer.message.update_display_status", status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static String field(String header, String name) {
        // Takes the text between name=" and the next quote: realm="x" gives x.
        int start = header.indexOf(name + "=\"") + name.length() + 2;
        return header.substring(start, header.indexOf('"', start));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Two lower-case hex digits per byte, 32 in all.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
