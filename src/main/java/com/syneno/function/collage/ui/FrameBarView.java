/*
 * Lets one seek bar set two values, frame and fillet, chosen by two bottom tabs. Each tab keeps
 * its own progress. Picking a tab moves the bar to that tab's stored value through syncProgress,
 * and moving the bar stores the value for the selected tab and reports it to the listener. All
 * views are looked up and wired in onFinishInflate, so the bar works only when built from a layout
 * that holds the seek bar and tab views.
 */
package com.syneno.function.collage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.syneno.R;
import com.syneno.ui.view.BottomTabView;
import com.syneno.ui.view.BottomTabView.TabItem;
import com.syneno.ui.view.CustomNumSeekBar;
import com.syneno.ui.view.SeekBarChangeListener;

import java.util.ArrayList;

public class FrameBarView extends LinearLayout {
	private CustomNumSeekBar borderSeekBar;
	private TabItem frameItem;
	private TabItem filletItem;
	private TabItem selectedItem;

	/**
	 * The frame starts at 15 and the fillet at 0, until setProgressValues or the bar changes them.
	 */
	private int frameProgress = 15;
	private int filletProgress = 0;
  ArrayList<BottomTabView.TabItem> items;

	private BottomTabView tabLayout;
	private OnProgressListener progressListener;

	public FrameBarView(Context context, AttributeSet attrs, int defStyle) {
		// Builds nothing itself; the children exist only after onFinishInflate.
		super(context, attrs, defStyle);
	}

  public FrameBarView(Context context) {
		this(context, null);
	}
	  
	public FrameBarView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
	}

	private void syncProgress() {
		// Before inflation there is no bar, so values set earlier are only stored, and they are
		// applied at the end of onFinishInflate.
		if (null == borderSeekBar)
		  return;
		if (selectedItem == frameItem){
			borderSeekBar.setProgress(frameProgress);
		}else if (selectedItem == filletItem){
			borderSeekBar.setProgress(filletProgress);
		}
	}

	@Override
  protected void onFinishInflate() {
    super.onFinishInflate();

		borderSeekBar = findViewById(R.id.collage_border_seekbar);
		tabLayout = findViewById(R.id.tab_layout);
		tabLayout.setItemLayoutId(R.layout.item_bottom_tab);
		tabLayout.setImageViewHighlight(true);
		tabLayout.setDividerVisibility(View.VISIBLE);
		tabLayout.setOnItemClickListener(new BottomTabView.TabClickListener() {
			@Override
			public void onItemClick(int position, TabItem item) {
				selectedItem = item;
				syncProgress();
			}
		});

		items = new ArrayList<>();

		frameItem = new TabItem();
    frameItem.setIconRes(R.drawable.gird_icon_frame);
    items.add(frameItem);

    filletItem = new TabItem();
    filletItem.setIconRes(R.drawable.gird_icon_fillet);
    items.add(filletItem);

		tabLayout.setData(items);
		// The checked tab and selectedItem are set together here, so the bar starts on the frame
		// value.
		tabLayout.setChecked(0);
		selectedItem = frameItem;
		
		syncProgress();
		
		final SeekBarChangeListener listener = new SeekBarChangeListener() {
      @Override
      public void onStartTrackingTouch(CustomNumSeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(CustomNumSeekBar seekBar) {

      }

      @Override
      public void onProgressChanged(CustomNumSeekBar seekBar, int progress, boolean fromUser) {
        // With no listener set, a change is neither stored nor reported, so switching tabs brings
        // back the old value.
        if (progressListener != null) {
          if (selectedItem == frameItem) {
            frameProgress = progress;
            progressListener.onFrameProgress(progress);
          } else if (selectedItem == filletItem) {
            filletProgress = progress;
            progressListener.onFilletProgress(progress);
          }
        }
      }
		};
		borderSeekBar.setOnSeekBarChangeListener(listener);
	}
	
  public void setProgressValues(int frameProgress, int filletProgress) {
 	  this.frameProgress = frameProgress;
 	  this.filletProgress = filletProgress;
 	  syncProgress();
 	}
  	
  public void setOnProgressListener(OnProgressListener listener) {
    this.progressListener = listener;
  }
  
  public interface OnProgressListener {
    void onFrameProgress(int progress);
    void onFilletProgress(int progress);
  }

  /**
   * Needs tabLayout, so call only after inflation. When the selected tab is hidden, the first tab
   * shown takes the seek bar.
   */
  public void setVisibleItems(boolean showFrame, boolean showFillet) {
    items = new ArrayList<>();
    if (showFrame) {
      items.add(frameItem);
		}
		if (showFillet) {
      items.add(filletItem);
		}
    tabLayout.setData(items);
    // Hiding the frame tab while it is selected moves the selection to fillet at index 0. Hiding
    // both tabs leaves selectedItem unchanged and passes -1 to setChecked.
    if (!items.contains(selectedItem) && !items.isEmpty()) {
      selectedItem = items.get(0);
    }
    tabLayout.setChecked(items.indexOf(selectedItem));
    syncProgress();
	}
}
