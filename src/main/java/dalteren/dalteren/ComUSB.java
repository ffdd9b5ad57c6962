/*
 * Finds a USB device through Android's UsbManager, opens it, and moves raw bytes over its bulk
 * endpoints. ComOpen1 and ComOpen2 store the IDs they are given, then run enumerateDevice,
 * findInterface and openDevice in that order. Each step fills the fields the next one reads: first
 * myUsbDevice, then myInterface with epIn and epOut, then myDeviceConnection. The first step that
 * fails decides the negative return code. ComWrite and ComRead work only after a successful open,
 * and ComClose releases the connection and clears the interface.
 */
package dalteren.dalteren;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import tw.com.prolific.driver.pl2303.PL2303Driver;

public class ComUSB {

	private UsbDevice myUsbDevice;
	private UsbInterface myInterface;
	private UsbDeviceConnection myDeviceConnection;
	/**
	 * Vendor and product IDs matched in both enumeration modes; ComOpen1 and ComOpen2 set them
	 * before enumerating.
	 */
	private int mPid = 0;
	private int mVid = 0;
	/**
	 * Bus and device numbers are used only by enumeration mode 2, which compares them as
	 * three-digit zero-padded strings.
	 */
	private int mBus = 0;
	private int mDevice = 0;
	private int type;
	private  final int VendorID = 3238;
	private  final int ProductID = 40976;
	private UsbManager myUsbManager;
	/**
	 * Broadcast sent with the user's answer when openDevice requests permission; nothing in this
	 * class registers a receiver for it.
	 */
	private PendingIntent mPermissionIntent;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private static final String TAG = "USB_HOST";
    private UsbEndpoint epIn;
    private UsbEndpoint epOut;
    private PL2303Driver serialPort;
    private Context mContext;
    /**
     * Timeout in milliseconds for every bulkTransfer call, both for writes and for each read
     * attempt in ComRead.
     */
    private static int TIMEOUT = 500;


	/*
	 * Initial usbManager and context
	 * @param UsbManager
	 * @param Context
	 * */
	public ComUSB(UsbManager inUsbManager, Context inContext, String str) {
		myUsbManager = inUsbManager;
        mContext = inContext;
	}

	/*
	 * Enumerate USB name list to find specific device
	 * @param enumerateMode 1:Use VID PID to find 2:Use VID PID bus device to find
	 * */
	private int enumerateDevice(int enumerateMode) {
		int iReVal = -1;
		if (myUsbManager == null) { 
				//Context is not provided,please check getSystemService(Context.USB_SERVICE)
		} else {
			HashMap<String, UsbDevice> deviceList = myUsbManager.getDeviceList();
			int iDeviceIndex = -1;
			int index = 0;
            ArrayList<String> deviceString = new ArrayList<String>();
            if (enumerateMode == 2) {

                //Create device list from KeyString
                String[] devList = Arrays.copyOf(deviceList.keySet().toArray(), deviceList.keySet().size(), String[].class);
                for (int i = 0; i < devList.length; i++) {
                    String[] tempList = devList[i].split("/");
                    String tempString = tempList[tempList.length - 2] + "/" + tempList[tempList.length - 1];
                    deviceString.add(tempString);
                }
                //Check which index should be used
                String compareString = String.format("%03d", mBus) + "/" + String.format("%03d", mDevice);

                for (int i = 0; i < deviceString.size(); i++) {
                    Log.d("USB_HOST","deviceString"+i+":"+deviceString.get(i));
                    Log.d("USB_HOST", "busAndDevice:" + compareString);
                    if (compareString.equals(deviceString.get(i))) {
                        iDeviceIndex = i;
                        break;
                    }
                }
            }
			if (!deviceList.isEmpty()) {
				// The values iterator walks the HashMap in the same order as the keySet used
				// above, so index lines up with iDeviceIndex.
				Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();				
				while (deviceIterator.hasNext()) {
					UsbDevice usbDevice = deviceIterator.next();
	                if (enumerateMode == 1){
	                	Log.d("USB_HOST","pid:"+mPid+","+usbDevice.getProductId()+",vid:"+mVid+","+usbDevice.getVendorId());
						// Besides the requested VID/PID, one fixed VID/PID pair is also accepted.
						// The loop does not break, so when several devices match, the last one
						// iterated is kept.
						if ((mPid == usbDevice.getProductId() && mVid == usbDevice.getVendorId())||
								(0x111A == usbDevice.getProductId() && 0x0471 == usbDevice.getVendorId())) {
							myUsbDevice = usbDevice;
							Log.d("USB_HOST", "list device sucess-1");
	                	}
	                }else if(enumerateMode == 2){
                        Log.d("USB_HOST", "index:" + index + ",find:" + iDeviceIndex);
                        // Mode 2 needs both an ID match and the list position found by the
                        // bus/device lookup.
                        if ((mPid == usbDevice.getProductId() && mVid == usbDevice.getVendorId() && index == iDeviceIndex)||
                                (0x111A == usbDevice.getProductId() && 0x0471 == usbDevice.getVendorId() && index == iDeviceIndex)) {
                            myUsbDevice = usbDevice;
                            Log.d("USB_HOST", "list device sucess-2");
                        }
                    }
                    index++;
				}
				iReVal = 0;
			}
		}		
		return iReVal;
	}
	
	/*
	 * Find interface
	 * */
	private int findInterface() {
        int iReVal = -1;
        if (myUsbDevice != null) {
            int interfaceCounts = myUsbDevice.getInterfaceCount();
            Log.d("USB_HOST", "interfaceCounts : " + interfaceCounts);
            // Every interface is scanned. myInterface ends as the last interface with a bulk
            // endpoint, and epIn/epOut as the last bulk endpoints found in any interface. Returns
            // 0 even when no bulk endpoint exists.
            for (int i = 0; i < myUsbDevice.getInterfaceCount(); i++) {
                UsbInterface usbInterface = myUsbDevice.getInterface(i);
                Log.d("USB_HOST", "find USB Interface:" + i);

                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                    // Control, interrupt and isochronous endpoints are ignored.
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        myInterface = usbInterface;
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            epOut = endpoint;
                            Log.d("USB_HOST", "Interface: " + i + " output: " + j);
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            epIn = endpoint;
                            Log.d("USB_HOST", "Interface: " + i + " input: " + j);
                        }
                    }
                }
            }
            iReVal = 0;
        }
	    return iReVal;
	}
	
	/*
	 * Open device and request permission whether necessary 
	 * */
	private int openDevice() {
        int iReVal = -1;
        try{
            UsbDeviceConnection connection = null;
            if (myInterface == null) {
                //not found interface
            }else {
                if (myUsbManager.hasPermission(myUsbDevice)) {
                    connection = myUsbManager.openDevice(myUsbDevice);
                    Log.d("USB_HOST", "open USB device sucess");
                } else {
                    mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(
                            ACTION_USB_PERMISSION), 0);
                    myUsbManager.requestPermission(myUsbDevice, mPermissionIntent);
                    Log.d("USB_HOST", "request USB permission");
                }
                if(connection != null) {
                    // force=true lets the claim detach a kernel driver bound to the interface. On
                    // failure the connection is closed so that no handle stays open.
                    if (connection.claimInterface(myInterface, true)) {

                        myDeviceConnection = connection;
                        Log.d("USB_HOST", "open device sucess");
                        iReVal = 0;
                    } else {
                        connection.close();
                    }
                }
            }
			return iReVal;
		}catch(Exception e) {
            Log.e("USB_HOST", "openDevice fail");
            iReVal = -1;
		}
		return iReVal;		
	}
	
	/*
	 * Find input and output endpoint
	 * */
	private int assignEndpoint() {
		int iReVal = -1;	
		if (myInterface.getEndpoint(1) != null) {
			epOut = myInterface.getEndpoint(1);						
			if (myInterface.getEndpoint(0) != null) {
				epIn = myInterface.getEndpoint(0);
                Log.d("USB_HOST", "assign EndPoint sucess");
				iReVal = 0;
			}
		}
		return iReVal;
	}
		
	/*
	 * Open USB and prepare to communication
	 * @param vid: Vendor ID
	 * @param pid: Product ID
	 * */
	public int ComOpen1(int vid, int pid) {
		int inReturnValue = -1;
		mVid = vid;
		mPid = pid;
		try {
			
			// do/while(false) runs once and lets each failed step break out with its own code.
			do {
				if (myUsbManager == null) {
					inReturnValue = -2;
					break;
				}
				
				if(enumerateDevice(1) != 0) {
					inReturnValue = -3;
					break;
				}
				
				if(findInterface() != 0) {
					inReturnValue = -4;
					break;
				}
				
				if(openDevice() != 0) {
					inReturnValue = -5;
					break;
				}
				inReturnValue = 0;
			} while (false);

		} catch (Exception e){		
			
		}
    	return inReturnValue;		
	}
	
	/*
	 * Open USB and prepare to communication
	 * @param vid: Vendor ID
	 * @param pid: Product ID
	 * @param bus: usb bus
	 * @param device: usb device
	 * */
	public int ComOpen2(int vid,int pid,int bus,int device) {
		int inReturnValue = -1;
		mVid = vid;
		mPid = pid;
		mBus = bus;
		mDevice = device;
		try {
			
			do {
				if (myUsbManager == null) {
					inReturnValue = -2;
					break;
				}
				
				if(enumerateDevice(2) != 0) {
					inReturnValue = -3;
					break;
				}
				
				if(findInterface() != 0) {
					inReturnValue = -4;
					break;
				}
				
				if(openDevice() != 0) {
					inReturnValue = -5;
					break;
				}
				inReturnValue = 0;
			} while (false);
		} catch (Exception e){		
			
		}
    	return inReturnValue;
	}
	
    public int ComClose() {
    	int inReturnValue = -1; 
        try {
            do {
            		
                Thread.sleep(100);
                
                // epIn, epOut and myUsbDevice keep their values; only the connection, manager and
                // interface references are dropped.
                if (myDeviceConnection != null) {
                	myDeviceConnection.releaseInterface(myInterface);
                    myDeviceConnection.close();
                    myDeviceConnection = null;
                }

                if (myUsbManager != null) {
                	// With the manager cleared, any later ComOpen on this object stops at -2, so
                	// reopening needs a new ComUSB.
                	myUsbManager = null;
                }
                
                if (myInterface != null) {
                	myInterface = null;
                }
                inReturnValue = 0;
            } while (false);
       } catch (Exception e) {
            
       }
       return inReturnValue;
    }
    
    /*
     * Write data to reader.
     * @byte[] :data
     * */
    public int ComWrite(byte[] writeB){
    	int inReturnValue = -1; 
        try {
            do {
				// Returns -1 when bulkTransfer fails or times out, or when an exception is thrown,
				// such as when no connection is open.
				int iRet = myDeviceConnection.bulkTransfer(epOut, writeB, writeB.length, TIMEOUT);
				if (iRet < 0)
					break;
                inReturnValue = 0;
            } while (false);
       } catch (Exception e) {
            
       }
       return inReturnValue;   	
    }
    
    /*
     * Read data from reader.
     * @inTimeOut :timeOut
     * */
    public byte[] ComRead(int inTimeOut) {
        byte[] readB = null;
    	int iReadLen = 1024;
        int inTotalTime = 0;
        int inTotalCnt = 0; 
        int inHeaderCnt = 0;  
        boolean isGetHeader= false;
        
        byte[] tempA = new byte[iReadLen];
        byte[] tempB = new byte[iReadLen];
		Log.i("USB_HOST", "ComRead: inTimeOut:" + inTimeOut);
        try{
            if (myDeviceConnection != null){
                // inTotalTime counts only the 10 ms sleeps, not time spent blocked inside
                // bulkTransfer. inTimeOut therefore sets the number of attempts, inTimeOut / 10
                // (for example 3000 gives 300), rather than wall-clock time.
                while (inTotalTime < inTimeOut) {
                    int transferCnt = myDeviceConnection.bulkTransfer(epIn, tempA, iReadLen, TIMEOUT);
					if (transferCnt > 0){
                        // Chunks collect in tempB. If more than 1024 bytes arrive in total, the
                        // copy throws and the catch returns null.
                        System.arraycopy(tempA, 0, tempB, inTotalCnt, transferCnt);
						inTotalCnt += transferCnt;
						if (inTotalCnt >= 3 && !isGetHeader){
							// Example: if byte 2 is 0x05, n is 5 and the loop ends once at least 9
							// bytes are in; & 0xFF reads the byte as 0 to 255.
							inHeaderCnt = tempB[2] & 0xFF;
							isGetHeader = true;
						}
						if (isGetHeader && inTotalCnt >= (4 + inHeaderCnt)) {
							// readB can hold more than 4 + n bytes if a chunk carried extra data.
							byte[] readA = new byte[inTotalCnt];
							System.arraycopy(tempB, 0, readA, 0, inTotalCnt);	
							readB = readA;
							break;
						}
                    }
                    Thread.sleep(10);
                    inTotalTime = inTotalTime + 10;
                }
				Log.i("USB_HOST", "ComRead: inTotalTime:" + inTotalTime + ",inTotalCnt = "+ inTotalCnt);
            }
       }catch(Exception e){
            
       } 	
       return readB;
    }
 
	/**
	 * Maps a numeric rate to its PL2303Driver.BaudRate constant; any value not listed, for example
	 * 10000, falls back to B115200.
	 */
	private PL2303Driver.BaudRate baudRateChange(int baud)
	{
		PL2303Driver.BaudRate baudrate;
		switch (baud) {
			case 0: {
				baudrate = PL2303Driver.BaudRate.B0;
				break;
			}
			case 75:{
				baudrate = PL2303Driver.BaudRate.B75;
				break;
			}
			case 150: {
				baudrate = PL2303Driver.BaudRate.B150;
				break;
			}
			case 300: {
				baudrate = PL2303Driver.BaudRate.B300;
				break;
			}
			case 600: {
				baudrate = PL2303Driver.BaudRate.B600;
				break;
			}
			case 1200: {
				baudrate = PL2303Driver.BaudRate.B1200;
				break;
			}
			case 1800: {
				baudrate = PL2303Driver.BaudRate.B1800;
				break;
			}
			case 2400: {
				baudrate = PL2303Driver.BaudRate.B2400;
				break;
			}
			case 4800: {
				baudrate = PL2303Driver.BaudRate.B4800;
				break;
			}
			case 9600: {
				baudrate = PL2303Driver.BaudRate.B9600;
				break;
			}
			case 14400: {
				baudrate = PL2303Driver.BaudRate.B14400;
				break;
			}
			case 19200: {
				baudrate = PL2303Driver.BaudRate.B19200;
				break;
			}
			case 38400: {
				baudrate = PL2303Driver.BaudRate.B38400;
				break;
			}
			case 57600: {
				baudrate = PL2303Driver.BaudRate.B57600;
				break;
			}
			case 115200: {
				baudrate = PL2303Driver.BaudRate.B115200;
				break;
			}
			case 230400: {
				baudrate = PL2303Driver.BaudRate.B230400;
				break;
			}
			case 460800: {
				baudrate = PL2303Driver.BaudRate.B460800;
				break;
			}
			case 614400: {
				baudrate = PL2303Driver.BaudRate.B614400;
				break;
			}
			case 921600: {
				baudrate = PL2303Driver.BaudRate.B921600;
				break;
			}
			case 1228800: {
				baudrate = PL2303Driver.BaudRate.B1228800;
				break;
			}
			case 2457600: {
				baudrate = PL2303Driver.BaudRate.B2457600;
				break;
			}
			case 3000000: {
				baudrate = PL2303Driver.BaudRate.B3000000;
				break;
			}
			case 6000000: {
				baudrate = PL2303Driver.BaudRate.B6000000;
				break;
			}
			case 12000000: {
				baudrate = PL2303Driver.BaudRate.B12000000;
				break;
			}
			default: {
				baudrate = PL2303Driver.BaudRate.B115200;
				break;
			}
		}
		return baudrate;
	}

}
