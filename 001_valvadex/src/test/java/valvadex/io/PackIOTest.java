/*
 * Round-trips data through DataOutputX and DataInputX: variable-width decimals at every byte width
 * and sign, null and empty blobs and texts, and length-capped int bytes. It also writes a
 * StatTransactionPack the way TcpRequestMgr frames it and compares the result field by field
 * through reflection.
 */
package valvadex.io;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valvadex.lang.pack.StatTransactionPack;
import valvadex.lang.pack.StatTransactionPack.TimeCount;
import valvadex.lang.pack.StatTransactionPack.TransactionRec;

public class PackIOTest {

	private static long back(long v, int width) {
		byte[] b = new DataOutputX().writeDecimal(v).toByteArray();
		// A decimal takes one lead byte plus width value bytes, so 0 takes the lead byte alone.
		assertEquals("bytes of " + v, width + 1, b.length);
		return new DataInputX(b).readDecimal();
	}

	@Test
	public void decimalsOfEveryWidthAndSign() {
		assertEquals(0, back(0, 0));
		for (int n = 1; n <= 8; n++) {
			// hi is the largest signed value in n bytes: n = 2 gives 32767 and lo -32768, and hi +
			// 1 = 32768 then needs 3 bytes.
			long hi = n == 8 ? Long.MAX_VALUE : (1L << (8 * n - 1)) - 1;
			long lo = -hi - 1;
			assertEquals(hi, back(hi, n));
			assertEquals(lo, back(lo, n));
			// -n always fits in one value byte.
			assertEquals(-n, back(-n, 1));
			if (n < 8) {
				assertEquals(hi + 1, back(hi + 1, n + 1));
				assertEquals(lo - 1, back(lo - 1, n + 1));
			}
		}
	}

	@Test
	public void blobsTextsAndIntBytes() {
		byte[] big = new byte[300];
		big[299] = 7;
		// The text includes non-ASCII characters from more than one script.
		String text = "h\u00e9llo \ud55c\uae00";
		DataOutputX o = new DataOutputX();
		// null and a zero-length array must stay distinct, and so must null and an empty text.
		o.writeBlob(null).writeBlob(new byte[0]).writeBlob(big);
		o.writeText(null).writeText("").writeText(text);
		o.writeIntBytes(big).writeIntBytes(big);
		DataInputX in = new DataInputX(o.toByteArray());
		assertNull(in.readBlob());
		assertEquals(0, in.readBlob().length);
		assertArrayEquals(big, in.readBlob());
		assertNull(in.readText());
		assertEquals("", in.readText());
		assertEquals(text, in.readText());
		// The maximum is inclusive: 300 bytes read under a maximum of 300, while a maximum of 299
		// throws.
		assertArrayEquals(big, in.readIntBytes(300));
		try {
			in.readIntBytes(299);
			fail("length over the max");
		} catch (DataIOException e) {
		}
		try {
			// The lead byte announces more bytes than follow it.
			new DataInputX(new byte[] { 3, 1 }).readDecimal();
			fail("cut short");
		} catch (DataIOException e) {
		}
	}

	// every int and long field gets its own value, of growing width and either sign
	private static TransactionRec filled() throws Exception {
		TransactionRec r = new TransactionRec();
		Field[] f = TransactionRec.class.getFields();
		for (int i = 0; i < f.length; i++) {
			int sign = i % 2 == 0 ? 1 : -1;
			if (f[i].getType() == int.class)
				f[i].setInt(r, sign * ((1 << (i * 5 % 31)) + i));
			else if (f[i].getType() == long.class)
				f[i].setLong(r, sign * ((1L << (i * 7 % 63)) + i));
		}
		r.profiled = true;
		r.sqlMap = StatTransactionPack.createMap(10);
		r.sqlMap.put(-9, new TimeCount(3, 1, 1L << 33));
		r.sqlMap.put(200, new TimeCount(70000, 0, -1));
		r.httpcMap = StatTransactionPack.createMap(10);
		return r;
	}

	@Test
	public void statTransactionPackWrittenAndReadBack() throws Exception {
		List<TransactionRec> recs = new ArrayList<TransactionRec>();
		recs.add(filled());
		recs.add(new TransactionRec());
		StatTransactionPack p = new StatTransactionPack().setRecords(recs);
		p.pcode = 1L << 40;
		p.oid = -3;
		p.time = System.currentTimeMillis();
		// as TcpRequestMgr sends it
		DataOutputX out = new DataOutputX();
		out.writeShort(p.getPackType());
		p.write(out);
		// A trailing marker shows that read stops exactly at the end of the pack.
		out.writeByte(99);

		DataInputX in = new DataInputX(out.toByteArray());
		assertEquals(p.getPackType(), in.readShort());
		StatTransactionPack q = (StatTransactionPack) new StatTransactionPack().read(in);
		assertEquals(99, in.readByte());
		assertEquals(p.pcode, q.pcode);
		assertEquals(p.oid, q.oid);
		assertEquals(p.time, q.time);
		assertEquals(2, q.record_count);
		List<TransactionRec> got = q.getRecords();
		// Compares every primitive field of the filled record in boxed form.
		for (Field f : TransactionRec.class.getFields()) {
			if (f.getType().isPrimitive())
				assertEquals(f.getName(), f.get(recs.get(0)), f.get(got.get(0)));
		}
		assertEquals(2, got.get(0).sqlMap.size());
		TimeCount tc = got.get(0).sqlMap.get(200);
		assertEquals(70000, tc.count);
		assertEquals(-1, tc.time);
		assertEquals(1L << 33, got.get(0).sqlMap.get(-9).time);
		// an empty map comes back as none, like a missing one
		assertNull(got.get(0).httpcMap);
		assertNull(got.get(1).sqlMap);
		// The default record keeps count 0 and no sql map.
		assertEquals(0, got.get(1).count);
	}
}
