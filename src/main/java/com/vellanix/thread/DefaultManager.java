/*
 * Runs a service whose settings come from a dictionary file. The constructor loads that file and
 * calls init, which sends standard output and error to a log file, prepares the action and alert
 * logs, sets the default time zone and builds a table of named Oracle connection pools. Only then
 * does it open the server socket and start the server and controller threads. Unless DatabaseExist
 * is N, each processor gets a database log and authenticator, and when opened it gets one
 * connection from the default pool that both share. Parameters are read and changed in the loaded
 * dictionary, which getParameterList flattens into dotted name and value rows.
 */
package com.vellanix.thread;

import com.zenrador.database.OracleConnectionFactory;
import com.vellanix.dictionary.Dictionary;
import com.vellanix.dictionary.DictionaryNode;
import com.vellanix.util.AppException;
import com.vellanix.util.DBTableAuthenticator;
import com.vellanix.util.DBTableLogUtil;
import com.vellanix.util.Global;
import com.vellanix.util.LogOutputStream;
import com.vellanix.util.StringUtil;

import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

/**
 * DefaultManager is default service for loading multi type of processor as well as data, manage running process.<br>
 * It reads its settings from <code>resource/com/vellanix/thread/ServerConfig.txt</code> and can be subclassed to customize business.
 * @see ThreadManager
 */
public class DefaultManager extends ThreadManager implements ProcessorListener {
    /**
     * Pools keyed by database node name, filled only by init and only when DatabaseExist is not N;
     * duplicate names keep the last pool built.
     */
    private Hashtable<String, OracleConnectionFactory> hashPool = new Hashtable<String, OracleConnectionFactory>();
    private Dictionary config = new Dictionary();
    private String mstrAppName;
    private String DefaultDatabase = "";

    // Constructor
    public DefaultManager() throws Exception {
        // Loaded first because the app name, init and the port all read from this dictionary.
        config = new Dictionary("resource/com/vellanix/thread/ServerConfig.txt");
        String strAppName = StringUtil.nvl(config.getString("AppName"), "");
        if (strAppName.equals("")) throw new Exception("AppName is not specidied in config file");
        setAppName(strAppName);
        init();
        // 8338 stays in use when PortID is missing or not an integer, because the parse exception
        // is swallowed.
        int iPort = 8338;
        try {
            iPort = Integer.parseInt(config.getString("PortID"));
        } catch (Exception e) {}
        // Binding comes after init, so a port already in use fails only after logging is
        // redirected, and the threads below are not started.
        serverSocket = new ServerSocket(iPort);
        threadServer = new ThreadServer(serverSocket, this);
        threadServer.start();
        threadController = new ThreadController(this);
        threadController.start();
    }

    // fill parameter from file
    public void init() throws Exception {
        // prepare error log
        String strLogFile = config.getString("ErrorLog");
        if (strLogFile == null || strLogFile.length() == 0) strLogFile = "error.log";
        // The parent folder is created only when the path has one; a bare name like error.log uses
        // the working directory.
        File fl = new File(strLogFile);//Be sure that the log folder exists before redirecting the stream.
        if (fl.getParentFile() != null) fl.getParentFile().mkdirs();
        // Output and error share one stream, so printStackTrace calls in processors also land in
        // this log.
        PrintStream ps = new PrintStream(new LogOutputStream(strLogFile));
        System.setOut(ps);
        System.setErr(ps);
        // prepare action log
        String strActionFile = config.getString("ActionLog");
        if (strActionFile == null || strActionFile.length() == 0) strActionFile = "action.log";
        fl = new File(strActionFile);//Be sure that the log folder exists.
        if (fl.getParentFile() != null) fl.getParentFile().mkdirs();
        setActionLogFile(strActionFile);
        // prepare alert log
        String strAlertFile = config.getString("AlertLog");
        if (strAlertFile == null || strAlertFile.length() == 0) strAlertFile = "alert.log";
        fl = new File(strAlertFile);//Be sure that the log folder exists.
        if (fl.getParentFile() != null) fl.getParentFile().mkdirs();
        setAlertLogFile(new File(strAlertFile));
        //prepare resource dir
        Global.RESOURCE_DIR = StringUtil.nvl(config.getString("ResourceDir"), "");
        // SimpleTimeZone takes its offset in milliseconds, so the default 7 * 60 * 60 * 1000 =
        // 25200000 is UTC+7, and TimeZone.Offset must also be given in milliseconds.
        int iTimeZoneOffset = 7 * 60 * 60 * 1000;
        try {
            iTimeZoneOffset = Integer.parseInt(config.getString("TimeZone.Offset"));
        } catch (Exception e) {}
        String strTimeZoneDescription = config.getString("TimeZone.Description");
        if (strTimeZoneDescription == null || strTimeZoneDescription.length() == 0) strTimeZoneDescription = "Viet Nam/Ha Noi";
        TimeZone.setDefault(new SimpleTimeZone(iTimeZoneOffset, strTimeZoneDescription));
        //prepare Database Pools
        if (!"N".equals(getParameter("DatabaseExist"))) {
            String[] DatabaseList = null;
            String StringDatabaseList = config.getString("DatabaseList");
            // Names are trimmed, so "A, B" gives "A" and "B".
            if (StringDatabaseList != null && !StringDatabaseList.equals("")) DatabaseList = StringDatabaseList.trim().split("\\s*,\\s*");
            String StringDefaultDatabase = config.getString("DefaultDatabase");
            DefaultDatabase = StringDefaultDatabase == null ? "" : StringDefaultDatabase.trim();
            if (DefaultDatabase.equals("")) throw new Exception("DefaultDatabase node must be exist");
            boolean exitstDefaultDatabase = false;
            // Each listed name gets a pool built from its Connection.<name> subtree.
            if (DatabaseList != null) {
                for (String node : DatabaseList) {
                    Dictionary DatabaseNode = new Dictionary(config.getChild("Connection." + node));
                    OracleConnectionFactory pool = new OracleConnectionFactory(DatabaseNode, node);
                    hashPool.put(node, pool);
                    if (DefaultDatabase.equals(node)) {
                        exitstDefaultDatabase = true;
                    }
                }
            }
            // The default database gets a pool even when it is not listed. For example,
            // DatabaseList "A, B" with DefaultDatabase "C" gives pools A, B and C.
            if (!exitstDefaultDatabase) {
                Dictionary DatabaseNode = new Dictionary(config.getChild("Connection." + DefaultDatabase));
                OracleConnectionFactory pool = new OracleConnectionFactory(DatabaseNode, DefaultDatabase);
                hashPool.put(DefaultDatabase, pool);
            }
        }
        // loading method: 1 = file, 2 = database, 3 = file and database
        try {
            int iLoadingMethod = Integer.parseInt(getParameter("LoadingMethod"));
            if (iLoadingMethod == 1 || iLoadingMethod == 2 || iLoadingMethod == 3) setLoadingMethod(iLoadingMethod);
        } catch (Exception e) {
            String strLoadingMethod = getParameter("LoadingMethod");
            if ("Database".equals(strLoadingMethod)) setLoadingMethod(2);
            else if ("File".equals(strLoadingMethod)) setLoadingMethod(1);
            else setLoadingMethod(3);
        }
        setLoadingMethod(1);
        // Registers this manager as the processor listener, whose onCreate and onOpen are defined
        // below.
        setProcessorListener(this);
    }

    /**
     * Get default connection from database pool.<br>
     * @return OracleConnection
     */
    public Connection getConnection() throws Exception {
        // Always takes its connection from the pool named by the DefaultDatabase field.
        return hashPool.get(DefaultDatabase).getConnection();
    }

    /**
     * Get connection from database pool by name.<br>
     * @param strDatabaseNode
     *            name of database.
     * @return OracleConnection
     * @throws AppException if the database is not declared in DatabaseList
     */
    public Connection getConnection(String strDatabaseNode) throws Exception {
        OracleConnectionFactory pool = hashPool.get(strDatabaseNode);
        // An unknown name raises AppException FSS-10019 instead of returning null.
        if (pool == null) {
            throw new AppException("FSS-10019", "Database " + strDatabaseNode + " you have selected not exist in DatabaseList that declare in service config file.");
        }
        return pool.getConnection();
    }

    public String getParameter(String strKey) {
        return config.getString(strKey);
    }

    public void setParameter(String strKey, String strValue) throws Exception {
        // A new default must name an existing Connection child. The error lists the children
        // separated by commas, with the trailing comma cut, so children X and Y give "X,Y".
        if (strKey.equals("DefaultDatabase")) {
            DictionaryNode nd = config.getChild("Connection." + strValue);
            if (nd == null) {
                nd = config.getChild("Connection");
                Vector vtConnection = nd.getChildList();
                String strChildList = "";
                for (int iIndex = 0; iIndex < vtConnection.size(); iIndex++) {
                    strChildList += ((DictionaryNode) vtConnection.elementAt(iIndex)).mstrName + ",";
                }
                if (!strChildList.equals("")) strChildList = strChildList.substring(0, strChildList.length() - 1);
                throw new Exception("Database '" + strValue + "' was not declared. Available database is: " + strChildList);
            }
        }
        // Only keys already in the dictionary can be set, and null is stored as an empty string.
        // Only the dictionary value changes; the DefaultDatabase field and the pools built in init
        // keep their values.
        DictionaryNode nd = config.getChild(strKey);
        if (nd == null) throw new Exception("Parameter '" + strKey + "' not found");
        nd.mstrValue = StringUtil.nvl(strValue, "");
    }

    /**
     * Walks the tree depth first, adding each child's row just before the rows of its own
     * descendants. Names are joined with dots, so Connection with child A holding User gives
     * "Connection", "Connection.A", "Connection.A.User".
     */
    public static Vector getParameterList(DictionaryNode nd, String strPrefix) {
        Vector vtReturn = new Vector();
        // A null node or a leaf with no child list gives an empty vector, which ends the
        // recursion.
        if (nd == null || nd.getChildList() == null) return vtReturn;
        Vector vt = nd.getChildList();
        for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
            DictionaryNode ndChild = (DictionaryNode) vt.elementAt(iIndex);
            String strChildName = StringUtil.nvl(ndChild.mstrName, "");
            Vector vtRow = new Vector();
            // An empty prefix marks the top level, so first-level names get no leading dot.
            if (strPrefix.equals("")) {
                vtRow.addElement(strChildName);
                vtRow.addElement(StringUtil.nvl(ndChild.mstrValue, ""));
                vtReturn.addElement(vtRow);
                vtReturn.addAll(getParameterList(ndChild, strChildName));
            } else {
                vtRow.addElement(strPrefix + "." + strChildName);
                vtRow.addElement(StringUtil.nvl(ndChild.mstrValue, ""));
                vtReturn.addElement(vtRow);
                vtReturn.addAll(getParameterList(ndChild, strPrefix + "." + strChildName));
            }
        }
        return vtReturn;
    }

    public Vector getParameterList() {
        return getParameterList(config.mndRoot, "");
    }

    /**
     * Sets up the database log and authenticator of a created processor, unless DatabaseExist is N. <br>
     * @param processor
     * @throws Exception
     */
    public void onCreate(ThreadProcessor processor) throws Exception {
        // With DatabaseExist N, the processor keeps whatever log and authenticator it already has.
        if (getParameter("DatabaseExist").equals("N")) return;
        processor.log = new DBTableLogUtil();
        processor.authenticator = new DBTableAuthenticator();
    }

    /**
     * Opens a new default connection for the processor and hands it to its log and authenticator, unless DatabaseExist is N. <br>
     * @param processor
     *            processor to open the connection for.
     * @throws Exception
     */
    public void onOpen(ThreadProcessor processor) throws Exception {
        if (getParameter("DatabaseExist").equals("N")) return;
        // Each open takes a fresh connection from the default pool. The casts below rely on
        // onCreate having set these types, so both methods must make the same DatabaseExist check.
        processor.mcnMain = getConnection();
        ((DBTableLogUtil) processor.log).setConnection(processor.mcnMain);
        // The client IP is recorded only when the processor has a channel with a socket.
        if (processor.channel != null && processor.channel.msckMain != null) {
            ((DBTableLogUtil) processor.log).setIPAddress(processor.channel.msckMain.getInetAddress().getHostAddress());
        }
        ((DBTableAuthenticator) processor.authenticator).setConnection(processor.mcnMain);
    }

    public String getAppName() {
        return mstrAppName;
    }

    public void setAppName(String strAppName) {
        mstrAppName = strAppName;
    }

    public static void main(String[] args) throws Exception {
        // The constructor already starts the server and controller threads before run is called.
        DefaultManager lsn = new DefaultManager();
        lsn.run();
    }
}
