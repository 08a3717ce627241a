package com.vellanix.dictionary;

import java.util.Vector;

/**
 * One node of a configuration tree: a name, an optional value and ordered children.
 */
public class DictionaryNode {
    public String mstrName;
    public String mstrValue;
    /**
     * Child nodes in file order, null while the node has none.
     */
    public Vector mvtChild;

    public DictionaryNode() {
    }

    public DictionaryNode(String strName, String strValue) {
        mstrName = strName;
        mstrValue = strValue;
    }

    public String getValue() {
        return mstrValue;
    }

    /**
     * @return the children, or null when the node has none
     */
    public Vector getChildList() {
        return mvtChild;
    }

    public void addChild(DictionaryNode nd) {
        if (mvtChild == null) mvtChild = new Vector();
        mvtChild.addElement(nd);
    }

    public DictionaryNode getChild(String strName) {
        for (int iIndex = 0; mvtChild != null && iIndex < mvtChild.size(); iIndex++) {
            DictionaryNode nd = (DictionaryNode) mvtChild.elementAt(iIndex);
            if (strName.equals(nd.mstrName)) return nd;
        }
        return null;
    }

    public DictionaryNode getChildIgnoreCase(String strName) {
        for (int iIndex = 0; mvtChild != null && iIndex < mvtChild.size(); iIndex++) {
            DictionaryNode nd = (DictionaryNode) mvtChild.elementAt(iIndex);
            if (strName.equalsIgnoreCase(nd.mstrName)) return nd;
        }
        return null;
    }

    /**
     * @return the value of the named child, or "" when the child or its value is missing
     */
    public String getStringIgnoreCase(String strName) {
        DictionaryNode nd = getChildIgnoreCase(strName);
        if (nd == null || nd.mstrValue == null) return "";
        return nd.mstrValue;
    }
}
