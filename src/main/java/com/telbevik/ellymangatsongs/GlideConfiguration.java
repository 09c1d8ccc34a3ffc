package com.telbevik.ellymangatsongs;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Only the decode format is set here; no other builder field is touched.
 */
public class GlideConfiguration implements a {

    // Prefer ARGB_8888 when decoding images
    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
