/*
 * Hands the attach event on to DslrDashboard and finishes straight away, so this activity leaves
 * no screen of its own behind.
 */
package info.qdd;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

/**
 * Receives Android's USB_DEVICE_ATTACHED for a still-image device and hands the device on to
 * DslrDashboard in the extras that checkUsbIntent reads. A running DslrDashboard gets it in
 * onNewIntent instead of a second one being made.
 */
public class UsbAttachedActivity extends Activity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // CLEAR_TOP with SINGLE_TOP clears anything above a DslrDashboard already in the task and
    // reuses it. The device is passed on exactly as the system gave it, null included.
    Intent intent = new Intent(this, DslrDashboard.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("UsbAttached", true)
        .putExtra("info.qdd.DslrDashboard.usbdevice", (UsbDevice) getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE));
    startActivity(intent);
    finish();
  }
}
