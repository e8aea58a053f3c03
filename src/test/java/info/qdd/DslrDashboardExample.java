/*
 * Runs DslrDashboard's start-up under Robolectric with a camera plugged into the shadow USB host,
 * and supplies the fixtures the other tests import. usbDevice builds a device, addCamera registers
 * it with the shadow UsbManager, and NativeSide records what the activity sends to native code.
 * The test makes its native calls in the order a real run needs: ready, then search, then connect.
 * It prints the calls and asserts nothing.
 */
package info.qdd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Android launches DslrDashboard, here under Robolectric, and this example plays the
 * native Qt side. Run it with: mvn -B -q test -Dtest=DslrDashboardExample
 */
@RunWith(RobolectricTestRunner.class)
public class DslrDashboardExample
{
  /** The native Qt side: takes the three native calls, prints and keeps them. */
  public static class NativeSide extends DslrDashboard
  {
    /**
     * Kept in arrival order, one string per call, because the tests compare the whole list.
     */
    final List<String> calls = new ArrayList<>();

    @Override
    public void usbDeviceList(String devices) { receive("usbDeviceList " + devices); }

    @Override
    public void usbDeviceConnected(int dev_id) { receive("usbDeviceConnected " + dev_id); }

    @Override
    public void logMessage(String message) { receive("logMessage " + message); }

    private void receive(String call)
    {
      System.out.println(call);
      calls.add(call);
    }
  }

  /** A USB device with one interface of the given class: bulk in, bulk out and interrupt in. */
  static UsbDevice usbDevice(String name, int interfaceClass)
  {
    // The interface class is the caller's choice. DslrUsbObj and the camera search use it to tell
    // cameras from other devices.
    UsbInterface iface = new UsbInterface(0, 0, "PTP", interfaceClass, 1, 1);
    // Set in USB terms, where the high bit of an address marks an IN endpoint: 0x81 is bulk in,
    // 0x02 is bulk out and 0x83 is interrupt in. The packet sizes of 64 and 8 are the read sizes
    // DslrUsbObjTest checks.
    iface.setEndpoints(new UsbEndpoint[] {
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1)});
    UsbConfiguration config = new UsbConfiguration(1, "", 0, 0);
    config.setInterfaces(new UsbInterface[] {iface});
    // Vendor 1200 and product 1300 come back in the usbDeviceList line, together with the name and
    // the "Camera" product string.
    return new UsbDevice.Builder(name, 1200, 1300, 0, 0, 0, "Maker", "Camera", "1.0",
        new UsbConfiguration[] {config}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
  }

  /**
   * Parsed as bus and address, so this name gives bus 1 and address 2.
   */
  static final String CAMERA_NAME = "/dev/bus/usb/001/002";

  /** Plugs a camera into the USB host, with or without permission to open it. */
  static UsbDevice addCamera(boolean hasPermission)
  {
    UsbDevice camera = usbDevice(CAMERA_NAME, UsbConstants.USB_CLASS_STILL_IMAGE);
    // With hasPermission false, connecting first has to ask for permission and wait for the
    // broadcast answer.
    shadowOf(usbManager()).addOrUpdateUsbDevice(camera, hasPermission);
    return camera;
  }

  static UsbManager usbManager()
  {
    // Fetched from the application on every call, so every helper in one test sees the same shadow
    // device list.
    return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
  }

  @Test
  public void start()
  {
    UsbDevice camera = addCamera(true);

    // setup() runs create, start and resume, and the QtActivity stub's onCreate makes this
    // instance QtNative's activity.
    NativeSide dashboard = Robolectric.buildActivity(NativeSide.class).setup().get();
    dashboard.deviceManagerInitialized(true);
    dashboard.searchForUsbCameras(true);
    // The camera was added with permission, so this call opens it at once and ends in
    // usbDeviceConnected.
    dashboard.connectToUsbDevice(camera.getDeviceId());
  }
}
