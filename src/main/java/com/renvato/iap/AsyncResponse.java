/*
 * Callback interface with two hooks: a string list and a server message.
 */
package com.renvato.iap;

import java.util.ArrayList;

public interface AsyncResponse {
    void PlayResponse(ArrayList<String> sku);
    void ServerResponse(String message);
}
