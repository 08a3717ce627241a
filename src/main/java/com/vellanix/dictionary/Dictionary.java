package com.vellanix.dictionary;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;
import java.util.Vector;

/**
 * Configuration tree read from a text file.<br>
 * One node a line, its depth given by the number of leading tabs. A line <code>Name=Value</code> is
 * split at the first '=', a bare <code>Name</code> has no value, and blank lines are skipped. Nodes
 * are addressed by dotted paths such as <code>Connection.Main.Url</code>.
 */
public class Dictionary {
    public DictionaryNode mndRoot;

    public Dictionary() {
        mndRoot = new DictionaryNode();
    }

    public Dictionary(DictionaryNode ndRoot) {
        mndRoot = ndRoot;
    }

    public Dictionary(String strFile) throws IOException {
        mndRoot = new DictionaryNode();
        Vector vtParent = new Vector(); // vtParent.elementAt(i) is the last node seen at depth i
        vtParent.addElement(mndRoot);
        BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(strFile), "UTF-8"));
        try {
            String strLine;
            int iLine = 0;
            while ((strLine = rd.readLine()) != null) {
                iLine++;
                if (strLine.trim().length() == 0) continue;
                int iDepth = 0;
                while (strLine.charAt(iDepth) == '\t') iDepth++;
                if (iDepth >= vtParent.size()) throw new IOException(strFile + ": line " + iLine + " is indented too deep");
                DictionaryNode nd = new DictionaryNode();
                String strNode = strLine.substring(iDepth);
                int iPosition = strNode.indexOf('=');
                if (iPosition < 0) {
                    nd.mstrName = strNode.trim();
                } else {
                    nd.mstrName = strNode.substring(0, iPosition).trim();
                    nd.mstrValue = strNode.substring(iPosition + 1);
                }
                ((DictionaryNode) vtParent.elementAt(iDepth)).addChild(nd);
                vtParent.setSize(iDepth + 1);
                vtParent.addElement(nd);
            }
        } finally {
            rd.close();
        }
    }

    /**
     * @return the node at the dotted path, or null when any part of it is missing
     */
    public DictionaryNode getChild(String strPath) {
        DictionaryNode nd = mndRoot;
        String[] arrName = strPath.split("\\.");
        for (int iIndex = 0; nd != null && iIndex < arrName.length; iIndex++) {
            nd = nd.getChild(arrName[iIndex]);
        }
        return nd;
    }

    /**
     * @return the value at the dotted path, or null when the node is missing
     */
    public String getString(String strPath) {
        DictionaryNode nd = getChild(strPath);
        return nd == null ? null : nd.mstrValue;
    }

    /**
     * @return name and value of each child of the root that has a value
     */
    public Properties toProperties() {
        Properties prt = new Properties();
        Vector vt = mndRoot.getChildList();
        for (int iIndex = 0; vt != null && iIndex < vt.size(); iIndex++) {
            DictionaryNode nd = (DictionaryNode) vt.elementAt(iIndex);
            if (nd.mstrValue != null) prt.setProperty(nd.mstrName, nd.mstrValue);
        }
        return prt;
    }

    /**
     * Writes the tree back to a file in the form the file constructor reads.
     */
    public void store(String strFile) throws IOException {
        Writer wr = new OutputStreamWriter(new FileOutputStream(strFile), "UTF-8");
        try {
            store(wr, mndRoot, "");
        } finally {
            wr.close();
        }
    }

    private static void store(Writer wr, DictionaryNode nd, String strIndent) throws IOException {
        Vector vt = nd.getChildList();
        for (int iIndex = 0; vt != null && iIndex < vt.size(); iIndex++) {
            DictionaryNode ndChild = (DictionaryNode) vt.elementAt(iIndex);
            wr.write(strIndent + ndChild.mstrName + (ndChild.mstrValue == null ? "" : "=" + ndChild.mstrValue) + "\n");
            store(wr, ndChild, strIndent + "\t");
        }
    }
}
