/*
 * Extracts a zip archive, read from a file path or from a stream, into an output directory, and
 * reports progress per entry to an optional listener. Both constructors create the output
 * directory first. unzip then reads the entries in order, skips any entry whose resolved path
 * falls outside that directory, creates parent folders and copies the file bytes. Paths are built
 * by joining outputDir and the entry name as plain strings, so outputDir is expected to end with a
 * separator.
 */
package com.zenrodor.util;

import com.zenrodor.MyLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class Decompress {
	private String zipPath;
	private String outputDir;
	private DecompressListener listener;
	private InputStream inputStream;
	/**
	 * Passed back unchanged as fileIndex in each progress callback; it stays 0 with the stream
	 * constructor.
	 */
	private int taskIndex;

	public interface DecompressListener {
		public void onZipPercent(int percent,  int fileIndex);
	}

	public Decompress(String zipPath, String outputDir, DecompressListener listener, int taskIndex){
		this.taskIndex = taskIndex;
		this.listener = listener;
		this.zipPath = zipPath;
		this.outputDir = outputDir;
		// An empty suffix makes createDirectory create outputDir itself.
		createDirectory("");
	}
	public Decompress(InputStream is, String outputDir,	DecompressListener listener){
		this.listener = listener;
		inputStream = is;
		this.outputDir = outputDir;
		createDirectory("");
	}

	/** Returns false when the archive could not be read or an entry not written. */
	public boolean unzip() {
		ZipInputStream zin = null;
		ZipFile zFile = null;
		FileOutputStream fout = null;
		try  { 
			int current = 0; 
			int total = 0;
			if(zipPath != null) {
				// The ZipFile is opened only to count the entries for progress; the entries
				// themselves are read in sequence through a separate ZipInputStream.
				zFile = new ZipFile(zipPath);
				total = zFile.size();
				FileInputStream fin = new FileInputStream(zipPath);  
				zin = new ZipInputStream(fin);
			} else {
				zin = new ZipInputStream(inputStream);
			}
			BufferedInputStream is = null;  
			ZipEntry ze; 


			while ((ze= zin.getNextEntry()) != null)  { 
				// Backslashes are turned into slashes so that names using them still create nested
				// folders and go through the same containment check.
				String filename = ze.getName().replace("\\", "/");
				if(isInsideOutputDir(filename)) {
					if(filename.contains("/")){
						createDirectory(filename.substring(0, filename.lastIndexOf("/")));
					} 
					if(!ze.isDirectory()) {
						is = new BufferedInputStream(zin);
						MyLog.d("Decompress", "File " + outputDir + filename);
						fout = new FileOutputStream(new File(outputDir + filename));  
						byte[] buffer = new byte[1024];
						int count;
						// read on the ZipInputStream returns -1 at the end of the current entry,
						// not of the archive, so this loop copies exactly one entry.
						while (( count = is.read(buffer, 0, buffer.length)) >= 0) {  
							fout.write(buffer,  0, count); 
						}   
						fout.close(); 
					} else {
						createDirectory(ze.getName());
					}
				}
				current++;
				// the entry count is only known when reading from a zip file path
				if(listener != null && total > 0) {
					// Integer division: entry 3 of 8 gives 3*100/8 = 37, and the last entry always
					// gives 100.
					listener.onZipPercent(current * 100/ total ,  taskIndex);
				}
			}   

			if(is != null) {
				is.close();
			}
			if(inputStream != null) {
				inputStream.close();
			}
			inputStream = null;
			if(zFile != null) {
				zFile.close();
			}
			zin.close();  
			return true;
		} catch(Exception e)  {  
			MyLog.d("Decompress", e.toString());
			return false;
		} finally {
			IOUtils.closeQuietly(fout, zFile, zin);
		}
	}


	/**
	 * Both paths go through getCanonicalPath, which resolves .. segments, and only the directory
	 * itself or a path below it is accepted. With outputDir /data/out/, the name ../x resolves to
	 * /data/x and is rejected. Adding File.separator stops /data/outer from matching /data/out.
	 */
	private boolean isInsideOutputDir(String name) throws IOException {
		String base = new File(outputDir == null || outputDir.isEmpty() ? "." : outputDir).getCanonicalPath();
		String target = new File(outputDir + name).getCanonicalPath();
		return target.equals(base) || target.startsWith(base + File.separator);
	}

	private void createDirectory(String dir) {
		File f = new File(outputDir +  dir);
		if(!f.isDirectory()) {
			f.mkdirs();
		} 
	}
}
