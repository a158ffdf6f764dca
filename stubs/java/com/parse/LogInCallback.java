// Stand-in for the Parse SDK's LogInCallback (sign-in service): told the signed-in user or the error.
package com.parse;

public interface LogInCallback {
    void done(ParseUser user, ParseException e);
}
