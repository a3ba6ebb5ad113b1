/*
 * Has the same page shape as FavoriteArticalResult (count, hasPage, lastId, items) but holds
 * favorited resources: each StoreResource pairs a FavoriteResources object with a UserStore
 * record, and every value is stored and returned as given.
 */
package com.selbezo.model.result;

import com.selbezo.model.entity.FavoriteResources;

import java.io.Serializable;
import java.util.List;

public class FavoriteResResult implements Serializable {
    private Integer count;
    private Integer hasPage;
    private List<StoreResource> items;
    private Integer lastId;
    public Integer getCount() {
        return count;
    }
    public Integer getHasPage() {
        return hasPage;
    }
    public List<StoreResource> getItems() {
        return items;
    }
    public Integer getLastId() {
        return lastId;
    }
    public void setCount(Integer count) {
        this.count = count;
    }
    public void setHasPage(Integer hasPage) {
        this.hasPage = hasPage;
    }
    public void setItems(List<StoreResource> items) {
        this.items = items;
    }
    public void setLastId(Integer lastId) {
        this.lastId = lastId;
    }
    /**
     * This is a non-static inner class, and its accessors are named Resource and Store rather than
     * after the fields.
     */
    public class StoreResource implements Serializable{
        private FavoriteResources storeObject;
        /**
         * Borrows the inner UserStore type from FavoriteArticalResult, so both favorite lists
         * share one record format, and an instance of it must be created through a
         * FavoriteArticalResult object.
         */
        private FavoriteArticalResult.UserStore userStore;
        
    	public FavoriteResources getResource() {
    		return storeObject;
    	}
    	public FavoriteArticalResult.UserStore getStore() {
    		return userStore;
    	}
    	public void setResource(FavoriteResources storeObject) {
    		this.storeObject = storeObject;
    	}
    	public void setStore(FavoriteArticalResult.UserStore userStore) {
    		this.userStore = userStore;
    	}
    }
}
