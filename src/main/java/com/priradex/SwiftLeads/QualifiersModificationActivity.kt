/*
 * Lets the user edit the qualifier list held in gQRLeadsParsingRules. onCreate fetches server
 * updates through GetQualifierUpdates, and that path ends in InitQualifierSet: it deep-clones the
 * rules' qualifiers into a working list, shows the list in a RecyclerView and records the list's
 * SHA-256 hash. Rows open QualifierChoicesModificationActivity with their position, can be
 * reordered by dragging a handle, and can be swiped left to remove them; drags and swipes run
 * through one ItemTouchHelper and the adapter's moveItem. Save wraps the working list in a
 * category and sends UpdateQualifiers. The back button, the back key and a fast left-edge swipe
 * all compare the current hash with the stored one and ask before discarding changes.
 */
package com.priradex.SwiftLeads

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.ColorDrawable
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
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.priradex.SwiftLeads.QRLeadsParams.gQRLeadsParsingRules
import java.lang.reflect.Type
import java.util.Collections

class QualifiersModificationActivity : AppCompatActivity() {
    /**
     * dispatchTouchEvent records the ACTION_DOWN position and time here, then reads them on
     * ACTION_UP to detect the edge swipe.
     */
    private var initialX = 0f
    private var gestureStart: Long = 0

    companion object{
        /**
         * InitQualifierSet points this at the same list object as the instance field, so edits
         * through either reference are seen by both until the next InitQualifierSet.
         */
        var qualifierSet: ArrayList<QualifierCategory.Qualifier>? = null
    }
    @JvmField
    var qualifierSet : ArrayList<QualifierCategory.Qualifier>? = null

    /**
     * Stops handleSave from sending a second request while one is outstanding; OnCompleted clears
     * it on every response path.
     */
    var saving : Boolean = false
    private var listView: ListView? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var context: Context
    private lateinit var ShowSaveEdit: AlertDialog.Builder
    // "" is what GetHashState gives while no list is loaded, so leaving then asks nothing.
    private var hashState: String? = ""
    private lateinit var ith:ItemTouchHelper


    lateinit var txtMsg: TextView

    lateinit var pgSaveQualifiers: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qualifiers_modification)


        // The screen closes at once when character 82 of QRLeadsParams.SPSetup is '1' or the rules
        // do not allow modification, before any view or dialog is set up.
        if (QRLeadsParams.SPSetup[82] == '1' || !gQRLeadsParsingRules._QualifiersEligibleForModification) {
            finish()
            return
        }


        context=this

        pgSaveQualifiers = findViewById<ProgressBar>(R.id.pgSaveQualifiers)

        // btnSave and pgSaveQualifiers must be bound before CheckForQualifierUpdates runs below,
        // because it toggles both; a lateinit read before assignment would throw.
        btnSave = findViewById<Button>(R.id.btnSaveQualifiers)

        btnSave.setOnClickListener(handleSave)

        txtMsg = findViewById<TextView>(R.id.txtQualifierMsg)

        txtMsg.setVisibility(View.GONE)

        findViewById<Button>(R.id.btnAddQualifier).setOnClickListener {

                val intent = Intent(context, QualifierChoicesModificationActivity::class.java)
                // Passes -1 as Index, while row clicks in SetListView pass the row position.
                intent.putExtra("Index", -1)
                startActivity(intent)
            }


        findViewById<ImageButton>(R.id.btnQualifierBack).setOnClickListener {
            FinishActivity()
        }


        // The dialog is built once and reused by every exit path: YES finishes without saving, and
        // NO only dismisses the dialog.
        ShowSaveEdit = AlertDialog.Builder(context)
        ShowSaveEdit.setMessage("Do you want to discard changes?")
        ShowSaveEdit.setPositiveButton("YES"
        ) { dialog: DialogInterface?, which: Int -> finish() }
        ShowSaveEdit.setNegativeButton("NO") { dialog: DialogInterface?, which: Int -> }






        // Runs last because its callback uses the progress bar, the save button and txtMsg bound
        // above.
        CheckForQualifierUpdates()

    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the adapter and the count label each time the screen comes back to the
        // foreground; it does nothing while qualifierSet is still null.
        SetQualifierUI()
    }

    override fun onPause() {
        super.onPause()
        // SetListView builds a new adapter and ItemTouchHelper on every resume, so the old pair is
        // detached here. Until the first fetch has built the list there is none.
        if (::ith.isInitialized) {
            recyclerView.setAdapter(null)
            ith.attachToRecyclerView(null)
        }
    }

    lateinit var btnSave: Button;

    fun SetListView() {

        val dataModel = this.qualifierSet

        // The adapter holds the same list object as qualifierSet, not a copy, so drags and swipes
        // edit the working list directly.
        val adapter = CustomAdapter(dataModel!!,
            { position ->
                val intent = Intent(context, QualifierChoicesModificationActivity::class.java)
                intent.putExtra("Index", position)
                startActivity(intent)
            },
            context
            )

        // Runs again on each call, so every call attaches a fresh adapter to the same view.
        recyclerView = findViewById(R.id.lvQualifiers)

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        // SetListView also runs while resumed (after a save or a server update), so the helper of
        // the previous adapter is detached before the new one is attached.
        if (::ith.isInitialized) ith.attachToRecyclerView(null)
        ith =    ItemTouchHelper(object :
            SwipeToDeleteCallback(this) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {

                // The row is removed from the list before notifyItemRemoved. The count label is
                // then recomputed from the shortened list, so 5 rows become "4 Qualifiers".
                this@QualifiersModificationActivity.qualifierSet?.removeAt(viewHolder.bindingAdapterPosition)

                adapter.notifyItemRemoved(viewHolder.bindingAdapterPosition)
                (findViewById<View>(R.id.lblQualifierTitleCount) as TextView).text =
                    (qualifierSet?.size ?: 0).toString() + " Qualifiers"


            }
        })

        ith.attachToRecyclerView(recyclerView)

    }

    var handleSave: View.OnClickListener = View.OnClickListener {

        // A tap while saving is true is ignored; the flag is reset only inside OnCompleted.
        if (saving) return@OnClickListener
        saving=true
        val activity = this

        var nCategory: QualifierCategory?
        if (gQRLeadsParsingRules._Qualifiers==null) {
            nCategory = QualifierCategory();
            nCategory.qualifierType = 1;
            nCategory.cID = "-1"
            nCategory.qualifiers = qualifierSet;
        } else {
            nCategory = CloneQualiferCategory(gQRLeadsParsingRules._Qualifiers);
            nCategory.qualifiers = qualifierSet;
        }

        // The spinner takes the save button's place until the response arrives.
        pgSaveQualifiers.setVisibility(View.VISIBLE)
        btnSave.setVisibility(View.GONE)

        object : PriradexAPI.UpdateQualifiers(this,nCategory) {
            override fun OnCompleted(objects: Array<Any>?) {
                super.OnCompleted(objects)
                // objects[0] is an Int code: above 0 it is the saved category id, -8 triggers a
                // refetch, and any other value comes with a message in objects[1].
                if (objects?.get(0) as Int > 0) {

                    if (nCategory != null) {
                        // The returned id is written into cID before SaveQualifiersLocally
                        // serializes the category, so the stored JSON carries the server id.
                        nCategory!!.cID = (objects?.get(0) as Int).toString()
                    }

                    activity.setResult(QRLeadsParams.RESULT_QUALIFIERS_UPDATED, Intent());
                    activity.SaveQualifiersLocally(nCategory!!);
                    // Rebuilds the working list from the rules that SaveQualifiersLocally just
                    // updated and resets the hash, so leaving afterwards asks nothing.
                    activity.InitQualifierSet();
                    txtMsg.setText("Updated Successfully")
                    txtMsg.setVisibility(View.VISIBLE)
                    txtMsg.setBackgroundColor(Color.parseColor("#1A5C15"))
                    txtMsg.postDelayed({
                        txtMsg.setVisibility(View.GONE)
                    }, 2000)
                    pgSaveQualifiers.setVisibility(View.GONE)
                    btnSave.setVisibility(View.VISIBLE)

                } else {

                    if (objects?.get(0) as Int == -8) {
                        txtMsg.setText("Qualifiers were updated by another user. Fetching updates...")
                        // The spinner stays up on this path; CheckForQualifierUpdates hides it
                        // when its own response arrives.
                        CheckForQualifierUpdates()
                    } else {
                        txtMsg.setText(objects?.get(1) as String)
                        pgSaveQualifiers.setVisibility(View.GONE)
                        btnSave.setVisibility(View.VISIBLE)
                    }
                    txtMsg.setVisibility(View.VISIBLE)
                    txtMsg.setBackgroundColor(Color.parseColor("#ff0000"))
                    txtMsg.postDelayed(object : Runnable {
                        override fun run() {
                            txtMsg.setVisibility(View.GONE)
                        }
                    }, 4000)

                }
                // Cleared after every branch, including the -8 refetch, so Save can be tapped
                // again while that refetch is still running.
                saving = false

            }
        }


    }

    fun CloneQualiferSet(source: ArrayList<QualifierCategory.Qualifier>?): ArrayList<QualifierCategory.Qualifier> {
        // Serializing with the explicit list type and parsing back gives new Qualifier objects.
        // Reordering or removing items in the copy then leaves the rules' own objects untouched.
        val type: Type = object : TypeToken<ArrayList<QualifierCategory.Qualifier>>() {}.type

        var json = Gson().toJson(source, type)

        return Gson().fromJson(json, type)
    }
    fun CloneQualiferCategory(source: QualifierCategory): QualifierCategory {

        // Same JSON round trip for a whole category, so setting qualifiers on the result does not
        // change gQRLeadsParsingRules._Qualifiers.
        var json = Gson().toJson(source, QualifierCategory::class.java)

        return Gson().fromJson(json, QualifierCategory::class.java)
    }

    fun CheckForQualifierUpdates() {
        val activity = this
        pgSaveQualifiers.setVisibility(View.VISIBLE)
        btnSave.setVisibility(View.GONE)
        // Stays -1 when the rules hold no category yet; otherwise the current category's id is
        // sent.
        var categoryId:Int=-1

        if (gQRLeadsParsingRules != null && gQRLeadsParsingRules._Qualifiers != null)
             categoryId= gQRLeadsParsingRules._Qualifiers.GetCategoryId()

        object: PriradexAPI.GetQualifierUpdates(this,categoryId) {
            override fun OnCompleted(result: Array<Any>) {
                super.OnCompleted(result)
                // A result of 1 carries update content in result[2]. HandleQualifierUpdate then
                // replaces the working list, unsaved edits included, when that content is
                // non-empty. Any other result builds the list only if none exists, so an edited
                // list survives a check that found nothing.
                if (result[0] as Int ==1) {
                    activity.HandleQualifierUpdate(result[2] as String)
                } else {

                    if (activity.qualifierSet==null) {
                        activity.InitQualifierSet()
                    }

                }
                pgSaveQualifiers.setVisibility(View.GONE)
                btnSave.setVisibility(View.VISIBLE)
            }
        }

    }


    /**
     * Non-empty content is applied to the rules first, because the category id stored below is
     * read from the newly parsed category. Empty content drops the "<iniFileId>-CURRENT-QUALSET"
     * key and, when no list exists yet, builds it from the current rules. Storage errors are
     * swallowed, and then InitQualifierSet is skipped.
     */
    fun HandleQualifierUpdate(content: String) {
        val qrl = QRLeadsTools()
        if (content.length > 0) {
            gQRLeadsParsingRules.SetCustomQualifiers(content)
            try {
                // The category is written to the database and recorded as the current set only
                // after SetCustomQualifiers has parsed it, because both calls read GetCategoryId
                // from the new rules.
                val adapter = DBAdapter(this)
                adapter.open()
                adapter.insertQualifierCategory(
                    content,
                    gQRLeadsParsingRules.gIniFileId,
                    gQRLeadsParsingRules._Qualifiers.GetCategoryId()
                )
                adapter.close()
                qrl.SetPersistentParamKeyInt(
                    this,
                    gQRLeadsParsingRules._Qualifiers.GetCategoryId(),
                    gQRLeadsParsingRules.gIniFileId.toString() + "-CURRENT-QUALSET"
                )
                // The green notice and InitQualifierSet are reached only if every storage step
                // above succeeded.
                txtMsg.setVisibility(View.VISIBLE)
                txtMsg.setBackgroundColor(Color.parseColor("#1A5C15"))
                txtMsg.setText("Qualifier updates applied from server")
                txtMsg.postDelayed(object : Runnable {
                    override fun run() {
                        txtMsg.setVisibility(View.GONE)
                    }
                }, 4000)
                InitQualifierSet()
            } catch (ex: Exception) {
            }
        } else {
            qrl.RemovePersistentParamKey(
                this,
                gQRLeadsParsingRules.gIniFileId.toString() + "-CURRENT-QUALSET"
            )
            if (qualifierSet == null) {
                InitQualifierSet()
            }
        }
    }


    fun InitQualifierSet() {

        qualifierSet=
            if (gQRLeadsParsingRules._Qualifiers==null || gQRLeadsParsingRules._Qualifiers.qualifiers==null)
                ArrayList<QualifierCategory.Qualifier>()
            else
                ArrayList(gQRLeadsParsingRules._Qualifiers.qualifiers)  // Clone

        qualifierSet=CloneQualiferSet(qualifierSet)
        // Points the static reference at the same new list object.
        Companion.qualifierSet=qualifierSet

        SetQualifierUI()
        // The hash is taken after the list is built and shown, so it becomes the baseline that
        // FinishActivity and onBackPressed compare against.
        SetHashState()
    }
    fun SetQualifierUI() {

        if (qualifierSet != null) {
            SetListView()
            (findViewById<View>(R.id.lblQualifierTitleCount) as TextView).text =
                (qualifierSet?.size ?: 0).toString() + " Qualifiers"
        }
    }

    fun SetHashState() {
        hashState = GetHashState()
    }

    fun GetHashState(): String {
        // Hashes the JSON of the list with the same element type used when cloning. Removing a
        // row, moving one (which also rewrites indexOrder) or editing any field changes the JSON
        // and therefore the hex digest.
        return if (qualifierSet == null) ""
            else AESCrypt.bytesToHex(
                AESCrypt.SHA256_HASH(
                    Gson().toJson(
                        qualifierSet,
                        TypeToken.getParameterized(
                            ArrayList::class.java,
                            QualifierCategory.Qualifier::class.java
                        ).type
                    )
                )
            )
    }

    /**
     * The parameter shadows the field qualifierSet, so inside this method the name means the
     * category passed in. The steps match the non-empty branch of HandleQualifierUpdate, and a
     * storage error is ignored after the rules in memory already hold the new set.
     */
    fun SaveQualifiersLocally(qualifierSet: QualifierCategory) {
        val qrl = QRLeadsTools()
        val jSource = Gson().toJson(qualifierSet, QualifierCategory::class.java)
        gQRLeadsParsingRules.SetCustomQualifiers(jSource)
        try {
            val adapter = DBAdapter(this)
            adapter.open()
            adapter.insertQualifierCategory(
                jSource,
                gQRLeadsParsingRules.gIniFileId,
                gQRLeadsParsingRules._Qualifiers.GetCategoryId()
            )
            adapter.close()
            qrl.SetPersistentParamKeyInt(
                this,
                gQRLeadsParsingRules._Qualifiers.GetCategoryId(),
                gQRLeadsParsingRules.gIniFileId.toString() + "-CURRENT-QUALSET"
            )
        } catch (ex: Exception) {
        }
    }

    /**
     * Returns true only when the list is unchanged and the activity finishes; otherwise it shows
     * the discard dialog and returns false.
     */
    fun FinishActivity(): Boolean {

        if (GetHashState() == hashState) {
            finish()
            return true
        } else ShowSaveEdit.show()
        return false
        }

    // Custom Adapter to display things in the RecyclerView
    class CustomAdapter(private val dataSet: ArrayList<QualifierCategory.Qualifier>,
                        private val onClick: (Int) -> Unit, private val context: Context
                        ) :  RecyclerView.Adapter<CustomAdapter.ViewHolder>(),
        MoveItemAdapterInterface {
        /**
         * Each holder wires its row click and drag handle once, in init; onBindViewHolder only
         * sets the text.
         */
        class ViewHolder(view: View,
                         private val onClick: (Int) -> Unit, private val context: Context
                         ) :
            RecyclerView.ViewHolder(view) {

            val titleTextView: TextView
            val subtitleTextView: TextView
            val dragHandle : ImageButton

            init {
                view.setOnClickListener {
                    // Reports the holder's current adapter position at click time, so a row that
                    // has moved opens its new index.
                    onClick(bindingAdapterPosition)
                }

                dragHandle = view.findViewById(R.id.imgDrag)

                // Touching the handle starts a drag immediately on ACTION_DOWN, with no long
                // press. Returning true consumes every event on the handle. The cast requires the
                // adapter to have been built with this activity as its context.
                dragHandle.setOnTouchListener { v, event ->
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        (context as QualifiersModificationActivity).startDragging(this);
                    }

                    true
                }

                titleTextView = view.findViewById(R.id.lblQualifierTitle)
                subtitleTextView = view.findViewById(R.id.lblQualifierCount)

            }


        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            // Create a new view, which defines the UI of the list item
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.qualifier_list_item, viewGroup, false)
            return ViewHolder(view,onClick, context)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            // Get element from your dataset at this position and replace the
            // contents of the view with that element
            val item = dataSet[position]
            // A null question shows as empty text, and null choices count as 0, e.g. "0 Choices".
            viewHolder.titleTextView.text =
                if ((item?.question == null)) "" else item.question;
            viewHolder.subtitleTextView
                .setText((if ((item == null || (item.qualiferChoices == null))) 0 else item.qualiferChoices.size).toString() + " Choices")
        }

        override fun getItemCount() = dataSet.size

        /**
         * Moves an item by adjacent swaps and rewrites indexOrder for each swapped pair, so
         * indexOrder always matches the list position. Example: [A,B,C] moved from 0 to 2 becomes
         * [B,A,C] with B=0 and A=1, then [B,C,A] with C=1 and A=2.
         */
        override fun moveItem(fromPosition: Int, toPosition: Int) {

            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    Collections.swap(dataSet, i, i + 1);
                    dataSet[i].indexOrder=i
                    dataSet[i+1].indexOrder=i+1
                }
            } else {
                // The mirror case: moving from 2 to 0 swaps downward until the item reaches index
                // 0.
                for (i in fromPosition downTo toPosition + 1) {
                    Collections.swap(dataSet, i, i - 1);
                    dataSet[i].indexOrder=i
                    dataSet[i-1].indexOrder=i-1
                }
            }

            // The swaps finish first, and then a single move is reported for the whole range.
            super.notifyItemMoved(fromPosition, toPosition);

        }

    }

    fun startDragging(viewHolder: RecyclerView.ViewHolder) {

        // ith always exists when a row can be touched, because SetListView creates it along with
        // the adapter whose rows call this.
        ith.startDrag(viewHolder)

    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Hides the soft keyboard on every touch event that reaches the activity.
        QRLeadsTools.hideSoftKeyBoard(this)
        var result = false
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                initialX = ev!!.x
                gestureStart = System.currentTimeMillis()
            }
            MotionEvent.ACTION_UP -> {
                val finalX = ev?.x
                // Absolute horizontal travel in whole pixels, whichever way the finger moved.
                val distanceX = Math.max(initialX.toInt(), finalX!!.toInt()) -
                        Math.min(initialX.toInt(), finalX.toInt())

                // A cheap pixel filter: only moves longer than 250 px go on to the screen-width
                // checks.
                if (Math.max(initialX.toInt(), finalX.toInt()) -
                    Math.min(initialX.toInt(), finalX.toInt()) > 250) {
                    val displayMetrics = DisplayMetrics()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        display?.getRealMetrics(displayMetrics)
                    } else {
                        @Suppress("DEPRECATION")
                        windowManager.defaultDisplay.getMetrics(displayMetrics)
                    }
                    // Example on a 1080 px wide screen: the swipe must start at x ≤ 54 (5%),
                    // travel at least 270 px (25%, using integer division) and finish within 400
                    // ms.
                    val width = displayMetrics.widthPixels
                    val durationSinceGestureStart: Long = System.currentTimeMillis() - gestureStart
                    val perInitialPos: Float = ((initialX * 100) / width)
                    val perDistance: Long = ((distanceX * 100) / width).toLong()
                    // Quick swipe starting at the left edge acts like back
                    if (perInitialPos <= 5 && perDistance >= 25 && durationSinceGestureStart <= 400) {
                        FinishActivity()
                        // The ACTION_UP is consumed even when FinishActivity only shows the
                        // discard dialog, so the views underneath never receive it.
                        result = true
                    }
                }

            }
        }
        return if (result) true else super.dispatchTouchEvent(ev)

    }


    override fun onBackPressed() {
        // Uses the same hash comparison as FinishActivity, but leaves through the default back
        // handling.
        if (GetHashState() == hashState) {
            super.onBackPressed()
        } else {
            ShowSaveEdit.show()
        }
    }


    /**
     * Allows drags in all four directions and swipes only to the left. It draws a red strip and a
     * delete icon behind a row being swiped; subclasses supply onSwiped.
     */
    abstract class SwipeToDeleteCallback(context: Context) :
        ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END,
            ItemTouchHelper.LEFT
        ) {

            private val deleteIcon =
            ContextCompat.getDrawable(context, R.drawable.ic_baseline_delete_24)
        /**
         * The icon's size is read once, here, and used for every frame's layout.
         */
        private val intrinsicWidth = deleteIcon!!.intrinsicWidth
        private val intrinsicHeight = deleteIcon!!.intrinsicHeight
        private val background = ColorDrawable()
        private val backgroundColor = Color.parseColor("#f44336")
        private val clearPaint: Paint
        /**
         * True between ACTION_STATE_DRAG and ACTION_STATE_IDLE; it switches off the swipe drawing
         * and the movement flags during a drag.
         */
        private var dragging=false


        init {
            // CLEAR mode erases the pixels under the rectangle instead of painting them.
            clearPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
        }


        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {

            // While a drag is under way, no movement flags are reported.
            if (dragging) return 0
            else return super.getMovementFlags(recyclerView, viewHolder)
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {

            (recyclerView.adapter as MoveItemAdapterInterface).moveItem(
                viewHolder.bindingAdapterPosition,
                target.bindingAdapterPosition
            );

            return true;
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)

            when (actionState) {
                ItemTouchHelper.ACTION_STATE_DRAG -> {
                    // The dragged row is drawn at half opacity; clearView sets it back to full
                    // when the interaction ends.
                    viewHolder?.itemView?.setAlpha(0.5f)
                    dragging=true
                }

                ItemTouchHelper.ACTION_STATE_IDLE -> {
                    dragging=false
                }
            }
        }

        override fun clearView(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ) {
            super.clearView(recyclerView, viewHolder)
            viewHolder.itemView?.setAlpha(1.0f)
        }


        override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            // Swipe decoration is drawn only when no drag is under way; the default drawing runs
            // in both cases.
            if (dragging==false) {
                val itemView = viewHolder.itemView
                val itemHeight = itemView.bottom - itemView.top
                // A swipe that was let go and has sprung back (dX 0, not active) clears the strip
                // area instead of painting it.
                val isCanceled = dX == 0f && !isCurrentlyActive
                if (isCanceled) {
                    clearCanvas(
                        c,
                        itemView.right + dX,
                        itemView.top.toFloat(),
                        itemView.right.toFloat(),
                        itemView.bottom.toFloat()
                    )
                    super.onChildDraw(
                        c,
                        recyclerView,
                        viewHolder,
                        dX,
                        dY,
                        actionState,
                        isCurrentlyActive
                    )
                    return
                }
                background.color = backgroundColor
                // A left swipe has a negative dX, so the strip runs from right + dX to the right
                // edge, growing as the row slides.
                background.setBounds(
                    itemView.right + dX.toInt(),
                    itemView.top,
                    itemView.right,
                    itemView.bottom
                )
                background.draw(c)
                // The icon is centred vertically, with the same margin from the right edge.
                // Example: a 120 px row and a 24 px icon give a 48 px margin, so the icon spans
                // right-72 to right-48.
                val deleteIconTop = itemView.top + (itemHeight - intrinsicHeight) / 2
                val deleteIconMargin = (itemHeight - intrinsicHeight) / 2
                val deleteIconLeft = itemView.right - deleteIconMargin - intrinsicWidth
                val deleteIconRight = itemView.right - deleteIconMargin
                val deleteIconBottom = deleteIconTop + intrinsicHeight
                // The icon appears only once the row has moved at least the icon's width.
                if (Math.abs(dX.toInt()) >= intrinsicWidth) {
                    deleteIcon?.setBounds(
                        deleteIconLeft,
                        deleteIconTop,
                        deleteIconRight,
                        deleteIconBottom
                    )
                    deleteIcon?.draw(c)
                }
            }
            super.onChildDraw(
                c,
                recyclerView,
                viewHolder,
                dX,
                dY,
                actionState,
                isCurrentlyActive
            )
        }

        private fun clearCanvas(
            c: Canvas?,
            left: Float,
            top: Float,
            right: Float,
            bottom: Float
        ) {
            c?.drawRect(left, top, right, bottom, clearPaint)
        }
    }

    /**
     * Lets SwipeToDeleteCallback reorder items without knowing the concrete adapter class.
     */
    interface MoveItemAdapterInterface{
        fun moveItem(fromPosition:Int,toPosition:Int)}


}
