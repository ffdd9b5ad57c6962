/*
 * Wraps a PL2303 USB serial driver in calls that return numeric status codes. ComOpen maps integer
 * settings onto driver enums and opens the port, ComWrite and ComRead exchange bytes, and ComClose
 * ends the driver. The driver is created once in the constructor and a successful ComClose sets it
 * to null, so every later call fails and a new instance is needed.
 */
package dalteren.dalteren;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.util.Log;

import tw.com.prolific.driver.pl2303.PL2303Driver;

/*
for pl2303 serial port	
*/
public class ComRS232 {
	private static final String TAG = "Com";
	private PL2303Driver serialPort;
	
	public ComRS232(UsbManager manager, Context act, String appName){
		this.serialPort = new PL2303Driver(manager,act,appName);
	}
	
	/**
	 * Settings are checked together: data bits must be 5 to 8, stop bits 1 or 2, and par must
	 * decode to N, O or E. If any check fails, all three stay at 8 data bits, no parity and 1 stop
	 * bit. Returns 0 when connected, -2 without a driver, -3 when enumerate fails, -4 when port
	 * setup fails, -5 when the timeout cannot be set, -6 when not connected, and -1 if an
	 * exception is thrown.
	 */
	public int ComOpen(int baudRate,int timeOut,int dataBits, byte[] par,int stopBits){
		int rtnValue=-1;
		String byteStr = new String(par);
		PL2303Driver.DataBits D = PL2303Driver.DataBits.D8;
	    PL2303Driver.StopBits S = PL2303Driver.StopBits.S1;
	    PL2303Driver.Parity P = PL2303Driver.Parity.NONE;
	    
		if((dataBits == 5) || (dataBits == 6) || (dataBits == 7) || (dataBits == 8)){
			if((stopBits == 1) || (stopBits == 2)){
				if("N".equals(byteStr) || "O".equals(byteStr) || "E".equals(byteStr)){	
					if(dataBits==5){
						D = PL2303Driver.DataBits.D5;
					}else if(dataBits==6){
						D = PL2303Driver.DataBits.D6;
					}else if(dataBits==7){
						D = PL2303Driver.DataBits.D7;
					}else if(dataBits==8){
						D = PL2303Driver.DataBits.D8;
					}else{
						D = PL2303Driver.DataBits.D8;
					}
					
					if(stopBits==1){
						S = PL2303Driver.StopBits.S1;
					}else if(stopBits==2){
						S = PL2303Driver.StopBits.S2;
					}else{
						S = PL2303Driver.StopBits.S1;
					}
					
					if("N".equals(byteStr)){
						P = PL2303Driver.Parity.NONE;
					}else if("O".equals(byteStr)){
						P = PL2303Driver.Parity.ODD;
					}else if("E".equals(byteStr)){
						P = PL2303Driver.Parity.EVEN;
					}else{
						P = PL2303Driver.Parity.NONE;
					}
				}
			}
		}
		Log.d(TAG, "dataBits2:" + D);
		Log.d(TAG, "parity2:" + P);
		Log.d(TAG, "stopBits2:" + S);
		
		try{
			if(serialPort == null)
			{
				rtnValue=-2;
			} else {
				if(!serialPort.enumerate())
				{
					rtnValue=-3;
				}
				else
				{	
					Thread.sleep(100);
					if(serialPort.InitByPortSetting(baudRateChange(baudRate), D, S, P, PL2303Driver.FlowControl.OFF))
					{
						if(serialPort.PL2303Device_SetCommTimeouts(timeOut))
						{
							if(serialPort.isConnected())
							{
								rtnValue=0;
							}
							else
							{
								rtnValue=-6;
							}
						}
						else
						{
							rtnValue=-5;
						}
					}	
					else
					{
						rtnValue=-4;
					}
				}
			}
		}catch(Exception ex){
			
		}		
		
		return rtnValue;
	}
	
	/**
	 * Returns -1 and keeps the driver if the sleep or end throws; otherwise drops the driver and
	 * returns 0.
	 */
	public int ComClose(){
		int rtnValue=-1;
		try{
			Thread.sleep(100);
			if(serialPort != null)
			{
				serialPort.end();
			}
		}catch(Exception ex){
			return rtnValue;
		}
		serialPort=null;
		
		return 0;	//similar to windows return , 0 = success
	}
	
	/**
	 * 0 means write returned without throwing; the number of bytes written is not checked.
	 */
	public int ComWrite(byte[] writeB){
		int rtnValue=-1;
		
		try{
			if(serialPort != null)
			{
				
				serialPort.write(writeB);
				rtnValue = 0; 
			}
		}catch(Exception ex){
			
		}
		
		return rtnValue;		
	}	
	
	/**
	 * Reads a frame whose third byte holds a length; the frame is complete once 4 plus that length
	 * bytes have arrived, e.g. 0x05 at index 2 needs 9 bytes. Polls every 10 ms and counts only
	 * sleep time toward inTimeOut. Returns null on timeout or on an exception, including more than
	 * 1024 bytes overflowing tempB.
	 */
	public byte[] ComRead(int inTimeOut){
		byte[] readB = null;
		byte[] readA;
		byte[] tempA = new byte[1024];
		byte[] tempB = new byte[1024];
		
		int inTotalTime = 0;
		int inTotalCnt = 0;
		int inTotalCHeader = 0;
		boolean inGetHeadFlag = false;		
		
		Log.i(TAG, "ComRead: inTimeOut:"+inTimeOut);
		try{			
			if(serialPort != null)
			{				
				while(inTotalTime<inTimeOut){
					int inRcvCnt = serialPort.read(tempA);
					if(inRcvCnt > 0){
						System.arraycopy(tempA, 0, tempB, inTotalCnt, inRcvCnt);
						inTotalCnt = inTotalCnt + inRcvCnt;						
						
						if(inTotalCnt >= 3 && !inGetHeadFlag){
							byte temB=tempB[2];
							// Masked with 0xFF so the length is read unsigned, 0 to 255.
							inTotalCHeader=temB&0xFF;
							inGetHeadFlag=true;
						}	
					
						if(inGetHeadFlag && inTotalCnt >= (4+inTotalCHeader)){
							readA = new byte[inTotalCnt];
							System.arraycopy(tempB, 0, readA, 0, inTotalCnt);
							readB = readA;
							break;
						}		
					}
					Thread.sleep(10);
					inTotalTime= inTotalTime+10;		
				}			
				Log.i(TAG, "ComRead: inTotalTime:"+inTotalTime+",inTotalCnt = "+inTotalCnt);
			}
		}catch(Exception ex){
			
		}
		return readB;		
	}
		
	
	//baudRate change 
	private PL2303Driver.BaudRate baudRateChange(int baudRate){
		// Any rate not listed, such as 110, keeps the B115200 default.
		PL2303Driver.BaudRate baudRateTmp=PL2303Driver.BaudRate.B115200;
		switch (baudRate) {
			case 0:
				baudRateTmp=PL2303Driver.BaudRate.B0;
				break;
			case 75:
				baudRateTmp=PL2303Driver.BaudRate.B75;
				break;
			case 150:
				baudRateTmp=PL2303Driver.BaudRate.B150;
				break;
			case 300:
				baudRateTmp=PL2303Driver.BaudRate.B300;
				break;
			case 600:
				baudRateTmp=PL2303Driver.BaudRate.B600;
				break;
			case 1200:
				baudRateTmp=PL2303Driver.BaudRate.B1200;
				break;
			case 1800:
				baudRateTmp=PL2303Driver.BaudRate.B1800;
				break;
			case 2400:
				baudRateTmp=PL2303Driver.BaudRate.B2400;
				break;
			case 4800:
				baudRateTmp=PL2303Driver.BaudRate.B4800;
				break;
			case 9600:
				baudRateTmp=PL2303Driver.BaudRate.B9600;
				break;
			case 14400:
				baudRateTmp=PL2303Driver.BaudRate.B14400;
				break;
			case 19200:
				baudRateTmp=PL2303Driver.BaudRate.B19200;
				break;
			case 38400:
				baudRateTmp=PL2303Driver.BaudRate.B38400;
				break;
			case 57600:
				baudRateTmp=PL2303Driver.BaudRate.B57600;
				break;
			case 115200:
				baudRateTmp=PL2303Driver.BaudRate.B115200;
				break;
			case 230400:
				baudRateTmp=PL2303Driver.BaudRate.B230400;
				break;
			case 460800:
				baudRateTmp=PL2303Driver.BaudRate.B460800;
				break;
			case 614400:
				baudRateTmp=PL2303Driver.BaudRate.B614400;
				break;
			case 921600:
				baudRateTmp=PL2303Driver.BaudRate.B921600;
				break;
			case 1228800:
				baudRateTmp=PL2303Driver.BaudRate.B1228800;
				break;
			case 2457600:
				baudRateTmp=PL2303Driver.BaudRate.B2457600;
				break;
			case 3000000:
				baudRateTmp=PL2303Driver.BaudRate.B3000000;
				break;
			case 6000000:
				baudRateTmp=PL2303Driver.BaudRate.B6000000;
				break;
			case 12000000:
				baudRateTmp=PL2303Driver.BaudRate.B12000000;
				break;
		}

		return baudRateTmp;
	}
	
	
}
