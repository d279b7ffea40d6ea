package com.valvomex.miner.models;

/**
 * One row of the navigation drawer: an item with a name and icon, or a divider.
 */
public class DrawerItem {

    public enum TYPE {
        ITEM, DIVIDER
    }

    private String name;
    private int icon;
    private TYPE type;

    public DrawerItem(String name, int icon, TYPE type) {
        this.name = name;
        this.icon = icon;
        this.type = type;
    }

    /**
     * A row without name or icon, used for dividers.
     */
    public DrawerItem(TYPE type) {
        this("", 0, type);
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }

    public TYPE getType() {
        return type;
    }
}
