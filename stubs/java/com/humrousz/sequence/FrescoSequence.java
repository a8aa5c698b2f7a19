// Stand-in for humrousz's FrescoSequence (not served): written from this app's callers; hands out the one factory, whatever the type (the drawable detects the image format itself).
package com.humrousz.sequence;

public class FrescoSequence {

    public static BaseSequenceFactory getSequenceFactory(int type) {
        return new BaseSequenceFactory();
    }
}
