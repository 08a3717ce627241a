/*
 * Sends local files by mail: each session lists files matching a wildcard under a local directory
 * (optionally a dated subdirectory), then mails each file as an attachment to every recipient over
 * one SMTP connection and backs the file up afterwards. processSession drives the flow: listFile
 * fills mvtFileList and mmapDirectoryList, processFileList opens the transport, calls putFile per
 * file and closes the transport in a finally block. When a session finds no files,
 * changeProcessDate advances to the next existing dated directory, unless miThreadCommand equals
 * 2. validateParameter must run after fillParameter, because it builds mvtRecipient from
 * mstrRecipient, and putFile relies on that vector.
 */
package com.vellanix.thread;

import com.vellanix.util.AppException;
import com.vellanix.util.DateUtil;
import com.vellanix.util.FileUtil;
import com.vellanix.util.Global;
import com.vellanix.util.StringUtil;
import com.vellanix.util.WildcardFileFilter;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSender extends ManageableThread{
	/**
	 * Created fresh in beforeProcessFileList for each file batch and shared by every putFile call
	 * in that batch; the transport is closed in afterProcessFileList.
	 */
	protected Session mailsession;
	protected Transport transport;
	
	protected String	mstrHost;
	protected int		miPort;
	protected String	mstrUser;
	protected String	mstrPassword;
	protected String	mstrProtocol = "smtp";
	protected String	mstrSender;
	protected String	mstrRecipient;
	protected String 	mstrSubjectFormat;
	protected String 	mstrContentFormat;
	
	protected String 	mstrLocalDir;
	protected String	mstrLocalStyle;
	protected String 	mstrBackupDir;
	protected String	mstrBackupStyle;
	protected String	mstrBackupFileFormat;
	
	protected String mstrWildcard;
	protected boolean mbRecursive;
	protected String mstrDateFormat;
	protected String mstrProcessDate;
	protected boolean mbNewDirectory;
	
	protected String mstrScanDir;// directory currently being scanned
	/**
	 * Built by validateParameter from mstrRecipient split on commas with empty entries dropped;
	 * putFile adds each entry as a TO address.
	 */
	protected Vector mvtRecipient;
	/**
	 * Lists this thread's own parameters first, then appends the inherited ones and drops the
	 * inherited "ConnectDB" entry, matching fillParameter forcing mbAutoConnectDB off.
	 */
	public Vector getParameterDefinition(){
		Vector vtReturn = new Vector();
		//host
		vtReturn.addElement( ParameterUtil.createParameterDefinition("Host", "",ParameterType.PARAM_TEXTBOX_FILTER , ParameterType.FILTER_REGULAR,"IP address of smtp server") );
		//port
		vtReturn.addElement( ParameterUtil.createParameterDefinition("Port", "",ParameterType.PARAM_TEXTBOX_MASK , "99990"
				,"SMTP server port, ussually is 25") );
		
		vtReturn.addElement( ParameterUtil.createParameterDefinition("User", "",ParameterType.PARAM_TEXTBOX_MAX, "256","User to login to smtp server") );
		
		vtReturn.addElement( ParameterUtil.createParameterDefinition("Password", "",ParameterType.PARAM_PASSWORD, "100","User password") );
		
		vtReturn.addElement( ParameterUtil.createParameterDefinition("Sender", "",ParameterType.PARAM_TEXTBOX_MAX, "400","Email address used as source address") );
		
		vtReturn.addElement( ParameterUtil.createParameterDefinition("Recipient", "",ParameterType.PARAM_TEXTBOX_MAX, "4000"
				,"List of email address to send mail to. Use comma (',') symbol to separate") );
		
		vtReturn.addElement( ParameterUtil.createParameterDefinition("SubjectFormat", "",ParameterType.PARAM_TEXTBOX_MAX, "400"
				,"Mail subject format, can use $ApplicationName, $IPAddress, $ThreadID, $ThreadName, as parameter") );
		
		vtReturn.addElement( ParameterUtil.createParameterDefinition("ContentFormat", "",ParameterType.PARAM_TEXTAREA_MAX
				, "400","Mail subject format, can use $ApplicationName, $IPAddress, $ThreadID, $ThreadName, as parameter") );
		
		vtReturn.addElement( ParameterUtil.createParameterDefinition("LocalDir", "",ParameterType.PARAM_TEXTBOX_MAX,"256","") );
		
		// Any choice other than "Directly" (or a blank value) makes listFile scan LocalDir
		// followed by ProcessDate and "/", and lets changeProcessDate step by day, month or year.
		Vector vtValue = new Vector();
		vtValue.addElement("Directly");
		vtValue.addElement("Daily");
		vtValue.addElement("Monthly");
		vtValue.addElement("Yearly");
		vtReturn.addElement( ParameterUtil.createParameterDefinition("LocalStyle", "",ParameterType.PARAM_COMBOBOX,vtValue,"") );
		
		vtReturn.addElement( ParameterUtil.createParameterDefinition("BackupDir", "",ParameterType.PARAM_TEXTBOX_MAX,"256","") );
		
		vtValue = new Vector();
		vtValue.addElement("Directly");
		vtValue.addElement("Daily");
		vtValue.addElement("Monthly");
		vtValue.addElement("Yearly");
		// "Delete file" is offered only for backup; it is passed to FileUtil.backup as the style
		// string.
		vtValue.addElement("Delete file");
		vtReturn.addElement( ParameterUtil.createParameterDefinition("BackupStyle", "",ParameterType.PARAM_COMBOBOX,vtValue,"") );
		
		vtReturn.addElement( ParameterUtil.createParameterDefinition("BackupFileFormat", "",ParameterType.PARAM_TEXTBOX_MAX
						,"256","Format backup file name.\r\n Can use $FileName,$BaseFileName,$FileExtension as parameter") );
		
		vtReturn.addElement( ParameterUtil.createParameterDefinition("Wildcard", "",ParameterType.PARAM_TEXTBOX_MAX,"256","") );
		
		vtReturn.addElement( ParameterUtil.createParameterDefinition("DateFormat", "",ParameterType.PARAM_TEXTBOX_MAX,"256","") );
		
		vtReturn.addElement( ParameterUtil.createParameterDefinition("ProcessDate", "",ParameterType.PARAM_TEXTBOX_MAX,"256","") );
		
		vtValue = new Vector();
		vtValue.addElement("Y");
		vtValue.addElement("N");
		vtReturn.addElement( ParameterUtil.createParameterDefinition("Recursive", "",ParameterType.PARAM_COMBOBOX,vtValue,"") );
		
		vtReturn.addAll( super.getParameterDefinition() );
		ManageableThread.removeParameterDefinition( vtReturn, "ConnectDB");
		return vtReturn;
	}
	
	/**
	 * Host, Sender, Recipient, SubjectFormat, ContentFormat and Wildcard go through loadMandatory;
	 * the optional text values fall back to "" through nvl.
	 */
	public void fillParameter() throws AppException{		
		mstrHost = loadMandatory("Host");
		miPort = loadUnsignedInteger("Port");
		mstrUser = StringUtil.nvl( getParameter("User"),"");
		mstrPassword = StringUtil.nvl( getParameter("Password"),"");
		
		mstrSender = loadMandatory("Sender");
		mstrRecipient = loadMandatory("Recipient");
		//ensure only one character use to separate
		mstrRecipient = StringUtil.replaceAll(mstrRecipient,"'","");
		mstrRecipient = StringUtil.replaceAll(mstrRecipient,";",",");
		
		mstrSubjectFormat = loadMandatory("SubjectFormat");
		mstrContentFormat = loadMandatory("ContentFormat");
		
		// Used as a plain string prefix: listFile and changeProcessDate append ProcessDate
		// directly to it.
		mstrLocalDir = loadDirectory("LocalDir",true,true);
		mstrLocalStyle = StringUtil.nvl( getParameter("LocalStyle"),"");
		
		mstrBackupDir = loadDirectory("BackupDir",false,false);
		mstrBackupStyle = StringUtil.nvl( getParameter("BackupStyle"),"");
		mstrBackupFileFormat = StringUtil.nvl( getParameter("BackupFileFormat"),"");
		
		mstrWildcard = loadMandatory("Wildcard");
		mstrDateFormat = StringUtil.nvl( getParameter("DateFormat"),"");
		mstrProcessDate = StringUtil.nvl( getParameter("ProcessDate"),"");
		
		mbRecursive = loadYesNo("Recursive").equals("Y");
		
		// Defaults to true unless stored as "N"; changeProcessDate sets it to "Y" and
		// processFileList clears it after the first file is sent.
		mbNewDirectory = !loadYesNo("NewDirectory").equals("N");
		
		super.fillParameter();
		// Set after super.fillParameter so the inherited loading cannot turn the database
		// connection back on.
		mbAutoConnectDB = false;
	}
	
	public void validateParameter() throws Exception{
		super.validateParameter();
		
		mvtRecipient = StringUtil.toStringVector( mstrRecipient,",");
		for ( int iIndex=0; iIndex<mvtRecipient.size(); iIndex++){
			String strRecipient = (String)mvtRecipient.elementAt(iIndex);
			if (strRecipient == null || strRecipient.equals("")){
				// Removing shifts the next element into iIndex, so the index steps back to recheck
				// that slot; ["a","","b"] removes "" at 1 and then reads "b" at 1.
				mvtRecipient.remove( iIndex-- );				
			}			
		}
		if (mvtRecipient.size() <= 0){
			throw new AppException("No recipient found","MailSender.validateParameter","Recipient");
		}				
	}
	
	/**
	 * True only while listFile runs, and reset in its finally block even on error.
	 */
	protected boolean mbListing = false;
	protected int	miListItemCount;
	protected Vector mvtFileList;
	/**
	 * Maps a listed File to its relative subdirectory path such as "a/b/"; files found at the top
	 * level get no entry.
	 */
	protected Map mmapDirectoryList;
	/**
	 * process a session
	 */
	public void processSession() throws Exception{		
		listFile();
		miListItemCount = mvtFileList.size();
		if ( miListItemCount > 0){
			processFileList();
		}
		if ( miListItemCount == 0 && miThreadCommand != 2){
			changeProcessDate();
		}
	}
	/**
	 * create an object to be contained in list
	 */	
	public File createListItem ( File fl ){
		return fl;
	}
	/**
	 * call before listing file
	 */
	protected void beforeListFile() throws Exception{		
	}
	
	/**
	 * scan file
	 */
	protected void listFile() throws Exception{
		mbListing = true;
		try{
			beforeListFile();
			if ( mstrLocalStyle == null || mstrLocalStyle.length() <= 0 || mstrLocalStyle.equals("Directly") ){
				mstrScanDir = mstrLocalDir;
			}
			else{
				mstrScanDir = mstrLocalDir + mstrProcessDate + "/";	
			}
			mmapDirectoryList = new LinkedHashMap();
			mvtFileList = new Vector();
			// Recursion starts at the empty relative path; listFile(String) extends it per
			// subdirectory.
			listFile("");
			afterListFile();
		}
		finally{
			mbListing = false;
		}
	}
	protected void listFile( String strAdditionPath ) throws Exception{		
		File flLocalDir = new File( mstrScanDir+strAdditionPath );
		// listFiles returns null when the directory is missing or unreadable, so the null check
		// skips such a directory rather than failing.
		File [] flFileList = flLocalDir.listFiles( new WildcardFileFilter( mstrWildcard, mbRecursive) );
		if (flFileList != null){
			for ( int iFileIndex = 0; iFileIndex < flFileList.length; iFileIndex++){
				if ( flFileList[iFileIndex].isDirectory() ){
					if (mbRecursive){
						// Relative paths accumulate with "/", for example "a/" and then "a/b/".
						String strAdditionChildPath = strAdditionPath + flFileList[iFileIndex].getName() + "/";
						listFile( strAdditionChildPath );
					}
				}
				else{
					File fl = createListItem( flFileList[iFileIndex] );
					if (fl != null){
						mvtFileList.addElement( fl );
						if (strAdditionPath.length() > 0){
							mmapDirectoryList.put(fl,strAdditionPath);
						}
					}
				}
			}
		}
	}
	
	/**
	 * call after list file, order file
	 */
	protected void afterListFile() throws Exception{
		// Orders by file name only, not by path; Collections.sort is stable, so equal names in
		// different subdirectories keep their scan order.
		Collections.sort( mvtFileList, new Comparator() {
			public int compare( Object obj1, Object obj2 ){
				return ((File)obj1).getName().compareTo( ((File)obj2).getName() );
			}
		});
	}
	
	/**
	 * connect to mail server before processing file list
	 */	
	protected void beforeProcessFileList() throws Exception{
		//login to smtp server
		SimpleAuthenticator authenticator = new SimpleAuthenticator(mstrUser, mstrPassword);
		// Credentials reach the server twice: through the authenticator on the session and in the
		// URLName passed to getTransport.
		mailsession = Session.getInstance(System.getProperties(), authenticator);		
		transport = mailsession.getTransport(new URLName(mstrProtocol, mstrHost,miPort, null , mstrUser, mstrPassword));
		// A connect failure throws out of processFileList before any file is sent, but its finally
		// block still runs afterProcessFileList.
		transport.connect();
	}
	
	protected void processFileList() throws Exception{
		try{
			beforeProcessFileList();
			for (int iIndex=0; iIndex<miListItemCount; iIndex++){
				// Checked before each file, so a pending command ends the batch between files and
				// never interrupts a message in progress.
				if (miThreadCommand == 2){
					break;
				}
				File fl = (File)mvtFileList.elementAt(iIndex);
				putFile(fl);
				//clear new directory flag
				if (mbNewDirectory){
		            	mbNewDirectory = false;
		            	this.setParameter("NewDirectory", "N" );
		            	this.storeConfig();
	            }				
			}
		}
		finally{
			afterProcessFileList();
		}
	}
	
	/**
	 * close mail server connection after processing file list
	 */
	protected void afterProcessFileList() throws Exception{
		try{
			// transport can be null or unconnected if beforeProcessFileList failed part way.
			if (transport != null && transport.isConnected() ){
				transport.close();
			}
		}
		catch( MessagingException ex){
			// Close errors are printed and not rethrown, so they cannot hide an exception already
			// leaving processFileList.
			ex.printStackTrace();
		}
	}
	
	protected void beforePutFile( File fl ) throws Exception{
		logMonitor("Start putting file " + fl.getName() + " to mail server");
	}	
	protected void afterPutFile( File fl ) throws Exception{
		logMonitor("Putting file " + fl.getName() + " completed");
	}	
	protected void errPutFile( File fl, String strErrorDescription ){
		logMonitor("Error occured while putting file " + fl.getName() + ":\r\n" + strErrorDescription);
	}	
	
	/**
	 * Builds a multipart/mixed message with the formatted HTML body first and the file second,
	 * sends it to all recipients, then backs up the file. Any exception is logged through
	 * errPutFile and rethrown, which ends the batch; backup happens only after a successful send,
	 * so a failed file stays in place.
	 */
	protected void putFile( File fl ) throws Exception{
		try{
			beforePutFile(fl);
			
			MimeBodyPart bpContent = new MimeBodyPart();
			bpContent.setContent( formatContent(), "text/html");
			
			MimeBodyPart bpAttachment = new MimeBodyPart();
			
			DataSource source = new FileDataSource(fl);
			bpAttachment.setDataHandler(new DataHandler(source));
			bpAttachment.setFileName(fl.getName());
			
			MimeMessage message = new MimeMessage(mailsession);
			message.setSubject( formatSubject() );
			
			Multipart mp = new MimeMultipart("mixed");
			mp.addBodyPart(bpContent);
			mp.addBodyPart(bpAttachment);
			
			message.setContent(mp);
	
			Address fromAdd = new InternetAddress(mstrSender); 
			message.setFrom(fromAdd);
			
			for (int iIndex=0; iIndex<mvtRecipient.size(); iIndex++){
				String strRecipient = (String)mvtRecipient.elementAt(iIndex);
				message.addRecipient(Message.RecipientType.TO, new InternetAddress( strRecipient) );
			}
	
			// getAllRecipients returns the TO addresses added in the loop above.
			transport.sendMessage( message, message.getAllRecipients() );
			
			//backup file
			String strAdditionPath = StringUtil.nvl( mmapDirectoryList.get(fl),"");
			FileUtil.backup( fl.getAbsoluteFile().getParent() +"/", mstrBackupDir, fl.getName()
						, FileUtil.formatFileName( fl.getName(), mstrBackupFileFormat), mstrBackupStyle, strAdditionPath);
			
			afterPutFile(fl);
		}
		catch(Exception e){
			errPutFile(fl , e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Parses ProcessDate with DateFormat and steps one period at a time: if the next two periods
	 * have no directory but the third does, the loop runs three times and stores the third.
	 */
	public void changeProcessDate() throws Exception{
		//move on to the next existing dated directory
		if ( mstrLocalStyle != null && mstrLocalStyle.length() > 0 && !mstrLocalStyle.equals("Directly")){
			Date dt = DateUtil.toDate(mstrProcessDate, mstrDateFormat);
			while(true){
				if (mstrLocalStyle.equals("Daily")){
					dt = DateUtil.addDay( dt,1);
				}
				else if (mstrLocalStyle.equals("Monthly")){
					dt = DateUtil.addMonth( dt, 1 );
				}
				else if (mstrLocalStyle.equals("Yearly")){
					dt = DateUtil.addYear( dt, 1 );
				}
				String strNextProcessDate = StringUtil.format(dt , mstrDateFormat);
				File fl  = new File( mstrLocalDir + strNextProcessDate );
				// Stores both NewDirectory and ProcessDate before storeConfig, so a restart
				// resumes scanning in the new directory.
				if (fl.exists() && fl.isDirectory() ){
		            	mbNewDirectory = true;
		            	this.setParameter("NewDirectory", "Y" );
		            	
		            	mstrProcessDate = strNextProcessDate;
		            	this.setParameter("ProcessDate", mstrProcessDate);
		            	this.storeConfig();
		            	break;
	            }
				//stop once the current time is reached
				if (dt.getTime() >= System.currentTimeMillis() ){
					break;
				}				
			}
		}
	}
	
	/**
	 * Placeholders are matched case-insensitively; the local IP address is resolved on every call.
	 */
	public String formatSubject() throws Exception{
		String strReturn = mstrSubjectFormat;
        strReturn = StringUtil.replaceAllIgnoreCase(strReturn, "$ApplicationName", Global.APP_NAME);
        strReturn = StringUtil.replaceAllIgnoreCase(strReturn, "$IPAddress", InetAddress.getLocalHost().getHostAddress());
        strReturn = StringUtil.replaceAllIgnoreCase(strReturn, "$ThreadID", getThreadID());
        strReturn = StringUtil.replaceAllIgnoreCase(strReturn, "$ThreadName", getThreadName());
        return strReturn;
	}
	
	/**
	 * Uses the same four placeholders as formatSubject; putFile sends the result as text/html.
	 */
	public String formatContent() throws Exception{
		String strReturn = mstrContentFormat;
        strReturn = StringUtil.replaceAllIgnoreCase(strReturn, "$ApplicationName", Global.APP_NAME);
        strReturn = StringUtil.replaceAllIgnoreCase(strReturn, "$IPAddress", InetAddress.getLocalHost().getHostAddress());
        strReturn = StringUtil.replaceAllIgnoreCase(strReturn, "$ThreadID", getThreadID());
        strReturn = StringUtil.replaceAllIgnoreCase(strReturn, "$ThreadName", getThreadName());
        return strReturn;
	}
}
