/*
 * An empty FragmentActivity subclass that adds no behaviour of its own.
 */
package com.renvato.activities;

import android.support.v4.app.FragmentActivity;

public class TextActivity extends FragmentActivity {
}
