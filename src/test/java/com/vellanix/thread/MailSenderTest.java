/*
 * Runs the mail sender thread against an in-process GreenMail SMTP server on a free port, then
 * checks the messages received, their recipients, subject, body and attachments, and what became
 * of the source files. manager writes a one-thread configuration into a fresh temporary folder and
 * sets Global.APP_NAME. file creates source files whose content names them, and attachmentsTo
 * collects the distinct attachment names and contents. The first test runs several sessions on one
 * thread, changing a parameter between them and reading back the thread file the sender rewrites.
 * The second covers a recipient list with no address and an unreachable server.
 */
package com.vellanix.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.vellanix.util.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailSenderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GreenMail mail;
    private File mflLocal;
    /**
     * Only named here; the asserts show the run creates it, with sub-folders, when it moves sent
     * files.
     */
    private File mflBackup;

    @Before
    public void setUp() throws Exception {
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        mail.start();
        mail.setUser("sender@localhost", "user", "pwd");
        mflLocal = tmp.newFolder("local");
        mflBackup = new File(tmp.getRoot(), "backup");
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    /**
     * The recipient string is inserted as given, so tests can pass lists split by ';' and ','. The
     * asserts show that $ApplicationName becomes the application name, $ThreadID the node name
     * Sender and $threadname the ThreadName value.
     */
    private TestManager manager(int iPort, String strRecipient, String strExtra) throws Exception {
        TestManager mgr = new TestManager(tmp.newFolder(), "Sender\n\tClassName=com.vellanix.thread.MailSender\n\tThreadName=Report mailer\n"
            + "\tDelayTime=0\n\tLogLevel=0\n\tHost=127.0.0.1\n\tPort=" + iPort + "\n\tUser=user\n\tPassword=pwd\n"
            + "\tSender=sender@localhost\n\tRecipient=" + strRecipient + "\n\tSubjectFormat=$ApplicationName: $ThreadID\n"
            + "\tContentFormat=<b>$threadname</b>\n\tLocalDir=" + mflLocal.getPath() + "\n\tBackupDir=" + mflBackup.getPath()
            + "\n\tWildcard=*.csv\n" + strExtra, "jdbc:h2:mem:unused");
        // The subject assert expects TestApp, so the static is set on every build.
        Global.APP_NAME = mgr.getAppName(); // as ThreadManager.run() does
        return mgr;
    }

    /**
     * Parent folders are made first so that names like sub/b.csv create nested files; the content
     * 'data of ' plus the relative name tells which file an attachment came from.
     */
    private static File file(File flDir, String strName) throws Exception {
        File fl = new File(flDir, strName);
        fl.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(fl);
        os.write(("data of " + strName).getBytes("UTF-8"));
        os.close();
        return fl;
    }

    /**
     * GreenMail keeps one received copy per recipient, and every copy carries the same TO header.
     * Filtering on that text therefore keeps all copies of a matching message, and the Set folds
     * them into distinct name=content pairs. The attachment is body part 1, after the body at part
     * 0.
     */
    private Set<String> attachmentsTo(String strRecipient) throws Exception {
        Set<String> set = new HashSet<String>();
        for (MimeMessage msg : mail.getReceivedMessages()) {
            if (!Arrays.asList(msg.getRecipients(Message.RecipientType.TO)).toString().contains(strRecipient)) continue;
            BodyPart part = ((MimeMultipart) msg.getContent()).getBodyPart(1);
            set.add(part.getFileName() + "=" + GreenMailUtil.getBody(part));
        }
        return set;
    }

    @Test
    public void sendsDatedFolderThenMovesProcessDate() throws Exception {
        File flDay1 = new File(mflLocal, "20240101");
        file(flDay1, "a.csv");
        file(flDay1, "sub/b.csv");
        File flOther = file(flDay1, "c.txt");
        // The recipient string mixes ';' and ',' yet yields one TO header of three addresses.
        // ProcessDate picks folder 20240101, Recursive=Y also takes sub/b.csv, and Wildcard=*.csv
        // leaves c.txt untouched.
        TestManager mgr = manager(mail.getSmtp().getPort(), "x@localhost; y@localhost,z@localhost",
            "\tLocalStyle=Daily\n\tDateFormat=yyyyMMdd\n\tProcessDate=20240101\n\tRecursive=Y\n\tBackupStyle=Directly\n"
            + "\tBackupFileFormat=$BaseFileName_sent.$FileExtension\n\tNewDirectory=N\n");
        ManageableThread thread = mgr.thread(0);
        thread.runSession();

        String strLog = mgr.read("action.log");
        assertFalse(strLog, strLog.contains("ERROR"));
        MimeMessage[] arrMsg = mail.getReceivedMessages();
        assertEquals("2 files x 3 recipients", 6, arrMsg.length);
        // The subject shows $ThreadID expanding to the node name Sender, while the body shows
        // $threadname giving 'Report mailer'.
        assertEquals("TestApp: Sender", arrMsg[0].getSubject());
        Address[] arrTo = arrMsg[0].getRecipients(Message.RecipientType.TO);
        assertEquals("[x@localhost, y@localhost, z@localhost]", Arrays.asList(arrTo).toString());
        MimeMultipart mp = (MimeMultipart) arrMsg[0].getContent();
        assertEquals("<b>Report mailer</b>", GreenMailUtil.getBody(mp.getBodyPart(0)));
        Set<String> setExpected = new HashSet<String>(Arrays.asList("a.csv=data of a.csv", "b.csv=data of sub/b.csv"));
        assertEquals(setExpected, attachmentsTo("z@localhost"));
        assertTrue(new File(mflBackup, "a_sent.csv").exists());
        // The backup keeps the relative sub-folder, and BackupFileFormat renames b.csv to
        // b_sent.csv.
        assertTrue("sub-folder kept in backup", new File(mflBackup, "sub/b_sent.csv").exists());
        assertFalse(new File(flDay1, "a.csv").exists());
        assertTrue(flOther.exists());

        // Nothing left: ProcessDate skips the missing 20240102 and is stored with NewDirectory.
        File flDay3 = new File(mflLocal, "20240103");
        file(flDay3, "d.csv");
        thread.runSession();
        String strConfig = mgr.read("ThreadConfig.txt");
        // ProcessDate and NewDirectory are written back into the thread file by the sender, so
        // they are read from ThreadConfig.txt.
        assertTrue(strConfig, strConfig.contains("\n\tProcessDate=20240103\n"));
        assertTrue(strConfig, strConfig.contains("\n\tNewDirectory=Y\n"));
        // Still 6: d.csv waits in 20240103 but was not sent in that session.
        assertEquals(6, mail.getReceivedMessages().length);

        // The new folder is sent; the flag is cleared; "Delete file" removes the file.
        thread.setParameter("BackupStyle", "Delete file");
        thread.runSession();
        // 9 = the 6 earlier copies plus d.csv to 3 recipients; the set for x gains one distinct
        // attachment.
        assertEquals(9, mail.getReceivedMessages().length);
        assertEquals(setExpected.size() + 1, attachmentsTo("x@localhost").size());
        assertFalse(new File(flDay3, "d.csv").exists());
        // With Delete file the sent file is gone and no _sent copy appears in the backup.
        assertFalse(new File(mflBackup, "d_sent.csv").exists());
        strConfig = mgr.read("ThreadConfig.txt");
        assertTrue(strConfig, strConfig.contains("\n\tNewDirectory=N\n"));
        assertFalse(mgr.read("action.log").contains("ERROR"));
    }

    @Test
    public void refusesNoRecipientAndKeepsFileWhenServerFails() throws Exception {
        File fl = file(mflLocal, "a.csv");
        // ' ; ,' holds only separators and spaces, so no address remains and the session logs 'No
        // recipient found'.
        TestManager mgr = manager(mail.getSmtp().getPort(), " ; ,", "\tLocalStyle=Directly\n\tBackupStyle=Delete file\n");
        mgr.thread(0).runSession();
        assertTrue(mgr.read("action.log"), mgr.read("action.log").contains(" ERROR Report mailer: Error occured: No recipient found"));

        // Binding port 0 and closing the socket gives a port with no listener at that moment, so
        // the SMTP connection fails.
        ServerSocket sck = new ServerSocket(0);
        int iClosedPort = sck.getLocalPort();
        sck.close();
        // A new manager in a new temporary folder, so its action.log holds only this run; LocalDir
        // and a.csv are shared with the first run.
        mgr = manager(iClosedPort, "x@localhost", "\tLocalStyle=Directly\n\tBackupStyle=Delete file\n");
        mgr.thread(0).runSession();
        assertTrue(mgr.read("action.log"), mgr.read("action.log").contains(" ERROR Report mailer: Error occured: "));
        // Even with Delete file, the file is not removed when sending fails.
        assertTrue("file kept to be sent again", fl.exists());
        assertEquals(0, mail.getReceivedMessages().length);
    }
}
