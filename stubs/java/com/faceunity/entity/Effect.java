// Stand-in for FaceUnity's Effect (not served): written from this app's callers; a plain description of one bundle file (name, path, face count, slot position).
package com.faceunity.entity;

public class Effect {
    private final String bundleName;
    private final int iconId;
    private final String path;
    private final int maxFace;
    private final int effectType;
    private final int description;
    private int position;

    public Effect(String bundleName, int iconId, String path, int maxFace, int effectType, int description) {
        this.bundleName = bundleName;
        this.iconId = iconId;
        this.path = path;
        this.maxFace = maxFace;
        this.effectType = effectType;
        this.description = description;
    }

    public String bundleName() {
        return bundleName;
    }

    public String path() {
        return path;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
