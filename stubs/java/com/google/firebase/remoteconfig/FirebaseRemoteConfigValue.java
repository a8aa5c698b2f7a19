// Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue (not served): written from this app's callers; one string value.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String mValue;

    FirebaseRemoteConfigValue(String value) {
        mValue = value;
    }

    public String asString() {
        return mValue;
    }
}
