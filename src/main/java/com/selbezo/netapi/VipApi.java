/*
 * Static client for the VIP, package and premium-card endpoints, plus a small publish/subscribe
 * hub for VIP events. Each fetch method builds a relative URL, runs an AsyncTask on the shared
 * executor that calls HttpEngine and parses the JSON into ApiResponse<T> through a Gson TypeToken,
 * then hands the outcome to a VipApiListener from onPostExecute on the main thread. The listener
 * gets onSuccess with the parsed result or onError with a code and message, and the caller's
 * cookies map always comes back as the extra argument. isCanceled is polled before the request and
 * again before delivery. Separately, notifyVipPaid and notifyVipStateChanged push events to every
 * registered VipApiObserver through a list guarded by the class lock.
 */
package com.selbezo.netapi;

import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.selbezo.base.Engine;
import com.selbezo.model.entity.loginentity.Medal;
import com.selbezo.model.entity.vip.ApiUserVipInfo;
import com.selbezo.model.entity.vip.ApiVipCardDetailsItem;
import com.selbezo.model.entity.vip.ApiVipCardListItem;
import com.selbezo.model.entity.vip.ApiVipInfo;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class VipApi {

    /**
     * Read once when the class initialises. Every task below runs on it through executeOnExecutor
     * rather than on AsyncTask's default executor, so requests from this class can run alongside
     * each other.
     */
    private static ExecutorService executor = Engine.getInstance().getExecutor();// 执行AsyncTask的线程池
    /**
     * Shared by addObserver, removeObserver and dispatchToObservers, each of which synchronizes on
     * VipApi.class before touching it; it never holds null and never holds the same observer
     * twice.
     */
    private static List<VipApiObserver> observers = new ArrayList<>();

    //====================================[ 会员购 ]====================================
	/** 购买会员卡类型	 */
    public static class VipProduct extends PayApi.Product {
		public int objectType;
		public int subObjectType;
		public String title;
		public String coverImage;
		public String explain;
		public int discount;
		public String briefDesc;

        @Override
        public VipProduct format() {
            // Only the first call with a non-null briefDesc does any work; once formattedDescn is
            // set, later calls return at once, so the text is split only once.
            if (null != briefDesc && null == formattedDescn) {
                // Default when no tag can be split off: the whole briefDesc becomes the
                // description and formattedTag is left as it was.
                formattedDescn = briefDesc;

                // "#标签#描述" 形式：拆出标签和描述
                if (briefDesc.startsWith("#")) {
                    // Finds the second '#' by searching after the first character and shifting the
                    // index back by one. For "#Hot#Save 30%" the search in "Hot#Save 30%" gives 3,
                    // so i is 4. With no second '#', indexOf gives -1, i becomes 0 and the split
                    // below is skipped.
                    int i = briefDesc.substring(1).indexOf("#") + 1;
                    if (i > 0) {
                        // The tag is everything before the second '#' with '#' stripped: "#Hot"
                        // becomes "Hot". For "##x", i is 1 and the tag comes out as an empty
                        // string.
                        formattedTag = briefDesc.substring(0, i).replace("#", "");
                        // Skips the closing '#' itself: for "#Hot#Save 30%" this is substring(5),
                        // which gives "Save 30%".
                        formattedDescn = briefDesc.substring(i + 1);
                    }
                }
            }
            // Returns the same instance so that a call can be chained straight after parsing.
            return this;
        }

        @Override
        public String toString() {
            // Prints only the fields that VipProduct inherits from PayApi.Product (id, name, hebi,
            // descn, link), not the VIP-specific fields declared above.
            return "Product { id:" + id + ", name:" + name + ", hebi:" + hebi + ", descn:" + descn +", link:" + link + " }";
        }
    }

    /**
     * 获取购买会员卡类型
     * @param cookies
     * @param shelfType
     * @param listener
     */
    public static void getVipProducts(Map<String, String> cookies, int shelfType, VipApiListener<GetVipProductsResult> listener) {
        // The same task shape is repeated by every fetch method below: a cancel check, the request
        // and parse in the background, a second cancel check, then a single listener callback.
        AsyncTask<Void, Void, ApiResponse<GetVipProductsResult>> get;
        get = new AsyncTask<Void, Void, ApiResponse<GetVipProductsResult>>() {

            @Override
            protected ApiResponse<GetVipProductsResult> doInBackground(Void... params) {
                // Returning null here skips the network call entirely. onPostExecute then sees the
                // listener as cancelled as well, so no callback fires at all.
                if(null != listener && listener.isCanceled()) {
                    return null;
                }

                try {
                    // 解析返回数据
                    Type t = new TypeToken<ApiResponse<GetVipProductsResult>>() {
                    }.getType();
                    String url = "/vip/getVipProps-%d.html";
                    // shelfType fills the %d slot, so a value of 3 gives
                    // "/vip/getVipProps-3.html".
                    url = String.format(url, shelfType);
                    // A GET with no query parameters. The caller's cookies are sent with the
                    // request, and the TypeToken tells the parser the full generic response type.
                    return HttpEngine.getInstance().getJson(url, null, t, cookies);
                } catch (Exception e) {
                    // Any network or parse failure is swallowed here and turned into a null
                    // result. The listener then receives onError with code 0 and the generic error
                    // text.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<GetVipProductsResult> result) {
                if(null != listener && listener.isCanceled()) {
                    return;
                }

                // Only code 200 counts as success; any other server code is passed to onError
                // unchanged, together with the server's own message.
                if (null == result || result.getCode() != 200) {
                    if (null != listener)
                        listener.onError(null == result ? 0 : result.getCode(), null == result ? "出现错误！" : result.getMsg(), cookies);

                } else if (null != listener) {
                    // The cookies map is echoed back as the vararg, so a listener shared between
                    // several requests can tell which session the answer belongs to.
                    listener.onSuccess(result.getResult(), cookies);
                }
            }
        };

        get.executeOnExecutor(executor);
    }

    /**
     * 购买会员的结果类
     */
    public static class GetVipProductsResult implements VipApiResult {
        /**
         * Filled by Gson from the response's result object. Each entry goes through
         * VipProduct.format separately, so tags are split only when a caller asks for it.
         */
        public List<VipProduct> apiVipPropsInfoList;
    }

	/**
	 * 系统内套餐
	 */
	public static class PackageInfo{
		public String packName;
		public String packUserId;
		public List<Medal> medals;
		public List<ApiVipCardListItem> tickets;
	}

	/**
	 * 获取套餐列表结果类
	 */
	public static class GetPackageListResult implements VipApiResult {
		public List<PackageInfo> items;
	}

	/**
	 * 获取套餐列表
	 * @param cookies
	 * @param listener
	 */
	public static void getPackageList(Map<String, String> cookies, VipApiListener<GetPackageListResult> listener) {
		AsyncTask<Void, Void, ApiResponse<GetPackageListResult>> get;
		get = new AsyncTask<Void, Void, ApiResponse<GetPackageListResult>>() {

			@Override
			protected ApiResponse<GetPackageListResult> doInBackground(Void... params) {
				if(null != listener && listener.isCanceled()) {
					return null;
				}

				try {
					// 解析返回数据
					Type t = new TypeToken<ApiResponse<GetPackageListResult>>() {
					}.getType();
					// The endpoint takes no per-call parameters, so the path is fixed, including
					// the trailing "--".
					String url = "/pay/pack/packList--.html";
					return HttpEngine.getInstance().getJson(url, null, t, cookies);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(ApiResponse<GetPackageListResult> result) {
				if(null != listener && listener.isCanceled()) {
					return;
				}
				if (null == result || result.getCode() != 200) {
					if (null != listener)
						listener.onError(null == result ? 0 : result.getCode(), null == result ? "出现错误！" : result.getMsg(), cookies);

				} else if (null != listener) {
					listener.onSuccess(result.getResult(), cookies);
				}
			}
		};

		get.executeOnExecutor(executor);
	}

	/**
	 * Has no fields, so nothing from the response body is kept. Callers of markPackagesRead learn
	 * only whether the call succeeded.
	 */
	public static class MarkPackagesResult implements VipApiResult {

	}

	/**
	 * 标注套餐为已读
	 * @param cookies
	 * @param packageIds
	 * @param listener
	 */
	public static void markPackagesRead(Map<String, String> cookies, final List<String> packageIds,
										VipApiListener<MarkPackagesResult> listener) {
		AsyncTask<Void, Void, ApiResponse<MarkPackagesResult>> get;
		get = new AsyncTask<Void, Void, ApiResponse<MarkPackagesResult>>() {

			@Override
			protected ApiResponse<MarkPackagesResult> doInBackground(Void... params) {
				if(null != listener && listener.isCanceled()) {
					return null;
				}

				try {
					Map<String, String> param = new HashMap<String, String>();
					// The ids are joined with a comma after every one: ["a","b"] gives "a,b," and
					// an empty list gives "". A null list throws inside the try and so reaches the
					// listener as onError with code 0.
					StringBuilder ids = new StringBuilder();
					for(String packageId : packageIds)
					{
						ids.append(packageId).append(",");
					}
					param.put("packUserIds", ids.toString());

					// 解析返回数据
					Type t = new TypeToken<ApiResponse<MarkPackagesResult>>() {
					}.getType();
					String url = "/pay/pack/packMarkRead.do";
					// Unlike the other calls, this one sends its ids as POST form parameters
					// instead of encoding them in the path.
					return HttpEngine.getInstance().postJson(url, param, t, cookies);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(ApiResponse<MarkPackagesResult> result) {
				if(null != listener && listener.isCanceled()) {
					return;
				}
				if (null == result || result.getCode() != 200) {
					if (null != listener)
						listener.onError(null == result ? 0 : result.getCode(), null == result ? "出现错误！" : result.getMsg(), cookies);

				} else if (null != listener) {
					listener.onSuccess(result.getResult(), cookies);
				}
			}
		};

		get.executeOnExecutor(executor);
	}

    //====================================[ 高级功能包 ]====================================
    /**
     * 获取高级功能包购买结果类
     */
    public static class GetCardListResult implements VipApiResult, Serializable {
        /**
         * Serializable, as is GetCardDetailsResult, so the whole result can be written out by
         * standard Java serialization, provided ApiVipCardListItem can be serialized too.
         */
        public List<ApiVipCardListItem> items;
    }

    /**
     * 获取高级功能包购买列表
     * @param cookies
     * @param typeId
     * @param subTypeId
     * @param status
     * @param listener
     */
    public static void getCardList(Map<String, String> cookies, int typeId, int subTypeId, int status, VipApiListener<GetCardListResult> listener) {
        AsyncTask<Void, Void, ApiResponse<GetCardListResult>> get;
        get = new AsyncTask<Void, Void, ApiResponse<GetCardListResult>>() {

            @Override
            protected ApiResponse<GetCardListResult> doInBackground(Void... params) {
                if(null != listener && listener.isCanceled()) {
                    return null;
                }

                try {
                    // 解析返回数据
                    Type t = new TypeToken<ApiResponse<GetCardListResult>>() {
                    }.getType();
                    String url = "/pay/ticket/propList-%d-%d-%d--.html";
                    // The three filters fill the path in order: typeId 1, subTypeId 2 and status 0
                    // give "/pay/ticket/propList-1-2-0--.html".
                    url = String.format(url, typeId, subTypeId, status);
                    return HttpEngine.getInstance().getJson(url, null, t, cookies);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<GetCardListResult> result) {
                if(null != listener && listener.isCanceled()) {
                    return;
                }

                if (null == result || result.getCode() != 200) {
                    if (null != listener)
                        listener.onError(null == result ? 0 : result.getCode(), null == result ? "出现错误！" : result.getMsg(), cookies);

                } else if (null != listener) {
                    listener.onSuccess(result.getResult(), cookies);
                }
            }
        };

        get.executeOnExecutor(executor);
    }

    /**
     * 高级功能包明细结果类
     */
    public static class GetCardDetailsResult implements VipApiResult, Serializable {
        public List<ApiVipCardDetailsItem> items;
    }

    /**
     * 获取高级功能包明细列表（每页20条）
     * @param cookies
     * @param typeId
     * @param subTypeId
     * @param ticketTypeId
     * @param status
     * @param pageIndex
     * @param listener
     */
    public static void getCardDetails(Map<String, String> cookies, int typeId, int subTypeId, int ticketTypeId, int status, int pageIndex, VipApiListener<GetCardDetailsResult> listener) {
        AsyncTask<Void, Void, ApiResponse<GetCardDetailsResult>> get;
        get = new AsyncTask<Void, Void, ApiResponse<GetCardDetailsResult>>() {

            @Override
            protected ApiResponse<GetCardDetailsResult> doInBackground(Void... params) {
                if(null != listener && listener.isCanceled()) {
                    return null;
                }

                try {
                    // 解析返回数据
                    Type t = new TypeToken<ApiResponse<GetCardDetailsResult>>() {
                    }.getType();
                    // The page size is fixed at 20 in the last path segment. Only pageIndex
                    // selects the page; nothing here changes how many rows come back.
                    String url = "/pay/ticket/propDetail-%d-%d-%d-%d-%d-20.html";
                    // For example, typeId 1, subTypeId 2, ticketTypeId 5, status 0 and pageIndex 3
                    // give "/pay/ticket/propDetail-1-2-5-0-3-20.html".
                    url = String.format(url, typeId, subTypeId, ticketTypeId, status, pageIndex);
                    return HttpEngine.getInstance().getJson(url, null, t, cookies);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<GetCardDetailsResult> result) {
                if(null != listener && listener.isCanceled()) {
                    return;
                }

                if (null == result || result.getCode() != 200) {
                    if (null != listener)
                        listener.onError(null == result ? 0 : result.getCode(), null == result ? "出现错误！" : result.getMsg(), cookies);

                } else if (null != listener) {
                    listener.onSuccess(result.getResult(), cookies);
                }
            }
        };

        get.executeOnExecutor(executor);
    }

    //====================================[ 会员特权信息 ]====================================
    /**
     * 会员特权信息结果类
     */
    public static class GetVipPrivilegeListSituationOneResult implements VipApiResult {
        /**
         * Both lists come from the single "/vip/getVipInfo" response, so callers get the catalogue
         * and the user's own privileges in one round trip.
         */
        public List<ApiVipInfo> apiVipInfoList;//高级权限包列表
        public List<ApiUserVipInfo> apiUserVipInfoList;
    }

    /**
     * 获取会员特权信息
     * @param cookies
     * @param listener
     */
    public static void getVipPrivilegeListSituationOne(Map<String, String> cookies, VipApiListener<GetVipPrivilegeListSituationOneResult> listener) {
        AsyncTask<Void, Void, ApiResponse<GetVipPrivilegeListSituationOneResult>> get;
        get = new AsyncTask<Void, Void, ApiResponse<GetVipPrivilegeListSituationOneResult>>() {

            @Override
            protected ApiResponse<GetVipPrivilegeListSituationOneResult> doInBackground(Void... params) {
                if(null != listener && listener.isCanceled()) {
                    return null;
                }

                try {
                    // 解析返回数据
                    Type t = new TypeToken<ApiResponse<GetVipPrivilegeListSituationOneResult>>() {
                    }.getType();
                    // This path and the other "/vip/get…" paths below have no ".html" suffix and
                    // no encoded parameters.
                    String url = "/vip/getVipInfo";
                    return HttpEngine.getInstance().getJson(url, null, t, cookies);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<GetVipPrivilegeListSituationOneResult> result) {
                if(null != listener && listener.isCanceled()) {
                    return;
                }

                if (null == result || result.getCode() != 200) {
                    if (null != listener)
                        listener.onError(null == result ? 0 : result.getCode(), null == result ? "出现错误！" : result.getMsg(), cookies);

                } else if (null != listener) {
                    listener.onSuccess(result.getResult(), cookies);
                }
            }
        };

        get.executeOnExecutor(executor);
    }

    /**
     * 会员特权简要信息结果类
     */
    public static class GetVipPrivilegeListSituationTwoResult implements VipApiResult {
        public List<ApiVipInfo> apiVipInfoList;//高级权限包列表
        /**
         * This lighter variant returns a short title in place of the user's own privilege list.
         */
        public String vipSimpleTitle;//特权卡简易介绍
    }

    /**
     * 获取会员特权简要信息
     * @param cookies
     * @param listener
     */
    public static void getVipPrivilegeListSituationTwo(Map<String, String> cookies, VipApiListener<GetVipPrivilegeListSituationTwoResult> listener) {
        AsyncTask<Void, Void, ApiResponse<GetVipPrivilegeListSituationTwoResult>> get;
        get = new AsyncTask<Void, Void, ApiResponse<GetVipPrivilegeListSituationTwoResult>>() {

            @Override
            protected ApiResponse<GetVipPrivilegeListSituationTwoResult> doInBackground(Void... params) {
                if(null != listener && listener.isCanceled()) {
                    return null;
                }

                try {
                    // 解析返回数据
                    Type t = new TypeToken<ApiResponse<GetVipPrivilegeListSituationTwoResult>>() {
                    }.getType();
                    String url = "/vip/getVipInfo4Sample";
                    return HttpEngine.getInstance().getJson(url, null, t, cookies);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<GetVipPrivilegeListSituationTwoResult> result) {
                if(null != listener && listener.isCanceled()) {
                    return;
                }

                if (null == result || result.getCode() != 200) {
                    if (null != listener)
                        listener.onError(null == result ? 0 : result.getCode(), null == result ? "出现错误！" : result.getMsg(), cookies);

                } else if (null != listener) {
                    listener.onSuccess(result.getResult(), cookies);
                }
            }
        };

        get.executeOnExecutor(executor);
    }

    /**
     * 获取用户高级权限列表
     */
    public static class GetVipUserPrivilegeInfoResult implements VipApiResult {
        public List<ApiUserVipInfo> apiUserVipInfoList;//高级权限列表
    }

    /**
     * 获取用户高级权限列表
     * @param listener
     */
    public static void getVipUserPrivilegeInfo(Map<String, String> cookies, VipApiListener<GetVipUserPrivilegeInfoResult> listener) {
        AsyncTask<Void, Void, ApiResponse<GetVipUserPrivilegeInfoResult>> get;
        get = new AsyncTask<Void, Void, ApiResponse<GetVipUserPrivilegeInfoResult>>() {

            @Override
            protected ApiResponse<GetVipUserPrivilegeInfoResult> doInBackground(Void... params) {
                if(null != listener && listener.isCanceled()) {
                    return null;
                }

                try {
                    // 解析返回数据
                    Type t = new TypeToken<ApiResponse<GetVipUserPrivilegeInfoResult>>() {
                    }.getType();
                    String url = "/vip/getUserVipInfo";
                    // The string contains no format specifiers, so String.format returns it
                    // unchanged.
                    url = String.format(url);
                    return HttpEngine.getInstance().getJson(url, null, t, cookies);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<GetVipUserPrivilegeInfoResult> result) {
                if(null != listener && listener.isCanceled()) {
                    return;
                }

                if (null == result || result.getCode() != 200) {
                    if (null != listener)
                        listener.onError(null == result ? 0 : result.getCode(), null == result ? "出现错误！" : result.getMsg(), cookies);

                } else if (null != listener) {
                    listener.onSuccess(result.getResult(), cookies);
                }
            }
        };

        get.executeOnExecutor(executor);
    }

    public static class GetVipExpiredRemindMsgResult implements VipApiResult {
        /**
         * Carries only the reminder text; no expiry date is parsed on the client side.
         */
        public String permRemainDateMsg;
    }

    /**
     * 获取VIP到期提醒提示
     * @param listener
     */
    public static void getVipExpiredRemindMsg(Map<String, String> cookies, VipApiListener<GetVipExpiredRemindMsgResult> listener) {
        AsyncTask<Void, Void, ApiResponse<GetVipExpiredRemindMsgResult>> get;
        get = new AsyncTask<Void, Void, ApiResponse<GetVipExpiredRemindMsgResult>>() {

            @Override
            protected ApiResponse<GetVipExpiredRemindMsgResult> doInBackground(Void... params) {
                if(null != listener && listener.isCanceled()) {
                    return null;
                }

                try {
                    // 解析返回数据
                    Type t = new TypeToken<ApiResponse<GetVipExpiredRemindMsgResult>>() {
                    }.getType();
                    String url = "/vip/getRemainDate";
                    url = String.format(url);
                    return HttpEngine.getInstance().getJson(url, null, t, cookies);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<GetVipExpiredRemindMsgResult> result) {
                if(null != listener && listener.isCanceled()) {
                    return;
                }

                if (null == result || result.getCode() != 200) {
                    if (null != listener)
                        listener.onError(null == result ? 0 : result.getCode(), null == result ? "出现错误！" : result.getMsg(), cookies);

                } else if (null != listener) {
                    listener.onSuccess(result.getResult(), cookies);
                }
            }
        };

        get.executeOnExecutor(executor);
    }

    //====================================[ classes ]====================================

    // call |VipApi.addObserver| to listen...
    public static interface VipApiObserver {
        /**
         * Only this method is called by dispatchToObservers, for both event kinds. Nothing shown
         * here calls onVipApiError.
         */
        public void onVipApiSuccess(VipApiWhich which, VipApiResult result);
        public void onVipApiError(VipApiWhich which, int errCode, String errDescn);
    }

    public static enum VipApiWhich {
        /**
         * Sent by notifyVipPaid with a VipPaidResult that carries the paid object's id and type.
         */
        eVipApiVipPaid,
        /**
         * Sent by notifyVipStateChanged with a null result, so observers must check which before
         * they read result.
         */
        eVipApiVipStateChanged
    }

    /**
     * A marker type with no methods. It exists so that VipApiListener and VipApiObserver can
     * accept any of the result classes above.
     */
    public static interface VipApiResult {
    }

    public static class VipPaidResult implements VipApiResult {
        public long objectId;
        public int objectType;
    }

    /**
     * Every fetch method in this class passes the cookies map as the single vararg. isCanceled is
     * checked twice per request, before the background work starts and again before a callback
     * would be delivered.
     */
    public static interface VipApiListener<T extends VipApiResult> {
        void onSuccess(T response, Object... args);
        void onError(int errCode, String errDescn, Object... args);
        boolean isCanceled();
    }

    //====================================[ public ]====================================

    public static void notifyVipStateChanged() {
        // Carries no payload, so observers have to fetch fresh state themselves, for example
        // through getVipUserPrivilegeInfo.
        dispatchToObservers(VipApiWhich.eVipApiVipStateChanged, null);
    }
    public static void notifyVipPaid(long objectId, int objectType) {
        // Packs the id and type into a result object so that observers receive them through the
        // same callback signature as any other event.
        VipPaidResult result = new VipPaidResult();
        result.objectId = objectId;
        result.objectType = objectType;
        dispatchToObservers(VipApiWhich.eVipApiVipPaid, result);
    }

    public static void addObserver(VipApiObserver observer) {
        // Holds the same lock as dispatchToObservers, so a registration from another thread waits
        // until any dispatch in progress has finished.
        synchronized (VipApi.class) {
            // Null observers and observers already in the list are ignored, so a second call with
            // the same observer has no effect.
            if (null != observer && !observers.contains(observer))
                observers.add(observer);
        }
    }

    public static void removeObserver(VipApiObserver observer) {
        synchronized (VipApi.class) {
            // Removing an observer that was never added simply leaves the list unchanged.
            if (null != observer)
                observers.remove(observer);
        }
    }

    /**
     * Delivers events synchronously on the calling thread while holding the class lock. A slow
     * observer therefore delays the notifier and blocks add and remove calls from other threads
     * until dispatch returns.
     */
    private static void dispatchToObservers(VipApiWhich which, VipApiResult result) {
        synchronized (VipApi.class) {
            for (VipApiObserver obs : observers)
                obs.onVipApiSuccess(which, result);
        }
    }

}
