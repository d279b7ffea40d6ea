package com.valvomex.miner.models;

/**
 * One tutorial page: an image resource with its text and title.
 */
public class TutorialItem {

    private int image;
    private String text;
    private String title;

    public TutorialItem(int image, String text, String title) {
        this.image = image;
        this.text = text;
        this.title = title;
    }

    public int getImage() {
        return image;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }
}
