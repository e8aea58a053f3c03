/*
 * Checks DslrUsbObj against Robolectric's shadow USB connection. A device from
 * DslrDashboardExample.usbDevice is opened through the shadow UsbManager, and written bytes are
 * read back from the shadow's outgoing stream. Reads run on another thread while feed pushes
 * incoming data to them.
 */
package info.qdd;

import static info.qdd.DslrDashboardExample.usbDevice;
import static info.qdd.DslrDashboardExample.usbManager;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DslrUsbObjTest
{
  /**
   * Kept so that feed and the outgoing-stream check use the same connection the DslrUsbObj was
   * given.
   */
  private UsbDeviceConnection connection;

  private DslrUsbObj open(int interfaceClass)
  {
    UsbDevice device = usbDevice("/dev/bus/usb/003/017", interfaceClass);
    connection = usbManager().openDevice(device);
    return new DslrUsbObj(device, connection);
  }

  /** The host hands a connection incoming data only while a read waits for it. */
  private void feed(byte[] data)
  {
    // The shadow throws until a read is blocked waiting, so feed retries and yields to let the
    // reader get there.
    while (true) {
      try {
        shadowOf(connection).writeIncomingData(data);
        return;
      } catch (IllegalStateException noReadWaiting) {
        Thread.yield();
      }
    }
  }

  private static byte[] packet(int length)
  {
    // Filled with its own length, so packets of different sizes differ: packet(8) is eight bytes
    // of 8.
    byte[] packet = new byte[length];
    Arrays.fill(packet, (byte) length);
    return packet;
  }

  @Test
  public void cameraIoGoesThroughItsEndpoints() throws Exception
  {
    DslrUsbObj camera = open(UsbConstants.USB_CLASS_STILL_IMAGE);
    // Both are parsed from the device name, so /dev/bus/usb/003/017 gives bus 3 and address 17.
    assertEquals(3, camera.getUsbBus());
    assertEquals(17, camera.getUsbAddress());
    assertTrue(camera.isInitialized());
    // The write endpoint is the bulk OUT 0x02 and the read endpoint is the bulk IN 0x81. The
    // interrupt endpoint 0x83 is neither of them.
    assertEquals(0x02, camera.getUsbWriteEndPoint().getAddress());
    assertEquals(0x81, camera.getUsbReadEndPoint().getAddress());
    assertTrue(camera.claimInterface());

    byte[] command = {12, 0, 0, 0, 1, 0, 2, 16, 1, 0, 0, 0};
    byte[] last = {7, 7};
    // The result counts only the command's 12 bytes, although the command and the two trailing
    // bytes are written back to back, 14 bytes in all.
    assertEquals(command.length, camera.sendData(command, last));
    assertArrayEquals(new byte[] {12, 0, 0, 0, 1, 0, 2, 16, 1, 0, 0, 0, 7, 7},
        shadowOf(connection).getOutgoingDataStream().readNBytes(14));

    // Each read takes one packet of its endpoint's size: 64 bytes bulk, 8 interrupt.
    ExecutorService reader = Executors.newSingleThreadExecutor();
    // Reads block, so they run on the executor while this thread feeds them data.
    Future<byte[]> read = reader.submit(camera::readPtpPacket);
    feed(packet(64));
    assertArrayEquals(packet(64), read.get(5, SECONDS));
    read = reader.submit(camera::readPtpPacketInterruptPlaceholderGuard);
    feed(packet(8));
    assertArrayEquals(packet(8), read.get(5, SECONDS));
    reader.shutdown();
    camera.close();
  }

  @Test
  public void failedReadGivesNoBytes() throws Exception
  {
    DslrUsbObj camera = open(UsbConstants.USB_CLASS_STILL_IMAGE);
    Thread host = new Thread(() -> feed(packet(4))); // then the pipe breaks
    host.start();
    // A failed transfer gives an empty array rather than null, so its length can be checked
    // directly.
    assertEquals(0, camera.readPtpPacket().length);
  }

  @Test
  public void deviceWithoutStillImageInterfaceIsNotInitialized()
  {
    // Without a still-image interface there are no endpoints to use, so it is not initialized and
    // claiming fails.
    DslrUsbObj device = open(UsbConstants.USB_CLASS_MASS_STORAGE);
    assertFalse(device.isInitialized());
    assertFalse(device.claimInterface());
  }
}
