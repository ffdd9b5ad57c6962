/*
 * Cordova plugin that sends raw command bytes to network receipt printers through the Epson ePOS2
 * Printer class. Each M10 action runs on Cordova's thread pool, where a job picks one of five M10
 * slots; each slot is tied to one printer address and holds its own Printer object, connection
 * state and callback. Inside a slot, exe builds the command buffer, connects if not already
 * connected and sends. The outcome arrives in onPtrReceive or as an exception, and both post a
 * message to the slot's handler, which answers the callback once per job. Text is encoded with a
 * charset picked from the default locale when the plugin is built.
 */
package com.norrera;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class Epson extends CordovaPlugin {

  String TAG = "Epson";
  /**
   * Charset for text data: Big5 for zh_TW, GB2312 for zh_CN and ASCII for every other locale,
   * including zh_HK.
   */
  String myLocale = "ASCII";

  Context mContext;

  private M10[] m10 = new M10[] { new M10(), new M10(), new M10(), new M10(), new M10(), };

  public Epson() {

    String locale = Locale.getDefault().toString();

    if (locale.equals("zh_TW")) {
      myLocale = "Big5";
    } else if (locale.equals("zh_CN")) {
      myLocale = "GB2312";
    }
  }

  int index = 0;

  String printData = "";

  @Override
  public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) {
    boolean ret = true;

    // Refreshed on each call; new Printer objects are built with this activity as their context.
    mContext = this.cordova.getActivity();

    if (action.equals("M10")) {

      PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
      pr.setKeepCallback(true);

      cordova.getThreadPool().execute(new Runnable() {
        @Override
        public void run() {
          JSONObject json = args.optJSONObject(0);
          String addr = json.optString("ip");
          String data = json.optString("data");

          showMsg("M10: " + addr);

          // The job goes to the first slot whose address matches or is still empty, and answers on
          // its own callback. When all five slots hold other addresses, no slot runs it and it
          // answers an error. DISCONNECT disconnects every used slot but leaves its address set, so
          // each slot stays tied to that printer.
          boolean taken = false;
          for (int i = 0; i < m10.length; i++) {
            if (data.equals("DISCONNECT")) {
              if (m10[i].addr.length() > 0) {
                m10[i].disconnectPrinter();
              }
            } else if (m10[i].addr.equals(addr) || m10[i].addr.length() == 0) {

              m10[i].callback = callbackContext;
              m10[i].exe(args);
              taken = true;
              break;
            }
          }

          if (data.equals("DISCONNECT")) {
            callbackContext.success();
          } else if (!taken) {
            callbackContext.error("no free printer slot");
          }
        }
      });
    } else {
      ret = false;
    }

    return ret;
  }

  private void showMsg(final String str) {
    Log.i(TAG, "Console: " + str);
  }

  class M10 implements ReceiveListener {

    /**
     * Reused across jobs while the slot stays connected; finalizeObject clears it, so the next exe
     * builds a new one.
     */
    private Printer mPrinter = null;
    CallbackContext callback;
    /**
     * Set by the first job a slot runs and never cleared, so the slot keeps serving that address.
     */
    public String addr = "";
    /**
     * True from exe until the handler answers; messages that arrive while it is false are dropped,
     * so each job answers at most once.
     */
    private boolean busy = false;
    /**
     * Set for each job from disconnect == "Y"; when true, the slot disconnects after a successful
     * print.
     */
    private boolean autoDisconnect = false;
    /**
     * True between a successful connect and a disconnect; it lets later jobs reuse the open
     * connection.
     */
    private boolean alive = false;

    public void exe(JSONArray args) {

      busy = true;

      JSONObject json = args.optJSONObject(0);
      addr = json.optString("ip");

      String data = json.optString("data");
      String ENCODE = "";
      if (json.optString("ENCODE").length() > 0)
        ENCODE = json.optString("ENCODE");

      autoDisconnect = json.optString("disconnect").equals("Y");
      String openDrawer = json.optString("openDrawer");

      // If initializeObject fails it has already posted the error, so nothing more is done.
      if (initializeObject()) {
        if (!createReceiptData(data, ENCODE, openDrawer)) {
          // When building fails nothing was sent; a live connection is dropped and the Printer
          // object is released.
          if (alive)
            disconnectPrinter();
          finalizeObject();
          return;
        }

        // A failed connect or send has already posted its error; on success the answer comes later
        // from onPtrReceive.
        if (!printData()) {
          finalizeObject();
          return;
        }
      }
    }

    private boolean initializeObject() {

      if (mPrinter == null) {
        try {
          mPrinter = new Printer(0, 3, mContext);
        } catch (Exception e) {
          showMsg("initializeObject: " + e.getMessage());
          handler.sendMessage(handler.obtainMessage(1, e.getMessage()));
          return false;
        }

        // Registers this slot as the listener, so onPtrReceive runs for jobs sent through this
        // Printer.
        mPrinter.setReceiveEventListener(this);
      }
      return true;
    }

    private void finalizeObject() {
      if (mPrinter == null) {
        return;
      }
      mPrinter.clearCommandBuffer();
      mPrinter.setReceiveEventListener(null);
      mPrinter = null;
    }

    private boolean createReceiptData(String data, String encode, String openDrawer) {
      if (mPrinter == null) {
        return false;
      }

      try {

        if (data.length() > 0) {
          // HEX data is parsed by hexData, and any other text is encoded with the locale charset;
          // openDrawer is appended after it as UTF-8 bytes.
          if (encode.equals("HEX")) {
            mPrinter.addCommand(hexData(data));
          } else {
            mPrinter.addCommand(data.getBytes(myLocale));
          }
        }

        if (openDrawer.length() > 0) {
          mPrinter.addCommand(openDrawer.getBytes("UTF-8"));
        }

      } catch (Exception e) {
        showMsg("createReceiptData: " + e.getMessage());
        handler.sendMessage(handler.obtainMessage(1, e.getMessage()));
        return false;
      }

      return true;
    }

    private boolean printData() {
      if (mPrinter == null) {
        return false;
      }

      if (!connectPrinter()) {
        return false;
      }

      try {
        // The transaction begun here is ended in onPtrReceive once the printer reports it is
        // connected and online.
        mPrinter.beginTransaction();
        mPrinter.sendData(Printer.PARAM_DEFAULT);
      } catch (Exception e) {
        showMsg("sendData: " + e.getMessage());
        handler.sendMessage(handler.obtainMessage(1, e.getMessage()));
        // After a failed send the connection is dropped, so the next job reconnects.
        alive = false;
        try {

          mPrinter.disconnect();
        } catch (Exception ex) {
          showMsg("disconnect: " + ex.getMessage());
        }
        return false;
      }

      return true;

    }

    private boolean connectPrinter() {

      // A connection left open by an earlier job (autoDisconnect off) is reused without
      // reconnecting.
      if (alive) {
        return true;
      }

      if (mPrinter == null) {
        return false;
      }

      try {
        mPrinter.connect(addr, Printer.PARAM_DEFAULT);
        alive = true;
      } catch (Exception e) {
        showMsg("connect: " + e.getMessage());
        handler.sendMessage(handler.obtainMessage(1, e.getMessage()));
        return false;
      }

      return true;
    }

    public void disconnectPrinter() {
      if (mPrinter == null) {
        return;
      }

      try {
        mPrinter.disconnect();
        alive = false;
        showMsg("disconnect: Ok");
      } catch (Exception e) {
        showMsg("disconnect: " + e.getMessage());
        handler.sendMessage(handler.obtainMessage(1, e.getMessage()));
      }

      // Releases the Printer object even when disconnect throws.
      finalizeObject();
    }

    private boolean isPrintable(PrinterStatusInfo status) {
      // Printable only when a status exists and neither its connection nor its online state
      // reports FALSE.
      if (status == null) {
        return false;
      }

      if (status.getConnection() == Printer.FALSE) {
        return false;
      } else if (status.getOnline() == Printer.FALSE) {
        return false;
      }

      return true;
    }

    private byte[] hexData(String data) {
      List<byte[]> list = new ArrayList<byte[]>();
      // Data is split into tab-separated tokens. A token of # plus three decimal digits becomes
      // one byte: "#027" gives 27 (0x1B), and "#200" gives 200 - 256 = -56 (0xC8). Any other token
      // is encoded in the locale charset, and empty tokens from adjacent tabs are skipped.
      String[] arr = data.split("\t");

      for (int i = 0; i < arr.length; i++) {
        if (arr[i].length() == 0)
          continue;

        try {
          if (arr[i].indexOf("#") == 0 && arr[i].length() == 4) {
            String strHex = arr[i].substring(1, 4);
            // A non-digit after # makes parseInt throw NumberFormatException, which the catch here
            // does not handle, so the job fails in createReceiptData.
            int intHex = Integer.parseInt(strHex);
            if (intHex > 128)
              intHex = intHex - 256;

            byte[] bytes = { (byte) intHex };
            list.add(bytes);
          } else {
            list.add(arr[i].getBytes(myLocale));
          }
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      }

      return convertToByte(list);
    }

    private byte[] convertToByte(List<byte[]> srcArrays) {
      // Lengths are summed first so the result is allocated once, then each array is copied in
      // list order; e.g. arrays of 2 and 1 bytes give 3 bytes.
      int len = 0;
      for (byte[] srcArray : srcArrays) {
        len += srcArray.length;
      }
      byte[] destArray = new byte[len];
      int destLen = 0;
      for (byte[] srcArray : srcArrays) {
        System.arraycopy(srcArray, 0, destArray, destLen, srcArray.length);
        destLen += srcArray.length;
      }
      return destArray;
    }

    private void dispPrinterWarnings(PrinterStatusInfo status) {
      String warningsMsg = "";

      if (status == null) {
        return;
      }

      // paper near end
      if (status.getPaper() == 1) {
        warningsMsg += "Roll paper is nearly end\n";
      }

      // battery level 1
      if (status.getBatteryLevel() == 1) {
        warningsMsg += "Battery level of printer is low.\n";
      }

      showMsg(warningsMsg);
    }

    /**
     * Created without a Looper argument, so it runs on the looper of the thread that constructs
     * the M10; what 0 answers success and what 1 answers an error with the text in obj.
     */
    final Handler handler = new Handler() {

      @Override
      public void handleMessage(Message msg) {

        if (busy) {
          if (msg.what == 1) {
            busy = false;
            callback.error((String) msg.obj);
          } else if (msg.what == 0) {
            busy = false;
            callback.success();
          }
        }
      }
    };

    @Override
    public void onPtrReceive(Printer printerObj, int code, PrinterStatusInfo status, String printJobId) {

      // A status that is both connected and online counts as printed; the buffer is cleared so the
      // next job starts empty, and success is posted after any auto disconnect.
      if (status.getConnection() == Printer.TRUE && status.getOnline() == Printer.TRUE) {
        try {
          // A failure to end the transaction is ignored, so the job still answers success.
          mPrinter.endTransaction();
        } catch (Exception e) {

        }

        mPrinter.clearCommandBuffer();
        if (autoDisconnect)
          disconnectPrinter();

        handler.sendMessage(handler.obtainMessage(0, "OK"));
        showMsg("success");
      } else {
        // On a lost connection the error is posted first, then the slot disconnects and releases
        // its Printer.
        handler.sendMessage(handler.obtainMessage(1, "Please check the connection of the printer and the mobile terminal.\nConnection get lost.\n"));
        disconnectPrinter();
      }
    }

  }
}
