/*
 * Command-line entry that copies the path given as the first argument into a sibling "_readable"
 * folder, decodes the LZ4 logs found there, then tidies the folder.
 */
import java.io.File;
import java.io.IOException;

public class lz4_reader_main {
	public static void main(String[] args){
		File src, dest;
		File copyFile = null;
		int lz4LogCount = 0;
		lz4_log_reader reader = new lz4_log_reader();
		
		if(args.length < 1){
			System.err.println("Error: please specify the path of logs you want to read!");
			return;
		}
		
		src = new File(args[0]);
		if(!src.exists()){
			System.out.println("Input file is not found!");
			return;
		}
		dest = new File(src.getPath()+"_readable");
		try {
			copyFile = reader.prepare_read(src, dest);
		} catch (IOException ex) {
			System.out.println("Log read preparation fails!");
			reader.post_process(dest,0);
			return;
		}
		// prepare_read returns null when the folder cannot be created, and then nothing is
		// processed or cleaned.
		if(copyFile != null) {
		  lz4LogCount = reader.handle_lz4_tar_zip_files(copyFile, dest);
		  reader.post_process(dest, lz4LogCount);
		}
	}
}
