// Stand-in for the Parse SDK's SaveCallback (sign-in and push service): told when a save is done.
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}
