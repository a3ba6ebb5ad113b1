/*
 * Parent category ids for resource types, such as 754 for maps and 340 for textures, each with a
 * display name.
 */
package com.selbezo.model.enums;

public enum McResourceParentTypeEnums {

    Map(754,"地图"),Texture(340,"材质"),TextureClarity(586,"材质清晰度"),Script(361,"插件"),Seed(739,"地图种子"),SeedLandscape(817,"种子地貌"),SeedFeatures(844,"种子特色");

    McResourceParentTypeEnums(int code, String name) {
        this.name = name;
        this.code = code;
    }

    private String name;
    private int code;

    /**
     * Exact-match scan in declaration order; only the seven listed ids match, so any other id,
     * including 0, returns null.
     */
    public static String getName(int code){
        for (McResourceParentTypeEnums c : McResourceParentTypeEnums.values()) {
            if (c.getCode() == code) {
                return c.name;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

}
