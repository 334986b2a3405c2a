/*
 * Stand-in for the io.keiji.plistparser library, which no registry serves: only the members that
 * the app calls. The parsing itself is handed on to com.googlecode.plist:dd-plist.
 */
package io.keiji.plistparser;

import com.dd.plist.PropertyListParser;

import java.io.InputStream;

public class PListParser {
    /**
     * Reads an XML or binary property list; a dictionary root comes back as a PListDict.
     */
    public static PListObject parse(InputStream in) throws PListException {
        try {
            return PListObject.wrap(PropertyListParser.parse(in));
        } catch (Exception e) {
            throw new PListException("Unreadable plist: " + e.getMessage());
        }
    }
}
