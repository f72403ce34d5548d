/*
 * Wraps a Giphy API client and sends each kind of request to its own callback method. Trending by
 * media type goes to onFirstPage, text search to onSearchResult, and lookup by ids to onNextPage.
 * Every request uses the G rating, and search also fixes the language to Arabic. Results arrive
 * through the client's completion lambdas, and the error argument is never read. A null response,
 * or no callback set when the response arrives, drops the result silently.
 */
package com.syneno.function.gif;

import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.LangType;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.models.enums.RatingType;
import com.giphy.sdk.core.network.api.GPHApiClient;

import java.util.List;

public class GifSearcher {
  private GifSearchCallback callback;
  private GPHApiClient apiClient = new GPHApiClient("YOUR_GIPHY_API_KEY");

  public void loadByType(MediaType type, int limit, int offset) {
    apiClient.trending(type, limit, offset, RatingType.g, ((m, e) -> {
      if (callback != null && m != null) {
        callback.onFirstPage(m.getData());
      }
    }));
  }

  public void search(MediaType type, String key, int limit, int offset) {
    apiClient.search(key,
        type,
        limit,
        offset,
        RatingType.g,
        LangType.arabic,
        "",
        ((m, e) -> {
          if (callback != null && m != null) {
            callback.onSearchResult(m.getData());
          }
        }));
  }

  public void loadByIds(List<String> ids) {
    apiClient.gifsByIds(ids, (m, e) -> {
      if (callback != null&&m!=null) {
        callback.onNextPage(m.getData());
      }
    });
  }

  public void setCallback(GifSearchCallback callback) {
    this.callback = callback;
  }

  public interface GifSearchCallback {
    void onSearchResult(List<Media> mediaList);

    void onFirstPage(List<Media> mediaList);

    void onNextPage(List<Media> mediaList);
  }
}
