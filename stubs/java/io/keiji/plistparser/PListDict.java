/*
 * Stand-in for the io.keiji.plistparser library, which no registry serves: only the members that
 * the app calls. The parsing itself is handed on to com.googlecode.plist:dd-plist.
 */
package io.keiji.plistparser;

import com.dd.plist.NSDictionary;

/**
 * A dictionary. Each getter throws PListException for a missing key or a value of another type.
 */
public class PListDict extends PListObject {

    PListDict(NSDictionary dictionary) {
        super(dictionary);
    }

    public boolean has(String key) {
        return ((NSDictionary) object).containsKey(key);
    }

    public PListObject get(String key) throws PListException {
        if (!has(key)) throw new PListException("No key: " + key);
        return wrap(((NSDictionary) object).get(key));
    }

    public String getString(String key) throws PListException {
        return get(key).getString();
    }

    public int getInt(String key) throws PListException {
        return get(key).getInt();
    }

    public boolean getBool(String key) throws PListException {
        return get(key).getBool();
    }

    public PListDict getPListDict(String key) throws PListException {
        PListObject value = get(key);
        if (!(value instanceof PListDict)) throw new PListException("Not a dictionary: " + key);
        return (PListDict) value;
    }

    public PListArray getPListArray(String key) throws PListException {
        PListObject value = get(key);
        if (!(value instanceof PListArray)) throw new PListException("Not an array: " + key);
        return (PListArray) value;
    }
}
