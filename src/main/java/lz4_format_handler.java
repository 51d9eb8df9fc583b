/*
 * Decodes a file holding a 4-byte little-endian magic followed by blocks, each a 4-byte
 * little-endian compressed length and then that many LZ4 bytes, into a text file named after the
 * input. extract_readable_log checks the magic through is_lz4_file, then loops, passing each
 * length to print_next_block, which decompresses that block and appends it to the output. Errors
 * come back as the negative codes, and the input file is deleted afterwards.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.jpountz.lz4.LZ4Exception;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4SafeDecompressor;

//this consists of lz4 utilities
public class lz4_format_handler {
	/* file header magic, stored little-endian */
	static final int MAGIC = 0x345A4C46;
	static final int MAGIC_OFFSET = 4;
	static final int COMPRESSED_OFFSET = 4;
	/**
	 * Upper bound on one block's decompressed size; a block that expands beyond it fails in the
	 * decompressor.
	 */
	static final int DECOMPRESSED_BUF_SIZE = 65536;
	//error states
	static final int OPERATION_SUCCEED = 0;
	static final int ERR_INVALID_COMPRESSED_LEN = -1;
	static final int ERR_RM_DIR_FAILURE = -2;
	static final int ERR_FILE_NOT_FOUND = -3;
	static final int ERR_STREAM_READ_FAILURE = -4;
	static final int ERR_STREAM_WRITE_FAILURE = -5;
	static final int ERR_FILE_DELETE_FAILURE = -6;
	static final int ERR_FILE_COPY_FAILURE   = -7;
	static final int ERR_DIRECTORY_CREATE_FAILURE = -8;
	private static final LZ4SafeDecompressor decompressor = LZ4Factory.fastestInstance().safeDecompressor();
	
	private boolean is_lz4_file(InputStream input){
		byte[] magicBytes = new byte[MAGIC_OFFSET];
		try {
			input.read(magicBytes, 0, MAGIC_OFFSET);
		} catch (IOException ex) {
			return false;
		}
        // The first byte read becomes the lowest-order byte of the int before it is compared with
        // MAGIC.
        int magic = ByteBuffer.wrap(magicBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
		if(magic == MAGIC){
			return true;
		}
		return false;
	}
	
	private int print_next_block(FileInputStream in, int compressedLen, FileOutputStream out){
		if(compressedLen < 0)
			return ERR_INVALID_COMPRESSED_LEN;
		byte[] compressedBuffer = new byte[compressedLen];
        byte[] decompressedBuffer = new byte[DECOMPRESSED_BUF_SIZE];
        try {
        	// A short read means the file ends inside the block, so the block is rejected.
        	if(in.read(compressedBuffer, 0, compressedLen) != compressedLen)
            	return ERR_INVALID_COMPRESSED_LEN;
        } catch (IOException ex) {
        	return ERR_STREAM_READ_FAILURE;
        }
        int decompressedLen;
        try {
        	// Corrupt data, or output larger than the 65536-byte buffer, raises LZ4Exception,
        	// which is reported with the same code as a bad length.
        	decompressedLen = decompressor.decompress(compressedBuffer, 0, compressedLen, decompressedBuffer, 0);
        } catch (LZ4Exception ex) {
        	return ERR_INVALID_COMPRESSED_LEN;
        }
        try {
        	out.write(decompressedBuffer, 0, decompressedLen);
			return OPERATION_SUCCEED;
		} catch (IOException ex) {
			return ERR_STREAM_WRITE_FAILURE;
		}
	}

	/**
	 * extract the raw lz4 file and output to a readable text file; the input file is deleted afterwards
	 * @param inFile: the lz4 file to be extracted
	 * @return: 1: successfully extract the file
	 * @return: 0: the file is not a lz4 file or is broken
	 * @return: negative: errors
	 */
	protected int extract_readable_log(File inFile){
		int is_lz4_log = 0;
		int good_blocks = 0;
		File outFile = new File(inFile.getPath()+"_readable.txt");
		FileInputStream in;
		FileOutputStream out;
		try {
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);
		} catch (FileNotFoundException ex) {
			return ERR_FILE_NOT_FOUND;
		}
		if(is_lz4_file(in)){
			byte[] compressedLenBytes = new byte[COMPRESSED_OFFSET];
			try {
				// Stops once fewer than four bytes remain for the next length.
				while(in.read(compressedLenBytes, 0, COMPRESSED_OFFSET) == COMPRESSED_OFFSET){
					int compressedLen = ByteBuffer.wrap(compressedLenBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
					// A failed block is not counted, and the loop reads the next length from
					// wherever the stream now stands.
					if(print_next_block(in, compressedLen, out) == OPERATION_SUCCEED){
						good_blocks++;
					}
				}
			} catch (IOException ex) {
				System.out.println("Some invalid compressed length encountered!");
			}
			if(good_blocks != 0){
				is_lz4_log = 1;
			}else{
				System.out.println("Warning: "+inFile.getName()+" is broken and cannot be decompressed!");
				outFile.delete();
			}
		}
		try {
			in.close();
			out.close();
		} catch (IOException ex) {
			System.out.println("Fails to close input or output stream!");
		}
		// The input is removed in every case, including when it was not an LZ4 file.
		inFile.delete();
		// Input without the magic leaves an empty output file, which is removed here.
		if(outFile.exists() && outFile.length() == 0){
			outFile.delete();
		}
		return is_lz4_log;
	}
}
