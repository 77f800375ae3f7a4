/*
 * Keeps the app's OSC network state in static fields: one UdpReceiver for incoming packets, one
 * unbound DatagramSocket for outgoing ones, and a Bonjour advertisement of the receive port.
 * start() must run before anything is sent, because sendToDevice writes to the socket that start()
 * creates. setPort swaps receivers and re-advertises the port. Incoming packets get a time tag,
 * are optionally echoed to devices and are handed to Main. Outgoing messages are either sent at
 * once or grouped by time tag in sendQueue until flushQueue. A timer pings manual devices every
 * two seconds, and the pingValid result it records decides which devices later sends reach.
 */
package nl.lorvitro.oscseq;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Handles OSC network communication
 */
final class OscNetwork {
    private static UdpReceiver receiver = null;
    /**
     * Starting port; start() and setPort overwrite it with the value the receiver reports.
     */
    private static int port = 11015;
    private static DatagramSocket socket;
    /**
     * Holds at most one packet per distinct time tag, waiting for flushQueue; every access
     * synchronizes on this vector.
     */
    private static Vector<OscPacket> sendQueue = new Vector<OscPacket>(0, 1);
    /**
     * Non-null from DNSSD.register until BonjourRegisterListener's callback moves it to
     * activeRegistration.
     */
    static DNSSDRegistration pendingRegistration = null;
    static DNSSDRegistration activeRegistration = null;
    /**
     * Nonzero means the port changed while a registration was still pending; the listener then
     * stops that registration and registers again with getPort().
     */
    static int restartPending = 0;
    private static String serviceName = "";
    static boolean echoEnabled = false;
    /**
     * Resolved once at class load; stays null if the lookup fails, and localHostText then shows
     * "-not found-".
     */
    static InetAddress localAddress = resolveLocalHost();
    static String localHostText = localAddress != null ? localAddress.getHostAddress() : "-not found-";
    private static Timer pingTimer = new Timer();

    private static boolean isStarted() {
        return receiver != null;
    }

    static void start() {
        receiver = new UdpReceiver(port);
        // Copies the receiver's port back so that getPort and the Bonjour advertisement use the
        // value the receiver holds.
        port = receiver.port;
        receiver.start();
        try {
            // If creating the sending socket fails, the exception is only printed and socket stays
            // null.
            socket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (Main.bonjourAvailable) registerBonjour();
    }

    /**
     * Starts advertising the app using a Bonjour-compatible system
     */
    private static void registerBonjour() {
        if (serviceName == null) {
            return;
        }

        // Stops the confirmed registration first, so the old port is no longer advertised once the
        // new one registers.
        if (activeRegistration != null) {
            //stop the current registration before registering again
            activeRegistration.stop();
            activeRegistration = null;
        }
        // Only one register call is in flight at a time; if one is already pending, its callback
        // carries out the restart instead.
        if (pendingRegistration == null) {
            try {
                pendingRegistration = DNSSD.register(0, 0, AppConstants.appName, "_osc._udp", null, null, port, null, new BonjourRegisterListener());
            } catch (DNSSDException e) {
                // Any failure here, including a missing native library or missing DNSSD classes,
                // turns Bonjour off for the rest of the run, so later setPort calls skip
                // re-registering.
                Main.bonjourAvailable = false;
                AppUtils.reportError("Error registering to Bonjour");
                e.printStackTrace();
            } catch (UnsatisfiedLinkError e) {
                Main.bonjourAvailable = false;
                AppUtils.reportError("Error loading Bonjour");
            } catch (NoClassDefFoundError e) {
                Main.bonjourAvailable = false;
                AppUtils.reportError("Error loading DNSSD");
            }
        } else {
            // Stores the new port only as a nonzero flag; the listener tests whether it is nonzero
            // and reads the port from getPort().
            restartPending = port;  //set flag to re-register
        }
        AppUtils.log("Bonjour registration started.");
    }

    static void onPacketReceived(DatagramPacket datagramPacket, long ms, UdpReceiver source) {
        OscPacket packet = new OscPacket(datagramPacket);

        // Drops packets from a receiver that has since been replaced, and packets that carry no
        // messages.
        if (source == receiver) if (packet.messages.size() > 0) {

            if (packet.timeTag == OscPacket.immediateTimeTag) {
                // Replaces the immediate tag with the receive time ms, so downstream code always
                // sees a concrete time.
                packet.timeTag = OscPacket.millisToTimeTag(ms);
            }

            if (echoEnabled) {
                // Echo passes false, so devices that opt out of system messages still receive
                // echoed packets.
                sendToDevices(packet, false);
            }
            Main.handlePacket(packet);
        }
    }

    /**
     * Sets the port and restarts the OSC receiver on that port
     *
     * @param newPort the port to set
     */
    static void setPort(int newPort) {
        // Before start() there is no receiver yet: the port is stored and start() opens it.
        if (newPort == port) {
            return;
        }
        if (receiver != null) {
            UdpReceiver newReceiver = new UdpReceiver(newPort);
            // A port it cannot listen on was reported; the old receiver goes on listening.
            if (!newReceiver.isListening()) {
                return;
            }
            // The old receiver is stopped only after the new one is listening.
            receiver.stop();
            receiver = newReceiver;
            port = receiver.port;
            receiver.start();
            if (Main.bonjourAvailable) {
                registerBonjour();
            }
        } else {
            port = newPort;
        }
    }

    /**
     * Returns the port the receiver listens on
     *
     * @return the port
     */
    static int getPort() {
        return port;
    }

    /**
     * Sends the message directly to the transmitters
     */
    static void sendMessage(OscMessage newMessage, long ms, boolean isSystemMessage) {
        OscPacket newPacket = new OscPacket();
        newPacket.addMessage(newMessage);
        // ms is wall-clock milliseconds; sendPlaying passes the current time plus a delay, while
        // sendTempo passes 0.
        newPacket.timeTag = OscPacket.millisToTimeTag(ms);
        // Passes true, so devices whose sendSystemMessages is false are skipped.
        sendToDevices(newPacket, true);
    }

    /**
     * Adds the specified message to a queue of messages for the specified time stamp
     */
    static void queueMessage(OscMessage newMessage, long nanos) {
        // Calls with equal nanos produce equal tags and share one packet; for example, two calls
        // at the same time followed by one at a different time leave two packets, the first
        // holding two messages.
        byte[] timeStamp = OscPacket.nanosToTimeTag(nanos);
        synchronized (sendQueue) {
            for (OscPacket packet : sendQueue) {
                if (Arrays.equals(packet.timeTag, timeStamp)) {
                    packet.addMessage(newMessage);
                    return;
                }
            }
            OscPacket newPacket = new OscPacket();
            newPacket.addMessage(newMessage);
            newPacket.timeTag = timeStamp;
            sendQueue.add(newPacket);
        }
    }

    /**
     * Sends all queued packets and clears the queue
     */
    static void flushQueue() {
        synchronized (sendQueue) {
            if (sendQueue.size() != 0) {
                for (OscPacket packet : sendQueue) {
                    sendToDevices(packet, false);
                }
                sendQueue.clear();
            } else {
                // Flushing an empty queue reports an error instead of returning quietly.
                AppUtils.reportError("no items in send queue");
            }
        }
    }

    /**
     * Sends an OSC packet to all attached devices
     */
    private static void sendToDevices(OscPacket packet, boolean isSystemMessage) {
        Session session = SequenceEditor2.getContent();
        // Holds the lock on session.devices for the whole loop, so code that also locks the list
        // cannot change it mid-send.
        synchronized (session.devices) {
            for (OscDevice device : session.devices) {
                // A device receives the packet only if it passes every check below: system-message
                // opt-in, a known address, a nonzero port, manual or found, sendTo set, and a
                // valid ping.
                if (isSystemMessage && !device.sendSystemMessages) {
                    continue;
                }
                if (device.address == null) {
                    continue;
                }
                if (device.port == 0) {
                    continue;
                }
                if (!(device.manual || device.found)) {
                    continue;
                }
                if (!device.sendTo) {
                    continue;
                }
                // sendPing updates pingValid only for manual devices.
                if (!device.pingValid) {
                    continue;
                }
                sendToDevice(packet, device);
            }
        }
        // Called once per call, even when no device qualified.
        Flags.onPacketsSent();
    }

    private static void sendToDevice(OscPacket packet, OscDevice device) {
        // The same packet object serves every device; its address and port are overwritten before
        // each serialization, so the bytes are rebuilt per device.
        packet.address = device.address;
        packet.port = device.port;
        byte[] data = new byte[1];
        try {
            data = packet.toBytes();
        } catch (IOException e) {
            AppUtils.reportError("getByteArray failed");
            e.printStackTrace();
        }
        DatagramPacket datagramPacket = new DatagramPacket(data, data.length, packet.address, packet.port);


        try {
            socket.send(datagramPacket);
        } catch (IOException e) {
            // A failed send is reported and the loop moves on to the next device.
            AppUtils.reportError("sending packet to " + datagramPacket.getAddress() + " failed: " + e.getMessage());
        }
    }

    /**
     * Notifies the GUI that something has changed
     */
    static void notifyChanged() {
        if (Main.window != null) {
            Main.window.refresh();
        }
    }

    /**
     * Sends a tempo message to all attached devices
     */
    static void sendTempo(float newTempo) {
        if (isStarted()) {
            OscMessage newMessage = new OscMessage("/OSCseqTempo");
            newMessage.addArgument('f', new Float(newTempo));
            sendMessage(newMessage, 0, true);
        }
    }

    /**
     * Sends a playing boolean to all attached devices
     */
    static void sendPlaying(boolean playing, long delay) {
        if (isStarted()) {
            OscMessage newMessage = new OscMessage("/OSCseqPlaying");
            newMessage.addArgument('i', new Integer(playing ? 1 : 0));
            sendMessage(newMessage, System.currentTimeMillis() + delay, true);
        }
    }

    private static void sendPing() {
        OscMessage message = new OscMessage("/ping");
        message.addArgument('s', "still there?");
        OscPacket packet = new OscPacket();
        packet.addMessage(message);
        // Only manual devices are pinged, each with this immediate tag.
        packet.timeTag = OscPacket.immediateTimeTag;
        Session session = SequenceEditor2.getContent();
        synchronized (session.devices) {
            for (OscDevice device : session.devices) {
                if (device.manual) {
                    packet.address = device.address;
                    packet.port = device.port;
                    byte[] data = new byte[1];
                    try {
                        data = packet.toBytes();
                    } catch (IOException e) {
                        AppUtils.reportError("sendPing: getByteArray failed");
                        e.printStackTrace();
                        // A serialization failure ends the whole ping round, not just this device.
                        return;
                    }
                    DatagramPacket datagramPacket = new DatagramPacket(data, data.length, packet.address, packet.port);


                    try {
                        // pingValid reflects only whether the local send call succeeded; no reply
                        // is awaited. The window refreshes only when the value changes.
                        socket.send(datagramPacket);
                        //if previous result was bad, then notify
                        if (!device.pingValid) {
                            device.pingValid = true;
                            if (Main.window != null) {
                                Main.window.refresh();
                            }
                        }
                    } catch (IOException e) {
                        //if previous result was good, then notify
                        if (device.pingValid) {
                            device.pingValid = false;
                            if (Main.window != null) {
                                Main.window.refresh();
                            }
                        }
                    }

                }
            }
        }
    }

    static void startPingTimer() {
        // Runs the first ping at once and then every 2000 ms on the timer's own thread.
        pingTimer.schedule(new TimerTask() {
            @Override
            public final void run() {
                sendPing();
            }
        }, 0, 2000);
    }

    private static InetAddress resolveLocalHost() {
        InetAddress result = null;
        try {
            result = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            AppUtils.reportError("Error, couldn't resolve local host");
        }
        return result;
    }

    private static String getLocalHostText() {
        if (localAddress != null) {
            return localAddress.getHostAddress();
        } else {
            return "-not found-";
        }
    }

    static void stop() {
        // A cancelled Timer cannot be scheduled again, so startPingTimer throws if called after
        // stop().
        pingTimer.cancel();
        if (receiver != null) {
            receiver.stop();
            // Clearing receiver makes isStarted false, so sendTempo and sendPlaying do nothing and
            // onPacketReceived drops every packet.
            receiver = null;
        }
        if (socket != null) {
            socket.close();
        }
    }
}
