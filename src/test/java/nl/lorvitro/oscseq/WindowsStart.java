package nl.lorvitro.oscseq;

import java.net.DatagramSocket;

/**
 * Starts the program on its Windows path (Bonjour on) on this Linux machine. The JDK itself reads
 * os.name when it sets up fonts and sockets, and JmDNS when it sets up its sockets, so these are set
 * up first, as on Linux, and only then the program is told it runs on Windows. Run it with APPDATA
 * pointing at a writable folder (see the README).
 */
public final class WindowsStart
{
	static void pretendWindows() throws Exception
	{
		java.awt.Toolkit.getDefaultToolkit();
		new DatagramSocket().close();
		Class.forName("javax.jmdns.impl.JmDNSImpl");
		System.setProperty("os.name", "Windows 10");
	}

	public static void main(String[] args) throws Exception
	{
		pretendWindows();
		Main.main(args);
	}
}
