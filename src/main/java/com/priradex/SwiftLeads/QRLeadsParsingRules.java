/*
 * Turns one setup string, built from tag-delimited sections, into public fields that say how
 * scanned badge data is split and which UI, session, licensing and access-control options apply.
 * The constructor resets the static name, email and company indexes, runs SetParsingRules and then
 * SetShowType, and logs any Exception instead of rethrowing it. SetParsingRules reads the tags in
 * a fixed order: dates, delimiters and sequences first, then the JSON sections, then messages and
 * numeric options, and last SetAutoSendTime, which writes delays into the shared QRLeadsParams.
 * The Get and Is methods at the end search the parsed lists. Some results go to static fields and
 * QRLeadsParams, so a later instance overwrites what an earlier one stored there.
 */
package com.priradex.SwiftLeads;

import android.graphics.Color;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Built from one setup string. Its fields are public and read directly by callers, and most hold
 * meaningful values only after the constructor has run SetParsingRules.
 */
public class QRLeadsParsingRules {

	/**
	 * Keys for the <CA> color list. Each JSON pair's Key selects the color field that
	 * ReadAppColors overwrites. A key outside 0..12 matches no case and is ignored.
	 */
	static final int INDEX_COLOR_LOGO_BACKGROUND = 0;
	static final int INDEX_COLOR_BUTTON_BACKGROUND = 1;
	static final int INDEX_COLOR_BUTTON_TEXT = 2;
	static final int INDEX_COLOR_APP_BACKGROUND = 3;
	static final int INDEX_COLOR_APP_TEXT = 4;
	static final int INDEX_COLOR_FOOTER_BACKGROUND = 5;
	static final int INDEX_COLOR_FOOTER_TEXT = 6;
	static final int INDEX_COLOR_SECTION_BACKGROUND = 7;
	static final int INDEX_COLOR_SECTION_TEXT = 8;
	static final int INDEX_COLOR_TEXTBOX_BACKGROUND = 9;
	static final int INDEX_COLOR_TEXTBOX_TEXT = 10;
	static final int INDEX_COLOR_PAGE_HEADER_BACKGROUND = 11;
	static final int INDEX_COLOR_PAGE_HEADER_TEXT = 12;

	/**
	 * Ids compared with AppFontSizeOverride.Id in SetControlFontSizes. An entry with any other id
	 * changes nothing.
	 */
	static final int INDEX_FONT_SIZE_BUTTON = 0;
	static final int INDEX_FONT_SIZE_SECTION = 1;
	static final int INDEX_FONT_SIZE_TEXT = 2;
	static final int INDEX_FONT_SIZE_INSTRUCTION = 3;
	static final int INDEX_FONT_SIZE_SESSION_DETAILS = 4;
	static final int INDEX_FONT_SIZE_SESSION_SUB_DETAILS = 5;

	/**
	 * Field codes, compared as strings against the entries of FieldSequence. The same numbers name
	 * the label tags in PredefinedLabels.
	 */
	static final String BADGE_ID_CODE = "1";
	static final String FIRSTNAME_CODE = "14";
	static final String LASTNAME_CODE = "15";
	static final String COMPANY_CODE = "4";
	static final String EMAIL_CODE = "501";
	
	/**
	 * These are static, so all instances share them. The constructor resets them to -1, and
	 * SetSequenceStringFieldsSequence then stores the position of each code in <FSEQUENCE>. A code
	 * that does not appear leaves its index at -1.
	 */
	public static int FirstNameIndex = -1;
	public static int LastNameIndex = -1;
	public static int EmailIndex = -1;
	public static int CompanyIndex = -1;
	
	/**
	 * gPasscodeId is copied from <PCI>. gPasscode is built near the end of SetParsingRules from
	 * <STCO> and QRLeadsParams.UID.
	 */
	public String gPasscodeId="";
	public String gPasscode ="";
	/**
	 * Position of the first "500" entry in FieldSequence, or -1 when there is none.
	 */
	public int SessionControlIndex = -1;
	/**
	 * SetShowType sets this to 1 or 0. It stays -1 only if parsing throws before SetShowType is
	 * reached.
	 */
	public int ShowType = -1;
	/**
	 * Position of the badge id code "1" in FieldSequence. The scan has no break, so if the code
	 * appears twice the later position wins. ZipCodeIndex and TicketAllowanceIndex are found the
	 * same way for "8" and "28".
	 */
	public int Uidi = -1;
	public int ZipCodeIndex = -1;
	public int TicketAllowanceIndex = -1;
	private QRLeadsTools Tools = new QRLeadsTools();
	/**
	 * Set from <BARDELIMITER> in "ASCII n" or "CHAR c" form. It stays 0 when the tag uses neither
	 * keyword or has no space.
	 */
	public char gDelim= 0;	
	/**
	 * Set from <RD>, using the same "ASCII n" or "CHAR c" form as gDelim.
	 */
	public char RealFieldDelimiter = 0;		
	public int gCustomQuestionsNumber=0; 
	public int gIniFileId = -1; 
	public int gFSequenceNumber =-1; 
	/**
	 * Held in milliseconds. The default of 600000 equals the 10-minute result that SetTimerValue
	 * returns when <TM> has no usable colon.
	 */
	public int gTimer = 600000; 
	public int QualifiersMethod =-1; 
	public int gTimeZoneCode =-1; 
	public int ReaderTypeCode =-1; 
	public int ReceivedFirst=0; 
	public int LastTrackDelimiter=-1; 
	public int DataInDatabase =-1; 
	public int LocalDB = 0; 
	public boolean gIsDefaultQuestions=false;
	public boolean gIsAccessControl=false;
	public boolean gIsCustomQuestions=false;
	public boolean gIsSessionControl=false;
	public boolean IsCustomQual=false;
	public boolean InOut=false;
	public boolean IsAlreadyTagged=false;
	public String Print=""; 
	public String VerifyIfIsTransaction=""; 
	public String JoinFileId=""; 
	public String JoinFileName=""; 
	public String SessionType=""; 
	public String Edit=""; 
	public String OffLine=""; 
	public String PrintOnRead=""; 
	public String PostData=""; 
	public String FixedLength=""; 
	/**
	 * The characters built from the <CONTROLCHAR> list. When <IFL> supplies hex codes for a field,
	 * SetParsingRules rebuilds this from the combined list.
	 */
	public String CharsToRemove=""; 
	public String SessControlCode=""; 
	public String InOutValue=""; 
	public String EmailId=""; 
	/**
	 * Labels, each wrapped in a tag named by its field code, for example "<14>First Name</14>". It
	 * starts as PredefinedLabels and SetupFieldNames appends the <FN> entries.
	 */
	public String FieldNames=""; 
	public String SetupCode = "";
	
	/**
	 * A label is looked up by extracting "<code>…</code>" for its field code, which is how
	 * SetJsonFields fills in labels when no <Fields> JSON is present.
	 */
	public String PredefinedLabels = "<1>Badge Id</1><2>Name</2><3>Title</3><4>Company</4><5>Street</5>"
			+ "<6>City</6><7>State</7><8>Zip</8><9>Phone</9><10>Home Phone</10><13>Fax</13><14>First Name</14>"
			+ "<15>Last Name</15><16>Country</16><17>Demographics</17><500>Access Control</500><501>E_Mail</501>";
	
	/**
	 * The field codes from <FSEQUENCE>. An entry's position in this vector is that field's index
	 * in a scan.
	 */
	public Vector<String> FieldSequence = new Vector<String>();
	public Vector<String> CustomQuestions = new Vector<String>();
	public Vector<String> DownloadSequence = new Vector<String>();
	public Vector<String> WebSequence = new Vector<String>();
	public Vector<String> SessionControlTitles = new Vector<String>();
	public Vector<String> ScreenSequence = new Vector<String>();
	public Vector<String> TrackDelimiters = new Vector<String>();
	public Vector<String> CustomQualQuest = new Vector<String>();
	/**
	 * Stays null until SetManualEntryFields runs. After that it is non-null, though it may be
	 * empty.
	 */
	public ArrayList<Integer> ManualEntryFields= null;
	
	/**
	 * Parsed from <SDS> and <EDS> with the pattern "M/d/yyyy hh:mm a". Each stays null when its
	 * tag is empty or does not parse. ServerTime comes from <UTC_SD> or, failing that, <DATETIME>.
	 */
	public Date StartDate;
	public Date EndDate;
	public Date ServerTime;	
	
	/**
	 * SetParsingRules replaces this with <ENCODING>, and falls back to "UTF-8" when that tag is
	 * empty.
	 */
	public String _CaptureSourceEncoding = "UTF-8";
	/**
	 * Filled from the <Fields> JSON, or built from FieldSequence when that tag is empty. A failed
	 * JSON parse leaves it as it was.
	 */
	public List<PriradexSetupFileField> _Fields = null;
	
	/**
	 * Set from <ACR> during parsing, or later through SetAccessControlRules. A failed parse keeps
	 * the previous array.
	 */
	public PriradexSetupSession.SessionAccessControlRule [] _AccessControlRules;
	
	/**
	 * Whole minutes from <TzMin>. It stays 0 when the tag is missing or is not an integer.
	 */
	public int _TimezoneOffsetMinutes = 0;
	
	/**
	 * Filled only by SetCustomQualifiers, not by the constructor.
	 */
	public QualifierCategory _Qualifiers;
	public PriradexSetupFileLocalization[] _Localization;
	
	public String _AAMI_Password = "";
	
	public String _AccessGrantedMessage = null;
	public String _AccessDeniedMessage = null;
	public String _AccessAlreadyTaggedMessage = null;
	public String _AccessControlOverrideScanPassword = null;
	public int _AlreadyTaggedFieldCode = 0;
	
	/**
	 * 5*60*1000 = 300000 ms. <STDMS> can replace it, and SetAutoSendTime divides it by 1000 to get
	 * seconds.
	 */
	public int _DynamicTransactionSendDelayMilli = 5*60*1000;
	
	/**
	 * Parsed from <SFV>. It stays -1 when the tag is absent or not an integer.
	 */
	public long _SetupFileVersion = -1;
	
	/**
	 * Bit mask of SESSION_FLAG_* values from <SDO>. IsSessionOptionVisible treats a set bit as
	 * hidden, and 0 as showing everything.
	 */
	public int _SessionDisplayFlags = 0;
	
	/**
	 * Set from <LQL> and <LSC> near the end of SetParsingRules. See the steps there for how the
	 * two tags combine.
	 */
	public boolean _QualifiersEligibleForModification = false;
	public int _LicenseQualifierTitleId = -1;
	public int _LicenseSetupIndex = -1;
	/**
	 * Accepts only 0, 1 or 2 from <BLJ>. Any other value, or text that is not a number, resets it
	 * to 0.
	 */
	public int _BannerLogoJustification = 0;
	
	/**
	 * Each flag is a single bit, so flags combine by OR. For example, NAME|START = 1|4 = 5.
	 */
	public static final int SESSION_FLAG_SESSION_NAME = 1;
	public static final int SESSION_FLAG_SESSION_ID = 2;
	public static final int SESSION_FLAG_SESSION_START = 4;
	public static final int SESSION_FLAG_SESSION_END = 8;
	public static final int SESSION_FLAG_SESSION_LOCATION = 16;
	public static final int SESSION_FLAG_SESSION_CREDITS = 32;
	
	/**
	 * Each instance gets its own fixed table from a two-letter code to a color name. It is filled
	 * by the instance initializer of an anonymous Hashtable subclass.
	 */
	public Hashtable<String, String> _colorDemographic = new Hashtable<String, String>() {
		{
			put("BR", "BLUE");
			put("AA", "BLUE");
			put("BA", "GREEN");
			put("BF", "BLUE");
			put("AB", "BLUE");
			put("AI", "BLUE");
			put("BB", "GREEN");
			put("AC", "BLUE");
			put("AD", "BLUE");
			put("BC", "GREEN");
			put("BH", "GREEN");
			put("BD", "GREEN");
			put("BE", "GREEN");
			put("BJ", "GREEN");
			put("AH", "RED");
			put("BN", "BLUE");
			put("BO", "GREEN");
			put("AG", "BLUE");
			put("BG", "GREEN");
			put("AJ", "BLUE");
			put("BI", "GREEN");
			put("BP", "BLUE");
			put("BL", "GREEN");
			put("AK", "BLUE");
			put("BQ", "GREEN");
			put("AL", "BLUE");
			put("BK", "GREEN");
			put("CE", "BLUE");
		}
	};
	
	/**
	 * The static indexes are reset first. Because they are shared, they would otherwise keep
	 * positions from a setup parsed earlier. SetShowType runs after SetParsingRules because it
	 * reads OffLine, which parsing sets.
	 */
	public QRLeadsParsingRules(String setup) {
		FirstNameIndex = -1;
		LastNameIndex = -1;
		EmailIndex = -1;
		CompanyIndex = -1;
    	try{
	        SetParsingRules(setup);
	        SetShowType();
	        // For this one setup id, the timing values and several font sizes are overwritten
	        // after parsing. They therefore replace both the SetAutoSendTime results and any <CFS>
	        // overrides.
	        if(gIniFileId==13152){
	        	QRLeadsParams.SendOldTransactionTimeDiff=5;
	        	QRLeadsParams.OldTransDelay=5;
	        	SessionDetailsFontSize=35;
	        	SessionSubDetailsFontSize=20;
	        	SectionFontSize=26;
	        	TextFontSize=25;
	        	InstructionFontSize=20;
	        }
    	}catch(Exception Ex){
			// An exception stops parsing where it occurred. Fields already assigned keep their new
			// values, and the rest keep their defaults.
			Log.e("SwiftLeads Exception",Ex.getMessage());
		}
    }
    
    /**
     * Stays null unless <DCP> holds JSON that Gson can map to SetupFileDeviceContainterProperties.
     */
    public SetupFileDeviceContainterProperties _SetupFileProperties = null;
    
    /**
     * Follows the same pattern as the other JSON readers: extract the tag, XML-unescape it so
     * entities such as &quot; become JSON quotes again, and deserialize it with Gson. A failure is
     * swallowed, and the field keeps its prior value.
     */
    private void SetDeviceContainterProperties(String setup) {
    	String tmp = Tools.ExtractTag("<DCP>", "</DCP>", setup);
    	if (null != tmp) tmp = StringEscapeUtils.unescapeXml(tmp);
		if (null != tmp && tmp.length() > 0) {
			try {
				Gson gson = new GsonBuilder().create();
				_SetupFileProperties = gson.fromJson(tmp, new TypeToken<SetupFileDeviceContainterProperties>() {}.getType());
    		} 
			catch (Exception e) {
			}
		}
    }
    
    /**
     * One of the TRIMMODE_* values, with 0 meaning no trimming.
     */
    public int _TrimMode = TRIMMODE_NONE;
    public static final int TRIMMODE_NONE	  = 0;
    public static final int TRIMMODE_STARTONLY= 1;
    public static final int TRIMMODE_ENDONLY  = 2;
    public static final int TRIMMODE_BOTH  	  = 3;
    public static final int DEFAULT_TRIMMODE = TRIMMODE_NONE;
    
    /**
     * Reads <TM> as a JSON integer. A negative value is ignored. Any non-negative number is stored
     * as it is, including numbers above TRIMMODE_BOTH.
     */
    private void SetTrimMode(String setup) {
    	
    	String tmp = Tools.ExtractTag("<TM>", "</TM>", setup);
    	if (null != tmp) tmp = StringEscapeUtils.unescapeXml(tmp);
    	
		if (null != tmp && tmp.length() > 0) {
			try {
				Gson gson = new GsonBuilder().create();
				// If the text is JSON null, unboxing to int throws. The catch handles it like any
				// other parse error, so _TrimMode stays unchanged.
				int trimMode = gson.fromJson(tmp, new TypeToken<Integer>() {}.getType());
				if (trimMode > -1) {
					this._TrimMode = trimMode;
				}
    		} catch (Exception e) {
			}
		}
    }
    
    public static final int DEFAULT_BANNER_HEIGHT_PX = 45;
    /**
     * Only a positive height replaces _BannerLogoMaxHeight. 0, negative values and bad JSON keep
     * the 45 px default.
     */
    private void SetBannerHeight(String setup) {
    	String tmp = Tools.ExtractTag("<BH>", "</BH>", setup);
    	if (null != tmp) tmp = StringEscapeUtils.unescapeXml(tmp);
		if (null != tmp && tmp.length() > 0) {
			try {
				Gson gson = new GsonBuilder().create();
				int height = gson.fromJson(tmp, new TypeToken<Integer>() {}.getType());
				if (height > 0) {
					_BannerLogoMaxHeight = height;
				}
    		} catch (Exception e) {
			}
		}
    }
    
    public HashSet<String> _HiddenControls = null;
    public HashSet<String> _RemovedControls = null;
    
    /**
     * Turns a JSON string list into a set, so duplicate ids collapse. IsControlHidden checks this
     * set.
     */
    private void SetHiddenControls(String setupFile) {
    	String json = Tools.ExtractTag("<HC>", "</HC>", setupFile);
    	if (null != json) json = StringEscapeUtils.unescapeXml(json);
    	
		if (null != json && json.length() > 0) {
			try {
				Gson gson = new GsonBuilder().create();				
		        List<String> hiddenList = gson.fromJson(json, new TypeToken<List<String>>() {}.getType());
		        if (null != hiddenList)
		        	_HiddenControls = new HashSet<String>(hiddenList);
    		} catch (Exception e) {
			}
		}
    }

    /**
     * Uses the same JSON string-list format as <HC>, but reads <RC> into _RemovedControls.
     */
    private void SetRemovedControls(String setupFile) {
    	String json = Tools.ExtractTag("<RC>", "</RC>", setupFile);
    	if (null != json) json = StringEscapeUtils.unescapeXml(json);
    	
		if (null != json && json.length() > 0) {
			try {
				Gson gson = new GsonBuilder().create();				
		        List<String> removedList = gson.fromJson(json, new TypeToken<List<String>>() {}.getType());
		        if (null != removedList)
		        	_RemovedControls = new HashSet<String>(removedList);
    		} catch (Exception e) {
			}
		}
    }
    
    /**
     * Each enabled entry whose Id matches an INDEX_FONT_SIZE_* constant overwrites one font size.
     * When two entries share an Id, the later one wins. Null or disabled entries are skipped. If
     * the JSON decodes to null, the loop throws, and the outer catch leaves all sizes as they
     * were.
     */
    private void SetControlFontSizes(String setupFile) {
    	String json = Tools.ExtractTag("<CFS>", "</CFS>", setupFile);
    	if (null != json) json = StringEscapeUtils.unescapeXml(json);
    	
		if (null != json && json.length() > 0) {
			try {
				Gson gson = new GsonBuilder().create();
				List<AppFontSizeOverride> appFontSizeOverrides = gson.fromJson(json, new TypeToken<List<AppFontSizeOverride>>() {}.getType());
		        for (AppFontSizeOverride fontSizeOverride : appFontSizeOverrides) {
		        	if (null != fontSizeOverride && fontSizeOverride.Enabled) {
		        		try {
		        			switch (fontSizeOverride.Id) {
		        				case INDEX_FONT_SIZE_BUTTON: this.ButtonFontSize = fontSizeOverride.FontSize; break;
		        				case INDEX_FONT_SIZE_SECTION: this.SectionFontSize = fontSizeOverride.FontSize; break;
		        				case INDEX_FONT_SIZE_TEXT: this.TextFontSize = fontSizeOverride.FontSize; break;
		        				case INDEX_FONT_SIZE_INSTRUCTION: this.InstructionFontSize = fontSizeOverride.FontSize; break;
		        				case INDEX_FONT_SIZE_SESSION_DETAILS: this.SessionDetailsFontSize = fontSizeOverride.FontSize; break;
		        				case INDEX_FONT_SIZE_SESSION_SUB_DETAILS: this.SessionSubDetailsFontSize = fontSizeOverride.FontSize; break;
		        			}
		        		} catch (Exception e) {
		        			
		        		}
		        	}
		        }
    		} catch (Exception e) {
			}
		}
    }
    
    /**
     * Stores the localization entries as an array. GetLanguageLocalization searches it by Id.
     */
    private void SetTextLocalization(String setup) {
    	String json = Tools.ExtractTag("<TL>", "</TL>", setup);
    	if (null != json) json = StringEscapeUtils.unescapeXml(json);
		if (null != json && json.length() > 0) {
			try {
				Gson gson = new GsonBuilder().create();
				_Localization = gson.fromJson(json, new TypeToken<PriradexSetupFileLocalization[]>() {}.getType());
    		} 
			catch (Exception e) {
    			Log.e("SwiftLeads", "Failed parsing localization");
			}
		}
    }
    
    public HashMap<Integer, ExperientSessionCapacity> _ExperientSessionCapacity = null;
    
    /**
     * Indexes the capacity entries by getIndex(). If two entries share an index, the later one
     * wins. The existing map is replaced only when the parsed array has at least one entry.
     */
    private void ParseExperientSessionCapacity(String setup) {
    	String text = Tools.ExtractTag("<CP>", "</CP>", setup);
    	if (null != text) text = StringEscapeUtils.unescapeXml(text);
		if (null != text && text.length() > 0) {
			try {
				Gson gson = new GsonBuilder().create();
				ExperientSessionCapacity[] sessionCapacity = gson.fromJson(text, new TypeToken<ExperientSessionCapacity[]>() {}.getType());
		    	if (null != sessionCapacity & sessionCapacity.length > 0) {
		    		HashMap<Integer, ExperientSessionCapacity> newMap = new HashMap<Integer, ExperientSessionCapacity>();
		    		for (ExperientSessionCapacity esc : sessionCapacity) {
		    			newMap.put(esc.getIndex(), esc);
		    		}
		    		_ExperientSessionCapacity = newMap;
		    	}
    		} 
			catch (Exception e) {
    			Log.e("SwiftLeads", "Failed parsing localization");
			}
		}
    }
    
    /**
     * Values for QualifierDisplayStyle. <QSD> is stored without a range check, so other numbers
     * can appear there.
     */
    public static final int QUALIFIER_DISPLAY_STYLE_LIST = 1;
    public static final int QUALIFIER_DISPLAY_STYLE_CAROUSEL = 2;
    public static final int QUALIFIER_DISPLAY_STYLE_PAGED = 3;
    
    /**
     * Starting font sizes. <CFS> overrides them, and so does the special setup id in the
     * constructor.
     */
    public static final int DEFAULT_BUTTON_FONT_SIZE = 14;
    public static final int DEFAULT_SECTION_FONT_SIZE = 12;
    public static final int DEFAULT_TEXT_FONT_SIZE = 18;
    public static final int DEFAULT_INSTRUCTION_FONT_SIZE = 16;
    public static final int DEFAULT_SESSION_DETAILS_FONT_SIZE = 15;
    public static final int DEFAULT_SESSION_SUB_DETAILS_FONT_SIZE = 13;
    
    public int ButtonFontSize = DEFAULT_BUTTON_FONT_SIZE;
    public int SectionFontSize = DEFAULT_SECTION_FONT_SIZE;
    public int TextFontSize = DEFAULT_TEXT_FONT_SIZE;
    public int InstructionFontSize = DEFAULT_INSTRUCTION_FONT_SIZE;
    public int SessionDetailsFontSize = DEFAULT_SESSION_DETAILS_FONT_SIZE;
    public int SessionSubDetailsFontSize = DEFAULT_SESSION_SUB_DETAILS_FONT_SIZE;
    
    public int _BannerLogoMaxHeight = DEFAULT_BANNER_HEIGHT_PX;
    /**
     * Replaced by <ISC> and <IMB> when those tags are non-empty. Otherwise these defaults are
     * restored.
     */
    public static final String DEFAULT_SCANNER_INSTRUCTIONS = "To begin scanning a barcode, press and hold either button located on side of the scanner";
    public static final String DEFAULT_CAMERA_INSTRUCTIONS = "To begin scanning a barcode, press the Scan button";	
    public String ScannerInstructions = DEFAULT_SCANNER_INSTRUCTIONS;
    public String CameraInstructions = DEFAULT_CAMERA_INSTRUCTIONS;
    
    /**
     * Color.parseColor turns each hex string into a packed ARGB int once, at class load.
     */
    public static final int DEFAULT_COLOR_LOGO_BACKGROUND = Color.parseColor("#000000");
    public static final int DEFAULT_COLOR_BUTTON_BACKGROUND = Color.parseColor("#F3AE1B");
	public static final int DEFAULT_COLOR_BUTTON_TEXT = Color.parseColor("#000000");
    public static final int DEFAULT_COLOR_APP_BACKGROUND = Color.parseColor("#000000");
    public static final int DEFAULT_COLOR_APP_TEXT = Color.parseColor("#FFFFFF");
    public static final int DEFAULT_COLOR_FOOTER_BACKGROUND = Color.parseColor("#000000");
    public static final int DEFAULT_COLOR_FOOTER_TEXT = Color.parseColor("#FB9F37");
    public static final int DEFAULT_COLOR_SECTION_BACKGROUND = Color.parseColor("#F9B01F");
    public static final int DEFAULT_COLOR_SECTION_TEXT = Color.parseColor("#000000");
    public static final int DEFAULT_COLOR_TEXTBOX_TEXT = Color.parseColor("#000000");
    public static final int DEFAULT_COLOR_TEXTBOX_BACKGROUND = Color.parseColor("#FFFFFF");
    public static final int DEFAULT_COLOR_PAGE_HEADER_BACKGROUND = Color.parseColor("#F9B01F");
    public static final int DEFAULT_COLOR_PAGE_HEADER_TEXT = Color.parseColor("#000000");
    
    public int colorLogoBackground = DEFAULT_COLOR_LOGO_BACKGROUND;
    public int colorButtonBackground = DEFAULT_COLOR_BUTTON_BACKGROUND;
    public int colorButtonText = DEFAULT_COLOR_BUTTON_TEXT;
    public int colorAppBackground = DEFAULT_COLOR_APP_BACKGROUND;
    public int colorAppText = DEFAULT_COLOR_APP_TEXT;
    public int colorFooterBackground = DEFAULT_COLOR_FOOTER_BACKGROUND;
    public int colorFooterText = DEFAULT_COLOR_FOOTER_TEXT;
    public int colorSectionBackground = DEFAULT_COLOR_SECTION_BACKGROUND;
    public int colorSectionText = DEFAULT_COLOR_SECTION_TEXT;
    public int colorTextBoxText = DEFAULT_COLOR_TEXTBOX_TEXT;
    public int colorTextBoxBackground = DEFAULT_COLOR_TEXTBOX_BACKGROUND;
    public int colorPageHeaderBackground = DEFAULT_COLOR_PAGE_HEADER_BACKGROUND;
    public int colorPageHeaderText = DEFAULT_COLOR_PAGE_HEADER_TEXT;
    
    public int QualifierDisplayStyle = QUALIFIER_DISPLAY_STYLE_LIST;
    
    /**
     * The Gson target for one <CA> entry. Key is compared with INDEX_COLOR_*, and Value is a hex
     * color string without '#'.
     */
    private class KeyValuePair<T> {
    	public int Key;
    	public T Value;
    }
    
    /**
     * Every color is first reset to its default. This way a missing <CA> tag, or a key absent from
     * it, yields the default rather than a value from an earlier parse.
     */
    private void ReadAppColors(String setupFile) {
    	
    	colorLogoBackground = DEFAULT_COLOR_LOGO_BACKGROUND;
    	colorButtonBackground = DEFAULT_COLOR_BUTTON_BACKGROUND;
    	colorButtonText = DEFAULT_COLOR_BUTTON_TEXT;
    	colorAppBackground = DEFAULT_COLOR_APP_BACKGROUND;
    	colorAppText = DEFAULT_COLOR_APP_TEXT;
    	colorFooterBackground = DEFAULT_COLOR_FOOTER_BACKGROUND;
    	colorFooterText = DEFAULT_COLOR_FOOTER_TEXT;
    	colorSectionBackground = DEFAULT_COLOR_SECTION_BACKGROUND;
    	colorSectionText = DEFAULT_COLOR_SECTION_TEXT;
    	colorTextBoxText = DEFAULT_COLOR_TEXTBOX_TEXT;
    	colorTextBoxBackground = DEFAULT_COLOR_TEXTBOX_BACKGROUND;
    	colorPageHeaderBackground = DEFAULT_COLOR_PAGE_HEADER_BACKGROUND;
    	colorPageHeaderText = DEFAULT_COLOR_PAGE_HEADER_TEXT;
    	
    	String colorsListText = Tools.ExtractTag("<CA>", "</CA>", setupFile);
    	if (null != colorsListText) colorsListText = StringEscapeUtils.unescapeXml(colorsListText);
    	if (null != colorsListText && colorsListText.length() > 0) {
    		try {
    			Gson gson = new GsonBuilder().create();
    			List<KeyValuePair<String>> colorPairs = gson.fromJson(colorsListText, new TypeToken<List<KeyValuePair<String>>>() {}.getType());
    			for (KeyValuePair<String> colorPair : colorPairs) {
    				try {
    					// Prepends '#', so "FF0000" parses as "#FF0000". An invalid or null Value
    					// throws inside this inner try and is logged, and the remaining pairs are
    					// still applied.
    					int col = Color.parseColor("#" + colorPair.Value);
    					switch (colorPair.Key) {
				    		case INDEX_COLOR_LOGO_BACKGROUND: colorLogoBackground = col; break;
				    		case INDEX_COLOR_BUTTON_BACKGROUND: colorButtonBackground = col; break;
				    		case INDEX_COLOR_BUTTON_TEXT: colorButtonText = col; break;
				    		case INDEX_COLOR_APP_BACKGROUND: colorAppBackground = col; break;
				    		case INDEX_COLOR_APP_TEXT: colorAppText = col; break;
				    		case INDEX_COLOR_FOOTER_BACKGROUND: colorFooterBackground = col; break;
				    		case INDEX_COLOR_FOOTER_TEXT: colorFooterText = col; break;
				    		case INDEX_COLOR_SECTION_BACKGROUND: colorSectionBackground = col; break;
				    		case INDEX_COLOR_SECTION_TEXT: colorSectionText = col; break;
				    		case INDEX_COLOR_TEXTBOX_BACKGROUND: colorTextBoxBackground = col; break;
				    		case INDEX_COLOR_TEXTBOX_TEXT: colorTextBoxText = col; break;
				    		case INDEX_COLOR_PAGE_HEADER_BACKGROUND: colorPageHeaderBackground = col; break;
				    		case INDEX_COLOR_PAGE_HEADER_TEXT: colorPageHeaderText = col; break;
    					}
    				} catch (Exception innerEx) {
    					Log.e("SwiftLeads", "Failed parsing color: " + colorPair.Value);
    				}
    			}
    		} catch (Exception outerEx) {
    			Log.e("SwiftLeads", "Failed parsing colors list");
    		}
    	}
    }

    /**
     * Prefers the <Fields> JSON list. Without it, one field is built per FieldSequence entry: its
     * index is the position, its label is looked up in FieldNames by code, and its code is the
     * entry parsed in base 10. This needs SetupFieldNames to have run first.
     */
    private void SetJsonFields(String setupFile) {
		String json = Tools.ExtractTag("<Fields>", "</Fields>", setupFile);
		if (null != json) json = StringEscapeUtils.unescapeXml(json);
		
		if (null != json && json.length() > 0) {
			try {
				Gson gson = new GsonBuilder().create();
		        _Fields = gson.fromJson(json, new TypeToken<List<PriradexSetupFileField>>() {}.getType());
    		} catch (Exception e) {
    			Log.e("SwiftLeads", "Failed parsing fields list");
			}
		} else {
			List<PriradexSetupFileField> fields = new ArrayList<PriradexSetupFileField>();
			for (int i = 0; i < FieldSequence.size(); ++i) {
				String code = FieldSequence.elementAt(i);
				PriradexSetupFileField field = new PriradexSetupFileField();
				field.setIndex(i);
				field.setLabel(QRLeadsTools._ExtractTag("<" + code + ">", "</" + code + ">", FieldNames));
				try {
					// A code that is not numeric leaves the field's code unset. The field is still
					// added.
					field.setCode(Integer.parseInt(code, 10));
				} catch (Exception anotherEx) {
				}
				// For this one setup id, the field at position 17 is marked as a color field, and
				// a Meta is created for it if it has none.
				if (gIniFileId == 8596 && i == 17) {
					PriradexSetupFileField.Meta meta = field.getMeta();
					if (null == meta) meta = new PriradexSetupFileField.Meta();
					meta.set_ColorField(true);
					field.setMeta(meta);
				}
				fields.add(field);
			}
			_Fields = fields;
		}
    }
    
    /**
     * Accepts dates in "yyyy-MM-dd'T'HH:mm:ss" and also registers QRLeadsTools.DateDeserializer
     * for Date. On failure the previous rules are kept and an error is logged.
     */
    public void SetAccessControlRules(String json) {
    	try {
    		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").registerTypeAdapter(Date.class, new QRLeadsTools.DateDeserializer()).create();
            _AccessControlRules = gson.fromJson(json, new TypeToken<PriradexSetupSession.SessionAccessControlRule[]>() {}.getType());
    	} catch (Exception e) {
    		Log.e("SwiftLeads", "Failed parsing session locations");
    	}
    }
    
    private void SetJsonAccessConrolRules(String setupFile) {
		String json = Tools.ExtractTag("<ACR>", "</ACR>", setupFile);
		if (null != json) json = StringEscapeUtils.unescapeXml(json);
		
		if (null != json && json.length() > 0) { 
			SetAccessControlRules(json);
		}
    }
    
    public List<PriradexSessionLocation> _SessionLocations;
    
    /**
     * Deserializes the list of session locations with the same date pattern.
     * GetSessionLocationById searches the result.
     */
    public void SetSessionLocations(String json) {
    	try {
    		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
    		_SessionLocations = gson.fromJson(json, new TypeToken<List<PriradexSessionLocation>>() {}.getType());
    	} catch (Exception e) {
    		Log.e("SwiftLeads", "Failed parsing session locations");
    	}
    }
    
    private void SetJsonSessionLocations(String setupFile) {
		String json = Tools.ExtractTag("<SL>", "</SL>", setupFile);
		if (null != json) json = StringEscapeUtils.unescapeXml(json);
		if (null != json && json.length() > 0) { 
			SetSessionLocations(json);
		}
    }
    
    public List<PriradexSetupSession> _Sessions;
    
    /**
     * After parsing, sessions are sorted in ascending get_Index() order. The positions returned by
     * GetSessionAtIndex and GetSessionIndexBy* therefore follow that index, not the order in the
     * JSON.
     */
    public void SetSessions(String json) {
    	try {
    		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").registerTypeAdapter(Date.class, new QRLeadsTools.DateDeserializer()).create();
    		_Sessions = gson.fromJson(json, new TypeToken<List<PriradexSetupSession>>() {}.getType());
    		if (null != _Sessions) {
    			Collections.sort(_Sessions, new Comparator<PriradexSetupSession>() {
					@Override
					public int compare(PriradexSetupSession first, PriradexSetupSession second) {
						// Returns -1, 0 or 1 by comparing the indexes directly.
						return first.get_Index() < second.get_Index() ? -1 : first.get_Index() > second.get_Index() ? 1 : 0;
					}
					
				});
    		}
    	} catch (Exception e) {
    		Log.e("SwiftLeads", "Failed parsing session list");
    	}
    }
    
    private void SetJsonSessions(String setupFile) {
    	String json = Tools.ExtractTag("<JSL>", "</JSL>", setupFile);
    	if (null != json) json = StringEscapeUtils.unescapeXml(json);
    	
    	if (null != json && json.length() > 0) {
    		SetSessions(json);
    	}
    }
    
    /**
     * Null unless <EMV> holds JSON that maps to MinimumAppVersion.
     */
    public MinimumAppVersion _Minimum_Version_Enforcement;
    
    private void SetMinimumAppVersionEnforcement(String setupFile) {
    	String json = Tools.ExtractTag("<EMV>", "</EMV>", setupFile);
    	if (null != json) json = StringEscapeUtils.unescapeXml(json);
    	
    	if (null != json && json.length() > 0) {
    		try { 
    			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
    			_Minimum_Version_Enforcement = gson.fromJson(json, new TypeToken<MinimumAppVersion>() {}.getType());
    		} catch (Exception e) {
    			Log.e("SwiftLeads", "Failed parsing minimum version enforcement rules");
    		}
    	}
    }
    
    /**
     * Reads an integer list from <MF>. If the tag is empty, fails to parse or gives an empty list,
     * the list is rebuilt from ScreenSequence instead, so ScreenSequence must already be parsed.
     */
    private void SetManualEntryFields(String setupFile) {
    	String json = Tools.ExtractTag("<MF>", "</MF>", setupFile);
    	if (null != json) json = StringEscapeUtils.unescapeXml(json);
    	
    	if (null != json && json.length() > 0) {
    		try {
    			Gson gson = new GsonBuilder().create();
    			ManualEntryFields = gson.fromJson(json, new TypeToken<ArrayList<Integer>>() {}.getType());
    		} catch (Exception e) {
    			Log.e("SwiftLeads", "Failed parsing Manual Fields");
    		}
    	}
    	
    	// Keeps only ScreenSequence entries that parse as integers. For example, ["14","15","x"]
    	// gives [14,15] and logs one error for "x".
    	if (ManualEntryFields == null || ManualEntryFields.size() == 0) {
    		ManualEntryFields= new ArrayList<Integer>();
    		for (int i = 0; i < ScreenSequence.size(); i++) {
    			try {
    				ManualEntryFields.add(Integer.parseInt(ScreenSequence.get(i)));
    			} 
    			catch (NumberFormatException ex) { Log.e("SwiftLeads", "Failed parsing Manual Fields 2"); }
    		}
    	}
    }

	/**
	 * ShowType becomes 1 for an "_NRT" show name, for the Experient server when <OL> is "N", or
	 * when character 46 of QRLeadsParams.SPSetup is '1'. Otherwise it becomes 0.
	 */
	private void SetShowType() {
		// indexOf(...) > 0 means that an "_NRT" at the very start of the show name does not count.
		if(QRLeadsParams.ShowName.toUpperCase().indexOf("_NRT")>0  || (QRLeadsParams.UseExperientServer && OffLine.compareTo("N")==0)){//If NRT or if Experient and not intended to work offline
			ShowType = 1;
		}else{
			// The null and length checks keep charAt(46) from throwing on a short or missing
			// SPSetup.
			if(QRLeadsParams.SPSetup != null && QRLeadsParams.SPSetup.length()>=47 && QRLeadsParams.SPSetup.charAt(46)=='1' )
				ShowType = 1;
			else
				ShowType = 0;
		}
	}

	/**
	 * The default text is used only when the tag is empty. Text that is not an integer yields -1
	 * whatever the default is, so "<QL>abc</QL>" gives -1.
	 */
	private int SetIntegerFlag(String head, String closed, String acceptedDefaultValue, String setup) {
		int Flag;
		String temp = Tools.ExtractTag(head, closed, setup);
		if(temp.length()==0){
			temp = acceptedDefaultValue;
		}
		try{
			Flag = Integer.parseInt(temp);
		}catch(NumberFormatException exe) {
			Flag = -1;
		}
		return Flag;
	}

    /**
     * Session control is on when JSON sessions or legacy titles exist, so this must run after
     * SetJsonSessions and SetSessionControlTitles. The <ST> codes AC, IA, AS, BS and ACAT turn on
     * access control. ATAT and ACAT turn on already-tagged mode, so ACAT sets both flags.
     */
    private void SetIsSessionControl(String setup) {  
    	gIsAccessControl = false; // reset before setting if access control           
    	if (_Sessions != null && _Sessions.size() > 0) {
			gIsSessionControl = true;
    	} else if (SessionControlTitles != null && SessionControlTitles.size() > 0) {
			gIsSessionControl = true;
		} else {
			gIsSessionControl = false;
		}
    	SessControlCode = Tools.ExtractTag("<ST>", "</ST>", setup);
		if(SessControlCode.compareTo("AC") == 0 || SessControlCode.compareTo("IA") == 0 || SessControlCode.compareTo("AS") == 0 || SessControlCode.compareTo("BS") == 0 || SessControlCode.compareTo("ACAT") == 0) {	    		
			gIsAccessControl = true;
    	} else {
    		gIsAccessControl = false;
    	}
    	if (SessControlCode.compareTo("ATAT") == 0 || SessControlCode.compareTo("ACAT")  == 0) { 	    		
			IsAlreadyTagged = true;
    	} else {
    		IsAlreadyTagged = false;
    	}
	}
	
    /**
     * Writes a delay in seconds into QRLeadsParams: 20 for already-tagged mode, 30 for access
     * control and 240 otherwise. It reads flags that SetIsSessionControl sets, which is why
     * SetParsingRules calls it last.
     */
    public void SetAutoSendTime() {	
    	if(IsAlreadyTagged)    		 
			QRLeadsParams.OldTransDelay = 20;
    	else if (gIsAccessControl)    		 
			QRLeadsParams.OldTransDelay = 30;
    	else
			QRLeadsParams.OldTransDelay = 240;

    	// Needs QRLeadsParams.SPSetup to be non-null and at least 49 characters long. Here the
    	// dynamic delay replaces the fixed one, using integer division: the default 300000 ms
    	// becomes 300 s, and 1500 ms would become 1 s.
    	if (QRLeadsParams.SPSetup.charAt(48) == '1') {
			QRLeadsParams.OldTransDelay = _DynamicTransactionSendDelayMilli/1000;
		}
		
		// The resend time difference is kept equal to the delay just chosen.
		QRLeadsParams.SendOldTransactionTimeDiff = QRLeadsParams.OldTransDelay;			
		
	}
    
    /**
     * Returns the character that follows the first space. "ASCII 9" gives char 9 and "CHAR |"
     * gives '|'. Text with neither keyword, or with no space, gives char 0. A non-numeric ASCII
     * value throws NumberFormatException to the caller.
     */
    public char ParseControlChar(String controlString){
    	char control = 0;
    	int keywordIndex = controlString.indexOf("ASCII");
		if(keywordIndex >-1){
			int spaceIndex = controlString.indexOf(32);
			if(spaceIndex>-1)
				control =(char) Integer.parseInt(controlString.substring(spaceIndex+1,controlString.length()));
		}else{
			keywordIndex = controlString.indexOf("CHAR");
			if(keywordIndex >-1){
				int spaceIndex = controlString.indexOf(32);
				if(spaceIndex>-1)
					control = controlString.substring(spaceIndex+1,controlString.length()).charAt(0);
			}
		}
		return control;
    }
    
	/**
	 * Rebuilds CharsToRemove from a comma-separated list and replaces what SetControlChar stored.
	 * Example: for "CHAR |,ASCII 13", the comma at 6 adds '|' and oldControlIndex becomes 7. The
	 * next search returns -1, and ++ turns it into 0, which is below the length, so "ASCII 13"
	 * adds char 13.
	 */
	private void SetControlCharExperient(String ExtractedTag) {
		StringBuffer SB = new StringBuffer("");
		if(ExtractedTag.length()>0){			
	    	int oldControlIndex =0;
    		int ControlIndex;
			while(true){
				ControlIndex = ExtractedTag.indexOf(',',oldControlIndex);
				if(ControlIndex <= 0)
					break;
				SB.append(ParseControlChar(ExtractedTag.substring(oldControlIndex,ControlIndex)));
				++ControlIndex;
				if(ControlIndex < ExtractedTag.length())
					oldControlIndex= ControlIndex;
				else
					break;
			}
			// the last control char, no commas after
			++ControlIndex;
			// Reaching here with ControlIndex = -1 after ++ gives 0, so the text after the last
			// comma, or a whole single item, is parsed. After a trailing comma, ControlIndex has
			// passed the end and nothing more is added.
			if(ControlIndex < ExtractedTag.length())
				SB.append(ParseControlChar(ExtractedTag.substring(oldControlIndex,ExtractedTag.length())));
		}
		CharsToRemove = SB.toString();		 
	}
    
	/**
	 * Uses the same comma-list parsing as SetControlCharExperient, but reads <CONTROLCHAR>
	 * directly. With an empty tag, CharsToRemove becomes empty.
	 */
	private void SetControlChar(String setup){				
		StringBuffer SB = new StringBuffer("");
		String ExtractedTag = Tools.ExtractTag("<CONTROLCHAR>","</CONTROLCHAR>",setup);
		if(ExtractedTag.length()>0){			
	    	int oldControlIndex =0;
    		int ControlIndex;
			while(true){
				ControlIndex = ExtractedTag.indexOf(',',oldControlIndex);
				if(ControlIndex <= 0)
					break;
				SB.append(ParseControlChar(ExtractedTag.substring(oldControlIndex,ControlIndex)));
				++ControlIndex;
				if(ControlIndex < ExtractedTag.length())
					oldControlIndex= ControlIndex;
				else
					break;
			}
			// the last control char, no commas after
			++ControlIndex;
			if(ControlIndex < ExtractedTag.length())
				SB.append(ParseControlChar(ExtractedTag.substring(oldControlIndex,ExtractedTag.length())));
		}
		CharsToRemove = SB.toString();		
	}
	
	/**
	 * Splits the tag text on delim. Consecutive delimiters keep an empty entry, so "a  b" gives
	 * ["a","","b"]. An empty tag gives one empty string, not an empty vector.
	 */
	private Vector<String> SetSequenceString(String head,String closed, char delim, String setup) {
		  		
		Vector<String> FSequence = new Vector<String>();
		String temp = Tools.ExtractTag(head,closed,setup);	
		// The leading backslash makes delim a literal in the regex, so '|' splits on a pipe rather
		// than acting as alternation. The -1 limit keeps trailing empty tokens, so the loop count
		// covers every piece.
		String[] tokens = temp.split("\\" + Character.toString(delim), -1 );		
		int tokenCount = tokens.length;
		int NewIndex = 0;					
		int OldIndex = 0;					
		String seq = "";
        for( int i=0;  i< tokenCount;  i++ )	{        	
			NewIndex = temp.indexOf(delim,OldIndex);
			if(NewIndex > 0){	
				seq = temp.substring(OldIndex,NewIndex);
				if(temp.length()>0)
					FSequence.addElement(seq);
				OldIndex = NewIndex+1;
				if(OldIndex>temp.length())
					break;
			}
			else{
				seq = temp.substring(OldIndex,temp.length());
				FSequence.addElement(seq);					
				break;						
			}		
		}	
		return FSequence;
		
	}
	
	/**
	 * Codes are compared exactly as strings. A code that is none of the four leaves all the
	 * indexes unchanged.
	 */
	private void SetFieldIndexes(int index, String fld) {
		if(fld.compareTo(FIRSTNAME_CODE) == 0) {
			FirstNameIndex = index;
		} else if(fld.compareTo(LASTNAME_CODE) == 0) {
			LastNameIndex = index;
		} else if(fld.compareTo(EMAIL_CODE) == 0) {
			EmailIndex = index;
		} else if(fld.compareTo(COMPANY_CODE) == 0) {
			CompanyIndex = index;
		} 
	}
	
	/**
	 * Splits like SetSequenceString, but for at most 2000 pieces, and calls SetFieldIndexes once
	 * for each piece with its position. Example: "1 14 15 " gives ["1","14","15"] with
	 * FirstNameIndex 1 and LastNameIndex 2, and the trailing space adds no empty entry.
	 */
	private Vector<String> SetSequenceStringFieldsSequence(String head,String closed, char delim, String setup) {		  		
		Vector<String> FSequence = new Vector<String>();
		String temp = Tools.ExtractTag(head,closed,setup);	
		String seq = "";
		int OldIndex = 0;
		int NewIndex = 0;	
		for(int i = 0; i < 2000; ++i) {	
			NewIndex = temp.indexOf(delim,OldIndex);
			if(NewIndex > 0){	
				seq = temp.substring(OldIndex,NewIndex);
				FSequence.addElement(seq);
				++NewIndex;
				if(NewIndex<temp.length())
				{
					OldIndex = NewIndex;
				}else{
					// trailing delimiter: nothing follows
					SetFieldIndexes(i,seq);
					break;
				}
			}
			else{
				seq = temp.substring(OldIndex,temp.length());
				FSequence.addElement(seq);					
				SetFieldIndexes(i,seq);
				break;						
			}
			SetFieldIndexes(i,seq);
		}	
		return FSequence;		
	}
	
	/**
	 * Splits the tag on delim like the string versions and parses each piece as an int. A
	 * non-numeric piece throws NumberFormatException to the caller.
	 */
	private Vector<Integer> SetSequenceInteger(String head,String closed, char delim, String setup ) {
		Vector<Integer> FSequence = new Vector<Integer>();
		String temp = Tools.ExtractTag(head,closed,setup);	
		String seq = "";
		int OldIndex = 0;
		int NewIndex = 0;	
		for(int i = 0; i < 2000; ++i) {	
			NewIndex = temp.indexOf(delim,OldIndex);
			if(NewIndex > 0){	
				seq = temp.substring(OldIndex,NewIndex);
				FSequence.addElement(new Integer(Integer.parseInt(seq)));
				++NewIndex;
				if(NewIndex<temp.length())
				{
					OldIndex = NewIndex;
				}
			}
			else{
				seq = temp.substring(OldIndex,temp.length());
				FSequence.addElement(new Integer(Integer.parseInt(seq)));				
				break;						
			}
		}	
		return FSequence;		
	}
	
	/**
	 * Scans one character at a time. The result always holds at least one element: "a,,b" gives
	 * ["a","","b"], "" gives [""], and a trailing delimiter adds a final "". When trim is set,
	 * each piece is trimmed before it is added.
	 */
	public Vector<String> SplitString(String source,char delim,boolean trim){
		
		Vector<String> sb = new Vector<String>();
		
		String s;
		
		s = new String();
		
		for ( int i = 0; i < source.length(); i++ ) {
			if ( source.charAt (i) == delim) {
				if ( trim ) {
					s = s.trim();
				}				
				sb.add (s);
				s = new String();
			}
			else {
				s += source.charAt (i);
			}
		}

		if (trim) {
			s = s.trim();
		}
		sb.add (s);
		return sb;
	}
    
	/**
	 * Uses the same "ASCII n" or "CHAR c" parsing as ParseControlChar, but stores the result in
	 * gDelim. If neither keyword is present, gDelim keeps its previous value.
	 */
	private boolean SetFieldDelimiter(String setup){		
		String  ExtractedTag = Tools.ExtractTag("<BARDELIMITER>","</BARDELIMITER>",setup);
		int keywordIndex = ExtractedTag.indexOf("ASCII");
		if(keywordIndex >-1){
			int spaceIndex = ExtractedTag.indexOf(32);
			if(spaceIndex>-1)
				gDelim =(char) Integer.parseInt(ExtractedTag.substring(spaceIndex+1,ExtractedTag.length()));
		}else{
			keywordIndex = ExtractedTag.indexOf("CHAR");
			if(keywordIndex >-1){
				int spaceIndex = ExtractedTag.indexOf(32);
				if(spaceIndex>-1)
					gDelim = ExtractedTag.substring(spaceIndex+1,ExtractedTag.length()).charAt(0);
			}
		}	
		return gDelim == -1?false:true;		
	}

	/**
	 * Only the exact text "K" turns default questions on.
	 */
	public void SetDefaultQuestions(String setup) {
		String temp = Tools.ExtractTag("<DEFAULTQUESTIONS>","</DEFAULTQUESTIONS>",setup);
		if(temp.compareTo("K") == 0)
			gIsDefaultQuestions = true;
		else
			gIsDefaultQuestions = false;
	}
	
	/**
	 * A missing or empty tag counts as 0; text that is not an integer gives -1.
	 */
	private void SetCustomQuestionsNumber(String setup) {		
		gCustomQuestionsNumber = SetIntegerFlag("<CUSTOMQUESTIONSN>","</CUSTOMQUESTIONSN>","0",setup);
		if(gCustomQuestionsNumber>0)
			gIsCustomQuestions = true;
		else
			gIsCustomQuestions = false;
	}
	
	/**
	 * Reads <TM> as "a:b:". The result is (a*60 + b) * 60000. With no usable first colon, a is 0
	 * and b is 10, which gives 600000. A non-numeric part throws NumberFormatException to the
	 * caller.
	 */
	public int SetTimerValue(String setup) {
		int time = 10;
		String temp = Tools.ExtractTag("<TM>","</TM>",setup);
		int minutes = 0;
		if(temp.length()>0){
			int firstC = temp.indexOf(":");
			if(firstC >0 ){
				minutes = Integer.parseInt(temp.substring(0,firstC));
				if (firstC + 1 < temp.length()) {
					int secondC = temp.indexOf(":", firstC + 1);
					// "1:30:" gives a=1 and b=30, so (60+30)*60000 = 5400000. "2:30" has no second
					// colon, so b stays 10: (120+10)*60000 = 7800000.
					if (firstC > 0) {
						if (secondC > firstC) {
							time = Integer.parseInt(temp.substring(firstC + 1,
									secondC));
						}
					}
				}
			}
		}
		
		time = (minutes * 60 + time) * 60000;

		return time;
		
	}
	
	/**
	 * Appends each <F><C>code</C><N>name</N></F> found in <FN> to FieldNames as
	 * "<code>name</code>", after the predefined labels.
	 */
	private void SetupFieldNames(String setup) {
		FieldNames = PredefinedLabels;
		String ExtractedTag = Tools.ExtractTag("<FN>","</FN>",setup);			
		while(true){
			String ExtractedTag2 = Tools.ExtractTag("<F>","</F>",ExtractedTag);
			if(ExtractedTag2.length() > 0){
				String cod = Tools.ExtractTag("<C>","</C>",ExtractedTag2);
				String nam = Tools.ExtractTag("<N>","</N>",ExtractedTag2);
				FieldNames +="<"+cod+">"+nam+"</"+cod+">";			
				// Removing the block just handled lets the next ExtractTag reach the following
				// <F>. Without this step the loop would keep finding the same entry.
				ExtractedTag = ExtractedTag.replace("<F>"+ExtractedTag2+"</F>","");
			}
			else
				break;
		}		
	}

	/**
	 * Uses the same "ASCII n" or "CHAR c" parsing as SetFieldDelimiter, but reads <RD> into
	 * RealFieldDelimiter.
	 */
	private boolean SetRealFieldDelimiter(String setup){		
		String  ExtractedTag = Tools.ExtractTag("<RD>","</RD>",setup);

		int keywordIndex = ExtractedTag.indexOf("ASCII");
		if(keywordIndex >-1){
			int spaceIndex = ExtractedTag.indexOf(32);
			if(spaceIndex>-1){
				String asciiCode = ExtractedTag.substring(spaceIndex+1,ExtractedTag.length());
				asciiCode.getBytes();
				RealFieldDelimiter = (char)Integer.parseInt(asciiCode);
			}
		}else{
			keywordIndex = ExtractedTag.indexOf("CHAR");
			if(keywordIndex >-1){
				int spaceIndex = ExtractedTag.indexOf(32);
				if(spaceIndex>-1)
					RealFieldDelimiter = ExtractedTag.substring(spaceIndex+1,ExtractedTag.length()).charAt(0);
			}
		}	
		return RealFieldDelimiter == -1?false:true;		
	}
	
	/**
	 * Sets QRLeadsParams.SetupExpired from QRLeadsTools.CompareDate(EndDate, ServerTime): a
	 * negative result means expired. When either date is null, the flag is left as it was.
	 */
	public void SetSetupExpiration(){
		if(this.EndDate != null && this.ServerTime!= null){				
			if(QRLeadsTools.CompareDate(this.EndDate  ,this.ServerTime ) < 0) {
				QRLeadsParams.SetupExpired = true;
			}else
				QRLeadsParams.SetupExpired = false;				
		}
	}
	
	public void SetParsingRules (String setup) {
		// <IFL> holds one tag per field code, each with comma-separated hex codes. It is used
		// below to add to the control-character list.
		String Fields =  Tools.ExtractTag("<IFL>","</IFL",setup);
		String startDate = Tools.ExtractTag("<SDS>","</SDS>",setup);
		String endDate = Tools.ExtractTag("<EDS>","</EDS>",setup);
		
		// Uses a two-digit 12-hour hour with an English AM/PM marker. A parse failure only prints
		// the stack trace and leaves the date null.
		SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy hh:mm a", Locale.ENGLISH);
		
		if(startDate.length() >0){
		  try {
			StartDate = dateFormat.parse(startDate);
		  } catch (ParseException e) {
			e.printStackTrace();
		  }       		
		}
		if(endDate.length()>0){
		  try {
		   EndDate = dateFormat.parse(endDate);
		  } catch (ParseException e) {
			e.printStackTrace();
		  } 
		}		
		// The same pattern as above, but with a one-digit hour, for the <DATETIME> value.
		SimpleDateFormat tempServerTime = new SimpleDateFormat("M/d/yyyy h:mm a", Locale.ENGLISH);
		
		String serverTime = Tools.ExtractTag("<DATETIME>","</DATETIME>",setup);
		String serverDate = Tools.ExtractTag("<UTC_SD>","</UTC_SD>",setup);
		
		// <UTC_SD> takes precedence. It gives a date only, so ServerTime is midnight of that day
		// in the device's default time zone.
		if (serverDate.length() > 0) {
			try {
                String m = "MM/dd/yyyy";
                SimpleDateFormat df = new SimpleDateFormat(m, Locale.ENGLISH);
                ServerTime = df.parse(serverDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
		else if(serverTime.length()>0){
			try {
                ServerTime = tempServerTime.parse(serverTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }  
		}
	
		gIniFileId = SetIntegerFlag("<INIFILEID>","</INIFILEID>","-1",setup);
    	SetControlChar(setup);
    	// This also fills FirstNameIndex, LastNameIndex, EmailIndex and CompanyIndex as a side
    	// effect.
    	FieldSequence = SetSequenceStringFieldsSequence("<FSEQUENCE>","</FSEQUENCE>",' ',setup);
    	int numbFields = FieldSequence.size();
		// Stops at the first "500", so only the earliest position is kept.
		for(int i=0; i<numbFields;++i){
    		String code = FieldSequence.elementAt(i);
    		if(code.compareTo("500") == 0) {
    			SessionControlIndex = i;
    			break;
    		}
    	}
		for(int i=0; i<numbFields;++i){
    		String code = FieldSequence.elementAt(i);
    		if(code.compareTo(BADGE_ID_CODE) == 0) {
    			Uidi = i;
    		} else if(code.compareTo("8") == 0) {
    			ZipCodeIndex = i;
    		} else if(code.compareTo("28") == 0) {
    			TicketAllowanceIndex = i;
    		}
    	}
		 
		// Uses only the first field code from FieldSequence that has a tag inside <IFL>. Its hex
		// list, for example "0x0D,0x1F", is turned into "ASCII 13,ASCII 31", appended to the
		// <CONTROLCHAR> text, and parsed again into CharsToRemove.
		if(Fields.length()>1) {
			String FieldsTag="";
			String fieldSequenceId = "";
			for(int i=0; i<numbFields;++i){
        		fieldSequenceId = FieldSequence.elementAt(i);
        		FieldsTag = Tools.ExtractTag("<"+fieldSequenceId+">","</"+fieldSequenceId+">",Fields);
        		if(FieldsTag.length()>0){
            		break;
        		}	
			}
        	if(FieldsTag.length()>0){
        		Vector<String> SeparatedFields = SplitString(FieldsTag,',',false);
        		int countFields = SeparatedFields.size();
        		String fromSetup = Tools.ExtractTag("<CONTROLCHAR>","</CONTROLCHAR>",setup);
        		for(int i=0; i<countFields;++i){
            		String field = SeparatedFields.elementAt(i);
            		// Strips "0x" and parses in base 16, so "1F" gives 31. A value that is not hex
            		// throws, and the constructor catches it, which ends parsing.
            		field = field.replace("0x","");
            		if(fromSetup.length() ==0)
            		  fromSetup += "ASCII " + Integer.parseInt(field, 16);
            		else
            		  fromSetup += ",ASCII " + Integer.parseInt(field, 16);
            	}
            	if(fromSetup.length()>0)
            	   SetControlCharExperient(fromSetup);
        	}
		}
		
    	gFSequenceNumber = SetIntegerFlag("<FSEQUENCEN>","</FSEQUENCEN>","-1",setup);
    	SetFieldDelimiter(setup);
    	SetDefaultQuestions(setup);
    	SetCustomQuestionsNumber(setup);
    	CustomQuestions = SetSequenceString("<CUSTOMQUESTIONS>","</CUSTOMQUESTIONS>",'|',setup);
    	DownloadSequence = SetSequenceString("<FILE>","</FILE>",' ',setup);
    	WebSequence = SetSequenceString("<WS>","</WS>",' ',setup);
    	gTimer = SetTimerValue(setup);
    	QualifiersMethod = SetIntegerFlag("<QL>","</QL>","-1",setup);
    	ScreenSequence = SetSequenceString("<SCR>","</SCR>",' ',setup);
    	gTimeZoneCode = SetIntegerFlag("<TZ>","</TZ>","-1",setup);
    	ReaderTypeCode = SetIntegerFlag("<MS>","</MS>","-1",setup);
    	TrackDelimiters = SetSequenceString("<TD>","</TD>",' ',setup);
        LastTrackDelimiter = SetIntegerFlag("<TAF>","</TAF>","-1",setup);
    	SetRealFieldDelimiter(setup);
    	DataInDatabase = SetIntegerFlag("<X>","</X>","-1",setup);    
        Print = Tools.ExtractTag("<PR>","</PR>",setup);
    	VerifyIfIsTransaction = Tools.ExtractTag("<VRA>","</VRA>",setup);
    	JoinFileId = Tools.ExtractTag("<JI>","</JI>",setup);
    	JoinFileName = Tools.ExtractTag("<JN>","</JN>",setup);
    	// This reads the same <ST> tag that SetIsSessionControl later reads into SessControlCode.
    	SessionType = Tools.ExtractTag("<ST>","</ST>",setup);
    	SetupCode = Tools.ExtractTag("<STCO>","</STCO>",setup);
    	Edit = Tools.ExtractTag("<ED>","</ED>",setup);
    	OffLine = Tools.ExtractTag("<OL>","</OL>",setup);
    	PostData = Tools.ExtractTag("<PD>","</PD>",setup);
    	PrintOnRead = Tools.ExtractTag("<POR>","</POR>",setup);
    	FixedLength = Tools.ExtractTag("<FL>","</FL>",setup);
    	gPasscodeId = Tools.ExtractTag("<PCI>","</PCI>",setup);
    	// The text after the first '=' of <STCO> (up to any next '=') is joined with the UID, for
    	// example "K=ab" gives "ab" + UID; without text after '=' only the UID is kept.
    	String[] setupCodeParts = SetupCode.split("=");
    	gPasscode = (setupCodeParts.length > 1 ? setupCodeParts[1] : "") + QRLeadsParams.UID;
    	
    	String isc = Tools.ExtractTag("<ISC>", "</ISC>", setup);
    	ScannerInstructions = isc.length() > 0 ? isc : DEFAULT_SCANNER_INSTRUCTIONS;
    	String imb = Tools.ExtractTag("<IMB>", "</IMB>", setup);
    	CameraInstructions = imb.length() > 0 ? imb : DEFAULT_CAMERA_INSTRUCTIONS;    	    	
    	
    	// Runs only after EndDate and ServerTime have been parsed above.
    	SetSetupExpiration();
    	SetupFieldNames(setup);
    	// Sessions are parsed before SetJsonFields and before SetSessionControlTitles.
    	// SetSessionControlTitles prefers their names, and SetIsSessionControl counts them.
    	SetJsonSessions(setup);
    	SetJsonFields(setup);
    	SetMinimumAppVersionEnforcement(setup);
    	// The extracted text is passed without tags. SetSessionControlTitles wraps it again before
    	// splitting.
    	SetSessionControlTitles(Tools.ExtractTag("<SC>","</SC>",setup));
        SetIsSessionControl(setup);
        ReadAppColors(setup);
        SetManualEntryFields(setup);
        SetTextLocalization(setup);
        SetControlFontSizes(setup);
        SetHiddenControls(setup);
        SetRemovedControls(setup);
        SetBannerHeight(setup);
        SetTrimMode(setup);
        SetJsonSessionLocations(setup);
        SetJsonAccessConrolRules(setup);
        ParseExperientSessionCapacity(setup);
        SetDeviceContainterProperties(setup);
        
        // unescapeXml gives null for null input, which is why null is checked as well as emptiness
        // before the defaults are applied.
        _AccessGrantedMessage = StringEscapeUtils.unescapeXml(Tools.ExtractTag("<AGM>", "</AGM>", setup));       
		_AccessDeniedMessage = StringEscapeUtils.unescapeXml(Tools.ExtractTag("<ADM>", "</ADM>", setup));
		_AccessAlreadyTaggedMessage = StringEscapeUtils.unescapeXml(Tools.ExtractTag("<ATM>", "</ATM>", setup));
		if (null == _AccessGrantedMessage || _AccessGrantedMessage.length() == 0) {
			_AccessGrantedMessage = "ACCESS GRANTED";
		}
		if (null == _AccessDeniedMessage || _AccessDeniedMessage.length() == 0) {
			_AccessDeniedMessage = "ACCESS DENIED";
		}
		if (null == _AccessAlreadyTaggedMessage || _AccessAlreadyTaggedMessage.length() == 0) {
			_AccessAlreadyTaggedMessage = "*** ALREADY TAGGED ***";
		}
		
		_CaptureSourceEncoding = Tools.ExtractTag("<ENCODING>", "</ENCODING>", setup);
		if (null == _CaptureSourceEncoding || _CaptureSourceEncoding.length() == 0) {
			_CaptureSourceEncoding = "UTF-8";
		}
		
		_AAMI_Password = Tools.ExtractTag("<AMI>", "</AMI>", setup);
		if (null == _AAMI_Password || _AAMI_Password.length() == 0) {
			_AAMI_Password = "";
		}
		
		// An empty tag becomes null, so null is the only value that means no override password is
		// set.
		_AccessControlOverrideScanPassword = Tools.ExtractTag("<ACP>", "</ACP>", setup);
		if (null != _AccessControlOverrideScanPassword
				&& _AccessControlOverrideScanPassword.length() == 0) {
			_AccessControlOverrideScanPassword = null;
		}
		
		String off = Tools.ExtractTag("<TzMin>", "</TzMin>", setup);
		if (null != off && off.length() > 0) {
			try {
				_TimezoneOffsetMinutes = Integer.parseInt(off);
			} catch (NumberFormatException ex) {
				// do nothing
			}
		}
		
		// The reset to 0 runs first, so an out-of-range value such as 3, or text that is not a
		// number, ends as 0.
		String blj = Tools.ExtractTag("<BLJ>", "</BLJ>", setup);
        _BannerLogoJustification = 0;
        if (null != blj && blj.length() > 0) {
        	try {
        		int justVal = Integer.parseInt(blj, 10);
        		if (justVal >= 0 && justVal <= 2) {
        			_BannerLogoJustification = justVal;
        		}
        	} catch (NumberFormatException ex){
        	}
        }
        String qsd = Tools.ExtractTag("<QSD>", "</QSD>", setup);
        if (null != qsd && qsd.length() > 0) {
        	try {
        	QualifierDisplayStyle = Integer.parseInt(qsd);
        	} catch (NumberFormatException ex) {
        		//ok
        	}
        	
        }
        
        String sfv = Tools.ExtractTag("<SFV>", "</SFV>", setup);
        if (null != sfv && sfv.length() > 0) {
        	try {
	        	_SetupFileVersion = Integer.parseInt(sfv);
        	} catch (NumberFormatException ex) {
        		//ok
        	}
        }
        
        String atfc = Tools.ExtractTag("<ATFC>", "</ATFC>", setup);
        if (null != atfc && atfc.length() > 0) {
        	try {
        		_AlreadyTaggedFieldCode = Integer.parseInt(atfc);
        	} catch (NumberFormatException ex) {
        		//ok
        	}
        }
        
        // Eligibility is set before the title id is parsed. A non-empty value that is not a number
        // therefore leaves eligibility true with _LicenseQualifierTitleId at -1.
        String lql = Tools.ExtractTag("<LQL>", "</LQL>", setup);
        if (null != lql) {
        	try {
        		_QualifiersEligibleForModification = !lql.equals("");
        		if (_QualifiersEligibleForModification) {
        			_LicenseQualifierTitleId = Integer.parseInt(lql);
        		}
        	} catch (Exception ex) {
        		//ok
        	}
        }
        // An empty or missing <LSC> turns eligibility off, and so does a value of 0. For example,
        // LQL "7" with LSC "2" stays eligible with title 7, while LSC "0" turns it off. A
        // non-numeric value leaves eligibility as <LQL> set it.
        String lsc = Tools.ExtractTag("<LSC>", "</LSC>", setup);
        if (null != lsc && lsc.length() > 0) {
        	try {
        		_LicenseSetupIndex = Integer.parseInt(lsc);
        		if (_LicenseSetupIndex == 0) {
        			_QualifiersEligibleForModification = false;
        		}
        	} catch (NumberFormatException nfe) {
        		// ok
        	}
        } else {
        	_QualifiersEligibleForModification = false;
        }
        
        // Given in milliseconds. SetAutoSendTime uses it only when character 48 of SPSetup is '1'.
        String stdms = Tools.ExtractTag("<STDMS>", "</STDMS>", setup);
        if (null != stdms && stdms.length() > 0) {
        	try {
	        	_DynamicTransactionSendDelayMilli = Integer.parseInt(stdms);
        	} catch (NumberFormatException ex) {
        		//ok
        	}
        }
        
        String sdo = Tools.ExtractTag("<SDO>", "</SDO>", setup);
        if (null != sdo && sdo.length() > 0) {
        	try {
	        	_SessionDisplayFlags = Integer.parseInt(sdo);
        	} catch (NumberFormatException ex) {
        		//ok
        	}
        }
        
    	// Runs last because it reads IsAlreadyTagged, gIsAccessControl and
    	// _DynamicTransactionSendDelayMilli, which are all set above.
    	SetAutoSendTime();	
	}

    /**
     * _Qualifiers is cleared first, so a parse failure leaves it null rather than keeping an older
     * category. Input can be a <JsonQualifiers> block or raw JSON.
     */
    public void SetCustomQualifiers(String setup) {
    	
    	_Qualifiers = null;
    	try {
    		String temp = null;
    		// accommodate tentative legacy support for custom qualifiers:
    		temp = (setup.indexOf("<JsonQualifiers>") > -1) ? Tools.ExtractTag("<JsonQualifiers>", "</JsonQualifiers>", setup) : setup;
    		Gson gson = new Gson();
            _Qualifiers = gson.fromJson(temp, QualifierCategory.class);
		} catch (Exception e) {
			//  _Qualifiers remains "null", but that's ok
		}
    }
    
    /**
     * The names of the JSON sessions take priority, in their sorted order. Otherwise the tag text
     * is split on '~'. With no sessions and an empty tag, the existing titles stay unchanged.
     */
    public void SetSessionControlTitles (String SessionTag) {
    	if (null != _Sessions && _Sessions.size() > 0) {
    		SessionControlTitles = new Vector<String>();
    		for (PriradexSetupSession s : _Sessions) {
    			SessionControlTitles.add(s.get_Name());
    		}
    	} else 	if(SessionTag.length()>0)
    		SessionControlTitles = SetSequenceString("<SC>","</SC>",'~',"<SC>"+SessionTag+"</SC>");    		    			
    }
    
    /**
     * Searches in list order and returns the first field with this code, or null when none matches
     * or no fields were parsed.
     */
    public PriradexSetupFileField GetSetupFieldByCode(int code) {
    	if (null != _Fields) {
    		for (PriradexSetupFileField f : _Fields) {
    			if (f.getCode() == code) {
					return f;
				}
    		}
		}
    	return null;
    }
    
    /**
     * The index is a position in the list sorted by get_Index(). Returns null when the index is
     * not below the list size.
     */
    public PriradexSetupSession GetSessionAtIndex(int index) {
    	if (_Sessions != null && _Sessions.size() > index) {
    		return _Sessions.get(index);
    	}
    	return null;
    }
    
    /**
     * Compares names case-insensitively and returns the first match.
     */
    public PriradexSetupSession GetSessionByName(String sessionName) {
    	if (_Sessions != null) {
    		for (PriradexSetupSession s : _Sessions) {
    			if (s.get_Name().equalsIgnoreCase(sessionName))
    				return s;
    		}
    	}
    	return null;
	}
    
    /**
     * Returns the position of the first case-insensitive name match in the sorted list, or -1 when
     * nothing matches.
     */
    public int GetSessionIndexByName(String sessionName) {
    	int index = 0;
    	if (_Sessions != null) {
    		for (PriradexSetupSession s : _Sessions) {
    			if (s.get_Name().equalsIgnoreCase(sessionName))
    				return index;
    			index ++;
    		}
    	}
    	return -1;
	}
    
    /**
     * Works like GetSessionIndexByName, but compares GUIDs case-insensitively.
     */
    public int GetSessionIndexByGuid(String sessionGuid) {
    	int index = 0;
    	if (_Sessions != null) {
    		for (PriradexSetupSession s : _Sessions) {
    			if (s.get_Guid().equalsIgnoreCase(sessionGuid))
    				return index;
    			index ++;
    		}
    	}
    	return -1;
	}
    
    public PriradexSetupSession GetSessionByGuid(String sessionGuid) {
    	if (_Sessions != null) {
    		for (PriradexSetupSession s : _Sessions) {
    			if (s.get_Guid().equalsIgnoreCase(sessionGuid))
    				return s;
    		}
    	}    	
    	return null;
	}
    
    /**
     * Returns the position in SessionControlTitles, or -1 when no title matches.
     */
    public int GetSessionIndexByName_legacy(String sessionName) {
    	// Compares case-insensitively and returns the first match, like the JSON-session lookups.
    	int index = 0;
        if (SessionControlTitles != null) {
    	for(String s : SessionControlTitles) {
    		if(s.equalsIgnoreCase(sessionName))
    			return index;
    		index ++;
    	}
    	}
    	return -1;
	}
    
    /**
     * Returns the first localization whose Id equals lang, or null when none matches or no <TL>
     * data was parsed.
     */
    public PriradexSetupFileLocalization GetLanguageLocalization(int lang) {
    	if (null != _Localization) {
    		for (PriradexSetupFileLocalization l : _Localization) {
    			if (l.Id == lang) {
					return l;
				}
    		}
    	}
    	return null;
    }
    
    /**
     * Compares location ids case-insensitively and returns the first match, or null.
     */
    public PriradexSessionLocation GetSessionLocationById(String guid) {
    	if (null != _SessionLocations) {
    		for (PriradexSessionLocation l : _SessionLocations) {
    			if (l.getID().equalsIgnoreCase(guid)) {
    				return l;
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * Returns false when no <HC> list was parsed.
     */
    public boolean IsControlHidden(String controlId) {
    	return _HiddenControls != null && _HiddenControls.contains(controlId);
    }
    
    public boolean IsSessionOptionVisible(int flag) {
    	// A value of 0 shows every option. Otherwise a set bit hides that option: with flags 5,
    	// flag 1 is hidden and flag 2 is visible.
    	return _SessionDisplayFlags == 0 || (flag & _SessionDisplayFlags) == 0;
    }
}
