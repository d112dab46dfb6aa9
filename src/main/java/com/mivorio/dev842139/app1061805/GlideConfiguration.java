/*
 * A Glide module that makes Glide prefer 32-bit ARGB_8888 bitmaps when it decodes images.
 */
package com.mivorio.dev842139.app1061805;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
