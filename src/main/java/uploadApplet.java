/*
 * Builds an applet with a file-name area, Browse and UPLOAD buttons, a progress bar and a status
 * label, all placed at fixed positions. Browse lets the user pick several files and lists their
 * names. UPLOAD starts an UploadThread built from the applet parameters host, pathToScript,
 * uploadMax and path. While that thread runs it relabels the same button CANCEL, so the next click
 * cancels. The fields fileArray and th carry state from one click to the next.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class uploadApplet extends JApplet{
	/**
         *	UploadApplet provides necessary methods to upload contents of a local drive to a server<br>
		using http.<br>
		Files larger than the applet param. option (uploadMax) are split into chunks<br>
		of at most uploadMax bytes.
        */
	
	static final long serialVersionUID = 939828392;

	private JButton btnBrowse;

	private JButton btnUpload;

	private JTextArea area;

	private JLabel status;

	private JProgressBar bar;

	private JFrame frame;

	/**
	 * Starts empty rather than null; the upload button stays disabled until a selection replaces
	 * it.
	 */
	private File [] fileArray = new File[0];

	private UploadThread th;

	private JLabel helpText;
	
	/**
	* @effects Initializes all GUI components and sets their respective clicking events
	<br>
	   Also creates inline class ButtonHandler to handle swing events
	*/
	public void init(){
		super.resize(550,100);
		btnBrowse = new JButton("Browse");
		btnBrowse.setBounds(300,7,85,22);
		
		btnUpload = new JButton("UPLOAD");
		btnUpload.setBounds(400,7,85,22);
		btnUpload.setEnabled(false);

		bar = new JProgressBar();
		bar.setBounds(300,52,175,15);
		bar.setVisible(false);
		bar.setStringPainted(true);
		
		area = new JTextArea("",6,20);
		area.setBounds(5,7,285,85);
		area.setEditable(false); 
		area.setLineWrap(true);
		JScrollPane pane = new JScrollPane(area);
		pane.setBounds(5, 7, 285, 85);
		setLayout(null);

		status = new JLabel("Label");
		helpText = new JLabel("* Hold CTRL key to select multiple files");
		helpText.setBounds(300,75,250,15);
		helpText.setVisible(true);
		status.setBounds(300,75,250,15);
		status.setVisible(false);
		add(status);
		add(btnBrowse);
		add(btnUpload);
		add(bar);
		add(pane);
		add(helpText);
		class ButtonHandler implements ActionListener  // inner class
		{
			public void actionPerformed(ActionEvent event)
			{
				if(event.getSource()== btnBrowse){
					status.setText("");
					JFileChooser chooser = new JFileChooser();
					chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					chooser.setMultiSelectionEnabled(true);
					int result = chooser.showOpenDialog(frame);  
					if(result!=JFileChooser.CANCEL_OPTION){
						helpText.setVisible(false);
						btnUpload.setEnabled(true);
						fileArray = chooser.getSelectedFiles();
						for(int x=0; x<fileArray.length;x++){
							// Names are appended to the existing text, so browsing again adds to
							// the list while fileArray holds only the latest selection.
							area.setText(area.getText() + fileArray[x].getName() + "\n");
						}
						status.setText("");
					}else{
						//if user presses file chooser cancel
						btnUpload.setEnabled(false);
						area.setText("");
						helpText.setVisible(true);
					}
				}else if(event.getSource()== btnUpload){
					// The thread sets this label from the same string literal, so this identity
					// comparison matches while an upload is running.
					if(btnUpload.getText() =="CANCEL"){
						// Both signals are needed: interrupt sets the thread's own flag, which
						// stops the file and chunk loops, while ProgFilePart.cancel makes a stream
						// already being sent throw.
						th.interrupt();
						ProgFilePart.cancel(true);	
						btnUpload.setText("UPLOAD");
						btnUpload.setEnabled(false);
						btnBrowse.setEnabled(true);
						status.setText("UPLOAD Canceled.");
						area.setText("");
						bar.setVisible(false);	
					}else{
						try{
							// A missing or non-numeric uploadMax makes parseInt throw; the catch
							// below reports it, and no thread is started.
							th = new UploadThread(area, getParameter("host"), getParameter("pathToScript"), bar, btnBrowse, btnUpload, status, 
									      Integer.parseInt(getParameter("uploadMax")), fileArray, getParameter("path"));
						} catch (Exception e){
							area.append(new StringBuffer("Exception: ").append(e.getMessage()).append("\n").toString());
							return;
						}
						// The bar is reset here, and the thread sets its maximum for each file.
						bar.setValue(0);
						bar.setVisible(true);
						th.start();
					}		
				}
			}
		}

		ButtonHandler handler = new ButtonHandler();
		btnBrowse.addActionListener(handler);
		btnUpload.addActionListener(handler);
	}
}
