/*
 * Gson data model for a qualifier category read from JSON. A category holds Qualifier questions,
 * each Qualifier holds QualiferChoice answers, and each choice can carry SubQuestion entries,
 * display MetaData and a linked Feature. Every field is marked @Expose and bound to the quoted key
 * by @SerializedName, so a Gson instance that skips unexposed fields still fills them.
 * GetCategoryId is the only logic.
 */
package com.priradex.SwiftLeads;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class QualifierCategory 
{

	@Expose
    @SerializedName("_QualifierType")
    public Integer qualifierType;
    @Expose
    @SerializedName("_category")
    public String category;
    @Expose
    @SerializedName("_CID")
    public String cID;
    @Expose
    @SerializedName("_Qualifiers")
    public List<Qualifier> qualifiers = new ArrayList<QualifierCategory.Qualifier>();

    /**
     * Returns cID parsed as an int, or -1 when it is null or not numeric. For example, "42" gives
     * 42, while "abc" or null give -1, so a real id of -1 cannot be told apart from a failure.
     */
    public int GetCategoryId()
    {
    	try
    	{
    		return Integer.parseInt(this.cID);
    	}
    	catch(Exception ex){}
    	
    	return -1;
    }
    
    
    public class Qualifier 
    {

    	/**
    	 * Expected values of QualifierStyle. Because that field is a primitive int, JSON without
    	 * "_QualifierStyle" leaves it at 0, the checkbox-list style.
    	 */
    	public static final int QUALIFIER_STYLE_CHECKBOX_LIST = 0;
    	public static final int QUALIFIER_STYLE_DROPDOWN = 1;
    	
    	@Expose
        @SerializedName("_QualifierStyle")
        public int QualifierStyle;
    	
    	@Expose
        @SerializedName("_indexOrder")
        public Integer indexOrder;
        @Expose
        @SerializedName("_question")
        public String question;
        /**
         * These flags are Boolean wrappers, so a missing key leaves them null rather than false;
         * check for null before using them as conditions.
         */
        @Expose
        @SerializedName("_isDefaultInherited")
        public Boolean isDefaultInherited;
        @Expose
        @SerializedName("_isMandatory")
        public Boolean isMandatory;
        @Expose
        @SerializedName("_isELiterature")
        public Boolean isELiterature;
        @Expose
        @SerializedName("_isMultiSelect")
        public Boolean isMultiSelect;
        
        @Expose
        @SerializedName("_choices")
        public List<String> choices = new ArrayList<String>();
        @Expose
        @SerializedName("_QualiferChoices")
        public List<QualiferChoice> qualiferChoices = new ArrayList<QualiferChoice>();

    }
    
    
    public class SubQuestion 
    {
    	
        @Expose
        @SerializedName("_title")
        public String title;
        @Expose
        @SerializedName("_type")
        public Integer type;
        @Expose
        @SerializedName("_isMandatory")
        public Boolean isMandatory;
    }

    
    public class Feature
    {
    	 /**
    	  * Unlike the other classes here, these keys have no leading underscore, so the JSON must
    	  * use exactly these plain names.
    	  */
    	 @Expose
         @SerializedName("ID")
         public Integer iD;
         @Expose
         @SerializedName("GUID")
         public String gUID;
         @Expose
         @SerializedName("Name")
         public String name;
         @Expose
         @SerializedName("Link")
         public String link;
         /**
          * Declared as Object, so Gson fills it with whatever JSON shape appears (string, number,
          * map or list), and callers must check its type before use.
          */
         @Expose
         @SerializedName("FileName")
         public Object fileName;
         @Expose
         @SerializedName("SetupCode")
         public String setupCode;
         @Expose
         @SerializedName("QualiferTitle_ID")
         public Integer qualiferTitleID;
         @Expose
         @SerializedName("TimeStamp")
         public String timeStamp;
    }
    
    public class QualiferChoice 
    {

        @Expose
        @SerializedName("_subQuestions")
        public List<SubQuestion> subQuestions = new ArrayList<SubQuestion>();
        @Expose
        @SerializedName("_Answer")
        public String answer;
    	
    	
        @Expose
        @SerializedName("_MetaData")
        public MetaData MetaData;
        @Expose
        @SerializedName("_Feature")
        public Feature feature;


        /**
         * Lets adapters and spinners that render items through toString show the answer text
         * directly. A choice without "_Answer" yields null.
         */
        @Override
        public String toString() 
        {
       
            return this.answer;
        }
        
        public class MetaData 
        {
            @Expose
            @SerializedName("_TextColor")
            public String TextColor;
            @Expose
            @SerializedName("_QuickSelectCode")
            public String QuickSelectCode;
        }
    }
}
