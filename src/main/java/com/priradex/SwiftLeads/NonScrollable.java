/*
 * Declares a single no-argument callback, drawItems, for implementing classes to supply.
 */
package com.priradex.SwiftLeads;

public interface NonScrollable {
    
    public void drawItems();
    
}
