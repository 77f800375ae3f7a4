/*
 * Listens for UDP datagrams on a local port and hands each one, with its arrival time in
 * milliseconds, to OscNetwork.onPacketReceived. The constructor binds the socket, start runs the
 * receive loop on a new thread, and stop clears the running flag and then closes the socket, which
 * ends the blocked receive.
 */
package nl.lorvitro.oscseq;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

final class UdpReceiver implements Runnable
{
  private DatagramSocket socket = null;
  private boolean running = false;

  /**
   * Datagrams longer than 1024 bytes are cut to the buffer length.
   */
  private int bufferSize = 1024;
  int port;  
  
  UdpReceiver(int _port)
  {
    port = _port;

    // With a port of 1024 or below or above 65535, or no local address, socket stays null and
    // run returns at once.
    if (port<=1024 || port>65535 || OscNetwork.localAddress==null)
    {
      AppUtils.reportError("Invalid input port or network interface not found");
    }
    else
    {
      // From a busy port the search moves upward, so with port 8000 it tries 8000 through 8009 and
      // then gives up with socket still null.
      int retries = 0;
      final int MAX_RETRIES = 10;
      
      // try successive ports until one is free
      while ( (socket==null) && (retries < MAX_RETRIES) )
      {
        try
        {
          socket = new DatagramSocket(port);
          AppUtils.log("Udp server listening at " + port + ".");
          break;
        }
        catch (SocketException e)
        {
          AppUtils.reportError("Error connecting to port " + port + ", looking for other free port.");
          port++;
          retries++;
        }
      }
    }
  }
  
  final boolean isListening()
  {
    return socket!=null;
  }

  final void start()
  {
    Thread thread = new Thread(this);
    thread.start();
    thread.setPriority(Thread.MIN_PRIORITY);
  }

  public final void run()
  {
    // A receiver whose constructor found no port does nothing.
    if (socket==null) return;
    
    running = true;
      
    while (running)
    {
      try
      {
        // Each packet gets a new buffer, so the one passed on is not overwritten by the next
        // receive.
        byte[] buffer = new byte[bufferSize];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        socket.receive(packet);
        
        OscNetwork.onPacketReceived(packet, System.currentTimeMillis(), this);
      }
      catch (IOException e)
      {
        // When stop closed the socket, running is already false, so the resulting exception ends
        // the loop silently; otherwise the error is reported and the socket is closed here.
        if (running)
        {
          AppUtils.reportError("Server receiver error...Stopping UDP server");
          closeSocket();
        }
        
        return;
      }
      

    }
  }

  static void stopFromTask(UdpReceiver rec)
  {
    rec.stop();
  }
  
  static void stopFromWindow(UdpReceiver rec)
  {
    rec.stop();
  }
  
  /**
   * A second close reports an error instead of calling close again.
   */
  private void closeSocket()
  {
    if ( (socket!=null) && !socket.isClosed() ) 
    {
      socket.close();
    }
    else
    {
      AppUtils.reportError("Error stopping UDP listener: UDP listener was already stopped");
    }
  }

  final void stop()
  {
    running = false;
    closeSocket();
  }

  
private final class UdpWindowCloseHandler extends WindowAdapter
{
  private UdpReceiver owner;
  
  private UdpWindowCloseHandler()
  {
    owner = UdpReceiver.this;
  }
  
  public final void windowClosing(WindowEvent e)
  {
    UdpReceiver.stopFromWindow(owner);
  }
}
}
