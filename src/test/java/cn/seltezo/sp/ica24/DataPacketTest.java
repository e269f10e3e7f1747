/*
 * Round-trips a DataPacket through serialize and getInstance for versions 1 to 3, checking length,
 * status, name lookups, empty and missing values and a large value, and checks that version 4 is
 * refused both when writing and when reading.
 */
package cn.seltezo.sp.ica24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class DataPacketTest {

	@Test
	public void packetsAreSerializedAndReadBackInEachVersion() throws Exception {
		for (int version = 1; version <= 3; version++) {
			DataPacket dp = new DataPacket(version);
			dp.setStatus(0x12);
			dp.getNVRepository().add(new NameValuePair("Name", "value"));
			dp.getNVRepository().add(new NameValuePair("Empty", ""));
			// Version 1 gets a 40000-byte value; versions 2 and 3 get 70000 bytes, more than
			// 65535.
			dp.getNVRepository().add(new NameValuePair("Data", new byte[version == 1 ? 40000 : 70000]));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			dp.serialize(out);
			// getLength must equal the bytes actually written.
			assertEquals(dp.getLength(), out.size());

			DataPacket back = DataPacket.getInstance(new ByteArrayInputStream(out.toByteArray()), version == 2);
			assertEquals(version, back.getVersion());
			assertEquals(0x12, back.getStatus());
			assertEquals(3, back.getNVRepository().size());
			// Lookups by "NAME" and "data" find "Name" and "Data", so names match regardless of
			// case.
			assertEquals("value", DataPacket.getValue("NAME", back));
			// An empty value reads back as null, the same as a missing name.
			assertNull(DataPacket.getValue("Empty", back));
			assertNull(DataPacket.getValue("Missing", back));
			assertEquals(version == 1 ? 40000 : 70000, back.getNVRepository().find("data").elementAt(0).getValue().length);
		}
	}

	@Test
	public void unsupportedVersionsAreRefused() throws Exception {
		try {
			new DataPacket(4).serialize(new ByteArrayOutputStream());
			fail("version 4 written");
		} catch (IOException expected) {
		}
		try {
			// A hand-built packet that the reader must refuse with IOException.
			DataPacket.getInstance(new ByteArrayInputStream(new byte[] {(byte) 0x80, 0, 0, 5, 4, 0, 0, 0, 0}), false);
			fail("version 4 read");
		} catch (IOException expected) {
		}
	}
}
