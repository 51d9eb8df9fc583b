import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

//input can be a plain lz4 raw log, a tar, a zip, or a zip of tars
public class lz4_log_reader extends lz4_format_handler{
	private static int ZIP_BUFFER_SIZE = 4096;
	
	/**
	 * Prepare the input by copying it into a fresh destination folder
	 * @param src: the input file to be read
	 * @param dest: the destination folder, recreated if it already exists
	 * @return the File where log is copied, or null if the folder cannot be created
	 */
	protected File prepare_read(File src, File dest) throws IOException{
		File copyFile;
		String fileName = src.getName();
		
		if(dest.exists()){
			FileUtils.deleteDirectory(dest);
			System.out.println("The results in the \""+dest.getName()+"\" folder will be overidden.");
		}
		if(!dest.mkdir()){
			return null;
		}
		copyFile = new File(dest.getAbsolutePath()+"//"+fileName);
        FileUtils.copyFile(src, copyFile);
        return copyFile;
	}
	
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String base = directory.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}
	
	private List<File> unTar(File inFile, File directory){
		List<File> result = new ArrayList<File>();
		if(!directory.exists())
		{
			directory.mkdir();
		}
		
		try(InputStream inputStream = new FileInputStream(inFile))
		{
			TarArchiveInputStream in = new TarArchiveInputStream(inputStream);
			TarArchiveEntry entry = in.getNextTarEntry();
			while (entry != null) 
			{
                if (entry.isDirectory()) 
                {
                	entry = in.getNextTarEntry();
                    continue;
                }
                File curfile = new File(directory, entry.getName());
                if (!isInsideDirectory(directory, curfile))
                {
                	entry = in.getNextTarEntry();
                    continue;
                }
                File parent = curfile.getParentFile();
                if (!parent.exists()) 
                {
                    parent.mkdirs();
                }
                OutputStream out = new FileOutputStream(curfile);
                IOUtils.copy(in, out);
                out.close();
                if(!curfile.isDirectory()){
                	result.add(curfile);
                }
                entry = in.getNextTarEntry();
			}
			in.close();
		}
		catch (IOException e){}
		return result;
	}
	
	
	/**
	 * Extracts a zip entry (file entry)
	 * @param zipIn: the zip stream positioned at the entry
	 * @param filePath: where the entry content is written
	 * @throws IOException
	 */
	private void extractFile(ZipInputStream zipIn, String filePath) throws IOException 
	{
		try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath)))
		{
			byte[] zipBuffer = new byte[ZIP_BUFFER_SIZE];
			int read = 0;
			while ((read = zipIn.read(zipBuffer)) != -1) 
			{
				bos.write(zipBuffer, 0, read);
			}
		}
	}
	
	private List<File> unZip(File inFile, File directory)
	{
		List<File> result = new ArrayList<File>();
		ZipEntry entry = null;
		
		if(!directory.exists())
		{
			directory.mkdir();
		}
		try(ZipInputStream zipIn = new ZipInputStream(new FileInputStream(inFile)))
		{
			entry = zipIn.getNextEntry();
			while(entry != null)
    		{
    			String filePath = directory + File.separator + entry.getName();
    			if(!isInsideDirectory(directory, new File(filePath)))
    			{
    				zipIn.closeEntry();
    				entry = zipIn.getNextEntry();
    				continue;
    			}
    			// if the entry is a file, extracts it
    			if(!entry.isDirectory())
    			{
    				// extracts the file
    				new File(filePath).getParentFile().mkdirs();
                	extractFile(zipIn, filePath);
                	result.add(new File(filePath));
    			}
    			else
    			{
    				// if the entry is a directory, make the directory
    				File dir = new File(filePath);
    				dir.mkdir();
    			}
    			zipIn.closeEntry();
    			entry = zipIn.getNextEntry();
    		}
		}
		catch(IOException e){}
		return result;
	}
	
	private List<File> unZipTar(File inFile, File directory) {
		List<File> result = new ArrayList<File>();
		List<File> unZippedFiles = unZip(inFile, directory);
        if(null == unZippedFiles || unZippedFiles.isEmpty())
        {
        	return unTar(inFile, directory);
        }
        
        //unzipped files that are tars are expanded further
        for(File file : unZippedFiles)
        {
        	List<File> unTarredFiles = unTar(file, directory);
        	if(null == unTarredFiles || unTarredFiles.isEmpty())
        	{
        		result.add(file);
        	}
        	else
        	{
        		result.addAll(unTarredFiles);
        		file.delete();
        	}
        }
	    return result;
	}
	
	protected int handle_lz4_tar_zip_files(File copyFile, File dest){
		int lz4LogCount = 0;
		List<File> files = unZipTar(copyFile, dest);
		if(files != null && !files.isEmpty()){
			copyFile.deleteOnExit();
			for (File file : files){
				if(file != null && !file.isDirectory() && this.extract_readable_log(file) > 0){
					lz4LogCount++;
				}
			}
		}
		else{
			if(copyFile != null){
				if(this.extract_readable_log(copyFile) > 0){
					lz4LogCount++;
				}
			}
		}
		return lz4LogCount;
	}
	
	private void deleteEmptyFolders(String path){
		File file = new File(path);
		if(file.isDirectory()){
			for(File child : file.listFiles()){
				deleteEmptyFolders(child.getPath());
			}
			//a folder that still holds a readable log is not removed
			file.delete();
		}
	}
	
	/**
	 * After getting log files, clean up some unwanted directory and show prompts
	 * @param dest: the file destination root
	 * @param lz4LogCount: how many lz4 log is extracted
	 * @return OPERATION_SUCCEED, or ERR_RM_DIR_FAILURE if dest cannot be removed
	 */
	protected int post_process(File dest, int lz4LogCount){
		if(lz4LogCount <= 0){
			System.out.println("No readable file is obtained! The input files may not contain lz4 log!");
			try{
				FileUtils.deleteDirectory(dest);
			}catch(IOException ex){
				return ERR_RM_DIR_FAILURE;
			}
		}
		else{
			//remove leftover extraction folders once they are empty
			deleteEmptyFolders(dest.getAbsolutePath()+"/offset");
			deleteEmptyFolders(dest.getAbsolutePath()+"/var");
			deleteEmptyFolders(dest.getAbsolutePath()+"/tmp");
			System.out.println("All readable contents are saved to "+dest.getAbsolutePath()+".");
		}
		return OPERATION_SUCCEED;
	}
}
