/*
 * Collects byte chunks from a device into a 256-byte buffer and cuts them into frames. A frame is
 * laid out as 0x68, one byte, status, a 16-bit little-endian length, a 16-bit command, the
 * payload, a checksum and 0x16. AppendStream feeds chunks in. isReadyData tries to parse one frame
 * at the parse index, and getData, getResponseCmdID and getResponseStatus then read the result.
 * Once a frame is parsed, isReadyData keeps returning true until clearResponseBytes or
 * setRequestBytes drops the payload, so callers must clear between frames.
 */
package cn.cytero.xf8.device.bpu;

import android.util.Log;

public class BPUResponseData {
	
	private byte[] mRequestBytes; 
	/**
	 * Fixed receive buffer; a chunk that would fill it causes the buffered bytes to be discarded.
	 */
	private byte[] mResponseBytes = new byte[256]; 
	private byte[] mResponseDataBytes;
	private int mResponseStatus = 0; 
	/**
	 * Offset of the next unparsed frame in mResponseBytes. It stays non-zero when one buffer held
	 * more than one frame.
	 */
	private int mPaserIndex = 0; 
	private int mResponseCmdID = 0; 
	private int mDataLength = 0;
 
	public int getResponseCmdID() {
		return mResponseCmdID;
	} 
	public int getResponseStatus() {
		return mResponseStatus;
	} 	 
	
	/**
	 * Resets all parse state except mResponseStatus.
	 */
	public void setRequestBytes(byte[] req) {
		mRequestBytes = req;
		mDataLength = 0;
		mResponseDataBytes = null;
		mResponseCmdID = 0;
		mPaserIndex = 0;
	} 
	 
	public void clearResponseBytes() {
		mResponseDataBytes = null;
		mResponseCmdID = 0;		 
		mResponseStatus = 0;		 
	} 
	
    public String AppendStream(byte[] bdata ) {
    	String hex = Bytes2HexString(bdata);
    	 
    	if (bdata == null || bdata.length < 1)
    		return hex;
    	
    	// For example, 250 buffered bytes plus a 10-byte chunk gives 260 >= 256, so the buffer is
    	// emptied and the chunk is treated as a fresh start. A chunk of 256 bytes or more is
    	// dropped outright.
    	if (mResponseBytes != null && (mDataLength + bdata.length) >= mResponseBytes.length) {
			mDataLength = 0;
			mPaserIndex = 0; 
			
			if ( mResponseBytes.length <= bdata.length ) {
				return hex;
			}
		}
    	
    	// Appends only while the buffered frame starts with 0x68 and either only one byte has
    	// arrived or the second byte has its high bit set. Otherwise the chunk must start a new
    	// frame.
    	if ( mResponseBytes != null && mDataLength != 0 && mResponseBytes[0] == (byte)0x68 && (mDataLength <= 1 || (mResponseBytes[1] & 0x80) != 0) ) {// still data
    		System.arraycopy(bdata, 0, mResponseBytes, mDataLength, bdata.length);
    		mDataLength += bdata.length;
    	} else {
    		// A chunk that starts a new frame must begin with 0x68; otherwise it is ignored and
    		// the buffer keeps what it had.
    		if ( bdata[0] != (byte)0x68 ) {
    			Log.e("AppendStream", "error  bdata");
    			return hex;
    		}
    		
    		mPaserIndex = 0;
			mDataLength = bdata.length; 
    		System.arraycopy(bdata, 0, mResponseBytes, 0, bdata.length);
    	} 
    	
    	return hex;
    }
    
    
    public boolean isReadyData() {
    	boolean r = true;
    	byte[] recvDataArray = mResponseBytes;
    	int checkSum = 0;
    	int length = 0;
    	
    	// A payload that is parsed but not yet cleared makes this return true without reading
    	// further.
    	if (mResponseDataBytes == null) {
    		// a frame holds at least 9 bytes: head, status, length 2, cmd 2, sum and end
    		if (recvDataArray == null || mDataLength < mPaserIndex + 9) {
    			return false;
    		}
    		
    		if (recvDataArray[mPaserIndex] != (byte)0x68) {
    			mDataLength = 0;
    			mPaserIndex = 0;
    			return false;
    		}
    		
    		// Length counts the 2 command bytes plus the payload. Bytes 0x04 0x00 give 4, so the
    		// whole frame is 7+4 = 11 bytes.
    		length = (recvDataArray[mPaserIndex+3]&0xFF) + ((recvDataArray[mPaserIndex+4]&0xFF)<<8); 
    		
    		if (length > 1 && mDataLength >= mPaserIndex + 7 + length && (7+length) >= 9
    				&& (recvDataArray[mPaserIndex] == (byte)0x68)
    				&& (recvDataArray[mPaserIndex+5+length+1] == 0x16)) {
    			checkSum = 0;
    			// The checksum is the low byte of the sum of bytes 0 through 4+length. For length
    			// 4 that covers bytes 0 to 8, with the sum at 9 and 0x16 at 10.
    			for(int i=0; i<5+length; i++) {
    				checkSum += recvDataArray[mPaserIndex+i]&0xFF;
    			}
    			byte sum = (byte)(checkSum & 0xFF);
    			if( sum != recvDataArray[mPaserIndex+5+length]) {
    				Log.e("isReadyData", "sum error " );
    				// broken frame
    				mDataLength = 0;
    				mPaserIndex = 0;
    				return false;
    			}
    			
    			mResponseStatus = (recvDataArray[mPaserIndex+2]&0xFF);
    			mResponseCmdID = (recvDataArray[mPaserIndex+5]&0xFF) + ((recvDataArray[mPaserIndex+6]&0xFF)<<8);
    			
    			// Payload size is length minus the two command bytes, e.g. 4 gives 2.
    			int len = 7+length -9;
    			mResponseDataBytes = new byte[len];
    			for(int i=0; i<len; i++) {
    				mResponseDataBytes[i] = recvDataArray[mPaserIndex+i+7];
    			}
    			
    			// Moves past the 0x16 so a second frame in the same buffer can be parsed after
    			// clearing; the buffer is reset once everything is consumed.
    			mPaserIndex = mPaserIndex + 5 + length + 2;
    			if ( mPaserIndex >= mDataLength ) {
    				mDataLength = 0;
    				mPaserIndex = 0;
    			}
    			return true;
    		}
    		
    		Log.e("isReadyData", "noready " + mPaserIndex + "  " + length);
    		// Discards the buffer when length is below 2, or when the whole frame has arrived but
    		// lacks 0x16. Otherwise the frame is kept while more bytes are awaited.
    		if ( length < 2 || (mDataLength >= mPaserIndex + 7 + length && recvDataArray[mPaserIndex+5+length+1] != 0x16) ) {
    			// broken frame
    			Log.e("isReadyData", "clear " );
    			mDataLength = 0;
    			mPaserIndex = 0; 
    		}
    		r = false;
    	}
    	return r;
    }
    
    public byte[] getData() {
    	return mResponseDataBytes;
    }

    /**
     * Two uppercase hex digits per byte, e.g. {0x0A, 0xFF} gives "0AFF".
     */
    public static String Bytes2HexString(byte[] b) {
    	String ret = "";
    	for (int i = 0, len = b.length; i < len; i++) {
    	String hex = Integer.toHexString(b[i] & 0xFF);
    	if (hex.length() == 1) {
    		hex = '0' + hex;
    	}
    	ret += hex.toUpperCase();
    	}

    	return ret;
    } 
     
 
}
