/*
 * Keeps its own copy of the page list, so changes to the caller's list reach the pager only after
 * setPages replaces the copy and refresh notifies the pager. getItem returns the same fragment
 * objects from that list each time instead of creating new ones.
 */
package com.syneno.function.gallery.ui.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.syneno.app.BaseGalleryPage;

import java.util.ArrayList;
import java.util.List;

/** The gallery's pages in the pager; the vault page may be left out and put back. */
public class GalleryPagerAdapter extends FragmentPagerAdapter {
  private final ArrayList<BaseGalleryPage> pages = new ArrayList<>();

  public GalleryPagerAdapter(FragmentManager fm, ArrayList<BaseGalleryPage> pages) {
    // With this behaviour only the current page is resumed, and the other pages stay at a lower
    // lifecycle state.
    super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    this.pages.addAll(pages);
  }

  public void setPages(ArrayList<BaseGalleryPage> pages) {
    this.pages.clear();
    this.pages.addAll(pages);
  }

  public List<BaseGalleryPage> getPages() {
    return pages;
  }

  public int getPageCount() {
    return pages.size();
  }

  public void refresh() {
    notifyDataSetChanged();
  }

  @NonNull
  @Override
  public Fragment getItem(int position) {
    return pages.get(position);
  }

  @Override
  public int getCount() {
    return pages.size();
  }
}
