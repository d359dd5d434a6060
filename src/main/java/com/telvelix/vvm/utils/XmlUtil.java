/*
 * Reads values from XML in two ways: DOM helpers that join the text of a node's direct children,
 * and string scanners that cut text between literal "<tag>" and "</tag>" markers. The string
 * scanners match only tags written exactly like that, so a tag with attributes or spaces is not
 * found. Missing values come back as an empty string, never null.
 */
package com.telvelix.vvm.utils;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtil {

    /**
     * Concatenates the node values of the direct children only; children without a value, such
     * as elements, add nothing. Any exception, such as a null node, yields "".
     */
    public static String getNodeItemValue(Node node) {
        String result = "";
        try {
            Node tempNode = node.getFirstChild();
            while (tempNode != null) {
                if (tempNode.getNodeValue() != null) result += tempNode.getNodeValue();
                tempNode = tempNode.getNextSibling();
            }
        } catch (Exception ex) {
            result = "";
        }
        return result;
    }

    public static String getChildValue(Node node, String tagName) {
        // Returns the joined text of the first direct child whose name matches, so a match with no
        // text and a missing tag both give "".
        String attributeValue = "";
        NodeList subNodeList = node.getChildNodes();
        Node tempNode;
        String tempNodeName;

        for (int i = 0; i < subNodeList.getLength(); i++) {
            tempNode = subNodeList.item(i);
            tempNodeName = tempNode.getNodeName();
            try {
                // The text is built for every child before its name is checked, and reset each
                // time so a failed child does not leak into the next.
                attributeValue = "";
                Node tempTextNode = tempNode.getFirstChild();
                while (tempTextNode != null) {
                    if (tempTextNode.getNodeValue() != null) attributeValue += tempTextNode.getNodeValue();
                    tempTextNode = tempTextNode.getNextSibling();
                }
            } catch (Exception ex) {
                attributeValue = "";
            }
            if (tempNodeName.equals(tagName)) {
                return attributeValue;
            }
        }

        return "";
    }

    public static ArrayList<String> getAllNodes(String buffer, String tagName) {
        int startindex;
        int endindex;
        String str;
        ArrayList<String> msgList = new ArrayList<String>();

        startindex = buffer.indexOf("<" + tagName + ">");
        endindex = buffer.indexOf("</" + tagName + ">");
        while(startindex > -1 && endindex >-1){
            // Skips the opening tag, two bracket characters plus the name. Example:
            // "<m>x</m><m>y</m>" with "m" yields "x" and then "y".
            str = buffer.substring(startindex + tagName.length() + 2, endindex);
            msgList.add(str);
            // Drops everything up to just inside the closing tag; the kept text, such as
            // "/m><m>y</m>", cannot match the opening tag at its start, so the scan moves on to
            // the next element.
            buffer = buffer.substring(endindex + tagName.length());
            startindex = buffer.indexOf("<" + tagName + ">");
            endindex = buffer.indexOf("</" + tagName + ">");
        }
        return msgList;
    }

    /**
     * Returns only the first element's content, or "" if either marker is absent.
     */
    public static String getNodeValue(String xmlContent, String tagName) {
        int startindex = xmlContent.indexOf("<" + tagName + ">");
        int endindex = xmlContent.indexOf("</" + tagName + ">");
        String str = "";

        if (startindex > -1 && endindex >-1) {
            str = xmlContent.substring(startindex + tagName.length() + 2, endindex);
        }
        return str;
    }

}
