package com.duowan.groundhog.mctools.activity.item;

/**
 * A wool colour to pick: its id (the value a sheep keeps), its name and the colour drawn for it.
 */
public class ColorItem {
    private int id;
    private String colorName;
    private int colorId;
    private boolean checked;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getColorName() {
        return colorName;
    }

    public void setColorName(String colorName) {
        this.colorName = colorName;
    }

    /** the name shown */
    public String getName() {
        return colorName;
    }

    public int getColorId() {
        return colorId;
    }

    public void setColorId(int colorId) {
        this.colorId = colorId;
    }

    /** the colour drawn (ARGB) */
    public int getColor() {
        return colorId;
    }

    /** the value the sheep's wool takes */
    public Integer getColorValue() {
        return id;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
