/*
 * Holds a total count and a unique count as public mutable fields.
 */
package com.priradex.SwiftLeads;

public class Counter {
    public int total;
    public int unique;

    public Counter() {

    }

    public Counter(int total, int unique){
        this.total = total;
        this.unique = unique;
    }
}
