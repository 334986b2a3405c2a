/*
 * Stand-in for the io.keiji.plistparser library, which no registry serves: only the members that
 * the app calls. The parsing itself is handed on to com.googlecode.plist:dd-plist.
 */
package io.keiji.plistparser;

import com.dd.plist.NSArray;

/**
 * An array of property list values.
 */
public class PListArray extends PListObject {

    PListArray(NSArray array) {
        super(array);
    }

    public int size() {
        return ((NSArray) object).count();
    }

    public PListDict getPListDict(int index) throws PListException {
        PListObject value = wrap(((NSArray) object).objectAtIndex(index));
        if (!(value instanceof PListDict)) throw new PListException("Not a dictionary at " + index);
        return (PListDict) value;
    }
}
