// Stand-in for WVersionManager's OnReceiveListener (app update check): told the HTTP status and
// body of the version check; returning true lets WVersionManager go on to offer the update.
package com.winsontan520.wversionmanager.library;

public interface OnReceiveListener {
    boolean onReceive(int status, String result);
}
