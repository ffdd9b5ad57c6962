/*
 * Hosts the Cordova web app and then sets up device-specific extras from the manufacturer and
 * model strings. It can open a presentation on the second display, start a service, or add a
 * home-screen shortcut. Runtime permissions are asked for together, and a single denial closes the
 * activity. USB devices whose vendor id is in `USB_VENDOR` and that cannot yet be opened get one
 * permission request. `screenPresentation` is static and is set only by `initT2`, so other code
 * reaching it must allow for null.
 */
package com.synetix;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Display;

import com.norrera.SUNMI.a2dService;
import com.norrera.library.PackageShortcut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CordovaActivity;

/**
 * Cordova host activity. It loads the web app, sets up the customer-facing display on SUNMI
 * devices or adds a home-screen shortcut elsewhere, then asks for USB access unless package
 * "com.norrera.kone" is installed.
 */
public class SyneTixActivity extends CordovaActivity {
  String TAG = "console";
  /**
   * Links the request made in `checkAndRequestPermissions` to the answer checked in
   * `onRequestPermissionsResult`.
   */
  int REQUEST_PERMISSIONS_ID = 1000;
  /**
   * The USB permission answer is broadcast with this action through the `PendingIntent` built in
   * `requestUSBPermission`.
   */
  private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
  /**
   * Decimal vendor ids, compared as strings against `Integer.toString(getVendorId())`. For
   * example, a device with vendor id 1027 matches the entry `1027`.
   */
  public static final String USB_VENDOR = "1208,8401,6495,1118,1027,1412,1659,1137,3238";
  public static ScreenPresentation screenPresentation;
  private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (ACTION_USB_PERMISSION.equals(action)) {
        
      }
    }
  };
  @Override
  public void onCreate(Bundle savedInstanceState)
  {

    super.onCreate(savedInstanceState);
    // The web app starts loading before any permission prompt or device setup.
    super.loadUrl(launchUrl);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Check runtime permissions
        checkAndRequestPermissions();
    }

     Log.i(TAG, "Build.MODEL: " + Build.MODEL);
     Log.i(TAG, "Build.MANUFACTURER: " + Build.MANUFACTURER);

    // This is an exact, case-sensitive match.
    if (Build.MANUFACTURER.equals("SUNMI")) {
      Log.i(TAG, "IP: " + ip());
      // These are substring checks, so any model name containing `T2mini` or `T2lite` matches.
      // They run before the exact `T2` test, and any other model from this manufacturer starts
      // `a2dService`.
      if (Build.MODEL.indexOf("T2mini") > -1 || Build.MODEL.indexOf("T2lite") > -1) {
        // nothing to start on T2mini / T2lite
      } else if (Build.MODEL.equals("T2")) {
        initT2();
      } else {
        Intent startIntent = new Intent(this, a2dService.class);
        this.startService(startIntent);
      }
    } else {
      String lPackageName = this.getPackageName();
      // The target class name is built from the application id. With id `com.synetix` it becomes
      // `com.synetix.SyneTixActivity`, so this works only when the id equals the Java package.
      new PackageShortcut(this, lPackageName, (lPackageName + ".SyneTixActivity"));
    }
    
    if (!checkPackage(this, "com.norrera.kone")) {
      requestUSBPermission();
    }
  }

  private String ip() {       
                WifiManager wifiMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();   
            return Formatter.formatIpAddress(wifiInfo.getIpAddress());
  }

  /**
   * Collects every missing permission into one request, so the user sees a single prompt. The
   * result only says whether a request was sent; the user's answer arrives later in
   * `onRequestPermissionsResult`.
   */
  private  boolean checkAndRequestPermissions() {
    boolean b1, b2, b3, b4;
    

    List<String> listPermissionsNeeded = new ArrayList<>();

    // Camera
    b1 = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    if (!b1) listPermissionsNeeded.add(Manifest.permission.CAMERA);

    // GetAccounts
    b2 = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    if (!b2) listPermissionsNeeded.add(Manifest.permission.GET_ACCOUNTS);

    // Phone state
    b3 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    if (!b3) listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);

    // write to external storage
    b4 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    if (!b4) listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    // read external storage
    b4 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    if (!b4) listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);

    if (!listPermissionsNeeded.isEmpty()) {
        ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_PERMISSIONS_ID);
        return false;
    }

    return true;

}

@Override
public void onRequestPermissionsResult(int requestCode,
                                        @NonNull String[] permissions,
                                        @NonNull int[] grantResults) {
    // An empty `grantResults` array, as when the request is interrupted, is ignored. Otherwise a
    // single denial finishes the activity.
    if (grantResults.length > 0 && requestCode == REQUEST_PERMISSIONS_ID) {
        boolean b = true;
        for (int grantResult : grantResults) {
          if (grantResult != PackageManager.PERMISSION_GRANTED) {
            b = false;
            break;
          }
        }
        if (!b) {
          finish();
        }
    }
    // Passing the result to the superclass lets Cordova deliver it to its plugins as well.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
}


  /**
   * Does a linear scan of installed package names and returns false when the list is null or has
   * no exact match.
   */
  public static boolean checkPackage(Context ctx, String strPackageName) {
    boolean b = false;
    PackageManager pm = ctx.getPackageManager();
    List<PackageInfo>  pinfo = pm.getInstalledPackages(0);
    String pn;
    if (pinfo != null) {
      for(int i =0; i<pinfo.size();i++) {
        pn = pinfo.get(i).packageName;           
        if (pn.equals(strPackageName)) {
          b = true;
          break;
        }
      }
    }
    return b;
  }

  private void initT2() {
    
        DisplayManager mDisplayManager = (DisplayManager)getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = mDisplayManager.getDisplays();

        // The first extra display is used, at index 1. With only one display, nothing is shown and
        // `screenPresentation` keeps its previous value.
        if (displays.length > 1) {
            screenPresentation = new ScreenPresentation(this, displays[1]);
            screenPresentation.show();
        }
    
  }

  /**
   * Only one device is asked for; when several match, `deviceRequest` ends as the last one in map
   * iteration order. Devices that open successfully are closed again at once and not asked for.
   * With no attached devices, nothing is requested.
   */
  private void requestUSBPermission() {
    List<String> USBPins = new ArrayList<String>();
    UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
    UsbDevice deviceRequest = null;
    // Get the list of attached devices
    HashMap<String, UsbDevice> devices = manager.getDeviceList();
    if(!devices.isEmpty()) {
      Iterator<UsbDevice> deviceIterator = devices.values().iterator();
      while(deviceIterator.hasNext()){
          UsbDevice device = deviceIterator.next();
          String VID = Integer.toString(device.getVendorId());

          if (Arrays.asList(USB_VENDOR.split(",")).contains(VID)) {
            // Here we check if we have permission for this device
            // to ask for permissions
            if (!manager.hasPermission(device)) {
              deviceRequest = device;
            } else {
              // Even with permission the device may
              // still fail to open, so ask again
              UsbDeviceConnection connection = manager.openDevice(device);
              if (connection == null) {
                deviceRequest = device;
              } else {
                connection.close();
              }
            }
          }
      } 
    }
    if (deviceRequest != null) {
      PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
      manager.requestPermission(deviceRequest, permissionIntent);
    } 
  }

  
}
