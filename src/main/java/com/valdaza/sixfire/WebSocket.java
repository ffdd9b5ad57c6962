/*
 * Opens a plain TCP connection to a host:port string and exchanges text messages over it. connect
 * must run before send or recv; it opens the socket and marks the connection ready without any
 * handshake exchange. send wraps UTF-8 text between a 0x00 byte and a 0xff byte, and recv reads
 * single bytes until it meets 0xff, a line feed or a carriage return.
 */
package com.valdaza.sixfire;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URISyntaxException;

import javax.net.SocketFactory;

public class WebSocket {

    private Socket mSocket;
    private InputStream mInput;
    private OutputStream mOutput;
    private String mUrl;

    private boolean mHandshakeComplete;

    public WebSocket(String url) throws URISyntaxException {
    	this.mUrl = url;
    }

    public void connect() throws IOException {
        mSocket = this.createSocket();
        mOutput = mSocket.getOutputStream();
        mInput = mSocket.getInputStream();
        mHandshakeComplete = true;
    }
    
    private Socket createSocket() throws IOException{
    	// "host:9100" splits into host and 9100; a string with no colon, or with more than one
    	// colon, keeps port 0.
    	String[] ip = mUrl.split(":");
    	int port = 0;
    	if(ip.length == 2)
    		port = Integer.valueOf(ip[1]);
    	    
	    Socket socket = SocketFactory.getDefault().createSocket();
	    SocketAddress remoteaddr = new InetSocketAddress(ip[0], port);
	    // Connect timeout in milliseconds; a host that does not answer within this time makes
	    // connect throw.
	    int timeout = 6000;
	    socket.connect(remoteaddr, timeout);
	    
	    return socket;
    }

    public void send(String str) throws IOException {
        if (!mHandshakeComplete) throw new IllegalStateException("Handshake not complete");

        mOutput.write(0x00);
        mOutput.write(str.getBytes("UTF-8"));
        mOutput.write(0xff);

        mOutput.flush();
    }

    public String recv() throws IOException {

        if (!mHandshakeComplete) {
            throw new IllegalStateException("Handshake not complete");
        }
        
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        
        while(true){
        	// Reads one byte at a time; the terminator is not kept, but a leading 0x00 byte
        	// remains in the returned text.
        	int c = mInput.read();
        	if (c == -1){
        		// the peer closed the connection
        		throw new IOException("connection closed");
        	}
        	if (c == 0xff)
        			break;
        	if (c == 0x0a)
        			break;
        	if (c == 0x0d)
        			break;
        	buf.write(c);
        }
        String line = new String(buf.toByteArray(), "UTF8");
        
        return line;
    }

    public void close() throws IOException {
    	 // The streams are null before connect, so close does nothing then.
    	 if(mInput != null){
    	      mInput.close();
    	      mOutput.close();
    	      mSocket.close();
    	     } 
    }
}
