package nl.lorvitro.oscseq;

import java.net.InetAddress;

/**
 * An OSC service found through Bonjour: its advertised name, resolved address and port, and the
 * full DNS-SD name that serviceLost matches.
 */
final class DetectedDevice
{
    String name;
    InetAddress address;
    int port;
    String fullName;

    DetectedDevice(String name, InetAddress address, int port, String fullName)
    {
	this.name = name;
	this.address = address;
	this.port = port;
	this.fullName = fullName;
    }

    final DetectedDevice copy()
    {
	return new DetectedDevice(name, address, port, fullName);
    }
}
