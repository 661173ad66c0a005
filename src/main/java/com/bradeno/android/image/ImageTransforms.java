package com.bradeno.android.image;

import android.content.res.ColorStateList;
import android.util.TypedValue;

import com.c.a.b_2;
import com.c.a.b_2$1;
import com.squareup.a.ad;

public final class ImageTransforms {
  public static ad createTransform() {
    b_2 builder = new b_2();
    // White border, 3dp wide.
    builder.e = ColorStateList.valueOf(-1);
    // Unit 1 is COMPLEX_UNIT_DIP, so 3dp is converted to pixels here.
    builder.d = TypedValue.applyDimension(1, 3.0F, builder.a);
    builder.c = true;
    return new b_2$1(builder);
  }
}
