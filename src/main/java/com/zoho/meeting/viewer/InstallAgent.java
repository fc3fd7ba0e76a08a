/*
 * Downloads an agent archive over HTTP from the given server into a fixed Windows directory,
 * unpacks it, and launches the packaged executable with the meeting settings as command-line
 * options, switching a status image on a label before and after launch. startInstall runs the
 * download on a DownloadTask thread and polls the isExecuted flag every 50 ms. DownloadTask sets
 * isDownloaded only when writeFile succeeds, and it sets isExecuted in either case, so executeFile
 * runs only after a completed download. Each child process's output and error streams are drained
 * by threads that print every line. stopInstall runs a separate executable with "-k" and waits for
 * it to exit.
 */
package com.zoho.meeting.viewer;

import java.awt.Container;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class InstallAgent {
	
	String servername;
	String port;
	String meetingkey;
	String gatewayPort;
	String agentIP;
	String viewerEmail;
	/**
	 * Overwritten in the constructor; the download target, the extraction folder and both
	 * executable paths are built from it.
	 */
	String tempDir = "NA";
	/**
	 * Stays 0 if port is not a number, because the constructor catches and ignores the parse
	 * exception; every later URL is then built with port 0.
	 */
	int serverport = 0;
	/**
	 * Handshake flags: written by the DownloadTask thread and read by the polling loop in
	 * startInstall.
	 */
	boolean isExecuted = false;
	boolean isDownloaded = false;
	String enableSSL = "TRUE";

	URL imageurl = null;
    ImageIcon icon = null;
    JLabel textLabel = null;
    Container container = null;
	
	/**
	 * filePath is the path requested from the server; filename is appended to tempDir, so the
	 * saved file lands at the same path executeFile later passes as the archive source.
	 */
	String filePath = "/meetings/agent/ZohoMeeting.zip";
	String filename = "/ZohoMeeting.zip"; 
	
	/**
	 * The launched agent process; ExecutionStreamGobbler reads its exit value after its stream
	 * ends.
	 */
	Process proc;
	
	/**
	 * ssl becomes the text "TRUE" or "FALSE" for the -ssl option. If port parsing or URL building
	 * fails, textLabel stays null.
	 */
	public InstallAgent(String servername,String port,String meetingkey,String gatewayPort, boolean ssl, String agentIP, String viewerEmail) {
		this.servername = servername;
		this.port = port;
		this.meetingkey = meetingkey;
		this.gatewayPort = gatewayPort;
		this.agentIP = agentIP;
		this.viewerEmail = viewerEmail;
		
		if(ssl) {
			enableSSL = "TRUE";
		} else {
			enableSSL = "FALSE";
		}
		
		tempDir = "C:\\Program Files";
		
		try {
			this.serverport = (new Integer(port)).intValue();
			URL imageurl = new URL("http",servername,this.serverport,"/meetings/images/installing.gif");
			System.out.println("------------------------");
			System.out.println("path-"+imageurl);
			ImageIcon icon = new ImageIcon(imageurl);
			this.textLabel = new JLabel(icon);
			
		} catch (Exception e) {
		}				
	}
	
	/**
	 * Blocks the caller until the download thread finishes. Any exception from executeFile is
	 * printed, not rethrown.
	 */
	public void startInstall() {
		try{
			DownloadTask downloadTask = new DownloadTask();
			System.out.println("inside start ------");
			new Thread(downloadTask).start();
			
			// Ends in both outcomes, because DownloadTask sets isExecuted after writeFile either
			// returns or throws.
			while(!isExecuted) {
				System.out.println("inside sleep -----");
				Thread.sleep(50);
			}			
			if(isDownloaded) executeFile();					
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void executeFile() throws Exception {
		System.out.println("servername : port = "+servername+" : "+serverport);
		System.out.println("meetingkey = "+meetingkey);
		
		// Must match where writeFile saved the download (tempDir + filename).
		String sourcePath = tempDir+"/ZohoMeeting.zip";
		String destPath = tempDir;
		new ExtractZipArchive(sourcePath, destPath);
		 
		System.out.println("JB Execution ------- "+tempDir+"\\ZohoMeeting\\ZohoMeeting.exe");
		System.out.println(tempDir);
		System.out.println(servername);
		System.out.println(meetingkey);
		System.out.println(gatewayPort);
		System.out.println(enableSSL);
		System.out.println(port);
		System.out.println(agentIP);
		System.out.println(viewerEmail);
		
		// Array form of exec: each value is one argument with no shell parsing. gatewayPort goes
		// to -p, the web server port to -wsp, and the extracted folder to -dir.
		String command[] = new String[] { 
				tempDir+"\\ZohoMeeting\\ZohoMeeting.exe", "-s", servername, "-k", 
				meetingkey, "-p", gatewayPort, "-l", "debug", "-ssl", 
				enableSSL, "-wsp", port, "-ip", agentIP, "-dir", tempDir+"\\ZohoMeeting", "-email", viewerEmail, "-Agent" };
		
		Runtime r = Runtime.getRuntime();
		// exec returns without waiting; the agent keeps running on its own.
		this.proc = r.exec(command);
				
		URL imageurl = new URL("http",servername,this.serverport,"/meetings/images/installed.gif");
		System.out.println("------------------------");
		System.out.println("path-"+imageurl);
		ImageIcon icon = new ImageIcon(imageurl);
		this.textLabel.setIcon(icon);
		
		// Both streams are drained on their own threads so the child cannot stall on a full pipe
		// buffer.
		ExecutionStreamGobbler errorGobbler = new ExecutionStreamGobbler(this.proc.getErrorStream(),"ERROR");            
        ExecutionStreamGobbler outputGobbler = new ExecutionStreamGobbler(this.proc.getInputStream(),"OUTPUT");
        errorGobbler.start();
        outputGobbler.start();		
	}
	
	Process process;
	OutputStream processOutput;
	
	/**
	 * Runs synchronously: the calling thread is held in waitFor until the stop executable exits.
	 * Failures are printed, not thrown.
	 */
	public void stopInstall() {
		
		System.out.println("stop >>>>>>>>"+tempDir+"\\MyComputerAgent.exe");
		String command[] = new String[] { tempDir+"\\MyComputerAgent.exe", "-k"};
		System.out.println("inside stop applet >>>>>>>");
		Runtime r = Runtime.getRuntime();
		try{
		
				this.process = r.exec(command);
				// any error message	
				StreamGobbler errorGobbler = new StreamGobbler(this.process.getErrorStream(),"ERROR");            
				// any output?
				StreamGobbler outputGobbler = new StreamGobbler(this.process.getInputStream(),"OUTPUT");
				// kick them off
				errorGobbler.start();
				outputGobbler.start();
				// The gobblers are started first so the child's output cannot fill its pipes and
				// keep waitFor from returning.
				int exitVal = this.process.waitFor();
				System.out.println("ExitValue after waitFor(): " + exitVal);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println("end of stop.........");
	}
	
	/**
	 * Copies the URL's stream into tempDir + filename in 2048-byte chunks, overwriting any
	 * existing file. Failure is reported only by the thrown exception, which DownloadTask uses to
	 * decide isDownloaded. userHome is only logged.
	 */
	public void writeFile(String filepath,String filename) throws Exception {
		System.out.println("tempDir is ------------- "+tempDir);
		String userHome = System.getProperty("user.home");
		System.out.println("userHome is ----------- "+userHome);
        BufferedInputStream bis=null;
        BufferedOutputStream bos=null;
        InputStream stream=null;
        try {
            byte[] buff=new byte[2048];
            System.out.println("servername = "+servername); 
            System.out.println("serverport = "+serverport); 
            URL url=new URL("http",servername,serverport,filepath);
            stream=url.openStream();
            bis=new BufferedInputStream(stream);
            File of=new File(tempDir + filename);            
            bos=new BufferedOutputStream(new FileOutputStream(of));            
            int bytesRead;
            // read returns -1 at end of stream; exactly bytesRead bytes of each chunk are written.
            while(-1!=(bytesRead=bis.read(buff,0,buff.length))) {
                bos.write(buff,0,bytesRead);
            }
        } finally {
            if(bis!=null) bis.close();
            if(bos!=null) bos.close();
            if(stream!=null) stream.close();
        }   
    }	
	
	class DownloadTask implements Runnable{
		public void run() {
			try{
				writeFile(InstallAgent.this.filePath, InstallAgent.this.filename);				
				InstallAgent.this.isDownloaded = true;
			}catch(Exception e){
				e.printStackTrace();
			}
			// Set outside the try so the waiting loop in startInstall ends even when the download
			// throws.
			InstallAgent.this.isExecuted = true;
		}
	}
	
	/**
	 * Prints each line of a stop-command stream prefixed with its type, then, at end of stream,
	 * the exit value of process.
	 */
	class StreamGobbler extends Thread
	{
	    InputStream is;
	    String type;
	    
	    StreamGobbler(InputStream is, String type)
	    {
	        this.is = is;
	        this.type = type;
	    }
	    
	    public void run()
	    {
	        try
	        {
	            InputStreamReader isr = new InputStreamReader(is);
	            BufferedReader br = new BufferedReader(isr);
	            String line=null;
	            while ( (line = br.readLine()) != null) {
	                System.out.println(type + ">" + line);
	            }
	            try {
	                // exitValue throws if the process has not yet exited; that case is caught and
	                // printed.
	                int exitVal = process.exitValue();
	                System.out.println("ExitValue of destroy process: " + exitVal);
	            } 
	            catch (Exception e) {
	            	e.printStackTrace();
	            }
	        } catch (IOException ioe) {
	            ioe.printStackTrace();  
	        }
	    }
	}
	
	/**
	 * Same as StreamGobbler, but reports the exit value of the launched agent process proc.
	 */
	class ExecutionStreamGobbler extends Thread
	{
	    InputStream is;
	    String type;
	    
	    ExecutionStreamGobbler(InputStream is, String type)
	    {
	        this.is = is;
	        this.type = type;
	    }
	    
	    public void run()
	    {
	        try
	        {
	            InputStreamReader isr = new InputStreamReader(is);
	            BufferedReader br = new BufferedReader(isr);
	            String line=null;
	            while ( (line = br.readLine()) != null) {
	                System.out.println(type + ">" + line);
	            }
	            try {
	                int exitVal = proc.exitValue();
	                System.out.println("ExitValue of Execution process: " + exitVal);
	            } 
	            catch (Exception e) {
	            	e.printStackTrace();
	            }
	        } catch (IOException ioe) {
	            ioe.printStackTrace();  
	        }
	    }
	}
}
