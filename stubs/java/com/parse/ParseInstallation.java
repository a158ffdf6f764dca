// Stand-in for the Parse SDK's ParseInstallation (push service): this device's installation
// record, kept in SharedPreferences.
package com.parse;

public class ParseInstallation extends ParseObject {
    static ParseInstallation current;

    private ParseInstallation() {
        super("installation");
    }

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null) {
            current = new ParseInstallation();
        }
        return current;
    }
}
