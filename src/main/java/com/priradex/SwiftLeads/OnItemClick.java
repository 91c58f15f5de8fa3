package com.priradex.SwiftLeads;

import java.util.List;

/**
 * This class provides the programmer a handler through which they can get the selected item to perform
 * operations with.
 *
 */
public interface OnItemClick {
    
    /**
     * Receives the whole list and the selected position in it, so the handler reads the item
     * itself.
     */
    public void onItemClick(List<?> list, int position);
    
}
