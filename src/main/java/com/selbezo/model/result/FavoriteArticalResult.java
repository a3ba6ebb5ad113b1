/*
 * Holds one page of favorited articles as a plain serializable bean: a count, a hasPage value, a
 * lastId value and a list of StoreArtical entries, each pairing a FavoriteArtical with its
 * UserStore record. Nothing is computed or checked; every getter returns exactly what its setter
 * last stored, or null (0 for createTime) if never set. StoreArtical and UserStore are non-static
 * inner classes, so creating one directly needs an enclosing instance, as in result.new
 * UserStore(). FavoriteResResult reuses UserStore for its own entries.
 */
package com.selbezo.model.result;

import com.selbezo.model.entity.FavoriteArtical;

import java.io.Serializable;
import java.util.List;

public class FavoriteArticalResult implements Serializable {
    private Integer count;
    private Integer hasPage;
    private List<StoreArtical> items;
    private Integer lastId;
    public Integer getCount() {
        return count;
    }
    public Integer getHasPage() {
        return hasPage;
    }
    public List<StoreArtical> getItems() {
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
    public void setItems(List<StoreArtical> items) {
        this.items = items;
    }
    public void setLastId(Integer lastId) {
        this.lastId = lastId;
    }
    public class StoreArtical implements Serializable{
		private static final long serialVersionUID = -6346819680170638922L;
		/**
		 * The accessors below are named getArtical/setArtical and getStore/setStore rather than
		 * after the fields, so bean-style property names differ from the field names.
		 */
		private FavoriteArtical storeObject;
        private UserStore userStore;
		
		public FavoriteArtical getArtical() {
			return storeObject;
		}
		public UserStore getStore() {
    		return userStore;
    	}
		public void setArtical(FavoriteArtical storeObject) {
			this.storeObject = storeObject;
		}
		public void setStore(UserStore userStore) {
    		this.userStore = userStore;
    	}
    }
    public class UserStore implements Serializable{
		private static final long serialVersionUID = -2927983195603742221L;
		/**
		 * This is a primitive long, unlike the boxed fields below, so an unset time reads as 0
		 * rather than null.
		 */
		private long createTime;
        private Integer id;
        private Long objectId;
        private Integer objectType;
        private Integer platformType;
        private Integer subObjectType;
        private Integer userId;
		public long getCreateTime() {
			return createTime;
		}
		public Integer getId() {
			return id;
		}
		public Long getObjectId() {
			return objectId;
		}
		public Integer getObjectType() {
			return objectType;
		}
		public Integer getPlatformType() {
			return platformType;
		}
		public Integer getSubObjectType() {
			return subObjectType;
		}
		public Integer getUserId() {
			return userId;
		}
		public void setCreateTime(long createTime) {
			this.createTime = createTime;
		}
		public void setId(Integer id) {
			this.id = id;
		}
		public void setObjectId(Long objectId) {
			this.objectId = objectId;
		}
		public void setObjectType(Integer objectType) {
			this.objectType = objectType;
		}
		public void setPlatformType(Integer platformType) {
			this.platformType = platformType;
		}
		public void setSubObjectType(Integer subObjectType) {
			this.subObjectType = subObjectType;
		}
		public void setUserId(Integer userId) {
			this.userId = userId;
		}
		
    }
}
