package com.bradeno.android.image;

import android.content.res.ColorStateList;
import android.graphics.Color;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Transformation;

public final class ImageTransforms {
  public static Transformation createTransform() {
    RoundedTransformationBuilder builder = new RoundedTransformationBuilder();
    // White border, 3dp wide.
    builder.borderColor(ColorStateList.valueOf(Color.WHITE));
    // The width is given in dp and converted to pixels by the builder.
    builder.borderWidthDp(3.0F);
    builder.oval(true);
    return builder.build();
  }
}
