/*
 * Wraps one socket's streams to read text lines and fixed-size binary payloads from it, and to
 * write strings or raw bytes back. Each stream read fills readBuffer, and unreadIndex and
 * bytesRemaining mark the bytes left over after the last line returned. Every read method uses up
 * those leftover bytes before it reads the stream again, so line reads and payload reads can
 * alternate on the same connection without losing data. ignoreInitialSlashN carries a '\r' that
 * ended one chunk over to the next read, so that its '\n' is skipped there.
 */
package com.zoho.meeting.filetransfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketUtility {

    /**
     * Sets the size of readBuffer and of the per-line buffer in readLine(), so a leftover run from
     * readBuffer always fits in a line buffer.
     */
    public static final int MAX_COMMAND_LENGTH = 20000;
    private Socket socket;
    public Logger logger;
    private boolean flash;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Bytes after a line terminator stay here between calls; the next stream read overwrites this
     * buffer from index 0.
     */
    private byte[] readBuffer = new byte[MAX_COMMAND_LENGTH];
    /**
     * Offset in readBuffer of the first leftover byte; meaningful only while bytesRemaining is
     * non-zero.
     */
    private int unreadIndex;
    /**
     * Count of leftover bytes not yet consumed; zero means the next read goes straight to the
     * stream.
     */
    private int bytesRemaining;
    /**
     * Set when a chunk ended exactly on '\r'; the next chunk then drops one leading '\n', so a
     * "\r\n" split across two reads still ends only one line.
     */
    private boolean ignoreInitialSlashN;

    /**
     * Takes both streams from the socket once, so an IOException from the socket surfaces here
     * rather than on the first read.
     */
    public SocketUtility(Socket socket, Logger logger, boolean flash) throws IOException {
        this.socket = socket;
        this.logger = logger;
        this.flash = flash;
        this.inputStream = socket.getInputStream();
        this.outputStream = socket.getOutputStream();
    }

    /**
     * This constructor logs to this class's own logger.
     */
    public SocketUtility(Socket socket, boolean flash) throws IOException {
        this.socket = socket;
        this.logger = Logger.getLogger(SocketUtility.class.getName());
        this.flash = flash;
        this.inputStream = socket.getInputStream();
        this.outputStream = socket.getOutputStream();
    }
    
    /**
     * Only send(String) looks at this mode.
     */
    public void setMode(boolean flash) {
	    this.flash = flash;
    }

    public boolean getMode() {
    	return this.flash;
    }
    
    /**
     * Returns the next line decoded as UTF-8, without its terminator; "\n", "\r\n" and a bare '\r'
     * each end a line. Example: readBuffer holding "AB\r\nCD" returns "AB" and leaves
     * bytesRemaining 2 at unreadIndex 4, so the next call starts from "CD".
     */
    public String readLine() throws IOException {
        byte dataBuffer[] = new byte[MAX_COMMAND_LENGTH];
        int dataLength = 0;
        
        // Check if the unread buffer has more data to process

        while (this.bytesRemaining != 0) {
            // Leftover bytes are served first. A line with no end is copied into dataBuffer, and reading
            // then continues from the socket.
            if ('\n' == readBuffer[this.unreadIndex]) {
                this.unreadIndex++;
                this.bytesRemaining--;
                return new String(dataBuffer, 0, dataLength, "UTF-8");
            } else if ('\r' == readBuffer[this.unreadIndex]) {
                this.unreadIndex++;
                this.bytesRemaining--;
                // A '\r' that was the last leftover byte may have its '\n' in the next stream
                // chunk, so the flag is set to skip it there.
                if (0 != this.bytesRemaining) {
                    if ('\n' == readBuffer[this.unreadIndex]) {
                        this.unreadIndex++;
                        this.bytesRemaining--;
                    }

                } else {
                    this.ignoreInitialSlashN = true;
                }
                return new String(dataBuffer, 0, dataLength, "UTF-8");
            } else if (0 == readBuffer[this.unreadIndex]) {
                // NUL bytes are dropped only in this leftover phase; in the stream phase below
                // they are copied into the line.
                System.out.println("*** slash 0 *** ");
                this.unreadIndex++;
                this.bytesRemaining--;
                continue;
            }
            // No bounds check is needed here, because bytesRemaining never exceeds readBuffer's
            // length, which equals dataBuffer's length.
            dataBuffer[dataLength++] = readBuffer[this.unreadIndex++];
            this.bytesRemaining--;
        }

        int bytesReceived = 0;
        int bytesProcessed = 0;

        while (true) {
            try {
				// Blocks until at least one byte arrives or the stream ends; a partial line
				// gathered so far stays in dataBuffer across loop passes.
				bytesReceived = this.inputStream.read(readBuffer);
            } catch (IOException ioe) {
            	// Rethrows with only the message, without the original cause.
            	throw new IOException(ioe.getMessage());
            }

            if (-1 == bytesReceived) {
            	throw new IOException("InputStream is closed");
            }


            if (bytesReceived > 0) {
                bytesProcessed = 0;
                // The skip applies only to the first byte of the first chunk after the flag was
                // set, and the flag is cleared either way.
                if (this.ignoreInitialSlashN) {
                    if ('\n' == readBuffer[0]) {
                        bytesProcessed++;
                        logger.log(Level.FINEST, "Ignored '\\n' in the beginning of readBuffer!");
                    }
                    this.ignoreInitialSlashN = false;
                }
                boolean lineEnded = false;
                while (bytesProcessed < bytesReceived) {
                    if ('\n' == readBuffer[bytesProcessed]) {
                        bytesProcessed++;
                        lineEnded = true;
                        break;
                    } else if ('\r' == readBuffer[bytesProcessed]) {
                        if (++bytesProcessed < bytesReceived) {
                            if ('\n' == readBuffer[bytesProcessed]) {
                                bytesProcessed++;
                            }
                        } else {
                            this.ignoreInitialSlashN = true;
                        }
                        lineEnded = true;
                        break;
                    }

                    // Caps the line at 20000 bytes, throwing instead of overrunning dataBuffer.
                    if (dataLength >= dataBuffer.length) {
                        throw new IOException("Line exceeds " + MAX_COMMAND_LENGTH + " bytes");
                    }
                    dataBuffer[dataLength++] = readBuffer[bytesProcessed];
                    bytesProcessed++;
                }

                // Without a line terminator keep reading and appending
                if (lineEnded) {
                    // Example: 10 bytes received with '\n' at index 3 gives bytesProcessed 4, so 6
                    // leftover bytes start at unreadIndex 4.
                    if (bytesProcessed < bytesReceived) {
                        logger.log(Level.FINEST, "bytesRemaining -> " + this.bytesRemaining + " bytesReceived -> " + bytesReceived + " bytesProcessed -> " + bytesProcessed);
                        this.bytesRemaining = bytesReceived - bytesProcessed;
                        this.unreadIndex = bytesProcessed;
                    } else {
                        this.unreadIndex = 0;
                        this.bytesRemaining = 0;
                    }
                    return new String (dataBuffer, 0, dataLength, "UTF-8");
                }
            }
        }
    }

    /**
     * Reads the same line formats as readLine(), but turns each byte into one char by a plain cast
     * instead of UTF-8 decoding, and collects them in a StringBuffer that grows with the line.
     * After each stream read it sleeps five seconds before scanning the chunk.
     */
    public String readLine(int delay) throws IOException {
        StringBuffer dataBuffer = new StringBuffer();

		// Check if the unread buffer has more data to process

		while (this.bytesRemaining != 0) {
			if ('\n' == readBuffer[this.unreadIndex]) {
				this.unreadIndex++;
				this.bytesRemaining--;
				return dataBuffer.toString();
			} else if ('\r' == readBuffer[this.unreadIndex]) {
				this.unreadIndex++;
				this.bytesRemaining--;
				if (0 != this.bytesRemaining) {
					if ('\n' == readBuffer[this.unreadIndex]) {
						this.unreadIndex++;
						this.bytesRemaining--;
					}
				} else {
					this.ignoreInitialSlashN = true;
				}
				return dataBuffer.toString();
			} else if (0 == readBuffer[this.unreadIndex]) {
				this.unreadIndex++;
				this.bytesRemaining--;
				continue;
			}
			dataBuffer.append((char) readBuffer[this.unreadIndex++]);
			this.bytesRemaining--;
		}

		int bytesReceived = 0;
		int bytesProcessed = 0;

		stop: while (true) {
			try {
				bytesReceived = this.inputStream.read(readBuffer);
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ie) {
					// When the sleep is interrupted, the interrupt flag is restored and the text
					// gathered so far is returned; with bytesProcessed reset to 0, the whole chunk
					// just read is kept as leftover for the next call.
					bytesProcessed = 0;
					Thread.currentThread().interrupt();
					break stop;
				}
			} catch (IOException ioe) {
				// An InterruptedException cannot reach this handler, because it is caught above;
				// the original IOException message is replaced with a fixed one.
				throw new IOException("IOException caught !!!");
			}

			if (-1 == bytesReceived) {
				throw new IOException("InputStream is closed");
			}

			if (bytesReceived > 0) {
				bytesProcessed = 0;
				if (this.ignoreInitialSlashN) {
					if ('\n' == readBuffer[0]) {
						bytesProcessed++;
						logger.log(Level.FINEST,
								"Ignored '\\n' in the beginning of readBuffer!");
					}
					this.ignoreInitialSlashN = false;
				}
				while (bytesProcessed < bytesReceived) {
					if ('\n' == readBuffer[bytesProcessed]) {
						bytesProcessed++;
						break stop;
					} else if ('\r' == readBuffer[bytesProcessed]) {
						if (++bytesProcessed < bytesReceived) {
							if ('\n' == readBuffer[bytesProcessed]) {
								bytesProcessed++;
							}
						} else {
							this.ignoreInitialSlashN = true;
						}
						System.out.println("before calling end");
						break stop;
					}

					dataBuffer.append((char) readBuffer[bytesProcessed]);
					bytesProcessed++;
				}
			}
		}

		// After a terminator, any bytes that follow it in the chunk become leftover; otherwise the
		// leftover state is cleared.
		if (bytesProcessed < bytesReceived) {
			this.bytesRemaining = bytesReceived - bytesProcessed;
			this.unreadIndex = bytesProcessed;
		} else {
			this.unreadIndex = 0;
			this.bytesRemaining = 0;
		}
		return dataBuffer.toString();
    }

    /**
     * Fills imageBuffer completely, first from leftover bytes and then by blocking stream reads.
     * Example: a 100-byte buffer with 30 leftover copies 30, then asks the stream for 70 at offset
     * 30; if 50 arrive, the next request is 20 at offset 80.
     */
    public void readImage(byte[] imageBuffer) throws IOException {
        int bytesToBeRead;
        int offset;

        if (0 == this.bytesRemaining) {
            bytesToBeRead = imageBuffer.length;
            offset = 0;
        } else {
            logger.log(Level.FINEST, "Image data available with header!");
            logger.log(Level.FINEST, "System.arraycopy -> unreadIndex " + unreadIndex + " bytesRemaining " + bytesRemaining);
            // A buffer smaller than the leftover is served wholly from readBuffer, and the rest of
            // the leftover stays for later reads.
            if (imageBuffer.length < this.bytesRemaining) {
                System.arraycopy(readBuffer, this.unreadIndex, imageBuffer, 0, imageBuffer.length);
                this.bytesRemaining -= imageBuffer.length;
                this.unreadIndex += imageBuffer.length;

                // No need to read further
                bytesToBeRead = 0;
                return;
            }

            System.arraycopy(readBuffer, this.unreadIndex, imageBuffer, 0, this.bytesRemaining);
            // If the buffer is exactly the leftover size, this leaves 0 to read; InputStream.read
            // with length 0 returns 0, which ends the loop at once.
            bytesToBeRead = imageBuffer.length - this.bytesRemaining;
            offset = this.bytesRemaining;

            this.bytesRemaining = 0;
            this.unreadIndex = 0;
        }

        int bytesReceived = 0;

        // Read the remaining portion of image data in a blocking fashion
        while (true) {
            try {
                bytesReceived = this.inputStream.read(imageBuffer, offset, bytesToBeRead);
            } catch (IOException ioe) {
            	throw new IOException(ioe.getMessage());
            }
            if (-1 == bytesReceived) {
            	throw new IOException("Image could not be read fully");
            }

            // End of stream before the buffer is full throws, so callers never get a partly filled
            // buffer without an exception.
            if (bytesReceived >= bytesToBeRead) {
                break;
            } else {
                offset += bytesReceived;
                bytesToBeRead = imageBuffer.length - offset;
            }
        }
    }
    
    /**
     * Same as readImage(), except that an IOException from the stream read propagates unchanged
     * instead of being rewrapped with its message only.
     */
    public void readBytes(byte[] imageBuffer) throws IOException {
        int bytesToBeRead;
        int offset;
        logger.log(Level.FINEST, "imageBuffer.length -> " + imageBuffer.length+"unreadIndex " + unreadIndex + " bytesRemaining " + bytesRemaining);

        if (0 == this.bytesRemaining) {
            bytesToBeRead = imageBuffer.length;
            offset = 0;
        } else {
            logger.log(Level.FINEST, "Image data available with header!");
            if (imageBuffer.length < this.bytesRemaining) {
                System.arraycopy(readBuffer, this.unreadIndex, imageBuffer, 0, imageBuffer.length);
                this.bytesRemaining -= imageBuffer.length;
                this.unreadIndex += imageBuffer.length;

                // No need to read further
                return;
            }

            System.arraycopy(readBuffer, this.unreadIndex, imageBuffer, 0, this.bytesRemaining);
            bytesToBeRead = imageBuffer.length - this.bytesRemaining;
            offset = this.bytesRemaining;

            this.bytesRemaining = 0;
            this.unreadIndex = 0;
        }

        int bytesReceived = 0;

        // Read the remaining portion of image data in a blocking fashion
        while (true) {
            bytesReceived = this.inputStream.read(imageBuffer, offset, bytesToBeRead);
            if (-1 == bytesReceived) {
            	throw new IOException("Image could not be read fully");
            }

            if (bytesReceived >= bytesToBeRead) {
                break;
            } else {
                offset += bytesReceived;
                bytesToBeRead = imageBuffer.length - offset;
            }
        }
    } 

    public void send(String s) throws IOException {
        // Null or empty strings write nothing, so no lone NUL is ever sent in flash mode.
        if ((null == s) || (0 == s.length())) {
            return;
        }

        if (flash) {
            // The NUL char is added before encoding and encodes to a single zero byte in UTF-8.
            s = s + (char) 0; // In flash mode the String is terminated with the \0(NULL) character
        }
        
        byte[] buffer = s.getBytes("UTF-8");
        
        // Flushes after every write so each message leaves at once instead of waiting in a buffer.
        this.outputStream.write(buffer);
        this.outputStream.flush();
    }

    /**
     * Raw bytes are written unchanged: no NUL terminator is added, even in flash mode.
     */
    public void send(byte[] b) throws IOException {
        if ((null == b) || (0 == b.length)) {
            return;
        }
        
        this.outputStream.write(b);
        this.outputStream.flush();
    }
}
