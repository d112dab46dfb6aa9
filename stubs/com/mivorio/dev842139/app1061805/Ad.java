// Stand-in for the ad network's ad types: the app runs without an ad SDK.
package com.mivorio.dev842139.app1061805;

public final class Ad {
    public enum Placement {
        CONTENT
    }

    private Ad() {
    }
}
