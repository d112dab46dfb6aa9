/*
 * Checks that starting Glide for the Robolectric application leaves it preferring ARGB_8888
 * decoding.
 */
package com.bumptech.glide;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// In Glide's package, where the started Glide tells its decode format.
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void theRegisteredModuleSetsTheDecodeFormatWhenGlideStarts() {
        // Glide.get creates the singleton on its first call, so this call also starts Glide.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, Glide.get(RuntimeEnvironment.getApplication()).getDecodeFormat());
    }
}
