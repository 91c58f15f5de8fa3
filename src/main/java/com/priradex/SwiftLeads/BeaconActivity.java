/*
 * An Activity subclass with no members, so plain Activity behavior.
 */
package com.priradex.SwiftLeads;

import android.app.Activity;

public class BeaconActivity extends Activity {
}
