/*
 * Describes one field of a setup file: a label, a numeric field code, a position index, a capture
 * flag and optional Meta holding requirement and image settings. The constants name the known
 * field codes. They are not contiguous: 11, 12, 17 and 19 are absent, and the last two sit apart
 * at 500 and 501. So compare a code against the named constants, not against a range.
 */
package com.priradex.SwiftLeads;

public class PriradexSetupFileField {
    /**
     * setCode accepts any int, and nothing here checks that the value matches one of these
     * constants.
     */
    public static final int FIELD_CODE_BADGEID = 1;
    public static final int FIELD_CODE_FULLNAME = 2;
    public static final int FIELD_CODE_TITLE = 3;
    public static final int FIELD_CODE_COMPANY = 4;
    public static final int FIELD_CODE_STREET = 5;
    public static final int FIELD_CODE_CITY = 6;
    public static final int FIELD_CODE_STATE = 7;
    public static final int FIELD_CODE_ZIPCODE = 8;
    public static final int FIELD_CODE_PHONENUMBER = 9;
    public static final int FIELD_CODE_HOME = 10;
    public static final int FIELD_CODE_FAX = 13;
    public static final int FIELD_CODE_FIRSTNAME = 14;
    public static final int FIELD_CODE_LASTNAME = 15;
    public static final int FIELD_CODE_COUNTRY = 16;
    public static final int FIELD_CODE_CELLPHONE = 18;
    public static final int FIELD_CODE_ADDRESS_2 = 20;
    public static final int FIELD_CODE_ADDRESS_3 = 21;
    public static final int FIELD_CODE_MIDDLE_NAME = 22;
    public static final int FIELD_CODE_SUFFIX = 23;
    public static final int FIELD_CODE_PREFIX = 24;
    public static final int FIELD_CODE_GENDER = 25;
    public static final int FIELD_CODE_WEBSITE = 26;
    public static final int FIELD_CODE_ROLE = 27;

    public static final int FIELD_CODE_TICKET_ALLOWANCE = 28;
    public static final int FIELD_CODE_WORK_PHONE_EXT = 29;

    public static final int FIELD_CODE_ACCESSCONTROL = 500;
    public static final int FIELD_CODE_EMAIL = 501;

    private String _label;
    private int _code;
    /**
     * Stored as given: no bounds or uniqueness check ties the index to other fields.
     */
    private int _index;
    private boolean _captureField;
    private Meta _meta;

    public String getLabel() {
        return _label;
    }

    public void setLabel(String label) {
        _label = label;
    }

    public int getCode() {
        return _code;
    }

    public void setCode(int code) {
        _code = code;
    }

    public int getIndex() {
        return _index;
    }

    public void setIndex(int index) {
        _index = index;
    }

    /**
     * Returns null until setMeta is called, so check for null before reading any flag.
     */
    public Meta getMeta() {
        return _meta;
    }

    public void setMeta(Meta meta) {
        _meta = meta;
    }

    /**
     * Plain boolean with a get prefix rather than is, so Java bean tools see it as a getter and
     * not as a boolean property.
     */
    public boolean getCaptureField() {
        return _captureField;
    }

    public void setCaptureField(boolean captureField) {
        _captureField = captureField;
    }

    /**
     * Mixes public fields with private image settings. The public fields are the required and
     * manual-required flags, the image-upload flag and _key, read and written directly. The
     * private settings go through accessors. A new Meta has every flag false, every number 0 and
     * both strings null.
     */
    public static class Meta {
        public boolean _isFieldRequired;
        public boolean _imageUpload;
        public boolean _isManaulRequired;

        public String _key;

        private boolean _isColorField;
        private boolean _isImageField;
        private boolean _doNotConvertJPG;

        private int _imageSource;
        private int _encodedFormat;
        private int _imageWidth;
        private int _imageHeight;
        /**
         * Kept as a raw string and never compiled or checked here, so an invalid pattern only
         * fails where it is applied.
         */
        private String _captureSourceRegex;

        /**
         * Its accessor names break the get/set pattern used by the rest of Meta. Renaming them
         * changes the API seen by callers.
         */
        public boolean is_ColorField() {
            return _isColorField;
        }

        public void set_ColorField(boolean colorField) {
            this._isColorField = colorField;
        }

        public boolean getIsImageField() {
            return _isImageField;
        }

        public void setIsImageField(boolean imageField) {
            this._isImageField = imageField;
        }

        public boolean getDoNotConvertJPG() {
            return _doNotConvertJPG;
        }

        public void setDoNotConvertJPG(boolean doNotConvertJPG) {
            this._doNotConvertJPG = doNotConvertJPG;
        }

        public int getImageSource() {
            return _imageSource;
        }

        public void setImageSource(int imageSource) {
            this._imageSource = imageSource;
        }

        public int getEncodedFormat() {
            return _encodedFormat;
        }

        public void setEncodedFormat(int encodedFormat) {
            this._encodedFormat = encodedFormat;
        }

        public int getImageWidth() {
            return _imageWidth;
        }

        public void setImageWidth(int imageWidth) {
            this._imageWidth = imageWidth;
        }

        public int getImageHeight() {
            return _imageHeight;
        }

        public void setImageHeight(int imageHeight) {
            this._imageHeight = imageHeight;
        }

        public String getCaptureSourceRegex() {
            return _captureSourceRegex;
        }

        public void setCaptureSourceRegex(String captureSourceRegex) {
            this._captureSourceRegex = captureSourceRegex;
        }
    }
}
