/*
 * Reuses the folder browsing of OtherAlbumPage for vault items from loadVault, with states shifted
 * by 2 so the gallery can tell the vault's views apart. When a vault passcode is stored, the first
 * time the page is selected it lays a PasscodeView over the gallery's root view. unlocked stays
 * true for the life of the page, so later selections skip the prompt.
 */
package com.syneno.function.gallery.ui;

import android.view.ViewGroup;

import com.syneno.app.AppSettings;
import com.syneno.bean.LocalMedia;
import com.syneno.bean.ThumbnailBean;
import com.syneno.bean.TutorialLocalDataBean;
import com.syneno.function.gallery.utils.ThumbnailRepository;
import com.syneno.utils.PasscodeView;

import java.io.File;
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

  private boolean unlocked;
  private PasscodeView passcode;

  /**
   * With a passcode set, the vault asks for it over the gallery the first time it is shown;
   * cancelling goes back to the photos.
   */
  @Override
  public void onPageSelected() {
    super.onPageSelected();
    // passcode is non-null while the prompt is up, so selecting the page again does not stack a
    // second prompt.
    if (unlocked || passcode != null || AppSettings.INSTANCE.getSecretVaultPasscode() == null) {
      return;
    }
    final ViewGroup root = (ViewGroup) getGallery().getRootView();
    passcode = new PasscodeView(root, new PasscodeView.Listener() {
      @Override
      public void onUnlock() {
        unlocked = true;
      }

      @Override
      public void onDismiss() {
        root.removeView(passcode.getContentView());
        passcode = null;
        // Dismissing without unlocking sends the gallery to tab 0, the device album.
        if (!unlocked) {
          getGallery().navigateTo(0);
        }
      }
    });
    passcode.reset();
    passcode.setMode(1);
    root.addView(passcode.getContentView());
  }

  public int getState() {
    // For example, folder state 1 inside a vault album gives 3.
    return getFolderState() + stateBase();
  }

  /** A vault file opens in the app, which reads past its hidden bytes. */
  @Override
  public void openThumbnail(ThumbnailBean bean, int requestCode) {
    // The file's size is read from disk to build the LocalMedia, and the item then goes through
    // onItemSelected.
    onItemSelected(new LocalMedia(new File(bean.getPath()).length(), bean.getTime(), bean.getPath(), null));
  }

  @Override
  protected ArrayList<ThumbnailBean> query(boolean force) {
    // The vault list comes from loadVault whatever the value of force.
    return ThumbnailRepository.INSTANCE.loadVault();
  }
}
