/*
 * Carries a list of AppWallInfo entries with a Page object; both are private and are set only by
 * deserialization or reflection.
 */
package com.selbezo.model.result;

import com.selbezo.model.entity.AppWallInfo;
import com.selbezo.model.entity.Page;
import java.io.Serializable;
import java.util.List;

public class AppWallRelust implements Serializable {
    private List<AppWallInfo> data;
    private Page page;

    public List<AppWallInfo> getData() {
        return data;
    }

    public Page getPage() {
        return page;
    }
}
