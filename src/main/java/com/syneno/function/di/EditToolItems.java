/*
 * Supplies the tool buttons for two bottom bars, building a new ArrayList of ToolItem on every
 * call. Edit tools take ids 0 to 2 and cutout tools take 3 to 5, so no id repeats across the two
 * lists.
 */
package com.syneno.function.di;

import com.syneno.R;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class EditToolItems {
    public static final EditToolItems instance = new EditToolItems();

    private EditToolItems() {
    }

    public final ArrayList<ToolItem> getEditItems() {
        return CollectionsKt.arrayListOf(
                new ToolItem(R.string.edit_bottom_path, R.drawable.icon_path_off, R.drawable.icon_path_on, 0),
                new ToolItem(R.string.edit_bottom_anchor, R.drawable.icon_anchor_off, R.drawable.icon_anchor_on, 1),
                new ToolItem(R.string.edit_bottom_remove, R.drawable.icon_remove_off, R.drawable.icon_remove_on, 2)
        );
    }

    public final ArrayList<ToolItem> getCutoutItems() {
        return CollectionsKt.arrayListOf(
                new ToolItem(R.string.cutout_edit_bottom_brush, R.drawable.gird_icon_pen, R.drawable.gird_icon_pen, 3),
                new ToolItem(R.string.cutout_edit_bottom_eraser, R.drawable.gird_icon_eraser, R.drawable.gird_icon_eraser, 4),
                new ToolItem(R.string.cutout_edit_bottom_preview, R.drawable.gird_icon_preview_off, R.drawable.gird_icon_preview_on, 5)
        );
    }
}
