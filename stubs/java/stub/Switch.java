package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the operator's switch, which can't be had here: one program on loopback with
 * SIP-style signalling over UDP and TCP (REGISTER with digest auth, PUBLISH, SUBSCRIBE and NOTIFY,
 * the sign-up MESSAGEs, INVITE, BYE and ACK), the billing server's HTTP sign-up, the carrier's SMS
 * intake, and the pseudo-TLS media relay that echoes each record back.
 *
 * Run: java stub.Switch [--sip PORT] [--http PORT] [--relay PORT] [--media HOST:PORT,...] [user:password ...]
 */
public final class Switch {
    private static final SecureRandom random = new SecureRandom();

    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final HttpServer http;
    private final ServerSocket relay;
    private final String mediaAddresses;
    /** Accounts by user; sign-ups add to them. */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Every SIP message received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** While set, INVITE, BYE and the 200 to an INVITE get no answer. */
    public volatile boolean silent = false;
    private final Map<String, Consumer<String>> registered = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Map<String, String> smsSenders = new ConcurrentHashMap<>();
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    private final List<Socket> relayConnections = new CopyOnWriteArrayList<>();

    public Switch(int sipPort, int httpPort, int relayPort, String mediaAddresses, String... accounts) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        for (String account : accounts) {
            this.accounts.put(account.substring(0, account.indexOf(':')), account.substring(account.indexOf(':') + 1));
        }
        this.mediaAddresses = mediaAddresses;
        udp = new DatagramSocket(new InetSocketAddress(loopback, sipPort));
        tcp = new ServerSocket(udp.getLocalPort(), 50, loopback);
        relay = new ServerSocket(relayPort, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/api/v2/signupWithFirebase.jsp", this::signup);
        http.createContext("/sms", this::sms);
        http.start();
        daemon(this::serveUdp);
        daemon(() -> accept(tcp, this::serveTcp));
        daemon(() -> accept(relay, this::serveRelay));
    }

    public static void main(String[] args) throws IOException {
        int sip = 5060, web = 8080, relayPort = 5070;
        String media = "127.0.0.1:5080";
        List<String> accounts = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--sip": sip = Integer.parseInt(args[++i]); break;
                case "--http": web = Integer.parseInt(args[++i]); break;
                case "--relay": relayPort = Integer.parseInt(args[++i]); break;
                case "--media": media = args[++i]; break;
                default: accounts.add(args[i]);
            }
        }
        Switch server = new Switch(sip, web, relayPort, media, accounts.toArray(new String[0]));
        log("listening: SIP " + server.sipPort() + ", HTTP " + server.httpPort() + ", relay " + server.relayPort());
    }

    public int sipPort() {
        return udp.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int relayPort() {
        return relay.getLocalPort();
    }

    /** Closes every media relay connection, as a relay that goes away does. */
    public void dropRelayConnections() throws IOException {
        for (Socket socket : relayConnections) {
            socket.close();
        }
    }

    public void close() throws IOException {
        udp.close();
        tcp.close();
        relay.close();
        http.stop(0);
        dropRelayConnections();
    }

    private static void log(String line) {
        System.out.println("[switch] " + line);
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "switch");
        thread.setDaemon(true);
        thread.start();
    }

    private static void accept(ServerSocket server, Consumer<Socket> handler) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                daemon(() -> handler.accept(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveUdp() {
        byte[] buffer = new byte[8192];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                SocketAddress from = packet.getSocketAddress();
                onMessage(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8), reply -> {
                    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                    try {
                        udp.send(new DatagramPacket(bytes, bytes.length, from));
                    } catch (IOException e) {
                        log("UDP reply failed: " + e.getMessage());
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveTcp(Socket socket) {
        Consumer<String> reply = text -> {
            try {
                synchronized (socket) {
                    socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                log("TCP reply failed: " + e.getMessage());
            }
        };
        try {
            InputStream in = socket.getInputStream();
            String message;
            while ((message = readMessage(in)) != null) {
                onMessage(message, reply);
            }
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static String readMessage(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0) {
                return null;
            }
            head.append((char) c);
        }
        String length = headers(head.toString()).get("content-length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
        new DataInputStream(in).readFully(body);
        return head + new String(body, StandardCharsets.UTF_8);
    }

    /** Header values by lower-case name; the body under "". */
    private static Map<String, String> headers(String message) {
        Map<String, String> headers = new HashMap<>();
        int end = message.indexOf("\r\n\r\n");
        headers.put("", end < 0 ? "" : message.substring(end + 4));
        for (String line : message.substring(0, end < 0 ? message.length() : end).split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static String response(String status, Map<String, String> request, String extra, String body) {
        return "SIP/2.0 " + status + "\r\nCall-ID: " + request.get("call-id") + "\r\nCSeq: " + request.get("cseq")
                + "\r\n" + extra + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    private static String user(Map<String, String> headers) {
        Matcher matcher = Pattern.compile("sip:([^@>]*)@").matcher(String.valueOf(headers.get("from")));
        return matcher.find() ? matcher.group(1) : "";
    }

    private void onMessage(String message, Consumer<String> reply) {
        received.add(message);
        Map<String, String> headers = headers(message);
        String method = message.substring(0, message.indexOf(' '));
        String body = headers.get("");
        switch (method) {
            case "REGISTER":
                register(headers, reply);
                break;
            case "PUBLISH":
                reply.accept(response("200 OK", headers, "", ""));
                break;
            case "SUBSCRIBE":
                subscribe(headers, reply);
                break;
            case "MESSAGE":
                signupRequest(headers, reply);
                break;
            case "INVITE":
            case "BYE":
                if (!silent) {
                    reply.accept(response("200 OK", headers, "", ""));
                }
                break;
            case "SIP/2.0":
                if (!silent && headers.get("cseq").endsWith("INVITE") && message.startsWith("SIP/2.0 200")) {
                    reply.accept("ACK sip:switch SIP/2.0\r\nCall-ID: " + headers.get("call-id") + "\r\nCSeq: "
                            + headers.get("cseq").split(" ")[0] + " ACK\r\nContent-Length: 0\r\n\r\n");
                }
                break;
            default:
                log("ignored " + method + " " + body);
        }
    }

    private void register(Map<String, String> headers, Consumer<String> reply) {
        String authorization = headers.get("authorization");
        if (authorization == null) {
            String nonce = Long.toHexString(random.nextLong());
            nonces.add(nonce);
            reply.accept(response("401 Unauthorized", headers,
                    "WWW-Authenticate: Digest realm=\"switch\", nonce=\"" + nonce + "\"\r\n", ""));
            return;
        }
        String user = field(authorization, "username");
        String password = accounts.get(user);
        String expected = password == null ? null : md5(md5(user + ":" + field(authorization, "realm") + ":" + password)
                + ":" + field(authorization, "nonce") + ":" + md5("REGISTER:" + field(authorization, "uri")));
        if (nonces.contains(field(authorization, "nonce")) && field(authorization, "response").equals(expected)) {
            registered.put(user, reply);
            reply.accept(response("200 OK", headers, "", ""));
        } else {
            reply.accept(response("403 Forbidden", headers, "", ""));
        }
    }

    /** Type 0 subscribes to each listed address and notifies the registered ones; type 1 ends them. */
    private void subscribe(Map<String, String> headers, Consumer<String> reply) {
        reply.accept(response("200 OK", headers, "", ""));
        Set<String> watched = subscriptions.computeIfAbsent(user(headers), key -> ConcurrentHashMap.newKeySet());
        boolean remove = "1".equals(headers.get("subscription-type"));
        Matcher matcher = Pattern.compile("<([^>]*)>|^([^<>;\"]+)$").matcher(headers.get(""));
        while (matcher.find()) {
            String address = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            if (remove) {
                watched.remove(address);
            } else {
                watched.add(address);
                if (registered.containsKey(address)) {
                    reply.accept("NOTIFY sip:" + user(headers) + " SIP/2.0\r\nCSeq: 1 NOTIFY\r\nContent-Length: "
                            + address.length() + "\r\n\r\n" + address);
                }
            }
        }
    }

    private void signupRequest(Map<String, String> headers, Consumer<String> reply) {
        Map<String, String> request = new HashMap<>();
        for (String line : headers.get("").split("\n")) {
            if (line.indexOf('=') > 0) {
                request.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        String device = request.get("deviceid");
        String number = smsSenders.get(device);
        switch (String.valueOf(request.get("requesttype"))) {
            case "mediaaddress":
                reply.accept(response("200 OK", headers, "", "requesttype=mediaaddress\nmedia=" + mediaAddresses));
                break;
            case "signup":
                if (number != null) {
                    String pin = pins.computeIfAbsent(device, key -> String.format("%06d", random.nextInt(1000000)));
                    reply.accept(response("200 OK", headers, "", "requesttype=sms_ack"));
                    reply.accept(response("200 OK", headers, "", "requesttype=pin_received\npin=" + pin));
                }
                break;
            case "pinverification":
                if (number != null && pins.containsKey(device) && pins.get(device).equals(request.get("pin"))) {
                    String password = newPassword();
                    accounts.put(number, password);
                    reply.accept(response("200 OK", headers, "", "requesttype=success\nusername=" + number + "\npassword=" + password));
                } else {
                    reply.accept(response("200 OK", headers, "", "requesttype=failed"));
                }
                break;
            case "voicecall":
                log("voice call with the sign-up PIN to " + (number != null ? number : request.get("phone")));
                break;
            default:
                log("unknown request " + request);
        }
    }

    private static String newPassword() {
        return String.format("%08d", random.nextInt(100000000));
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String xor(String text, String key) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            result.append((char) (text.charAt(i) ^ key.charAt(i % key.length())));
        }
        return result.toString();
    }

    private static String json(String text) {
        StringBuilder result = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            result.append(c < 0x20 || c == '"' || c == '\\' || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return result.append('"').toString();
    }

    /** The billing server's sign-up: the uid comes XOR-ed with the number, the password goes back XOR-ed with both. */
    private void signup(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String number = query.get("mobileNumber");
        String uid = query.get("uid");
        if (number == null || number.isEmpty() || uid == null || uid.isEmpty()) {
            answer(exchange, "{\"status\":\"0\",\"description\":\"mobileNumber and uid are required\"}");
            return;
        }
        uid = xor(uid, number);
        String password = newPassword();
        accounts.put(number, password);
        log("signed up " + number + " (uid " + uid + ")");
        answer(exchange, "{\"status\":\"1\",\"description\":\"signed up\",\"password\":"
                + json(xor(xor(password, uid), number)) + "}");
    }

    /** The carrier's part: an SMS "IMEI:<device id>" from a number to the sign-up number. */
    private void sms(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String text = String.valueOf(query.get("text"));
        if (text.startsWith("IMEI:") && query.get("from") != null) {
            smsSenders.put(text.substring(5), query.get("from").replaceAll("\\D", ""));
        }
        answer(exchange, "OK");
    }

    /** Pseudo-TLS: ClientHello, then ServerHello and ServerHelloDone; the client's records up to its 40-byte one, then ChangeCipherSpec and a 40-byte record; then each record echoed. */
    private void serveRelay(Socket socket) {
        relayConnections.add(socket);
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            readRecord(in);
            out.write(record(22, new byte[]{2, 0, 0, 38, 3, 3}));
            out.write(record(22, new byte[]{14, 0, 0, 0}));
            while (readRecord(in).length != 40) {
                // ClientKeyExchange and ChangeCipherSpec come before the client's 40-byte record
            }
            out.write(record(20, new byte[]{1}));
            byte[] finished = new byte[40];
            finished[0] = 20;
            out.write(record(22, finished));
            while (true) {
                out.write(record(23, readRecord(in)));
            }
        } catch (IOException e) {
            relayConnections.remove(socket);
        }
    }

    private static byte[] readRecord(DataInputStream in) throws IOException {
        byte[] header = new byte[5];
        in.readFully(header);
        byte[] body = new byte[(header[3] & 0xFF) << 8 | header[4] & 0xFF];
        in.readFully(body);
        return body;
    }

    public static byte[] record(int type, byte[] body) {
        byte[] record = new byte[5 + body.length];
        record[0] = (byte) type;
        record[1] = 3;
        record[2] = 3;
        record[3] = (byte) (body.length >> 8);
        record[4] = (byte) body.length;
        System.arraycopy(body, 0, record, 5, body.length);
        return record;
    }

    private static String field(String header, String name) {
        Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
