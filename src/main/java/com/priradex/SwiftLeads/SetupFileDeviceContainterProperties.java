/*
 * Mutable holder for two device setup values, which default to 0 and false.
 */
package com.priradex.SwiftLeads;

public class SetupFileDeviceContainterProperties {
    public int vCardParseEngine;
    public boolean KeyValueEncoded;

    public SetupFileDeviceContainterProperties() {

    }
}
