/*
 * Prints over the serial device /dev/ttyS1 at 115200 baud, opened once by the constructor. Each
 * send stores its request in the inherited fields and hands a PrintTask to the Cordova thread
 * pool. The task writes the drawer command, then the data line by line, converting image lines
 * with PrintPicture, and posts the outcome to the handler.
 */
package com.norrera.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;

public class SerialPrinter extends Printer {

	private SerialPort mSerialPort = null;
	private OutputStream mOutput;
	private String TAG="Web Console - H10";
    
	public SerialPrinter(CordovaInterface cordova) {
		super(cordova);
		try {
			mSerialPort = new SerialPort(new File("/dev/ttyS1"),115200, 0,true);
			mOutput = mSerialPort.getOutputStream();
		} catch (Exception e) {
			Log.i(TAG, e.getMessage());
			handler.sendMessage(handler.obtainMessage(1,e.getMessage()));
		}
	}
	public void send(CallbackContext callback,String data,String openDrawer){
		send(callback,data,openDrawer,"");
	}
	public void send(CallbackContext callback,String data,String openDrawer,String encode){
		_callback=callback;
		_data=data;
    	_openDrawer=openDrawer;
    	_encode=encode;
    	_cordova.getThreadPool().execute(new PrintTask());
    }
	private class PrintTask implements Runnable {
		public void run() {
			// Gives the pool thread a looper if it has none; the handler still delivers on its own
			// thread.
			if(Looper.myLooper()==null){Looper.prepare();}	
			try {
				//打開錢箱
		        if (_openDrawer.length() > 0) {
		        	byte[] bytes = _openDrawer.getBytes();
					mOutput.write(bytes);
					mOutput.flush();
		        }
				if (_data.length() > 0)
				{
					mOutput.write(new byte[] {});
					mOutput.flush();
					if (_encode.equals("HEX"))
					{
				        // HEX data is turned into bytes by hexData and back into a String in
				        // myLocale, so the same line splitting and encoding below apply to it.
				        _data = new String(hexData(_data),myLocale);
					}
			        String[] arr = _data.split("\n");
			        for (int i = 0; i < arr.length; i++){
			            String sLine = arr[i];
			            int index = sLine.indexOf("data:image/");
			            // A line is an image when it holds a data URI or exceeds 5000 characters;
			            // in the second case the whole line is taken as bare Base64.
			            if (index > -1 || sLine.length() > 5000) {
		            		mOutput.write(new byte[] {});
		            		if (index > 0){
			            		String sData = sLine.substring(0, index);
								byte[] bytes = sData.getBytes(myLocale);
								mOutput.write(bytes);
								mOutput.flush();
								sLine = sLine.substring(index);
			            	}
			            	if (index > -1)
		                        sLine = sLine.substring(sLine.indexOf(",") + 1);
			            	byte[] decodedBytes = Base64.decode(sLine, Base64.DEFAULT);
		                    Bitmap bm = BitmapFactory.decodeByteArray(decodedBytes, 0,decodedBytes.length);
		                    byte[] dataArray = PrintPicture(bm);
		                    mOutput.write(dataArray);
		                    mOutput.flush();
		                    mOutput.write(new byte[] {});
			            }
			            else
			            {
			            	// Puts back the newline that split removed from each plain text line.
			            	byte[] bytes = (sLine + "\n").getBytes(myLocale);
			            	mOutput.write(bytes);
			            }
			        }
	                mOutput.flush();
		        }
		        // An empty message has what 0, which the handler reports as success.
		        handler.sendMessage(handler.obtainMessage());
			} catch (IOException | RuntimeException e) {
				// also when the port did not open (no output stream) or an image line does not decode
				Log.e(TAG, String.valueOf(e.getMessage()));
				handler.sendMessage(handler.obtainMessage(1,e.getMessage()));
			}
		}
	}
}
