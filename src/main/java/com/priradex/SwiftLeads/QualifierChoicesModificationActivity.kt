/*
 * Edits one qualifier's question, flags and answer choices, then writes the result back into the
 * qualifier list shared by QualifiersModificationActivity. onCreate starts from either a fresh
 * qualifier or a Gson deep copy of the chosen entry, and publishes that working copy in the
 * companion field. Each onResume rebuilds the RecyclerView adapter and ItemTouchHelper over the
 * copy's choice list, and onPause detaches them. The rows therefore show the same list that the
 * swipe-delete and drag handlers change. Tapping a row or the add button opens
 * QualifierChoiceModificationActivity with the indexes; done, back or an edge swipe run Save,
 * which stores the copy and finishes.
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
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import java.util.Collections
import kotlin.math.abs

class QualifierChoicesModificationActivity : AppCompatActivity() {
    companion object {
        /**
         * Holds the working copy while this screen is open, so code elsewhere can reach the same
         * object through a static path.
         */
        var qualifier: QualifierCategory.Qualifier? = null
    }
    /**
     * -1 means a new qualifier that Save appends; any other value is the list position that Save
     * overwrites.
     */
    private var selectedIndex = -1
    /**
     * The same list object as QualifiersModificationActivity.qualifierSet, so changes made by Save
     * are seen there.
     */
    private var qualifierSet: ArrayList<QualifierCategory.Qualifier>? = null
    private var currentQualifier: QualifierCategory.Qualifier? = null
    private lateinit var txtQualifier: TextView
    private lateinit var btnDone: Button
    private lateinit var btnBack: ImageButton
    private lateinit var chkMulti: CheckBox
    private lateinit var chkMandatory: CheckBox
    private lateinit var  recyclerView: RecyclerView
    private lateinit var ith: ItemTouchHelper
    private var listView: ListView? = null
    /**
     * Touch-down x position and time, kept between ACTION_DOWN and ACTION_UP to measure the edge
     * swipe.
     */
    private var initialX: Float = 0f
    private var gestureStart: Long = 0

    var handleDone = View.OnClickListener {
        Save()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qualifier_choices_modification)
        qualifierSet = QualifiersModificationActivity.qualifierSet
        selectedIndex = intent.getIntExtra("Index", -1)

        // The Gson round-trip builds new objects, so edits stay off the list entry until Save
        // writes the copy back with set.
        currentQualifier = if(selectedIndex == -1) QualifierCategory().Qualifier() else CloneQualifer(qualifierSet?.get(selectedIndex))
        QualifierChoicesModificationActivity.qualifier = currentQualifier
        // Guarantees a non-null choice list, which SetListView relies on with its !! operators.
        if (currentQualifier?.qualiferChoices == null) {
            currentQualifier?.qualiferChoices = mutableListOf()
        }
        txtQualifier = findViewById(R.id.txtQualifierTitle)
        txtQualifier.text = currentQualifier?.question ?: ""
        chkMandatory = findViewById(R.id.chkQualifierMan)
        chkMandatory.isChecked = currentQualifier?.isMandatory ?: false
        chkMulti = findViewById(R.id.chkQualifierMulti)
        chkMulti.isChecked = currentQualifier?.isMultiSelect ?: false
        btnDone = findViewById(R.id.btnQualifierDone)
        btnBack = findViewById(R.id.btnQualifierBack)
        btnDone.setOnClickListener(handleDone)
        btnBack.setOnClickListener {
            // Back also saves rather than discarding changes.
            Save()
        }
        val btnAddChoice = findViewById<Button>(R.id.btnAddChoice)
        btnAddChoice.setOnClickListener {
            val newChoice = Intent(this, QualifierChoiceModificationActivity::class.java)
            newChoice.putExtra("Index", selectedIndex)
            newChoice.putExtra("ChoiceIndex", -1)
            startActivity(newChoice)
        }
    }

    override fun onResume() {
        super.onResume()
        val lblCount = findViewById<TextView>(R.id.lblQualifierChoiceCount)
        // Refreshed on every resume so the count reflects changes made while another screen was in
        // front.
        lblCount.text = "${currentQualifier?.qualiferChoices?.size ?: 0} Choices"
        SetListView()
    }

    override fun onPause() {
        super.onPause()
        // onPause relies on onResume having run SetListView first, because these lateinit fields
        // are first assigned there.
        recyclerView.adapter = null
        ith.attachToRecyclerView(null)

    }

    fun SetListView() {
        val dataSet = currentQualifier!!.qualiferChoices!!
        // The adapter is given the qualifier's own list rather than a copy, so row moves and swipe
        // removals edit the working qualifier directly.
        val adapter = CustomAdapter(dataSet, { index ->
            run {
                val newChoice = Intent(this, QualifierChoiceModificationActivity::class.java)
                newChoice.putExtra("Index", selectedIndex)
                newChoice.putExtra("ChoiceIndex", index)
                startActivity(newChoice)
            }
        }, this)
        recyclerView = findViewById(R.id.loChoices)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        val swipeHandler = object : QualifiersModificationActivity.SwipeToDeleteCallback(this) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int){
                // Removing from the qualifier's list also removes from the adapter's dataSet,
                // since both are the same list; the notify call then updates the rows.
                val removedItem = currentQualifier?.qualiferChoices?.removeAt(viewHolder.bindingAdapterPosition)
                adapter.notifyItemRemoved(viewHolder.bindingAdapterPosition)
                findViewById<TextView>(R.id.lblQualifierChoiceCount).text = "${currentQualifier?.qualiferChoices?.size ?: 0} Choices"
            }
        }

        // A new helper is created on each resume; the previous one was detached in onPause.
        ith = ItemTouchHelper(swipeHandler).apply {
            attachToRecyclerView(recyclerView)
        }


    }

    fun CloneQualifer (source: QualifierCategory.Qualifier?) : QualifierCategory.Qualifier{
        val json = Gson().toJson(source, QualifierCategory.Qualifier::class.java)
        return Gson().fromJson<QualifierCategory.Qualifier>(json, QualifierCategory.Qualifier::class.java)
    }

    fun Save() {
        currentQualifier?.question = txtQualifier.text.toString()
        currentQualifier?.isMandatory = chkMandatory.isChecked
        currentQualifier?.isMultiSelect = chkMulti.isChecked
        if(selectedIndex == -1) {
            currentQualifier?.let {
                // The new entry's order equals the list size before it is added, so with 3
                // existing qualifiers it gets 3, its position at the end.
                it.indexOrder = (qualifierSet?.size ?: 0)
                qualifierSet?.add(it)
            }
        }
        else {
            currentQualifier?.let { qualifierSet?.set(selectedIndex, it) }
        }
        // If qualifierSet is null, nothing is stored and the screen still closes.
        finish()
    }

    // A quick swipe starting at the left screen edge saves and closes the screen.
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Runs on every dispatched touch event, before any gesture check.
        QRLeadsTools.hideSoftKeyBoard(this)

        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                initialX = ev.x
                gestureStart = System.currentTimeMillis()

                // Returns at once so the down event still reaches the views under the finger.
                return super.dispatchTouchEvent(ev)
            }

            MotionEvent.ACTION_UP -> {
                val diffX = abs(initialX.toInt() - ev.x.toInt())
                // Cheap pixel filter: movements of 250 px or less skip the screen-size lookup.
                if (diffX > 250) {
                    var displayMetrics = DisplayMetrics()

                    // API 30 and above read the display's real metrics; older releases use the
                    // deprecated WindowManager path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        getDisplay()?.getRealMetrics(displayMetrics)
                    } else{
                        @Suppress("DEPRECATION")
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
                    }

                    var screenWidth = displayMetrics.widthPixels
                    var timeDuration = System.currentTimeMillis() - gestureStart
                    // startX is a Float percentage, but movementX uses integer division, so on a
                    // 1080 px screen a touch-down at x=40 gives 3.7 and a 300 px move gives 27.
                    // Together with a duration of 400 ms or less, that passes.
                    var startX= initialX * 100 / screenWidth
                    var movementX=(diffX * 100 / screenWidth)

                    if (startX <= 5.0F && movementX >= 25 && timeDuration <= 400) {
                        Save()
                        // Consumes the up event so the views do not also treat it as a tap.
                        return true
                    }
                }
            }

            else -> {}
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * Called from a row's drag handle; ith must already be set by SetListView.
     */
    fun startDragging(holder: RecyclerView.ViewHolder){
        ith.startDrag(holder)
    }

    class ChoiceAdapter(context: Context, items: List<QualifierCategory.QualiferChoice>, containerViewGroup: ViewGroup) : BaseAdapterNonScrollable<QualifierCategory.QualiferChoice>(context, items, containerViewGroup) {
        override fun getView(container: View, itemObject: QualifierCategory.QualiferChoice?): View {

            val inflater = LayoutInflater.from(context)
            val v = inflater.inflate(R.layout.qualifier_list_item, null, false)
            var txtChoiceName = v.findViewById<TextView>(R.id.lblQualifierTitle)
            var lblSubQuestions = v.findViewById<TextView>(R.id.lblQualifierCount)
            txtChoiceName.text = itemObject?.answer ?: ""
            lblSubQuestions.text = "${itemObject?.subQuestions?.size ?: 0} Sub Questions"
            return v
        }

    }

    /**
     * Reads and reorders the list it is given in place, so its positions always match the working
     * qualifier's choices.
     */
    class CustomAdapter(
        private val dataSet: List<QualifierCategory.QualiferChoice>,
        private val onClick: (index: Int) -> Unit,
        private val context: Context
    ) : RecyclerView.Adapter<CustomAdapter.ViewHolder>(), QualifiersModificationActivity.MoveItemAdapterInterface {

        /**
         * Provide a reference to the type of views that you are using
         * (custom ViewHolder).
         */
        class ViewHolder(view: View, private val onClick: (index: Int) -> Unit, private val context: Context) : RecyclerView.ViewHolder(view) { val titleTextView: TextView
            val subtitleTextView: TextView
            val dragHandle: ImageButton
            init {
                // Define click listener for the ViewHolder's View
                view.setOnClickListener {
                    // Reads the position at click time, not bind time, so the index stays correct
                    // after rows are moved or removed.
                    onClick(bindingAdapterPosition)
                }
                dragHandle = view.findViewById(R.id.imgDrag)
                // Starting the drag on touch-down lets the handle drag without a long press. The
                // cast assumes the adapter was built with this activity as context.
                dragHandle.setOnTouchListener { v, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        (context as QualifierChoicesModificationActivity).startDragging(this)
                    }
                    // Consuming every handle event keeps the touch from reaching the row's click
                    // listener.
                    true
                }
                titleTextView = view.findViewById(R.id.lblQualifierTitle)
                subtitleTextView = view.findViewById(R.id.lblQualifierCount)
            }
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            // Create a new view, which defines the UI of the list item
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.qualifier_list_item, viewGroup, false)

            return ViewHolder(view, onClick, context)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val choice: QualifierCategory.QualiferChoice? = dataSet[position]
            // Get element from your dataset at this position and replace the
            // contents of the view with that element
            viewHolder.titleTextView.text = choice?.answer ?: ""
            viewHolder.subtitleTextView.text = "${choice?.subQuestions?.size ?: 0} Sub Questions"
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = dataSet.size


        /**
         * Shifts the item one step at a time, so moving from 1 to 3 swaps (1,2) then (2,3): the
         * item lands at 3 and the items in between move up one.
         */
        override fun moveItem(fromPosition: Int, toPosition: Int) {
            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    Collections.swap(dataSet, i, i + 1)
                }
            } else {
                for (i in fromPosition downTo toPosition + 1) {
                    Collections.swap(dataSet, i, i - 1)
                }
            }
            // notifyItemMoved, not a full refresh, lets the dragged row animate into its new slot.
            super.notifyItemMoved(fromPosition, toPosition)
        }
    }
}
