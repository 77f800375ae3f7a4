/*
 * Runnable that stops the given UdpReceiver when run.
 */
package nl.lorvitro.oscseq;

final class UdpReceiverStopTask implements Runnable
{
  private UdpReceiver rec;
  
  UdpReceiverStopTask(UdpReceiver _rec)
  {
    rec = _rec;
  }
  
  public final void run()
  {
    UdpReceiver.stopFromTask(rec);
  }
  
}
