// Stand-in for the Facebook SDK's AccessTokenSource (sign-in service): where a token came from.
package com.facebook;

public enum AccessTokenSource {
    WEB_VIEW
}
