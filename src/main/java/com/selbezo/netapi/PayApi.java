/*
 * Client for the payment web endpoints. Each request method runs its HTTP call in a background
 * AsyncTask, parses the JSON into an ApiResponse that wraps one of the nested result classes, and
 * reports to a PayApiListener from onPostExecute, usually echoing its own arguments as trailing
 * params. Order and purchase calls first fetch a token with genToken, then send the real request
 * with that token added to a copy of the cookies. A static per-user cache in orderIdLists tracks
 * which object ids are pending, being checked, paid or unpaid. enqueuePendingCheck fills it
 * through debounced checkPaid batches, and successful purchases mark ids paid locally. Some
 * results are also broadcast to every registered PayApiObserver under the class lock.
 */
package com.selbezo.netapi;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.selbezo.base.Engine;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.XorCipher;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * 支付相关网络访问接口
 *
 */
public class PayApi {

    /**
     * Id of the user whose cache is held in orderIdLists. Only enqueuePendingCheck changes it, and
     * it clears the whole cache when the user switches. updatePaidState ignores any other user,
     * and each PendingRunnable compares its captured copy against this value.
     */
    private static long currentUserId;

    /**
     * Package entry parsed from the product-list reply. The raw descn field may carry a leading
     * "#tag#" prefix, which format() splits off into the two formatted fields.
     */
    public static class Product {

        public int id;
        public String name;
        public int hebi;
        public String descn;
        public String link;

        /**
         * Derived fields filled only by format(); they stay null until it runs.
         */
        public String formattedDescn;
        public String formattedTag;

        /**
         * Splits a description of the form "#tag#text" into formattedTag and formattedDescn.
         * Without that prefix, the whole descn becomes formattedDescn and formattedTag stays null.
         */
        public Product format() {

            // Runs at most once, because after a first call formattedDescn is non-null and later
            // calls return at once. A null descn leaves both formatted fields null.
            if (descn != null && null == formattedDescn) {

                formattedDescn = descn;
                if (descn.startsWith("#")) {

                    // The second '#' is searched after the first character and then shifted back
                    // by one, so i is its index in descn. With no second '#', indexOf gives -1, i
                    // becomes 0 and the split is skipped. Example: "#hot#Big map" gives i = 4.
                    int i = 1 + descn.substring(1).indexOf("#");
                    if (i > 0) {

                        // For "#hot#Big map", the substring "#hot" loses its '#' and the tag
                        // becomes "hot". For "##x", i is 1, so the tag is empty and the
                        // description is "x".
                        formattedTag = descn.substring(0, i).replace("#", "");
                        // The text after the closing '#' becomes the description; for the example
                        // above that is "Big map".
                        formattedDescn = descn.substring(i + 1);
                    }
                }
            }

            // Returns this so the call can be chained right after parsing.
            return this;
        }

        @Override
        public String toString() {

            // Leaves out the formatted fields, so log output shows only the parsed values.
            return "Product { id:" + id + ", name:" + name + ", hebi:" + hebi
                    + ", descn:" + descn + ", link:" + link + " }";
        }
    }

    /**
     * Reply of getProductList; Gson leaves items null when the reply has no such field.
     */
    public static class GetProductListResult implements PayApiResult {

        public List<Product> items;
    }

    /**
     * Tip order description read by requestDonateOrderId, which sends payMoney, entranceType,
     * entranceId, userId and labels. The name is kept on the object but is not sent.
     */
    public static class DonateProduct extends Product {

        /**
         * Amount in yuan as a double; requestDonateOrderId sends it as a rounded whole count of
         * hundredths.
         */
        public double payMoney;
        public int entranceType;
        public long entranceId;
        public long userId;
        /**
         * Joined by requestDonateOrderId into a comma-terminated tagIds value. A null or empty
         * list sends no tagIds at all.
         */
        public List<String> labels;

        /**
         * Leaves every field at its default so callers can fill fields one by one.
         */
        public DonateProduct() {

        }

        /**
         * @param name
         * @param payMoney 支付金额，单位：元
         * @param entranceType
         * @param entranceId
         * @param userId
         */
        public DonateProduct(String name, double payMoney, int entranceType, long entranceId, long userId) {

            this.name = name;
            this.payMoney = payMoney;
            this.entranceType = entranceType;
            this.entranceId = entranceId;
            this.userId = userId;
        }
    }

    public static class GetGlobalConfigResult implements PayApiResult {

        public String payActivityText;
    }

    /**
     * Reply that carries the order id generated by requestOrderId or requestDonateOrderId.
     * checkOrderResult posts its orderId argument under the same businessOrderId name.
     */
    public static class GetOrderIdResult implements PayApiResult {

        public String businessOrderId;
    }

    /**
     * Shared row shape for the charge and consume history pages. The two subclasses add nothing;
     * they exist so each list parses into its own element type.
     */
    public static class Record {

        public int businessId;
        public String businessOrderId;
        public double amount;
        public String uid;
        public long orderTime;
        public int currency;
        public int status;
        public String statusDesc;
        public String mark;
        public String productName;
        public int channelId;
        public String channelName;
    }

    public static class ConsumeRecord extends Record {

    }

    public static class ChargeRecord extends Record {

    }

    /**
     * One page of getConsumeHistory. queryType and pageIndex are not taken from the JSON;
     * doInBackground sets them from the request after parsing, so a listener can tell which
     * request a page answers.
     */
    public static class GetConsumeHistoryResult implements PayApiResult {

        public int queryType;
        public int pageIndex;

        public Items items;

        /**
         * Treats a page with fewer than 20 rows as the last one, matching the page size of 20
         * placed in the request URL. Example: 7 rows returns true; exactly 20 rows returns false,
         * so one more page is fetched even if it turns out empty. A null items or list returns
         * false.
         */
        public boolean noMoreData() {

            return null != items && null != items.list && items.list.size() < 20;
        }

        /**
         * Wrapper the rows arrive in. total is the count reported by the server, which toString
         * shows next to the size of this page.
         */
        public static class Items {

            public int total;
            public List<ConsumeRecord> list;
        }

        @Override
        public String toString() {

            return "GetConsumeHistoryResult { queryType:" + queryType
                    + ", pageIndex:" + pageIndex
                    + ", items total:" + (null == items ? 0 : items.total)
                    + ", items list size:" + (null == items || null == items.list ? 0 : items.list.size())
                    + " }";
        }
    }

    /**
     * Same paging shape as GetConsumeHistoryResult but with ChargeRecord rows;
     * GetPendingOrdersResult reuses it whole.
     */
    public static class GetChargeHistoryResult implements PayApiResult {

        public int queryType;
        public int pageIndex;

        public Items items;

        /**
         * Same cut-off rule: fewer than 20 rows on this page ends paging, and a null items or list
         * returns false.
         */
        public boolean noMoreData() {

            return null != items && null != items.list && items.list.size() < 20;
        }

        public static class Items {

            public int total;
            public List<ChargeRecord> list;
        }

        @Override
        public String toString() {

            return "GetChargeHistoryResult { queryType:" + queryType
                    + ", pageIndex:" + pageIndex
                    + ", items total:" + (null == items ? 0 : items.total)
                    + ", items list size:" + (null == items || null == items.list ? 0 : items.list.size())
                    + " }";
        }
    }

    /**
     * Reply of the VIP purchase. Extending CheckOrderResult gives it the same item field and the
     * isDone and isPaid checks.
     */
    public static class BuyVipResult extends CheckOrderResult {


    }

    /**
     * Reply of the resource purchase. requestBuyResource updates the local paid cache itself, so
     * listeners only need the order id.
     */
    public static class BuyResourceResult implements PayApiResult {

        public String businessOrderId;
    }

    public static class GetBalanceResult implements PayApiResult {
        
        public int balance;
    }

    /**
     * Filled in by notifyChargeAndPay and broadcast under ePayApiChargeAndPay.
     */
    public static class ChargeAndPayResult implements PayApiResult {

        public String orderId;
        public long objectId;
        public int objectType;
        public int buyHash;
    }

    /**
     * Reply of checkOrderResult and base of BuyVipResult. A single item describes the order, and
     * its status code drives isDone and isPaid.
     */
    public static class CheckOrderResult implements PayApiResult {

        public static class Item {

            public String businessOrderId;
            public int status;
            public String descn;
            public String duration;
            public String channelName;
            public long expire;
            public int objectType;
            public long objectId;
            public long chDealTime;
            public int currency;
        }

        public Item item;

        /**
         * True only for an item whose status is exactly 100; a null item gives false.
         * checkOrderResult uses this to decide whether to mark the bought object as paid.
         */
        public boolean isDone() {

            return null != item && item.status == 100;
        }

        /**
         * Separate from isDone: true for status 2 or 4, false for 100 and for a null item. A
         * caller that wants either state must check both methods.
         */
        public boolean isPaid() {
            
            return null != item && (item.status == 2 || item.status == 4);
        }
        
        @Override
        public String toString() {

            return "CheckOrderResult { descn:" + (null == item ? null : item.descn)
                    + ", orderId:" + (null == item ? null : item.businessOrderId)
                    + ", status:" + (null == item ? null : item.status)
                    + ", duration:" + (null == item ? null : item.duration)
                    + ", expire:" + (null == item ? null : item.expire)
                    + " }";
        }
    }

    /**
     * Reply of checkPaid. ids is parsed from the server as the subset reported paid. checked and
     * objectType are set from the request afterwards, so checked refers to the very list the
     * caller passed in.
     */
    public static class CheckPaidResult implements PayApiResult {

        public List<Long> checked;
        public List<Long> ids;

        public int objectType;

        @Override
        public String toString() {

            return "CheckPaidResult"
                    + " { checked size:" + (null == checked ? 0 : checked.size())
                    + ", paid size:" + (null == ids ? 0 : ids.size())
                    + ", objectType:" + objectType
                    + " }";
        }
    }

    /**
     * Only its token field is read, by the order and purchase flows that place it into a cookie
     * copy.
     */
    public static class GenTokenResult implements PayApiResult {

        public String selbezoToken;
        
        @Override
        public String toString() {
            
            return "GenTokenResult { selbezoToken:" + selbezoToken + " }";
        }
    }

    /**
     * Broadcast under ePayApiCardUsed by notifyCardUsed; it carries only the ticket entity id.
     */
    public static class CardUsedResult implements PayApiResult {

        public long ticketEntityId;
    }

    /**
     * Broadcast under ePayApiResourcePaid by notifyResourcePaid once a resource purchase is
     * confirmed.
     */
    public static class ResourcePaidResult implements PayApiResult {

        public long ticketEntityId;
        public long objectId;
        public int objectType;
    }

    /**
     * Broadcast under ePayApiCardSent by notifyCardSent after givePropToUser succeeds.
     */
    public static class CardSentResult implements PayApiResult {

        public long ticketEntityId;
    }

    /**
     * One row of the resource history: the purchase record together with the resource it bought.
     */
    public static class PaidResource {

        /**
         * 玩家付费道具信息
         *
         */
        public static class PayProp {

            public int id;
            public long createTime;
            public int isDelete;
            public int userId;
            public int status;
            public String descn;
            public int objectType;
            public long objectId;
            public int subObjectType;
        }

        /**
         * 资源实体信息
         *
         */
        public static class PaidObject extends ResourceDetailEntity {

        }

        public PayProp payProp;
        public PaidObject paidObject;

        @Override
        public String toString() {

            // Tolerates missing parts: a null part prints as 0 or as an empty description instead
            // of throwing.
            return "PaidResource { payProp id:" + (null == payProp ? 0 : payProp.id)
                    + ", payProp status:" + (null == payProp ? 0 : payProp.status)
                    + ", paidObject id:" + (null == paidObject ? 0 : paidObject.getId())
                    + ", paidObject desc:" + (null == paidObject ? "" : paidObject.getBriefDesc())
                    + " }";
        }
    }

    /**
     * One page of getResourceHistory. Unlike the other history pages, items is the list itself
     * with no wrapper. baseTypeId and pageIndex are set from the request after parsing.
     */
    public static class GetResourceHistoryResult implements PayApiResult {

        public int pageIndex;
        public int baseTypeId;

        public List<PaidResource> items;

        public boolean noMoreData() {

            // Fewer than 20 entries marks the last page, as with the 20 placed in the request URL;
            // a null list gives false.
            return null != items && items.size() < 20;
        }

        @Override
        public String toString() {

            return "GetResourceHistoryResult { item size:" + (null == items ? 0 : items.size())
                    + ", pageIndex:" + pageIndex
                    + ", baseTypeId:" + baseTypeId
                    + " }";
        }
    }

    /**
     * Pending orders share the charge-history paging shape; only the endpoint used by
     * getPendingOrders differs.
     */
    public static class GetPendingOrdersResult extends GetChargeHistoryResult {
    }

    /**
     * Marker type that bounds PayApiListener and is carried by PayApiObserver callbacks; it
     * declares no methods.
     */
    public static interface PayApiResult {

    }

    /**
     * Tag telling observers which event a callback is for. Only balanceListener, checkPaidListener
     * and the notify methods send these; plain request calls report to their own listener only.
     */
    public static enum PayApiWhich {

        ePayApiGetBalance,
        ePayApiChargeAndPay,
        ePayApiCheckPaid,
        ePayApiResourcePaid,
        ePayApiCardUsed,
        ePayApiCardSent,

    }

    /**
     * Global subscriber registered with addObserver. Both callbacks run on whichever thread calls
     * the notify method, while the PayApi class lock is held.
     */
    public static interface PayApiObserver {

        /**
         * code is 0 when no reply was parsed; otherwise it is the code from the reply.
         */
        public void onPayApiError(PayApiWhich which, int code, String msg);

        public void onPayApiSuccess(PayApiWhich which, PayApiResult result);
    }

    /**
     * 支付相关网络访问接口结果异步接口
     *
     */
    public static interface PayApiListener<T extends PayApiResult> {
        
        /**
         * Asked before the background request and again before delivery. Returning true drops the
         * call silently, so neither onSuccess nor onError runs.
         */
        boolean isCanceled();
        /**
         * params echo the request's own arguments in a fixed order per method, and
         * checkPaidListener reads them by index. Some paths pass none.
         */
        void onError(int code, String msg, final Object... params);

        /**
         * result can be null: givePropToUser and consumeProp pass null here.
         */
        void onSuccess(T result, final Object... params);
    }

    /**
     * Shared pool for the AsyncTasks on API level 11 and above, taken from the Engine singleton
     * when this class initialises.
     */
    private static ExecutorService executor = Engine.getInstance().getExecutor();
    /**
     * Guarded by the PayApi class lock in addObserver, removeObserver and both notify methods.
     */
    private static List<PayApiObserver> observers = new ArrayList<PayApiObserver>();

    /**
     * Listener used by getBalanceWithDefaultListener. It forwards each balance result or error to
     * all observers as ePayApiGetBalance and never cancels.
     */
    private static final PayApiListener<GetBalanceResult> balanceListener =
            new PayApiListener<PayApi.GetBalanceResult>() {

        @Override
        public void onSuccess(GetBalanceResult result, Object... params) {

            notifyObserversSuccess(PayApiWhich.ePayApiGetBalance, result);
        }
        
        @Override
        public void onError(int code, String msg, Object... params) {

            notifyObserversError(PayApiWhich.ePayApiGetBalance, code, msg);
        }

        @Override
        public boolean isCanceled() {

            return false;
        }
    };
    
    /**
     * Applies a finished checkPaid batch to the per-type lists in orderIdLists, then broadcasts it
     * as ePayApiCheckPaid. It relies on the params order built by checkPaid: index 1 is the list
     * of ids sent and index 2 is the object type.
     */
    private static final PayApiListener<CheckPaidResult> checkPaidListener = 
            new PayApiListener<PayApi.CheckPaidResult>() {

        @Override
        public void onSuccess(CheckPaidResult result, Object... params) {
            
            @SuppressWarnings("unchecked")
            List<Long> idsChecked = (List<Long>) params[1];
            Integer objectType = (Integer) params[2];
            
            // These lookups return null before enqueuePendingCheck has created the lists for this
            // type, or after a user switch has cleared them. In that case only the broadcast below
            // happens.
            List<Long> checking = orderIdLists.get(String.format("%d-checking", objectType));
            List<Long> paid = orderIdLists.get(String.format("%d-paid", objectType));
            List<Long> unpaid = orderIdLists.get(String.format("%d-unpaid", objectType));            
            if (null != paid && null != checking && null != unpaid) {
                
                // Every id in the batch leaves checking, whether or not the server listed it.
                checking.removeAll(idsChecked);
                if (null != result) {
                    
                    // All checked ids go to unpaid first, then those the server returned move to
                    // paid. Example: checked [5, 7, 9] with ids [7] leaves 5 and 9 in unpaid and
                    // adds 7 to paid. removeAll drops every copy, so repeated entries in unpaid
                    // are cleared too.
                    unpaid.addAll(result.checked);
                    if (null != result.ids) {
                        
                        paid.addAll(result.ids);
                        unpaid.removeAll(result.ids);
                    }
                }
            }
            
            // Observers hear about the batch even when the cache lists were missing.
            notifyObserversSuccess(PayApiWhich.ePayApiCheckPaid, result);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onError(int code, String msg, Object... params) {

            List<Long> idsChecked = (List<Long>) params[1];
            Integer objectType = (Integer) params[2];
            
            // A failed batch moves from checking back to pending, so the next flush of this type
            // sends it again.
            List<Long> pending = orderIdLists.get(String.format("%d-pending", objectType));
            List<Long> checking = orderIdLists.get(String.format("%d-checking", objectType));
            if (null != checking) {
                
                checking.removeAll(idsChecked);
                pending.addAll(idsChecked);
            }
            
            notifyObserversError(PayApiWhich.ePayApiCheckPaid, code, msg);
        }

        @Override
        public boolean isCanceled() {

            return false;
        }
    };
    
    /**
     * Null and observers already present are ignored, so adding the same observer twice still
     * yields one callback per event.
     */
    public static void addObserver(PayApiObserver o) {

        synchronized (PayApi.class) {

            if (o != null && !observers.contains(o)) {

                observers.add(o);
            }
        }
    }

    /**
     * Removing an observer that was never added leaves the list unchanged.
     */
    public static void removeObserver(PayApiObserver o) {

        synchronized (PayApi.class) {

            if (o != null) {

                observers.remove(o);
            }
        }
    }

    /**
     * Turns an integer count of hundredths into a yuan price string with no more decimals than
     * needed. Examples: 500 gives "5元", 150 gives "1.5元" and 123 gives "1.23元".
     */
    public static String formatPrice(int hebi) {

        // Whole amounts use integer division and %d, so no decimal point appears.
        if (0 == hebi % 100) {
            
            return String.format("%d元", hebi / 100);
        }
        // A trailing zero in the hundredths is dropped by printing one decimal. Java's % keeps the
        // sign, so -150 also takes this branch and gives "-1.5元".
        if (0 == hebi % 10) {
            
            return String.format("%.1f元", hebi / 100.0F);
        }
        
        return String.format("%.2f元", hebi / 100.0F);
    }
    
    /**
     * Calls every observer in registration order on the calling thread while holding the class
     * lock. addObserver and removeObserver on other threads wait until the loop ends.
     */
    private static void notifyObserversSuccess(PayApiWhich which, PayApiResult result) {

        synchronized (PayApi.class) {

            for (PayApiObserver o : observers) {

                o.onPayApiSuccess(which, result);
            }
        }
    }

    /**
     * Same delivery as notifyObserversSuccess, but for errors; only balanceListener and
     * checkPaidListener call it.
     */
    private static void notifyObserversError(PayApiWhich which, int code, String msg) {

        synchronized (PayApi.class) {

            for (PayApiObserver o : observers) {

                o.onPayApiError(which, code, msg);
            }
        }
    }

    /**
     * Per-user cache of object ids keyed by "<objectType>-<state>", for example "100-paid", with
     * four lists per type: pending, checking, paid and unpaid. An id moves from pending to
     * checking when a batch is sent, then to paid or unpaid on success, or back to pending on
     * failure. enqueuePendingCheck creates the four lists together and empties the map on a user
     * change.
     */
    private static final Map<String, List<Long>> orderIdLists = new HashMap<String, List<Long>>();
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that initialises
     * PayApi. The delayed flushes from enqueuePendingCheck run there.
     */
    private static Handler handler = new Handler();
    /**
     * Only the most recently scheduled flush is kept; enqueuePendingCheck removes and replaces it
     * on every call.
     */
    private static Runnable pendingCheckTask;

    /**
     * One flush for a single object type: it drains that type's pending list into a checkPaid
     * request, using the cookies given at creation.
     */
    private static class PendingRunnable implements Runnable {

        Map<String, String> cookies;
        int objectType;
        /**
         * Copied from the static field when the runnable is built, so a later user switch makes
         * this batch count as canceled.
         */
        long userId = currentUserId;
        
        public PendingRunnable(Map<String, String> cookies, int objectType) {
            
            this.cookies = cookies;
            this.objectType = objectType;
        }

        @Override
        public void run() {

            // The keys must follow the "%d-%s" form used by enqueuePendingCheck, for example
            // "100-pending".
            String pendingListKey = String.format("%d-%s", objectType, "pending");
            String checkingListKey = String.format("%d-%s", objectType, "checking");

            List<Long> pending = orderIdLists.get(pendingListKey);
            List<Long> checking = orderIdLists.get(checkingListKey);
            Log.d("MyWallet", "PayApi PendingRunnable run pending size:" + (null == pending ? 0 : pending.size()));
            
            // A missing or empty pending list sends nothing.
            if (null != pending && pending.size() > 0) {

                // The batch is copied before pending is cleared, so the list sent to checkPaid
                // stays separate while pending fills again during the request. The same ids go
                // into checking, so enqueuePendingCheck answers 1 for them until the reply
                // arrives.
                List<Long> orderIdList = new ArrayList<Long>(pending);
                pending.clear();
                checking.addAll(orderIdList);

                // Delegates to the shared checkPaidListener but adds its own isCanceled, so the
                // reply to a stale batch leaves the cache and observers untouched.
                PayApi.checkPaid(cookies, orderIdList, objectType, new PayApiListener<CheckPaidResult>() {

                    @Override
                    public void onSuccess(CheckPaidResult result, Object... params) {

                        // Forwarding params unchanged keeps the id list and type at indexes 1 and
                        // 2, where checkPaidListener reads them.
                        checkPaidListener.onSuccess(result, params);
                    }

                    @Override
                    public void onError(int code, String msg, Object... params) {

                        checkPaidListener.onError(code, msg, params);
                    }

                    @Override
                    public boolean isCanceled() {

                        // A batch sent for an earlier user is not applied to the current cache.
                        return userId != currentUserId;
                    }
                });
            }
        }        
    }

    /**
     * Answers from the cache whether an object is known to be paid and, if its state is unknown,
     * queues it for a batched check. Returns 2 for paid, 3 for unpaid and 1 while a check is in
     * flight. Returns 0 when the id is newly or already in pending; the answer then arrives later
     * as an ePayApiCheckPaid broadcast. Calls for the same type less than 500 ms apart are sent
     * together as one checkPaid batch.
     */
    public static int enqueuePendingCheck(long userId, final Map<String, String> cookies, long objectId, int objectType, boolean immediately) {

        String pendingListKey = String.format("%d-%s", objectType, "pending");
        String checkingListKey = String.format("%d-%s", objectType, "checking");
        String paidListKey = String.format("%d-%s", objectType, "paid");
        String unpaidListKey = String.format("%d-%s", objectType, "unpaid");
        
        // A different user empties the cache for all types before anything is looked up.
        if (currentUserId != userId) {
            
            currentUserId = userId;
            orderIdLists.clear();
        }
        
        // The presence of the paid list stands for all four, because this block creates them
        // together.
        if (null == orderIdLists.get(paidListKey)) {
            
            orderIdLists.put(pendingListKey, new ArrayList<Long>());
            orderIdLists.put(checkingListKey, new ArrayList<Long>());
            orderIdLists.put(paidListKey, new ArrayList<Long>());
            orderIdLists.put(unpaidListKey, new ArrayList<Long>());
        }

        List<Long> pending = orderIdLists.get(pendingListKey);
        List<Long> checking = orderIdLists.get(checkingListKey);
        List<Long> paid = orderIdLists.get(paidListKey);
        List<Long> unpaid = orderIdLists.get(unpaidListKey);
        
        // The lookup order decides which answer wins: an id found in paid reports 2 before unpaid
        // or checking are consulted.
        if (paid.contains(objectId)) {
            
            return 2;
        } else if (unpaid.contains(objectId)) {
            
            return 3;
        } else if (checking.contains(objectId)) {

            return 1;
        } else {
            
            // Prevents a duplicate id within one batch. An id that is already queued still falls
            // through and restarts the timer below.
            if (!pending.contains(objectId)) {
                
                pending.add(objectId);
            }
        }

        // Cancels the scheduled flush, so the 500 ms delay restarts from this call.
        handler.removeCallbacks(pendingCheckTask);
        // Only one task is kept and each task serves a single type, so a scheduled flush for
        // another type runs at once instead of being lost. Example: with ids of type 100 queued, a
        // call for type 1100 sends the type-100 batch immediately.
        if (pendingCheckTask instanceof PendingRunnable && ((PendingRunnable) pendingCheckTask).objectType != objectType) {

            pendingCheckTask.run();
        }
        // The new task takes this call's cookies, so a batch is sent with the cookies of its
        // latest enqueue.
        pendingCheckTask = new PendingRunnable(cookies, objectType);
        // With immediately set, the batch goes out now and pending empties, so the delayed post
        // below is skipped.
        if (immediately) {

            pendingCheckTask.run();            
        }
        
        // Posts only when something is queued. Example: three calls for ids 1, 2 and 3 within 500
        // ms each repost the task, and one request then sends "1,2,3,".
        if (pending.size() > 0) {

            handler.postDelayed(pendingCheckTask, 500);
        }
        
        // 0 means queued or already queued; the paid or unpaid answer comes later through the
        // observers.
        return 0;
    }

    /**
     * Shortcut for updatePaidState with paid set to true. The purchase and order-check flows call
     * it so that enqueuePendingCheck answers 2 without asking the server again.
     */
    public static boolean markPaidLocally(long userId, long objectId, int objectType) {

        return updatePaidState(userId, objectId, objectType, true);
    }

    /**
     * Edits the cache for one id without any request. It returns false and changes nothing when
     * userId is not the cached user or when no lists exist yet for objectType; otherwise it
     * returns true. With paid false the id only leaves unpaid, so a later enqueue queues it again
     * unless it is still in paid.
     */
    public static boolean updatePaidState(long userId, long objectId, int objectType, boolean paid) {

        if (currentUserId != userId) {
            
            return false;
        }
        
        List<Long> paidOrderIds = orderIdLists.get(String.format("%d-paid", objectType));
        List<Long> unpaidOrderIds = orderIdLists.get(String.format("%d-unpaid", objectType));
        if (null != paidOrderIds && null != unpaidOrderIds) {

            if (unpaidOrderIds.contains(objectId)) {
                
                // objectId is boxed to Long, so remove(Object) is chosen and the id is removed by
                // value, not as an index.
                unpaidOrderIds.remove(objectId);
            }
            if (paid && !paidOrderIds.contains(objectId)) {

                paidOrderIds.add(objectId);
            }
            
            return true;
        }
        
        return false;
    }

    /**
     * Broadcasts a charge-and-pay event built from the arguments. It sends no request and leaves
     * the paid cache unchanged.
     */
    public static void notifyChargeAndPay(long userId, String orderId, long objectId, int objectType, int buyHash) {

        ChargeAndPayResult result = new ChargeAndPayResult();
        result.orderId = orderId;
        result.objectId = objectId;
        result.objectType = objectType;
        result.buyHash = buyHash;

        notifyObserversSuccess(PayApiWhich.ePayApiChargeAndPay, result);
    }
    
    /**
     * Broadcasts ePayApiResourcePaid and then, when a card ticket was used (id above 0),
     * ePayApiCardUsed, in that order.
     */
    public static void notifyResourcePaid(long objectId, int objectType, long ticketEntityId) {

        ResourcePaidResult result = new ResourcePaidResult();
        result.objectId = objectId;
        result.objectType = objectType;
        result.ticketEntityId = ticketEntityId;
        
        notifyObserversSuccess(PayApiWhich.ePayApiResourcePaid, result);
        
        if (ticketEntityId > 0) {
            
            notifyCardUsed(ticketEntityId);
        }
    }

    /**
     * Reached after buyVip, consumeProp and, through notifyResourcePaid, after resource purchases
     * and confirmed orders that used a ticket.
     */
    public static void notifyCardUsed(long ticketEntityId) {

        CardUsedResult result = new CardUsedResult();
        result.ticketEntityId = ticketEntityId;
        
        notifyObserversSuccess(PayApiWhich.ePayApiCardUsed, result);
    }

    /**
     * Reached from givePropToUser once the server accepts the gift.
     */
    public static void notifyCardSent(long ticketEntityId) {

        CardSentResult result = new CardSentResult();
        result.ticketEntityId = ticketEntityId;

        notifyObserversSuccess(PayApiWhich.ePayApiCardSent, result);
    }

    /**
     * 获取支付相关全局配置。对应接口 {@code GET /base/global/globalConfigInfo.html}
     *
     * @param listener
     */
    public static void getGlobalConfig(final PayApiListener<GetGlobalConfigResult> listener) {

        // The request flows here share one AsyncTask shape: a cancel check, the call in the
        // background, exceptions logged and turned into a null reply, then delivery in
        // onPostExecute.
        AsyncTask<Void, Void, ApiResponse<GetGlobalConfigResult>> task =
                new AsyncTask<Void, Void, ApiResponse<GetGlobalConfigResult>>() {

            @Override
            protected ApiResponse<GetGlobalConfigResult> doInBackground(Void... params) {

                // Checked before the network call, so a listener that is already canceled costs no
                // request.
                if (null != listener && listener.isCanceled()) {

                    return null;
                }

                try {

                    // The anonymous TypeToken subclass keeps the full generic type, so Gson can
                    // build the nested result class.
                    Type type = new TypeToken<ApiResponse<GetGlobalConfigResult>>() {
                    }.getType();

                    // Uses the three-argument getJson, with no parameter map and no cookie map.
                    return HttpEngine.getInstance().<ApiResponse<GetGlobalConfigResult>>getJson(
                            "/base/global/globalConfigInfo.html",
                            null,
                            type);
                } catch (Exception e) {

                    // Any failure, a parse error included, ends as a null reply and therefore as
                    // onError with code 0 below.
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<GetGlobalConfigResult> resp) {

                // Checked again because the listener can be canceled while the request is running.
                if (null != listener && listener.isCanceled()) {

                    return;
                }

                // Only code 200 counts as success; any other code goes to onError with the message
                // from the reply.
                if (resp != null && resp.getCode() == 200) {

                    if (listener != null) {

                        listener.onSuccess(resp.getResult());
                    }
                } else if (listener != null) {

                    // A null reply reports code 0 with a fixed fallback message. No params are
                    // passed on this path.
                    listener.onError(null == resp ? 0 : resp.getCode(), null == resp ? "出现错误！" : resp.getMsg());
                }
            }
        };

        // From API level 11 the task runs on the shared executor; on older levels it uses
        // AsyncTask's default execute.
        if (Build.VERSION.SDK_INT >= 11) {

            task.executeOnExecutor(executor);
        } else {

            task.execute();
        }
    }

    /**
     * 购买充值点<br>对应接口 {@code POST /pay/order/genOrderId.html}
     *
     * @param cookies
     * @param pkgId 充值点id
     * @param hebi 实际充值值
     * @param payChannel 支付渠道
     * @param objectId 购买的资源id
     * @param objectType 购买的资源类型，100购买资源（map等），1100购买vip
     * @param ticketId 支付红蛋卡id，传值表示使用红蛋卡支付
     * @param listener
     */
    public static void getOrderId(
            final Map<String, String> cookies,
            final int pkgId,
            final int hebi,
            final int payChannel,
            final long objectId,
            final int objectType,
            final long ticketId,
            final PayApiListener<GetOrderIdResult> listener) {

        // Two steps: genToken first, then requestOrderId with the token, and the listener sees
        // only the final outcome. A token failure calls onError with the same params as a request
        // failure, but with the caller's original cookies instead of the token copy.
        genToken(cookies, new PayApiListener<GenTokenResult>() {
            
            @Override
            public void onSuccess(GenTokenResult result, Object... params) {

                // This runs from the token task's onPostExecute, so the order request starts only
                // after the token has arrived.
                requestOrderId(cookies, result.selbezoToken, pkgId, hebi, payChannel, objectId, objectType, ticketId, listener);
            }
            
            @Override
            public void onError(int code, String msg, Object... params) {

                if (null != listener) {
                    
                    listener.onError(code, msg, cookies, pkgId, hebi, payChannel, objectId, objectType, ticketId);
                }
            }

            @Override
            public boolean isCanceled() {

                // The caller's cancel state also stops the token step, so a canceled order request
                // skips both calls.
                return (null != listener && listener.isCanceled());
            }
        });
    }

    private static void requestOrderId(
            final Map<String, String> rawCookies,
            final String token,
            final int pkgId,
            final int hebi,
            final int payChannel,
            final long objectId,
            final int objectType,
            final long ticketId,
            final PayApiListener<GetOrderIdResult> listener) {

        // The token goes into a copy of the cookies, leaving the caller's map unchanged. This copy
        // is what listeners later receive as params[0].
        final Map<String, String> cookies = new HashMap<String, String>(rawCookies);
        cookies.put("selbezoToken", token);
        AsyncTask<Void, Void, ApiResponse<GetOrderIdResult>> task = new AsyncTask<Void, Void, ApiResponse<GetOrderIdResult>>() {

            @Override
            protected ApiResponse<GetOrderIdResult> doInBackground(Void... params) {

                if (null != listener && listener.isCanceled()) {

                    return null;
                }

                try {

                    Type type = new TypeToken<ApiResponse<GetOrderIdResult>>() {
                    }.getType();

                    Map<String, String> postParams = new HashMap<String, String>();
                    // hebi and channelId are always sent; the other fields are optional.
                    postParams.put("hebi", String.valueOf(hebi));
                    postParams.put("channelId", String.valueOf(payChannel));
                    // pkgId is sent only when positive, objectId and objectType when 0 or above,
                    // and ticketEntityId only when positive. Example: objectId -1 and ticketId 0
                    // leave both out, while objectId 0 is sent.
                    if (pkgId > 0) {

                        postParams.put("pkgId", String.valueOf(pkgId));
                    }
                    if (objectId >= 0) {

                        postParams.put("objectId", String.valueOf(objectId));
                    }
                    if (objectType >= 0) {

                        postParams.put("objectType", String.valueOf(objectType));
                    }
                    if (ticketId > 0) {

                        postParams.put("ticketEntityId", String.valueOf(ticketId));
                    }

                    Log.d("MyWallet", "PayApi getOrderId objectId:" + objectId + ", objectType:" + objectType);
                    return HttpEngine.getInstance().<ApiResponse<GetOrderIdResult>>postJson(
                            "/pay/order/genOrderId.html",
                            postParams,
                            type,
                            cookies);
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<GetOrderIdResult> resp) {

                if (null != listener && listener.isCanceled()) {

                    return;
                }

                if (resp != null && resp.getCode() == 200) {

                    if (listener != null) {

                        // params order: cookies, pkgId, hebi, payChannel, objectId, objectType,
                        // ticketId; onError below uses the same order.
                        listener.onSuccess(resp.getResult(), cookies, pkgId, hebi, payChannel, objectId, objectType, ticketId);
                    }
                } else if (listener != null) {

                    listener.onError(
                            null == resp ? 0 : resp.getCode(),
                            null == resp ? "出现错误！" : resp.getMsg(),
                            cookies,
                            pkgId,
                            hebi,
                            payChannel,
                            objectId,
                            objectType,
                            ticketId);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {

            task.executeOnExecutor(executor);
        } else {

            task.execute();
        }
    }

    /**
     * 查询充值记录。对应接口 {@code GET /pay/list/order-%d-%d-%d.html} 
     *
     * @param cookies
     * @param pageIndex
     * @param listener
     */
    public static void getChargeHistory(
            final Map<String, String> cookies,
            final int queryType,
            final int pageIndex,
            final PayApiListener<GetChargeHistoryResult> listener) {

        // Fetches one page of charge rows. The page size is fixed at 20 in the URL, matching the
        // cut-off in noMoreData.
        AsyncTask<Void, Void, ApiResponse<GetChargeHistoryResult>> task =
                new AsyncTask<Void, Void, ApiResponse<GetChargeHistoryResult>>() {

            @Override
            protected ApiResponse<GetChargeHistoryResult> doInBackground(Void... params) {

                if (null != listener && listener.isCanceled()) {

                    return null;
                }

                try {

                    Type type = new TypeToken<ApiResponse<GetChargeHistoryResult>>() {
                    }.getType();

                    // Example: queryType 1 and pageIndex 2 request /pay/list/order-1-2-20.html.
                    ApiResponse<GetChargeHistoryResult> resp = HttpEngine.getInstance().<ApiResponse<GetChargeHistoryResult>>getJson(
                            String.format("/pay/list/order-%d-%d-%d.html", queryType, pageIndex, 20),
                            null,
                            type,
                            cookies);

                    if (null != resp && null != resp.getResult()) {

                        // Setting these on the page lets a listener that handles several pages put
                        // each one in place.
                        resp.getResult().queryType = queryType;
                        resp.getResult().pageIndex = pageIndex;
                    }

                    Log.d("MyWallet", "PayApi getChargeHistory result:" + (null == resp ? null : resp.getResult()));
                    return resp;
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<GetChargeHistoryResult> resp) {

                if (null != listener && listener.isCanceled()) {

                    return;
                }

                if (resp != null && resp.getCode() == 200) {

                    if (listener != null) {

                        // params: cookies, queryType, pageIndex.
                        listener.onSuccess(resp.getResult(), cookies, queryType, pageIndex);
                    }
                } else if (listener != null) {

                    listener.onError(null == resp ? 0 : resp.getCode(), null == resp ? "出现错误！" : resp.getMsg(), cookies, queryType, pageIndex);
                }
            }

        };

        if (Build.VERSION.SDK_INT >= 11) {

            task.executeOnExecutor(executor);
        } else {

            task.execute();
        }
    }

    /**
     * 查询消费记录。对应接口 {@code GET /pay/list/consume-%d-%d-%d.html}
     *
     * @param cookies
     * @param queryType 查询类型
     * @param pageIndex
     * @param listener
     */
    public static void getConsumeHistory(
            final Map<String, String> cookies,
            final int queryType,
            final int pageIndex,
            final PayApiListener<GetConsumeHistoryResult> listener) {

        // Same flow as getChargeHistory against the consume list; queryType 0 with page 3 requests
        // /pay/list/consume-0-3-20.html.
        AsyncTask<Void, Void, ApiResponse<GetConsumeHistoryResult>> task =
                new AsyncTask<Void, Void, ApiResponse<GetConsumeHistoryResult>>() {

            @Override
            protected ApiResponse<GetConsumeHistoryResult> doInBackground(Void... params) {

                if (null != listener && listener.isCanceled()) {

                    return null;
                }

                try {

                    Type type = new TypeToken<ApiResponse<GetConsumeHistoryResult>>() {
                    }.getType();

                    ApiResponse<GetConsumeHistoryResult> resp = HttpEngine.getInstance().<ApiResponse<GetConsumeHistoryResult>>getJson(
                            String.format("/pay/list/consume-%d-%d-%d.html", queryType, pageIndex, 20),
                            null,
                            type,
                            cookies);

                    if (null != resp && null != resp.getResult()) {

                        resp.getResult().queryType = queryType;
                        resp.getResult().pageIndex = pageIndex;
                    }

                    Log.d("MyWallet", "PayApi getConsumeHistory result:" + (null == resp ? null : resp.getResult()));
                    return resp;
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<GetConsumeHistoryResult> resp) {

                if (null != listener && listener.isCanceled()) {

                    return;
                }

                if (resp != null && resp.getCode() == 200) {

                    if (listener != null) {

                        // params: cookies, queryType, pageIndex, as in getChargeHistory.
                        listener.onSuccess(resp.getResult(), cookies, queryType, pageIndex);
                    }
                } else if (listener != null) {

                    listener.onError(null == resp ? 0 : resp.getCode(), null == resp ? "出现错误！" : resp.getMsg(), cookies, queryType, pageIndex);
                }
            }

        };

        if (Build.VERSION.SDK_INT >= 11) {

            task.executeOnExecutor(executor);
        } else {

            task.execute();
        }
    }

    /**
     * 购买vip<br>对应接口 {@code POST /pay/consume/consumeVip.html}
     *
     * @param cookies
     * @param payType
     * @param ticketEntityId
     * @param listener
     */
    public static void buyVip(
            final Map<String, String> cookies,
            final long objectId,
            final int objectType,
            final int payType,
            final long ticketEntityId,
            final PayApi.PayApiListener<BuyVipResult> listener) {

        // genToken first, then requestBuyVip. A token failure calls onError with params cookies,
        // objectId, objectType, payType, ticketEntityId.
        genToken(cookies, new PayApiListener<GenTokenResult>() {
            
            @Override
            public void onSuccess(GenTokenResult result, Object... params) {

                requestBuyVip(cookies, result.selbezoToken, objectId, objectType, payType, ticketEntityId, listener);
            }
            
            @Override
            public void onError(int code, String msg, Object... params) {

                if (null != listener) {
                    
                    listener.onError(code, msg, cookies, objectId, objectType, payType, ticketEntityId);
                }
            }

            @Override
            public boolean isCanceled() {

                return (null != listener && listener.isCanceled());
            }
        });
    }

    private static void requestBuyVip(
            final Map<String, String> rawCookies,
            final String token,
            final long objectId,
            final int objectType,
            final int payType,
            final long ticketEntityId,
            final PayApi.PayApiListener<BuyVipResult> listener) {

        // The token goes into a copy of the cookies, leaving the caller's map as it was.
        final Map<String, String> cookies = new HashMap<String, String>(rawCookies);
        cookies.put("selbezoToken", token);

        AsyncTask<Void, Void, ApiResponse<BuyVipResult>> task = new AsyncTask<Void, Void, ApiResponse<BuyVipResult>>() {

            @Override
            protected ApiResponse<BuyVipResult> doInBackground(Void... params) {

                if (null != listener && listener.isCanceled()) {

                    return null;
                }

                try {
                    
                    Type type = new TypeToken<ApiResponse<BuyVipResult>>() {
                    }.getType();

                    Map<String, String> postParams = new HashMap<String, String>();
                    // objectId and objectType are always posted, even when negative. payType is
                    // posted when 0 or above, and ticketEntityId only when above 0.
                    postParams.put("objectId", String.valueOf(objectId));
                    postParams.put("objectType", String.valueOf(objectType));
                    if (payType >= 0) {

                        postParams.put("payType", String.valueOf(payType));
                    }
                    if (ticketEntityId > 0) {

                        postParams.put("ticketEntityId", String.valueOf(ticketEntityId));
                    }
                    return HttpEngine.getInstance().<ApiResponse<BuyVipResult>>postJson(
                            "/pay/consume/consumeVip.html",
                            postParams, 
                            type,
                            cookies);
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<BuyVipResult> resp) {

                if (null != listener && listener.isCanceled()) {

                    return;
                }

                if (null != resp && resp.getCode() == 200) {
                    
                    if (null != listener) {

                        // The listener hears first; then a used ticket is broadcast and VipApi is
                        // told about the purchase. These broadcasts sit inside the listener check,
                        // so they happen only when a listener was given.
                        listener.onSuccess(resp.getResult(), cookies, objectId, objectType, payType, ticketEntityId);
                        if (ticketEntityId > 0) {
                            
                            notifyCardUsed(ticketEntityId);
                        }

                        VipApi.notifyVipPaid(objectId, objectType);
                    }                    
                } else if (listener != null) {

                    listener.onError(
                            null == resp ? 0 : resp.getCode(),
                            null == resp ? "出现错误！" : resp.getMsg(),
                            cookies,
                            objectId,
                            objectType,
                            payType,
                            ticketEntityId);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {

            task.executeOnExecutor(executor);
        } else {

            task.execute();
        }
    }

    /**
     * 购买资源（地图，模组等）<br>对应接口 {@code POST /pay/consume/consumeRes.html}
     *
     * @param cookies
     * @param payType
     * @param ticketEntityId
     * @param listener
     */
    public static void buyResource(
            final Map<String, String> cookies,
            final long objectId,
            final int objectType,
            final int payType,
            final long ticketEntityId,
            final PayApi.PayApiListener<BuyResourceResult> listener,
            final long currentUserId) {

        // currentUserId here is a parameter that shadows the static field. It is passed on to
        // markPaidLocally, which updates the cache only when it equals the static value.
        genToken(cookies, new PayApiListener<GenTokenResult>() {
            
            @Override
            public void onSuccess(GenTokenResult result, Object... params) {

                requestBuyResource(cookies, result.selbezoToken, objectId, objectType, payType, ticketEntityId, listener, currentUserId);
            }
            
            @Override
            public void onError(int code, String msg, Object... params) {

                if (null != listener) {
                    
                    listener.onError(code, msg, cookies, objectId, objectType, payType, ticketEntityId);
                }
            }

            @Override
            public boolean isCanceled() {

                return (null != listener && listener.isCanceled());
            }
        });
    }

    private static void requestBuyResource(
            final Map<String, String> rawCookies,
            final String token,
            final long objectId,
            final int objectType,
            final int payType,
            final long ticketEntityId,
            final PayApi.PayApiListener<BuyResourceResult> listener,
            final long currentUserId) {

        final Map<String, String> cookies = new HashMap<String, String>(rawCookies);
        cookies.put("selbezoToken", token);

        AsyncTask<Void, Void, ApiResponse<BuyResourceResult>> task = new AsyncTask<Void, Void, ApiResponse<BuyResourceResult>>() {

            @Override
            protected ApiResponse<BuyResourceResult> doInBackground(Void... params) {

                if (null != listener && listener.isCanceled()) {

                    return null;
                }

                try {
                    
                    Type type = new TypeToken<ApiResponse<BuyResourceResult>>() {
                    }.getType();

                    Map<String, String> postParams = new HashMap<String, String>();
                    postParams.put("objectId", String.valueOf(objectId));
                    // Same optional-field rule as requestBuyVip: payType when 0 or above,
                    // ticketEntityId when above 0.
                    postParams.put("objectType", String.valueOf(objectType));
                    if (payType >= 0) {

                        postParams.put("payType", String.valueOf(payType));
                    }
                    if (ticketEntityId > 0) {

                        postParams.put("ticketEntityId", String.valueOf(ticketEntityId));
                    }
                    return HttpEngine.getInstance().<ApiResponse<BuyResourceResult>>postJson(
                            "/pay/consume/consumeRes.html",
                            postParams, 
                            type,
                            cookies);
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<BuyResourceResult> resp) {

                if (null != listener && listener.isCanceled()) {

                    return;
                }

                if (null != resp && resp.getCode() == 200) {
                    
                    if (null != listener) {

                        // The cache and the observers are updated before the listener, so code
                        // reacting in onSuccess already sees the object as paid.
                        markPaidLocally(currentUserId, objectId, objectType);                            
                        notifyResourcePaid(objectId, objectType, ticketEntityId);

                        listener.onSuccess(resp.getResult(), cookies, objectId, objectType, payType, ticketEntityId);
                    }                    
                } else if (listener != null) {

                    int code = null == resp ? 0 : resp.getCode();
                    // A 300 reply also marks the object paid and broadcasts it, yet the listener
                    // still gets onError with code 300.
                    if (code == 300) {
                        
                        markPaidLocally(currentUserId, objectId, objectType);                            
                        notifyResourcePaid(objectId, objectType, ticketEntityId);                        
                    }
                    
                    listener.onError(code, null == resp ? "出现错误！" : resp.getMsg(), cookies, objectId, objectType, payType, ticketEntityId);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {

            task.executeOnExecutor(executor);
        } else {

            task.execute();
        }
    }

    /**
     * 打赏<br>对应接口 {@code GET /tip/order/genOrderId.html}
     *
     * @param cookies
     * @param product 打赏商品信息
     * @param payChannel 支付渠道
     * @param listener
     */
    public static void getDonateOrderId(
            final Map<String, String> cookies,
            final DonateProduct product,
            final int payChannel,
            final PayApiListener<GetOrderIdResult> listener) {

        // Token step, then requestDonateOrderId. Unlike the other token flows, errors here carry
        // no params.
        genToken(cookies, new PayApiListener<GenTokenResult>() {
            
            @Override
            public void onSuccess(GenTokenResult result, Object... params) {

                // Only a non-null token result leads on to the order request.
                if (null != result) {

                    requestDonateOrderId(cookies, result.selbezoToken, product, payChannel, listener);
                }
            }
            
            @Override
            public void onError(int code, String msg, Object... params) {

                if (null != listener) {
                    
                    listener.onError(code, msg);
                }
            }

            @Override
            public boolean isCanceled() {

                return (null != listener && listener.isCanceled());
            }
        });
    }

    private static void requestDonateOrderId(
            final Map<String, String> rawCookies,
            final String token,
            final DonateProduct product,
            final int payChannel,
            final PayApiListener<GetOrderIdResult> listener) {

        final Map<String, String> cookies = new HashMap<String, String>(rawCookies);
        cookies.put("selbezoToken", token);

        AsyncTask<Void, Void, ApiResponse<GetOrderIdResult>> task = new AsyncTask<Void, Void, ApiResponse<GetOrderIdResult>>() {

            @Override
            protected ApiResponse<GetOrderIdResult> doInBackground(Void... params) {

                if (null != listener && listener.isCanceled()) {

                    return null;
                }

                try {

                    Type type = new TypeToken<ApiResponse<GetOrderIdResult>>() {
                    }.getType();

                    // Sent as query parameters through getJson, not as a POST body.
                    Map<String, String> getParams = new HashMap<String, String>();
                    getParams.put("channelId", String.valueOf(payChannel));
                    // Converts yuan to hundredths with rounding. 0.29 * 100 is 28.999999999999996
                    // as a double, which a plain int cast would cut to 28; rint gives 29. rint
                    // rounds halves to even, so 0.125 becomes 12.
                    getParams.put("payMoney", String.valueOf((int) Math.rint(product.payMoney * 100)));
                    getParams.put("entranceType", String.valueOf(product.entranceType));
                    getParams.put("entranceId", String.valueOf(product.entranceId));
                    getParams.put("userId", String.valueOf(product.userId));
                    if (null != product.labels && product.labels.size() > 0) {
                        
                        StringBuilder builder = new StringBuilder();
                        for (String label : product.labels) {

                            // Each label gets a trailing comma, so ["3", "8"] becomes "3,8,".
                            builder.append(label).append(",");
                        }
                        getParams.put("tagIds", builder.toString());
                    }                    
                    return HttpEngine.getInstance().<ApiResponse<GetOrderIdResult>>getJson(
                            "/tip/order/genOrderId.html",
                            getParams,
                            type,
                            cookies);
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<GetOrderIdResult> resp) {

                if (null != listener && listener.isCanceled()) {

                    return;
                }

                if (null != resp && resp.getCode() == 200) {
                    
                    if (null != listener) {

                        // The only param is the cookie copy that holds the token.
                        listener.onSuccess(resp.getResult(), cookies);
                    }                    
                } else if (listener != null) {

                    listener.onError(null == resp ? 0 : resp.getCode(), null == resp ? "出现错误！" : resp.getMsg());
                }
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {

            task.executeOnExecutor(executor);
        } else {

            task.execute();
        }
    }

    /**
     * 赠送道具给用户<br>对应接口 {@code POST /pay/ticket/propGiven.html}
     * @param cookies
     * @param ticketEntityId 赠送的红蛋卡道具
     * @param userId 用户id
     * @param listener
     */
    @SuppressWarnings("rawtypes")
    public static void givePropToUser(
            final Map<String, String> cookies,
            final long ticketEntityId,
            final long userId,
            final PayApiListener listener) {

        // Uses the caller's cookies directly with no token step. The reply is parsed as a raw
        // ApiResponse, and the listener is untyped.
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {

            @SuppressWarnings("unchecked")
            @Override
            protected ApiResponse doInBackground(Void... params) {

                if (null != listener && listener.isCanceled()) {

                    return null;
                }

                try {

                    Type type = new TypeToken<ApiResponse>() {
                    }.getType();

                    Map<String, String> postParams = new HashMap<String, String>();
                    postParams.put("ticketEntityId", String.valueOf(ticketEntityId));
                    postParams.put("userId", String.valueOf(userId));

                    return HttpEngine.getInstance().postJson("/pay/ticket/propGiven.html", postParams, type, cookies);
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return null;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(ApiResponse resp) {

                if (null != listener && listener.isCanceled()) {

                    return;
                }

                if (resp != null && resp.getCode() == 200) {

                    // The card-sent broadcast happens before the listener check, so observers hear
                    // of it even without a listener; onSuccess then gets null as its result.
                    notifyCardSent(ticketEntityId);
                    
                    if (listener != null) {

                        listener.onSuccess(null);
                    }
                } else if (listener != null) {

                    listener.onError(null == resp ? 0 : resp.getCode(), null == resp ? "出现错误！" : resp.getMsg());
                }
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {

            task.executeOnExecutor(executor);
        } else {

            task.execute();
        }
    }

    /**
     * 使用道具<br>对应接口 {@code POST /pay/consume/consumeProp.html}
     *
     * @param cookies
     * @param ticketEntityId 使用的红蛋卡道具
     * @param listener
     */
    @SuppressWarnings("rawtypes")
    public static void consumeProp(
            final Map<String, String> cookies,
            final long ticketEntityId,
            final PayApiListener listener) {

        // Like givePropToUser, this uses the caller's cookies with no token step and posts only
        // the ticket entity id.
        AsyncTask<Void, Void, ApiResponse> task = new AsyncTask<Void, Void, ApiResponse>() {

            @SuppressWarnings("unchecked")
            @Override
            protected ApiResponse doInBackground(Void... params) {

                if (null != listener && listener.isCanceled()) {

                    return null;
                }

                try {

                    Type type = new TypeToken<ApiResponse>() {
                    }.getType();

                    Map<String, String> postParams = new HashMap<String, String>();
                    postParams.put("ticketEntityId", String.valueOf(ticketEntityId));

                    return HttpEngine.getInstance().postJson("/pay/consume/consumeProp.html", postParams, type, cookies);
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return null;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(ApiResponse resp) {

                if (null != listener && listener.isCanceled()) {

                    return;
                }

                if (resp != null && resp.getCode() == 200) {

                    // The card-used broadcast comes first and runs even without a listener;
                    // onSuccess then gets null as its result.
                    notifyCardUsed(ticketEntityId);
                    
                    if (listener != null) {

                        listener.onSuccess(null);
                    }
                } else if (listener != null) {

                    listener.onError(null == resp ? 0 : resp.getCode(), null == resp ? "出现错误！" : resp.getMsg());
                }
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {

            task.executeOnExecutor(executor);
        } else {

            task.execute();
        }
    }
    
    /**
     * 获取充值汇率列表<br> 对应接口 {@code GET /pay/list/getPayPkgs.html}
     *
     * @param cookies
     * @param listener
     */
    public static void getProductList(
            final Map<String, String> cookies,
            final PayApiListener<GetProductListResult> listener) {

        // Lists the purchasable packages as parsed; format() is not called on them here.
        AsyncTask<Void, Void, ApiResponse<GetProductListResult>> task = new AsyncTask<Void, Void, ApiResponse<GetProductListResult>>() {

            @Override
            protected ApiResponse<GetProductListResult> doInBackground(Void... params) {

                if (null != listener && listener.isCanceled()) {

                    return null;
                }

                try {

                    Type type = new TypeToken<ApiResponse<GetProductListResult>>() {
                    }.getType();

                    return HttpEngine.getInstance().<ApiResponse<GetProductListResult>>getJson(
                            "/pay/list/getPayPkgs.html",
                            null,
                            type,
                            cookies);
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<GetProductListResult> resp) {

                if (null != listener && listener.isCanceled()) {

                    return;
                }

                if (resp != null && resp.getCode() == 200) {

                    if (listener != null) {

                        // params: cookies only, on this path and in onError below.
                        listener.onSuccess(resp.getResult(), cookies);
                    }
                } else if (listener != null) {

                    listener.onError(null == resp ? 0 : resp.getCode(), null == resp ? "出现错误！" : resp.getMsg(), cookies);
                }
            }

        };

        if (Build.VERSION.SDK_INT >= 11) {

            task.executeOnExecutor(executor);
        } else {

            task.execute();
        }
    }

    /**
     * 获取余额<br> 对应接口 {@code GET /pay/user/getMyBalance.html} 
     *
     * @param cookies
     * @param listener
     */
    public static void getBalance(
            final Map<String, String> cookies,
            final PayApiListener<GetBalanceResult> listener) {

        // Fetches the balance with the caller's cookies. The listener can be the shared
        // balanceListener, which turns the reply into an observer broadcast.
        AsyncTask<Void, Void, ApiResponse<GetBalanceResult>> task = new AsyncTask<Void, Void, ApiResponse<GetBalanceResult>>() {

            @Override
            protected ApiResponse<GetBalanceResult> doInBackground(Void... params) {

                if (null != listener && listener.isCanceled()) {

                    return null;
                }

                try {

                    Type type = new TypeToken<ApiResponse<GetBalanceResult>>() {
                    }.getType();

                    return HttpEngine.getInstance().<ApiResponse<GetBalanceResult>>getJson(
                            "/pay/user/getMyBalance.html",
                            null,
                            type,
                            cookies);
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<GetBalanceResult> resp) {

                if (null != listener && listener.isCanceled()) {

                    return;
                }

                if (resp != null && resp.getCode() == 200) {

                    if (listener != null) {

                        listener.onSuccess(resp.getResult(), cookies);
                    }
                } else if (listener != null) {

                    listener.onError(null == resp ? 0 : resp.getCode(), null == resp ? "出现错误！" : resp.getMsg(), cookies);
                }
            }

        };

        if (Build.VERSION.SDK_INT >= 11) {

            task.executeOnExecutor(executor);
        } else {

            task.execute();
        }
    }
    
    /**
     * For callers that want the balance delivered to every observer as ePayApiGetBalance rather
     * than to a listener of their own.
     */
    public static void getBalanceWithDefaultListener(Map<String, String> cookies) {

        getBalance(cookies, balanceListener);
    }

    /**
     * 查询订单处理结果。对应接口 {@code POST /pay/order/orderResult.html}
     *
     * @param cookies
     * @param orderId 支付订单id
     * @param listener
     */
    public static void checkOrderResult(
            final Map<String, String> cookies,
            final String orderId,
            final String appId,
            final PayApiListener<CheckOrderResult> listener,
            final long currentUserId,
            final long ticketEntityId) {

        // Asks for the status of one order. When the order is done, it updates the paid state of
        // the bought object before the listener runs.
        AsyncTask<Void, Void, ApiResponse<CheckOrderResult>> task = new AsyncTask<Void, Void, ApiResponse<CheckOrderResult>>() {

            @Override
            protected ApiResponse<CheckOrderResult> doInBackground(Void... params) {

                if (null != listener && listener.isCanceled()) {

                    return null;
                }

                try {

                    Type type = new TypeToken<ApiResponse<CheckOrderResult>>() {
                    }.getType();

                    Map<String, String> postParams = new HashMap<String, String>();
                    postParams.put("businessOrderId", orderId);

                    String url = "";
                    // appId "15" or "9" selects the tip order endpoint; any other value, null
                    // included, selects the pay order endpoint.
                    if ("15".equals(appId) || "9".equals(appId)) {

                    	url = "/tip/order/orderResult.html";
                    } else {
                        
                        url ="/pay/order/orderResult.html";
                    }
                    
                    return HttpEngine.getInstance().<ApiResponse<PayApi.CheckOrderResult>>postJson(
                            url,
                            postParams,
                            type,
                            cookies);
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<CheckOrderResult> resp) {

                if (null != listener && listener.isCanceled()) {

                    return;
                }

                if (resp != null && resp.getCode() == 200) {

                    if (listener != null) {

                        // Only isDone, that is status 100, triggers the local updates below; the
                        // isPaid states do not.
                        if (resp.getResult().isDone()) {

                            if (null != resp.getResult().item) {

                                if (resp.getResult().item.objectType > 0) {
                                    
                                    // Type 100 marks the object paid in the cache for
                                    // currentUserId and broadcasts it with the ticketEntityId
                                    // argument. Type 1100 informs VipApi. Other types only reach
                                    // the listener.
                                    switch (resp.getResult().item.objectType) {
                                        case 100:
                                            markPaidLocally(currentUserId, resp.getResult().item.objectId, resp.getResult().item.objectType);                            
                                            notifyResourcePaid(resp.getResult().item.objectId, resp.getResult().item.objectType, ticketEntityId);
                                            break;
                                        case 1100:
                                            VipApi.notifyVipPaid(resp.getResult().item.objectId, resp.getResult().item.objectType);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        
                        // The listener gets the reply in every 200 case, done or not; params are
                        // cookies and orderId.
                        listener.onSuccess(resp.getResult(), cookies, orderId);
                    }
                } else if (listener != null) {

                    listener.onError(null == resp ? 0 : resp.getCode(), null == resp ? "出现错误！" : resp.getMsg(), cookies, orderId);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {

            task.executeOnExecutor(executor);
        } else {

            task.execute();
        }
    }
    
    /**
     * 批量检查资源或者vip是不是已经支付过。对应接口 {@code POST /pay/user/checkIds.html}
     *
     * @param cookies
     * @param ids
     * @param objectType 支付资源类型，100：资源，1100：vip
     * @param listener
     */
    public static void checkPaid(
            final Map<String, String> cookies,
            final List<Long> ids,
            final int objectType,
            final PayApiListener<CheckPaidResult> listener) {

        // Asks in a single request which of several ids of one type are paid.
        AsyncTask<Void, Void, ApiResponse<CheckPaidResult>> task = new AsyncTask<Void, Void, ApiResponse<CheckPaidResult>>() {

            @Override
            protected ApiResponse<CheckPaidResult> doInBackground(Void... params) {

                if (null != listener && listener.isCanceled()) {

                    return null;
                }

                try {

                    Type type = new TypeToken<ApiResponse<CheckPaidResult>>() {
                    }.getType();

                    Map<String, String> postParams = new HashMap<String, String>();
                    postParams.put("objectType", String.valueOf(objectType));
                    StringBuilder builder = new StringBuilder();
                    // Each id gets a trailing comma, so [5, 7] becomes "5,7,"; an empty list sends
                    // an empty string.
                    for (long id : ids) {

                        builder.append(id).append(",");
                    }
                    postParams.put("objectIds", builder.toString());
                    Log.d("MyWallet", "PayApi checkPaid objectIds:" + postParams.get("objectIds"));
                    
                    ApiResponse<CheckPaidResult> resp = HttpEngine.getInstance().<ApiResponse<CheckPaidResult>>postJson(
                            "/pay/user/checkIds.html",
                            postParams,
                            type,
                            cookies);

                    if (null != resp && null != resp.getResult()) {

                        // checked keeps a reference to the caller's list, which checkPaidListener
                        // adds in full to unpaid.
                        resp.getResult().checked = ids;
                        resp.getResult().objectType = objectType;
                    }
                    
                    Log.d("MyWallet", "PayApi checkPaid onSuccess result:" + (null == resp ? null : resp.getResult()));
                    return resp;
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<CheckPaidResult> resp) {

                if (null != listener && listener.isCanceled()) {

                    return;
                }

                if (resp != null && resp.getCode() == 200) {

                    if (listener != null) {

                        // The params order cookies, ids, objectType puts the ids and the type at
                        // indexes 1 and 2, where checkPaidListener reads them.
                        listener.onSuccess(resp.getResult(), cookies, ids, objectType);
                    }
                } else if (listener != null) {

                    listener.onError(null == resp ? 0 : resp.getCode(), null == resp ? "出现错误！" : resp.getMsg(), cookies, ids, objectType);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {

            task.executeOnExecutor(executor);
        } else {

            task.execute();
        }
    }

    /**
     * 生成mcbox-token
     *
     * @param cookies
     * @param listener
     */
    public static void genToken(
            final Map<String, String> cookies,
            final PayApiListener<GenTokenResult> listener) {

        // Fetches a fresh token with the caller's cookies. getOrderId, buyVip, buyResource and
        // getDonateOrderId each call it once per request.
        AsyncTask<Void, Void, ApiResponse<GenTokenResult>> task = new AsyncTask<Void, Void, ApiResponse<GenTokenResult>>() {

            @Override
            protected ApiResponse<GenTokenResult> doInBackground(Void... params) {

                if (null != listener && listener.isCanceled()) {

                    return null;
                }

                try {

                    Type type = new TypeToken<ApiResponse<GenTokenResult>>() {
                    }.getType();

                    ApiResponse<GenTokenResult> resp = HttpEngine.getInstance().<ApiResponse<GenTokenResult>>getJson(
                            "/common/genToken.html",
                            null,
                            type,
                            cookies);

                    // the token itself is not written to the log
                    Log.d("MyWallet", "PayApi genToken onSuccess has result:" + (null != resp && null != resp.getResult()));
                    if (null != resp && null != resp.getResult()) {
                        
                        // Listeners receive the token after XorCipher.encrypt with the cached
                        // value, not in the form the server sent. Callers put this form into the
                        // selbezoToken cookie.
                        resp.getResult().selbezoToken = XorCipher.encrypt(resp.getResult().selbezoToken, CachedValueHolder.getCachedValue());
                    }
                    return resp;
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<GenTokenResult> resp) {

                if (null != listener && listener.isCanceled()) {

                    return;
                }

                if (resp != null && resp.getCode() == 200) {

                    if (listener != null) {

                        // No params are passed; the token flows use the arguments they captured
                        // instead.
                        listener.onSuccess(resp.getResult());
                    }
                } else if (listener != null) {

                    listener.onError(null == resp ? 0 : resp.getCode(), null == resp ? "出现错误！" : resp.getMsg());
                }
            }
        };

        if (Build.VERSION.SDK_INT >= 11) {

            task.executeOnExecutor(executor);
        } else {

            task.execute();
        }
    }
    
    /**
     * 查询地图模组消费记录。对应接口 {@code GET /pay/consume/getPaiedResV2-%s-%d-%d.html}
     *
     * @param cookies
     * @param baseTypeId 资源类型
     * @param pageIndex 页号
     * @param listener
     */
    public static void getResourceHistory(
            final Map<String, String> cookies,
            final int baseTypeId,
            final int pageIndex,
            final PayApiListener<GetResourceHistoryResult> listener) {

        // Pages through bought resources, 20 per page, optionally filtered by type.
        AsyncTask<Void, Void, ApiResponse<GetResourceHistoryResult>> task =
                new AsyncTask<Void, Void, ApiResponse<GetResourceHistoryResult>>() {

            @Override
            protected ApiResponse<GetResourceHistoryResult> doInBackground(Void... params) {

                if (null != listener && listener.isCanceled()) {

                    return null;
                }

                try {

                    Type type = new TypeToken<ApiResponse<GetResourceHistoryResult>>() {
                    }.getType();

                    ApiResponse<GetResourceHistoryResult> resp = HttpEngine.getInstance().<ApiResponse<GetResourceHistoryResult>>getJson(
                            String.format("/pay/consume/getPaiedResV2-%s-%d-%d.html", baseTypeId < 0 ? "" : String.valueOf(baseTypeId), pageIndex, 20),
                            null,
                            type,
                            cookies);

                    if (null != resp && null != resp.getResult()) {

                        // The page carries the baseTypeId as passed in, negative or not.
                        resp.getResult().baseTypeId = baseTypeId;
                        resp.getResult().pageIndex = pageIndex;
                    }

                    Log.d("MyWallet", "PayApi getResourceHistory result:" + (null == resp ? null : resp.getResult()));
                    return resp;
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<GetResourceHistoryResult> resp) {

                if (null != listener && listener.isCanceled()) {

                    return;
                }

                if (resp != null && resp.getCode() == 200) {

                    if (listener != null) {

                        // params: cookies, baseTypeId, pageIndex.
                        listener.onSuccess(resp.getResult(), cookies, baseTypeId, pageIndex);
                    }
                } else if (listener != null) {

                    listener.onError(null == resp ? 0 : resp.getCode(), null == resp ? "出现错误！" : resp.getMsg(), cookies, baseTypeId, pageIndex);
                }
            }

        };

        if (Build.VERSION.SDK_INT >= 11) {

            task.executeOnExecutor(executor);
        } else {

            task.execute();
        }
    }
    
    /**
     * 查询地图、模组未支付订单。对应接口 {@code GET /pay/list/notFinishOrder-%d-%d-%d.html}
     *
     * @param cookies
     * @param queryType 查询类型
     * @param pageIndex
     * @param listener
     */
    public static void getPendingOrders(
            final Map<String, String> cookies,
            final int queryType,
            final int pageIndex,
            final PayApiListener<GetPendingOrdersResult> listener) {

        // Same paging as the charge history but against the unfinished-order list; queryType 2
        // with page 0 requests notFinishOrder-2-0-20.html.
        AsyncTask<Void, Void, ApiResponse<GetPendingOrdersResult>> task =
                new AsyncTask<Void, Void, ApiResponse<GetPendingOrdersResult>>() {

            @Override
            protected ApiResponse<GetPendingOrdersResult> doInBackground(Void... params) {

                if (null != listener && listener.isCanceled()) {

                    return null;
                }

                try {

                    Type type = new TypeToken<ApiResponse<GetPendingOrdersResult>>() {
                    }.getType();

                    ApiResponse<GetPendingOrdersResult> resp = HttpEngine.getInstance().<ApiResponse<GetPendingOrdersResult>>getJson(
                            String.format("/pay/list/notFinishOrder-%d-%d-%d.html", queryType, pageIndex, 20),
                            null,
                            type,
                            cookies);

                    if (null != resp && null != resp.getResult()) {

                        resp.getResult().queryType = queryType;
                        resp.getResult().pageIndex = pageIndex;
                    }

                    Log.d("MyWallet", "PayApi getPendingOrders result:" + (null == resp ? null : resp.getResult()));
                    return resp;
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<GetPendingOrdersResult> resp) {

                if (null != listener && listener.isCanceled()) {

                    return;
                }

                if (resp != null && resp.getCode() == 200) {

                    if (listener != null) {

                        // params: cookies, queryType, pageIndex, as in the other paged calls.
                        listener.onSuccess(resp.getResult(), cookies, queryType, pageIndex);
                    }
                } else if (listener != null) {

                    listener.onError(null == resp ? 0 : resp.getCode(), null == resp ? "出现错误！" : resp.getMsg(), cookies, queryType, pageIndex);
                }
            }

        };

        if (Build.VERSION.SDK_INT >= 11) {

            task.executeOnExecutor(executor);
        } else {

            task.execute();
        }
    }
    
}
