/*
 * Binds collage templates into rows, highlights the selected one and marks premium ones with a
 * crown. getView fills a reused row from a view holder, writes the list size and the position into
 * each template, and colours the row by selectedIndex. Selection changes in one of two ways:
 * setSelectedIndex rebinds every row, while selectItem recolours the child views already shown, in
 * place. The first and last rows get wider outer padding than the gaps between items.
 */
package com.syneno.function.collage.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.android.absbase.utils.DensityUtils;
import com.syneno.R;
import com.syneno.function.billing.BillingManager;
import com.syneno.function.collage.model.CollageTemplate;
import com.syneno.function.collage.model.TemplateRatio;

import java.util.ArrayList;

/**
 * Adapter that shows the collage templates to choose from.
 */

public class CollageTemplateAdapter extends ArrayAdapter {

  /**
   * This is the adapter's own source, and getCount, getItem and getView all read it, so a list
   * swapped in by setTemplates is used even though the superclass keeps the list given to the
   * constructor.
   */
  private ArrayList<CollageTemplate> templates;
  private TemplateRatio ratio;
  private LayoutInflater inflater;
  /**
   * Starts at 0, so the first template is highlighted until another one is chosen.
   */
  private int selectedIndex = 0;
  private Context context;
  private final int endPadding;
  private final int startPadding;
  private final int innerPaddingStart;
  private final int innerPadding;

  /**
   * Reads from templates, which setTemplates replaces.
   */
  @Override
  public Object getItem(int position) {
    return getTemplate(position);
  }

  @Override
  public int getCount() {
    return templates.size();
  }

  public CollageTemplateAdapter(Context context, ArrayList<CollageTemplate> list,
      TemplateRatio ratio) {
    super(context, 0, list);
    templates = list;
    this.ratio = ratio;
    // The context must be an Activity, or this cast throws.
    inflater = ((Activity)context).getLayoutInflater();
    this.context = context;
    // Outer padding is 33 dp, and inner padding is half of it by integer division, so 99 px outer
    // gives 49 px inner on each side of a gap.
    endPadding = DensityUtils.dpToPx(this.context, 33);
    startPadding = endPadding;
    innerPadding = startPadding / 2;
    innerPaddingStart = innerPadding;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    CollageTemplate templateTemp = templates.get(position);
    ViewHolder holder;
    CollageTemplateView templateView;
    // Type-1 (grid) and type-2 (ratio) templates share the row. For other types, convertView is
    // returned as passed, so it must not be null there.
    if (templateTemp.isType(1) || templateTemp.isType(2)) {
      // A new row inflates the layout and caches its two child views in the tag, and a recycled
      // row reuses them.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.collage_templet_item, null);
        templateView = convertView.findViewById(R.id.collage_templet);
        holder = new ViewHolder();
        holder.templateView = templateView;
        holder.crownView = convertView.findViewById(R.id.iv_crown);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder)convertView.getTag();
      }
      templateTemp.setTotalCount(templates.size());
      templateTemp.setPosition(position);
      holder.templateView.setRatio(ratio);
      holder.templateView.setTemplet(templateTemp);
      if (selectedIndex == position) {
        holder.templateView
            .setColor(getContext().getResources().getColor(R.color.edit_bottom_select_color));
      } else {
        holder.templateView
            .setColor(getContext().getResources().getColor(R.color.edit_bottom_unselect_color));
      }
      // The crown is shown only for a premium template, and only while billing is enabled and the
      // user is not VIP.
      if (BillingManager.BillingState.isVip()
        ||!BillingManager.BillingState.isBillingEnabled()
          || !templateTemp.isPremium()) {
      	holder.crownView.setVisibility(View.GONE);
      } else {
        holder.crownView.setVisibility(View.VISIBLE);
      }
    } else {
      templateTemp.isType(2);
    }

    // With a single item, position 0 matches first, so that row's right side gets inner padding,
    // not end padding.
    if (position == 0) {
      convertView.setPadding(startPadding, 0, innerPadding, 0);
    } else if (position == getCount() - 1) {
      convertView.setPadding(innerPaddingStart, 0, endPadding, 0);
    } else {
      convertView.setPadding(innerPaddingStart, 0, innerPadding, 0);
    }
    return convertView;
  }


  public CollageTemplate getTemplate(int i) {
    // Returns null only when no list is set; an out-of-range index still throws.
    return templates != null ? templates.get(i) : null;
  }

  public void setTemplates(ArrayList<CollageTemplate> arrayList) {
    templates = arrayList;
    notifyDataSetChanged();
  }
  public void setRatio(TemplateRatio ratio) {
    this.ratio = ratio;
    notifyDataSetChanged();
  }

  /**
   * Recolours rows directly without notifying the adapter. The view must hold the template view
   * and sit in a ViewGroup whose children all hold one too.
   */
  public void selectItem(int position, View view) {
    this.selectedIndex = position;
    CollageTemplateView selectedView = view.findViewById(R.id.collage_templet);
    selectedView
        .setColor(context.getResources().getColor(R.color.edit_bottom_select_color));
    ViewGroup group = (ViewGroup) view.getParent();
    int childCount = group.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = group.getChildAt(i);
      if (child != view) {
        CollageTemplateView templateView = child.findViewById(R.id.collage_templet);
        templateView
            .setColor(context.getResources().getColor(R.color.edit_bottom_unselect_color));
      }
    }
  }

  public void setSelectedIndex(int i) {
    selectedIndex = i;
    this.notifyDataSetChanged();
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  public class ViewHolder {
    CollageTemplateView templateView;
    ImageView crownView;
  }
}
