/*
 * Android activity that hosts a Qt app and links its native code to USB camera discovery and
 * connection, wake and Wi-Fi locks, image viewing and sharing, geocoding, runtime permissions and
 * a license check. Native code calls in through searchForUsbCameras, connectToUsbDevice, getUsbObj
 * and closeUsbDeviceConnection, and gets answers back through the native usbDeviceList and
 * usbDeviceConnected. A USB launch intent seen before deviceManagerInitialized is parked in
 * mIncomingIntent and replayed once that call arrives. Open connections live in mOpenDevices,
 * keyed by USB device id, and mDeviceList is a shared text buffer that isUsbDevice appends to
 * after checkUsbIntent or searchForUsbCameras resets it.
 */
package info.qdd;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.QtActivity;

public class DslrDashboard extends QtActivity
{
  /**
   * Each permission request appends the device id to make a per-device action, e.g. device 5 gives
   * "info.qdd.USB_PERMISSION5"; the receiver matches it with startsWith.
   */
  private static final String ACTION_USB_PERMISSION = "info.qdd.USB_PERMISSION";
  private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
  private static final String TAG = "DslrDashboard";
  private static final byte[] SALT = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  private PendingIntent mNfcPendingIntent = null;
  private UsbManager mUsbManager = null;
  /**
   * Partial wake lock taken in onPause so the CPU keeps running in the background, and dropped
   * again in onResume and onStop.
   */
  private PowerManager.WakeLock mPartialWakeLock = null;
  /**
   * Launch intent seen by onResume while the native device manager was not ready;
   * deviceManagerInitialized consumes and clears it.
   */
  private Intent mIncomingIntent = null;
  private boolean mManagerInitialized = false;
  /**
   * Set once by setIsClosing and never cleared here; after that, onPause no longer takes the wake
   * lock.
   */
  private boolean mIsClosing = false;
  /**
   * printLogMessage forwards and logs only while this is true.
   */
  private boolean mLogMessages = false;
  private LicenseChecker mChecker;
  private LicenseCheckerCallback mLicenseCheckerCallback;
  private Handler mHandler;
  /**
   * Newline-separated records of the form "id@vendor@product@name@productName@flag", built by
   * isUsbDevice and sent whole to usbDeviceList.
   */
  private String mDeviceList = "";
  private View content = null;
  private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS=124;

  /**
   * Implemented in native code: usbDeviceList gets the mDeviceList text, usbDeviceConnected the id
   * of a connection just stored in mOpenDevices, and logMessage the text from printLogMessage.
   */
  public native void usbDeviceList(String devices);
  public native void usbDeviceConnected(int dev_id);
  public native void logMessage(String message);

  /**
   * The flag is stored first, and a parked intent is handled once and then cleared so it is not
   * replayed. On Android 6.0 and later the runtime permission request is posted to the UI thread
   * with runOnUiThread, since it is an activity UI call.
   */
  public void deviceManagerInitialized(boolean isInitialized)
  {
    printLogMessage("deviceManagerInitialized");
    mManagerInitialized = isInitialized;
    if (mIncomingIntent != null) {
      checkUsbIntent(mIncomingIntent);
      mIncomingIntent = null;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      runOnUiThread(new Runnable()
      {
        @Override
        public void run() {
          requestQddPermissions();
        }
      });
    }
  }

  /**
   * Collects every permission not yet granted, but only sends the request if at least one of them
   * reported no rationale. For example, if only location is missing and its rationale check
   * returns true, permissionsToRequest is [location] and missingPermissions is empty, so nothing
   * is requested.
   */
  private void requestQddPermissions()
  {
    Log.d(TAG, "requestQddPermissions");
    List<String> missingPermissions = new ArrayList<String>();
    List<String> permissionsToRequest = new ArrayList<>();
    if (!addPermission(permissionsToRequest, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
      missingPermissions.add("GPS");
    }
    if (!addPermission(permissionsToRequest, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
      missingPermissions.add("Read image files");
    }
    if (!addPermission(permissionsToRequest, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      missingPermissions.add("Write image files");
    }
    if (!addPermission(permissionsToRequest, android.Manifest.permission.RECORD_AUDIO)) {
      missingPermissions.add("Access microphone");
    }
    if (permissionsToRequest.size() > 0) {
      if (missingPermissions.size() > 0) {
        requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  private boolean addPermission(List<String> permissionsList, String permission) {
    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
      permissionsList.add(permission);
      // Check for Rationale Option
      return shouldShowRequestPermissionRationale(permission);
    }
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
  }

  /**
   * The Cancel button has no listener, so it only dismisses the dialog.
   */
  private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
    new AlertDialog.Builder(DslrDashboard.this)
        .setMessage(message)
        .setPositiveButton("OK", okListener)
        .setNegativeButton("Cancel", null)
        .create()
        .show();
  }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      // The expat library is loaded before super.onCreate passes control to QtActivity.
      Log.d(TAG, "loading libraries from java");
      System.loadLibrary("expat");
      super.onCreate(savedInstanceState);
      content = findViewById(android.R.id.content);
      // Keep-screen-on starts off; only toggleScreenOn changes it.
      content.setKeepScreenOn(false);

      mNfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"qDD - PARTIAL WAKE LOCK");
      mHandler = new Handler();
      String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
      mLicenseCheckerCallback = new MyLicenseCheckerCallback();
      // The license check runs asynchronously; its outcome arrives at MyLicenseCheckerCallback.
      // checkStatus can start it again later.
      this.mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY);
      doCheck();
    }

    /**
     * When enabled, each message goes to native code as well as to logcat.
     */
    private void printLogMessage(String logMessage)
    {
      if (mLogMessages)
      {
        logMessage(logMessage);
        Log.d(TAG, logMessage);
      }
    }

    public void doCheck()
    {
      mChecker.checkAccess(mLicenseCheckerCallback);
    }

    private void postResult(final int result)
    {
      mHandler.post(new Runnable()
      {
          @Override
          public void run()
          {
          }
      });
    }

    /**
     * If the native manager is ready, the current launch intent is checked now; otherwise it is
     * parked for deviceManagerInitialized. Coming back to the foreground releases the background
     * wake lock.
     */
    @Override
    protected void onResume()
    {
      super.onResume();
      printLogMessage("onResume, isInitialized: " + mManagerInitialized);

      Intent currentIntent = getIntent();
      if (mManagerInitialized)
      {
        checkUsbIntent(currentIntent);
      } else {
        mIncomingIntent = currentIntent;
      }

      if (mPartialWakeLock.isHeld()) mPartialWakeLock.release();
    }

    public void setIsClosing()
    {
      mIsClosing = true;
    }

    @Override
    protected void onPause()
    {
      super.onPause();
      printLogMessage("onPause");

      // The isHeld check matters because wake locks are reference-counted by default, so a second
      // acquire would need a second release.
      if (!mIsClosing && !mPartialWakeLock.isHeld()) mPartialWakeLock.acquire();
    }

  @Override
  protected void onStart()
  {
      printLogMessage("onStart");
      super.onStart();
  }

  @Override
  protected void onStop()
  {
      printLogMessage("onStop");
      // Releases here too, so a stopped activity holds no wake lock.
      if (mPartialWakeLock.isHeld()) mPartialWakeLock.release();
      super.onStop();
  }

  @Override
  protected void onRestart()
  {
    printLogMessage("onRestart");
    super.onRestart();
  }

  @Override
  public void onLowMemory()
  {
    printLogMessage("onLowMemory");
    super.onLowMemory();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Lets the license checker release its service binding.
    mChecker.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    printLogMessage("onKeyDown " + keyCode + " " + event.getSource() + " " + event.getRepeatCount());
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    printLogMessage("onKeyUp " + keyCode + " " + event.getSource() + " " + event.getRepeatCount());
    return super.onKeyUp(keyCode, event);
  }

  /**
   * New intents are handled only once the native manager is ready; earlier ones are dropped, not
   * parked. This method does not call setIntent, so onResume keeps reading the original launch
   * intent.
   */
  @Override
  protected void onNewIntent(Intent intent)
  {
    printLogMessage("onNewIntent, isInitialized: " + mManagerInitialized);
    if (mManagerInitialized && intent != null)
    {
      printLogMessage("New Intent action " + intent.getAction());
      checkUsbIntent(intent);
    }
    super.onNewIntent(intent);
  }

  /**
   * Resets mDeviceList so at most this one device is reported, then reads the "UsbAttached" marker
   * and the device parcel. The device goes to native code only if it has a still-image interface,
   * and its record's flag is false.
   */
  private void checkUsbIntent(Intent intent)
  {
    mDeviceList = "";
    if (intent != null) {
      printLogMessage("we have an intent " + intent.getAction());
      Bundle extras = intent.getExtras();
      UsbDevice usbDev = null;
      if (extras != null) {
        printLogMessage("intent extras is not null");
        if (extras.containsKey("UsbAttached")) {
          printLogMessage("extras contains UsbAttached");
          // Removed once read, so a later onResume with the same launch intent sends nothing again.
          intent.removeExtra("UsbAttached");
          usbDev = intent.getParcelableExtra("info.qdd.DslrDashboard.usbdevice");
          // A missing device only gets logged, because isUsbDevice returns false for null and
          // nothing is sent.
          if (usbDev == null)
            Log.d(TAG, "usb device is null from intent");
          if (isUsbDevice(usbDev, false))
            usbDeviceList(mDeviceList);
        }
      }
    }
  }

  /**
   * Looks for the first interface of the still-image class, appends one record for it and stops,
   * so a device adds at most one line. Only interface and endpoint details are logged. For
   * example, device id 5, vendor 10 and product 20 with flag false adds
   * "5@10@20@name@product@false".
   */
  private boolean isUsbDevice(UsbDevice usbDev, boolean addDeviceToList)
  {
    if (usbDev == null)
      return false;
    boolean foundInterface = false;
    for (int j = 0; j < usbDev.getInterfaceCount(); j++) {
      final UsbInterface iface = usbDev.getInterface(j);
      printLogMessage("Interface class: " + iface.getInterfaceClass() + " Protocol: " + iface.getInterfaceProtocol());
      if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE) {
        for (int k = 0; k < iface.getEndpointCount(); k++) {
          UsbEndpoint endpoint = iface.getEndpoint(k);
          printLogMessage("Adr: " + endpoint.getAddress() + "ep no: " + endpoint.getEndpointNumber() + " direction: " + endpoint.getDirection()
              + "Attributes: " + endpoint.getAttributes() + "Max packet: " + endpoint.getMaxPacketSize());
        }
        foundInterface = true;
        printLogMessage("Android version " + Build.VERSION.SDK_INT);
        // getProductName exists only from Lollipop on, so older versions use the fixed text "USB"
        // and "Device".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          mDeviceList += String.format("%d@%d@%d@%s@%s@%b\n", usbDev.getDeviceId(), usbDev.getVendorId(), usbDev.getProductId(), usbDev.getDeviceName(), usbDev.getProductName(), addDeviceToList);
        } else {
          mDeviceList += String.format("%d@%d@%d@%s@%s@%b\n", usbDev.getDeviceId(), usbDev.getVendorId(), usbDev.getProductId(), "USB", "Device", addDeviceToList);
        }
        break;
      }
    }
    return foundInterface;
  }

  /**
   * Any existing connection for this id is closed first, so a reconnect replaces the stored entry.
   * With permission already held the device opens at once. Otherwise a one-shot receiver is
   * registered for the per-device action and the system prompt is shown. Either way, success ends
   * in mOpenDevices plus a usbDeviceConnected call.
   */
  private void requestPermission(UsbDevice usbDev, boolean addDeviceToList) {
    printLogMessage("requestPermission");
    if (usbDev == null)
      return;
    closeUsbDeviceConnection(usbDev.getDeviceId());
    try {
      mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
    } catch (Exception e) {
      printLogMessage("UsbManager not available: " + e.getMessage());
      return;
    }
    if (mUsbManager == null) return;
    UsbDeviceConnection conn = null;
    if (mUsbManager.hasPermission(usbDev)) {
      // open device
      conn = mUsbManager.openDevice(usbDev);
      if (conn != null) {
        int deviceId = usbDev.getDeviceId();
        DslrUsbObj dslrUsbObj = new DslrUsbObj(usbDev, conn);
        mOpenDevices.put(deviceId, dslrUsbObj);
        usbDeviceConnected(deviceId);
      } else {
        printLogMessage("Unable to open USB device");
      }
    } else {
      // A separate action per device keeps results for different devices apart.
      final String action = ACTION_USB_PERMISSION + usbDev.getDeviceId();
      PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(action), 0);
      IntentFilter filter = new IntentFilter(action);
      final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          printLogMessage("Intent received " + action);
          if (action.startsWith(ACTION_USB_PERMISSION)) {
            synchronized (this) {
              UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
              // A denied or failed open stores nothing, and native code is not notified.
              if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                printLogMessage("USB device permission granted");
                UsbDeviceConnection conn = mUsbManager.openDevice(usbDevice);
                if (conn != null) {
                  int deviceId = usbDevice.getDeviceId();
                  DslrUsbObj dslrUsbObj = new DslrUsbObj(usbDevice, conn);
                  mOpenDevices.put(deviceId, dslrUsbObj);
                  usbDeviceConnected(deviceId);
                } else {
                  printLogMessage("Unable to open USB device");
                }
              }
              else {
                printLogMessage("Usb permission is not granted");
              }
            }
          }
          // The receiver removes itself after the first matching broadcast, whatever the result.
          printLogMessage("unregistering Receiver");
          unregisterReceiver(this);
        }
      };
      printLogMessage("Request USB permission");
      // Registered before requestPermission so the result broadcast cannot arrive before anyone is
      // listening.
      registerReceiver(usbReceiver, filter);
      mUsbManager.requestPermission(usbDev, pi);
    }
  }

  /**
   * Runs on the UI thread and checks the currently attached devices for one whose id matches. If
   * none matches, nothing happens and native code gets no callback. A match gets its answer later
   * through usbDeviceConnected.
   */
  public void connectToUsbDevice(final int deviceId)
  {
    printLogMessage("Connect to USB device: " + deviceId);
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        try {
          mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        } catch (Exception e) {
          printLogMessage("UsbManager not available: " + e.getMessage());
        }
        if (mUsbManager != null) {
          printLogMessage("Starting USB imaging device search");
          HashMap<String, UsbDevice> usbDevs = mUsbManager.getDeviceList();
          printLogMessage("Found USB devices count: " + usbDevs.size());
          UsbDevice[] list = usbDevs.values().toArray(new UsbDevice[usbDevs.size()]);
          for (int i = 0; i < list.length; i++) {
            UsbDevice usbDev = list[i];
            printLogMessage("Device name: " + usbDev.getDeviceName());
            if (usbDev.getDeviceId() == deviceId) {
              printLogMessage("USB device found, requesting permission");
              requestPermission(usbDev, false);
            }
          }
        }
      }
    });
  }

  /**
   * Returns null when no open connection is stored for the id.
   */
  public DslrUsbObj getUsbObj(int dev_id)
  {
    printLogMessage(String.format("doGetUsbObj %d", dev_id));
    if (mOpenDevices.containsKey(dev_id)) {
      printLogMessage("UsbDeviceConnection found, returning DslrUsbObj");
      return mOpenDevices.get(dev_id);
    }
    return null;
  }

  /**
   * Removes the entry before closing it, so getUsbObj stops returning it; unknown ids are ignored.
   */
  public void closeUsbDeviceConnection(int dev_id) {
    printLogMessage("Remove and close UsbDeviceConnection from list " + dev_id);
    if (mOpenDevices.containsKey(dev_id)) {
      printLogMessage("UsbDeviceConnection found, closing and removing");
      DslrUsbObj dslrUsbObj = mOpenDevices.get(dev_id);
      mOpenDevices.remove(dev_id);
      dslrUsbObj.close();
    }
  }

  /**
   * Rebuilds mDeviceList from every attached device on the UI thread and counts the still-image
   * ones. native code hears only when at least one is found, so an empty scan sends nothing.
   * addDeviceToList ends up as the last field of each record.
   */
  public void searchForUsbCameras(final boolean addDeviceToList)
  {
    printLogMessage("searchForUsbCameras " + addDeviceToList);
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        try {
          mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        } catch (Exception e) {
          printLogMessage("UsbManager not available: " + e.getMessage());
        }
        mDeviceList = "";
        if (mUsbManager != null) {
          printLogMessage("Starting USB imaging device search");
          HashMap<String, UsbDevice> usbDevs = mUsbManager.getDeviceList();
          printLogMessage("Found USB devices count: " + usbDevs.size());
          int devSize = 0;
          UsbDevice[] list = usbDevs.values().toArray(new UsbDevice[usbDevs.size()]);
          for (UsbDevice usbDev : list) {
            if (isUsbDevice(usbDev, addDeviceToList))
                devSize++;
          }
          printLogMessage("found USB PTP devices size: " + devSize);
          if (devSize > 0)
            usbDeviceList(mDeviceList);
        }
      }
    });

  }

  /**
   * Concurrent map, since it is written from UI-thread code and read by getUsbObj and
   * closeUsbDeviceConnection on whatever thread calls them.
   */
  private ConcurrentHashMap<Integer, DslrUsbObj> mOpenDevices = new ConcurrentHashMap<Integer, DslrUsbObj>();
  private ArrayList<Object> mPtpDevices = new ArrayList<Object>();

  /**
   * Does nothing without a Qt activity or with an empty path.
   */
  public void viewImage(String imageFile, String mime)
  {
    Log.d(TAG, "viewImage " + imageFile + " " + mime);
    if (QtNative.activity() == null || imageFile.isEmpty())
        return;

    Intent viewIntent = new Intent(Intent.ACTION_VIEW, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

    viewIntent.setDataAndType(Uri.fromFile(new File(imageFile)), mime);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
      viewIntent.setDataAndType(FileProvider.getUriForFile(this,  getPackageName() + ".provider", new File(imageFile)), mime);
    } else {
      viewIntent.setDataAndType(Uri.fromFile(new File(imageFile)), mime);
    }

    viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Gives the chosen viewer read access to the content URI.
    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    Log.d(TAG, "uri " + viewIntent.getData().toString());
    startActivity(viewIntent);
  }

  /**
   * Static, so it reaches the activity and context through QtNative. picPaths needs at least one
   * entry, because the first one is logged. Every path becomes a FileProvider URI in EXTRA_STREAM,
   * picPathsData goes in as EXTRA_TEXT, and a chooser is started with request code 1.
   */
  public static void share(String picPathsData, String[] picPaths)
  {
    if (QtNative.activity() == null)
          return;
    Log.d(TAG, "sharing " + picPaths[0]);
    Intent share = new Intent();
    share.setAction(Intent.ACTION_SEND_MULTIPLE);
    share.putExtra(Intent.EXTRA_TEXT, picPathsData);
    share.setType("*/*");

        ArrayList<Uri> shareUris = new ArrayList<Uri>();
        for (String picPath : picPaths) {
    File file = new File(picPath);
    Uri shareUri = FileProvider.getUriForFile(QtNative.getContext(), "info.qdd.provider", file);
    shareUris.add(shareUri);
        }

        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    QtNative.activity().startActivityForResult(Intent.createChooser(share, "How do you want to share?"), 1);
  }

  public void disableWakeLock()
  {
    printLogMessage("disableWakeLock");
  }

  public void toggleWakeLock(boolean lock)
  {
    printLogMessage("doToggleWakeLock");
  }

  /**
   * Created lazily by holdWifiLock and set to null again by releaseWifiLock, so the next hold
   * creates a new one.
   */
  WifiManager.WifiLock mWifiLock = null;

  public void holdWifiLock()
  {
    WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    if (mWifiLock == null){
      mWifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
    }
    // Not reference-counted, so one release frees it however many times it was acquired.
    mWifiLock.setReferenceCounted(false);

    if (!mWifiLock.isHeld()) {
      mWifiLock.acquire();
    }
  }

  public void releaseWifiLock()
  {
    if (mWifiLock == null) Log.w(TAG, "#releaseWifiLock mWifiLock was not created previously");
    if (mWifiLock != null && mWifiLock.isHeld()){
      mWifiLock.release();
      mWifiLock = null;
    }
  }

  /**
   * Views may only be changed on the UI thread, so the flag is set through runOnUiThread.
   */
  private void toggleScreenOn(final boolean on)
  {
    Log.d(TAG, "doToggleScreenOn");
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        content.setKeepScreenOn(on);
      }
    });
  }

  /**
   * Merges outcome and reason into one code: allow adds 4096, applicationError adds 8192, and
   * dontAllow passes the reason unchanged. For example, error 3 becomes 8195. Callbacks that
   * arrive after the activity starts finishing are ignored.
   */
  private class MyLicenseCheckerCallback implements LicenseCheckerCallback
  {
    @Override
    public void allow(int reason)
    {
      if (isFinishing()) return;
      postResult(reason + 4096);
    }

    @Override
    public void dontAllow(int reason)
    {
      if (isFinishing()) return;
      postResult(reason);
    }

    @Override
    public void applicationError(int errorCode)
    {
      if (isFinishing()) return;
      postResult(errorCode + 8192);
    }
  }

  /**
   * Geocoder takes latitude first, so the arguments are swapped when passed on. It asks for up to
   * 100 matches, logs only the first address's lines, and returns nothing. streetAddress records a
   * lookup failure, so "no address found" is logged only when the lookup itself succeeded. An
   * address with no lines has a max index of -1, so the loop does not run.
   */
  public void getNearPlaces(double longitude, double latitude)
  {
    Log.d(TAG, "getNearPlaces");
    int index, limit = 100;
    Geocoder gcd = new Geocoder(this);
    List<Address> addresses = null;
    String streetAddress = "";

    try {
      addresses = gcd.getFromLocation(latitude, longitude, limit);
    } catch (IOException e) {
      Log.e(TAG, "geocode service not available", e);
      streetAddress = "geocode service not available";

    } catch (IllegalArgumentException e) {
      // Catch invalid latitude or longitude values.
      Log.e(TAG, "geocode invalid latitude or longitude used. Latitude = " + latitude + ", Longitude = " + longitude, e);
      streetAddress = "geocode invalid latitude or longitude used";

    }
    if ((addresses != null) && (addresses.size() !=0)) {
      Address fetchedAddress = addresses.get(0);
      ArrayList<String> strAddress = new ArrayList<>();
      for (index = 0; index <= fetchedAddress.getMaxAddressLineIndex(); index++) {
        strAddress.add(fetchedAddress.getAddressLine(index));
        Log.d(TAG, "address found " + fetchedAddress.getLocality() + ", " + fetchedAddress.getAddressLine(index) );
        Log.d(TAG, "object " + fetchedAddress.toString());
      }
    }
    else {
      if (streetAddress.isEmpty())
        Log.e(TAG, "geocode no address found");
    }
  }

    /**
     * Returns the display metrics of the current resources.
     */
    public DisplayMetrics getDensity()
    {
      Log.d(TAG, "getDensity");
      return getResources().getDisplayMetrics();
    }

  /**
   * Starts the license check again, with the same callback.
   */
  public void checkStatus()
  {
    doCheck();
  }
}
