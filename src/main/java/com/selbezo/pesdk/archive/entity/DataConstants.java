package com.selbezo.pesdk.archive.entity;

/**
 * Values of the game's world files.
 */
public class DataConstants {

    /** The 16 wool colours: the id a sheep keeps (Color), the name shown and the colour drawn. */
    public enum ColorDataItem {
        WHITE(0, "白色", 0xFFE9ECEC),
        ORANGE(1, "橙色", 0xFFF07613),
        MAGENTA(2, "品红色", 0xFFBD44B3),
        LIGHT_BLUE(3, "淡蓝色", 0xFF3AAFD9),
        YELLOW(4, "黄色", 0xFFF8C627),
        LIME(5, "黄绿色", 0xFF70B919),
        PINK(6, "粉红色", 0xFFED8DAC),
        GRAY(7, "灰色", 0xFF3E4447),
        LIGHT_GRAY(8, "淡灰色", 0xFF8E8E86),
        CYAN(9, "青色", 0xFF158991),
        PURPLE(10, "紫色", 0xFF792AAC),
        BLUE(11, "蓝色", 0xFF35399D),
        BROWN(12, "棕色", 0xFF724728),
        GREEN(13, "绿色", 0xFF546D1B),
        RED(14, "红色", 0xFFA12722),
        BLACK(15, "黑色", 0xFF141519);

        private final int id;
        private final String colorName;
        private final int colorId;

        ColorDataItem(int id, String colorName, int colorId) {
            this.id = id;
            this.colorName = colorName;
            this.colorId = colorId;
        }

        public int getId() {
            return id;
        }

        public String getColorName() {
            return colorName;
        }

        /** the colour (ARGB) the wool is drawn with */
        public int getColorId() {
            return colorId;
        }
    }
}
