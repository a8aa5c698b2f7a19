// Stand-in for humrousz's BaseAnimationSequence (not served): written for this app's callers; holds the encoded image (GIF / WebP / PNG ...) read from the stream.
package com.humrousz.sequence;

public class BaseAnimationSequence {
    final byte[] data;

    BaseAnimationSequence(byte[] data) {
        this.data = data;
    }
}
