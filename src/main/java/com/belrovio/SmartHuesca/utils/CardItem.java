/*
 * Carries everything one home screen card needs. The constructor sets all fields once and the
 * getters read them back; there are no setters, so changing a card means building a new one.
 */
package com.belrovio.SmartHuesca.utils;

/**
 * Home screen card: title, text, an optional tag label with its colour, an icon resource id (zero
 * or less for none), the destination code opened on click and the tags passed to that screen.
 */
public class CardItem {

    private String title;
    private String text;
    private String tag;
    private int icon;
    private int tagColor;
    private String destination;
    private String[] tags;

    public CardItem(String title, String text, String tag, int icon, int tagColor, String destination, String[] tags) {

        this.title = title;
        this.text = text;
        this.tag = tag;
        this.icon = icon;
        this.tagColor = tagColor;
        this.destination = destination;
        this.tags = tags;
    }

    public String getTitle() {

        return title;
    }

    public String getText() {

        return text;
    }

    public String getTag() {

        return tag;
    }

    public int getIcon() {

        return icon;
    }

    public int getTagColor() {

        return tagColor;
    }

    public String getDestination() {

        return destination;
    }

    /**
     * Returns the array itself, not a copy, so a caller that changes an element changes what this
     * card holds.
     */
    public String[] getTags() {

        return tags;
    }

}
