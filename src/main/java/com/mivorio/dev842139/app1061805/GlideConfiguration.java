package com.mivorio.dev842139.app1061805;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/**
 * PREFER_ARGB_8888 keeps full alpha and colour at four bytes per pixel.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
