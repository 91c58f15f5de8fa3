/*
 * Applies colors, font sizes, replacement text and visibility from the global rules in
 * QRLeadsParams.gQRLeadsParsingRules to views that callers have registered. Callers fill the
 * public view lists, the text override map keyed by view id and, if needed, the ignoreFontSize
 * set, and then call ApplyLocalization. A normal pass styles each list in a fixed order and hides
 * controls whose key "<appName>.<resource entry name>" is in the hidden set. With onlyRemove set,
 * it mostly just sets GONE on controls in the removed set. The Get*Background methods return a
 * selector drawable whose first child shape is recolored, or the unchanged resource drawable when
 * the rule color still equals its default.
 */
package com.priradex.SwiftLeads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerTabStrip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

// Based on parsing rules, this class applies colors, text replacement and related styling throughout the application
public class AppLocalizer {
    /**
     * Loads drawables and turns view ids into resource entry names for the hidden and removed
     * control keys.
     */
    private Context _ctx;
    /**
     * Prefix of each control key: with appName "Main" and a view whose id entry is "btnSave", the
     * key looked up is "Main.btnSave".
     */
    private String _name;

    /**
     * Filled by callers before ApplyLocalization runs; each list gets its own mix of color, font
     * size, text and visibility handling.
     */
    public List<TextView> textViews;
    public List<TextView> headers;
    public List<Button> buttons;
    public List<ImageButton> imageButtons;
    public List<ImageView> imageViews;
    public List<RelativeLayout> relLayouts;
    public List<LinearLayout> linLayouts;
    public List<EditText> editTexts;
    public List<LinearLayout> pageHeaders;
    public List<PagerTabStrip> mViewPageTabs;
    public List<TextView> pageHeaderLabels;


    // Text overrides keyed by view id
    public Map<Integer, String> _textViewTextOverrides = null;
    public Map<Integer, Integer> _imgOverride = null;

    // IDs of controls whose font size is left unchanged
    public HashSet<Integer> ignoreFontSize = null;

    /**
     * Every collection starts empty, so ApplyLocalization changes nothing until views are added to
     * the lists.
     */
    public AppLocalizer(Context context, String appName) {
        _ctx = context;
        _name = appName;
        _textViewTextOverrides = new HashMap<Integer, String>();
        textViews = new ArrayList<TextView>();
        headers = new ArrayList<TextView>();
        buttons = new ArrayList<Button>();
        imageButtons = new ArrayList<ImageButton>();
        imageViews = new ArrayList<ImageView>();
        relLayouts = new ArrayList<RelativeLayout>();
        linLayouts = new ArrayList<LinearLayout>();
        editTexts = new ArrayList<EditText>();
        pageHeaders = new ArrayList<LinearLayout>();
        mViewPageTabs = new ArrayList<PagerTabStrip>();
        pageHeaderLabels = new ArrayList<TextView>();
        ignoreFontSize = new HashSet<Integer>();
        _imgOverride = new HashMap<>();
    }

    /**
     * Same as ApplyLocalization(false, false): a full styling pass in which hidden-listed controls
     * become GONE.
     */
    public void ApplyLocalization() {
        ApplyLocalization(false);
    }

    /**
     * The flag decides whether controls in the hidden set end up VISIBLE (true) or GONE (false);
     * it does not affect removed controls.
     */
    public void ApplyLocalization(boolean visible) {
        ApplyLocalization(visible, false);
    }

    /**
     * When the hidden or removed set is non-null, getResourceEntryName runs for every view it
     * checks, and it throws Resources.NotFoundException for a view without a resource id.
     * Registered views therefore need real ids. Page headers are restyled in both modes.
     */
    public void ApplyLocalization(boolean visible, boolean onlyRemove)
    {
        // Set Button style
        if (buttons != null) {
            for (Button btn : buttons) {
                if (!onlyRemove) {
                    // setBackground exists only from API 16 (Jelly Bean), so older devices use the
                    // deprecated setBackgroundDrawable; the same split recurs below.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        // A button with no background always gets the yellow style.
                        if (btn.getBackground() == null) {
                            btn.setBackgroundDrawable(GetButtonBackground(R.drawable.btn_yellow));
                        } else {
                            // A button whose background matches btn_blue (compared by the constant
                            // state of the shown state's shape, which drawables of one resource
                            // share) keeps it; any other background is replaced with the yellow
                            // style.
                            if (!btn.getBackground().getCurrent().getConstantState().equals(GetButtonBackground(R.drawable.btn_blue).getCurrent().getConstantState())) {
                                btn.setBackgroundDrawable(GetButtonBackground(R.drawable.btn_yellow));
                            }
                        }
                    } else {
                        if (btn.getBackground() == null) {
                            btn.setBackground(GetButtonBackground(R.drawable.btn_yellow));
                        } else {
                            if (!btn.getBackground().getCurrent().getConstantState().equals(GetButtonBackground(R.drawable.btn_blue).getCurrent().getConstantState())) {
                                btn.setBackground(GetButtonBackground(R.drawable.btn_yellow));
                            }
                        }
                    }

                    // Buttons take their text color from colorButtonText.
                    btn.setTextColor( QRLeadsParams.gQRLeadsParsingRules.colorButtonText );
                    // The size is in scale-independent pixels (sp), so it also follows the user's
                    // font scale; ids in ignoreFontSize keep their layout size.
                    if (!ignoreFontSize.contains(btn.getId()))
                        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, QRLeadsParams.gQRLeadsParsingRules.ButtonFontSize);

                    // handle special marker to hide controls
                    if( QRLeadsParams.gQRLeadsParsingRules._HiddenControls != null && QRLeadsParams.gQRLeadsParsingRules._HiddenControls.contains( _name + "." + _ctx.getResources().getResourceEntryName(btn.getId()))) {
                         btn.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }

                    // A null or empty override keeps the text from the layout, so an id mapped to
                    // "" changes nothing.
                    if (_textViewTextOverrides != null && _textViewTextOverrides.containsKey(btn.getId())) {
                        String str = _textViewTextOverrides.get(btn.getId());
                        if (str != null && str.length() > 0)
                            btn.setText(str);
                    }
                }
                    else {
                    // In remove mode a button is only hidden; its colors, size and text stay as
                    // they were.
                    if( QRLeadsParams.gQRLeadsParsingRules._RemovedControls != null && QRLeadsParams.gQRLeadsParsingRules._RemovedControls.contains( _name + "." + _ctx.getResources().getResourceEntryName(btn.getId()))) {
                        btn.setVisibility( View.GONE );
                    }
                }
            }
        }


        if (imageButtons != null) {
            for (ImageButton ibtn : imageButtons) {
                if (!onlyRemove) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        // Unlike plain buttons, image buttons always receive the yellow style,
                        // even when they already have a background.
                        ibtn.setBackgroundDrawable(GetButtonBackground(R.drawable.btn_yellow));
                    } else {
                        ibtn.setBackground(GetButtonBackground(R.drawable.btn_yellow));
                    }
                    // handle special marker to hide controls
                    if( QRLeadsParams.gQRLeadsParsingRules._HiddenControls != null && QRLeadsParams.gQRLeadsParsingRules._HiddenControls.contains( _name + "." + _ctx.getResources().getResourceEntryName(ibtn.getId()))) {
                        ibtn.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
                else
                if( QRLeadsParams.gQRLeadsParsingRules._RemovedControls != null && QRLeadsParams.gQRLeadsParsingRules._RemovedControls.contains( _name + "." + _ctx.getResources().getResourceEntryName(ibtn.getId()))) {
                    ibtn.setVisibility( View.GONE );
                }
            }
        }
        // Section headers get the recolored header background, colorSectionText and
        // SectionFontSize, plus text overrides and hiding.
        if (headers != null) {
            for (TextView header : headers) {
                if (!onlyRemove) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        header.setBackgroundDrawable(GetSectionHeaderBackground(R.drawable.header_yellow));
                    } else {
                        header.setBackground(GetSectionHeaderBackground(R.drawable.header_yellow));
                    }
                    header.setTextColor(QRLeadsParams.gQRLeadsParsingRules.colorSectionText);
                    if (!ignoreFontSize.contains(header.getId()))
                    header.setTextSize(TypedValue.COMPLEX_UNIT_SP, QRLeadsParams.gQRLeadsParsingRules.SectionFontSize);
                    if (_textViewTextOverrides != null && _textViewTextOverrides.containsKey(header.getId())) {
                        String str = _textViewTextOverrides.get(header.getId());

                        if (str != null && str.length() > 0)
                            header.setText(str);
                    }
                    // handle special marker to hide controls
                    if( QRLeadsParams.gQRLeadsParsingRules._HiddenControls != null && QRLeadsParams.gQRLeadsParsingRules._HiddenControls.contains( _name + "." + _ctx.getResources().getResourceEntryName(header.getId()))) {
                        header.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
                else
                if( QRLeadsParams.gQRLeadsParsingRules._RemovedControls != null && QRLeadsParams.gQRLeadsParsingRules._RemovedControls.contains( _name + "." + _ctx.getResources().getResourceEntryName(header.getId()))) {
                    header.setVisibility( View.GONE );
                }
            }
        }
        // Plain text views get no background change, only colorAppText, TextFontSize, overrides
        // and hiding.
        if (textViews != null) {
            for (TextView tv : textViews) {
                if (!onlyRemove) {
                    tv.setTextColor(QRLeadsParams.gQRLeadsParsingRules.colorAppText);
                    if (!ignoreFontSize.contains(tv.getId()))
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, QRLeadsParams.gQRLeadsParsingRules.TextFontSize);
                    if (_textViewTextOverrides != null && _textViewTextOverrides.containsKey(tv.getId())) {
                        String str = _textViewTextOverrides.get(tv.getId());

                        if (str != null && str.length() > 0)
                            tv.setText(str);
                    }
                    // handle special marker to hide controls
                    if( QRLeadsParams.gQRLeadsParsingRules._HiddenControls != null && QRLeadsParams.gQRLeadsParsingRules._HiddenControls.contains( _name + "." + _ctx.getResources().getResourceEntryName(tv.getId()))) {
                        tv.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
                else
                if( QRLeadsParams.gQRLeadsParsingRules._RemovedControls != null && QRLeadsParams.gQRLeadsParsingRules._RemovedControls.contains( _name + "." + _ctx.getResources().getResourceEntryName(tv.getId()))) {
                    tv.setVisibility( View.GONE );
                }
            }
        }
        // Page header labels get colorPageHeaderText and text overrides, but their font size is
        // never changed here.
        if (pageHeaderLabels != null) {
            for (TextView pageHeaderLabel : pageHeaderLabels) {
                if (!onlyRemove) {
                    pageHeaderLabel.setTextColor(QRLeadsParams.gQRLeadsParsingRules.colorPageHeaderText);
                    if (_textViewTextOverrides != null && _textViewTextOverrides.containsKey(pageHeaderLabel.getId())) {
                        String str = _textViewTextOverrides.get(pageHeaderLabel.getId());

                        if (str != null && str.length() > 0)
                            pageHeaderLabel.setText(str);
                    }
                    // handle special marker to hide controls
                    if (QRLeadsParams.gQRLeadsParsingRules._HiddenControls != null && QRLeadsParams.gQRLeadsParsingRules._HiddenControls.contains(_name + "." + _ctx.getResources().getResourceEntryName(pageHeaderLabel.getId()))) {
                        pageHeaderLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
                else
                if( QRLeadsParams.gQRLeadsParsingRules._RemovedControls != null && QRLeadsParams.gQRLeadsParsingRules._RemovedControls.contains( _name + "." + _ctx.getResources().getResourceEntryName(pageHeaderLabel.getId()))) {
                    pageHeaderLabel.setVisibility( View.GONE );
                }
            }
        }
        // Layout backgrounds
        if (relLayouts != null) {
            // Layouts only get colorAppBackground; they are never hidden in a normal pass, only
            // set GONE in remove mode.
            for (RelativeLayout relLayout : relLayouts) {
                if (!onlyRemove)
                    relLayout.setBackgroundColor(QRLeadsParams.gQRLeadsParsingRules.colorAppBackground);
                else
                if( QRLeadsParams.gQRLeadsParsingRules._RemovedControls != null && QRLeadsParams.gQRLeadsParsingRules._RemovedControls.contains( _name + "." + _ctx.getResources().getResourceEntryName(relLayout.getId()))) {
                    relLayout.setVisibility( View.GONE );
                }
            }
        }
        if (linLayouts != null) {
            for (LinearLayout linearLayout : linLayouts) {
                if (!onlyRemove)
                    linearLayout.setBackgroundColor(QRLeadsParams.gQRLeadsParsingRules.colorAppBackground);
                else
                if( QRLeadsParams.gQRLeadsParsingRules._RemovedControls != null && QRLeadsParams.gQRLeadsParsingRules._RemovedControls.contains( _name + "." + _ctx.getResources().getResourceEntryName(linearLayout.getId()))) {
                    linearLayout.setVisibility( View.GONE );
                }
            }
        }
        // Runs whether or not onlyRemove is set, and page headers are never hidden or removed.
        if (pageHeaders != null) {
            for (LinearLayout pageHeader : pageHeaders) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    pageHeader.setBackgroundDrawable(GetPageHeaderBackground(R.drawable.header_yellow));
                } else {
                    pageHeader.setBackground(GetPageHeaderBackground(R.drawable.header_yellow));
                }
            }
        }

        // Edit texts get background and text colors and hiding, but no font size or text override.
        if (editTexts != null) {
            for (EditText editText : editTexts) {
                if (!onlyRemove) {
                    editText.setBackgroundColor(QRLeadsParams.gQRLeadsParsingRules.colorTextBoxBackground);
                    editText.setTextColor(QRLeadsParams.gQRLeadsParsingRules.colorTextBoxText);
                    // handle special marker to hide controls
                    if (QRLeadsParams.gQRLeadsParsingRules._HiddenControls != null && QRLeadsParams.gQRLeadsParsingRules._HiddenControls.contains(_name + "." + _ctx.getResources().getResourceEntryName(editText.getId()))) {
                        editText.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
                else
                if( QRLeadsParams.gQRLeadsParsingRules._RemovedControls != null && QRLeadsParams.gQRLeadsParsingRules._RemovedControls.contains( _name + "." + _ctx.getResources().getResourceEntryName(editText.getId()))) {
                    editText.setVisibility( View.GONE );
                }
            }
        }

        // Tab strip titles use colorAppText, the same color as plain text views.
        if (mViewPageTabs != null) {
            for (PagerTabStrip viewPageTabs : mViewPageTabs) {
                if (!onlyRemove) {
                    viewPageTabs.setTextColor(QRLeadsParams.gQRLeadsParsingRules.colorAppText);
                    if (QRLeadsParams.gQRLeadsParsingRules._HiddenControls != null && QRLeadsParams.gQRLeadsParsingRules._HiddenControls.contains(_name + "." + _ctx.getResources().getResourceEntryName(viewPageTabs.getId()))) {
                        viewPageTabs.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
                else
                if( QRLeadsParams.gQRLeadsParsingRules._RemovedControls != null && QRLeadsParams.gQRLeadsParsingRules._RemovedControls.contains( _name + "." + _ctx.getResources().getResourceEntryName(viewPageTabs.getId()))) {
                    viewPageTabs.setVisibility( View.GONE );
                }
            }
        }
    }

    /**
     * Builds the page header background from a selector resource, recoloring its first shape with
     * colorPageHeaderBackground.
     */
    public StateListDrawable GetPageHeaderBackground(int resId) {
        int c = QRLeadsParams.gQRLeadsParsingRules.colorPageHeaderBackground;
        Drawable drawable = GetDrawableSafe(resId);

        // color will make no difference if rules wasn't parsed
        if (QRLeadsParams.gQRLeadsParsingRules.colorPageHeaderBackground == QRLeadsParsingRules.DEFAULT_COLOR_PAGE_HEADER_BACKGROUND)
            return (StateListDrawable) drawable;

        // The constant state is the drawable's shared template; newDrawable makes a fresh instance
        // from it.
        Drawable.ConstantState cs = drawable.getConstantState();

        // Recolors a new drawable created from the loaded drawable's constant state rather than
        // the loaded drawable itself, mutated so that the resource's other drawables keep their color.
        Drawable localDrawable = cs.newDrawable();

        // resId must name a selector whose first child is a shape; any other resource fails with a
        // ClassCastException at one of these casts.
        StateListDrawable d = (StateListDrawable) localDrawable.mutate();
        DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) d.getConstantState();
        Drawable[] arrClr = dcs.getChildren();
        // Only the first child, the first state listed in the selector, is recolored; other states
        // keep their resource colors.
        GradientDrawable gd = (GradientDrawable) (arrClr[0]);
        gd.setColor(c);
        // The 1-pixel border gets the fill color, so the outline blends into the background.
        gd.setStroke(1, c);
        return d;
    }

    /**
     * Same steps as GetPageHeaderBackground, but driven by colorSectionBackground and its default.
     */
    public StateListDrawable GetSectionHeaderBackground(int resId) {
        int c = QRLeadsParams.gQRLeadsParsingRules.colorSectionBackground;
        Drawable drawable = GetDrawableSafe(resId);

        // color will make no difference if rules wasn't parsed
        if (QRLeadsParams.gQRLeadsParsingRules.colorSectionBackground == QRLeadsParsingRules.DEFAULT_COLOR_SECTION_BACKGROUND)
            return (StateListDrawable) drawable;

        Drawable.ConstantState cs = drawable.getConstantState();

        Drawable localDrawable = cs.newDrawable();

        StateListDrawable d = (StateListDrawable) localDrawable.mutate();
        DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) d.getConstantState();
        Drawable[] arrClr = dcs.getChildren();
        GradientDrawable gd = (GradientDrawable) (arrClr[0]);
        gd.setColor(c);
        gd.setStroke(1, c);
        return d;
    }

    /**
     * Same steps as GetPageHeaderBackground, but driven by colorButtonBackground; each call makes
     * a new drawable, which is why ApplyLocalization compares constant states and not drawable
     * objects.
     */
    public StateListDrawable GetButtonBackground(int resId) {
        int c = QRLeadsParams.gQRLeadsParsingRules.colorButtonBackground;
        Drawable drawable = GetDrawableSafe(resId);

        // color will make no difference if rules wasn't parsed
        if (QRLeadsParams.gQRLeadsParsingRules.colorButtonBackground == QRLeadsParsingRules.DEFAULT_COLOR_BUTTON_BACKGROUND)
            return (StateListDrawable) drawable;

        Drawable.ConstantState cs = drawable.getConstantState();

        Drawable localDrawable = cs.newDrawable();

        StateListDrawable d = (StateListDrawable) localDrawable.mutate();
        DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) d.getConstantState();
        Drawable[] arrClr = dcs.getChildren();
        GradientDrawable gd = (GradientDrawable) (arrClr[0]);
        gd.setColor(c);
        gd.setStroke(1, c);
        return d;
    }

    /**
     * Resolves against the context given to the constructor.
     */
    private Drawable GetDrawableSafe(int resId) {
        return GetDrawableSafe(_ctx, resId);
    }

    /**
     * Before Lollipop the one-argument Resources.getDrawable is the only form, so both older
     * branches call it; from Lollipop on, ContextCompat loads the drawable through the application
     * context.
     */
    public static Drawable GetDrawableSafe(Context context, int resId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return context.getResources().getDrawable(resId);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(resId);
        } else
            return ContextCompat.getDrawable(context.getApplicationContext(), resId);
    }
}
