/*
 * Tests that PDBExporter turns a CSV of tracks into a PDB file by reading the output back through
 * a ByteBuffer. Each test writes lines to a temporary file with csv, runs the exporter through
 * main or write, then checks header fields at fixed offsets. It then walks the records in order
 * with record, which shares the buffer's position so that each call starts where the previous one
 * ended.
 */
package staging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PDBExporterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainTurnsCsvIntoPdb() throws IOException
	{
		// The three-field row "not,a,track" is expected to yield no record, so seven records
		// remain: one first record, two artist records and four tracks.
		File csv = csv("Bj\u00f6rk,1993,Debut,1,Human Behaviour,Pop,192,254000,101",
			"Bj\u00f6rk,1995,Post,1,Army of Me,Pop,192,185000,102",
			"Bj\u00f6rk,1995,Post,2,J\u00f3ga,Pop,192,305000,103",
			"not,a,track",
			"Miles Davis,1959,Kind of Blue,1,So What,Jazz,256,3725000,201");
		File pdb = new File(tmp.getRoot(), "out.pdb");
		PDBExporter.main(new String[] {csv.getPath(), pdb.getPath()});
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(pdb.toPath()));

		// Header: the name is null-padded to 32 bytes
		assertNotEquals(0, b.get(0));
		int end = 0;
		while (b.get(end) != 0)
		{
			end++;
		}
		for (int i = end; i < 32; i++)
		{
			assertEquals(0, b.get(i));
		}
		assertEquals("DATA", new String(b.array(), 60, 4));
		assertEquals("EmPC", new String(b.array(), 64, 4));
		assertEquals(7, b.getShort(76));
		// Creation date: unsigned seconds from 1904-01-01, the day it was written
		long created = Integer.toUnsignedLong(b.getInt(36)) - 2082844800L;
		assertEquals(System.currentTimeMillis() / 1000, created, 2 * 86400);
		for (int i = 0; i < 7; i++)
		{
			assertEquals("unique ID", i, b.getInt(78 + 8 * i + 4));
		}

		// Record data starts after the seven 8-byte list entries plus two more bytes: 78 + 56 + 2
		// = 136.
		b.position(78 + 8 * 7 + 2);
		record(b, 0, new int[] {1, 2, 3, 4});
		record(b, 1, new int[] {0, 3, 2, 0, 1}, "Bj\u00f6rk");
		record(b, 2, new int[] {1, 1, 1, 3}, "Miles Davis");
		// The duration column is in milliseconds: 254000 ms is 254 s, shown as 4:14.
		record(b, 3, new int[] {101, 0}, "1993", "Debut", "1", "Human Behaviour", "Pop", "192", "4:14");
		record(b, 4, new int[] {102, 0}, "1995", "Post", "1", "Army of Me", "Pop", "192", "3:05");
		record(b, 5, new int[] {103, 0}, "1995", "Post", "2", "J\u00f3ga", "Pop", "192", "5:05");
		// 3725000 ms is 3725 s, or 1 h 2 min 5 s, so hours appear as 1:02:05.
		record(b, 6, new int[] {201, 1}, "1959", "Kind of Blue", "1", "So What", "Jazz", "256", "1:02:05");
		assertFalse(b.hasRemaining());
	}

	@Test
	public void reappearingArtistGetsNewRecordAndIncompleteRowsAreSkipped() throws IOException
	{
		File csv = csv("A,2000,S,1,T,G,128,1000,1",
			"B,2000,S,1,T,G,128,1000,2",
			"A,2000,S,2,T,G,128,1000,3",
			"A,2000,,3,T,G,128,1000,4",
			"A,2000,S,4,T,G,128,1000");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PDBExporter().write(csv, out);
		ByteBuffer b = ByteBuffer.wrap(out.toByteArray());
		assertEquals(7, b.getShort(76));
		b.position(78 + 8 * 7 + 2);
		// Artist A reappears after B, so it gets a new record in entry 3. The row with an empty
		// album and the eight-field row are skipped, leaving three tracks.
		record(b, 0, new int[] {1, 3, 4, 3});
		record(b, 1, new int[] {0, 1, 1, 0}, "A");
		record(b, 2, new int[] {1, 1, 1, 1}, "B");
		record(b, 3, new int[] {2, 1, 1, 2}, "A");
	}

	@Test(expected = NumberFormatException.class)
	public void nonNumericDurationThrows() throws IOException
	{
		// The duration must be plain milliseconds, so 3:05 fails to parse.
		new PDBExporter().write(csv("A,2000,S,1,T,G,128,3:05,1"), new ByteArrayOutputStream());
	}

	private File csv(String... lines) throws IOException
	{
		File file = tmp.newFile();
		Files.write(file.toPath(), Arrays.asList(lines), Charset.defaultCharset());
		return file;
	}

	/**
	 * Checks that the record-list entry points at the reader's position, then reads the record's ints
	 * and null-terminated strings.
	 */
	private static void record(ByteBuffer b, int entry, int[] ints, String... texts)
	{
		// Because each entry's offset must equal the current position, records must lie back to
		// back in list order.
		assertEquals("offset of record " + entry, b.position(), b.getInt(78 + 8 * entry));
		for (int i : ints)
		{
			assertEquals(i, b.getInt());
		}
		for (String text : texts)
		{
			int start = b.position();
			while (b.get() != 0)
			{
			}
			assertEquals(text, new String(b.array(), start, b.position() - 1 - start));
		}
	}
}
