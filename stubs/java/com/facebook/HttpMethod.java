// Stand-in for the Facebook SDK's HttpMethod (sign-in and share service): a Graph request's method.
package com.facebook;

public enum HttpMethod {
    GET,
    POST
}
