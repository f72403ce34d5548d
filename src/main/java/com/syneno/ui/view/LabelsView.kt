/*
 * setLabels builds one TextView per data item, using the provider's text. A tap routes through
 * setLabelSelect, which tells the select-change listener, then sends the select-size listener the
 * full selected list. The data list and the child views share indexes, and the listeners look data
 * up by child index. onMeasure computes each label's place into positions, and onLayout only reads
 * them back.
 */
package com.syneno.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import com.android.absbase.utils.DensityUtils
import com.syneno.R

/**
 * Labels laid out in rows that wrap. A tap toggles a label's selection (several may be chosen) and
 * then reports the tap.
 */
class LabelsView(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    interface LabelTextProvider<T> {
        fun getLabel(label: TextView?, position: Int, data: T): CharSequence
    }

    interface OnLabelClickListener {
        fun onLabelClick(label: TextView, data: Any?, position: Int)
    }

    interface OnLabelSelectChangeListener {
        fun onLabelSelectChange(label: TextView?, data: Any?, isSelect: Boolean, position: Int)
    }

    interface OnLabelSelectSizeChangeListener<T> {
        fun onLabelSelectSizeChange(selectSize: Int, selectLabels: MutableList<T>?)
    }

    /**
     * One value is used for the gaps between labels and rows, and as the unit of each label's
     * inner padding.
     */
    private val spacing = DensityUtils.dpToPx(context, 8F)
    private var clickListener: OnLabelClickListener? = null
    private var selectChangeListener: OnLabelSelectChangeListener? = null
    private var selectSizeListener: OnLabelSelectSizeChangeListener<Any>? = null

    /** The data of the labels shown, in order. */
    var labels: List<Any?>? = null
        private set

    fun <T> setLabels(labels: List<T>?, provider: LabelTextProvider<T>) {
        removeAllViews()
        // Kept as given. Child i always shows labels[i], which is what setLabelSelect relies on.
        this.labels = labels
        labels?.forEachIndexed { position, data ->
            val label = TextView(context)
            label.setBackgroundResource(R.drawable.bg_feedback_label)
            label.setTextColor(resources.getColorStateList(R.color.feedback_label_text, null))
            label.setPadding(spacing * 2, spacing, spacing * 2, spacing)
            label.text = provider.getLabel(label, position, data)
            label.setOnClickListener {
                // Selection changes before the click listener runs, so the listener sees the new
                // state.
                setLabelSelect(label, !label.isSelected)
                clickListener?.onLabelClick(label, data, position)
            }
            addView(label)
        }
    }

    fun setOnLabelClickListener(listener: OnLabelClickListener) {
        clickListener = listener
    }

    fun setOnLabelSelectChangeListener(listener: OnLabelSelectChangeListener) {
        selectChangeListener = listener
    }

    fun setOnLabelSelectSizeChangeListener(listener: OnLabelSelectSizeChangeListener<Any>) {
        selectSizeListener = listener
    }

    fun setLabelSelect(label: TextView, select: Boolean) {
        // Setting the state a label already has does nothing and notifies no one.
        if (label.isSelected == select) return
        label.isSelected = select
        val position = indexOfChild(label)
        selectChangeListener?.onLabelSelectChange(label, labels?.get(position), select, position)
        // The selected data is gathered in child order, so the listener always gets the whole
        // current selection rather than a change.
        val selected = (0 until childCount).filter { getChildAt(it).isSelected }.map { labels?.get(it) as Any }
        selectSizeListener?.onLabelSelectSizeChange(selected.size, selected.toMutableList())
    }

    fun clearAllSelect() {
        // Each label that changes sends its own notifications, so clearing three selected labels
        // makes three calls to each listener.
        for (i in 0 until childCount) setLabelSelect(getChildAt(i) as TextView, false)
    }

    /**
     * One [x, y] per child, in child order. onLayout depends on onMeasure having filled it for the
     * current children.
     */
    private val positions = ArrayList<IntArray>()

    /** Places the labels left to right, starting a new row when one does not fit; layout uses the places. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Places are computed inside the padding.
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0
        var y = 0
        var rowHeight = 0
        positions.clear()
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // The x > 0 check puts a label wider than the row alone on its own row, rather than
            // leaving an empty row above it. For example, with maxWidth 300, spacing 8 and labels
            // 120 wide, labels land at x 0 and 128. The third label needs 256+120 > 300, so it
            // starts a new row.
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                x = 0
                // The next row starts below the tallest label of this row.
                y += rowHeight + spacing
                rowHeight = 0
            }
            positions.add(intArrayOf(paddingLeft + x, paddingTop + y))
            x += child.measuredWidth + spacing
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        // Takes the full offered width. The height is the rows plus padding, limited by the spec.
        // With no labels it is just the padding.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(y + rowHeight + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val (x, y) = positions[i]
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        }
    }
}
