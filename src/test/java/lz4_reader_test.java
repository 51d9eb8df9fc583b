/*
 * Tests a program that finds LZ4 block logs in a raw file, a tar or a zip (including a zip of
 * tars) and writes each one's decompressed text into a folder named after the input plus
 * "_readable". The helpers build all inputs in memory: lz4_log frames the blocks, entries keeps
 * names in order, and tar and zip pack them. run writes the bytes into the JUnit temp folder,
 * calls lz4_reader_main.main with that path and returns the expected output folder, which text
 * then reads from. The tests check which readable files exist and what they contain, and that
 * archives, non-log files and escaping paths leave nothing behind.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;

public class lz4_reader_test {
	/**
	 * fastCompressor gives bare LZ4 blocks with no frame header, so lz4_log adds its own length
	 * before each block.
	 */
	private static final LZ4Compressor compressor = LZ4Factory.fastestInstance().fastCompressor();

	@TempDir
	File tmp;

	//a raw lz4 log holding one block per text
	private static byte[] lz4_log(String... blocks) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The layout is the four ASCII bytes FLZ4, then for each block a 4-byte little-endian
		// compressed length and that many compressed bytes.
		out.write("FLZ4".getBytes(StandardCharsets.US_ASCII));
		for(String block : blocks){
			byte[] compressed = compressor.compress(block.getBytes(StandardCharsets.UTF_8));
			out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(compressed.length).array());
			out.write(compressed);
		}
		return out.toByteArray();
	}

	/**
	 * The arguments alternate name and data. An odd count throws ArrayIndexOutOfBoundsException.
	 * LinkedHashMap keeps the given order, so tar and zip write their entries in it.
	 */
	private static Map<String, byte[]> entries(Object... nameThenData){
		Map<String, byte[]> result = new LinkedHashMap<String, byte[]>();
		for(int i = 0; i < nameThenData.length; i += 2){
			result.put((String) nameThenData[i], (byte[]) nameThenData[i + 1]);
		}
		return result;
	}

	private static byte[] tar(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(TarArchiveOutputStream out = new TarArchiveOutputStream(bytes)){
			for(Map.Entry<String, byte[]> e : entries.entrySet()){
				TarArchiveEntry entry = new TarArchiveEntry(e.getKey());
				// The tar header records the size, so it must be set before the data is written.
				entry.setSize(e.getValue().length);
				out.putArchiveEntry(entry);
				out.write(e.getValue());
				out.closeArchiveEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ZipOutputStream out = new ZipOutputStream(bytes)){
			for(Map.Entry<String, byte[]> e : entries.entrySet()){
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getValue());
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	//writes the input under tmp, runs the program on it and returns its _readable folder
	private File run(String name, byte[] content) throws IOException {
		File input = new File(tmp, name);
		try(OutputStream out = new FileOutputStream(input)){
			out.write(content);
		}
		// main gets only the input path. The output folder is found by appending "_readable" to
		// that path.
		lz4_reader_main.main(new String[]{input.getPath()});
		return new File(input.getPath() + "_readable");
	}

	private static String text(File dest, String path) throws IOException {
		return new String(Files.readAllBytes(new File(dest, path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void raw_log_of_two_blocks_becomes_text() throws IOException {
		File dest = run("app.lz4", lz4_log("first block\n", "second block\n"));
		assertEquals("first block\nsecond block\n", text(dest, "app.lz4_readable.txt"));
		// The output folder holds only the text, not a copy of the log.
		assertFalse(new File(dest, "app.lz4").exists());
	}

	@Test
	public void tar_log_in_subfolder_is_read_and_other_file_dropped() throws IOException {
		File dest = run("logs.tar", tar(entries("var/log/app.lz4", lz4_log("tar log\n"), "tmp/notes.txt", "not a log".getBytes())));
		assertEquals("tar log\n", text(dest, "var/log/app.lz4_readable.txt"));
		// notes.txt is not a log, so its tmp folder is never created.
		assertFalse(new File(dest, "tmp").exists());
	}

	@Test
	public void zip_of_logs_is_read() throws IOException {
		File dest = run("logs.zip", zip(entries("one.lz4", lz4_log("one\n"), "sub/two.lz4", lz4_log("two\n"))));
		assertEquals("one\n", text(dest, "one.lz4_readable.txt"));
		assertEquals("two\n", text(dest, "sub/two.lz4_readable.txt"));
	}

	@Test
	public void zip_of_tars_is_read() throws IOException {
		File dest = run("bundle.zip", zip(entries(
			"first.tar", tar(entries("a.lz4", lz4_log("from first tar\n"))),
			"second.tar", tar(entries("b.lz4", lz4_log("from second tar\n"))))));
		assertEquals("from first tar\n", text(dest, "a.lz4_readable.txt"));
		assertEquals("from second tar\n", text(dest, "b.lz4_readable.txt"));
		// Logs inside a nested tar land at the output root, not under a folder named after the
		// tar.
		assertFalse(new File(dest, "first.tar").exists());
	}

	@Test
	public void input_without_lz4_log_leaves_no_readable_folder() throws IOException {
		// If nothing is found, the output folder must not exist at all.
		assertFalse(run("plain.txt", "just text".getBytes()).exists());
		assertFalse(run("plain.tar", tar(entries("notes.txt", "just text".getBytes()))).exists());
	}

	@Test
	public void entry_leaving_destination_is_not_written_outside() throws IOException {
		Map<String, byte[]> entries = entries("../x.lz4", lz4_log("escaped\n"), "in.lz4", lz4_log("inside\n"));
		// The same entries go through both formats. Resolved against the output folder, "../x.lz4"
		// would land directly in tmp, so both checks look there.
		for(File dest : new File[]{run("escape.tar", tar(entries)), run("escape.zip", zip(entries))}){
			assertEquals("inside\n", text(dest, "in.lz4_readable.txt"));
			assertFalse(new File(tmp, "x.lz4").exists());
			assertFalse(new File(tmp, "x.lz4_readable.txt").exists());
		}
	}

	@Test
	public void broken_log_is_skipped_and_good_log_still_read() throws IOException {
		// Both logs have the FLZ4 magic. broken declares length 5 followed by five 0xff bytes. In
		// negative the last length byte has its high bit set, so the little-endian int is
		// negative. good comes after both and must still be produced.
		byte[] broken = {'F', 'L', 'Z', '4', 5, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
		byte[] negative = {'F', 'L', 'Z', '4', (byte) 0xfb, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0};
		File dest = run("mixed.tar", tar(entries("broken.lz4", broken, "negative.lz4", negative, "good.lz4", lz4_log("good\n"))));
		assertEquals("good\n", text(dest, "good.lz4_readable.txt"));
		assertFalse(new File(dest, "broken.lz4_readable.txt").exists());
		assertFalse(new File(dest, "negative.lz4_readable.txt").exists());
	}
}
