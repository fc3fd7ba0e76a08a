package com.zoho.meeting.viewer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Class to extract the files from a zip archive */

public class ExtractZipArchive 
{
	/** Message to be logged */
	String msg = "";
	
	public ExtractZipArchive() { }
		
	/** Constructs an object from the parameters passed, once the archive is extracted
	* @param fileName Name of the zipped file
	* @param destination Unzip destination path
	* @throws Exception when the archive cannot be extracted
	*/
	public ExtractZipArchive(String fileName,String destination) throws Exception
	{
		// Check OS for unzip
		if(System.getProperty("os.name").startsWith("Windows")) {
			try {
				unzip(fileName,destination);
			} catch(Exception ex) {
				msg = ex.toString();
				System.out.println("Error while unziping-"+msg);
				throw ex;
			}
		} else {
			try {				
				System.out.println("the osname is :");
				String command = "unzip -d " + destination + " " + fileName;
				msg = "the command is "+command;
				// Pass arguments separately so paths are not split or reinterpreted. Its output is read
				// to the end and it gets no input, so a question about an existing file is answered
				// None; an exit code above 1 (1 is warnings only) is a failure.
				Process unzip = new ProcessBuilder("unzip", "-d", destination, "--", fileName).redirectErrorStream(true).start();
				unzip.getOutputStream().close();
				unzip.getInputStream().transferTo(System.out);
				if(unzip.waitFor() > 1) throw new IOException("unzip exited with " + unzip.exitValue());
			} catch(Exception x) {
				msg = x.toString();
				System.out.println(msg);
				throw x;
			}
		}
	}
	
	/** The unzip method is called from the constructor
	* @param zipFileName Name of the archive file
	* @param destination The destination where the archive file needed to extract
	*/		
	public void unzip(String zipFileName,String destination) throws IOException 
	{
		FileInputStream fis = new FileInputStream(zipFileName);

		try {
			CheckedInputStream csumi = new CheckedInputStream(fis, new CRC32());
			ZipInputStream zinput = new ZipInputStream(new BufferedInputStream(csumi));
			// Ends with a separator so a sibling directory whose name begins with the same prefix
			// does not pass the containment check.
			String destinationRoot = new File(destination).getCanonicalPath() + File.separator;
			ZipEntry ze;
			while((ze = zinput.getNextEntry()) != null) {
				// Directory entries are skipped because makeParentDirectory creates the needed
				// folders from each file path.
				if (ze.isDirectory()) {
					continue;
				}
				String outputName = destination+File.separator+ze.getName();
				// Skip entries that would be written outside the destination
				if (!new File(outputName).getCanonicalPath().startsWith(destinationRoot)) {
					continue;
				}
				// Make sure the file directories are created
				makeParentDirectory(outputName);
				byte[] content = new byte[1000];
				try(BufferedOutputStream data = new BufferedOutputStream(new FileOutputStream(outputName))) {
					while(true) {
						int length = zinput.read(content, 0, content.length);
						// read returns -1 at the end of the entry; 0 also stops the loop.
						if(length <= 0)
							break;
						data.write(content, 0, length);
						data.flush();
					}
				}
			}
			zinput.close();
		} catch(Exception e) {
			msg = "Exception in ExtractZipArchive "+e;
			msg = e.toString();
			throw e;
		} finally {
			// Closes the archive file on success and failure; each output file is closed by its
			// own try.
			fis.close();
		}
	}
	
	/** Method to recursively make the  parent directories */
	public void makeParentDirectory(String fileName)
	{
		File file = new File(fileName);
		String path = file.getParent();
		// getParent is null for a bare file name, meaning there is no directory to create.
		if (path != null) {
			File directory = new File(path);
			directory.mkdirs();
		}
	}
}
