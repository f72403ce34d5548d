/*
 * Holder for a list of Giphy Media items. The list is stored and returned by reference with no
 * copy, and it stays null after the no-argument constructor.
 */
package com.syneno.function.gif;

import com.giphy.sdk.core.models.Media;

import java.io.Serializable;
import java.util.List;

public class GifBean implements Serializable {

    private List<Media> gifUrls;

    public List<Media> getGifUrlList() {
        return gifUrls;
    }

    public void setGifUrlList(List<Media> urlList) {
        this.gifUrls = urlList;
    }

    public GifBean(List<Media> urlList) {
        this.gifUrls = urlList;
    }

    public GifBean() {
    }
}
