/*
 * Java entry point to the native dalterenJNI library. Both the three-argument constructor and
 * DALTEREN_execute fetch the UsbManager from the Context and install a StrictMode policy on the
 * calling thread. They then call the native dalteren_exe and log its result. The four-argument
 * constructor does the same only when UsInternal is false.
 */
package dalteren.dalteren;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;

public class DALTEREN {

    static {
        // Runs when the class is initialized, so the library is loaded before any native method
        // can be called.
        System.loadLibrary("dalterenJNI");
    }

    public static final String TAG = "DALTEREN_JAVA_Layer";
    /**
     * Evaluated once at class load; DebugLogger builds its file paths from this directory.
     */
    public static final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ICERLog/";

    public DALTEREN(String propertyPath, String insideLog, Context context){     //DALTEREN constructor with Context
        UsbManager USBManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build();
        // penaltyLog only logs disk and network use on this thread; violations do not stop
        // execution.
        StrictMode.setThreadPolicy(policy);

        int call_dalteren_res = dalteren_exe(propertyPath, insideLog, USBManager, context);
        Log.d(TAG, "call_dalteren_res:"+call_dalteren_res);
    }

    public DALTEREN(String propertyPath, String insideLog, Context context,Boolean UsInternal){  //DALTEREN constructor with Context
        // A null UsInternal throws NullPointerException on unboxing. When true, the constructor
        // only logs and calls no native code.
        if(UsInternal){
            Log.d("DALTEREN", "call_dalteren_constructor_internal");
        }else{
            Log.d("DALTEREN", "call_dalteren_constructor_external");
            UsbManager USBManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build();
            StrictMode.setThreadPolicy(policy);

            int call_dalteren_res = dalteren_exe(propertyPath, insideLog, USBManager, context);
            Log.d(TAG, "call_dalteren_res:"+call_dalteren_res);
        }
    }

    /**
     * Unlike dalteren_exe, the native initializer gets no UsbManager.
     */
    public void DALTEREN_InitialReader(String propertyPath, String insideLog, Context context){
        int call_initReader_res = inDALTEREN_InitialReader(propertyPath, insideLog, context);
        Log.d(TAG, "call_initReader_res:"+call_initReader_res);
    }


    public void DALTEREN_execute(String propertyPath, String insideLog, Context context){ //call DALTEREN execute with Context
        UsbManager USBManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build();
        StrictMode.setThreadPolicy(policy);

        int call_execute_res = dalteren_exe(propertyPath, insideLog, USBManager, context);
        Log.d(TAG, "call_execute_res:"+call_execute_res);
    }


   /**
    * Implemented in dalterenJNI; the Java callers only log the returned int.
    */
   public native int dalteren_exe(String propertyPath,String insideLog,UsbManager USBManager,Context context);
   public native int inDALTEREN_InitialReader(String propertyPath, String insideLog, Context context);
}
