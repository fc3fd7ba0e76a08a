/*
 * Runs a socket server with a plain listener and an SSL listener, each on its own thread, and
 * hands every accepted connection to ClientVerifier. start() initializes ClientVerifier, starts
 * the listener threads, and starts a third thread that stores the host name in
 * ClientVerifier.gatewayName. Both listener loops share the run flag. stop() clears that flag and
 * closes the server sockets, which makes a blocked accept() throw, so each loop ends and its
 * thread closes its socket.
 */
package com.zoho.meeting.filetransfer;

import com.adventnet.mycomputer.common.Util;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class FileTransfer{

	/**
	 * default constructor
	 */
	public FileTransfer() {
		sslPort = DEFAULT_SSL_PORT;
    	nonSslPort = DEFAULT_NON_SSL_PORT;
		run = true;
		enableSSL = true;
		
	}

	/**
	 * Same as the default constructor but with caller-chosen ports; neither port is range-checked
	 * here, so a bad value only surfaces when the listener thread opens its socket.
	 */
	public FileTransfer(int dcftSSLPort, int dcftNonSSLPort)
	{
		sslPort = dcftSSLPort;
		nonSslPort = dcftNonSSLPort;
		run = true;
		enableSSL = true;
	}

	private static final int EXIT_SUCCESS = 0, EXIT_FAILURE = 1;
	/**
	 * The secure listener enables only the single cipher suite in this array, replacing the
	 * factory's default list.
	 */
	private static final String[] SSL_ENABLED_CIPHERS = {"SSL_DH_anon_WITH_RC4_128_MD5"};
	private ServerSocket serverSocket, sslServerSocket, nonSslServerSocket;
	private int port;
	/**
	 * run is read by both listener threads and cleared by stop(); enableSSL decides whether
	 * start() launches the secure listener.
	 */
	private boolean run, enableSSL;
	private int sslPort;
	private int  nonSslPort;
	/**
	 * Product name
	 */
	public static final String PRODUCT_NAME          = "Zoho FileTransfer";
	
	/**
	 * Default non-SSL port for the Zoho FileTransfer
	 */
	public static final int    DEFAULT_NON_SSL_PORT  = 8664;
    
    /**
     * Default SSL port for the Zoho FileTransfer
     */
    public static final int    DEFAULT_SSL_PORT      = 8663;

	public static final Logger LOGGER = Logger.getLogger(FileTransfer.class.getName());




	/**
	 * Accepts connections on the given server socket until stopped.
	 * @throws IOException
	 */
	private void serviceIncomingConnections(ServerSocket ss, int port)throws IOException{
		// Each pass blocks in accept() and re-checks run only after accept returns or throws, so
		// stop() must close the socket to end a waiting loop.
		while(true == run){
			LOGGER.log(Level.SEVERE, "Waiting for incoming connection on "+port+" ...");
			Socket clientSocket = null;
			try{
				// Accept any new socket connection
				clientSocket = ss.accept();
				LOGGER.log(Level.SEVERE, "New Socket connection : " + clientSocket.getInetAddress());
				// Hand the socket over to the client verifier
					ClientVerifier.newClient(clientSocket);
				
			}catch(IOException ioe){
				// After stop() the closed server socket makes accept() throw; with run already
				// false, that expected exception is not logged.
				if(true == run)
					LOGGER.log(Level.SEVERE, "Gateway Server socket threw an exception!", ioe);

				// clientSocket is non-null only when the exception came after accept() returned,
				// so that connection is closed rather than left open.
				if(null != clientSocket){
					try{clientSocket.close();}catch(IOException ioe2){
						LOGGER.log(Level.FINE, "Problem while closing an incoming connection!", ioe2);
					}
				}
			}catch(RuntimeException re){
				// Runtime exceptions are logged and the loop keeps accepting; they do not end the
				// listener.
				if(true == run)
					LOGGER.log(Level.SEVERE, "Problem with Gateway Server socket!", re);
			}
		}
	}



	private void startNonSslPortListener()throws IOException{
		LOGGER.log(Level.SEVERE, "Opening socket: "+nonSslPort+"...");
		nonSslServerSocket = new ServerSocket(nonSslPort);

		LOGGER.log(Level.SEVERE, "Socket opened successfully!");
		// Returns only once run is false, so the close below happens during shutdown; closing a
		// ServerSocket that stop() already closed has no further effect.
		serviceIncomingConnections(nonSslServerSocket, nonSslPort);

		LOGGER.log(Level.SEVERE, "Closing Gateway socket ...");

		nonSslServerSocket.close();

    	LOGGER.log(Level.SEVERE, "Gateway socket closed!");
	}

    private void startSslPortListener()throws IOException{
    	LOGGER.log(Level.SEVERE, "Opening secure socket: "+sslPort+"...");
    	ServerSocketFactory serverSocketFactory = SSLServerSocketFactory.getDefault( );
    	sslServerSocket = serverSocketFactory.createServerSocket(sslPort);
    	((SSLServerSocket)sslServerSocket).setEnabledCipherSuites(SSL_ENABLED_CIPHERS);

		LOGGER.log(Level.SEVERE, "Secure socket opened successfully!");
		serviceIncomingConnections(sslServerSocket, sslPort);

		LOGGER.log(Level.SEVERE, "Closing Gateway secure socket ...");

		sslServerSocket.close();

    	LOGGER.log(Level.SEVERE, "Gateway secure socket closed!");
    }

	/**
	 * Starts the listener so that it binds to a particular port 
	 */
	public void  start()
    {
        LOGGER.log(Level.SEVERE, "===========================================");
        LOGGER.log(Level.SEVERE, "    {0} {1}: File Transfer",
                            new String[]{PRODUCT_NAME, "M1"});
        LOGGER.log(Level.SEVERE, "===========================================");
		// Must be initialized before any client tries to connect
		ClientVerifier.initialize(); 

        // Each listener gets its own named thread because serviceIncomingConnections blocks until
        // stop(); an IOException while opening a port ends only that thread.
        Thread t1 = new Thread(new Runnable( )
                {public void run( ){
                    try{
                    	startNonSslPortListener();
                    }catch(IOException ioe){
                    	LOGGER.log(Level.SEVERE, "Problem starting Gateway port listener!", ioe);
                    }
                }}, "Gateway-"+nonSslPort);
        t1.start( );

        if(enableSSL)
        {
	        Thread t2 = new Thread(new Runnable( )
	                {public void run( ){
	                    try{
	                    	startSslPortListener();
	                    }catch(IOException ioe){
	                    	LOGGER.log(Level.SEVERE, "Problem starting Gateway secure port listener!", ioe);
	                    }
	                }}, "Gateway-SSL-"+sslPort);
	        t2.start( );
        }
		// The host name lookup runs on a separate thread, so start() returns without waiting for
		// it and gatewayName keeps its earlier value until the lookup finishes.
		Thread t3 = new Thread(new Runnable(){
				public void run(){
					ClientVerifier.gatewayName = Util.getHostName();
					LOGGER.log(Level.SEVERE,"gatewayName updated >> "+ClientVerifier.gatewayName);
				}
		},"gatewayName");
		t3.start();
    }

	/**
	 * Stop the Socket Listener
	 * @throws Exception
	 */
	public void stop()throws Exception{
    	// Only the first call closes sockets; a socket that is still null because its listener has
    	// not opened it yet is skipped.
    	if(true == run){
    		run   = false;
    		if(nonSslServerSocket != null){
                nonSslServerSocket.close( );
            }
			if(sslServerSocket != null){
                sslServerSocket.close( );
            }
    	}
		LOGGER.log(Level.SEVERE, "Gateway service stopped!");
		ClientVerifier.initialized = false;
		LOGGER.log(Level.SEVERE,"ClientVerifier.initialized "+ClientVerifier.initialized);
	}
}
