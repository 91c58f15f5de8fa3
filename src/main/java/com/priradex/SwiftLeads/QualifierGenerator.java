/*
 * Builds question forms from a QualifierCategory, either into one RelativeLayout holding every
 * qualifier or, in the pager modes, into one RelativeLayout page per qualifier, and moves answers
 * between those widgets and two selection maps. Widgets get sequential ids in one fixed walk over
 * qualifiers, choices and subquestions. Every reader (SetState, PopulateCustomQualifiers, the
 * validators, the listeners and UncheckCustomQuestions) repeats that walk to find views by id, so
 * all walks must advance their ids the same way. SetState copies widget values into the maps,
 * FormatCustomQuestions and FormatCustomQuestionsPrint render the maps, and
 * PopulateCustomQualifiers parses the tagged string back into the maps and onto the widgets.
 * CreateCustomQuestion(category) must run before the other public calls, and Dispose releases the
 * activity last.
 */
package com.priradex.SwiftLeads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Qualifier generation class
 *
 */
public class QualifierGenerator
{
	/**
	 * Footer label whose measured height becomes the scroll view's scroll offset after its first
	 * layout.
	 */
	private View _vFooter;

	private QualifierCategory _category;
	private ConfigurableScrollView _scrollView;
	private SoundGenerator _soundGenerator;
	private RelativeLayout rlCustomQual;
	private WrapContentViewPager _vpCustomQual;
	/**
	 * Selected choice indices per qualifier index. A dropdown stores at most one entry, the
	 * spinner position minus one for the placeholder row. Null until SetState or
	 * PopulateCustomQualifiers fills it.
	 */
	private HashMap<Integer, List<Integer>> _selectionStateChoices;
	/**
	 * Subquestion answers keyed by qualifier index, then choice index, then subquestion index, all
	 * as decimal strings. Values are the EditText text (String) or the checkbox state (Boolean).
	 * The string keys let Gson write and read the map as nested JSON objects.
	 */
	private HashMap<String, Map<String, Map<String, Object>>> _selectionStateSubQuestions;
	private QualifierPagerAdapter _adapter;

	/**
	 * Maps a widget id to the listener bound on it, so the listener can be detached before its
	 * layout is rebuilt. DisposeQualifierListeners sets it back to null.
	 */
	private Hashtable<Integer, Object> _qualifierListeners = null;
	private AlertDialog.Builder _mandatoryAlertBuilder;
	private AlertDialog _mandatoryAlert;
	/**
	 * True only while PopulateCustomQualifiers(layout, indices) runs. focusOnView reads it and
	 * does nothing while it is set.
	 */
	private boolean _preventFocus = false;
	private int _qualiferRId;
	private int _vpRId;
	/**
	 * Only LIST and CAROUSEL have branches of their own below. CreateCustomQuestion,
	 * FormatCustomQuestions and SetVisibility send every other mode down the pager path.
	 */
	private int _displayMode = QUALIFIERDISPLAYSTYLE_LIST;

	private Activity _act;
	private Context _ctx;

	public static final int QUALIFIERDISPLAYSTYLE_INHERIT = 0;
	public static final int QUALIFIERDISPLAYSTYLE_LIST = 1;
	public static final int QUALIFIERDISPLAYSTYLE_CAROUSEL = 2;
	public static final int QUALIFIERDISPLAYSTYLE_PAGED = 3;


	/*
	pre: 	-activity
			-id for RelativeLayout object containing qualifiers
			-id for ViewPager object containing qualifiers
			-scroll view containing the qualifiers
	post:
	 */
	public QualifierGenerator(Activity activity, int id, int vpId, ConfigurableScrollView sv)
	{
		// getMeasuredHeight is zero before the first layout pass, so the footer height is read in
		// a one-shot global layout listener. The listener removes itself first, so later layouts
		// do not reset the offset.
		_act = activity;
		_ctx = _act.getApplicationContext();
		_qualiferRId = id;
		_vpRId = vpId;
		_scrollView = sv;
		_soundGenerator = new SoundGenerator(_act);
		_vFooter = (TextView) _act.findViewById(R.id.lbl_footer);
		// The footer is optional; without it no scroll offset is set.
		if(_vFooter != null) {
			_vFooter.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Versions below Jelly Bean only offer the older removeGlobalOnLayoutListener
					// name.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						_vFooter.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						_vFooter.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
					int height = _vFooter.getMeasuredHeight();
					_scrollView.setScrollOffset(height);
				}
			});
		}
	}

	/*
	Display error if a qualifier was not answered properly
	pre: message
	post:
	 */
	private void DisplayMandatoryAlert(String text)
	{
		// The builder and dialog are created on first use and then reused, so only one mandatory
		// alert instance exists. The Ok handler is empty because a neutral button already
		// dismisses the dialog, and setCancelable(false) stops the back button from closing it.
		if (_mandatoryAlertBuilder == null)
		{
			_mandatoryAlertBuilder = new AlertDialog.Builder(_act);
			_mandatoryAlertBuilder.setCancelable(false);
			_mandatoryAlertBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
		}
		if (_mandatoryAlert == null)
		{
			_mandatoryAlert = _mandatoryAlertBuilder.create();
		}
		// The same instance is reused, so dismissing it first lets a repeated call replace the
		// visible message rather than leave the old one showing.
		if (_mandatoryAlert.isShowing())
		{
			_mandatoryAlert.dismiss();
		}

		_mandatoryAlert.setMessage(text);
		_mandatoryAlert.show();
	}

	/*
	pre: 		-QualifierCategory to populate layout from
	post:	
	 */
	public void CreateCustomQuestion(QualifierCategory category)
	{
		// The category is stored before either branch because both the layout builder and the
		// pager adapter read _category.
		_category = category;
		if (_displayMode == QUALIFIERDISPLAYSTYLE_LIST)
		{
			if (rlCustomQual == null)
			{
				// In list mode the container is looked up once by _qualiferRId and rebuilt in
				// place on later calls through the cached field. Its own id is then set to 0.
				rlCustomQual = (RelativeLayout) _act.findViewById(_qualiferRId);
				rlCustomQual.setId(0);
			}
			CreateCustomQuestion(rlCustomQual, null);
		}
		else
		{
			if (_vpCustomQual == null)
			{
				_vpCustomQual = (WrapContentViewPager) _act.findViewById(_vpRId);
			}
			else
			{
				// On later calls the old adapter is detached first. ViewPager then destroys its
				// pages, and destroyItem saves each page's answers through SetState before the new
				// adapter takes over.
				_vpCustomQual.setAdapter(null);
			}
			_adapter = new QualifierPagerAdapter(_ctx, _category);
			_adapter.setListener(new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageSelected(int index)
				{
					// A page is restored only when both maps exist, so a fresh form, or one
					// cleared by UncheckCustomQuestions, stays blank. The newest instantiated page
					// is the right target because instantiateItem records it just before calling
					// this listener.
					if (_selectionStateChoices != null && _selectionStateSubQuestions != null)
					{
						PopulateCustomQualifiers((RelativeLayout) _adapter.getNewestInstantiatedView(), new int[] { index });
					}
				}

				@Override
				public void onPageScrollStateChanged(int state)
				{
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
				}
			});
			_vpCustomQual.setAdapter(_adapter);
		}
	}

	/*
	pre:		-layout to populate
				-specific indices to populate. If this is null, then populate all qualifiers in layout
	post:	
	 */
	@SuppressLint("ResourceAsColor")
	public void CreateCustomQuestion(RelativeLayout layout, int[] indices)
	{
		// Margins are given in dp and turned into pixels by multiplying by the display density and
		// rounding up. With density 2.75, 4 dp gives ceil(11.0) = 11 px and 7.5 dp gives
		// ceil(20.625) = 21 px.
		DisplayMetrics metrix = new DisplayMetrics();
		_act.getWindowManager().getDefaultDisplay().getMetrics(metrix);
		float density = metrix.density;

		// Listeners from the previous build are detached before the views are removed, so the old
		// widgets stop calling back into this object.
		DisposeQualifierListeners(layout);

		layout.removeAllViews();

		// A null indices array puts every qualifier into the layout. Otherwise only the listed
		// qualifier indices are attached.
		HashSet<Integer> indicesSet = indices != null ? new HashSet<Integer>() : null;
		if (indices != null)
		{
			for (int i : indices)
			{
				indicesSet.add(i);
			}

		}
		if (_category != null)
		{
			// Ids start at 1 and grow by one for every widget created, whether or not it is
			// attached. Example: a dropdown qualifier whose second choice has one text subquestion
			// uses label 1, spinner 2, subquestion title 3, EditText 4 and spacer 5, so the next
			// qualifier starts at 6. Because unattached widgets are still built, each qualifier
			// keeps the same ids on a carousel page as in the full list.
			int viewID = 1;
			int qualifierIndex = 0;

			for (QualifierCategory.Qualifier quest : _category.qualifiers)
			{
				TextView question = new TextView(_act);
				question.setTextColor(QRLeadsParams.gQRLeadsParsingRules.colorAppText);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					// Mandatory qualifiers get a red asterisk prefixed through HTML. From Android
					// N the two-argument fromHtml is used with legacy mode.
					question.setText(quest.isMandatory ? Html.fromHtml("<font color='red'>*</font> " + quest.question, Html.FROM_HTML_MODE_LEGACY) : quest.question, TextView.BufferType.SPANNABLE);
				}
				else
				{
					question.setText(quest.isMandatory ? Html.fromHtml("<font color='red'>*</font> " + quest.question) : quest.question, TextView.BufferType.SPANNABLE);
				}

				question.setId(viewID++);
				question.setTextSize(TypedValue.COMPLEX_UNIT_SP, QRLeadsParams.gQRLeadsParsingRules.TextFontSize);

				RelativeLayout.LayoutParams lpView = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lpView.setMargins((int) Math.ceil(4 * density), (int) Math.ceil(2 * density), (int) Math.ceil(4 * density), 0);
				// Each widget is placed BELOW the widget whose id is one less, so the layout is
				// one column chained in creation order.
				lpView.addRule(RelativeLayout.BELOW, question.getId() - 1);
				question.setPadding((int) Math.ceil(5 * density), (int) Math.ceil(5 * density), (int) Math.ceil(5 * density), (int) Math.ceil(5
						* density));

				question.setLayoutParams(lpView);
				// Widgets of qualifiers outside indicesSet are built and numbered but never added.
				if (indicesSet == null || indicesSet.contains(qualifierIndex))
				{
					layout.addView(question, lpView);
				}

				Spinner spAnswMulti = null;

				// Combo style: choices shown in a spinner
				if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_DROPDOWN)
				{
					// The spinner's first row is a No Selection placeholder, so spinner position p
					// stands for choice index p - 1 everywhere in this class, and position 0 means
					// no answer.
					spAnswMulti = new Spinner(_act);
					spAnswMulti.setId(viewID++);
					ArrayList<QualifierCategory.QualiferChoice> arr = new ArrayList<QualifierCategory.QualiferChoice>();

					// QualiferChoice is an inner class, so an enclosing QualifierCategory instance
					// is created just to construct the placeholder row.
					QualifierCategory qo = new QualifierCategory();
					QualifierCategory.QualiferChoice qc = qo.new QualiferChoice();
					qc.answer = "No Selection";
					arr.add(qc);
					arr.addAll(quest.qualiferChoices);

					ArrayAdapter<QualifierCategory.QualiferChoice> spinnerArrayAdapter = new ArrayAdapter<QualifierCategory.QualiferChoice>(_act,
							android.R.layout.simple_spinner_item, arr);
					spinnerArrayAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
					spAnswMulti.setAdapter(spinnerArrayAdapter);

					// View Layout Definition
					RelativeLayout.LayoutParams spAnswMultiLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					spAnswMultiLayoutParams.setMargins((int) Math.ceil(4 * density), (int) Math.ceil(2 * density), (int) Math.ceil(4 * density), 0);
					spAnswMultiLayoutParams.addRule(RelativeLayout.BELOW, spAnswMulti.getId() - 1);
					spAnswMulti.setLayoutParams(spAnswMultiLayoutParams);
					
					if (indicesSet == null || indicesSet.contains(qualifierIndex))
					{
						layout.addView(spAnswMulti, spAnswMultiLayoutParams);
					}
					
					// The selection listener is bound even when the spinner is not attached, and
					// it is recorded under the spinner's id.
					BindOnChangeListenerSubQuestions(spAnswMulti, qualifierIndex, layout, indicesSet);
				}

				// opt is the choice's position in qualiferChoices. It is the index stored in the
				// selection maps and passed to the checkbox listener.
				int opt = 0;
				for (QualifierCategory.QualiferChoice ans : quest.qualiferChoices)
				{
					CheckBox cb = null;

					// List style: one checkbox per choice
					if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_CHECKBOX_LIST)
					{
						// Each choice takes two ids: a CheckBox without a caption, followed by a
						// separate answer TextView.
						cb = new CheckBox(_act);
						cb.setId(viewID++);
						cb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

						// View Layout Definition
						RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						lp2.addRule(RelativeLayout.BELOW, cb.getId() - 1);

						lp2.setMargins((int) Math.ceil(10 * density), 0, 0, (int) Math.ceil(2 * density));
						cb.setLayoutParams(lp2);

						if (indicesSet == null || indicesSet.contains(qualifierIndex))
						{
							layout.addView(cb, lp2);
						}
						
						TextView answer = new TextView(_act);
						answer.setText(ans.answer, TextView.BufferType.SPANNABLE);
						answer.setId(viewID++);
						answer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
						answer.setTextColor(QRLeadsParams.gQRLeadsParsingRules.colorAppText);

						// View Layout Definition
						RelativeLayout.LayoutParams lpAnsw = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						// The answer label shares the checkbox's BELOW anchor and sits RIGHT_OF
						// it. Its id is the checkbox id + 1, so the next widget chains below the
						// label.
						lpAnsw.addRule(RelativeLayout.BELOW, cb.getId() - 1);
						lpAnsw.addRule(RelativeLayout.RIGHT_OF, cb.getId());
						lpAnsw.setMargins(0, (int) Math.ceil(10 * density), 0, (int) Math.ceil(10 * density));
						answer.setLayoutParams(lpAnsw);
						
						if (indicesSet == null || indicesSet.contains(qualifierIndex))
						{
							layout.addView(answer, lpAnsw);
						}

						// The listener gets both the qualifier index and this choice index. It
						// needs them to show this choice's subquestions and, for single-select
						// qualifiers, to clear the other choices.
						BindOnChangeListenerSubQuestions(cb, qualifierIndex, opt, layout, indicesSet);
					}
					
					// Subquestions are created under every choice that has any, for both styles,
					// and they start GONE. The listeners reveal only those of the chosen option.
					if (ans.subQuestions != null)
					{
						int j = 0;
						for (QualifierCategory.SubQuestion sqa : ans.subQuestions)
						{
							switch (sqa.type)
							{
								case 1:
									// A type 1 subquestion is a title TextView plus an EditText on
									// two consecutive ids. The title id is the EditText id - 1,
									// which BindOnChangeListiner relies on.
									TextView subQuestion = new TextView(_act);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
									{
										subQuestion.setText(Boolean.TRUE.equals(sqa.isMandatory) ? Html.fromHtml("<font color='red'>*</font> " + sqa.title, Html.FROM_HTML_MODE_LEGACY) : sqa.title, TextView.BufferType.SPANNABLE);
									}
									else
									{
										subQuestion.setText(Boolean.TRUE.equals(sqa.isMandatory) ? Html.fromHtml("<font color='red'>*</font> " + sqa.title) : sqa.title, TextView.BufferType.SPANNABLE);
									}
									subQuestion.setId(viewID++);
									subQuestion.setVisibility(View.GONE);
									subQuestion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

									subQuestion.setTextColor(QRLeadsParams.gQRLeadsParsingRules.colorAppText);

									// View Layout Definition
									RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									lp3.setMargins((int) Math.ceil(30 * density), (int) Math.ceil(10 * density), (int) Math.ceil(7.5 * density),
											(int) Math.ceil(5 * density));
									lp3.addRule(RelativeLayout.BELOW, subQuestion.getId() - 1);

									subQuestion.setLayoutParams(lp3);
									
									if (indicesSet == null || indicesSet.contains(qualifierIndex))
									{
										layout.addView(subQuestion, lp3);
									}
									
									EditText txt = new EditText(_act);
									txt.setId(viewID++);
									
									// The last subquestion of a choice gets the Done action and
									// the others get Next.
									if (j != ans.subQuestions.size() - 1)
									{
										txt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
									}
									else
									{
										txt.setImeOptions(EditorInfo.IME_ACTION_DONE);
									}

									txt.setRawInputType(InputType.TYPE_CLASS_TEXT);
									InputFilter[] fArray = new InputFilter[1];
									// Input is capped at 200 characters. The field starts at one
									// line and may grow to five.
									fArray[0] = new InputFilter.LengthFilter(200);
									txt.setFilters(fArray);
									txt.setLines(1);
									txt.setMaxLines(5);
									txt.setVisibility(View.GONE);
									txt.setTextColor(QRLeadsParams.gQRLeadsParsingRules.colorTextBoxText);
									txt.setBackgroundColor(QRLeadsParams.gQRLeadsParsingRules.colorTextBoxBackground);
									
									// Only mandatory text subquestions get a watcher, which
									// colours their title red when empty and green otherwise.
									if (Boolean.TRUE.equals(sqa.isMandatory))
									{
										BindOnChangeListiner(txt, layout);
									}
									RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									lp4.setMargins((int) Math.ceil(30 * density), 0, (int) Math.ceil(7.5 * density), 0);
									lp4.addRule(RelativeLayout.BELOW, txt.getId() - 1);

									txt.setLayoutParams(lp4);
									
									if (indicesSet == null || indicesSet.contains(qualifierIndex))
									{
										layout.addView(txt, lp4);
									}
									break;
								case 2:
									// A type 2 subquestion is a single captioned CheckBox on one
									// id.
									CheckBox chboxSubQuestion = new CheckBox(_act);
									chboxSubQuestion.setId(viewID++);
									chboxSubQuestion.setText(sqa.title);
									chboxSubQuestion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
									chboxSubQuestion.setVisibility(View.GONE);
									chboxSubQuestion.setTextColor(QRLeadsParams.gQRLeadsParsingRules.colorAppText);

									// View Layout Definition
									RelativeLayout.LayoutParams lpChbox = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
											LayoutParams.WRAP_CONTENT);
									lpChbox.setMargins((int) Math.ceil(30 * density), 0, (int) Math.ceil(7.5 * density), 0);
									lpChbox.addRule(RelativeLayout.BELOW, chboxSubQuestion.getId() - 1);

									chboxSubQuestion.setLayoutParams(lpChbox);
									
									if (indicesSet == null || indicesSet.contains(qualifierIndex))
									{
										layout.addView(chboxSubQuestion, lpChbox);
									}
									break;
								// Unknown types create no widget and take no id. Every walker also
								// skips them without advancing its id, which keeps the numbering
								// aligned.
								default:
									// place holder
									break;
							}
							j++;
						}
					}
					opt++;
				}

				// Partition Widget
				View spacer = new View(_act);
				// A spacer line closes every qualifier and takes one id. The walkers account for
				// it with the viewID++ at the end of each qualifier.
				spacer.setId(viewID++);
				spacer.setBackgroundColor(Color.parseColor("#393318"));
				// The spacer is hidden after the last qualifier and on a page holding a single
				// qualifier. Since && binds tighter than ||, the second test reads as indicesSet
				// given and of size 1.
				if (_category.qualifiers.size() == qualifierIndex + 1 || indicesSet != null && indicesSet.size() == 1)
				{
					spacer.setVisibility(View.GONE);
				}
				
				// View Layout Definition
				RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 5);
				// The spacer's height is a fixed 5 pixels, not scaled by density, while its
				// margins are scaled.
				lp6.setMargins(0, (int) Math.ceil(18 * density), 0, (int) Math.ceil(5 * density));
				lp6.addRule(RelativeLayout.BELOW, spacer.getId() - 1);

				spacer.setLayoutParams(lp6);
				if (indicesSet == null || indicesSet.contains(qualifierIndex))
				{
					layout.addView(spacer, lp6);
				}
				
				qualifierIndex++;
			}
		}
	}

	/*
	Populate support method, populate all qualifiers with a single index object
	*/
	public void PopulateCustomQualifiers(String code)
	{
		// Rebuilds both selection maps from the string that FormatCustomQuestions produces,
		// replacing any earlier state, and then pushes them onto the widgets.
		if (_category == null)
		{
			return;
		}
		
		_selectionStateChoices = new HashMap<Integer, List<Integer>>();
		_selectionStateSubQuestions = new HashMap<String, Map<String, Map<String, Object>>>();
		
		int qualifierIndex = 0;
		
		//xml parsing selections
		for (QualifierCategory.Qualifier quest : _category.qualifiers)
		{
			// Each qualifier's choices sit in a Q tag numbered by qualifier index, as
			// pipe-separated indices. Turning pipes into commas and wrapping the result in
			// brackets makes a JSON array: 1|3 becomes [1,3] and then the list 1, 3, while empty
			// content gives [] and an empty list.
			String content = QRLeadsTools._ExtractTag("<Q" + qualifierIndex + ">", "</Q" + qualifierIndex + ">", code);
			
			content = content.replace("|", ",");
			
			Gson gson = new Gson();
			
			Integer[] result = gson.fromJson("[" + content + "]", Integer[].class);
			List<Integer> selectionsList = Arrays.asList(result);
			
			_selectionStateChoices.put(qualifierIndex, selectionsList);
			qualifierIndex++;
		}

		// The subquestion map is JSON inside SubQuestionMap tags. Gson is asked for a plain
		// HashMap, so nested objects come back as maps, text answers as strings and checkbox
		// answers as booleans. If parsing throws, the error is logged and the empty map created
		// above stays.
		String mapJson = QRLeadsTools._ExtractTag("<SubQuestionMap>", "</SubQuestionMap>", code);

		try
		{
			_selectionStateSubQuestions = new Gson().fromJson(mapJson, _selectionStateSubQuestions.getClass());
		}
		catch (Exception e)
		{
			Log.e("SwiftLeads", "PopulateCustomQualifiers Error", e);
		}
				
		// In list mode the existing widgets are updated in place. The pager modes rebuild the
		// adapter, and each page then restores itself from the new maps through the page-selected
		// listener.
		if (_displayMode == QUALIFIERDISPLAYSTYLE_LIST)
		{
			PopulateCustomQualifiers(rlCustomQual, null);
		}
		else
		{
			CreateCustomQuestion(_category);
		}
	}

	/*
	Populates the subset of qualifiers in the layout
	pre:		-RelativeLayout to populate
				-int array of qualifiers contained in layout, passed to SetState for customqualvp
	post:
	 */
	public void PopulateCustomQualifiers(RelativeLayout layout, int[] indices)
	{
		if (_category == null)
		{
			return;
		}
		
		HashSet<Integer> indicesSet = indices != null ? new HashSet<Integer>() : null;
		if (indices != null)
		{
			for (int i : indices)
			{
				indicesSet.add(i);
			}
		}
		
		// Suppress scrolling to widgets while the saved state is restored
		_preventFocus = true;
		
		// Both selection maps must already be non-null here, and callers set them first. The walk
		// repeats CreateCustomQuestion's id order, with viewID starting at 0 and incremented
		// before each lookup, so the first label is id 1.
		int viewID = 0;
		int qualifierIndex = 0;

		// Populate Qualifiers
		for (QualifierCategory.Qualifier quest : _category.qualifiers)
		{
			viewID++;
			
			List<Integer> selectionsList = _selectionStateChoices.get(qualifierIndex);
			Map<String, Map<String, Map<String, Object>>> subQuestAnwsers = _selectionStateSubQuestions;
			
			if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_DROPDOWN)
			{
				viewID++;
				if (selectionsList != null && selectionsList.size() > 0)
				{
					if (indicesSet == null || indicesSet.contains(qualifierIndex))
					{
						// The saved choice index is shifted by one for the placeholder row: a
						// saved 2 selects spinner position 3.
						Spinner spAnswMulti = (Spinner) layout.findViewById(viewID);
						spAnswMulti.setSelection(selectionsList.get(0) + 1);						
					}
				}
			}
			
			int opt = 0;
			// Populate Choices
			for (QualifierCategory.QualiferChoice option : quest.qualiferChoices)
			{
				if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_CHECKBOX_LIST)
				{
					viewID++;
					if (indicesSet == null || indicesSet.contains(qualifierIndex))
					{
						// When the state changes, the bound listener fires and shows or hides this
						// choice's subquestions. _preventFocus stops that listener from scrolling.
						CheckBox optionSelected = (CheckBox) layout.findViewById(viewID);
						optionSelected.setChecked(selectionsList != null && selectionsList.indexOf(new Integer(opt)) > -1);
					}
					// The second increment steps over the answer label.
					viewID++;
				}
				
				if (option.subQuestions != null)
				{
					Map<String, Object> subQueAns = null;

					if (subQuestAnwsers != null)
					{
						// Answers are looked up by qualifier and choice index as strings. A
						// missing entry leaves the widgets as they are.
						if (subQuestAnwsers.containsKey(Integer.toString(qualifierIndex)))
						{
							if (subQuestAnwsers.get(Integer.toString(qualifierIndex)).containsKey(Integer.toString(opt)))
							{
								subQueAns = subQuestAnwsers.get(Integer.toString(qualifierIndex)).get(Integer.toString(opt));
							}
						}
					}

					int subQueIndex = 0;

					// Populate Subquestions
					for (QualifierCategory.SubQuestion subQue : option.subQuestions)
					{
						switch (subQue.type)
						{
							case 1: // EditText
									// Text subquestions take two ids, so adding 2 steps over the
									// title and lands on the EditText.
									viewID += 2;
									if (indicesSet == null || indicesSet.contains(qualifierIndex))
									{
										EditText editText = ((EditText) layout.findViewById(viewID));
										if (subQueAns != null)
										{
											if (subQueAns.containsKey(Integer.toString(subQueIndex)))
											{
												editText.setText((String) subQueAns.get(Integer.toString(subQueIndex)));
											}
										}
									}
									break;
							case 2: // Checkbox
									viewID++;
									if (indicesSet == null || indicesSet.contains(qualifierIndex))
									{
										if (subQueAns != null)
										{
											if (subQueAns.containsKey(Integer.toString(subQueIndex)))
											{
												CheckBox subQueCheckBox = ((CheckBox) layout.findViewById(viewID));
												// The stored value is unboxed as a Boolean, which is
												// how SetState and the Gson parse store checkbox
												// answers.
												subQueCheckBox.setChecked((boolean) subQueAns.get(Integer.toString(subQueIndex)));
											}
										}
									}
									break;
						}
						subQueIndex++;
					}
				}
				opt++;	
			}
			qualifierIndex++;
			// This increment steps over the spacer line.
			viewID++;
		}		
		_preventFocus = false;
	}

	/*
	prints all qualifier answers.
	*/
	public String FormatCustomQuestionsPrint()
	{
		// Builds a plain-text summary from the selection maps. It returns an empty string when the
		// list layout or the carousel page has not been created yet; a carousel position of -1
		// means no page has become primary.
		String answer = "";
		if (_category != null)
		{
			int adapterPosition = -1;
			if (_displayMode == QUALIFIERDISPLAYSTYLE_CAROUSEL)
			{
				adapterPosition = _adapter.getCurrentPosition();
			}
			if (rlCustomQual == null && _displayMode == QUALIFIERDISPLAYSTYLE_LIST)// Not Created
			{
				return answer;
			}
			if (adapterPosition == -1 && _displayMode == QUALIFIERDISPLAYSTYLE_CAROUSEL)// Not Created
			{
				return answer;
			}
			// Before reading, the maps are refreshed from the widgets. In the pager modes only the
			// current page is read, and the other qualifiers keep the answers saved when their
			// pages were left or destroyed.
			if (_displayMode == QUALIFIERDISPLAYSTYLE_LIST)
			{
				SetState(rlCustomQual, null);
			}
			else
			{
				SetState((RelativeLayout) _adapter.getCurrentView(), new int[] { _adapter.getCurrentPosition() });
			}

			int qualifierIndex = 0;

			for (QualifierCategory.Qualifier quest : _category.qualifiers)
			{
				Set<Integer> selections = new HashSet<Integer>();
				if (_selectionStateChoices != null && _selectionStateChoices.containsKey(qualifierIndex))
				{
					for (Integer i : _selectionStateChoices.get(qualifierIndex))
					{
						selections.add(i.intValue());
					}
				}
				String selectedChoices = "";
				if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_DROPDOWN)
				{
					if (_selectionStateChoices != null && _selectionStateChoices.containsKey(qualifierIndex))
					{
						// The saved index must lie inside the choice list. The choice is appended
						// through its string form, which is also the text the spinner's
						// ArrayAdapter displays.
						if (_selectionStateChoices.get(qualifierIndex).size() > 0 && quest.qualiferChoices.size() > _selectionStateChoices.get(qualifierIndex).get(0))
						{
							selectedChoices += "   - " + quest.qualiferChoices.get(_selectionStateChoices.get(qualifierIndex).get(0))
									+ "\n";
						}
					}
				}
				
				int opt = 0;
				for (QualifierCategory.QualiferChoice choice : quest.qualiferChoices)
				{
					if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_CHECKBOX_LIST)
					{
						if (selections.contains(opt))
						{
							selectedChoices += "   - " + choice.answer + "\n";
						}
					}
					
					if (choice.subQuestions != null)
					{
						int j = 0;
						for (QualifierCategory.SubQuestion ans : choice.subQuestions)
						{
							switch (ans.type)
							{
								case 1:
									// Subquestion answers are printed only for selected choices.
									// For a dropdown, the single saved index is the selected
									// choice, so this matches the subquestions it shows.
									if (selections.contains(opt))
									{
										String answ = _selectionStateSubQuestions != null
												&& _selectionStateSubQuestions.containsKey(Integer.toString(qualifierIndex))
												&& _selectionStateSubQuestions.get(Integer.toString(qualifierIndex)).containsKey(Integer
														.toString(opt))
												&& _selectionStateSubQuestions.get(Integer.toString(qualifierIndex)).get(Integer.toString(opt))
														.containsKey(Integer.toString(j)) ? (String) _selectionStateSubQuestions.get(Integer
														.toString(qualifierIndex)).get(Integer.toString(opt)).get(Integer.toString(j)) : "";

										// Empty text answers are left out, while checkbox
										// subquestions always print Checked or Unchecked.
										if (answ.length() > 0)
										{
											selectedChoices += "      - " + ans.title + ": " + answ + "\n";
										}
									}
									break;
								case 2:
									if (selections.contains(opt))
									{
										boolean bolChecked = _selectionStateSubQuestions != null
												&& _selectionStateSubQuestions.containsKey(Integer.toString(qualifierIndex))
												&& _selectionStateSubQuestions.get(Integer.toString(qualifierIndex)).containsKey(Integer
														.toString(opt))
												&& _selectionStateSubQuestions.get(Integer.toString(qualifierIndex)).get(Integer.toString(opt))
														.containsKey(Integer.toString(j)) ? (boolean) _selectionStateSubQuestions.get(Integer.toString(qualifierIndex))
														.get(Integer.toString(opt)).get(Integer.toString(j))
														: false;
												selectedChoices += "      - " + ans.title + ": " + (bolChecked
														? "Checked" : "Unchecked") + "\r\n";
									}
									break;
								default:
									// place holder
									break;
							}
							j++;
						}
					}
					opt++;
				}
				qualifierIndex++;
				
				// A qualifier appears only if something was printed for it. Example: a checkbox
				// list with choices Email and Phone, both checked, yields the question line, a
				// line for Email, a line for Phone and the dashed separator.
				if(selectedChoices.length() > 0)
				{
					answer += quest.question + "\n"
							+ selectedChoices + "-------------------------------\n";
				}
			}
		}
		return answer;
	}

	/*
	Generate text representation of qualifiers in RelativeLayout
	*/
	public String FormatCustomQuestions()
	{
		// Refreshes the maps with SetState, then writes a CQ block with one numbered Q tag per
		// qualifier that has selections, an optional DOC list and a SubQuestionMap JSON block.
		// PopulateCustomQualifiers reads the same tags back. Example: choices 0 and 2 on qualifier
		// 0 and choice 1 on qualifier 2 give <CQ><Q0>0|2</Q0><Q2>1</Q2></CQ>.
		String answer = "";
		if (_category != null)
		{
			if (_displayMode == QUALIFIERDISPLAYSTYLE_LIST)
			{
				SetState(rlCustomQual, null);
			}
			else
			{
				SetState((RelativeLayout) _adapter.getCurrentView(), new int[] { _adapter.getCurrentPosition() });
			}
			
			int qualifierIndex = 0;
			String featuresSelected = "";
			
			answer = "<CQ>";
			
			for (QualifierCategory.Qualifier quest : _category.qualifiers)
			{
				// Append pipe separated feature ids
				int opt = 0;
				// Feature ids of selected choices are collected with a trailing pipe, which is cut
				// off below, so ids 12 and 7 give 12|7.
				for (QualifierCategory.QualiferChoice ans : quest.qualiferChoices)
				{
					if (ans.feature != null)
					{
						if (_selectionStateChoices != null && _selectionStateChoices.containsKey(qualifierIndex)
								&& _selectionStateChoices.get(qualifierIndex).contains(opt))
						{
							featuresSelected += Integer.toString(ans.feature.iD) + "|";
						}					
					}
					opt++;
				}
				
				// save all choices for all question wether multi selectable or a single selectable questions
				String selections = "";
				if (_selectionStateChoices != null && _selectionStateChoices.containsKey(qualifierIndex))
				{
					for (Integer i : _selectionStateChoices.get(qualifierIndex))
					{
						selections += i.toString() + "|";
					}
					// Qualifiers with no selection get no tag at all. The trailing pipe is removed
					// before the tag is written.
					if (selections.length() > 0)
					{
						selections = selections.substring(0, selections.length() - 1);
						answer += "<Q" + qualifierIndex + ">" + selections + "</Q" + qualifierIndex + ">";
					}
				}
				qualifierIndex++;
			}
			
			// if there are features selected, append to xml document var
			if (featuresSelected.length() > 0)
			{
				featuresSelected = featuresSelected.substring(0, featuresSelected.length() - 1);
			}

			answer += "</CQ>";

			//Append features to answer xml string 
			if (featuresSelected.length() > 0)
			{
				answer += "<DOC>" + featuresSelected + "</DOC>";
			}

			if (_selectionStateSubQuestions != null)
			{
				// Copying into a TreeMap orders the qualifier keys as strings, so 10 sorts before
				// 2. Only the top level is sorted; the inner maps keep their own order.
				TreeMap<String, Map<String, Map<String, Object>>> map = new TreeMap<String, Map<String, Map<String, Object>>>(_selectionStateSubQuestions);
				answer += "<SubQuestionMap>" + new Gson().toJson(map, SortedMap.class) + "</SubQuestionMap>";
			}
		}
		return answer;
	}

	/*
	pre:		-RelativeLayout containing qualifiers to process.
				-int array containing specific indices to process. If this is null, all indices in layout will be processed
	post:
	 */
	@SuppressWarnings("unused")
	public void SetState(RelativeLayout layout, int[] indices)
	{
		// Reads the widgets of the given layout into the selection maps, replacing the entries of
		// each qualifier in scope and leaving the others alone. The maps are created if missing
		// even when the layout or category is null, so callers can read them afterwards.
		String featuresSelected = "";
		Map<String, Map<String, Map<String, Object>>> subQuestionAnswers = new LinkedHashMap<String, Map<String, Map<String, Object>>>();
		int qualifierIndex = 0;

		HashSet<Integer> indicesSet = indices != null ? new HashSet<Integer>() : null;

		_selectionStateChoices = _selectionStateChoices == null ? new HashMap<Integer, List<Integer>>() : _selectionStateChoices;
		_selectionStateSubQuestions = _selectionStateSubQuestions == null ? new HashMap<String, Map<String, Map<String, Object>>>() : _selectionStateSubQuestions;

		if (indices != null)
		{
			for (int i : indices)
			{
				indicesSet.add(i);
			}
		}

		//Nothing more to do if layout or _category is null
		if(layout == null || _category == null) {
			return;
		}

		int viewID = 0;
		for (QualifierCategory.Qualifier quest : _category.qualifiers)
		{
			viewID++;
			int opt_selected = -1;
			CheckBox choiceCheckBox = null;

			if (indicesSet == null || indicesSet.contains(qualifierIndex))
			{
				// Entries of in-scope qualifiers are reset to empty before reading, so a cleared
				// widget removes its old answer.
				_selectionStateChoices.put(qualifierIndex, new ArrayList<Integer>());
				_selectionStateSubQuestions.put(Integer.toString(qualifierIndex), new HashMap<String, Map<String, Object>>());
			}
			
			Spinner spinner = null;
			if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_DROPDOWN)
			{
				viewID++;
				if (indicesSet == null || indicesSet.contains(qualifierIndex))
				{
					spinner = (Spinner) layout.findViewById(viewID);
					// A spinner position p > 0 is stored as choice p - 1 when that choice exists.
					// Position 0, the placeholder, stores nothing.
					if (spinner.getSelectedItemPosition() > 0 && quest.qualiferChoices.size() > spinner.getSelectedItemPosition() - 1)
					{
						_selectionStateChoices.get(qualifierIndex).add(spinner.getSelectedItemPosition() - 1);
						opt_selected = spinner.getSelectedItemPosition() - 1;
					}
				}
			}

			int opt = 0;
			for (QualifierCategory.QualiferChoice ans : quest.qualiferChoices)
			{
				if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_CHECKBOX_LIST)
				{
					viewID++;
					if (indicesSet == null || indicesSet.contains(qualifierIndex))
					{
						// choiceCheckBox keeps the checkbox of the choice being walked, so the
						// subquestion loop below can tell whether that choice is checked.
						choiceCheckBox = (CheckBox) layout.findViewById(viewID);

						if (choiceCheckBox.isChecked())
						{
							_selectionStateChoices.get(qualifierIndex).add(opt);

							if (ans.feature != null)
							{
								featuresSelected += Integer.toString(ans.feature.iD) + "|";
							}
						}
					}
					viewID++;
				}
				else if (opt_selected > -1 && opt_selected == opt)
				{
					// For a dropdown, only the selected choice's feature is collected.
					if (ans.feature != null)
					{
						featuresSelected += Integer.toString(ans.feature.iD) + "|";
					}
				}
				
				// subQuestionAnswers is built afresh on each call. Each choice with subquestions
				// gets an entry, which collects answers only while that choice is selected.
				if (ans.subQuestions != null)
				{
					if (!subQuestionAnswers.containsKey(Integer.toString(qualifierIndex)))
					{
						subQuestionAnswers.put(Integer.toString(qualifierIndex), new LinkedHashMap<String, Map<String, Object>>());
					}
					Map<String, Map<String, Object>> subQuestMap = subQuestionAnswers.get(Integer.toString(qualifierIndex));
					if (!subQuestMap.containsKey(Integer.toString(opt)))
					{
						subQuestMap.put(Integer.toString(opt), new LinkedHashMap<String, Object>());
					}
					int j = 0;
					for (QualifierCategory.SubQuestion subQue : ans.subQuestions)
					{
						switch (subQue.type)
						{
							case 1:
									// A text subquestion takes two ids. This increment reaches the
									// title, and the one in either branch below reaches the
									// EditText, so both branches advance by the same amount.
									viewID++;
									// The indicesSet check must stay first. choiceCheckBox and
									// spinner are looked up only for qualifiers in scope and stay
									// null for the rest, so evaluating the style conditions for
									// those would throw.
									if ((indicesSet == null || indicesSet.contains(qualifierIndex))
											&& (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_CHECKBOX_LIST && choiceCheckBox.isChecked()
											|| quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_DROPDOWN
													&& spinner.getSelectedItemPosition() - 1 == opt))
									{
										viewID++;
										EditText txtField = (EditText) layout.findViewById(viewID);
										String answer = txtField.getText() != null ? txtField.getText().toString() : "";
										
										subQuestMap.get(Integer.toString(opt)).put(Integer.toString(j), answer);
									}
									else
									{
										viewID++;
									}
									break;
							case 2:
									viewID++;
									if (indicesSet == null || indicesSet.contains(qualifierIndex))
									{
										if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_CHECKBOX_LIST && choiceCheckBox.isChecked()
												|| quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_DROPDOWN
														&& spinner.getSelectedItemPosition() - 1 == opt)
										{
											CheckBox chkSubQuest = (CheckBox) layout.findViewById(viewID);
											
											// Checkbox subquestion answers are stored as Boolean
											// values under the subquestion's index.
											subQuestMap.get(Integer.toString(opt)).put(Integer.toString(j), chkSubQuest.isChecked());
										}
									}
									break;
						}
						j++;
					}
					if (indicesSet == null || indicesSet.contains(qualifierIndex))
					{
						// An option with no recorded answers is removed from both maps. Otherwise
						// the qualifier map built in subQuestionAnswers replaces the state entry. Example:
						// unchecking a choice drops its subquestion answers.
						if (subQuestMap.get(Integer.toString(opt)).values().size() == 0)
						{
							subQuestMap.remove(Integer.toString(opt));
							_selectionStateSubQuestions.get(Integer.toString(qualifierIndex)).remove(Integer.toString(opt));
						}
						else
						{
							_selectionStateSubQuestions.put(Integer.toString(qualifierIndex), subQuestionAnswers.get(Integer.toString(qualifierIndex)));
						}
					}
				}
				opt++;
			}
			
			if (indicesSet == null || indicesSet.contains(qualifierIndex))
			{
				// A qualifier left with no selected choice loses all of its subquestion answers.
				if (_selectionStateChoices.containsKey(qualifierIndex) && _selectionStateChoices.get(qualifierIndex).size() == 0)
				{
					if (_selectionStateSubQuestions.containsKey(Integer.toString(qualifierIndex)))
					{
						_selectionStateSubQuestions.remove(Integer.toString(qualifierIndex));
					}
				}
			}
			viewID++;
			qualifierIndex++;
		}
		if (featuresSelected.length() > 0)
		{
			featuresSelected = featuresSelected.substring(0, featuresSelected.length() - 1);
		}
		if (indicesSet == null)
		{
			new Gson().toJson(subQuestionAnswers, LinkedHashMap.class);
		}
	}

	/*
	Get short title for qualifier label, for ViewPager display mode
	*/
	public String GetQualifierPageTitleShort(int index)
	{
		// Returns at most the first 20 characters of the qualifier's question. An out-of-range
		// index or an empty question gives an empty string, and a 30-character question yields its
		// first 20.
		String answer = "";
		if (_category != null && _category.qualifiers != null && _category.qualifiers.size() > index)
		{
			String title = _category.qualifiers.get(index).question;
			if (title.length() != 0)
			{
				answer = title.substring(0, Math.min(title.length(), 20));
			}
		}
		return answer;
	}

	/*
	Support method for background setters
	*/
	@SuppressWarnings("deprecation")
	private Drawable getViewDrawable(int idResource)
	{
		// From Lollipop the drawable comes from ContextCompat. Older versions use the deprecated
		// Resources.getDrawable without a theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			return ContextCompat.getDrawable(_act, idResource);
		}
		else
		{
			return _act.getResources().getDrawable(idResource);
		}
	}

	/*
	* Support method for version compatibility when setting backgrounds
	*/
	@SuppressWarnings("deprecation")
	private void setViewBackground(View v, int idResource)
	{
		// setBackground exists only from Jelly Bean, so older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			v.setBackgroundDrawable(getViewDrawable(idResource));
		}
		else
		{
			v.setBackground(getViewDrawable(idResource));
		}
	}

	/**
	*General method for triggering focus in the _scrollView view
	*/
	private final void focusOnView(final View v, final int offsetSpace, final View pagerTitle)
	{
		// Does nothing while _preventFocus is set. Otherwise the check runs 50 ms later on the
		// scroll view's queue, and it scrolls to pagerTitle plus offsetSpace only if v is not
		// already fully visible. Callers pass the question label as pagerTitle, so the question
		// stays above the revealed widget.
		if (!_preventFocus)
		{
			_scrollView.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					if (!isVisible(v))
					{
						scrollToView(_scrollView, pagerTitle, offsetSpace);
					}
				}
			}, 50);
		}
	}

	/**
	 *General method for scrolling _scrollView view to a certain widget. Invoked from within focusOnView
	 */
	private void scrollToView(ScrollView scrollerView, View view, int offsetSpace)
	{

		// Get deep child offset, with the origin on the top-left corner of the ScrollView.
		Point childOffset = new Point();
		// Offsets are summed from the view up through its parents to the scroll view, which gives
		// the view's top in the scroll content's coordinates.
		getDeepChildOffset(scrollerView, view.getParent(), view, childOffset);

		// Scroll the _scrollView
		scrollerView.smoothScrollTo(0, (childOffset.y + offsetSpace));
	}

	/**
	 * Accumulates the offset of a child relative to the main container
	 */
	private void getDeepChildOffset(ViewGroup _mainContainer, ViewParent _parent, View _child, Point _accumulatedOffset)
	{
		// Each step adds the child's left and top within its parent and recurses one level up. It
		// stops once the parent is the container, so the view must be a descendant of it. Example:
		// a label at top 40 in a layout whose top is 200 gives y = 240.
		ViewGroup parent = (ViewGroup) _parent;
		_accumulatedOffset.x += _child.getLeft();
		_accumulatedOffset.y += _child.getTop();
		if (parent.equals(_mainContainer))
		{
			return;
		}
		getDeepChildOffset(_mainContainer, parent.getParent(), parent, _accumulatedOffset);
	}

	/**
	pre: 	-view to check visibility of
	post:	-true if view is visible in _scrollView, false otherwise
	 */
	public boolean isVisible(View view)
	{
		// getLocalVisibleRect overwrites the rect with the visible part of the view. The view
		// counts as visible only when that part is at least as tall as the whole view, so a
		// half-hidden view returns false.
		if (view == null)
		{
			return false;
		}
		if (!view.isShown())
		{
			return false;
		}
		final Rect scrollBounds = new Rect();
		_scrollView.getHitRect(scrollBounds);
		if (view.getLocalVisibleRect(scrollBounds) && scrollBounds.height() >= view.getHeight())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/*
	Method for validating if the current qualifier screen is filled out properly fulfill, requiring validation
	pre: 	-execute methods on layout populated in the form of the current page. 
	post:	-if mandatory qualifiers not filled, returns true and displays alert to user.
	-returns false otherwise
	 */
	public boolean CheckMandatoryQualifier()
	{
		// This call plays the error sound, scrolls to the first unanswered question and shows the
		// alert. Passing true as the third flag dismisses an alert that is already showing, and
		// that alert is then shown again.
		return CheckMandatoryQualifier(false, false, true);
	}

	/**
	 * Returns true when something mandatory is missing. When suppressScrollAndAlert is true there is no scroll
	 * to the first unanswered question and no alert.
	 */
	public boolean CheckMandatoryQualifier(boolean supressSound, boolean suppressScrollAndAlert, boolean supressAlertDialog)
	{
		// Refreshes the maps with SetState, then walks the id layout to mark each question label
		// and each mandatory text subquestion title red or clear. Widgets are looked up only in
		// the list or on the current carousel page, and other qualifiers are judged from the saved
		// state.
		boolean error = false;

		if (_category != null)
		{
			int adapterPosition = -1;
			if (_displayMode == QUALIFIERDISPLAYSTYLE_CAROUSEL)
			{
				adapterPosition = _adapter.getCurrentPosition();
			}
			RelativeLayout ralCustomQual = null;
			if (rlCustomQual == null && _displayMode == QUALIFIERDISPLAYSTYLE_LIST)
			{
				return error;
			}
			if (adapterPosition == -1 && _displayMode == QUALIFIERDISPLAYSTYLE_CAROUSEL)
			{
				return error;
			}

			ralCustomQual = _displayMode == QUALIFIERDISPLAYSTYLE_LIST ? rlCustomQual : (RelativeLayout) _adapter.getCurrentView();

			if (ralCustomQual == null)
			{
				return error;
			}

			if (_displayMode == QUALIFIERDISPLAYSTYLE_LIST)
			{
				SetState(rlCustomQual, null);
			}
			else if (_displayMode == QUALIFIERDISPLAYSTYLE_CAROUSEL)
			{
				SetState((RelativeLayout) _adapter.getCurrentView(), new int[] { _adapter.getCurrentPosition() });
			}

			//initialize mandatory and later scroll to the first question not filled
			boolean isAtLeastOneChecked = false;
			boolean textEmpty = false;
			boolean bolFoundPageToGo = false;
			boolean isFound = false;
			int qualifierIndex = 0;
			int viewID = 0;

			for (QualifierCategory.Qualifier quest : _category.qualifiers)
			{
				viewID++;

				TextView qualifierWidget = null;

				if (_displayMode == QUALIFIERDISPLAYSTYLE_LIST || adapterPosition == qualifierIndex)
				{
					qualifierWidget = (TextView) ralCustomQual.findViewById(viewID);
				}

				//Add selected in list
				Set<Integer> selections = new HashSet<Integer>();
				if (_selectionStateChoices != null && _selectionStateChoices.containsKey(qualifierIndex))
				{
					for (Integer i : _selectionStateChoices.get(qualifierIndex))
					{
						selections.add(i.intValue());
					}
				}

				isAtLeastOneChecked = false;
				textEmpty = false;

				int opt = 0;
				
				if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_DROPDOWN)
				{
					viewID++;
				}
				
				// A qualifier counts as answered when SetState recorded any choice for it,
				// whatever its style.
				isAtLeastOneChecked = selections.size() > 0;
				// For each answer
				for (QualifierCategory.QualiferChoice ans : quest.qualiferChoices)
				{
					if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_CHECKBOX_LIST)
					{
						viewID++;
						viewID++;
					}

					if (ans.subQuestions != null)
					{
						int j = 0;

						// Each subquestion type of TextBox
						for (QualifierCategory.SubQuestion ansSub : ans.subQuestions)
						{
							switch (ansSub.type)
							{
								case 1: // EditText

										viewID++;
										TextView subQuestWidget = null;
										if (_displayMode == QUALIFIERDISPLAYSTYLE_LIST || adapterPosition == qualifierIndex)
										{
											subQuestWidget = (TextView) ralCustomQual.findViewById(viewID);
										}

										EditText txtSubQue = null;
										if (_displayMode == QUALIFIERDISPLAYSTYLE_LIST || adapterPosition == qualifierIndex)
										{
											// The EditText follows its title at id + 1. viewID
											// itself moves past both at the end of this case.
											txtSubQue = (EditText) ralCustomQual.findViewById(viewID + 1);
										}

										if (Boolean.TRUE.equals(ansSub.isMandatory)) // Only mandatory subquestions are validated
										{
											if (selections.contains(opt)) // Option was selected
											{
												String stringTextValue = "";
												// When there is no widget, as on other carousel
												// pages, the text comes from the saved subquestion
												// map.
												if (txtSubQue == null)
												{
													if (_selectionStateSubQuestions != null && _selectionStateSubQuestions.containsKey(Integer.toString(qualifierIndex)) && _selectionStateSubQuestions.get(Integer.toString(qualifierIndex)).containsKey(Integer.toString(opt)) && _selectionStateSubQuestions.get(Integer.toString(qualifierIndex)).get(Integer.toString(opt)).containsKey(Integer.toString(j)))
													{
														stringTextValue = (String) _selectionStateSubQuestions.get(Integer.toString(qualifierIndex)).get(Integer.toString(opt)).get(Integer.toString(j));
													}
												}
												else
												{
													stringTextValue = txtSubQue.getText().toString();
												}
												// textEmpty latches: once an empty mandatory answer
												// is seen in this qualifier, it stays true until the
												// next qualifier resets it.
												textEmpty = !textEmpty ? stringTextValue.length() == 0 : textEmpty;
												if (stringTextValue.length() == 0)
												{
													if (subQuestWidget != null)
													{
														setViewBackground(subQuestWidget, R.drawable.border_red);
													}
													error = true;
												}
												else
												{
													if (subQuestWidget != null)
													{
														subQuestWidget.setBackgroundResource(R.drawable.border_green);
													}
												}
												//Padding needed because of the red asterisk
												if (subQuestWidget != null)
												{
													subQuestWidget.setPadding(10, 0, 0, 0);
												}
											}
											else
											{
												if (subQuestWidget != null)
												{
													subQuestWidget.setBackgroundResource(0);
													subQuestWidget.setPadding(0, 0, 0, 0);
												}
											}
										}
										viewID++;
										break;
								case 2: // Checkbox subquestions are not validated
										viewID++;
										break;
								default:
									// place holder
									break;
							}
							j++;
						}
					}
					opt++;
				}

				// In carousel mode the pager moves only once, at the first qualifier reached while
				// error is set.
				if (error && !bolFoundPageToGo && _displayMode == QUALIFIERDISPLAYSTYLE_CAROUSEL)
				{
					_vpCustomQual.setCurrentItem(qualifierIndex);
					bolFoundPageToGo = true;
				}

				// && binds tighter than ||, so the label turns red when a mandatory qualifier has
				// no choice. It also turns red, for any qualifier, when one of its mandatory text
				// subquestions is empty.
				if (quest.isMandatory && !isAtLeastOneChecked || textEmpty)
				{
					if (qualifierWidget != null)
					{
						setViewBackground(qualifierWidget, R.drawable.border_red);
						qualifierWidget.setPadding(10, 0, 0, 0);
					}
					// Only the first failing label is scrolled to, and only when scrolling is not
					// suppressed.
					if (_scrollView != null && !isFound && !suppressScrollAndAlert && qualifierWidget != null)
					{
						focusOnView(qualifierWidget, 0, qualifierWidget);
						isFound = true;
					}
					error = true;
				}
				else
				{
					if (qualifierWidget != null)
					{
						qualifierWidget.setBackgroundResource(0);
						qualifierWidget.setPadding(0, 0, 0, 0);
					}
				}
				qualifierIndex++;
				viewID++;
			}
		}

		// supressSound skips the buzz, and supressAlertDialog dismisses an alert already showing.
		// The alert is then shown only when suppressScrollAndAlert is false and no alert is
		// showing at that point.
		if (error)
		{
			if (!supressSound)
			{
				_soundGenerator.playResource(R.raw.crashbuz);
			}
			if (supressAlertDialog && _mandatoryAlert != null && _mandatoryAlert.isShowing())
			{
				_mandatoryAlert.dismiss();
			}
			if (!suppressScrollAndAlert && (_mandatoryAlert == null || (!_mandatoryAlert.isShowing())))
			{
				DisplayMandatoryAlert("Please fulfill the red highlighted qualifiers to proceed.");
			}
		}
		return error;
	}

	/*
	Method for checking whether the specified qualifier has a selected choice
	pre:	-index of the qualifier to check
			-RelativeLayout containing the qualifier widgets
			-HashSet of qualifier indices contained in the layout, or null for all
	post:	-true if a choice of the qualifier is selected
			-returns false otherwise
	 */
	private boolean CheckMandatoryQualifier(int qualifierIndexToCheckQualifierFor, RelativeLayout layout, HashSet<Integer> qualifierIndexes)
	{
		//initialize attributes
		int viewID = 0;
		// Walks the ids up to the target qualifier and stops there. The result is true when the
		// target's spinner is past the placeholder or any of its choice checkboxes is checked.
		// Widgets are looked up only for qualifiers in qualifierIndexes, so a target outside that
		// set gives false.
		int qualifierIndex = 0;
		boolean anyChecked = false;
		
		for (QualifierCategory.Qualifier quest : _category.qualifiers)
		{
			viewID++;
			
			if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_DROPDOWN)
			{
				viewID++;
				if (qualifierIndexes == null || qualifierIndexes.contains(qualifierIndex))
				{
					Spinner spinner = (Spinner) layout.findViewById(viewID);
					if (qualifierIndex == qualifierIndexToCheckQualifierFor && spinner.getSelectedItemPosition() > 0)
					{
						anyChecked = true;
					}
				}
			}

			for (QualifierCategory.QualiferChoice ans : quest.qualiferChoices)
			{
				CheckBox choiceCheckBox = null;
				if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_CHECKBOX_LIST)
				{
					viewID++;
					
					if (qualifierIndexes == null || qualifierIndexes.contains(qualifierIndex))
					{
						choiceCheckBox = (CheckBox) layout.findViewById(viewID);
						
					}
					viewID++;
					if ((qualifierIndexes == null || qualifierIndexes.contains(qualifierIndex)))
					{
						
						// choiceCheckBox is set under the same condition, so it is non-null here.
						if (qualifierIndex == qualifierIndexToCheckQualifierFor && choiceCheckBox.isChecked())
						{
							anyChecked = true;
						}
					}
				}

				if (ans.subQuestions != null)
				{
					for (QualifierCategory.SubQuestion sub : ans.subQuestions)
					{
						switch (sub.type)
						{
							// Text subquestions take two ids. Checkbox subquestions take one and
							// then fall into the empty default.
							case 1: viewID += 2;
									break;
							case 2: viewID++;
							default:
								// place holder;
									break;
						}
					}
				}
			}
			// The walk ends at the target, so later qualifiers are never visited.
			if(qualifierIndex == qualifierIndexToCheckQualifierFor)
			{
				break;
			}
			viewID++;
			qualifierIndex++;
		}
		return anyChecked;
	}

	/*
	Unchecks all qualifiers on the page.
	*/
	public void UncheckCustomQuestions()
	{
		// In carousel mode both maps are dropped and the pages rebuilt. With no saved state, the
		// page listener restores nothing, so the pages come up blank.
		if (_displayMode == QUALIFIERDISPLAYSTYLE_CAROUSEL)
		{
			_selectionStateSubQuestions = null;
			_selectionStateChoices = null;
			CreateCustomQuestion(_category);
			return;
		}

		// In list mode each widget is reset in place, walking the same id order. Unchecking a
		// checked choice, or moving a spinner back to its placeholder, fires the bound listeners,
		// which hide that choice's subquestions.
		if (rlCustomQual != null && _category != null)
		{
			int viewID = 0;
			for (QualifierCategory.Qualifier quest : _category.qualifiers)
			{
				TextView textWidget = null;
				viewID++;
				textWidget = (TextView) rlCustomQual.findViewById(viewID);
				//Remove background, as if red it will stay that way
				textWidget.setBackgroundResource(0);

				if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_DROPDOWN)
				{
					viewID++;
					Spinner spinner = (Spinner) rlCustomQual.findViewById(viewID);
					spinner.setSelection(0);
				}

				for (QualifierCategory.QualiferChoice ans : quest.qualiferChoices)
				{
					CheckBox chkBox = null;
					if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_CHECKBOX_LIST)
					{
						viewID++;
						chkBox = (CheckBox) rlCustomQual.findViewById(viewID);
						chkBox.setChecked(false);
						chkBox.setBackgroundResource(0);
						viewID++;
					}

					if (ans.subQuestions != null)
					{
						for (QualifierCategory.SubQuestion sub : ans.subQuestions)
						{
							switch (sub.type)
							{
								case 1: // EditBox
									viewID++;
									TextView subQuestWidget = (TextView) rlCustomQual.findViewById(viewID);
									viewID++;
									EditText txt = ((EditText) rlCustomQual.findViewById(viewID));
									txt.setText("");
									//remove background, as if red it will stay that way
									subQuestWidget.setBackgroundResource(0);
									break;
								case 2: // Checkbox
									viewID++;
									CheckBox chkSub = (CheckBox) rlCustomQual.findViewById(viewID);
									chkSub.setChecked(false);
									break;
								default:
									// place holder
									break;
							}
						}
					}
				}
				viewID++;
				// Reset background and padding of the qualifier label
				textWidget.setBackgroundResource(0);
				textWidget.setPadding(0, 0, 0, 0);
			}
		}
	}

	public boolean CheckQuickSelectCodeQualifiers(String quickSelectCode)
	{
		// Always returns false; the argument is not examined.
		return false;
	}

	public boolean HasQuickSelectCodeQualifiers(String quickSelectCode)
	{
		// Returns true when any choice of any qualifier carries a QuickSelectCode equal to the
		// argument, ignoring case. Before the list or carousel page exists it returns false.
		boolean foundQualifierWithQuickSelectCode = false;
		
		if (_category != null)
		{
			int adapterPosition = -1;
			if (_displayMode == QUALIFIERDISPLAYSTYLE_CAROUSEL)
			{
				adapterPosition = _adapter.getCurrentPosition();
			}
			if (rlCustomQual == null && _displayMode == QUALIFIERDISPLAYSTYLE_LIST)// Not Created
			{
				return foundQualifierWithQuickSelectCode;
			}
			if (adapterPosition == -1 && _displayMode == QUALIFIERDISPLAYSTYLE_CAROUSEL)// Not Created
			{
				return foundQualifierWithQuickSelectCode;
			}

			// Loop through the qualifiers
			for (QualifierCategory.Qualifier quest : _category.qualifiers)
			{
				int viewID = quest.QualifierStyle; // placeholder

				// Loop through each answer to see if match or has subquestions
				for (QualifierCategory.QualiferChoice ans : quest.qualiferChoices)
				{
					int i = quest.QualifierStyle;
					if (ans.MetaData != null && ans.MetaData.QuickSelectCode != null && ans.MetaData.QuickSelectCode.length() > 0)
					{
						if (ans.MetaData.QuickSelectCode.compareToIgnoreCase(quickSelectCode) == 0)
						{
							foundQualifierWithQuickSelectCode = true;
							// This break ends the choice loop, and the check after that loop ends
							// the qualifier loop.
							break;
						}
					}

					//Look for more metadata in subquestions
					if (ans.subQuestions != null)
					{
						for (QualifierCategory.SubQuestion sub : ans.subQuestions)
						{
							int subID = sub.type; // place holder
						}
					}
				}
				if (foundQualifierWithQuickSelectCode)
				{
					break;
				}
			}
		}

		return foundQualifierWithQuickSelectCode;
	}

	/*
	Remembers the listener attached to a view so it can be detached later.
	pre:		- View the listener is attached to
				- listener object
	post:	
	 */
	private void AddQualifierListener(View parent, Object comp)
	{
		// Records comp under the view's id, using -1 for a null view. If the id already has a
		// listener, that old listener's kind decides which hook is cleared on the passed view
		// before the new one is recorded. The view is cast to the widget type that matches that
		// kind.
		if (_qualifierListeners == null)
		{
			_qualifierListeners = new Hashtable<Integer, Object>();
		}
		int id = parent != null ? parent.getId() : -1;
		if (_qualifierListeners.containsKey(id) && parent != null)
		{
			Object listener = _qualifierListeners.get(new Integer(id));
			if (listener instanceof TextWatcher)
			{
				EditText et = (EditText) parent;
				et.removeTextChangedListener((TextWatcher) _qualifierListeners.get(new Integer(id)));
			}
			else if (listener instanceof CompoundButton.OnCheckedChangeListener)
			{
				CheckBox cb = (CheckBox) parent;
				cb.setOnCheckedChangeListener(null);
			}
			else if (listener instanceof AdapterView.OnItemSelectedListener)
			{
				Spinner sp = (Spinner) parent;
				sp.setOnItemSelectedListener(null);
			}
		}
		_qualifierListeners.put(id, comp);
	}

	/*
	Method to attach events to text fields of qualifiers. If mandatory question does not have value, set background to red. 
	pre:		-EditText object to attach color event to
				-Specific RelativeLayout object to target
	post:	
	 */
	private void BindOnChangeListiner(final EditText _txt, final RelativeLayout _parentLayout)
	{
		// afterTextChanged finds the title at the EditText's id - 1, following the id order
		// CreateCustomQuestion gives a text subquestion. It colours the title red when the field
		// is empty and green otherwise.
		TextWatcher txtWatch = new TextWatcher()
		{

			public void afterTextChanged(Editable s)
			{
				TextView qualifierWidget = (TextView) _parentLayout.findViewById(_txt.getId() - 1);
				if (_txt.getText().length() == 0)
				{
					setViewBackground(qualifierWidget, R.drawable.border_red);
				}
				else
				{
					qualifierWidget.setBackgroundResource(R.drawable.border_green);
				}
				qualifierWidget.setPadding(10, 0, 0, 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		};
		// The watcher is recorded before it is added, so DisposeQualifierListeners can remove it
		// on the next rebuild.
		AddQualifierListener(_txt, txtWatch);
		_txt.addTextChangedListener(txtWatch);
	}

	/*
	Method to attach event to radio button and mimic qualifiers events. If mandatory question does not have value, set background to red. 
	pre:		-CheckBox object to set event to
				-Qualifier integer index
				-Answer index Integer
				-RelativeLayout object to target
				-HashSet of qualifier indices contained in the layout
	post:
	 */
	private void BindOnChangeListenerSubQuestions(final CheckBox parentCb, final int _qualifierIndex, final int _ansIndex,
			final RelativeLayout _parentLayout, final HashSet<Integer> _arrIndices)
	{
		CompoundButton.OnCheckedChangeListener cbListener = new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Each change hides the keyboard and re-marks the qualifier's label. It then
				// clears the other choices of a single-select qualifier, shows or hides this
				// choice's subquestions and scrolls to the first one revealed. Exceptions are
				// logged, not thrown.
				QRLeadsTools.hideSoftKeyBoard(_act);
				try
				{
					boolean hasSelection = false;
					// hasSelection is read from the widgets after the change, so it already
					// reflects the new checked state.
					hasSelection = CheckMandatoryQualifier(_qualifierIndex, _parentLayout, _arrIndices);
				
					CheckBox parent = (CheckBox) buttonView;
					int viewID = 0;
					int qualifierIndex = 0;
					View focusWidget = null;
					TextView focusQuestion = null;
					
					for (QualifierCategory.Qualifier quest : _category.qualifiers)
					{
						viewID++;
						TextView question = null;
						//Binds the text label (*) based on the error condition
						if (qualifierIndex == _qualifierIndex)
						{
							question = (TextView) _parentLayout.findViewById(viewID);

							if (quest.isMandatory)
							{
								if (!hasSelection)
								{
									setViewBackground(question, R.drawable.border_red);
								}
								else
								{
									question.setBackgroundResource(0);
								}
							}
						}
						
						if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_DROPDOWN)
						{
							viewID++;
						}
						
						int opt = 0;
						for (QualifierCategory.QualiferChoice ans : quest.qualiferChoices)
						{
							CheckBox currCb = null;
							if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_CHECKBOX_LIST)
							{
								viewID++;

								//Dynamic radio button handling
								if (_qualifierIndex == qualifierIndex && ! quest.isMultiSelect && isChecked && _ansIndex != opt)
								{
									// For a single-select qualifier, checking one box unchecks
									// every other choice. Their listeners then fire and hide their
									// subquestions, so the boxes behave like radio buttons.
									// Example: with choice 1 checked, checking choice 3 runs this
									// for choices 0, 1 and 2.
									currCb = (CheckBox) _parentLayout.findViewById(viewID);
									currCb.setChecked(false);
								}
								viewID++;
							}

							if (ans.subQuestions != null)
							{
								for (QualifierCategory.SubQuestion ansSub : ans.subQuestions)
								{
									View subQuestWidget = null;
									switch (ansSub.type)
									{
										case 1: // EditText
												viewID++;
												if (qualifierIndex == _qualifierIndex && _ansIndex == opt)
												{
													View viewTitle = _parentLayout.findViewById(viewID);
													if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_CHECKBOX_LIST)
													{
														// Visibility follows the checkbox's current state,
														// so unchecking hides the title and field again.
														// Only checkbox lists toggle here; the spinner
														// listener handles dropdown subquestions.
														viewTitle.setVisibility(parent.isChecked() ? View.VISIBLE : View.GONE);
														subQuestWidget = viewTitle;
													}
												}

												viewID++;
												if (qualifierIndex == _qualifierIndex && _ansIndex == opt)
												{
													View viewEditText = _parentLayout.findViewById(viewID);
													if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_CHECKBOX_LIST)
													{
														viewEditText.setVisibility(parent.isChecked() ? View.VISIBLE : View.GONE);
													}
												}
												break;
										case 2: // Checkbox
												viewID++;
												if (qualifierIndex == _qualifierIndex && _ansIndex == opt)
												{
													View viewCheckBox = _parentLayout.findViewById(viewID);
													if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_CHECKBOX_LIST)
													{
														viewCheckBox.setVisibility(parent.isChecked() ? View.VISIBLE : View.GONE);
														subQuestWidget = viewCheckBox;
													}
												}
												break;
										default:
											// place holder;
											break;
									}
									//Save the first subquestion shown, to focus on it
									if(focusWidget == null && isChecked)
									{
										// subQuestWidget is non-null only for this choice's title
										// or checkbox, so the first one shown becomes the scroll
										// target, together with the question label.
										focusWidget = subQuestWidget;
										focusQuestion = question;
									}
								}

							}
							opt++;
						}
						viewID++;
						qualifierIndex++;	
					}
					
					if(focusWidget != null )
					{
						focusOnView(focusWidget, 0, focusQuestion);
					}
				}
				catch (Exception ex)
				{
					Log.e("SwiftLeads", "BindOnChangeListenerSubQuestions: " + ex.getMessage());
				}
			}
		};
		AddQualifierListener(parentCb, cbListener);
		parentCb.setOnCheckedChangeListener(cbListener);
	}

	/*
	Method to attach item selection event to a spinner qualifier, showing the subquestions of the selected choice.
	pre:	-Spinner object to set event to
			-Qualifier integer index
			-RelativeLayout object to target
			-HashSet of qualifier indices contained in the layout
	post:
	 */
	private void BindOnChangeListenerSubQuestions(final Spinner spnCombo, final int _qualifierIndex, final RelativeLayout _parentLayout, final HashSet<Integer> _arrIndices)
	{
		AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View itemView, int selectedIndex, long id)
			{
				// Callbacks without an item view are ignored.
				if (itemView == null)
				{
					return;
				}
				QRLeadsTools.hideSoftKeyBoard(_act);
				try
				{
					boolean hasSelection = false;
					hasSelection = CheckMandatoryQualifier(_qualifierIndex, _parentLayout, _arrIndices);
					
					Spinner parent = (Spinner) itemView.getParent();
					int viewID = 0;
					int qualifierIndex = 0;
					
					View focusWidget = null;
					TextView focusQuestion = null;
					
					for (QualifierCategory.Qualifier quest : _category.qualifiers)
					{
						viewID++;
						TextView question = null;
						
						//Binds the text label (*) based on the error condition
						if (qualifierIndex == _qualifierIndex)
						{
							question = (TextView) _parentLayout.findViewById(viewID);

							if (quest.isMandatory)
							{
								if (!hasSelection)
								{
									setViewBackground(question, R.drawable.border_red);
								}
								else
								{
									question.setBackgroundResource(0);
								}
							}
						}
						
						int opt = 0;
						// Show hide subquestions by the selected choice
						
						if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_DROPDOWN)
						{
							viewID++;
						}
						
						for (QualifierCategory.QualiferChoice ans : quest.qualiferChoices)
						{
							if (quest.QualifierStyle == QualifierCategory.Qualifier.QUALIFIER_STYLE_CHECKBOX_LIST)
							{
								viewID++;
								viewID++;
							}
							
							if (ans.subQuestions != null)
							{
								
								for (QualifierCategory.SubQuestion ansSub : ans.subQuestions)
								{
									View subQuestWidget = null;

									switch (ansSub.type)
									{
										case 1: // EditText
												viewID++;
												if (qualifierIndex == _qualifierIndex)
												{
													subQuestWidget = _parentLayout.findViewById(viewID);													
													// Only the selected choice's subquestions become
													// visible. Position p shows choice p - 1, so
													// position 0, the placeholder, hides them all;
													// position 2 shows the subquestions of choice 1.
													subQuestWidget.setVisibility((selectedIndex - 1 == opt) ? View.VISIBLE : View.GONE);
												}

												viewID++;
												if (qualifierIndex == _qualifierIndex)
												{
													View viewEditText = _parentLayout.findViewById(viewID);
													viewEditText.setVisibility((selectedIndex - 1 == opt) ? View.VISIBLE : View.GONE);
												}
												break;
										case 2: // Checkbox
												viewID++;
												if (qualifierIndex == _qualifierIndex)
												{
													subQuestWidget = _parentLayout.findViewById(viewID);
													subQuestWidget.setVisibility((selectedIndex - 1 == opt) ? View.VISIBLE : View.GONE);
												}
												break;
										default:
											// place holder;
											break;
									}

									//Save the first subquestion of the selected choice to use in focusOnView
									if (focusWidget == null && (selectedIndex - 1 == opt))
									{
										// The first subquestion of the selected choice, with its
										// question label, becomes the scroll target.
										focusWidget = subQuestWidget;
										focusQuestion = question;
									}
									
								}
							}
							opt++;
						}
						viewID++;
						qualifierIndex++;
					}
					
					if (focusWidget != null)
					{
						focusOnView(focusWidget, 0, focusQuestion);
					}					
				}
				catch (Exception ex)
				{
					Log.e("SwiftLeads", "BindOnChangeListenerSubQuestions: " + ex.getMessage());
				}
			}
			

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{
			}
		};
		AddQualifierListener(spnCombo, onItemSelectedListener);
		spnCombo.setOnItemSelectedListener(onItemSelectedListener);
	}
	
	public void SetVisibility(int visibility)
	{
		// Applies to the list container in list mode and to the pager otherwise. A container that
		// has not been looked up yet is skipped.
		if (_displayMode == QUALIFIERDISPLAYSTYLE_LIST)
		{
			if (rlCustomQual != null)
			{
				rlCustomQual.setVisibility(visibility);
			}
		}
		else if (_vpCustomQual != null)
		{
			_vpCustomQual.setVisibility(visibility);
		}
	}
	
	public QualifierCategory GetQualifierCategory()
	{
		return _category;
	}

	/**
	 * Looks up every recorded id in the given layout and clears the matching hook, but only when
	 * the found view's type fits the listener's kind. It then forgets all records, including ids
	 * not found in this layout.
	 */
	public void DisposeQualifierListeners(RelativeLayout layout)
	{
		if (_qualifierListeners != null)
		{
			Set<Integer> ids = _qualifierListeners.keySet();
			for (Integer id : ids)
			{
				View comp = layout.findViewById(id);
				if (comp != null)
				{
					// A page of the carousel has an id of its own, so the view found may not be the
					// listener's.
					Object listener = _qualifierListeners.get(id);
					if (listener instanceof TextWatcher && comp instanceof EditText)
					{
						EditText et = (EditText) comp;
						et.removeTextChangedListener((TextWatcher) _qualifierListeners.get(id));
					}
					else if (listener instanceof CompoundButton.OnCheckedChangeListener && comp instanceof CheckBox)
					{
						CheckBox cb = (CheckBox) comp;
						cb.setOnCheckedChangeListener(null);
					}
					else if (listener instanceof AdapterView.OnItemSelectedListener && comp instanceof Spinner)
					{
						Spinner sp = (Spinner) comp;
						sp.setOnItemSelectedListener(null);
					}
				}
			}
			_qualifierListeners = null;
		}
	}

	public void Dispose()
	{
		// Only list-mode listeners are detached here. Once the references are nulled, methods that
		// use the activity, the scroll view or the sound generator must not be called.
		if (_displayMode == QUALIFIERDISPLAYSTYLE_LIST)
		{
			DisposeQualifierListeners(rlCustomQual);
		}
		_soundGenerator.Dispose();
		_act = null;
		_ctx = null;
		rlCustomQual = null;
		_scrollView = null;
		_soundGenerator = null;
	}

	/**
	 * Gives one RelativeLayout page per qualifier, built by the outer CreateCustomQuestion with
	 * that single index. Leaving or destroying a page saves its answers through SetState.
	 * lastPosition stays -1 until a page becomes primary, and the outer methods read -1 as not
	 * created.
	 */
	@SuppressLint("NewApi")
	public class QualifierPagerAdapter extends PagerAdapter
	{

		private Context mContext;
		private View mCurrentView;
		private View mNewestInstantiated;
		private int lastPosition = -1;
		private QualifierCategory _category;
		private ViewPager.OnPageChangeListener mListener;

		public QualifierPagerAdapter(Context context, QualifierCategory category)
		{
			mContext = context;
			_category = category;
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position)
		{
			// The page id is its position, while the widgets inside keep their full-list ids.
			RelativeLayout page = new RelativeLayout(mContext);

			page.setId(position);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(page.getId());
			page.setLayoutParams(layoutParams);

			CreateCustomQuestion(page, new int[] { position });
			// The page is recorded before the listener runs, because the listener restores answers
			// into getNewestInstantiatedView.
			mNewestInstantiated = page;

			if (mListener != null)
			{
				mListener.onPageSelected(position);
			}

			collection.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view)
		{
			// Answers are saved before the page leaves the pager, so they survive and are restored
			// when the page is instantiated again.
			SetState((RelativeLayout) view, new int[] { position });
			collection.removeView((View) view);
		}

		@Override
		public int getCount()
		{
			// With no category or no qualifier list the pager shows no pages.
			return _category != null && _category.qualifiers != null ? _category.qualifiers.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return GetQualifierPageTitleShort(position);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			// When the primary page changes, the previous page is read into the maps under its old
			// position before the new one is recorded. Repeated calls for the same position do
			// nothing.
			if (lastPosition != position)
			{
				if (mCurrentView != null)
				{
					SetState((RelativeLayout) mCurrentView, new int[] { lastPosition });

				}
				mCurrentView = (View) object;
				lastPosition = position;
			}
		}

		public View getCurrentView()
		{
			return mCurrentView;
		}

		public View getNewestInstantiatedView()
		{
			return mNewestInstantiated;
		}

		public int getCurrentPosition()
		{
			return lastPosition;
		}

		public void setListener(ViewPager.OnPageChangeListener listener)
		{
			mListener = listener;
		}
	}
}
