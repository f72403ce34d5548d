/*
 * Supplies the base gallery page with tab index 0 and with its items from the repository's device
 * media list.
 */
package com.syneno.function.gallery.ui;

import com.syneno.app.BaseGalleryPage;
import com.syneno.bean.ThumbnailBean;
import com.syneno.bean.TutorialLocalDataBean;
import com.syneno.function.gallery.utils.ThumbnailRepository;

import java.util.ArrayList;

/** The "my album" tab: all photos and videos on the device, by date. */
public class MyAlbumPage extends BaseGalleryPage {
  public static MyAlbumPage newInstance(int funType, TutorialLocalDataBean tutorial) {
    return withArguments(new MyAlbumPage(), funType, tutorial);
  }

  @Override
  public int getTab() {
    return 0;
  }

  @Override
  protected ArrayList<ThumbnailBean> query(boolean force) {
    // force is passed through to loadMedia, which is the same call OtherAlbumPage makes.
    return ThumbnailRepository.INSTANCE.loadMedia(force);
  }
}
