/*
 * Wraps a list of HeadLineNewsTabs inside a nested NewsTabs holder, so callers reach the tabs
 * through getNewsTabs().getItem(), and either level may be null.
 */
package com.selbezo.model.entity;

import java.io.Serializable;
import java.util.List;

public class HeadLineNewsTabsRespone implements Serializable {
    private NewsTabs newsTabs;

    public NewsTabs getNewsTabs() {
        return newsTabs;
    }

    public static class NewsTabs implements Serializable {
        private List<HeadLineNewsTabs> item;

        public List<HeadLineNewsTabs> getItem() {
            return item;
        }
    }
}
