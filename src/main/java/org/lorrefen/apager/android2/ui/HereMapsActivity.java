/*
 * Declares an Activity subclass with no members, which adds no behaviour.
 */
package org.lorrefen.apager.android2.ui;

import android.app.Activity;

public class HereMapsActivity extends Activity {

}
