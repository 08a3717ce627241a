/*
 * Runs the mail receiver thread against an in-process GreenMail server that offers IMAP and POP3
 * on free ports, then checks the files it writes, its action log and what is left in the mailbox.
 * Each test delivers messages with deliver and builds a TestManager through manager, whose thread
 * file defines one receiver. It then calls runSession on that thread directly and inspects the
 * results through read and subjects, which opens its own IMAP session. The server and its user are
 * rebuilt before every test and stopped after it, so no mailbox content carries over from one test
 * to the next.
 */
package com.vellanix.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailReceiverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GreenMail mail;
    private GreenMailUser user;
    /**
     * Only named here and not created, unlike TempDir, so the receiver's run has to create it, the
     * daily sub-folder included.
     */
    private File mflLocal;
    private File mflTemp;

    @Before
    public void setUp() throws Exception {
        // Port 0 with dynamicPort lets each protocol bind a free port; tests look the real ports
        // up through getImap and getPop3.
        mail = new GreenMail(new ServerSetup[] {new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort(),
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3).dynamicPort()});
        mail.start();
        // Logins use the name 'user', not the address; this matches User in the thread file and
        // the login in subjects.
        user = mail.setUser("user@localhost", "user", "pwd");
        mflLocal = new File(tmp.getRoot(), "local");
        mflTemp = tmp.newFolder("temp");
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    private TestManager manager(String strProtocol, int iPort, String strExtra) throws Exception {
        return new TestManager(tmp.newFolder(), "Receiver\n\tClassName=com.vellanix.thread.MailReceiver\n\tThreadName=Inbox reader\n"
            + "\tDelayTime=0\n\tLogLevel=0\n\tHost=127.0.0.1\n\tPort=" + iPort + "\n\tUser=user\n\tPassword=pwd\n\tProtocol=" + strProtocol
            + "\n\tRemoteDir=INBOX\n\tLocalDir=" + mflLocal.getPath() + "\n\tTempDir=" + mflTemp.getPath()
            + "\n\tSubjectWildcard=Report*\n\tSenderWildcard=*@corp.com\n\tAttachmentWildcard=*.csv\n" + strExtra, "jdbc:h2:mem:unused");
    }

    /**
     * Delivers straight into the mailbox without SMTP: a plain body part first, then one part per
     * name whose text is 'content of ' plus that name, so each filed file shows which attachment
     * it came from.
     */
    private void deliver(String strSubject, String strFrom, String... arrFile) throws Exception {
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
        msg.setSubject(strSubject);
        msg.setFrom(new InternetAddress(strFrom));
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress("user@localhost"));
        msg.setSentDate(new Date());
        MimeMultipart mp = new MimeMultipart();
        MimeBodyPart bp = new MimeBodyPart();
        bp.setText("body");
        mp.addBodyPart(bp);
        for (String strFile : arrFile) {
            bp = new MimeBodyPart();
            bp.setText("content of " + strFile);
            bp.setFileName(strFile);
            mp.addBodyPart(bp);
        }
        msg.setContent(mp);
        msg.saveChanges();
        user.deliver(msg);
    }

    /**
     * Opens the folder read-only through a separate IMAP session, so the check itself changes no
     * message; subjects come in the order the server returns them.
     */
    private List<String> subjects(String strFolder) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", mail.getImap().getPort(), "user", "pwd");
        List<String> lst = new ArrayList<String>();
        Folder folder = store.getFolder(strFolder);
        folder.open(Folder.READ_ONLY);
        for (Message msg : folder.getMessages()) lst.add(msg.getSubject());
        store.close();
        return lst;
    }

    private static String read(File fl) throws Exception {
        return new String(Files.readAllBytes(fl.toPath()), "UTF-8");
    }

    @Test
    public void imapFilesMatchingAttachmentAndMovesMessageToBackup() throws Exception {
        // Creates the folder named by BackupDir before the run, so moving the matched message has
        // a target.
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", mail.getImap().getPort(), "user", "pwd");
        store.getFolder("Backup").create(Folder.HOLDS_MESSAGES);
        store.close();
        // Only Report 1 passes every filter: Other fails the subject, Report 2 the sender, and
        // Report 3 has no .csv attachment. Its two .csv attachments show that just the first is
        // filed.
        deliver("Report 1", "boss@corp.com", "notes.txt", "report.csv", "second.csv");
        deliver("Other", "boss@corp.com", "x.csv");
        deliver("Report 2", "spam@else.com", "y.csv");
        deliver("Report 3", "boss@corp.com", "notes.txt");
        TestManager mgr = manager("imap", mail.getImap().getPort(),
            "\tBackupDir=Backup\n\tLocalStyle=Daily\n\tLocalFileFormat=$BaseFileName_in.$FileExtension\n");
        mgr.thread(0).runSession();

        String strLog = mgr.read("action.log");
        assertFalse(strLog, strLog.contains("ERROR"));
        File flDay = new File(mflLocal, new SimpleDateFormat("yyyyMMdd").format(new Date()));
        assertEquals("content of report.csv", read(new File(flDay, "report_in.csv")));
        assertEquals("first matching attachment only", 1, flDay.list().length);
        // An empty TempDir shows that the staged download is cleared once it is filed.
        assertEquals(0, mflTemp.list().length);
        assertEquals("[Other, Report 2, Report 3]", subjects("INBOX").toString());
        assertEquals("[Report 1]", subjects("Backup").toString());
        // Reads the package-visible mailstore field to check that the session ended with its store
        // connection closed.
        assertFalse("store connection closed", ((MailReceiver) mgr.thread(0)).mailstore.isConnected());
    }

    @Test
    public void pop3FilesAttachmentAndRefusesPathInName() throws Exception {
        deliver("Report 1", "boss@corp.com", "report.csv");
        deliver("Report 2", "boss@corp.com", "notes.txt");
        // No BackupDir is given; the INBOX check below shows the filed message is removed rather
        // than moved, and Directly writes straight into LocalDir.
        TestManager mgr = manager("pop3", mail.getPop3().getPort(), "\tLocalStyle=Directly\n");
        mgr.thread(0).runSession();
        assertFalse(mgr.read("action.log"), mgr.read("action.log").contains("ERROR"));
        assertEquals("content of report.csv", read(new File(mflLocal, "report.csv")));
        assertEquals("[Report 2]", subjects("INBOX").toString());

        // A name holding ../ must be refused before any file is written, whether outside the temp
        // root or in TempDir, and that message stays in the mailbox.
        deliver("Report evil", "boss@corp.com", "../evil.csv");
        mgr.thread(0).runSession();
        String strLog = mgr.read("action.log");
        assertTrue(strLog, strLog.contains(" ERROR Inbox reader: Error occured: Invalid attachment file name ../evil.csv"));
        assertFalse(new File(tmp.getRoot(), "evil.csv").exists());
        assertFalse(new File(mflTemp, "evil.csv").exists());
        assertEquals("[Report 2, Report evil]", subjects("INBOX").toString());

        deliver("Report named", "Boss & Co <boss@corp.com>", "named.csv");
        // The default *@corp.com cannot match this From text, which ends in '>'; the pattern set
        // here between sessions does match it.
        mgr.thread(0).setParameter("SenderWildcard", "Boss & Co <*>");
        mgr.thread(0).runSession();
        assertEquals("content of named.csv", read(new File(mflLocal, "named.csv")));
    }
}
