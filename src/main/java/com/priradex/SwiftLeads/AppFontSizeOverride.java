package com.priradex.SwiftLeads;

/**
 * One font size override of the setup's <CFS> JSON list. Id is one of the
 * QRLeadsParsingRules.INDEX_FONT_SIZE_* values; only Enabled entries are applied.
 */
public class AppFontSizeOverride {
    public boolean Enabled;
    public int Id;
    public int FontSize;
}
