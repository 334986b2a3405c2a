/*
 * Stand-in for the io.keiji.plistparser library, which no registry serves: only the members that
 * the app calls. The parsing itself is handed on to com.googlecode.plist:dd-plist.
 */
package io.keiji.plistparser;

public class PListException extends Exception {
    public PListException(String message) {
        super(message);
    }
}
