/*
 * Holds one toolbar entry: a name string resource, an icon for the normal state, an icon for the
 * selected state, and an id. The fields are final, and equality and hashing cover all four.
 */
package com.syneno.function.di;

public final class ToolItem {
    private final int nameResId;
    private final int normalIconResId;
    private final int selectedIconResId;
    private final int itemId;

    public ToolItem(int nameResId, int normalIconResId, int selectedIconResId, int itemId) {
        this.nameResId = nameResId;
        this.normalIconResId = normalIconResId;
        this.selectedIconResId = selectedIconResId;
        this.itemId = itemId;
    }

    public final int getItemId() {
        return this.itemId;
    }

    public final int getNameResId() {
        return this.nameResId;
    }

    /**
     * The same reference is equal; otherwise the other object must be a ToolItem with all four
     * ints equal. A null argument fails the instanceof check.
     */
    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof ToolItem)) {
                return false;
            }
            ToolItem toolItem = (ToolItem) obj;
            if (!(this.nameResId == toolItem.nameResId)) {
                return false;
            }
            if (!(this.normalIconResId == toolItem.normalIconResId)) {
                return false;
            }
            if (!(this.selectedIconResId == toolItem.selectedIconResId)) {
                return false;
            }
            if (!(this.itemId == toolItem.itemId)) {
                return false;
            }
        }
        return true;
    }

    public final int getNormalIconResId() {
        return this.normalIconResId;
    }

    /**
     * Returns the same itemId as getItemId.
     */
    public final int getItemKey() {
        return this.itemId;
    }

    /**
     * Polynomial hash with multiplier 31 over the same four fields as equals, so equal items hash
     * alike; int overflow just wraps.
     */
    public int hashCode() {
        return (((((this.nameResId * 31) + this.normalIconResId) * 31) + this.selectedIconResId) * 31) + this.itemId;
    }

    public String toString() {
        return "DynamicItem(nameResId=" + this.nameResId + ", normal_iconResId=" + this.normalIconResId + ", selected_iconResId=" + this.selectedIconResId + ", item_Id=" + this.itemId + ")";
    }

    public final int getSelectedIconResId() {
        return this.selectedIconResId;
    }
}
