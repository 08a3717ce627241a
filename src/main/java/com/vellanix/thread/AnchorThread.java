/*
 * Adds anchor logging to a managed thread: a Y/N Anchor parameter loaded after the base
 * parameters, and level-specific log methods that all funnel into the four-argument logAnchor.
 * That method filters by the thread's log level, optionally mails an alert, then builds one
 * timestamped line that is sent to connected monitor clients as a DDTP request and then appended
 * to the log file.
 */
package com.vellanix.thread;

import com.vellanix.ddtp.DDTP;
import com.vellanix.util.AppException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

abstract public class AnchorThread extends ManageableThread
{
    boolean mblAnchor = true;
    /**
     * Day/month and 24-hour time with no year.
     */
    final SimpleDateFormat fmt = new SimpleDateFormat("dd/MM HH:mm:ss");

    //Method:  fillParameter
    //Description:  Load the Anchor parameter after the base parameters.
    public void fillParameter() throws AppException
    {
        super.fillParameter();
        // Only the exact value "Y" turns anchor on; "y", "N" or anything else leaves it off.
        mblAnchor = "Y".equals(loadMandatory("Anchor"));
    }

    @Override
    public Vector getParameterDefinition()
    {
        // The Anchor definition is listed ahead of the inherited base definitions and offered as a
        // Y/N combo box.
        Vector vtReturn = new Vector();
        Vector vtValue = new Vector();
        vtValue.addElement("Y");
        vtValue.addElement("N");
        vtReturn.addElement(ParameterUtil.createParameterDefinition("Anchor",
                "", ParameterType.PARAM_COMBOBOX, vtValue,
                "Anchor log monitor or not"));
        vtReturn.addAll(super.getParameterDefinition());
        return vtReturn;
    }

    public void logAnchor(String strLogAnchor, String strLogUpdate)
    {
        // Levels used by the shortcuts: trace 0, debug 1, this default 2, warn 3, error 4, fatal
        // 5; none of them send mail.
        logAnchor(strLogAnchor, strLogUpdate, false, 2);
    }

    public void logAnchorTrace(String strLogAnchor, String strLogUpdate)
    {
        logAnchor(strLogAnchor, strLogUpdate, false, 0);
    }

    public void logAnchorDebug(String strLogAnchor, String strLogUpdate)
    {
        logAnchor(strLogAnchor, strLogUpdate, false, 1);
    }

    public void logAnchorWarn(String strLogAnchor, String strLogUpdate)
    {
        logAnchor(strLogAnchor, strLogUpdate, false, 3);
    }

    public void logAnchorError(String strLogAnchor, String strLogUpdate)
    {
        logAnchor(strLogAnchor, strLogUpdate, false, 4);
    }

    public void logAnchorFatal(String strLogAnchor, String strLogUpdate)
    {
        logAnchor(strLogAnchor, strLogUpdate, false, 5);
    }

    public void logAnchor(String strLogAnchor, String strLogUpdate, int iLogType)
    {
        logAnchor(strLogAnchor, strLogUpdate, false, iLogType);
    }

    public void logAnchor(String strLogAnchor, String strLogUpdate, boolean bSendMail, int iLogType)
    {
        // Messages below miLogLevel are dropped entirely, mail included: with miLogLevel 3,
        // logAnchorDebug (1) does nothing while logAnchorWarn (3) is written.
        if (iLogType >= miLogLevel)
        {
            if (bSendMail)
                alertByMail( strLogAnchor + strLogUpdate, iLogType );

            logAnchorFileAndUser(strLogAnchor, strLogUpdate, iLogType);
        }
    }
    
    public void logAnchorToUser(String strLog, String strAnchorUpdate,
            int iLogType)
    {
        // With no manager or no connection the user-side send is skipped quietly;
        // logAnchorFileAndUser still writes the file afterwards.
        if (mmgrMain == null)
            return;
        if (!mmgrMain.isConnected())
            return;

        DDTP request = new DDTP();
        request.setString("ThreadID", mstrThreadID);
        request.setString("LogResult", strLog);
        request.setString("AnchorUpdate", strAnchorUpdate);
        request.setString("LogType", String.valueOf(iLogType));
        request.setString("ThreadStatus", String.valueOf(miThreadStatus));
        try
        {
            // Send failures are only printed, not rethrown, so the caller goes on to log to file.
            mmgrMain.sendRequestToAll(request, "logMonitor",
                    "MonitorProcessor");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
 // ////////////////////////////////////////////////////////////////////////////
    // Method: logAnchorFileAndUser
    // Description: print an anchor log to file and user.
    // ////////////////////////////////////////////////////////////////////////////
    public void logAnchorFileAndUser(String strLogAnchor, String strAnchorUpdate, int iLogType)
    {
        // Line format: time, level name, then anchor and update joined directly, ending in CRLF.
        String strLog = fmt.format(new Date()) + " " + ManageableThread.getLogType(iLogType)
                + " " + strLogAnchor + strAnchorUpdate + "\r\n";

        // Monitor clients receive the full formatted line plus the raw update as a separate field,
        // before the file write.
        logAnchorToUser(strLog, strAnchorUpdate, iLogType);

        logToFile(strLog);
    }
}
