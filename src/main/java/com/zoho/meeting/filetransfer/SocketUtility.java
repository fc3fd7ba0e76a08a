/*
 * Wraps one socket so a single stream can carry text lines ended by CR, LF or CRLF alongside raw
 * byte blocks, and writes strings or bytes back. Both readLine variants pull chunks of at most 100
 * bytes into readBuffer, and bytes left after a line ending are kept through unreadIndex and
 * bytesRemaining. The next readLine, readImage or readBytes call takes those bytes first. The flag
 * ignoreInitialSlashN carries a CR that ended one chunk over to the next read, so a CRLF split
 * across two reads gives only one line ending. Because all read methods share this buffer state,
 * reads on one instance must be made one after another.
 */
package com.zoho.meeting.filetransfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketUtility
{
   /**
    * Socket used for send/receive
    */
   private Socket     socket;

   /**
    * Input stream of the communication socket 
    */
   private InputStream   inputStream;

   /**
    * Output stream of the communication socket 
    */
   private OutputStream  outputStream;

   /**
    * Logger instance used in displaying the logs.
    */
   public Logger      logger;

   /**
    * Used for reading the data from socket. If data received from socket is less than one read, the remaining data will be used in subsequent read. 
    */
   private byte[]     readBuffer = new byte[ MAX_COMMAND_LENGTH ];

   /**
    * Specifies whether a trailing '\0' has to be appended to strings while sending.
    */
   private boolean    flash;

   /**
    * Position in readBuffer of the first byte not yet handed out; it is only meaningful while
    * bytesRemaining is above zero.
    */
   private int        unreadIndex;

   /**
    * Count of buffered bytes from unreadIndex onward. Zero means the next read must go to the
    * stream.
    */
   private int        bytesRemaining;

   /**
    * Size of readBuffer, so each stream read in readLine takes at most 100 bytes. A longer line is
    * built up across several reads.
    */
   public static final int MAX_COMMAND_LENGTH = 100;
   
   /**
    * First byte of the readBuffer can be '\n', if previously '\r' was read as last byte of the readBuffer. Hence, ignore corresponding '\n'
    */
   private boolean ignoreInitialSlashN;

   /**
    * Takes both streams once, here; getInputStream or getOutputStream can throw, for example on a
    * closed socket. isflash sets the starting mode for send(String).
    */
   public SocketUtility ( Socket socket, Logger logger, boolean isflash ) throws IOException
   {
       this.socket = socket;
       this.logger = logger;
       flash = isflash;
       inputStream = this.socket.getInputStream() ;
       outputStream = this.socket.getOutputStream();
   }

   //alternate constructor if logger is not needed
   public  SocketUtility ( Socket socket , boolean isflash ) throws IOException
   {
       this.socket = socket;
       // With no logger given, a logger named after this class is used.
       this.logger = Logger.getLogger( SocketUtility.class.getName( ) );
       flash = isflash;
       inputStream = this.socket.getInputStream() ;
       outputStream = this.socket.getOutputStream();
   }


   /**
    * Sets whether a trailing '\0' has to be appended to strings while sending
    * 
    * @param isflash Specifies whether a trailing '\0' has to be appended while sending
    */
   public void setMode ( boolean isflash )
   {
       flash = isflash;
   }
 
   /**
    * Gets whether a trailing '\0' is appended to strings while sending
    * @return Whether a trailing '\0' is appended while sending
    */
   public boolean getMode ( )
   {
       return flash;
   }

   /**
    * Returns the text before the next CR, LF or CRLF, without the terminator. The buffered bytes
    * are scanned first, and if they hold a terminator the stream is never touched. For example,
    * buffered "ab\r\ncd" returns "ab" and leaves "cd" with unreadIndex advanced by 4 and
    * bytesRemaining at 2. Text gathered from the buffer carries into the stream loop when no
    * terminator is found.
    */
   public String readLine( ) throws IOException
   {
       StringBuffer dataBuffer = new StringBuffer( ) ;

       //one of the string received in earlier iteration would still be in the buffer.
       while ( 0 != bytesRemaining )
       {
           if( '\n' ==  ( readBuffer[ unreadIndex ] ) )
           {
               unreadIndex++ ;
               bytesRemaining-- ;
               return dataBuffer.toString();
           }
           else if ( '\r' == ( readBuffer[ unreadIndex] ) )
           {
               unreadIndex++ ;
               bytesRemaining-- ;

               if( 0 != bytesRemaining )
               {
                   if( '\n' == readBuffer[ unreadIndex ] )
                   {
                       unreadIndex++ ;
                       bytesRemaining-- ;
                   }
               }
               else
               {
                   // The CR was the last buffered byte, so its LF, if any, can only come as the
                   // first byte of the next stream chunk.
                   ignoreInitialSlashN = true;
               }
               return dataBuffer.toString();
           }
           else if( 0 == ( readBuffer[ unreadIndex ] ) )
           {
               // A zero byte, as appended by a sender in flash mode, is dropped and also printed
               // to standard output.
               System.out.println( "*** slash 0 *** " ) ;
			   unreadIndex++ ;
               bytesRemaining-- ;
           }
           else
           {
               // The cast sign-extends the byte, so a byte such as 0xE9 becomes U+FFE9, not
               // U+00E9. Only ASCII input maps one to one.
               dataBuffer.append( (char)( readBuffer[ unreadIndex++ ] ) );
               bytesRemaining-- ;
           }
       }

       int     bytesReceived = 0;
       int     bytesProcessed = 0 ;

       while( true )
       {
           try
           {
               // Overwrites readBuffer from index 0. This is allowed only because the loop above
               // has drained bytesRemaining to zero.
               bytesReceived = inputStream.read( readBuffer ) ;
           }
           catch ( IOException ioe )
           {
               // The cause and message of the original exception are not passed on.
               throw new IOException( "IOException caught !!!" );
           }

           // End of stream surfaces as an exception, and any partial line already gathered in
           // dataBuffer is lost.
           if ( -1 == bytesReceived )
           {
               throw new IOException( "InputStream is closed" );
           }
           else if ( bytesReceived > 0 )
           {
        	   bytesProcessed = 0 ;
        	   // A CR ended the previous chunk, so a LF at index 0 belongs to that line ending and
        	   // is skipped.
        	   if( ignoreInitialSlashN )
	           {
	               if ( '\n' ==  readBuffer[ 0 ] )
	               {
	            	   bytesProcessed++ ;
	            	   logger.log(Level.FINEST, "Ignored '\\n' in the beginning of readBuffer!");
	               }
	               ignoreInitialSlashN = false;
	           }
        	   
               // The LF and CR branches fall through to the bookkeeping below and return. Zero and
               // ordinary bytes continue the scan. A chunk with no terminator sends control back
               // to the outer loop for another read.
               while( bytesProcessed < bytesReceived )
               {
                   if( '\n' ==  ( readBuffer[ bytesProcessed ] ) )
                   {
                	   bytesProcessed++ ;
                   }
                   else if ( '\r' ==  ( readBuffer[ bytesProcessed ] ) )
                   {
                	   bytesProcessed++ ;
                       if( bytesProcessed < bytesReceived )
                       {
                           if ( '\n' ==  readBuffer[ bytesProcessed ] )
                           {
                        	   bytesProcessed++ ;
                           }
                       }
                       else
                       {
                           ignoreInitialSlashN = true;
                       }
                   }
                   else if( 0 == ( readBuffer[ bytesProcessed ] ) )
                   {
                       bytesProcessed++ ;
                       continue;
                   }
                   else
                   {
                       dataBuffer.append ( (char)( readBuffer[ bytesProcessed++] ) );
                       continue;
                   }

                   // Bytes after the terminator are kept for later calls. For example, the 8-byte
                   // chunk "hi\r\nrest" ends with bytesProcessed at 4, so bytesRemaining is 4 and
                   // unreadIndex is 4.
                   if( bytesProcessed < bytesReceived )
                   { 
                	   logger.log(Level.FINEST, "bytesRemaining -> " + bytesRemaining + " bytesReceived -> " + bytesReceived + " bytesProcessed -> " + bytesProcessed);
                       bytesRemaining = bytesReceived - bytesProcessed ;
                       unreadIndex = bytesProcessed ;
                   }
                   else 
                   {
                       unreadIndex = 0;
                       bytesRemaining = 0;
                   }
                   return dataBuffer.toString( );
               }
           }
       }
   }

   /**
    * Gives the same line result as readLine(). Here a terminator leaves both loops through the
    * labeled break, and the leftover bookkeeping runs once after the loop.
    */
   public String readLine( int time ) throws IOException
   {
       StringBuffer dataBuffer = new StringBuffer( ) ;

       //one of the string received in earlier iteration would still be in the buffer.
       while ( 0 != bytesRemaining )
       {
           if( '\n' ==  ( readBuffer[ unreadIndex ] ) )
           {
               unreadIndex++ ;
               bytesRemaining-- ;
               return dataBuffer.toString();
           }
           else if ( '\r' ==  ( readBuffer[ unreadIndex ] ) )
           {
               unreadIndex++ ;
               bytesRemaining-- ;

               if( 0 != bytesRemaining )
               {
                   if( '\n' ==  readBuffer[ unreadIndex ] )
                   {
                       unreadIndex++ ;
                       bytesRemaining-- ;
                   }
               }
               else
               {
                   ignoreInitialSlashN = true;
               }
               return dataBuffer.toString();
           }
           else if( 0 == ( readBuffer[ unreadIndex ] ) )
           {
               unreadIndex++;
               bytesRemaining-- ;
           }
           else
           {
               dataBuffer.append( (char)( readBuffer[ unreadIndex++ ] ) ) ;
               bytesRemaining-- ;
           }
       }

       int     bytesReceived = 0;
       // Declared outside the loop because the bookkeeping after the labeled break needs its final
       // value.
       int     bytesProcessed = 0 ;

       // keeps reading until a line terminator is found
       readLoop:
       while( true )
       {
           try
           {
               // The sleep comes after the read, so each chunk waits five seconds before it is
               // scanned. A line spanning three reads takes at least fifteen seconds, and bytes
               // arriving during a sleep stay in the stream for the next read.
               bytesReceived = inputStream.read( readBuffer ) ;
               try
               {
                   Thread.sleep( 5000 ) ;
               }
               catch ( InterruptedException ie )
               {
                   // An interrupt only cuts the sleep short: the chunk read is still scanned,
                   // and the interrupt status is kept for the caller.
                   Thread.currentThread( ).interrupt( ) ;
               }
           }
           catch ( IOException ioe )
           {
               throw new IOException( "IOException caught !!!" );
           }

           if ( -1 == bytesReceived )
           {
               throw new IOException( "InputStream is closed" );
           }
           else
           {
               if ( bytesReceived > 0 )
               {
            	   bytesProcessed = 0 ;
                   if( ignoreInitialSlashN )
                   {
                       if ( '\n' ==  readBuffer[ 0 ] )
                       {
                    	   bytesProcessed++ ;
                    	   logger.log(Level.FINEST, "Ignored '\\n' in the beginning of readBuffer!");
                       }
                       ignoreInitialSlashN = false;
                   }
                   

                   while( bytesProcessed < bytesReceived )
                   {
                       if( '\n' ==  ( readBuffer[ bytesProcessed ] ) )
                       {
                    	   bytesProcessed++ ;
                           // Leaves both loops with bytesProcessed pointing just past the LF.
                           break readLoop ;
                       }
                       else if ( '\r' ==  ( readBuffer[bytesProcessed ] ) )
                       {
                    	   bytesProcessed++ ;
						   if( bytesProcessed < bytesReceived )
                           {
                               if ( '\n' ==  readBuffer[ bytesProcessed ] )
                               {
                            	   bytesProcessed++ ;
                               }
                           }
                           else
                           {
                               ignoreInitialSlashN = true;
                           }
						   // Printed only for lines ended by CR or CRLF.
						   System.out.println("before calling end");
                           break readLoop;
                       }
                       else if( 0 == ( readBuffer[ bytesProcessed ] ) )
                       {
                           bytesProcessed++ ;
                       }
                       else
                       {
                           dataBuffer.append( ( char )( readBuffer[ bytesProcessed++] ) ) ;
                       }
                   }
               }
           }
       }

       // Whatever follows the line ending stays buffered for the next read.
       if( bytesProcessed < bytesReceived )
       {
           bytesRemaining = bytesReceived - bytesProcessed ;
           unreadIndex = bytesProcessed ;
       }
       else
       {
           unreadIndex = 0;
           bytesRemaining = 0;
       }

       return dataBuffer.toString( ) ;
   }


   /**
    * Fills imageBuffer completely, first from buffered leftovers and then from the stream. For
    * example, with 30 bytes buffered and a 1000-byte array, 30 are copied and 970 are read
    * starting at offset 30.
    */
   public void readImage( byte[] imageBuffer ) throws IOException
   {
       int bytesToBeRead;
       int offset ;

       if( 0 == bytesRemaining )
       {
           bytesToBeRead = imageBuffer.length ;
           offset = 0 ;
       }
       else
       {
           logger.log(Level.FINEST, "Image data available with header!");
           logger.log(Level.FINEST, "System.arraycopy -> unreadIndex " + unreadIndex + " bytesRemaining " + bytesRemaining);
           // More bytes buffered than the array holds: take only what fits, as readBytes does.
           if( imageBuffer.length < bytesRemaining )
           {
               readBytes( imageBuffer );
               return;
           }
           System.arraycopy( readBuffer, unreadIndex, imageBuffer, 0, bytesRemaining );
           bytesToBeRead = imageBuffer.length - bytesRemaining ;
           offset = bytesRemaining ;
           bytesRemaining = 0 ;
           unreadIndex = 0 ;
       }

       int bytesReceived = 0 ;
      
       while( true )
       {
           // read may return fewer bytes than asked for, so the loop keeps going until the whole
           // array is filled. A zero-length request returns 0 and ends the loop.
           bytesReceived = inputStream.read( imageBuffer, offset, bytesToBeRead ) ;

           if( -1 == bytesReceived )
           {
               // The bytes already read stay in imageBuffer, but the caller is not told how many
               // arrived.
               throw new IOException( "Image could not be read fully" );
           }
           else if( bytesReceived < bytesToBeRead )
           {
              offset += bytesReceived ;
              // Recomputed from the full length rather than by subtracting, which gives the same
              // value because offset tracks every byte filled.
              bytesToBeRead = imageBuffer.length - offset ;
           }
           else
           {
              break ;
           }
       }
   }
   
   /**
    * Fills imageBuffer like readImage; a buffer smaller than the leftover bytes is filled from readBuffer
    * alone and the rest stays buffered.
    */
   public void readBytes( byte[] imageBuffer ) throws IOException
   {
       int bytesToBeRead;
       int offset ;
       logger.log(Level.FINEST, "imageBuffer.length -> " + imageBuffer.length + "unreadIndex " + unreadIndex + " bytesRemaining " + bytesRemaining);

       if( 0 == bytesRemaining )
       {
           bytesToBeRead = imageBuffer.length ;
           offset = 0 ;
       }
       else
       {
           logger.log(Level.FINEST, "Image data available with header!");
           // The array is served from the buffer alone. For example, with 50 bytes buffered and a
           // 20-byte array, 20 are copied, unreadIndex moves up by 20 and 30 bytes stay buffered.
           if(imageBuffer.length < bytesRemaining){
               System.arraycopy( readBuffer, unreadIndex, imageBuffer, 0, imageBuffer.length);
               bytesRemaining -= imageBuffer.length ;
               unreadIndex += imageBuffer.length ;
               return ;
           }else{
               // When the array length equals bytesRemaining, bytesToBeRead becomes 0, and the
               // read below returns 0 and exits at once.
               System.arraycopy( readBuffer, unreadIndex, imageBuffer, 0, bytesRemaining);
               bytesToBeRead = imageBuffer.length - bytesRemaining ;
               offset = bytesRemaining ;
               bytesRemaining = 0 ;
               unreadIndex = 0 ;
           }
       }

       int bytesReceived = 0 ;
      
       while( true )
       {
           bytesReceived = inputStream.read( imageBuffer, offset, bytesToBeRead ) ;

           if( -1 == bytesReceived )
           {
               throw new IOException( "Image could not be read fully" );
           }
           else if( bytesReceived < bytesToBeRead )
           {
              offset += bytesReceived ;
              bytesToBeRead = imageBuffer.length - offset ;
           }
           else
           {
              break ;
           }
       }
   }


   public java.net.InetAddress getLocalAddress( )
   {
       return socket.getLocalAddress( );
   }

   /**
    * Closing the socket also closes both streams taken in the constructor. Any bytes still held in
    * readBuffer are not delivered.
    */
   public void close( ) throws IOException
   {
       socket.close( );
   }

   /**
    * A null or empty string sends nothing, so flash mode never sends a lone zero byte. The
    * optional trailing zero byte matches what readLine drops on the receiving side.
    */
   public void send(String str) throws IOException
   {
       if( null == str || 0 == str.length() )
       {
           return ;
       }
       if( flash )
           str += ( ( char ) 0 ) ;
       
       // Encoding as ASCII turns each character outside that range into '?'.
       byte[] sendBuffer = str.getBytes( "ASCII" );
       outputStream.write( sendBuffer ) ;
       // Flushes after every send, so each call goes out at once.
       outputStream.flush();
   }

   /**
    * Writes the bytes unchanged; flash mode adds no trailing zero here.
    */
   public void send( byte[] header) throws IOException
   {
       if( null == header || 0 == header.length )
       {
           return ;
       }         
       outputStream.write( header ) ;
       outputStream.flush( ) ;
   }
}
