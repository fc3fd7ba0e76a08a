/*
 * Stand-in for the larger server that hosts the file-transfer relay: loads the meetings of the
 * PersistenceHandler stand-in's data file, creates the relay with the ports of its arguments,
 * starts it, and stops it when the program is ended (Ctrl-C).
 *
 * Arguments: [sslPort nonSslPort [dataFile]]; the ports default to 8663 and 8664, the data file to
 * the system property "meetings.file".
 */
package standin;

import com.adventnet.mycomputer.common.Util;
import com.adventnet.mycomputer.persistence.PersistenceHandler;
import com.zoho.meeting.filetransfer.FileTransfer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FileTransferHost {
	private static final Logger LOGGER = Logger.getLogger(FileTransferHost.class.getName());

	public static void main(String[] args) throws Exception {
		int sslPort = args.length > 1 ? Integer.parseInt(args[0]) : FileTransfer.DEFAULT_SSL_PORT;
		int nonSslPort = args.length > 1 ? Integer.parseInt(args[1]) : FileTransfer.DEFAULT_NON_SSL_PORT;
		String dataFile = args.length > 2 ? args[2] : System.getProperty(PersistenceHandler.DATA_FILE_PROPERTY);
		if (dataFile == null) {
			System.err.println("Usage: FileTransferHost [sslPort nonSslPort [dataFile]] (or -D"
					+ PersistenceHandler.DATA_FILE_PROPERTY + "=dataFile)");
			System.exit(2);
		}
		System.setProperty(Util.NON_SSL_PORT_PROPERTY, String.valueOf(nonSslPort));
		LOGGER.log(Level.INFO, PersistenceHandler.load(dataFile) + " meeting(s) loaded from " + dataFile);

		final FileTransfer fileTransfer = new FileTransfer(sslPort, nonSslPort);
		fileTransfer.start();
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				try {
					fileTransfer.stop();
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Problem stopping the relay", e);
				}
			}
		}, "FileTransferHost-stop"));
	}
}
