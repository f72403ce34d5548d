/*
 * Bottom panel for browsing Giphy media. A horizontal row of tags picks what to load, a search
 * field runs text searches, and a horizontal grid shows the results. After inflation it builds the
 * tags from fixed categories plus saved history and starts a first load: the saved recent ids if
 * there are any, otherwise trending GIFs. It then wires GifSearcher's callback to swap the adapter
 * data, toggle the loading and no-result views, and keep the latest list in gifs. Successful
 * searches are saved as tags under search_tags. Ids under recently_ids are read here but never
 * written. Media clicks go to an optional OnItemClickListener.
 */
package com.syneno.function.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.absbase.utils.PrefHelper;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syneno.R;
import com.syneno.function.gif.grid.GifAdapter;
import com.syneno.function.gif.grid.SpaceItemDecoration;
import com.syneno.function.gif.grid.TagAdapter;
import com.syneno.ui.view.HorizontalRecyclerView;
import com.android.absbase.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class GifBottomView extends RelativeLayout {
  private Views views;

  /**
   * Labels for the tag row: Recently (only if ids are saved), the four fixed categories, then the
   * saved search terms. refreshTags rebuilds this list in place.
   */
  private List<String> tags = new ArrayList<>();
  private GifAdapter gifAdapter;
  private TagAdapter tagAdapter;
  private GifSearcher gifSearcher;
  /**
   * The last query that was typed or chosen from a saved tag. It stays empty until the first
   * search, and saveSearchTag ignores it while it is empty.
   */
  private String searchQuery = "";

  /**
   * The latest result list, replaced by each callback. saveSearchTag checks its size to tell
   * whether a search found anything.
   */
  private List<Media> gifs = new ArrayList<>();

  /**
   * True until the first result arrives through onFirstPage or onNextPage. That first result
   * attaches the adapter to the grid; later results only update the adapter's data.
   */
  private boolean isFirstLoad = true;
  private View rootView;
  private Context context;

  private OnItemClickListener itemClickListener;

  public GifBottomView(Context context) {
    super(context);
    this.context = context;
  }

  public GifBottomView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public GifBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // rootView is null on the first inflate. On a repeat call, the cached Views holder is read
    // back from the view's tag instead of finding the children again.
    if (rootView == null) {
      views = new Views();
      rootView = LayoutInflater.from(context).inflate(R.layout.layout_gif_bitmoji_view, this, false);
      views.gifRecyclerView = rootView.findViewById(R.id.content_recycle);
      views.searchEdit = rootView.findViewById(R.id.et_Search);
      views.tagRecyclerView = rootView.findViewById(R.id.tag_recycle_view);
      views.loadingView = rootView.findViewById(R.id.loading_progress);
      views.bottomView = rootView.findViewById(R.id.bottom_view);
      views.noResultView = rootView.findViewById(R.id.no_result);
      rootView.setTag(views);
    } else {
      views = (Views) rootView.getTag();
    }
    addView(rootView);
    // The spinner stays visible until the first search callback hides it.
    views.loadingView.setVisibility(VISIBLE);
    setupContent();
  }

  /**
   * Requires onFinishInflate to have run, because views is null before that. A height of 0 hides
   * the bottom strip.
   */
  public void collapse() {
    ViewGroup.LayoutParams params =  views.bottomView.getLayoutParams();
    params.height = 0;
    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    views.bottomView.setLayoutParams(params);
  }

  public void adjustForKeyboard(int barHeight, int screenHeight) {
    ViewGroup.LayoutParams params =  views.bottomView.getLayoutParams();
    // Both branches give barHeight - keyboardHeight + 36dp. Example: barHeight 1200, screenHeight
    // 800 and view height 300 give keyboardHeight 1100 and a height of 100 px plus 36dp. With
    // barHeight 1000 the height is 36dp less 100 px.
    final int keyboardHeight = screenHeight + getHeight();
    if (barHeight > keyboardHeight) {
      params.height =  barHeight - keyboardHeight +  DensityUtils.dpToPx(context, 36.0F);
    } else {
      params.height = DensityUtils.dpToPx(context, 36.0F) - (keyboardHeight - barHeight);
    }
    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    views.bottomView.setLayoutParams(params);
  }

  /**
   * Runs once from onFinishInflate. tags must be filled before TagAdapter is built. The first
   * request is sent before setCallback, so its reply is delivered only if it arrives after that
   * call.
   */
  private void setupContent() {
    // Saved recent ids both add the Recently tag and replace trending GIFs as the first load.
    if (getRecentlyList() != null && getRecentlyList().size() > 0) {
      tags.add("Recently");
    }
    tags.add("GIFs");
    tags.add("Stickers");
    tags.add("Text");
    tags.add("Emoji");

    // Saved search terms follow the fixed categories, newest first, in the order saveSearchTag
    // stores them.
    if (getRecentlyTagList() != null && getRecentlyTagList().size() > 0) {
      tags.addAll(getRecentlyTagList());
    }
    gifSearcher = new GifSearcher();
    if (getRecentlyList() != null && getRecentlyList().size() > 0) {
      gifSearcher.loadByIds(getRecentlyList());
    } else {
      gifSearcher.loadByType(MediaType.gif, 25, 0);
    }

    tagAdapter = new TagAdapter(context, tags);
    views.tagRecyclerView.addItemDecoration(new SpaceItemDecoration());
    views.tagRecyclerView.setAdapter(tagAdapter);
    // Stickers, Text and Emoji load trending media of that type. Recently reloads the saved ids.
    // GIFs runs a text search for the word "GIFs" without changing searchQuery. Any other label is
    // a saved term and is searched again.
    tagAdapter.setOnTagClickListener((t, i) -> {
      switch (t) {
        case "Stickers":
          gifSearcher.loadByType(MediaType.sticker, 25, 0);
          break;
        case "Text":
          gifSearcher.loadByType(MediaType.text, 25, 0);
          break;
        case "Emoji":
          gifSearcher.loadByType(MediaType.emoji, 25, 0);
          break;
        case "Recently":
          gifSearcher.loadByIds(getRecentlyList());
          break;
        case "GIFs":
          gifSearcher.search(MediaType.gif, t, 25, 0);
          break;
        default:
          // A saved search term searches again.
          searchQuery = t;
          gifSearcher.search(MediaType.gif, t, 25, 0);
          break;
      }
    });
    gifAdapter = new GifAdapter(context);
    views.gifRecyclerView.addItemDecoration(new SpaceItemDecoration());
    // Clicks go through notifyItemClick, which does nothing when no listener is set.
    gifAdapter.setOnItemClickListener((path, mediaId) -> notifyItemClick(path, mediaId));
    gifSearcher.setCallback(new GifSearcher.GifSearchCallback() {
      @Override
      public void onFirstPage(List<Media> mediaList) {
        if (mediaList.size() == 0) {
          views.noResultView.setVisibility(View.VISIBLE);
        } else {
          views.noResultView.setVisibility(View.GONE);
        }
        if (isFirstLoad) {
          gifAdapter.setMediaList(mediaList);
          views.gifRecyclerView.setAdapter(gifAdapter);
          isFirstLoad = false;
        } else {
          gifAdapter.updateGifs(mediaList);
        }
        views.loadingView.setVisibility(GONE);
        gifs.clear();
        gifs = mediaList;
      }

      @Override
      public void onSearchResult(List<Media> mediaList) {
        // The tag adapter enters search mode only after a query has been typed or a saved term
        // chosen; an empty searchQuery leaves it unchanged.
        if (!searchQuery.equals("")) {
          tagAdapter.setSearchMode(true);
        }

        if (mediaList.size() == 0) {
          views.noResultView.setVisibility(View.VISIBLE);
        } else {
          views.noResultView.setVisibility(View.GONE);
        }

        views.loadingView.setVisibility(View.GONE);

        gifAdapter.updateGifs(mediaList);
        gifs.clear();
        gifs = mediaList;
        // Must come after gifs is replaced, because saveSearchTag checks gifs for results.
        saveSearchTag();
      }

      @Override
      public void onNextPage(List<Media> mediaList) {
        views.loadingView.setVisibility(View.GONE);

        if (mediaList.size() == 0) {
          views.noResultView.setVisibility(View.VISIBLE);
        } else {
          views.noResultView.setVisibility(View.GONE);
        }
        if (isFirstLoad) {
          gifAdapter.setMediaList(mediaList);
          views.gifRecyclerView.setAdapter(gifAdapter);
          isFirstLoad = false;
        } else {
          gifAdapter.updateGifs(mediaList);
        }
        gifs.clear();
        gifs = mediaList;
      }
    });

    views.searchEdit.setOnEditorActionListener((v, actionId, event) -> onSearchAction(v, actionId, event));
  }

  private void notifyItemClick(String path, String mediaId) {
    if (itemClickListener != null) {
      itemClickListener.onItemClick(path, mediaId);
    }
  }

  /**
   * Handles only the keyboard's search action, which it always consumes. Blank text starts no
   * search, and otherwise the untrimmed text becomes searchQuery.
   */
  private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
      if (!v.getText().toString().trim().equals("")) {
        searchQuery = v.getText().toString();
        gifSearcher.search(MediaType.gif, searchQuery, 25, 0);
      }
      return true;
    }
    return false;
  }

  /**
   * Rebuilds the tags the same way setupContent does, so terms saved since then appear. It needs
   * tagAdapter, so it must run after onFinishInflate.
   */
  public void refreshTags() {
    tags.clear();
    if (getRecentlyList() != null && getRecentlyList().size() > 0) {
      tags.add("Recently");
    }
    tags.add("GIFs");
    tags.add("Stickers");
    tags.add("Text");
    tags.add("Emoji");
    if (getRecentlyTagList() != null && getRecentlyTagList().size() > 0) {
      tags.addAll(getRecentlyTagList());
    }
    tagAdapter.setTags(tags);
  }

  /**
   * Saves the query only when it found results, is non-empty and is not already stored. The newest
   * term comes first; at 33 entries the oldest (last) is dropped. Saved as JSON.
   */
  private void saveSearchTag() {
    if (gifs.size() > 0) {
      List<String> searchKeyList = getRecentlyTagList();

      final Gson gson = new Gson();
      if (searchKeyList == null) {
        searchKeyList = new ArrayList<>();
      }

      if (searchKeyList.contains(searchQuery) || searchQuery.equals("")) {
        return;
      } else {
        // With 33 terms stored, the last one is removed before the new one goes in at index 0, so
        // the list stays at 33.
        if (searchKeyList.size() >= 33) {
          searchKeyList.remove(searchKeyList.size() - 1);
        }
      }

      searchKeyList.add(0, searchQuery);
      PrefHelper.getDefault().putStringAsync("search_tags", gson.toJson(searchKeyList));
    }
  }

  /**
   * Parses the JSON list stored under recently_ids. The default is a single space rather than
   * empty, so a missing key reaches Gson, which returns null for blank input; that is why callers
   * check for null.
   */
  private List<String> getRecentlyList() {
    final List<String> tags = new ArrayList<>();
    final String keyList = PrefHelper.getDefault().getString("recently_ids", " ");
    final Gson gson = new Gson();
    if (keyList != null && !(keyList.equals(""))) {
      return gson.fromJson(keyList,
          new TypeToken<List<String>>() {
          }.getType());
    } else {
      return tags;
    }
  }

  /**
   * Same parsing as getRecentlyList, but for the saved search terms under search_tags.
   */
  private List<String> getRecentlyTagList() {
    final List<String> tags = new ArrayList<>();
    final String keyList = PrefHelper.getDefault().getString("search_tags", " ");
    final Gson gson = new Gson();
    if (keyList != null && !(keyList.equals(""))) {
      return gson.fromJson(keyList,
          new TypeToken<List<String>>() {
          }.getType());
    } else {
      return tags;
    }
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    this.itemClickListener = listener;
  }

  public interface OnItemClickListener {
    void onItemClick(String path, String mediaId);
  }

  /**
   * Holder for the child views, kept as the root view's tag so a repeat inflate can reuse the
   * lookups.
   */
  private static class Views {
    private HorizontalRecyclerView gifRecyclerView;
    private EditText searchEdit;
    private HorizontalRecyclerView tagRecyclerView;
    private RelativeLayout loadingView;
    private FrameLayout bottomView;
    private TextView noResultView;
  }
}
