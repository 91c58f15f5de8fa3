/*
 * Lets the user edit the title, the mandatory flag and the response type of one sub-question
 * belonging to the choice being edited in QualifierChoiceModificationActivity. onCreate reads that
 * choice from the other screen's companion field, then either clones the sub-question at SubIndex
 * or starts a new one, and fills the widgets from it. Save copies the widget values back and puts
 * the sub-question into the shared choice's list. The change therefore reaches the qualifier only
 * when the parent screen saves its choice in turn.
 */
package com.priradex.SwiftLeads

import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import kotlin.math.max
import kotlin.math.min

class QualifierSubQuestionModificationActivity : AppCompatActivity() {

    private var qualifierSet: ArrayList<QualifierCategory.Qualifier>? = null
    private var selectedIndex = -1
    private var qualifier: QualifierCategory.Qualifier? = null
    private var selectedChoiceIndex = -1
    /**
     * -1 means a new sub-question that Save appends; otherwise this is its position in
     * choice.subQuestions.
     */
    private var selectedSubIndex = -1
    /**
     * This is the parent screen's working copy, not the choice stored in the qualifier.
     */
    private var choice: QualifierCategory.QualiferChoice? = null
    private lateinit var subQuestion: QualifierCategory.SubQuestion
    private lateinit var btnDone: Button
    private lateinit var btnBack: ImageButton
    private var initialX = 0f
    private var gestureStart: Long = 0
    private lateinit var txtSubQuestionTitle: TextView
    private lateinit var chkSubMan: CheckBox
    private lateinit var rBtnSubTypeTxt: RadioButton
    private lateinit var rBtnSubTypeChk: RadioButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_qualifier_sub_question_modification)
        qualifierSet = QualifiersModificationActivity.qualifierSet
        selectedIndex = intent.getIntExtra("Index", -1)
        selectedChoiceIndex = intent.getIntExtra("ChoiceIndex", -1)
        selectedSubIndex = intent.getIntExtra("SubIndex", -1)
        qualifier = QualifierChoicesModificationActivity.qualifier
        choice = QualifierChoiceModificationActivity.choice
        // Cloning means the entry in the list changes only when Save writes the copy back at
        // selectedSubIndex.
        subQuestion = if (selectedSubIndex >= 0) {
            CloneSub(choice?.subQuestions?.get(selectedSubIndex))

        } else {
            QualifierCategory().SubQuestion()
        }
        txtSubQuestionTitle = findViewById(R.id.txtSubQuestionTitle)
        txtSubQuestionTitle.text = subQuestion.title ?: ""
        chkSubMan = findViewById(R.id.chkSubMan)
        // A missing mandatory flag leaves the box unchecked.
        chkSubMan.isChecked = subQuestion.isMandatory ?: false
        rBtnSubTypeTxt = findViewById(R.id.rBtnSubTypeTxt)
        // A missing type counts as 1 (Text); 2 selects Check Box.
        rBtnSubTypeTxt.isChecked = (subQuestion.type ?: 1) == 1
        rBtnSubTypeChk = findViewById(R.id.rBtnSubTypeChk)
        // A type other than 1 or 2 leaves both radio buttons unchecked.
        rBtnSubTypeChk.isChecked = (subQuestion.type ?: 1) == 2
        btnDone = findViewById(R.id.btnQualifierDone)
        btnBack = findViewById(R.id.btnQualifierBack)
        btnDone.setOnClickListener(handleDone)
        btnBack.setOnClickListener { Save() }
    }

    var handleDone = View.OnClickListener { Save() }

    // Deep copy through a JSON round trip
    fun CloneSub(source: QualifierCategory.SubQuestion?) : QualifierCategory.SubQuestion {
        val json = Gson().toJson(source, QualifierCategory.SubQuestion::class.java)
        return Gson().fromJson(json, QualifierCategory.SubQuestion::class.java)
    }

    /**
     * Reads all widgets back into the copy before storing it. If choice is null, the edits are
     * dropped, but the screen still finishes.
     */
    fun Save() {
        subQuestion.title = txtSubQuestionTitle.text.toString()
        // Same encoding as the sets from the server and QualifierGenerator: 1 is Text, 2 is Check Box.
        subQuestion.type = if (rBtnSubTypeTxt.isChecked) 1 else 2
        subQuestion.isMandatory = chkSubMan.isChecked
        if (choice != null) {
            if (selectedSubIndex == -1) {
                choice!!.subQuestions?.add(subQuestion)
            } else {
                // Replaces the entry in place, so its position in the parent screen's list stays
                // the same.
                choice!!.subQuestions!![selectedSubIndex] = subQuestion
            }
        }
        finish()
    }

    // A fast swipe starting at the left edge saves and closes the screen
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Runs for each dispatched event, before the gesture check.
        QRLeadsTools.hideSoftKeyBoard(this)
        var result = false
        when (ev?.action)
        {
            MotionEvent.ACTION_DOWN -> {
                initialX = ev!!.x
                gestureStart = System.currentTimeMillis()
            }

            MotionEvent.ACTION_UP -> {
                val currentX = ev!!.x
                // Absolute horizontal distance in whole pixels between the down and up positions.
                val dX = max(initialX.toInt(), currentX.toInt()) - min(initialX.toInt(), currentX.toInt())
                if (dX > 250) {
                    val displayMetrics = DisplayMetrics()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        display?.getRealMetrics(displayMetrics)
                    } else {
                        windowManager.defaultDisplay.getMetrics(displayMetrics)
                    }
                    val screenWidth = displayMetrics.widthPixels
                    // On a 720-pixel-wide screen, the start must be within 36 pixels of the left
                    // edge. The travel must be at least 180 pixels, but it also has to pass the
                    // 250-pixel check above, so 251 is the real minimum. All of this must happen
                    // within 400 ms.
                    val powerStroke = initialX * 100 / screenWidth <= 5 &&
                            dX * 100 / screenWidth >= 25 &&
                            (System.currentTimeMillis() - gestureStart) <= 400
                    if (powerStroke) {
                        Save()
                        result = true
                    }
                }
            }
        }
        // Returning true on a saving swipe keeps the up event from reaching the views.
        return if (result) true else super.dispatchTouchEvent(ev)
    }
}
