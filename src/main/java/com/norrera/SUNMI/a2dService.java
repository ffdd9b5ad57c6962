/*
 * Runs in the background and drives a second display through DSKernel: it rotates a saved list of
 * pictures and shows text, product lists, picture lists and QR codes that other components request
 * by broadcast. onCreate restores the picture list, ignore flag and interval from default
 * preferences, registers MyReceiver for the action string and connects the kernel. The carousel
 * Runnable, MyReceiver and the show methods share pictures, pictureIndex, dtOccur and
 * intervalMillis on the main handler, and dtOccur decides when the carousel may advance. Files go
 * out once through sendFile, and their packet ids are cached by file name so later shows only send
 * a command.
 */
package com.norrera.SUNMI;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sunmi.bean.HeadBean;
import sunmi.bean.ItemBean;
import sunmi.bean.KVP;
import sunmi.bean.ListingBean;
import sunmi.ds.DSKernel;
import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.IReceiveCallback;
import sunmi.ds.callback.ISendCallback;
import sunmi.ds.data.DSData;
import sunmi.ds.data.DSFile;
import sunmi.ds.data.DSFiles;
import sunmi.ds.data.DataModel;
import sunmi.ds.data.DataPacket;
import sunmi.ds.data.UPacketFactory;
import sunmi.dsc.utils.SharedPreferencesUtil;

/**
 * Commands come in only through the broadcast receiver, since onBind refuses binding.
 */
public class a2dService extends Service {

    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    /**
     * Comma-split file names from the "pictures" preference, shown in order by the carousel; empty
     * means nothing rotates.
     */
    String[] pictures = new String[]{};

    MyReceiver myReceiver = null;

    String action = "com.norrera.sunmi_t1.a2d";

    String path = "";

    String TAG = "console - T1 A2D";
    String packageName = "";

    String cmd = "";
    /**
     * Only "Y" makes the receiver drop broadcasts that carry no "source" extra.
     */
    String ignore = "N";

    /**
     * Reference time for the carousel: a picture advances only once more than intervalMillis has
     * passed since it, and null pauses advancing.
     */
    Date dtOccur = null;

    private Handler myhandler = new Handler();
    /**
     * Milliseconds between carousel ticks; the "second" preference holds this value already
     * multiplied by 1000.
     */
    int intervalMillis = 3000;
    int pictureIndex = 0;

    public a2dService() {
        // The target package name is taken here, before onCreate, and every later sendCMD and
        // sendData call uses it.
        packageName = DSKernel.getDSDPackageName();
        this.showToast("PackageName: " + packageName);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty stored string keeps the empty array, because splitting "" would yield one empty
        // name.
        if (settings.getString("pictures", "").length() > 0) {
            pictures = settings.getString("pictures", "").split(",");
        }
        ignore = settings.getString("ignore", "N");
        intervalMillis = settings.getInt("second", 3000);

        // The editor is created before the receiver is registered because the receiver's settings
        // commands write through it.
        editor = settings.edit();

        myReceiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        registerReceiver(myReceiver, filter);

        mDSKernel = DSKernel.newInstance();
        mDSKernel.init(this, mConnCallback);
        mDSKernel.addReceiveCallback(mReceiveCallback);

        path = Environment.getExternalStorageDirectory().getPath() + "/T1_A2D/";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, "onStartCommand: " + Integer.toString(connecting) + " / " + Boolean.toString(mDSKernel.isConnected()));

        // Restarting the timer means the first picture appears only after more than one interval
        // has passed since this start.
        dtOccur = new Date(System.currentTimeMillis());

        // Removing pending callbacks first keeps repeated start requests from running several
        // carousel loops at once.
        myhandler.removeCallbacks(carousel);
        myhandler.postDelayed(carousel, intervalMillis);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        this.showToast("onDestroy");

        unregisterReceiver(myReceiver);
        myReceiver = null;
        // The static kernel reference is cleared here, so any show call made after destruction
        // would have no kernel to send through.
        mDSKernel = null;

        myhandler.removeCallbacks(carousel);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    static DSKernel mDSKernel;
    /**
     * -1 while disconnected; onConnected sets 0, 1 or 2 for the AIDL, vice service and vice app
     * connection states.
     */
    static int connecting = -1;
    IConnectionCallback mConnCallback = new IConnectionCallback() {
        @Override
        public void onDisConnect() {
            connecting = -1;
            a2dService.this.showToast("onDisConnect.........");
        }
        @Override
        public void onConnected(IConnectionCallback.ConnState connState) {
            switch (connState) {
                case AIDL_CONN:
                    connecting = 0;
                    break;
                case VICE_SERVICE_CONN:
                    connecting = 1;
                    break;
                case VICE_APP_CONN:
                    connecting = 2;
                    break;
                default:
                    break;
            }
            a2dService.this.showToast("onConnected: " + connState.toString() + " / " + Integer.toString(connecting));
        }
    };

    IReceiveCallback mReceiveCallback = new IReceiveCallback() {
        @Override
        public void onReceiveFile(DSFile dsFile) {

        }
        @Override
        public void onReceiveFiles(DSFiles dsFiles) {

        }
        @Override
        public void onReceiveData(DSData dsData) {
        }
        @Override
        public void onReceiveCMD(DSData dsData) {

        }
    };

    /**
     * Shared callback for sendData packets; it reports the last received cmd, not the packet that
     * was sent.
     */
    ISendCallback mSendCallback = new ISendCallback() {
        @Override
        public void onSendSuccess(long packetId) {
            a2dService.this.showToast("onSendSuccess: " + cmd);
        }

        @Override
        public void onSendFail(int reason, String desc) {
            a2dService.this.showToast("onSendFail: " + cmd);
        }

        @Override
        public void onSendProcess(long max, long progress) {
            a2dService.this.showToast("onSendProcess: " + cmd);
        }
    };

    DataPacket dsPacket;


    //定時輪播圖像
    private Runnable carousel = new Runnable() {
        @Override
        public void run() {
            // Each tick reschedules itself, every intervalMillis while pictures exist and dtOccur
            // is set, otherwise every second until both hold.
            if (dtOccur != null && pictures.length > 0) {
                Date dtEnd = new Date(System.currentTimeMillis());
                long total = dtEnd.getTime() - dtOccur.getTime();
                if (total > intervalMillis) {
                    // The index wraps here rather than after incrementing, which also covers a
                    // picture list that shrank since the last tick.
                    if (pictureIndex >= pictures.length) pictureIndex = 0;

                    showImage(pictures[pictureIndex]);

                    pictureIndex++;
                }

                myhandler.postDelayed(this, intervalMillis);
            } else {
                myhandler.postDelayed(this, 1000);
            }
        }
    };

    //顯示圖像
    private void showImage(String fileName) {
        showImage(fileName, null);
    }

    private void showImage(final String fileName, final String data) {
        // The cached value is the packet id of an earlier successful send of this file name; -1
        // means it has not been sent yet.
        final long savedId = SharedPreferencesUtil.getLong(getApplicationContext(), fileName);

        if (savedId != -1) {
            if (data == null)
                showImgWelcome(savedId);
            else
                showImageList(savedId, data);
        } else {
            String pathstr = ((fileName.indexOf("file://") == -1) ? path : "") + fileName.replace("file://","");

            File file = new File(pathstr);
            if (!file.exists()) {
                this.showToast(" 找不到檔案：" + pathstr);
            } else {
                mDSKernel.sendFile(packageName, pathstr, new ISendCallback() {
                    @Override
                    public void onSendSuccess(long packetId) {
                        if (data == null)
                            showImgWelcome(packetId);
                        else
                            showImageList(packetId, data);

                        // The id is cached only after a successful send, so a failed send is
                        // retried the next time this name is shown.
                        SharedPreferencesUtil.put(getApplicationContext(), fileName, packetId);
                    }

                    @Override
                    public void onSendFail(int reason, String desc) {
                        Log.e(TAG, desc);
                    }

                    @Override
                    public void onSendProcess(long max, long progress) {

                    }
                });
            }
        }
    }

    /**
     * data is the JSON list that the display shows next to the already sent image with this packet
     * id.
     */
    private void showImageList(long packetId, String data) {
        final String cmd = UPacketFactory.createJson(DataModel.SHOW_IMG_LIST, data);

        mDSKernel.sendCMD(packageName, cmd, packetId, null);
    }

    private static final String WELCOME_IMG_ID = "WELCOME_IMG_ID";

    /**
     * Shows the already sent image with this packet id as a full-screen picture; the command
     * carries no extra data.
     */
    private void showImgWelcome(long packetId) {
        final String cmd = UPacketFactory.createJson(DataModel.SHOW_IMG_WELCOME, "");

        mDSKernel.sendCMD(packageName, cmd, packetId, null);
    }

    //保存圖像到檔案
    private String saveToFile(String data) {
        // Every call writes to the same file name, so each QR code overwrites the previous one.
        String fileName = path + "2ubill.png";

        try {
            byte[] decodedData = Base64.decode(data, Base64.DEFAULT);
            Bitmap bm = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length);

            FileOutputStream fOut;
            File file;

            file = new File(fileName);
            fOut = new FileOutputStream(file);

            // The Base64 text is decoded to a Bitmap and written again as PNG; the quality
            // argument is ignored for PNG, which is lossless.
            bm.compress(Bitmap.CompressFormat.PNG, 85, fOut);

            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Save file error! \n" + e.getMessage());
        }

        // The name is returned even when decoding or writing failed, so the caller checks that the
        // file exists.
        return fileName;
    }

    //顯示QRCODE
    private void sendQRCode(String title, String content, String base64) {
        final String jsonStr = buildData(title, content);

        String fileName = saveToFile(base64);

        Log.i(TAG, "sendQRCode: " + fileName);

        File file = new File(fileName);
        if (!file.exists()) {
            this.showToast(" 找不到檔案：" + fileName);
        } else {
            Log.i(TAG, "sendQRCode: " + jsonStr);

            // The title and content JSON travels with the image file, and the QR code command is
            // sent only after the file arrives.
            mDSKernel.sendFile(DSKernel.getDSDPackageName(), jsonStr, fileName, new ISendCallback() {
                @Override
                public void onSendSuccess(long packetId) {
                    showQRCode(packetId);
                }

                @Override
                public void onSendFail(int reason, String desc) {
                    Log.i(TAG, desc);
                }

                @Override
                public void onSendProcess(long max, long progress) {

                }
            });
        }
    }

    private void showQRCode(long packetId) {
        final String cmd = UPacketFactory.createJson(DataModel.QRCODE, "");

        mDSKernel.sendCMD(packageName, cmd, packetId, null);
    }

    //顯示簡單文字訊息
    private void showMessage(String title, String content) {
        String jsonStr = buildData(title, content);

        DataPacket dsPacket = UPacketFactory.buildShowText(packageName, jsonStr, mSendCallback);
        mDSKernel.sendData(dsPacket);
    }

    //初始化
    private void clean(String title, String content) {
        // Clearing the screen is done by showing the given title and content as plain text.
        this.showMessage(title, content);
    }

    //建立訊息
    private String buildData(String title, String content) {
        // A null title or content removes that key, so a missing extra is left out of the JSON.
        JSONObject json = new JSONObject();

        try {
            json.put("title", title);
            json.put("content", content);
        } catch (JSONException e) {
        }

        return json.toString();
    }

    /**
     * Turns the sender's JSON, e.g. {"Title":…, "Product":[…], "Pay":[…]}, into the listing layout
     * serialized by Gson.
     */
    private String convertToList(String data) {
        ListingBean mListingBean = new ListingBean();
        boolean isSingle = true;

        String Title = "範例商店";
        JSONArray arrProduct = null;
        JSONArray arrPay = null;

        try {
            JSONObject jsonObj = new JSONObject(data);

            if (jsonObj.has("Title"))
                Title = jsonObj.optString("Title");

            if (jsonObj.has("Product")) {
                // Product and Pay are read as strings and parsed again, so they may arrive as
                // arrays or as JSON text.
                String value = jsonObj.optString("Product");
                arrProduct = new JSONArray(value);
            }

            if (jsonObj.has("Pay")) {
                String value = jsonObj.optString("Pay");
                arrPay = new JSONArray(value);
            }
        } catch (JSONException e) {
        }

        mListingBean.setTitle(Title);

        HeadBean mHeadBean = new HeadBean();
        mHeadBean.setParam1("序號");
        mHeadBean.setParam2("商品名稱");
        mHeadBean.setParam3("交易價");
        // isSingle is never changed, so the quantity and subtotal columns are always filled.
        if (isSingle) {
            mHeadBean.setParam4("數量");
            mHeadBean.setParam5("小計");
        }
        mListingBean.setHead(mHeadBean);

        if (arrProduct != null) {
            List<ItemBean> been = new ArrayList<ItemBean>();

            for (int i = 0; i < arrProduct.length(); i++) {
                ItemBean mItemBean = new ItemBean();
                // Rows are numbered from 1 by position, whatever the product data holds.
                mItemBean.setParam1("" + (i + 1));

                JSONObject json_obj = arrProduct.optJSONObject(i);

                if (json_obj.has("PC_NAME"))
                    mItemBean.setParam2(json_obj.optString("PC_NAME"));

                if (json_obj.has("PRICE2"))
                    mItemBean.setParam3(json_obj.optString("PRICE2"));

                if (isSingle) {
                    if (json_obj.has("NUM"))
                        mItemBean.setParam4(json_obj.optString("NUM"));

                    if (json_obj.has("TOTAL"))
                        mItemBean.setParam5(json_obj.optString("TOTAL"));
                }

                been.add(mItemBean);
            }

            mListingBean.setList(been);
        }

        if (arrPay != null) {
            List<KVP> kvps = new ArrayList<KVP>();

            for (int i = 0; i < arrPay.length(); i++) {
                JSONObject json_obj = arrPay.optJSONObject(i);

                // Pay entries without PAY_NAME are skipped; e.g. {"PAY_NAME":"Cash","AMT":"100"}
                // becomes the pair Cash / "$ 100".
                if (json_obj.has("PAY_NAME")) {
                    KVP mKVP = new KVP();

                    mKVP.setName(json_obj.optString("PAY_NAME"));
                    mKVP.setValue("$ " + json_obj.optString("AMT"));

                    kvps.add(mKVP);
                }
            }
            mListingBean.setKVPList(kvps);
        }

        Gson mGson = new Gson();
        return mGson.toJson(mListingBean);
    }

    /**
     * Builds a fixed sample listing of ten rows; isSingle adds a subtotal column and chooses two
     * rather than three summary rows.
     */
    private String mockImgTextListData(boolean isSingle) {
        ListingBean mListingBean = new ListingBean();
        mListingBean.setTitle("範例商店");

        HeadBean mHeadBean = new HeadBean();
        mHeadBean.setParam1("序列号");
        mHeadBean.setParam2("商品名");
        mHeadBean.setParam3("单价");
        if (isSingle) {
            mHeadBean.setParam5("小结");
        }
        mListingBean.setHead(mHeadBean);

        List<ItemBean> been = new ArrayList<ItemBean>();
        for (int i = 0; i < 10; i++) {
            ItemBean mItemBean = new ItemBean();
            mItemBean.setParam1("" + (i + 1));
            mItemBean.setParam2("可爱多" + i);
            mItemBean.setParam3("20.50");
            if (isSingle) {
                mItemBean.setParam5("41.00");
            }

            been.add(mItemBean);
        }
        mListingBean.setList(been);

        List<KVP> smBs = new ArrayList<KVP>();
        for (int i = 0, le = (isSingle ? 2 : 3); i < le; i++) {
            KVP mKVP = new KVP();
            mKVP.setName("结算");
            mKVP.setValue("40.00");

            smBs.add(mKVP);
        }
        mListingBean.setKVPList(smBs);


        Gson mGson = new Gson();
        return mGson.toJson(mListingBean);
    }

    /**
     * Extras with source "T1" change settings or the picture list; all other broadcasts show
     * content, subject to the ignore flag.
     */
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            cmd = intent.getStringExtra("cmd");

            Log.i(TAG, "cmd: " + cmd);

            String source = "";

            if (intent.hasExtra("source")){
                source = intent.getStringExtra("source");
            }

            //來自T1的設定指令
            if (source.equals("T1")) {
                //是否忽略無來源的Broadcast
                if (cmd.equals("ignore")) {
                    ignore = intent.getStringExtra("data");

                    editor.putString("ignore", ignore);
                    editor.commit();

                    Log.i(TAG, "change ignore: " + ignore);
                }
                //撥放秒數
                else if (cmd.equals("second")) {
                    // The extra gives seconds and is stored as milliseconds; with no extra the
                    // default of 3 gives 3000.
                    intervalMillis = (intent.getIntExtra("data", 3) * 1000);

                    editor.putInt("second", intervalMillis);
                    editor.commit();

                    Log.i(TAG, "change second: " + intervalMillis);
                }
                else if (cmd.equals("demo")) {
                    // Clearing dtOccur first keeps the carousel from advancing while the demo
                    // image is being sent.
                    dtOccur = null;

                    myhandler.removeCallbacks(carousel);

                    String fileName = intent.getStringExtra("fileName");
                    showImage(fileName);

                    myhandler.postDelayed(carousel, intervalMillis);

                    // Setting the time one interval ahead means the carousel advances only after
                    // more than two intervals from now, so the demo picture stays longer.
                    dtOccur = new Date(System.currentTimeMillis() + intervalMillis);
                }
                else if (cmd.equals("pictures")) {
                    dtOccur = null;
                    pictureIndex = 0;

                    myhandler.removeCallbacks(carousel);

                    String data = intent.getStringExtra("data");

                    if (data.length() > 0) {
                        // Cached packet ids are cleared for old names that no longer appear as a
                        // substring of the new list, so those files are sent again if they return.
                        for (int i = 0; i < pictures.length; i++) {
                            if (data.indexOf(pictures[i]) == -1)
                                SharedPreferencesUtil.clearByKey(pictures[i], getApplicationContext());
                        }

                        pictures = data.split(",");
                    } else
                        pictures = new String[]{};

                    editor.putString("pictures", data);
                    editor.commit();

                    // Posting with no delay and dating dtOccur far back, e.g. 3000 × 10000 =
                    // 30,000,000 ms earlier, makes the first picture show on the next handler
                    // turn.
                    myhandler.postDelayed(carousel, 0);

                    dtOccur = new Date(System.currentTimeMillis() - (intervalMillis * 10000));
                }
            }
            else {
                // With ignore set to "Y", only broadcasts that carry a source extra are handled.
                if (!"Y".equals(ignore) || source.length() != 0) {
                    //是否 重啟循環
                    if (cmd.equals("clean") || intent.hasExtra("carousel")) {
                        pictureIndex = 0;

                        dtOccur = new Date(System.currentTimeMillis());

                        myhandler.removeCallbacks(carousel);
                        myhandler.postDelayed(carousel, intervalMillis);
                    } else {
                        dtOccur = null;

                        myhandler.removeCallbacks(carousel);
                    }

                    showToast("cmd: " + cmd);

                    if (cmd.equals("clean")) {
                        String title = intent.getStringExtra("title");
                        String content = intent.getStringExtra("content");

                        clean(title, content);
                    } else if (cmd.equals("showMessage")) {
                        String title = intent.getStringExtra("title");
                        String content = intent.getStringExtra("content");

                        showMessage(title, content);
                    } else if (cmd.equals("showImage")) {
                        String fileName = intent.getStringExtra("fileName");

                        showImage(fileName);
                    } else if (cmd.equals("showList")) {
                        String data = intent.getStringExtra("data");

                        Log.i(TAG, data);

                        String jsonStr = convertToList(data);
                        // The packet is kept in the field, and its sends report through
                        // mSendCallback.
                        dsPacket = UPacketFactory.buildShowText(packageName, jsonStr, mSendCallback);

                        mDSKernel.sendData(dsPacket);
                    } else if (cmd.equals("showImageList")) {
                        String fileName = intent.getStringExtra("fileName");
                        String data = intent.getStringExtra("data");

                        // With data given, the image is shown together with the list instead of as
                        // the welcome image.
                        showImage(fileName, data);
                    } else if (cmd.equals("showQRCode")) {
                        String title = intent.getStringExtra("title");
                        String content = intent.getStringExtra("content");
                        String base64 = intent.getStringExtra("base64");

                        sendQRCode(title, content, base64);
                    } else if (cmd.equals("screen")) {
                        // The screen command only forwards a broadcast with this action and sends
                        // nothing to the display.
                        Intent screenIntent = new Intent("com.norrera.synetix2");
                        sendBroadcast(screenIntent);
                    }
                }
            }
        }
    }

    private void showToast(String msg){
        Log.i(TAG, msg);

        // The posted Runnable does nothing, so the message only reaches the log.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
