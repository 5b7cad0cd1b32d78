/*
 * STAND-IN, not the product's server. It replaces the mpc2 push server that LightApplication
 * starts the push service with ("mpc.example", 8004; stubs/hosts points that name here). It speaks
 * the app's src/main/proto/mpc2.proto over TCP, one varint32-length-delimited Message per frame,
 * and answers as the client's code expects: a reply carries the request's sequence plus one.
 *  - Device_Register_Request: token computed from the device type and code; the connection is
 *    then that device's.
 *  - ping_Request: result_flag tells whether this connection has registered; counted per token.
 *  - Notify_Received: recorded as an acknowledgement (token:sequence).
 * Admin port (loopback, one command a line, one answer line):
 *  PUSH <token> <appCode> <userCode> <content...>  sends a Notify_Indication -> "OK <sequence>"
 *  DROP <token>   closes that device's link     ACKS   lists the acknowledgements
 *  PINGS <token>  the number of pings from that device after it registered
 *  STOP           stops the server
 * By hand: java -cp <classes and protobuf-java> com.velnevik.stubs.PushServer [port] [adminPort]
 */
package com.velnevik.stubs;

import com.velnevik.mpc2.netty.protocol.Mpc2Protocol;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PushServer implements Closeable {
    private final ServerSocket devices;
    private final ServerSocket admin;
    private final Map<String, Link> registered = new ConcurrentHashMap<>();
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private final List<String> acks = new CopyOnWriteArrayList<>();
    private final Map<String, AtomicInteger> pings = new ConcurrentHashMap<>();
    // server-initiated sequences are -2, -4, ...: their replies (sequence + 1) never meet a client's
    private final AtomicInteger indications = new AtomicInteger();

    public PushServer(int port, int adminPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        devices = new ServerSocket(port, 50, loopback);
        admin = new ServerSocket(adminPort, 50, loopback);
        daemon(this::acceptDevices, "push-devices");
        daemon(this::acceptAdmin, "push-admin");
    }

    public static void main(String[] args) throws Exception {
        PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8004,
                args.length > 1 ? Integer.parseInt(args[1]) : 8005);
        System.out.println("push stand-in on " + server.devices.getLocalPort() + ", admin " + server.adminPort());
        while (!server.admin.isClosed()) {
            Thread.sleep(500);
        }
    }

    public int adminPort() {
        return admin.getLocalPort();
    }

    /** The device token this server gives a device. */
    public static String token(String deviceType, String deviceCode) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((deviceType + ":" + deviceCode).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends one admin command line to the server on adminPort and returns its answer line. */
    public static String command(int adminPort, String line) throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), adminPort)) {
            s.setSoTimeout(10000);
            new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8).println(line);
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    @Override
    public void close() throws IOException {
        devices.close();
        admin.close();
        for (Link link : links) {
            link.close();
        }
    }

    private void acceptDevices() {
        try {
            while (true) {
                Link link = new Link(devices.accept());
                links.add(link);
                daemon(link::run, "push-link");
            }
        } catch (IOException closed) {
            // server closed
        }
    }

    private void acceptAdmin() {
        while (!admin.isClosed()) {
            try (Socket s = admin.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8).println(answer(line == null ? "" : line));
            } catch (IOException e) {
                // server closed, or the command's link failed
            }
        }
    }

    private String answer(String line) throws IOException {
        String[] words = line.trim().split(" ", 5);
        Link link = words.length > 1 ? registered.get(words[1]) : null;
        switch (words[0]) {
            case "PUSH":
                if (words.length < 5) {
                    return "ERR usage: PUSH <token> <appCode> <userCode> <content>";
                }
                if (link == null) {
                    return "ERR not registered: " + words[1];
                }
                int sequence = -2 * indications.incrementAndGet();
                link.send(message(Mpc2Protocol.MSG.Notify_Indication, sequence)
                        .setIndication(Mpc2Protocol.Indication.newBuilder().setNotifyIndication(
                                Mpc2Protocol.NotifyIndication.newBuilder().setAppCode(words[2]).setUserCode(words[3])
                                        .setContent(words[4]).setSendTime(System.currentTimeMillis()))));
                return "OK " + sequence;
            case "DROP":
                if (link == null) {
                    return "ERR not registered: " + (words.length > 1 ? words[1] : "");
                }
                link.close();
                return "OK";
            case "ACKS":
                return "OK " + String.join(" ", acks);
            case "PINGS":
                AtomicInteger count = words.length > 1 ? pings.get(words[1]) : null;
                return "OK " + (count == null ? 0 : count.get());
            case "STOP":
                close();
                return "OK";
            default:
                return "ERR unknown command: " + words[0];
        }
    }

    private static Mpc2Protocol.Message.Builder message(Mpc2Protocol.MSG type, int sequence) {
        return Mpc2Protocol.Message.newBuilder().setType(type).setSequence(sequence);
    }

    private static void daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** One device's connection. */
    private class Link {
        private final Socket socket;
        private String token;

        Link(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                Mpc2Protocol.Message m;
                while ((m = Mpc2Protocol.Message.parseDelimitedFrom(socket.getInputStream())) != null) {
                    handle(m);
                }
            } catch (IOException e) {
                // link closed
            } finally {
                close();
            }
        }

        private void handle(Mpc2Protocol.Message m) throws IOException {
            int reply = m.getSequence() + 1;
            switch (m.getType()) {
                case Device_Register_Request:
                    Mpc2Protocol.DeviceRegisterRequest request = m.getRequest().getDeviceRegisterRequest();
                    token = token(request.getDeviceType(), request.getDeviceCode());
                    registered.put(token, this);
                    send(message(Mpc2Protocol.MSG.Device_Register_Response, reply).setResponse(
                            Mpc2Protocol.Response.newBuilder().setResultFlag(true).setDeviceRegisterResponse(
                                    Mpc2Protocol.DeviceRegisterResponse.newBuilder().setDeviceToken(token))));
                    break;
                case ping_Request:
                    if (token != null) {
                        pings.computeIfAbsent(token, t -> new AtomicInteger()).incrementAndGet();
                    }
                    send(message(Mpc2Protocol.MSG.ping_Response, reply)
                            .setResponse(Mpc2Protocol.Response.newBuilder().setResultFlag(token != null)));
                    break;
                case Notify_Received:
                    acks.add(token + ":" + m.getSequence());
                    send(message(Mpc2Protocol.MSG.Notify_Received, reply)
                            .setResponse(Mpc2Protocol.Response.newBuilder().setResultFlag(true)));
                    break;
                default:
                    System.err.println("push stand-in: ignored " + m.getType());
            }
        }

        synchronized void send(Mpc2Protocol.Message.Builder m) throws IOException {
            OutputStream out = socket.getOutputStream();
            m.build().writeDelimitedTo(out);
            out.flush();
        }

        void close() {
            if (token != null) {
                registered.remove(token, this);
            }
            links.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
