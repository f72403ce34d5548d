package com.syneno.function.gallery.ui;

import com.syneno.bean.ThumbnailBean;
import com.syneno.bean.TutorialLocalDataBean;
import com.syneno.function.edit.ui.PlaceSignsActivity;
import com.syneno.function.gallery.utils.ThumbnailRepository;

import java.util.ArrayList;

/** The "secret vault" tab: the vault's albums (state 2), then one album's items (state 3). */
public class SecretVaultPage extends OtherAlbumPage {
  public static SecretVaultPage newInstance(int funType, TutorialLocalDataBean tutorial) {
    return withArguments(new SecretVaultPage(), funType, tutorial);
  }

  @Override
  public int getTab() {
    return 2;
  }

  @Override
  protected int stateBase() {
    return 2;
  }

  public int getState() {
    return getFolderState() + stateBase();
  }

  /** A vault file opens in the app, which reads past its hidden bytes. */
  @Override
  public void openThumbnail(ThumbnailBean bean, int requestCode) {
    PlaceSignsActivity.start(getContext(), bean.getPath());
  }

  @Override
  protected ArrayList<ThumbnailBean> query(boolean force) {
    return ThumbnailRepository.INSTANCE.loadVault();
  }
}
