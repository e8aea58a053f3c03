/*
 * Drives DslrDashboard the way the native side or the system would, through the NativeSide
 * recorder. Each test gets a fresh, resumed activity from launch, then asserts on the recorded
 * native calls, Robolectric shadows and logs. The areas covered are the licence check,
 * permissions, USB search, attach and connect, viewing and sharing files, Wi-Fi and wake locks,
 * geocoding and logging.
 */
package info.qdd;

import static info.qdd.DslrDashboardExample.CAMERA_NAME;
import static info.qdd.DslrDashboardExample.addCamera;
import static info.qdd.DslrDashboardExample.usbDevice;
import static info.qdd.DslrDashboardExample.usbManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;

import info.qdd.DslrDashboardExample.NativeSide;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DslrDashboardTest
{
  /**
   * Kept so that tests can move the activity through pause, stop, restart, newIntent and destroy.
   */
  private ActivityController<NativeSide> controller;
  private NativeSide dashboard;

  @Before
  public void launch()
  {
    // FileProvider keeps the storage root it first saw for the whole run, as on a device.
    ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/0"));
    // Built after the storage root is set and anew for each test, so calls starts empty and the
    // latest wake lock belongs to this instance.
    controller = Robolectric.buildActivity(NativeSide.class).setup();
    dashboard = controller.get();
  }

  private static String cameraLine(boolean addDeviceToList)
  {
    // For example, cameraLine(true) gives "usbDeviceList
    // 0@1200@1300@/dev/bus/usb/001/002@Camera@true\n". A search sends true and the attach path
    // sends false.
    return "usbDeviceList 0@1200@1300@" + CAMERA_NAME + "@Camera@" + addDeviceToList + "\n";
  }

  private View content()
  {
    // The keep-screen-on flag is read from the content view, which is where toggleScreenOn sets
    // it.
    return dashboard.findViewById(android.R.id.content);
  }

  @Test
  public void startCreatesTheActivityBehindTheRefusedLicenceCheck()
  {
    assertTrue(dashboard.isResumed());
    assertEquals(dashboard, QtNative.activity());
    assertFalse(content().getKeepScreenOn());
    // The wake lock is taken only in the background, so a resumed activity does not hold it.
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals(List.of(), dashboard.calls);
  }

  @Test
  public void licenceRefusalReachesTheCallbackUnlessFinishing()
  {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    dashboard.checkStatus();
    // The stub answers dontAllow in a posted task, so the refusal lands only once the looper runs.
    looper.runOneTask(); // the licence server's answer
    assertFalse("the callback posts its result", looper.isIdle());
    looper.idle();

    // Once the activity is finishing, the refusal still arrives but the callback posts nothing
    // more.
    dashboard.finish();
    looper.idle();
    dashboard.checkStatus();
    looper.runOneTask();
    assertTrue("a finishing activity posts nothing", looper.isIdle());
  }

  @Test
  public void nativeSideReadyAsksForTheMissingPermissions()
  {
    dashboard.deviceManagerInitialized(true);
    // Only the permissions not yet granted are asked for, in one request with code 124, in this
    // order.
    assertEquals(124, shadowOf(dashboard).getLastRequestedPermission().requestCode);
    assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO),
        List.of(shadowOf(dashboard).getLastRequestedPermission().requestedPermissions));
  }

  @Test
  public void searchSendsOneLinePerCameraAndNothingWithoutOne()
  {
    // With no device at all, and then with only a mass-storage device, the search sends nothing:
    // only still-image interfaces count.
    dashboard.searchForUsbCameras(true);
    shadowOf(usbManager()).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_MASS_STORAGE), true);
    dashboard.searchForUsbCameras(true);
    assertEquals(List.of(), dashboard.calls);

    addCamera(true);
    dashboard.searchForUsbCameras(true);
    assertEquals(List.of(cameraLine(true)), dashboard.calls);
  }

  @Test
  public void pluggedInCameraReachesTheNativeSide()
  {
    // The camera is added without permission, because reaching the device list does not need it.
    Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, addCamera(false));
    ResolveInfo receiver = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(attached, 0);
    // Checks that the manifest's intent filter routes the attach intent to the trampoline
    // activity.
    assertEquals(UsbAttachedActivity.class.getName(), receiver.activityInfo.name);
    UsbAttachedActivity attachedActivity = Robolectric.buildActivity(UsbAttachedActivity.class, attached).create().get();
    assertTrue(attachedActivity.isFinishing());
    Intent handedOn = shadowOf(attachedActivity).getNextStartedActivity();
    assertEquals(DslrDashboard.class.getName(), handedOn.getComponent().getClassName());

    // A running, ready DslrDashboard gets it in onNewIntent.
    dashboard.deviceManagerInitialized(true);
    controller.newIntent(new Intent(handedOn));
    // The line is sent only after deviceManagerInitialized, with false in its last field.
    assertEquals(List.of(cameraLine(false)), dashboard.calls);

    // One started by it holds the line until the native side is ready, and sends it once.
    NativeSide started = Robolectric.buildActivity(NativeSide.class, handedOn).setup().get();
    assertEquals(List.of(), started.calls);
    started.deviceManagerInitialized(true);
    // The second ready call sends nothing, so the held line is delivered once and then dropped.
    started.deviceManagerInitialized(true);
    assertEquals(List.of(cameraLine(false)), started.calls);
  }

  private static void answerPermission(UsbDevice device, boolean granted)
  {
    // The action name carries the device id, so each device's permission answer is matched on its
    // own action.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("info.qdd.USB_PERMISSION" + device.getDeviceId())
        .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    // Idling the main looper delivers the broadcast to the receiver registered by
    // connectToUsbDevice.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void connectWithoutPermissionOpensOnlyWhenTheAnswerGrantsIt()
  {
    UsbDevice camera = addCamera(false);
    dashboard.connectToUsbDevice(0);
    // A refusal opens nothing and sends nothing to the native side. The next connect asks again.
    answerPermission(camera, false);
    assertNull(dashboard.getUsbObj(0));
    assertEquals(List.of(), dashboard.calls);

    dashboard.connectToUsbDevice(0);
    answerPermission(camera, true);
    assertNotNull(dashboard.getUsbObj(0));
    assertEquals(List.of("usbDeviceConnected 0"), dashboard.calls);
  }

  @Test
  public void openCameraIsLookedUpAndClosedById()
  {
    addCamera(true);
    dashboard.connectToUsbDevice(0);
    assertEquals(List.of("usbDeviceConnected 0"), dashboard.calls);
    assertEquals(CAMERA_NAME, dashboard.getUsbObj(0).getDeviceName());
    // An id with no open device gives null rather than throwing.
    assertNull(dashboard.getUsbObj(7));

    dashboard.closeUsbDeviceConnection(0);
    assertNull(dashboard.getUsbObj(0));
  }

  @Test
  public void viewImageStartsTheViewerOnTheFilesContentUri()
  {
    // An empty path starts nothing.
    dashboard.viewImage("", "image/jpeg");
    assertNull(shadowOf(dashboard).getNextStartedActivity());

    dashboard.viewImage(new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg").getPath(), "image/jpeg");
    Intent view = shadowOf(dashboard).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("content://info.qdd.provider/external/DCIM/a.jpg", view.getDataString());
    assertEquals("image/jpeg", view.getType());
  }

  @Test
  public void shareOffersEveryImageInAChooser()
  {
    File storage = Environment.getExternalStorageDirectory();
    // share is static, yet the chooser is started from the running dashboard, whose shadow records
    // it.
    DslrDashboard.share("two shots", new String[] {new File(storage, "a.jpg").getPath(), new File(storage, "b.nef").getPath()});
    IntentForResult chooser = shadowOf(dashboard).getNextStartedActivityForResult();
    // The chooser is started for a result with request code 1, and the send intent it wraps
    // carries every file as a content URI.
    assertEquals(1, chooser.requestCode);
    Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
    assertEquals("two shots", send.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals(List.of(Uri.parse("content://info.qdd.provider/external/a.jpg"), Uri.parse("content://info.qdd.provider/external/b.nef")),
        send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void wifiLockIsHeldUntilReleased()
  {
    dashboard.holdWifiLock();
    // The lock is kept in a local variable because release sets mWifiLock back to null.
    WifiManager.WifiLock lock = dashboard.mWifiLock;
    assertTrue(lock.isHeld());
    dashboard.releaseWifiLock();
    assertFalse(lock.isHeld());
    assertNull(dashboard.mWifiLock);
  }

  @Test
  public void toggleScreenOnKeepsTheScreenOn() throws Exception
  {
    Method toggleScreenOn = DslrDashboard.class.getDeclaredMethod("toggleScreenOn", boolean.class);
    toggleScreenOn.setAccessible(true); // private: the native side calls it through JNI
    toggleScreenOn.invoke(dashboard, true);
    assertTrue(content().getKeepScreenOn());
    toggleScreenOn.invoke(dashboard, false);
    assertFalse(content().getKeepScreenOn());
  }

  @Test
  public void partialWakeLockIsHeldInTheBackgroundUnlessClosing()
  {
    // The lock is held only between pause and stop: stopping releases it, and after setIsClosing a
    // pause no longer takes it.
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    controller.pause();
    assertTrue(lock.isHeld());
    controller.resume();
    assertFalse(lock.isHeld());
    controller.pause().stop();
    assertFalse(lock.isHeld());

    dashboard.setIsClosing();
    controller.restart().resume().pause();
    assertFalse(lock.isHeld());
  }

  /** Robolectric's geocoder, with the addresses a test gives for every valid point. */
  @Implements(Geocoder.class)
  public static class GeocoderWithAddresses
  {
    /**
     * Static and shared by every test that uses this shadow, so each such test sets it first.
     * maxResults is ignored.
     */
    static List<Address> addresses = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
    {
      // Throws for an out-of-range point, which the activity reports as an invalid latitude or
      // longitude.
      if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180)
        throw new IllegalArgumentException("latitude " + latitude + ", longitude " + longitude);
      return addresses;
    }
  }

  private static List<String> logged()
  {
    List<String> messages = new ArrayList<>();
    // Only the entries under the activity's log tag are collected, without their levels.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DslrDashboard"))
      messages.add(item.msg);
    return messages;
  }

  @Test
  @Config(shadows = GeocoderWithAddresses.class)
  public void nearPlacesLogsTheAddressLinesOrWhyNoneCame()
  {
    Address address = new Address(Locale.JAPAN);
    address.setLocality("Tokyo");
    address.setAddressLine(0, "1 Chiyoda");
    address.setAddressLine(1, "Tokyo");
    GeocoderWithAddresses.addresses = List.of(address);
    // Longitude comes first, so this is 35.68 N, 139.69 E. Each address line is logged after the
    // locality, as in "Tokyo, 1 Chiyoda".
    dashboard.getNearPlaces(139.69, 35.68);
    assertTrue(logged().containsAll(List.of("address found Tokyo, 1 Chiyoda", "address found Tokyo, Tokyo")));

    ShadowLog.clear();
    // Latitude 95 is out of range: the shadow throws, the activity logs the invalid point, and the
    // no-address message does not appear.
    dashboard.getNearPlaces(10, 95);
    assertTrue(logged().contains("geocode invalid latitude or longitude used. Latitude = 95.0, Longitude = 10.0"));
    assertFalse(logged().contains("geocode no address found"));

    GeocoderWithAddresses.addresses = List.of();
    // An empty result is logged as no address found.
    dashboard.getNearPlaces(139.69, 35.68);
    assertTrue(logged().contains("geocode no address found"));
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void densityIsTheDisplays()
  {
    // The xhdpi qualifier gives a density of 2.0, read from the display metrics.
    assertEquals(2.0f, dashboard.getDensity().density, 0f);
  }

  @Test
  public void keysAndLifecycleAreLoggedWhenLoggingIsOnAndPassedOn() throws Exception
  {
    Field logMessages = DslrDashboard.class.getDeclaredField("mLogMessages");
    logMessages.setAccessible(true); // set by the native side through JNI
    logMessages.setBoolean(dashboard, true);
    // Key code 4 is KEYCODE_BACK. Each event is logged and then passed to the base class.
    dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertTrue("the base handled the back key", dashboard.isFinishing());
    // restart() runs onRestart and then onStart, which gives those two entries in that order.
    controller.pause().stop().restart();
    dashboard.onLowMemory();
    controller.destroy();
    assertEquals(List.of("logMessage onKeyDown 4 0 0", "logMessage onKeyUp 4 0 0", "logMessage onPause", "logMessage onStop",
        "logMessage onRestart", "logMessage onStart", "logMessage onLowMemory"), dashboard.calls);
  }
}
