package com.selbezo.pesdk.archive.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The game's options (options.txt, one "key:value" a line), every line kept in its order; the ones
 * the app changes have their own getters and setters (null when the file has no such line).
 */
public class Options {

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public Map<String, String> getValues() {
        return values;
    }

    private Integer getInt(String key) {
        try {
            return values.containsKey(key) ? Integer.valueOf(values.get(key).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void setInt(String key, int value) {
        values.put(key, String.valueOf(value));
    }

    public Integer getGame_thirdperson() {
        return getInt("game_thirdperson");
    }

    public void setGame_thirdperson(int value) {
        setInt("game_thirdperson", value);
    }

    public Integer getGfx_guiscale() {
        return getInt("gfx_guiscale");
    }

    public void setGfx_guiscale(int value) {
        setInt("gfx_guiscale", value);
    }

    public Integer getGame_haseverloggedintoxbl() {
        return getInt("game_haseverloggedintoxbl");
    }

    public void setGame_haseverloggedintoxbl(int value) {
        setInt("game_haseverloggedintoxbl", value);
    }

    public void setDev_autoload_level(int value) {
        setInt("dev_autoload_level", value);
    }
}
