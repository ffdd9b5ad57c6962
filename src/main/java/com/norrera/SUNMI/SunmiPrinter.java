/*
 * Prints a newline-separated job of Base64 images through a bound Android print service, with the
 * job handed over by send and worked through on a Cordova pool thread. The constructor starts and
 * binds the service. The connection stores or clears the service handle, and the callback's
 * onRunResult sets ready so the worker loop can issue the next command. Each pass of the loop
 * issues at most one command, in this order: a pending line feed, a pending cut, the drawer bytes,
 * then the next image. Results, errors and a timeout go out as handler messages: an empty message
 * when the job is done, and what 1 with text otherwise.
 */
package com.norrera.SUNMI;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.norrera.library.Printer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class SunmiPrinter extends Printer {
	
	private String TAG = "console SunmiPrinter";
	
	/**
	 * Set to "Y" after each image is sent, so the next free pass sends the cut bytes before
	 * anything else but a pending line feed.
	 */
	private String cutPaper = "";
	private String state = ""; //当前打印服务状态

	private IWoyouService woyouService = null;
	private ICallback callback = null;
	
    /**
     * Binding is asynchronous, so woyouService stays null until onServiceConnected runs. The
     * worker sleeps while it is null, including after a disconnect.
     */
    private ServiceConnection connService = new ServiceConnection() {
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
		   
			woyouService = null;
		        Log.i(TAG, "onServiceDisconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			woyouService = IWoyouService.Stub.asInterface(service);
		   
			
		}
	};
	
	private int iPage = 0; //图片页码
	/**
	 * Lines to feed before the next command, parsed from a "lineWrapN" line that follows an image;
	 * 0 means none.
	 */
	private int lineWrap = 0;
	private boolean bFinish = false;	 	
	/**
	 * False while a command is outstanding; onRunResult sets it back to true.
	 */
	private boolean ready = true;
	int iStep;
	final Context ctx;
	
	public SunmiPrinter(CordovaInterface cordova) {
		super(cordova);
		ctx = cordova.getActivity().getApplicationContext();
		
		 //用于接收printstate事件回调的处理
		callback = new ICallback.Stub() {
			@Override
			public void onRunResult(boolean isSuccess) throws RemoteException {
				// Sets ready whatever isSuccess is, so a failed command still lets the loop move
				// on.
				state = "";
				ready = true;
			}

			@Override
			public void onReturnString(String msg) throws RemoteException {
				
			}

			@Override
			public void onRaiseException(int code, String msg) throws RemoteException {
				// -1 stops the worker loop at its next check and keeps it from also sending a
				// timeout.
				iStep = -1;
				handler.sendMessage(handler.obtainMessage(1, msg));
				Log.i(TAG, "onRaiseException: \n  " + msg);
			}	

			@Override
			public void onPrintResult(int code, String msg) throws RemoteException {
				Log.i(TAG, "onPrintResult: \n  " + msg);
				
				// Only reports the result; it leaves ready unchanged.
				handler.sendMessage(handler.obtainMessage(1, msg));
			}

		};
		Intent intent = new Intent();
        	intent.setPackage("woyou.aidlservice.jiuiv5");
        	intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        	ctx.startService(intent);
	         ctx.bindService(intent, connService, Context.BIND_AUTO_CREATE);
	}
	
	
	/**
	 * Stores the job in fields, resets ready and iStep, then returns at once while PrintTask runs
	 * on the pool thread.
	 */
	public void send(CallbackContext callback,String data, String ICS, String openDrawer, String encode)
	{
		this._callback = callback;
		this._data = data;
		this._ICS = ICS;
		this._openDrawer = openDrawer;
		this._encode = encode;		
		this.ready = true;			
		this.iStep = 0;
		this._cordova.getThreadPool().execute(new PrintTask());
    	        
	}
	
	
    private class PrintTask implements Runnable
	{
		@Override
	    public void run() {
			if (Looper.myLooper() == null) 
			{
			    	Looper.prepare();
		        }
			
			// iStep counts idle passes. Each issued command resets it to 0, so the loop stops
			// after about 10 waits of 300 ms with no progress and answers a timeout, or at once
			// when onRaiseException sets it to -1.
			while (iStep > -1 && iStep<10){
				try {
					if (!ready || woyouService == null){
						Thread.sleep(300);
					} else if(lineWrap>0){
						ready = false;
						woyouService.lineWrap(lineWrap,callback);
						lineWrap = 0;
						iStep = 0;
					} else if(cutPaper == "Y"){
						cutPaper = "";
						ready = false;
						woyouService.sendRAWData(cutPaper(), callback);
						iStep = 0;
					}else{
						// The drawer bytes are sent once, before any image, and then the field is
						// cleared.
						if(_openDrawer.length()>0){
												
							ready = false;						
							woyouService.sendRAWData(beep(), callback);
							_openDrawer = "";
							
							iStep = 0;
						}
						else if (_data.length() <=0)
						{
							handler.sendMessage(handler.obtainMessage());
							return;
						}
						else
						{
							// For "A\nlineWrap3\nB", the first pass sends image A, sets lineWrap
							// to 3, queues a cut and leaves "B" in _data. The next passes feed 3
							// lines, cut, send B, cut, and then finish. Blank lines are skipped
							// and left out of the rebuilt _data.
							String[] arr = _data.split("\n");
					    	_data="";
							for (int i=0; i < arr.length; i++){
								if(arr[i].trim().length() == 0){
									continue;
								}
								iPage += 1;
								String line = arr[i];
								try{
									byte[] input = Base64.decode(line, Base64.DEFAULT);
									Bitmap bitmap = BitmapFactory.decodeByteArray(input, 0, input.length);						
									byte[] dataArray = PrintPicture(bitmap);
									if ((i+1 < arr.length) && arr[i+1].indexOf("lineWrap") == 0){
										lineWrap = Integer.parseInt(arr[i+1].replace("lineWrap",""));
										arr[i+1] = "";							
									}
									ready = false;							
									cutPaper = "Y";
									for (int k=i+1;k<arr.length;k++){
										if (arr[k].length() >0)					
										_data = _data + (_data.length() == 0 ? "" : "\n") + arr[k];
									}
									woyouService.sendRAWData(dataArray, callback);
								}catch(Exception e){
									// a line that is no image, or a lineWrap that is no number, ends the job
									Log.i(TAG, e.toString());								
									handler.sendMessage(handler.obtainMessage(1, e.toString()));
									return;
								}
								// Only one image is sent per pass; the rest waits in _data for the
								// next callback.
								break;							
							}					
							iStep = 0;
						}
					}
				}catch (RemoteException e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(1, e.getMessage()));
			        }catch  (InterruptedException e) {
	    					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(1, e.getMessage()));
				}

				// A command pass sets iStep to 0, so after this step it is 1 and counts idle waits
				// afresh.
				if (iStep > -1)
					iStep +=1;
			}
			if (iStep >= 10)
				handler.sendMessage(handler.obtainMessage(1, "timeout"));
        }

	}	
	
	private byte[] cutPaper(){		
	        byte[] GS_V_m_n = new byte[4];
	        GS_V_m_n[0] = 0x1D;
	        GS_V_m_n[1] = 0x56;
		GS_V_m_n[2] = 49;
		GS_V_m_n[3] = 0;
		return GS_V_m_n;		
	}
	private byte[] beep(){
	        byte[] byteArr = {0x10, 0x14, 0x00, 0x00};

		return byteArr;
	}
	/**
	 * state indexes the 13-entry table, so only 0 to 12 work. The chosen value fills the last two
	 * bytes, high byte first.
	 */
	private  byte[] dark(int state) {
        int[] dark = {0x600, 0x500, 0x400, 0x300, 0x200,
                0x100, 0x0, 0xFFFF, 0xFEFF, 0xFDFF,
                0xFCFF, 0xFBFF, 0xFAFF};

        byte[] dataAry = new byte[9];
        dataAry[0] = 0x1D;
        dataAry[1] = 0x28;
        dataAry[2] = 0x45;
        dataAry[3] = 0x04;
        dataAry[4] = 0x00;
        dataAry[5] = 0x05;
        dataAry[6] = 0x05;
        dataAry[7] = (byte) (dark[state] >> 8);
        dataAry[8] = (byte) dark[state];
		return dataAry;
    }
}
