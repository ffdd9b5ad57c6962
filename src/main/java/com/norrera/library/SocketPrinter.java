/*
 * Sends a print job to a network printer over TCP, trying the connection up to three times. Each
 * send stores its request in the inherited fields and hands a PrintTask to the Cordova thread
 * pool. An attempt connects, writes the optional ICS line and drawer command through a charset
 * writer, and then sends the data either as "~MDEL" blocks or line by line, with images converted
 * by PrintPicture. It then closes the socket and posts the outcome to the handler.
 */
package com.norrera.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;

public class SocketPrinter extends Printer {
    public SocketPrinter(CordovaInterface cordova) {
		super(cordova);
	}
    public void send(CallbackContext callback,String ip,int port,String data,String ICS,String openDrawer){
    	send(callback, ip, port, data, ICS, openDrawer,"");
	}
    public void send(CallbackContext callback,String ip,int port,String data,String ICS,String openDrawer,String encode){
    	_callback=callback;
    	_data=data;
    	_ICS=ICS;
    	_openDrawer=openDrawer;
    	_ip=ip;
    	_port=port;
    	_encode=encode;
    	iTimes=0;
    	_cordova.getThreadPool().execute(new PrintTask());
    }
    private class PrintTask implements Runnable {
		public void run() {
			if(Looper.myLooper()==null){Looper.prepare();}
			iTimes=0;
			// up to three connection attempts
			while (iTimes<=2){
				iTimes+=1;
				Socket client = null;
				BufferedWriter writer = null;
				OutputStream outputstream = null;
				try {
					int i = 0;
					String _locale=myLocale;
					// With no ICS the writer uses UTF8; lines written straight to the output
					// stream below still use myLocale.
					if (_ICS.equals("")){
						_locale = "UTF8";
						_ICS="";
					}
					if (i==0){
						client = new Socket();
						client.setKeepAlive(false);
		                InetSocketAddress sockaddr = new InetSocketAddress(_ip, _port);
		                // Waits at most 500 ms to connect; a timeout is an IOException and leads
		                // to another attempt.
		                client.connect(sockaddr, 500);
		                outputstream = client.getOutputStream();
						writer = new BufferedWriter(new OutputStreamWriter(outputstream,_locale));
						client.setTcpNoDelay(true);//去除資料積在buff中
					}
			        if (_ICS.length() > 0){
			        	writer.write(_ICS);
			        	writer.write('\r');
			        	writer.write('\n');
			        	writer.flush();
			        }
	                //打開錢箱
			        if (_openDrawer.length() > 0){
			        	writer.write(_openDrawer);
			        	// The CRLF after the drawer command is sent only when data follows.
			        	if (_data.length()>0){
			        		writer.write('\r');
			        		writer.write('\n');
			        	}
			        	writer.flush();
			        }
			        //實際列印動作
			        if (_data.length() > 0)
			        {
			            // For "~MDEL x\nb\n\nc", split gives "~MDEL x", "b", "" and "c": the block
			            // "~MDEL x\nb\n\n" goes out with CRLF, 200 ms pass, and "c\n" is sent
			            // after the loop with CRLF.
			            if (_data.indexOf("~MDEL") == 0){
			            	String[] s = _data.split("\n");
			                String result = "";
			                // blocks end at an empty line; the last block needs none
			                for (i = 0; i < s.length; i++){
			                    result += s[i] + "\n";
			                    if (s[i].equals("")){
			                        writer.write(result);
			                        writer.write('\r');
			                        writer.write('\n');
			                        writer.flush();
			                        result = "";
			                        if (i != s.length - 1){
			                            try {
											Thread.sleep(200);
										} catch (InterruptedException e) {
											e.printStackTrace();
											// An interrupted pause reports an error, yet the block
											// loop keeps writing.
											handler.sendMessage(handler.obtainMessage(1,e.getMessage()));
										}
			                        }
			                    }
			                }
			                if (result.length() > 0){
			                	writer.write(result + "\r\n");
			                	writer.flush();
			                }
			            }
			            else{
				            if (_encode.equals("HEX"))
				            	_data = new String(hexData(_data),myLocale);
				            String[] arr = _data.split("\n");
				            int index = 0;
				            for (i = 0; i < arr.length; i++){
				                String sLine = arr[i];
				                index = sLine.indexOf("data:image/");
				                // The bare-Base64 length threshold here is 10000 characters,
				                // against 5000 on the serial path.
				                if (index > -1||sLine.length() > 10000) {
				                	outputstream.write(new byte[] {});
				                	outputstream.flush();
				                    if (index > 0) {
					            		byte[] bytes = sLine.substring(0, index).getBytes(myLocale);
								        outputstream.write(bytes);
							            outputstream.flush();
					            		sLine=sLine.substring(index);
					            	}
					            	if (index > -1)
				                        sLine = sLine.substring(sLine.indexOf(",") + 1);
					            	byte[] decodedBytes = Base64.decode(sLine, Base64.DEFAULT);
				                    Bitmap bm = BitmapFactory.decodeByteArray(decodedBytes, 0,decodedBytes.length);
				                    byte[] dataArray = PrintPicture(bm);
				                    outputstream.write(dataArray);
				                    outputstream.write(new byte[] {});
				                    outputstream.write(new byte[] {});
				                    outputstream.flush();
				                }
				                else{
				                	// Plain lines bypass the writer; the writer was flushed after
				                	// the ICS and drawer parts, so those reach the socket first.
				                	byte[] bytes = (sLine + "\n").getBytes(myLocale);
							        outputstream.write(bytes);
				                }
				            }
			            }
			        }
			        // Marks the job done before closing, so an IOException from closing is only
			        // logged and the loop ends without another attempt.
			        iTimes=100;
			        try {
			        	// ports 1100~1103 get extra time before the socket is closed
			        	if (_port>=1100&&_port<=1103)
			        		Thread.sleep((_data.length()>50)?1000:200);
					} catch (InterruptedException e) {
						e.printStackTrace();
						handler.sendMessage(handler.obtainMessage(1,e.getMessage()));
					}
			        client.shutdownOutput();
			        client.close();
			        outputstream.close();
			        writer.close();
			        try {
						// A 100 ms pause, then an empty message that the handler reports as
						// success.
						Thread.sleep(100);
						handler.sendMessage(handler.obtainMessage());
					} catch (InterruptedException e) {
						e.printStackTrace();
						handler.sendMessage(handler.obtainMessage(1,e.getMessage()));
					}
				} catch (SocketException e) {
					Log.e("Web Console", e.getMessage());
					// Only the third failed attempt reports an error; earlier ones are only
					// logged.
					if (iTimes==3)
						handler.sendMessage(handler.obtainMessage(1,e.getMessage()));
					continue;
				} catch (IOException e) {
					Log.e("Web Console", e.getMessage());
					if (iTimes==3)
						handler.sendMessage(handler.obtainMessage(1,e.getMessage()));
					continue;
				} catch (RuntimeException e) {
					// such as an image line that does not decode; sending it again would not help
					Log.e("Web Console", String.valueOf(e.getMessage()));
					// Reported at once, and the break after it ends the attempts.
					handler.sendMessage(handler.obtainMessage(1,e.getMessage()));
				}
				break;
			}
		}
	}
}
