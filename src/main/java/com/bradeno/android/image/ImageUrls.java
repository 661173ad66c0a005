/*
 * Builds resized image URLs through VorApp.thumborUrlBuilder. buildUrl passes the image through
 * unchanged, while the other builders first prepend a fixed static image path and take their size
 * from dp or a dimension resource. The app instance is cached once when the class loads, so VorApp
 * must exist before first use.
 */
package com.bradeno.android.image;

import com.bradeno.android.R;
import com.bradeno.android.VorApp;
import com.valravio.library.util.ListAdapterHelper;

public final class ImageUrls {
  private static VorApp app;

  static {
    app = (VorApp) VorApp.getInstance();
  }

  public static String buildUrl(String image, int width, int height) {
    return VorApp.thumborUrlBuilder.buildImage(image).resize(width, height).toUrl();
  }

  private static String buildSquareUrl(String image, int dimen) {
    String url = "https://static.app.example/image/" + image;
    return VorApp.thumborUrlBuilder.buildImage(url).resize(dimen, dimen).toUrl();
  }

  public static String buildUrlDp(String image, int dp) {
    return buildSquareUrl(image, ListAdapterHelper.dpToPx(dp));
  }

  public static String buildUrlFromResource(String image, int dimenId) {
    return buildSquareUrl(image, app.getResources().getDimensionPixelSize(dimenId));
  }

  public static String fileThumbnailUrl(String image) {
    int size = app.getResources().getDimensionPixelSize(R.dimen.item_message_file_thumbnail);
    String url = "https://static.app.example/image/" + image;
    // Only the width comes from the thumbnail dimension; the height is passed as 0.
    return VorApp.thumborUrlBuilder.buildImage(url).resize(size, 0).toUrl();
  }
}
