import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

/**
* @overview UploadThread provides the necessary methods to upload files to a server across a HTTP connection
*/
public class UploadThread extends Thread {
        private JLabel status;

	/**
	 * Chunk size in bytes: a file longer than this is split, and a file of exactly this length
	 * goes in one post.
	 */
	private int uploadMax;
	
	private JProgressBar progBar;
	
	private JButton btnUpload;

        private File[] fileUploadList;

	private File currentFile;

	private JTextArea textArea;

	private JButton btnBrowse;

	private String hostServer;

	private String serverScript;

	private String path;

	/**
	 * Set when a post of the current file fails, so that the file is not counted as uploaded.
	 */
	private boolean failed;

	/**
	 * Set by interrupt(), as the upload's cancel. The thread's own interrupt status can't hold it:
	 * textArea.append on this thread clears that status.
	 */
	private volatile boolean canceled;

	/**
	* @requires <br>
		hostServer = the site where you're uploading to <br>
		pathToScript = script specified from base hostServer url to where you're uploading too <br>
		fileUpList = array containing list of files to be uploaded <br>
		postPath = location on the server where the file is to be uploaded <br>
		uploadMax = the maximum size allowed for a single block of information to be uploaded 
		across the network.
	* @effects Instantiates an instance of the UploadTread class
	*/
	public UploadThread(JTextArea area, String host, String pathToScript, 
			    JProgressBar bar, JButton btnBrowse, JButton btnUpload, JLabel stat, 
			    int uploadMax, File [] fileUpList, String postPath)
			    throws IOException, UnknownHostException {
		super();
		this.textArea = area;
		this.hostServer = host;
		this.serverScript = pathToScript;
		this.progBar = bar;
		this.btnBrowse = btnBrowse;
		this.btnUpload = btnUpload;
		this.status = stat;
		this.uploadMax = uploadMax;
		this.fileUploadList = fileUpList;
		// A null path becomes empty, so the "cf" part always carries a string.
		if(postPath == null){
			this.path = "";
		}else{
			this.path = postPath;
		}
	}

	/**
	* @effects Marks the upload canceled, then interrupts the thread.
	*/
	public void interrupt() {
		canceled = true;
		super.interrupt();
	}

	public void run() {
		try {
			btnUpload.setText("CANCEL");
			btnBrowse.setEnabled(false);
			// Runs before any file is sent; on a 302 it replaces serverScript, so every upload
			// posts to the final location.
			checkRedirects(hostServer, serverScript);
			upload();
			progBar.setVisible(false);
			btnUpload.setText("UPLOAD");
			btnUpload.setEnabled(false);
			btnBrowse.setEnabled(true);
		} catch (FileNotFoundException fnfe) {
			System.out.println("File not found exception.");
		} catch (IOException ioe) {
			System.out.println("IO Exception.");
		}
	}

	/**
	* @effects Verifies the right url is being used <br>
		   If the connection would be redirected, it follows the redirect to where the file <br>
		   should be uploaded to.
	*/
	private void checkRedirects(String host, String target) {
		textArea.append(new StringBuffer("Connecting out to: ").append(host).append(target).append("\n").toString());
		HttpClient client = new HttpClient();
			
		PostMethod method = new PostMethod(host + target);
		// With expect-continue the client sends headers and waits for a 100 Continue before the
		// body, so the server can answer or redirect before the data goes out.
		method.getParams().setBooleanParameter("http.protocol.expect-continue", true);
			
		try {
                	// This probe carries only the "ca" field and no file data.
                	Part[] ps = {new StringPart("ca", "upload")};

			method.setRequestEntity(new MultipartRequestEntity(ps, method.getParams()));
			int statusCode = client.executeMethod(method);
			if(statusCode != HttpStatus.SC_OK) {
        			if(statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
					Header h = method.getResponseHeader("location");
					// The header is taken before the release; each further 302 is followed by
					// recursion with no depth limit.
					method.releaseConnection();
					serverScript = h.getValue();
					hostServer = host = hostFor(host, serverScript);
					checkRedirects(host, h.getValue());
					return;
				} else {
          				textArea.append(new StringBuffer("Method failed: ").append(method.getStatusLine()).append("\n").toString());
				}
			} else {
				textArea.append(new StringBuffer("Status: ").append(statusCode).toString());
			}
		} catch(HttpException e) {
      			textArea.append(new StringBuffer("Fatal protocol violation: ").append(e.getMessage()).append("\n").toString());
        		e.printStackTrace();
      			return;
    		} catch (IOException e) {
      			textArea.append(new StringBuffer("Fatal transport error: ").append(e.getMessage()).append("\n").toString());
      			e.printStackTrace();
      			return;
    		} catch (Exception e) {
			textArea.append(new StringBuffer("Excetpion: ").append(e.getMessage()).append("\n").toString());
			return;
		} finally {
      			method.releaseConnection();
		}
	}

	/**
	* @effects Returns the host to put before a redirect's location: none when the location is a <br>
	   full address, which replaces the host as well.
	*/
	private static String hostFor(String host, String location) {
		return location.indexOf("://") != -1 ? "" : host;
	}
	
	/**
	* @effects Uploads the array of files <br>
		   throws FileNotFoundException, IOException
	*/
	private void upload() throws FileNotFoundException, IOException {
		uploadFile();
	}
	
	/**
	* @effects determines whether or not a file is larger or smaller than the <br>
	   specified maxPost size. Upload as one chunck of informatiuon it is it's size is at or <br>
	   below the max upload size of a single chunck. Otherwise, breaks larger files into smaller <br>
	   pieces and uploads each piece separately to the specified path: hostServer + pathToScript.
	* @requires <br>
		hostServer = the base host upload destination. Must be specified when Applet is started. <br>
		pathToScript = the location of the specified upload destination script, relative to <br>
		the root directory of hostServer. Must be specifid when applet ins started.
	*/
	private synchronized void uploadFile() throws FileNotFoundException, IOException {
		// Each file is sent whole or in chunks according to its own length against uploadMax; the
		// bar's maximum is that file's length. A cancel stops the loop before the next file.
		int uploaded = 0;
		for(int x=0; x < fileUploadList.length && !canceled; x++){
			currentFile = fileUploadList[x];
			failed = false;
			if(currentFile.length() > uploadMax){
				progBar.setValue(0);
				status.setVisible(true);
				status.setText(new StringBuffer("UPLOADING: ").append(currentFile.getName()).toString());
				progBar.setMaximum((int) currentFile.length());
				putFileChunk(hostServer, serverScript, currentFile);
			}else{
				progBar.setValue(0);
				status.setVisible(true);
				status.setText(new StringBuffer("UPLOADING: ").append(currentFile.getName()).toString());
				progBar.setMaximum((int) currentFile.length());
				putFile(hostServer, serverScript, currentFile);
			}
			if(!failed){
				uploaded++;
			}
		}
		// After a cancel the success message is skipped; it counts only the files whose posts all
		// succeeded.
		if(!canceled){
			status.setText(new StringBuffer(String.valueOf(uploaded)).append(" file(s) successfully uploaded!").toString());
		}
	}

	/**
	* @effects sends a file to the specified host through POST method. If the server answers <br>
	   with a redirect, e.g., the base url for uploading files may say host.example/upload.php however <br>
	   the actual file may be moved to host.example/myfile/upload/upload.php by some "redirection" script, <br>
	   the file is sent again to the redirected location. Sends the file with ProgFilePart to <br>
	   host + target location. Update the applet with client information on what's going on.
	*/
	public void putFile(String host, String target, File cFile)
	{
		textArea.append(new StringBuffer("Connecting out to: ").append(host).append(target).append("\n").toString());
		HttpClient client = new HttpClient();
			
		PostMethod method = new PostMethod(host + target);
		method.getParams().setBooleanParameter("http.protocol.expect-continue", true);
			
		try {

                	// Progress starts at 0 because the whole file goes in this one post.
                	Part[] ps = {new ProgFilePart(progBar, "cu[]", cFile, 0),new StringPart("ca", "upload"), new StringPart("cf", path)};
        			
			method.setRequestEntity(new MultipartRequestEntity(ps, method.getParams()));
			int statusCode = client.executeMethod(method);
			if(statusCode != HttpStatus.SC_OK) {
        			if(statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
					Header h = method.getResponseHeader("location");
					method.releaseConnection();
					// The redirected target is used only for this file; the next file posts to
					// serverScript again.
					putFile(hostFor(host, h.getValue()), h.getValue(), cFile);
					return;
				} else {
					failed = true;
          				textArea.append(new StringBuffer("Method failed: ").append(method.getStatusLine()).append("\n").toString());
				}
			} else {
			 	textArea.append(new StringBuffer("Status: ").append(statusCode).append("\n").toString());	
			}
		} catch(HttpException e) {
			failed = true;
      			textArea.append(new StringBuffer("Fatal protocol violation: ").append(e.getMessage()).append("\n").toString());
        		e.printStackTrace();
      			return;
    		} catch (IOException e) {
			failed = true;
      			textArea.append(new StringBuffer("Fatal transport error: ").append(e.getMessage()).append("\n").toString());
      			e.printStackTrace();
      			return;
    		} catch (Exception e) {
			failed = true;
			textArea.append(new StringBuffer("Exception: ").append(e.getMessage()).append("\n").toString());
			return;
		} finally {
      			method.releaseConnection();
		}
	}

	/**
	* @effects splits the file into chunks of at most uploadMax bytes. Each chunk is written <br>
	   to a temporary file, which is sent through POST method and deleted afterwards. <br>
	   When all chunks are sent, done() tells the server how many chunks were uploaded.
	*/
	public void putFileChunk(String host, String target, File cFile) 
		 throws FileNotFoundException, IOException
	{
		FileInputStream fileStream = new FileInputStream(cFile);
	
		// Each read is at most 200 KiB, so a chunk larger than that is built from several reads.
		int maxBufferSize = 1024 * 200;
		// For a file stream this serves as the count of bytes left to read.
		int bytesAvailable = fileStream.available();

		// Starts at -1 so the first chunk is 0; after the loop it is the last chunk's index, e.g.
		// 2 for three chunks, which done() sends.
		int count = -1;
		int bufferSize = Math.min(bytesAvailable, maxBufferSize);
		byte[] buffer = new byte[bufferSize];

		int upChunck = 0;
		int total = 0;
		int uploadedSoFar = 0;	
		while (bytesAvailable > 0)
		{
			count++;
			// The chunk is written to ".[n]_name" in the working directory and posted under that
			// name.
			String tempFileName = new StringBuffer(".[").append(count).append("]_").append(cFile.getName()).toString(); 
			File tempFile = new File(tempFileName);
			DataOutputStream fileOutStream = new DataOutputStream(new FileOutputStream(tempFile));
			upChunck = 0;
			while (upChunck < uploadMax)
			{
				// A cancel stops before the next read, and done() is then not sent.
				if (canceled) {
					fileOutStream.close();
					fileStream.close();
					return;
				}	
				bytesAvailable = fileStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				// Caps the read so the chunk never exceeds uploadMax. With uploadMax 500000,
				// 409600 already in the chunk and 300000 available, the read becomes 90400 rather
				// than 204800.
				if((bufferSize + upChunck) > uploadMax){
					bufferSize = uploadMax - upChunck;
				}
				fileStream.read(buffer, 0, bufferSize);
				total += bufferSize;
				upChunck += bufferSize;
				fileOutStream.write(buffer, 0, bufferSize);
				fileOutStream.flush();
				// No bytes left: this chunk holds the end of the file and closes the outer loop
				// too.
				if(bytesAvailable == 0){
					break;
				}
			}
			fileOutStream.close();
			textArea.append(new StringBuffer("Connecting out to: ").append(host).append(target).append("\n").toString());
			HttpClient client = new HttpClient();
				
			PostMethod method = new PostMethod(host + target);
			method.getParams().setBooleanParameter("http.protocol.expect-continue", true);
				
			try {
	                	// uploadedSoFar offsets the bar by the bytes of earlier chunks.
	                	Part[] ps = {new ProgFilePart(progBar, "cu[]", tempFile, uploadedSoFar), new StringPart("ca", "upload"), new StringPart("cf", path)};
	        			
				method.setRequestEntity(new MultipartRequestEntity(ps, method.getParams()));
				int statusCode = client.executeMethod(method);
				if(statusCode != HttpStatus.SC_OK) {
	        			if(statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
						Header h = method.getResponseHeader("location");
						method.releaseConnection();
						putFile(hostFor(host, h.getValue()), h.getValue(), tempFile);
						continue;
					} else {
						failed = true;
	          				textArea.append(new StringBuffer("Method failed: ").append(method.getStatusLine()).append("\n").toString());
					}
				} else {
					textArea.append(new StringBuffer("Status: ").append(statusCode).toString());
				}
			} catch(HttpException e) {
				failed = true;
      				textArea.append(new StringBuffer("Fatal protocol violation: ").append(e.getMessage()).append("\n").toString());
        			e.printStackTrace();
			} catch (IOException e) {
				failed = true;
      				textArea.append(new StringBuffer("Fatal transport error: ").append(e.getMessage()).append("\n").toString());
      				e.printStackTrace();
    			} catch (Exception e) {
				failed = true;
				textArea.append(new StringBuffer("Excetpion: ").append(e.getMessage()).append("\n").toString());
			} finally {
      				method.releaseConnection();
				tempFile.delete();
				uploadedSoFar += upChunck;
			}
		}
		fileStream.close();
		if(!canceled){
			done(count, cFile, host, target);
		}
	}

	/**
	* @effects tells the server through POST method that all chunks of the file were sent, <br>
	   along with the file name and the index of the last chunk.
	*/
	private void done(int count, File file, String host, String target) throws FileNotFoundException, IOException
	{
		HttpClient client = new HttpClient();
		
		PostMethod method = new PostMethod(host + target);
		method.getParams().setBooleanParameter("http.protocol.expect-continue", true);		
		try {
                	// Carries no file data: the "cm" field marks completion, "cu" names the file
                	// and "count" gives the last chunk index.
                	Part[] ps = {new StringPart("cm", "done"),new StringPart("ca","upload"), new StringPart("cu",file.getName()), new StringPart("count", Integer.toString(count)), new StringPart("cf", path)};
			method.setRequestEntity(new MultipartRequestEntity(ps, method.getParams()));
			int statusCode = client.executeMethod(method);
			if(statusCode != HttpStatus.SC_OK) {
        			if(statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
					Header h = method.getResponseHeader("location");
					method.releaseConnection();
					// Follows the redirect with the same count and file name.
					done(count, file, hostFor(host, h.getValue()), h.getValue());
					return;
				} else {
					failed = true;
          				textArea.append(new StringBuffer("Method failed: ").append(method.getStatusLine()).append("\n").toString());
				}
			} else {
				textArea.append(new StringBuffer("Status: ").append(statusCode).toString());
			}
		} catch(HttpException e) {
			failed = true;
      			textArea.append(new StringBuffer("Fatal protocol violation: ").append(e.getMessage()).append("\n").toString());
        		e.printStackTrace();
      			return;
    		} catch (IOException e) {
			failed = true;
      			textArea.append(new StringBuffer("Fatal transport error: ").append(e.getMessage()).append("\n").toString());
      			e.printStackTrace();
      			return;
    		} finally {
      			method.releaseConnection();
		}
	}
}
