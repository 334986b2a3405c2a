/*
 * Stand-in for the io.keiji.plistparser library, which no registry serves: only the members that
 * the app calls. The parsing itself is handed on to com.googlecode.plist:dd-plist.
 */
package io.keiji.plistparser;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

/**
 * One value of a property list.
 */
public class PListObject {

    public enum Type { Dict, Array, Text, Int, Real, Bool, Other }

    protected final NSObject object;

    PListObject(NSObject object) {
        this.object = object;
    }

    static PListObject wrap(NSObject object) {
        if (object instanceof NSDictionary) {
            return new PListDict((NSDictionary) object);
        }
        if (object instanceof NSArray) {
            return new PListArray((NSArray) object);
        }
        return new PListObject(object);
    }

    public Type getType() {
        if (object instanceof NSDictionary) return Type.Dict;
        if (object instanceof NSArray) return Type.Array;
        if (object instanceof NSString) return Type.Text;
        if (object instanceof NSNumber) {
            switch (((NSNumber) object).type()) {
                case NSNumber.INTEGER: return Type.Int;
                case NSNumber.REAL: return Type.Real;
                default: return Type.Bool;
            }
        }
        return Type.Other;
    }

    public int getInt() throws PListException {
        if (getType() != Type.Int) throw new PListException("Not an integer: " + object);
        return ((NSNumber) object).intValue();
    }

    public double getReal() throws PListException {
        if (getType() != Type.Real) throw new PListException("Not a real: " + object);
        return ((NSNumber) object).doubleValue();
    }

    public boolean getBool() throws PListException {
        if (getType() != Type.Bool) throw new PListException("Not a boolean: " + object);
        return ((NSNumber) object).boolValue();
    }

    public String getString() throws PListException {
        if (getType() != Type.Text) throw new PListException("Not a string: " + object);
        return ((NSString) object).getContent();
    }
}
