/*
 * Holds the state and helpers shared by the serial and socket printers. Their send methods store
 * each request in the protected fields here. A worker task then encodes text in the charset picked
 * from the default locale, turns tab-separated "#nnn" tokens into raw bytes and turns bitmaps into
 * raster image commands. It finally posts a message to the handler, which answers the Cordova
 * callback of the latest request.
 */
package com.norrera.library;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;

public class Printer {
	protected CordovaInterface _cordova;
	protected String _data="",_ICS = "",_openDrawer="",_encode="";
	protected String myLocale = "ASCII";
	protected CallbackContext _callback;
	public String _ip = "";
	public int _port;
	public int iTimes = 0;
	
	
	protected String TAG="Console: library-Printer";
	public Printer(CordovaInterface cordova) {
		_cordova = cordova;
		String s = Locale.getDefault().toString();
		if (s.indexOf("zh_TW") > -1 || s.indexOf("zh_HK") > -1)
			myLocale = "Big5";
		else if (s.indexOf("zh_CN") > -1)
			myLocale = "GB2312";
		iTimes = 0;
	}
	/**
	 * Splits on tabs and drops empty tokens; a token of exactly four characters starting with "#"
	 * is read as a decimal byte, and anything else is encoded in myLocale. For "AB\t#027\t#200"
	 * the result is 'A', 'B', 27 and 200-256 = -56. Digits that do not parse throw
	 * NumberFormatException, which is not caught here.
	 */
	protected byte[] hexData(String data){
		List<byte[]> list = new ArrayList<byte[]>();
		String[] arr=data.split("\t");
		for (int i=0;i<arr.length;i++){
			if (arr[i].length()!=0){
				try {
					if (arr[i].indexOf("#") == 0 && arr[i].length() == 4) {
						String strHex = arr[i].substring(1, 4);
						int intHex = Integer.parseInt(strHex);
						if (intHex > 128) intHex = intHex - 256;
						byte[] aa = {(byte) intHex};
						list.add(aa);
					} else {
						list.add(arr[i].getBytes(myLocale));
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return convertToByte(list);
	}
	protected byte[] convertToByte(List<byte[]> srcArrays) {
		  //计算数组的总长度
		  int len = 0;
		  for (byte[] srcArray : srcArrays){
		     len += srcArray.length;
		  }
		  //创建新数组
		  byte[] destArray = new byte[len];
		  int destLen = 0;
		  //复制数组
		  for (byte[] srcArray : srcArrays) {
		     System.arraycopy(srcArray, 0, destArray, destLen, srcArray.length);
		     destLen += srcArray.length;
		  }
		  return destArray;
		}
	public void fileWrite(String text){
		FileWriter fw;
		try {
			fw = new FileWriter("/mnt/internal_sd/SyneTix/output.txt",false);
	        BufferedWriter bw=new BufferedWriter(fw);
	        bw.write(text);
	        bw.newLine();
	        bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	 /**
	  * Builds the GS v 0 raster command: eight header bytes giving width in bytes and height as
	  * low/high pairs, then one bit per pixel, high bit first. A 100 by 50 bitmap gives
	  * (100-1)/8+1 = 13 bytes per row and 8 + 650 bytes in all.
	  */
	 protected byte[] PrintPicture(Bitmap bm) {
		 int width = bm.getWidth();
		 int height = bm.getHeight();
		 int[] pixels = new int[width * height];  
		 int indexBit = 0;
		 int indexByte = 8;
		 int widArray = (width - 1) / 8 + 1;
		 int lenArray = widArray * height;
		 byte[] dataArray = new byte[lenArray + 8];
		 dataArray[0] = 0x1d;
		 dataArray[1] = 0x76;
		 dataArray[2] = 0x30;
		 dataArray[3] = 0x00;
		 dataArray[4] = (byte)widArray;
		 dataArray[5] = (byte)(widArray / 256);
		 dataArray[6] = (byte)height;
		 dataArray[7] = (byte)(height / 256);
		 bm.getPixels(pixels, 0, width, 0, 0, width, height);
		 dataArray[indexByte] = 0;
		 for (int i = 0; i < height; i++) {  
		    for (int j = 0; j < width; j++) {  
		        // dark pixels set the bit
		        int pixR = Color.red(pixels[i*width + j]);
		        int pixG = Color.green(pixels[i*width + j]); 
		        int pixB = Color.blue(pixels[i*width + j]);
		        // A pixel counts as dark when its average channel is below 128; alpha is not read.
		        if (pixR + pixG + pixB < 384) {
		            dataArray[indexByte] = (byte)(dataArray[indexByte] + 1);
				}
		        indexBit += 1;
		        if(indexBit < 8)
		        	dataArray[indexByte] = (byte)(dataArray[indexByte] * 2);
		        else
		        {
		        	indexBit = 0;
		        	indexByte += 1;
		        	if (indexByte < lenArray)
		        		dataArray[indexByte] = (byte)0;
		        }
		    }
		    // Pads a row whose width is not a multiple of 8: with 4 pixels left, indexBit is 4,
		    // and three more doublings move those bits to the top of the byte, so each row starts
		    // on a fresh byte.
		    if (indexBit != 0)
		   	{
		    	while(indexBit < 7)
		        {
		        	dataArray[indexByte] = (byte)(dataArray[indexByte] * 2);
		        	indexBit += 1;
		        }
		    	
		    	indexBit = 0;
	        	indexByte += 1;
	        	if (indexByte < lenArray)
	        		dataArray[indexByte] = (byte)0;
		   	}
		 } 
		 return dataArray;
	 }
	/**
	 * Runs on the looper of the thread that constructed the printer; what 1 reports an error, 2
	 * reports nothing, and any other value, including the 0 of a bare obtainMessage(), reports
	 * success to _callback.
	 */
	protected final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what==1)
			{
				_callback.sendPluginResult ( new PluginResult ( PluginResult.Status.ERROR) );
			}
			else if(msg.what==2){
				// no callback for what == 2
			}
			else
			{
				_callback.success();
			}
		}
	};
}
