/*
 * Lets the user edit one answer choice of a qualifier and its list of sub-questions, then writes
 * the choice back into the qualifier held by QualifierChoicesModificationActivity. onCreate builds
 * a working copy, either a clone of the existing choice or a new empty one, and publishes it
 * through the companion field so the sub-question screen can change its subQuestions directly.
 * onResume redraws the count and the list after each return from that screen. The Done button, the
 * back button, system back and the edge swipe each call Save, which stores the copy and finishes.
 */
package com.priradex.SwiftLeads

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import kotlin.math.max
import kotlin.math.min

class QualifierChoiceModificationActivity : AppCompatActivity() {

    private var listView: ListView? = null
    private var qualifierSet: List<QualifierCategory.Qualifier>? = null
    private var selectedIndex = -1
    private var qualifier: QualifierCategory.Qualifier? = null
    /**
     * -1 means a new choice is being created; otherwise this is the choice's position in
     * qualifier.qualiferChoices.
     */
    private var selectedChoiceIndex = -1
    /**
     * Working copy of the choice: title edits and sub-question changes reach the qualifier only
     * when Save puts this object into its list.
     */
    private lateinit var editedChoice: QualifierCategory.QualiferChoice
    private lateinit var btnDone: Button
    private lateinit var btnBack: ImageButton
    private var initialX = 0f
    private var gestureStart: Long = 0
    private lateinit var txtQualifierChoice: TextView

    companion object {
        /**
         * Shared with QualifierSubQuestionModificationActivity, which adds to or replaces entries
         * in this object's subQuestions; onCreate sets it to editedChoice.
         */
        var choice: QualifierCategory.QualiferChoice? = null
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qualifier_choice_modification)
        qualifierSet = QualifiersModificationActivity.qualifierSet
        selectedIndex = intent.getIntExtra("Index", -1)
        selectedChoiceIndex = intent.getIntExtra("ChoiceIndex", -1)
        qualifier = QualifierChoicesModificationActivity.qualifier
        // Cloning keeps the qualifier's stored choice untouched until Save replaces it at the same
        // index.
        editedChoice = if (selectedChoiceIndex >= 0) {
            CloneChoice(qualifier?.qualiferChoices?.get(selectedChoiceIndex))

        } else {
            QualifierCategory().QualiferChoice()
        }
        choice = editedChoice
        // Guarantees a non-null list, so the !! in SetListView holds and the sub-question screen
        // has a list to add to.
        if (editedChoice.subQuestions == null) {
            editedChoice.subQuestions = mutableListOf()
        }
        txtQualifierChoice = findViewById(R.id.txtQualifierChoiceTitle)
        txtQualifierChoice.text = editedChoice.answer ?: ""
        btnDone = findViewById(R.id.btnQualifierDone)
        btnBack = findViewById(R.id.btnQualifierBack)
        btnDone.setOnClickListener(handleDone)
        btnBack.setOnClickListener { Save() }
        // SubIndex -1 makes the sub-question screen create a new sub-question and append it on
        // save.
        findViewById<Button>(R.id.btnAddSub).setOnClickListener {
            val intent = Intent(this, QualifierSubQuestionModificationActivity::class.java)
            intent.putExtra("Index", selectedIndex)
            intent.putExtra("ChoiceIndex", selectedChoiceIndex)
            intent.putExtra("SubIndex", -1)
            startActivity(intent)
        }
    }

    /**
     * Runs again after the sub-question screen finishes, so the label and the rows show the
     * additions and edits it made to the shared choice.
     */
    override fun onResume() {
        super.onResume()
        val view = findViewById<TextView>(R.id.lblQualifierSubCount)
        view.text = "${editedChoice.subQuestions?.size ?: 0} Sub Questions"
        SetListView()
    }

    fun SetListView()
    {
        // Copies the list into a snapshot for the adapter in the same order, so a row's index
        // still matches its position in editedChoice.subQuestions.
        val subs = ArrayList(editedChoice.subQuestions!!)
        val adapter = SubQuestionAdapter(this, subs, findViewById(R.id.loSubQuestions))
        // The clicked row's index becomes SubIndex, and the sub-question screen replaces the entry
        // at that position.
        adapter.setOnItemClickListener {item, index ->
            val intent = Intent(this, QualifierSubQuestionModificationActivity::class.java)
            intent.putExtra("Index", selectedIndex)
            intent.putExtra("ChoiceIndex", selectedChoiceIndex)
            intent.putExtra("SubIndex", index)
            startActivity(intent)
        }
        adapter.drawItems()
    }

    var handleDone = View.OnClickListener { Save() }

    // Deep copy through a JSON round trip
    fun CloneChoice(source: QualifierCategory.QualiferChoice?) : QualifierCategory.QualiferChoice {
        val json = Gson().toJson(source, QualifierCategory.QualiferChoice::class.java)
        return Gson().fromJson(json, QualifierCategory.QualiferChoice::class.java)
    }

    /**
     * Copies the title field into answer first, then appends when the index is -1 or replaces the
     * entry at the index. If qualifier or its list is null, nothing is stored, but the screen
     * still finishes.
     */
    fun Save() {
        editedChoice.answer = txtQualifierChoice.text.toString()
        if (selectedChoiceIndex == -1)
        {
            qualifier?.qualiferChoices?.add(editedChoice)
        } else {
            qualifier?.qualiferChoices?.set(selectedChoiceIndex, editedChoice)
        }
        finish()
    }

    // A fast swipe starting at the left edge saves and closes the screen
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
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
                // Absolute horizontal travel in whole pixels. Both ends are truncated to Int
                // before subtracting.
                val dX = max(initialX.toInt(), currentX.toInt()) - min(initialX.toInt(), currentX.toInt())
                if (dX > 250) {
                    val displayMetrics = DisplayMetrics()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        display?.getRealMetrics(displayMetrics)
                    } else {
                        windowManager.defaultDisplay.getMetrics(displayMetrics)
                    }
                    val screenWidth = displayMetrics.widthPixels
                    // With a 1080-pixel-wide screen, the swipe must start at x ≤ 54 and travel at
                    // least 270 pixels, since dX*100/1080 is integer division and 269 gives 24.
                    // The whole gesture must also take at most 400 ms.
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
        // A swipe that saved consumes the event; every other event takes the normal dispatch path.
        return if (result) true else super.dispatchTouchEvent(ev)
    }

    /**
     * System back also saves the choice rather than discarding the working copy.
     */
    override fun onBackPressed() {
        Save()
    }

    class SubQuestionAdapter(context: Context?, items: List<QualifierCategory.SubQuestion>?, containerViewGroup: ViewGroup?) : BaseAdapterNonScrollable<QualifierCategory.SubQuestion>(context, items, containerViewGroup) {

        /**
         * Inflates a fresh row for each call and ignores the container view passed in.
         */
        override fun getView(container: View, itemObject: QualifierCategory.SubQuestion): View {
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.qualifier_list_item, null, false)

            val txtQualifierTitle = view.findViewById<TextView>(R.id.lblQualifierTitle)
            // For example, a mandatory sub-question of type 2 reads "Mandatory - Response Type:
            // Check Box".
            val txtQualifierCount = view.findViewById<TextView>(R.id.lblQualifierCount)

            txtQualifierTitle.text = itemObject?.title ?: ""
            // Type 1 is shown as Text; any other value is shown as Check Box. A missing mandatory
            // flag counts as not mandatory.
            txtQualifierCount.text = "${if (itemObject!!.isMandatory == true) "Mandatory - " else ""}Response Type: ${if (itemObject.type == 1) "Text" else "Check Box"}"

            return view
        }
    }


}
