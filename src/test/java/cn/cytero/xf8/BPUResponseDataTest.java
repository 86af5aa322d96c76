/*
 * Checks the frame parser BPUResponseData on frames built by frame(). A complete frame yields
 * status, command and data, a frame split over two notifications is joined again, and a wrong end
 * byte or checksum leaves nothing ready.
 */
package cn.cytero.xf8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.cytero.xf8.device.bpu.BPUResponseData;

import com.quavaria.bluetoothcommunication.util.encodeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BPUResponseDataTest {

	/** head 68, flags, status, length 4 (cmd and data), cmd 1234, data AABB, sum, end 16 */
	private static String frame(String flags, String end) {
		// The command goes low byte first, so 3412 must read back as 0x1234, and the length 0400
		// is likewise 4.
		byte[] body = encodeUtil.hexToBytes("68" + flags + "0104003412AABB");
		int sum = 0;
		for (byte b : body) {
			// The checksum is the low byte of the sum of all body bytes taken as unsigned; & 0xFF
			// keeps 0xAA from counting as -86.
			sum += b & 0xFF;
		}
		return BPUResponseData.Bytes2HexString(body) + String.format("%02X", sum & 0xFF) + end;
	}

	@Test
	public void wholeFrameGivesStatusCommandAndData() {
		BPUResponseData data = new BPUResponseData();
		String hex = frame("00", "16");
		assertEquals(hex, data.AppendStream(encodeUtil.hexToBytes(hex)));
		assertTrue(data.isReadyData());
		assertEquals(1, data.getResponseStatus());
		assertEquals(0x1234, data.getResponseCmdID());
		assertArrayEquals(new byte[] { (byte) 0xAA, (byte) 0xBB }, data.getData());
	}

	@Test
	public void frameMarkedAsContinuingIsGatheredFromTwoNotifications() {
		BPUResponseData data = new BPUResponseData();
		String hex = frame("80", "16");
		// The first 10 hex digits are 5 bytes, from the head through the length, so the frame
		// cannot be ready until the second part arrives.
		data.AppendStream(encodeUtil.hexToBytes(hex.substring(0, 10)));
		assertFalse(data.isReadyData());
		data.AppendStream(encodeUtil.hexToBytes(hex.substring(10)));
		assertTrue(data.isReadyData());
		assertEquals(0x1234, data.getResponseCmdID());
	}

	@Test
	public void framesWithAWrongEndByteOrChecksumAreDropped() {
		// Replacing AABB with AABC changes the data but keeps the checksum computed for AABB, so
		// only the checksum test can reject it.
		for (String hex : new String[] { frame("00", "17"), frame("00", "16").replace("AABB", "AABC") }) {
			BPUResponseData data = new BPUResponseData();
			data.AppendStream(encodeUtil.hexToBytes(hex));
			assertFalse(data.isReadyData());
			assertNull(data.getData());
			assertFalse(data.isReadyData());
		}
	}
}
