/*
 * Polls a mail store over IMAP or POP3, picks messages whose subject and sender match wildcards
 * and that carry an attachment matching a third wildcard, and saves that attachment into a local
 * directory. beforeSession connects and opens the remote folder read-write. processSession then
 * has listMessage build a list of MessagePartInfo items, sorted by sent date, and has
 * processMessageList download each one through getMessage. getMessage writes the attachment to the
 * temp directory, copies the message to an optional backup folder, flags it DELETED and moves the
 * file into the local directory. afterSession closes the folders with expunge, so flagged messages
 * leave the server only then.
 */
package com.vellanix.thread;

import com.vellanix.util.AppException;
import com.vellanix.util.FileUtil;
import com.vellanix.util.StringUtil;
import com.vellanix.util.WildcardFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;

public class MailReceiver extends ManageableThread {

	/**
	 * Connection state for one session, set in beforeSession and released in afterSession.
	 */
	protected Session mailsession;
    protected Store mailstore;
    protected Folder folderRemote;
    protected Folder folderBackup;
	protected String mstrHost;
	protected int miPort;

	protected String mstrUser;
	protected String mstrPassword;
	protected String mstrProtocol;
	protected String mstrRemoteDir;
	protected String mstrLocalDir;
	protected String mstrLocalStyle;
	protected String mstrLocalFileFormat;
	protected String mstrBackupDir;
	protected String mstrSubjectWildcard;
	protected String mstrSenderWildcard;
	protected String mstrAttachmentWildcard;
	protected String mstrTempDir;

    /**
     * True only while listMessage runs; the finally block resets it even when listing throws.
     */
    protected boolean mbListing = false;
    /**
     * Snapshot of the list size taken in processSession; processMessageList loops up to this
     * count.
     */
    protected int miListItemCount;
    /**
     * Rebuilt on each listMessage call; every element is a MessagePartInfo whose message field has
     * been set.
     */
    protected Vector mvtMessageList;
    
	/**
	 * The inherited definitions are appended after this receiver's own, and ConnectDB is then
	 * removed, matching fillParameter turning mbAutoConnectDB off.
	 */
	public Vector getParameterDefinition() {
		Vector vtReturn = new Vector();
		vtReturn.addElement(ParameterUtil.createParameterDefinition("Host",
				"", ParameterType.PARAM_TEXTBOX_FILTER, ParameterType.FILTER_REGULAR,
				""));
		vtReturn.addElement(ParameterUtil.createParameterDefinition("Port",
				"", ParameterType.PARAM_TEXTBOX_MASK, "99990", ""));
		vtReturn.addElement(ParameterUtil.createParameterDefinition("User",
				"", ParameterType.PARAM_TEXTBOX_MAX, "256", ""));
		vtReturn.addElement(ParameterUtil.createParameterDefinition("Password",
				"", ParameterType.PARAM_PASSWORD, "100", ""));
		Vector vtValue = new Vector();
		vtValue.addElement("imap");
		vtValue.addElement("pop3");
		vtReturn.addElement(ParameterUtil.createParameterDefinition("Protocol",
				"", ParameterType.PARAM_COMBOBOX, vtValue, ""));
		vtReturn.addElement(ParameterUtil.createParameterDefinition("RemoteDir",
				"", ParameterType.PARAM_TEXTBOX_MAX, "256", ""));
		vtReturn.addElement(ParameterUtil.createParameterDefinition("LocalDir",
				"", ParameterType.PARAM_TEXTBOX_MAX, "256", ""));
		vtValue = new Vector();
		vtValue.addElement("Directly");
		vtValue.addElement("Daily");
		vtValue.addElement("Monthly");
		vtValue.addElement("Yearly");
		vtReturn.addElement(ParameterUtil.createParameterDefinition("LocalStyle",
				"", ParameterType.PARAM_COMBOBOX, vtValue, ""));
		vtReturn.addElement(ParameterUtil.createParameterDefinition("LocalFileFormat",
				"", ParameterType.PARAM_TEXTBOX_MAX, "256", "Format local file name.\r\n Can use $FileName,$BaseFileName,$FileExtension as parameter"));
		vtReturn.addElement(ParameterUtil.createParameterDefinition("BackupDir",
				"", ParameterType.PARAM_TEXTBOX_MAX, "256", ""));
		vtReturn.addElement(ParameterUtil.createParameterDefinition("SubjectWildcard",
				"", ParameterType.PARAM_TEXTBOX_MAX, "256", ""));
		vtReturn.addElement(ParameterUtil.createParameterDefinition("SenderWildcard",
				"", ParameterType.PARAM_TEXTBOX_MAX, "256", ""));
		vtReturn.addElement(ParameterUtil.createParameterDefinition("AttachmentWildcard",
				"", ParameterType.PARAM_TEXTBOX_MAX, "256", ""));
		vtReturn.addElement(ParameterUtil.createParameterDefinition("TempDir",
				"", ParameterType.PARAM_TEXTBOX_MAX, "256", ""));
		vtReturn.addAll(super.getParameterDefinition());
		removeParameterDefinition(vtReturn,"ConnectDB");
		return vtReturn;
	}

	/**
	 * Host, Protocol and the three wildcards are mandatory, while User and Password default to
	 * empty. RemoteDir may stay null, and beforeSession then uses the default folder.
	 */
	public void fillParameter() throws AppException {
		mstrHost = loadMandatory("Host");
		miPort = loadUnsignedInteger("Port");

		mstrUser = StringUtil.nvl(getParameter("User"), "");
		mstrPassword = StringUtil.nvl(getParameter("Password"), "");
		mstrProtocol = loadMandatory("Protocol");
		mstrRemoteDir = (String) getParameter("RemoteDir");
		mstrLocalDir = loadDirectory("LocalDir", true, true);
		mstrLocalStyle = StringUtil.nvl(getParameter("LocalStyle"), "");
		mstrLocalFileFormat = StringUtil.nvl(getParameter("LocalFileFormat"), "");
		// A mail folder name, not a path: loadDirectory would append "/" and name another folder.
		mstrBackupDir = StringUtil.nvl(getParameter("BackupDir"), "");
		mstrSubjectWildcard = loadMandatory("SubjectWildcard");
		mstrSenderWildcard = loadMandatory("SenderWildcard");
		mstrAttachmentWildcard = loadMandatory("AttachmentWildcard");
		// getMessage builds file paths as mstrTempDir plus the attachment name, so it relies on
		// the separator that loadDirectory appends.
		mstrTempDir = loadDirectory("TempDir", true, false);
		super.fillParameter();
		// Set after super.fillParameter so it holds whatever the superclass loads.
		mbAutoConnectDB = false;
	}

	public void beforeSession() throws Exception {
		super.beforeSession();

		SimpleAuthenticator authenticator = new SimpleAuthenticator(mstrUser,
				mstrPassword);
		Session mailsession = Session.getInstance(System.getProperties(), authenticator);

		mailstore = mailsession.getStore(mstrProtocol);
		// The store connects with the explicit host, port and credentials, not only through the
		// authenticator.
		mailstore.connect(mstrHost, miPort, mstrUser, mstrPassword);

		folderRemote = null;
		if (mstrRemoteDir == null || mstrRemoteDir.length() == 0)
			folderRemote = mailstore.getDefaultFolder();
		else
			folderRemote = mailstore.getFolder(mstrRemoteDir);
		
		folderBackup = null;
		// The backup folder is only looked up here; getMessage opens it on first use.
		if (mstrBackupDir != null && mstrBackupDir.length() > 0) 
			folderBackup = mailstore.getFolder(mstrBackupDir);
		
		// Read-write mode is needed because getMessage sets the DELETED flag on messages in this
		// folder.
		folderRemote.open(Folder.READ_WRITE);
	}

	/**
	 * close(true) expunges messages flagged DELETED by getMessage. Close errors are printed and
	 * swallowed so super.afterSession still runs.
	 */
	public void afterSession() throws Exception {
		try {
			if(folderRemote!=null && folderRemote.isOpen())
				folderRemote.close(true);
			if(folderBackup!=null && folderBackup.isOpen())
				folderBackup.close(true);
			if(mailstore!=null && mailstore.isConnected())
				mailstore.close();
		} catch (MessagingException ex) {
			ex.printStackTrace();
		}
		super.afterSession();
	}

	public void processSession() throws Exception {
		listMessage();
		miListItemCount = mvtMessageList.size();
		if(miListItemCount>0)
			processMessageList();
	}

	/**
	 * Returns null to skip a message that is already flagged DELETED, whose subject or formatted
	 * sender fails its wildcard, that is not multipart, or that has no attachment matching the
	 * attachment wildcard. The sender is matched against the "Name <addr>" form built by
	 * formatAddress.
	 */
	public MessagePartInfo createListItem(Message msg) throws Exception {
		if (msg.getFlags().contains(Flags.Flag.DELETED))
			return null;
		if (!WildcardFilter.match(mstrSubjectWildcard, msg.getSubject())
				|| !WildcardFilter.match(mstrSenderWildcard, formatAddress(msg
						.getFrom())))
			return null;
		boolean bHasAttachment = msg.isMimeType("multipart/*");
		if (!bHasAttachment)
			return null;
		return getMessagePartInfo((Multipart) msg.getContent());
	}
	
	protected void beforelistMessage() throws Exception {
	}
	
	protected void listMessage() throws Exception {
		mbListing = true;
		try {
			beforelistMessage();
			mvtMessageList = new Vector();
			MessagePartInfo mpiItem;
			// Every message in the folder is examined, including ones a previous run flagged but
			// did not expunge; createListItem filters those out.
			Message messages[] = folderRemote.getMessages();
			for (int iIndex = 0; iIndex < messages.length; iIndex++) {
				final Message message = messages[iIndex];
				mpiItem = createListItem(message);
				if(mpiItem!=null){
					// Set here because getMessagePartInfo records only the part; the sort and the
					// log messages read the message through this field.
					mpiItem.message=message;
					mvtMessageList.add(mpiItem);
				}
			}
			afterlistMessage();
		} finally {
			mbListing = false;
		}
	}
	
	protected void afterlistMessage() throws Exception {
		// Sorts oldest first by sent date. If reading a date throws MessagingException, the pair
		// compares as equal.
		Collections.sort(mvtMessageList, new Comparator() {
			public int compare(Object obj1, Object obj2) {
				try {
					return ((MessagePartInfo) obj1).message.getSentDate().compareTo(((MessagePartInfo) obj2).message.getSentDate());
				} catch (MessagingException ex) {
					return 0;
				}
			}
		});
	}

	protected void beforeProcessMessageList() throws Exception {
	}
	
	/**
	 * An exception from getMessage ends the loop, and afterProcessMessageList is then skipped.
	 */
	protected void processMessageList() throws Exception {
		beforeProcessMessageList();
		MessagePartInfo mpiItem;
		for (int iIndex = 0; iIndex < miListItemCount; iIndex++) {
			// When miThreadCommand equals 2, the remaining items are neither downloaded nor
			// flagged, so they stay on the server.
			if ( miThreadCommand == 2 )
				break;
			mpiItem=(MessagePartInfo)mvtMessageList.elementAt(iIndex);
			getMessage(mpiItem);
		}
		afterProcessMessageList();
	}
	
	protected void afterProcessMessageList() throws Exception {
	}
	
	protected void beforeGetMessage(MessagePartInfo mpiItem) throws Exception {
		logMonitor("Start getting message "+mpiItem.message.getSubject()+" from mail server");
	}
	
	protected void afterGetMessage(MessagePartInfo mpiItem) throws Exception {
		logMonitor("Getting message "+mpiItem.message.getSubject()+" completed");
	}

	protected void errGetMessage(MessagePartInfo mpiItem,
			String strErrorDescription) {
		try {
			// getSubject can itself throw, which is why the log call sits inside its own try.
			logMonitor("Error occured while getting message "+mpiItem.message.getSubject()+":\r\n"+strErrorDescription);
		} catch (MessagingException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The order is download to temp, backup copy, DELETED flag, move to the local directory, then
	 * the after hook. If the hook throws, the local file is deleted, but the flag is already set,
	 * so the message is still expunged at close. Every failure is logged through errGetMessage and
	 * rethrown.
	 */
	protected void getMessage(MessagePartInfo mpiItem) throws Exception {
		try {
			beforeGetMessage(mpiItem);
			InputStream is = null;
			FileOutputStream os = null;
			try {
				is = mpiItem.part.getInputStream();
				if (is == null)
					throw new Exception("Download file " + mpiItem.mstrName+ " failed");
				// Checked before any file is created, so a rejected name writes nothing to disk.
				if (!isPlainFileName(mstrTempDir, mpiItem.mstrName))
					throw new Exception("Invalid attachment file name " + mpiItem.mstrName);
				os = new FileOutputStream(mstrTempDir + mpiItem.mstrName);
				byte[] bt = new byte[8192];
				int iByteRead = 0;
				// Copies in 8192-byte chunks until read returns -1.
				while ((iByteRead = is.read(bt)) >= 0)
					os.write(bt, 0, iByteRead);
			} finally {
				// Both streams are closed even when the download or the name check fails.
				FileUtil.safeClose(is);
				FileUtil.safeClose(os);
			}

			if(folderBackup!=null) {
				if(!folderBackup.isOpen())
					folderBackup.open(Folder.READ_WRITE);
				// The copy happens before the DELETED flag is set, so it is taken from the message
				// before it is marked for removal.
				folderRemote.copyMessages(new Message[] { mpiItem.message }, folderBackup);
			}
			mpiItem.message.setFlag(Flags.Flag.DELETED, true);

			// Its return value is the path that gets removed if afterGetMessage fails.
			String strGettedFilePath = FileUtil.backup(mstrTempDir, mstrLocalDir,mpiItem.mstrName, FileUtil.formatFileName(mpiItem.mstrName, mstrLocalFileFormat), mstrLocalStyle);

			try {
				afterGetMessage(mpiItem);
			} catch (Exception e) {
				FileUtil.deleteFile(strGettedFilePath);
				throw e;
			}
		} catch (Exception e) {
			errGetMessage(mpiItem, e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Rejects an empty, "." or ".." base name, and any name whose canonical target differs from
	 * the directory plus its base name. For example, "../x.txt" has base "x.txt", but
	 * dir+"../x.txt" resolves to the parent directory, so it fails. "sub/x.txt" fails the same
	 * way.
	 */
	private static boolean isPlainFileName(String strDir, String strName) throws Exception {
		String strBaseName = new File(strName).getName();
		if (strBaseName.length() == 0 || strBaseName.equals(".") || strBaseName.equals(".."))
			return false;
		String strTarget = new File(strDir + strName).getCanonicalPath();
		return strTarget.equals(new File(strDir + strBaseName).getCanonicalPath());
	}

	/**
	 * Each non-null address is rendered as "personal <address>" when a personal name exists,
	 * otherwise as the bare address or its toString. Entries are joined with "; ", and the last
	 * two characters are cut off. For example, two addresses give "Name <addr1>; addr2".
	 */
	public static String formatAddress(Address[] address) {
		if (address != null && address.length > 0) {
			StringBuffer strReturn = new StringBuffer();
			String strTemp = "";
			for (int iIndex = 0; iIndex < address.length; iIndex++) {
				if (address[iIndex] != null) {
					if (address[iIndex] instanceof InternetAddress) {
						try {
							String strName = ((InternetAddress) address[iIndex])
									.getPersonal();
							String strAddress = ((InternetAddress) address[iIndex])
									.getAddress();
							if (strName != null)
								strTemp = strName + " <" + strAddress + ">";
							else
								strTemp = strAddress;
						} catch (Exception e) {
							// If reading the InternetAddress parts throws, falls back to toString.
							strTemp = address[iIndex].toString();
						}
					} else
						strTemp = address[iIndex].toString();
					strReturn.append(strTemp);
					strReturn.append("; ");
				}
			}
			return strReturn.substring(0, strReturn.length() - 2);
		}
		return "";
	}

	/**
	 * Depth-first search in part order that returns the first non-multipart part whose file name
	 * matches the attachment wildcard. A match inside a nested multipart wins over later siblings,
	 * and only one attachment per message is ever taken.
	 */
	public MessagePartInfo getMessagePartInfo(Multipart mp)
			throws Exception {
		MessagePartInfo mpiResult = null;
		for (int iIndex = 0; iIndex < mp.getCount(); iIndex++) {
			Part part = mp.getBodyPart(iIndex);
			if (part.isMimeType("multipart/*")) {
				mpiResult = getMessagePartInfo((Multipart) part.getContent());
				if (mpiResult != null)
					return mpiResult;
			} else {
				String strName = part.getFileName();
				// Parts without a file name, such as body text, are skipped.
				if (strName == null)
					continue;
				if (!WildcardFilter.match(mstrAttachmentWildcard, part.getFileName()))
					continue;
				return new MessagePartInfo(part);
			}
		}
		return null;
	}

}
