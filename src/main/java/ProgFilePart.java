import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.swing.JProgressBar;

import org.apache.commons.httpclient.methods.multipart.FilePart;

/**
* @overview ProgFilePart provides the necessary methods to monitor and increase a JProgressBar
*/
public class ProgFilePart extends FilePart  {
	private JProgressBar bar;

	/**
	 * Static, so one cancel(true) halts every part being sent; the constructor clears it, so each
	 * new part starts uncanceled.
	 */
	private static volatile boolean canceled;

	private int uploaded;

	/**
	* @effects Instantiates an instance of the ProgFilePart object
        */
	public ProgFilePart(JProgressBar prog, String postName, File file, int uploadedSoFar) throws Exception {
		super(postName, file);
		this.bar = prog;
		ProgFilePart.canceled = false;
		// Bytes already sent by earlier chunks of the same file, so the bar keeps rising across
		// chunks instead of restarting at zero.
		uploaded = uploadedSoFar;
	}

	protected void sendData(OutputStream out) throws IOException {
		if (lengthOfData() == 0) {
			// this file contains no data, so there is nothing to send.
			return;
		}
	
		// With 204800 bytes sent earlier, a first read of 4096 sets the bar to 208896.
		int total = uploaded;
		byte[] tmp = new byte[4096];
                int len;
    		InputStream instream = super.getSource().createInputStream();
    		try {
			while ((len = instream.read(tmp)) >= 0) {
                        	// Checked before each write, so a cancel stops the body within one
                        	// 4096-byte buffer.
                        	if (canceled)
                                	throw new InterruptedIOException("Upload canceled.");
			    	out.write(tmp, 0, len);
				total += len;	
				setProgress(total);
			}
	    	} finally {
	    	    instream.close();
		}
    }

	/**
	* @effects Sets the value of the JProgressBar with respect to int value <br>
		   So the JProgressBar can keep track of the total number of bytes 
		   uploaded in the upload process
	*/
	private synchronized void setProgress(int value) {
		bar.setValue(value);
	}

	/**
	* @effects Sets the value of the canceled variable to determine whether or not to <br>
	<br>
		   halt the upload process upon user request.
	*/
	public static void cancel(boolean val) {
		canceled = val;
	}

}
