/*
 * Forwards each call to one of fourteen request objects, each made on first use and then cached in
 * the facade's fields. There are two facades: the shared one from getInstance, and the
 * contribution one from contributeApi, an anonymous subclass that differs only in reportResource
 * and keeps its own request objects. Many public names are aliases that reach the same request
 * method, while overloads of one name can reach different methods or classes. Of the public
 * instance methods, only four return a value, and only requestAccountCancellation skips the
 * request objects.
 */
package com.selbezo.app.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import com.duowan.groundhog.mctools.MyApplication;
import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.ApiCallback3;
import com.selbezo.core.callback.ApiCallback;
import com.selbezo.core.callback.remote.CommentApi;
import com.selbezo.core.callback.remote.CommunityApi;
import com.selbezo.core.callback.remote.FavoriteApi;
import com.selbezo.core.remote.AdService;
import com.selbezo.core.remote.ContributeApi;
import com.selbezo.core.remote.HeadlineRepositoryImpl;
import com.selbezo.core.remote.MessageApiRepository;
import com.selbezo.core.remote.OnlineServerRepositoryImpl;
import com.selbezo.core.remote.ResourceApiClient;
import com.selbezo.core.remote.UserApiClient;
import com.selbezo.core.remote.VersionService;
import com.selbezo.core.remote.VideoRemoteDataSource;
import com.selbezo.core.remote.WorksApiRepository;
import com.selbezo.core.remote.WorkshopRemoteSource;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.AccountCancellationResponse;
import com.selbezo.model.entity.ArticalSubTypeItems;
import com.selbezo.model.entity.CommentCheckEntity;
import com.selbezo.model.entity.ContributeImageItem;
import com.selbezo.model.entity.ContributeReviewDetailsResult;
import com.selbezo.model.entity.ContributeThemeAuthResult;
import com.selbezo.model.entity.ContributeThemeResult;
import com.selbezo.model.entity.ContributeThemeValidateResult;
import com.selbezo.model.entity.ExpResourceDetailResult;
import com.selbezo.model.entity.FirstEnterAppResult;
import com.selbezo.model.entity.HeadlineItemsListEntity;
import com.selbezo.model.entity.HeadlineProjectDetailResult;
import com.selbezo.model.entity.HeadlineProjectResult;
import com.selbezo.model.entity.IpInfo;
import com.selbezo.model.entity.LocalRes2onlineRespone;
import com.selbezo.model.entity.MapReflashResource;
import com.selbezo.model.entity.MapReflashResourceRespones;
import com.selbezo.model.entity.MapResourceListItemRespone;
import com.selbezo.model.entity.McOnlineServerEntityRespone;
import com.selbezo.model.entity.McResourceClassifyList;
import com.selbezo.model.entity.McResourceProjectDetailEntity;
import com.selbezo.model.entity.McResourceProjectListGroup;
import com.selbezo.model.entity.McResourceRecommendResult;
import com.selbezo.model.entity.MessageCenterNotifyResult;
import com.selbezo.model.entity.MessageCenterPrivateResult;
import com.selbezo.model.entity.MessageCenterSystemReplyResult;
import com.selbezo.model.entity.MessageGlobalCounts;
import com.selbezo.model.entity.MessageListNotifyResult;
import com.selbezo.model.entity.MessageListPrivateResult;
import com.selbezo.model.entity.MessageListReplyResult;
import com.selbezo.model.entity.MessageListSystemResult;
import com.selbezo.model.entity.MessagePrivateSendResponeEntity;
import com.selbezo.model.entity.MyCommentResponse;
import com.selbezo.model.entity.ResourceDetailRespone;
import com.selbezo.model.entity.ResourceSearchRespone;
import com.selbezo.model.entity.ReviewStatusResult;
import com.selbezo.model.entity.UserInfoItems;
import com.selbezo.model.entity.UserRelaCount;
import com.selbezo.model.entity.UserRelativeResult;
import com.selbezo.model.entity.UserResult;
import com.selbezo.model.entity.UserSettings;
import com.selbezo.model.entity.UserSettingsResult;
import com.selbezo.model.entity.VersionItems;
import com.selbezo.model.entity.cloud.BaseRespone;
import com.selbezo.model.entity.community.CommentId;
import com.selbezo.model.entity.community.Forum;
import com.selbezo.model.entity.community.ForumList;
import com.selbezo.model.entity.community.ForumOperationList;
import com.selbezo.model.entity.community.ForumResult;
import com.selbezo.model.entity.community.GroupMember;
import com.selbezo.model.entity.community.MTopicResult;
import com.selbezo.model.entity.community.PostCanComment;
import com.selbezo.model.entity.community.PostDetail;
import com.selbezo.model.entity.community.PostList;
import com.selbezo.model.entity.community.PostReplyList;
import com.selbezo.model.entity.community.RefResourceList;
import com.selbezo.model.entity.community.VfansInfoResult;
import com.selbezo.model.entity.community.VfansMemberResult;
import com.selbezo.model.entity.community.VfansWorkResult;
import com.selbezo.model.entity.loginentity.LoginRespone;
import com.selbezo.model.entity.loginentity.MedalDetailsResult;
import com.selbezo.model.entity.loginentity.MedalListResult;
import com.selbezo.model.entity.loginentity.SelbeZoTokenResult;
import com.selbezo.model.entity.loginentity.UserGradeDetailResult;
import com.selbezo.model.entity.loginentity.UserInfoList;
import com.selbezo.model.entity.loginentity.UserMedalResult;
import com.selbezo.model.entity.loginentity.UserSimple;
import com.selbezo.model.entity.loginentity.UserWorkCountRespone;
import com.selbezo.model.entity.personalworkspace.ContributeEditResult;
import com.selbezo.model.entity.personalworkspace.ContributeNewDetailsResult;
import com.selbezo.model.entity.personalworkspace.ContributeNewStateListResult;
import com.selbezo.model.entity.personalworkspace.ContributeRightInfoResult;
import com.selbezo.model.entity.personalworkspace.PersonalWorksListResult;
import com.selbezo.model.entity.personalworkspace.PersonalWorksResult;
import com.selbezo.model.entity.resource.ResourceGroupResult;
import com.selbezo.model.entity.resource.ResourceReviewListEntity;
import com.selbezo.model.entity.sign.MySignRankRespone;
import com.selbezo.model.entity.sign.SignActivityResult;
import com.selbezo.model.entity.sign.SignHistoryRespone;
import com.selbezo.model.entity.sign.SignHistoryResult;
import com.selbezo.model.entity.sign.SignLuckyResult;
import com.selbezo.model.entity.sign.SignRankRespone;
import com.selbezo.model.entity.video.DanmaCollectionResult;
import com.selbezo.model.entity.video.DanmaSendResult;
import com.selbezo.model.entity.video.VideoDetail;
import com.selbezo.model.entity.video.VideoGroupInfo;
import com.selbezo.model.entity.video.VideoGroupItemInfo;
import com.selbezo.model.entity.video.VideoSimpleInfo;
import com.selbezo.model.entity.video.VideoStatInfo;
import com.selbezo.model.entity.video.VideoUserInfo;
import com.selbezo.model.entity.workshop.WorkRoomListResult;
import com.selbezo.model.entity.workshop.WorkRoomMainPageResult;
import com.selbezo.model.entity.workshop.WorkRoomMemebersResult;
import com.selbezo.model.entity.workshop.WorkRoomWorkListResult;
import com.selbezo.model.entity.workshop.WorkShopStudioManagerInfoResult;
import com.selbezo.model.entity.workshop.WorkshopBulletinResult;
import com.selbezo.model.entity.workshop.WorkshopCreatePermissionResult;
import com.selbezo.model.entity.workshop.WorkshopInfoResult;
import com.selbezo.model.entity.workshop.WorkshopRecommendCountResult;
import com.selbezo.model.entity.workshop.WorkshopRecommendResourceResult;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.result.AdResult;
import com.selbezo.model.result.AppWallRelust;
import com.selbezo.model.result.CommentLikeNumResult;
import com.selbezo.model.result.CommentListResult;
import com.selbezo.model.result.CommentRateSubmitResult;
import com.selbezo.model.result.CommentReplyLikeResult;
import com.selbezo.model.result.CommentReplyResult;
import com.selbezo.model.result.CommentSubmitResult;
import com.selbezo.model.result.ContributeCheckAuthResult;
import com.selbezo.model.result.ContributeDetailsResult;
import com.selbezo.model.result.ContributeSubmitResult;
import com.selbezo.model.result.ContributeThemeDetailsResult;
import com.selbezo.model.result.ContributeThemeStateListResult;
import com.selbezo.model.result.ContributeUploadFileResult;
import com.selbezo.model.result.ContributeUploadImagesResult;
import com.selbezo.model.result.FavoriteArticalResult;
import com.selbezo.model.result.FavoriteResResult;
import com.selbezo.model.result.UserContributeResult;
import com.selbezo.model.result.UserDownloadResult;
import com.selbezo.model.result.VideoApiResultWrapper;
import com.selbezo.model.result.VideoHeadlineListResult;
import com.selbezo.netapi.impl.UserApiImpl;
import com.selbezo.netapi.response.ApiResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * The one door through which the screens reach the server. Each call hands on to the request
 * class that holds it (com.selbezo.core.remote, com.selbezo.core.callback.remote); those run the
 * request off the main thread through HttpEngine and answer on the main thread through the
 * callback. The getters name the groups the screens ask for; all of them give this facade.
 */
public class ApiClient {

    /**
     * The shared facade. getInstance makes it once and nothing here resets it, so every request
     * object it caches is shared by all screens that reach it.
     */
    private static ApiClient instance;
    /**
     * The contribution facade from contributeApi. It is a separate object, so its fourteen request
     * fields are its own and start empty even when the shared facade's fields are filled.
     */
    private static ApiClient contributeClient;

    /**
     * The application object from MyApplication.getInstance(). Both facades pass this one context
     * to every request object they build.
     */
    private final Context context;
    /**
     * Fourteen request objects, one per group. Each is null until its getter below first runs, and
     * is then kept for the facade's lifetime.
     */
    private AdService adService;
    private CommentApi commentApi;
    private CommunityApi communityApi;
    private ContributeApi contributeApi;
    private FavoriteApi favoriteApi;
    private HeadlineRepositoryImpl headlineApi;
    private MessageApiRepository messageApi;
    private OnlineServerRepositoryImpl onlineApi;
    private ResourceApiClient resourceApi;
    private UserApiClient userApi;
    private VersionService versionApi;
    private VideoRemoteDataSource videoApi;
    private WorksApiRepository worksApi;
    private WorkshopRemoteSource workshopApi;

    /**
     * Package-private: outside the package a facade comes only from getInstance or contributeApi.
     * The anonymous subclass in contributeApi is built through this constructor.
     */
    ApiClient(Context context) {
        this.context = context;
    }

    /**
     * Static and synchronized, so it locks the class, the same lock contributeApi takes. Two first
     * calls that race still make one facade, and every later call also takes the lock.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient(MyApplication.getInstance());
        }
        return instance;
    }

    /**
     * Thirty-six of these getters return the shared facade, so their names only label what a
     * screen means to call, and any public method works through any of them. getContributeApi
     * alone returns the contribution facade.
     */
    public static ApiClient getAdApi() { return getInstance(); }
    public static ApiClient getApi() { return getInstance(); }
    public static ApiClient getAppApi() { return getInstance(); }
    public static ApiClient getArticleApi() { return getInstance(); }
    public static ApiClient getClassifyApi() { return getInstance(); }
    public static ApiClient getCommentApi() { return getInstance(); }
    public static ApiClient getCommentRequest() { return getInstance(); }
    public static ApiClient getCommonApi() { return getInstance(); }
    public static ApiClient getCommunityApi() { return getInstance(); }
    public static ApiClient getConfigApi() { return getInstance(); }
    /**
     * Goes to contributeApi, not getInstance. A screen using this getter gets the overridden
     * reportResource and the contribution facade's own request objects.
     */
    public static ApiClient getContributeApi() { return contributeApi(); }
    public static ApiClient getReportApi() { return getInstance(); }
    public static ApiClient getDownloadApi() { return getInstance(); }
    public static ApiClient getFavoriteApi() { return getInstance(); }
    public static ApiClient getFavoriteService() { return getInstance(); }
    public static ApiClient getHeadlineApi() { return getInstance(); }
    public static ApiClient getHeadlineService() { return getInstance(); }
    public static ApiClient getMessageApi() { return getInstance(); }
    public static ApiClient getPersonalWorkApi() { return getInstance(); }
    public static ApiClient getPersonalWorksApi() { return getInstance(); }
    public static ApiClient personalWorkService() { return getInstance(); }
    public static ApiClient personalWorksApi() { return getInstance(); }
    public static ApiClient getResourceApi() { return getInstance(); }
    public static ApiClient getResourceRequest() { return getInstance(); }
    public static ApiClient getResourceService() { return getInstance(); }
    public static ApiClient resourceApi() { return getInstance(); }
    public static ApiClient resourceService() { return getInstance(); }
    public static ApiClient getService() { return getInstance(); }
    public static ApiClient getSignApi() { return getInstance(); }
    public static ApiClient getSocialApi() { return getInstance(); }
    public static ApiClient getUploadApi() { return getInstance(); }
    public static ApiClient getUserApi() { return getInstance(); }
    public static ApiClient getUserCommentApi() { return getInstance(); }
    public static ApiClient getVersionApi() { return getInstance(); }
    public static ApiClient getVersionRepository() { return getInstance(); }
    public static ApiClient getVideoApi() { return getInstance(); }
    public static ApiClient getWorkshopApi() { return getInstance(); }

    /**
     * The contribution group: there reportResource reports a contribution under review, not a
     * published resource.
     */
    public static synchronized ApiClient contributeApi() {
        // Made once under the class lock, like the shared facade. The two facades are separate
        // objects and never replace each other.
        if (contributeClient == null) {
            // The only override sends reportResource to ContributeApi.loadJsonWithParams with the
            // same five arguments. Every other call on this facade does what it does on the shared
            // one, but through this facade's own request objects.
            contributeClient = new ApiClient(MyApplication.getInstance()) {
                @Override
                public void reportResource(String id, String imagePath, String reason, int type, ApiCallback2<JSONObject> callback) {
                    // contribute() runs on this subclass object, so it returns the contribution
                    // facade's own ContributeApi, made on first use.
                    contribute().loadJsonWithParams(id, imagePath, reason, type, callback);
                }
            };
        }
        return contributeClient;
    }

    // the request classes, made on first use

    synchronized AdService ads() {
        // Each of these fourteen getters locks its facade, builds the request object on the first
        // call and returns the cached one afterwards, so two threads never end up with two
        // objects. The lock is per facade, so the shared and contribution facades never wait on
        // each other here.
        if (adService == null) adService = new AdService(context);
        return adService;
    }

    synchronized CommentApi comments() {
        if (commentApi == null) commentApi = new CommentApi(context);
        return commentApi;
    }

    synchronized CommunityApi community() {
        if (communityApi == null) communityApi = new CommunityApi(context);
        return communityApi;
    }

    synchronized ContributeApi contribute() {
        if (contributeApi == null) contributeApi = new ContributeApi(context);
        return contributeApi;
    }

    synchronized FavoriteApi favorites() {
        if (favoriteApi == null) favoriteApi = new FavoriteApi(context);
        return favoriteApi;
    }

    synchronized HeadlineRepositoryImpl headlines() {
        if (headlineApi == null) headlineApi = new HeadlineRepositoryImpl(context);
        return headlineApi;
    }

    synchronized MessageApiRepository messages() {
        if (messageApi == null) messageApi = new MessageApiRepository(context);
        return messageApi;
    }

    synchronized OnlineServerRepositoryImpl online() {
        if (onlineApi == null) onlineApi = new OnlineServerRepositoryImpl(context);
        return onlineApi;
    }

    synchronized ResourceApiClient resources() {
        if (resourceApi == null) resourceApi = new ResourceApiClient(context);
        return resourceApi;
    }

    synchronized UserApiClient users() {
        if (userApi == null) userApi = new UserApiClient(context);
        return userApi;
    }

    synchronized VersionService versions() {
        if (versionApi == null) versionApi = new VersionService(context);
        return versionApi;
    }

    synchronized VideoRemoteDataSource videos() {
        if (videoApi == null) videoApi = new VideoRemoteDataSource(context);
        return videoApi;
    }

    synchronized WorksApiRepository works() {
        if (worksApi == null) worksApi = new WorksApiRepository(context);
        return worksApi;
    }

    synchronized WorkshopRemoteSource workshops() {
        if (workshopApi == null) workshopApi = new WorkshopRemoteSource(context);
        return workshopApi;
    }

    // ads

    /** The splash ad: a random ad of the position. */
    public void requestAds(int positionId, int random, ApiCallback<AdResult> callback) {
        // requestAds and requestAd differ by one letter but reach different AdService methods:
        // loadAd here, loadAdByType below. Both answer with AdResult, so the callback type does
        // not tell them apart.
        ads().loadAd(positionId, random, callback);
    }

    /** An ad of a list's position (AdTaskLoader: its callers' slot first, then the loader's flag). */
    public void requestAd(int position, int support, ApiCallback<AdResult> callback) {
        ads().loadAdByType(position, support, callback);
    }

    // config and system

    /** A config file of the server, as text. */
    public void get(String path, ApiCallback2<String> callback) {
        // get and requestConfig send the same request: loadArticleTypes with the path passed
        // unchanged. getString, further down, fetches text through the online-server group
        // instead.
        versions().loadArticleTypes(path, callback);
    }

    public void requestConfig(String path, ApiCallback2<String> callback) {
        versions().loadArticleTypes(path, callback);
    }

    /**
     * queryIpInfo and getIpInfo make the same call.
     */
    public void queryIpInfo(String ip, ApiCallback2<ApiResponse<IpInfo>> callback) {
        versions().loadIpInfo(ip, callback);
    }

    // resources

    /** Counts a download of the resource. */
    public void recordDownload(long resourceId, ApiCallback2<ApiResponse<Map<String, String>>> callback) {
        // The second argument of loadResourceDownload is fixed to false; no method of this facade
        // lets a caller pass true.
        resources().loadResourceDownload(resourceId, false, callback);
    }

    /** The online entries of local resources, fetched on the calling thread. */
    public LocalRes2onlineRespone fetchByIds(int action, ApiCallback2<LocalRes2onlineRespone> callback, Object... args) {
        // fetchByIds, matchOnlineResources, fetchResources and getOnlineResources all reach
        // fetchLocalResource and hand back its return value. The varargs reach it as the same
        // Object array, which is empty when the caller passes none.
        return users().fetchLocalResource(action, callback, args);
    }

    public LocalRes2onlineRespone matchOnlineResources(int action, ApiCallback2<LocalRes2onlineRespone> callback, Object... args) {
        return users().fetchLocalResource(action, callback, args);
    }

    /** Records the user's downloads of a kind. */
    public void syncStatus(int action, int type, ApiCallback2<BaseRespone> callback, Object... args) {
        users().fetchBaseData(action, type, callback, args);
    }

    // the user

    public void requestUserSettings(long userId, ApiCallback2<UserSettingsResult> callback) {
        // requestUserSettings, fetchUserSettings and getUserSettings make one call.
        // updateUserSettings, further down, is the one method here that calls saveUserSettings.
        users().fetchUserSettings(userId, callback);
    }

    public void fetchAccountCancellation(long userId, ApiCallback2<ApiResponse<AccountCancellationResponse>> callback) {
        // fetchAccountCancellation and checkAccountCancellation go through the cached
        // UserApiClient. requestAccountCancellation, further down, builds its own UserApiImpl
        // instead.
        users().fetchAccountCancellation(userId, callback);
    }

    public void fetchFirstEnterApp(ApiCallback2<FirstEnterAppResult> callback) {
        users().fetchFirstEnterApp(callback);
    }

    public void fetchLoginStatus(ApiCallback2<LoginRespone> callback, Object... args) {
        // fetchLoginStatus and bindAccount make the same call, with the varargs passed through as
        // given.
        users().fetchLoginStatus(callback, args);
    }

    public void fetchReviewStatus(String ids, ApiCallback2<ApiResponse<ReviewStatusResult>> callback) {
        users().fetchReviewStatus(ids, callback);
    }

    public void fetchUserSimple(long userId, ApiCallback2<UserSimple> callback) {
        // fetchUserSimple and getUserSimple make one call.
        users().fetchUserSimple(userId, callback);
    }

    // community and comments

    public void forbidUser(long postId, long userId, int days, String reason, ApiCallback2<BaseRespone> callback) {
        // The ids change places here: this method takes postId before userId, but forbidComment
        // gets userId first. A change of signature on either side must keep the swap in step.
        community().forbidComment(userId, postId, days, reason, callback);
    }

    public void reportComment(Map<String, ?> cookies, String appKey, long appId, long commentId, long replyId,
            String reportType, String reportText, ApiCallback2<BaseRespone> callback) {
        // All eight arguments go on in order. cookies is a Map<String, ?> here, as in most calls;
        // the cookie form of deleteComment takes a Map<String, String>.
        comments().submitReport(cookies, appKey, appId, commentId, replyId, reportType, reportText, callback);
    }

    // messages

    public void fetchGlobalCounts(ApiCallback2<ApiResponse<MessageGlobalCounts>> callback) {
        // fetchGlobalCounts and getGlobalCounts make one call. getMessageCounts reaches a
        // different method and answers without the ApiResponse wrapper.
        messages().fetchGlobalCounts(callback);
    }

    // the online game servers

    public void loadServers(ApiCallback2<McOnlineServerEntityRespone> callback) {
        // The three server lists each reach a different OnlineServerRepositoryImpl method but all
        // answer with McOnlineServerEntityRespone, so only the method called tells which list
        // arrived.
        online().loadOnlineServers(callback);
    }

    public void loadServerTags(ApiCallback2<McOnlineServerEntityRespone> callback) {
        online().loadRecentServers(callback);
    }

    public void loadFriendGames(ApiCallback2<McOnlineServerEntityRespone> callback) {
        online().loadFeaturedServers(callback);
    }

    public void getString(String url, ApiCallback2<String> callback) {
        // Takes a whole URL rather than a path, unlike get and requestConfig.
        online().fetchServerText(url, callback);
    }

    // ads (more)

    public void getAds(int positionId, ApiCallback<AdResult> callback) {
        // getAds, getAdList and the one-argument loadAds make one call to loadAdById. The
        // two-argument loadAds reaches loadAdByKey instead, so adding the number argument switches
        // the request method.
        ads().loadAdById(positionId, callback);
    }

    public void getAdList(int positionId, ApiCallback<AdResult> callback) {
        ads().loadAdById(positionId, callback);
    }

    public void loadAds(int positionId, ApiCallback<AdResult> callback) {
        ads().loadAdById(positionId, callback);
    }

    public void loadAds(int positionId, int number, ApiCallback<AdResult> callback) {
        ads().loadAdByKey(positionId, number, callback);
    }

    public void getAppWallList(int positionId, int random, int pageIndex, ApiCallback<AppWallRelust> callback) {
        // The only app-wall call. It passes positionId, random and pageIndex straight through and
        // answers with AppWallRelust rather than AdResult.
        ads().loadAppWall(positionId, random, pageIndex, callback);
    }

    // resources

    public void loadRecommendResources(int type, int page, ApiCallback2<MapReflashResourceRespones> callback) {
        // loadRecommendResources, loadRecommendList and getRecommendList are three names for
        // loadPayResources, each with type before page.
        resources().loadPayResources(type, page, callback);
    }

    public void loadRecommendList(int type, int page, ApiCallback2<MapReflashResourceRespones> callback) {
        resources().loadPayResources(type, page, callback);
    }

    public void getRecommendList(int type, int page, ApiCallback2<MapReflashResourceRespones> callback) {
        resources().loadPayResources(type, page, callback);
    }

    public void loadExtensionPacks(int type, int page, ApiCallback2<MapReflashResourceRespones> callback) {
        // Five names reach loadExpPackageList: loadExtensionPacks, loadExtensionResources,
        // loadExpansionList, loadExpansionPackList and getExpansionPackList. All take (type, page)
        // in that order and give the same answer type.
        resources().loadExpPackageList(type, page, callback);
    }

    public void loadExtensionResources(int type, int page, ApiCallback2<MapReflashResourceRespones> callback) {
        resources().loadExpPackageList(type, page, callback);
    }

    public void loadExpansionList(int type, int page, ApiCallback2<MapReflashResourceRespones> callback) {
        resources().loadExpPackageList(type, page, callback);
    }

    public void loadExpansionPackList(int type, int page, ApiCallback2<MapReflashResourceRespones> callback) {
        resources().loadExpPackageList(type, page, callback);
    }

    public void getExpansionPackList(int type, int page, ApiCallback2<MapReflashResourceRespones> callback) {
        resources().loadExpPackageList(type, page, callback);
    }

    /** A page of resources of a kind, newest first, with the version or category filter. */
    public void loadResources(int page, int type, String category, String filter, ApiCallback2<MapReflashResourceRespones> callback) {
        // With this five-argument shape, loadResources, loadResourceList and getResourceList all
        // reach loadRecommendResourcesByTime, page first. The seven-argument loadResourceList and
        // getResourceList below reach another method, take page last and answer with
        // MapResourceListItemRespone, so the argument list alone picks the request.
        resources().loadRecommendResourcesByTime(page, type, category, filter, callback);
    }

    public void loadResourceList(int page, int type, String category, String filter, ApiCallback2<MapReflashResourceRespones> callback) {
        resources().loadRecommendResourcesByTime(page, type, category, filter, callback);
    }

    public void getResourceList(int page, int type, String category, String filter, ApiCallback2<MapReflashResourceRespones> callback) {
        resources().loadRecommendResourcesByTime(page, type, category, filter, callback);
    }

    /** A page of resources of a kind, sorted and filtered by class and attribute. */
    public void loadResourceList(int type, String typeId, String attributeId, String sortId, String timeRange, int page,
            ApiCallback2<MapResourceListItemRespone> callback) {
        // typeId, attributeId, sortId and timeRange go on as Strings, unchanged; getResourceList
        // with the same arguments makes the same call.
        resources().loadResourcesSortedByCondition(type, typeId, attributeId, sortId, timeRange, page, callback);
    }

    public void getResourceList(int type, String typeId, String attributeId, String sortId, String timeRange, int page,
            ApiCallback2<MapResourceListItemRespone> callback) {
        resources().loadResourcesSortedByCondition(type, typeId, attributeId, sortId, timeRange, page, callback);
    }

    public void searchResources(int type, String key, int page, ApiCallback2<MapResourceListItemRespone> callback) {
        // searchResources has three overloads with three targets: (type, key, page) reaches
        // searchResources, (type, page, key, pageSize) reaches searchResourceList, and (key, type,
        // pageSize, page) reaches searchAssistReviews. The position of key and the number of ints
        // decide which one runs.
        resources().searchResources(type, key, page, callback);
    }

    public void searchResourceList(int type, String key, int page, ApiCallback2<MapResourceListItemRespone> callback) {
        resources().searchResources(type, key, page, callback);
    }

    public void searchResources(int type, int page, String key, int pageSize, ApiCallback2<ResourceSearchRespone> callback) {
        // search with these four arguments makes the same call. search with a
        // HeadlineItemsListEntity callback and no pageSize goes to the headline group instead.
        resources().searchResourceList(type, page, key, pageSize, callback);
    }

    public void search(int type, int page, String key, int pageSize, ApiCallback2<ResourceSearchRespone> callback) {
        resources().searchResourceList(type, page, key, pageSize, callback);
    }

    public void searchResources(String key, int type, int pageSize, int page, ApiCallback2<ApiResponse<ResourceReviewListEntity>> callback) {
        // pageSize comes before page here, the reverse of the other search overloads, and the
        // answer is wrapped in ApiResponse.
        resources().searchAssistReviews(key, type, pageSize, page, callback);
    }

    public void loadHotRecommend(int type, int page, ApiCallback2<MapReflashResource> callback) {
        // Five names reach loadEditorRecommendResources: loadHotRecommend, loadMixedRecommend,
        // loadRecommendItems, loadRecommendResource and getTopRecommend.
        resources().loadEditorRecommendResources(type, page, callback);
    }

    public void loadMixedRecommend(int type, int page, ApiCallback2<MapReflashResource> callback) {
        resources().loadEditorRecommendResources(type, page, callback);
    }

    public void loadRecommendItems(int type, int page, ApiCallback2<MapReflashResource> callback) {
        resources().loadEditorRecommendResources(type, page, callback);
    }

    public void loadRecommendResource(int type, int page, ApiCallback2<MapReflashResource> callback) {
        resources().loadEditorRecommendResources(type, page, callback);
    }

    public void getTopRecommend(int type, int page, ApiCallback2<MapReflashResource> callback) {
        resources().loadEditorRecommendResources(type, page, callback);
    }

    public void loadProjectDetail(int type, String groupId, int page, ApiCallback2<ApiResponse<McResourceProjectDetailEntity>> callback) {
        // loadProjectDetail, getProjectDetail and getProjectResources reach
        // loadResourceGroupDetail, with groupId as a String. loadProjectDetail with two ints and a
        // HeadlineProjectDetailResult callback goes to the headline group instead.
        resources().loadResourceGroupDetail(type, groupId, page, callback);
    }

    public void getProjectDetail(int type, String groupId, int page, ApiCallback2<ApiResponse<McResourceProjectDetailEntity>> callback) {
        resources().loadResourceGroupDetail(type, groupId, page, callback);
    }

    public void getProjectResources(int type, String groupId, int page, ApiCallback2<ApiResponse<McResourceProjectDetailEntity>> callback) {
        resources().loadResourceGroupDetail(type, groupId, page, callback);
    }

    public void getResourceDetail(String resourceId, ApiCallback2<ResourceDetailRespone> callback) {
        // getResourceDetail and getSeedDetail make one call that takes the id as a String.
        // loadExpandPackDetail takes a long id and reaches loadExpResourceDetail.
        resources().loadResourceDetail(resourceId, callback);
    }

    public void getSeedDetail(String resourceId, ApiCallback2<ResourceDetailRespone> callback) {
        resources().loadResourceDetail(resourceId, callback);
    }

    public void loadExpandPackDetail(long resourceId, ApiCallback2<ApiResponse<ExpResourceDetailResult>> callback) {
        resources().loadExpResourceDetail(resourceId, callback);
    }

    public void loadResourceGroups(int page, ApiCallback2<ApiResponse<ResourceGroupResult>> callback) {
        // loadResourceGroups and requestProjectGroups reach different methods: the first takes
        // only a page, the second a page and a page size, and they answer with different types.
        resources().loadResourceGroupInfos(page, callback);
    }

    public void requestProjectGroups(int page, int pageSize, ApiCallback2<McResourceProjectListGroup> callback) {
        resources().loadResourceGroupList(page, pageSize, callback);
    }

    public void requestClassifyList(int type, ApiCallback2<McResourceClassifyList> callback) {
        // requestClassifyList reaches loadResourceClassify, and getClassifyList reaches
        // loadResourceClassifyOnly. Despite the similar names they are separate requests that
        // share one answer type.
        resources().loadResourceClassify(type, callback);
    }

    public void getClassifyList(int type, ApiCallback2<McResourceClassifyList> callback) {
        resources().loadResourceClassifyOnly(type, callback);
    }

    public void requestClassifyListByKeyword(int type, String classifyIds, ApiCallback2<McResourceClassifyList> callback) {
        // classifyIds travels as a single String; joining several ids is up to the caller.
        resources().loadResourceAttrs(type, classifyIds, callback);
    }

    public void getHotReviewList(int type, int pageSize, int page, ApiCallback2<ResourceReviewListEntity> callback) {
        // Both review lists take pageSize before page and pass them on in that order.
        resources().loadAssistHotReviews(type, pageSize, page, callback);
    }

    public void getLatestReviewList(int type, int pageSize, int page, ApiCallback2<ResourceReviewListEntity> callback) {
        resources().loadAssistLatestReviews(type, pageSize, page, callback);
    }

    public void requestHotWords(int type, ApiCallback2<String> callback) {
        // requestHotWords, fetchHotWords and getHotWords make one call, and the keywords arrive as
        // a plain String.
        resources().loadHotSearchKeywords(type, callback);
    }

    public void fetchHotWords(int type, ApiCallback2<String> callback) {
        resources().loadHotSearchKeywords(type, callback);
    }

    public void getHotWords(int type, ApiCallback2<String> callback) {
        resources().loadHotSearchKeywords(type, callback);
    }

    public void checkReport(String resourceId, ApiCallback2<JSONObject> callback) {
        // checkReport and checkCanReport go to ContributeApi.loadJsonState, while checkReportable
        // goes to ResourceApiClient.canReportResource, so these three are not all aliases.
        contribute().loadJsonState(resourceId, callback);
    }

    public void checkCanReport(String resourceId, ApiCallback2<JSONObject> callback) {
        contribute().loadJsonState(resourceId, callback);
    }

    public void checkReportable(String resourceId, ApiCallback2<JSONObject> callback) {
        resources().canReportResource(resourceId, callback);
    }

    public void reportResource(String resourceId, String imagePath, String reason, int type, ApiCallback2<JSONObject> callback) {
        // On the contribution facade this method is overridden and goes to
        // ContributeApi.loadJsonWithParams instead, so the getter a screen used decides where a
        // report lands.
        resources().reportResource(resourceId, imagePath, reason, type, callback);
    }

    public LocalRes2onlineRespone fetchResources(int action, ApiCallback2<LocalRes2onlineRespone> callback, Object... args) {
        return users().fetchLocalResource(action, callback, args);
    }

    public LocalRes2onlineRespone getOnlineResources(int action, ApiCallback2<LocalRes2onlineRespone> callback, Object... args) {
        return users().fetchLocalResource(action, callback, args);
    }

    // versions, articles and config

    public void getVersionItems(String type, String parentType, ApiCallback2<VersionItems> callback) {
        // getVersionItems, loadVersionItems and getAttributeItems make one call, with type before
        // parentType.
        versions().loadVersionByKey(type, parentType, callback);
    }

    public void loadVersionItems(String type, String parentType, ApiCallback2<VersionItems> callback) {
        versions().loadVersionByKey(type, parentType, callback);
    }

    public void getAttributeItems(String type, String parentType, ApiCallback2<VersionItems> callback) {
        versions().loadVersionByKey(type, parentType, callback);
    }

    public void loadSubTypes(String articleType, ApiCallback2<ArticalSubTypeItems> callback) {
        // loadSubTypes passes a type to loadArticleSubTypesByKey. getHelpConfig calls
        // loadArticleSubTypes with no argument and answers with ApiResponse<String>.
        versions().loadArticleSubTypesByKey(articleType, callback);
    }

    public void getHelpConfig(ApiCallback2<ApiResponse<String>> callback) {
        versions().loadArticleSubTypes(callback);
    }

    public void getIpInfo(String ip, ApiCallback2<ApiResponse<IpInfo>> callback) {
        versions().loadIpInfo(ip, callback);
    }

    // headlines

    public void loadHeadlines(int page, String url, String typeCode, ApiCallback2<HeadlineItemsListEntity> callback) {
        // The four-argument loadHeadlines reaches loadHeadlineList with a String typeCode. The
        // facade's loadHeadlineList below reaches loadHeadlineFeed with an int page size, and the
        // one-argument loadHeadlines further down goes to the video group.
        headlines().loadHeadlineList(page, url, typeCode, callback);
    }

    public void loadHeadlineList(int page, String url, int pageSize, ApiCallback2<HeadlineItemsListEntity> callback) {
        // loadHeadlineList and loadHeadlineItems make one call.
        headlines().loadHeadlineFeed(page, url, pageSize, callback);
    }

    public void loadHeadlineItems(int page, String url, int pageSize, ApiCallback2<HeadlineItemsListEntity> callback) {
        headlines().loadHeadlineFeed(page, url, pageSize, callback);
    }

    public void searchHeadlines(int type, int page, String key, ApiCallback2<HeadlineItemsListEntity> callback) {
        // searchHeadlines and search(type, page, key, callback) make one call. The search overload
        // that also takes pageSize goes to the resource group.
        headlines().searchHeadlines(type, page, key, callback);
    }

    public void search(int type, int page, String key, ApiCallback2<HeadlineItemsListEntity> callback) {
        headlines().searchHeadlines(type, page, key, callback);
    }

    public void loadRecommend(String url, ApiCallback2<McResourceRecommendResult> callback) {
        // loadRecommend and loadRecommendBanner make one call.
        headlines().loadRecommendBanner(url, callback);
    }

    public void loadRecommendBanner(String url, ApiCallback2<McResourceRecommendResult> callback) {
        headlines().loadRecommendBanner(url, callback);
    }

    public void getHeadlineProjectList(int page, String url, ApiCallback2<HeadlineProjectResult> callback) {
        headlines().loadHeadlineProjects(page, url, callback);
    }

    public void loadProjectDetail(int page, int projectId, ApiCallback2<HeadlineProjectDetailResult> callback) {
        // Two ints and a HeadlineProjectDetailResult callback select this loadProjectDetail. The
        // one with a String groupId reaches the resource group.
        headlines().loadHeadlineProjectDetail(page, projectId, callback);
    }

    // favourites

    public void addFavorite(Map<String, ?> cookies, String token, long userId, String objectId, String objectType,
            String baseType, ApiCallback2<JSONObject> callback) {
        // The seven-argument addFavorite passes baseType through. The six-argument one below sends
        // an empty String in its place.
        favorites().fetchFavoriteInfo(cookies, token, userId, objectId, objectType, baseType, callback);
    }

    public void addFavorite(Map<String, ?> cookies, String token, long userId, String objectId, String objectType,
            ApiCallback2<JSONObject> callback) {
        favorites().fetchFavoriteInfo(cookies, token, userId, objectId, objectType, "", callback);
    }

    public void checkFavorite(Map<String, ?> cookies, String token, long userId, String objectId, String objectType,
            ApiCallback2<JSONObject> callback) {
        favorites().addFavorite(cookies, token, userId, objectId, objectType, callback);
    }

    public void cancelFavorite(Map<String, ?> cookies, String token, long userId, String objectId, String objectType,
            ApiCallback2<JSONObject> callback) {
        favorites().fetchFavoriteStatus(cookies, token, userId, objectId, objectType, callback);
    }

    public void removeFavorite(Map<String, ?> cookies, String token, long userId, String objectId, String objectType,
            ApiCallback2<JSONObject> callback) {
        favorites().fetchFavoriteStatus(cookies, token, userId, objectId, objectType, callback);
    }

    public void deleteFavorite(Map<String, ?> cookies, String token, long userId, String objectId, String objectType,
            ApiCallback2<JSONObject> callback) {
        favorites().fetchFavoriteStatus(cookies, token, userId, objectId, objectType, callback);
    }

    public void getFavoriteList(String objectType, int lastId, String sort, long userId, ApiCallback3<FavoriteArticalResult> callback) {
        // getFavoriteList has two overloads. This one reaches fetchArticleFavorites and answers
        // with FavoriteArticalResult; the one with a baseType reaches fetchResourceFavorites, as
        // loadFavoriteList does. Both take an ApiCallback3 rather than an ApiCallback2.
        favorites().fetchArticleFavorites(objectType, lastId, sort, userId, callback);
    }

    public void getFavoriteList(String objectType, int lastId, String sort, String baseType, long userId,
            ApiCallback3<FavoriteResResult> callback) {
        favorites().fetchResourceFavorites(objectType, lastId, sort, baseType, userId, callback);
    }

    public void loadFavoriteList(String objectType, int lastId, String sort, String baseType, long userId,
            ApiCallback3<FavoriteResResult> callback) {
        favorites().fetchResourceFavorites(objectType, lastId, sort, baseType, userId, callback);
    }

    // comments

    public void loadComments(long objectId, int objectType, int page, ApiCallback3<CommentListResult> callback) {
        // loadComments passes no page size to fetchCommentListPage; loadVipComments passes its own
        // pageSize to fetchCommentList.
        comments().fetchCommentListPage(objectId, objectType, page, callback);
    }

    public void loadVipComments(long objectId, int objectType, int page, int pageSize, ApiCallback3<CommentListResult> callback) {
        comments().fetchCommentList(objectId, objectType, page, pageSize, callback);
    }

    public void loadReplyList(long commentId, int page, ApiCallback3<CommentReplyResult> callback) {
        comments().fetchReplies(commentId, page, callback);
    }

    public void checkComment(long commentId, ApiCallback2<CommentCheckEntity> callback) {
        comments().checkComment(commentId, callback);
    }

    public void deleteComment(Map<String, String> cookies, String token, long userId, long commentId,
            ApiCallback2<BaseRespone> callback) {
        // deleteComment has two overloads. This cookie form goes to CommentApi and takes a
        // Map<String, String>; deleteComment(commentId, callback) below goes to
        // CommunityApi.deletePostReply.
        comments().deleteComment(cookies, token, userId, commentId, callback);
    }

    public void submitComment(Map<String, ?> cookies, String token, long userId, long replyToCommentId, String objectId,
            int objectType, String content, ApiCallback2<CommentSubmitResult> callback) {
        // The cookie form of submitComment goes to CommentApi. The form starting with (int type,
        // long postId, String text) goes to CommunityApi.addComment, as addComment does.
        comments().submitComment(cookies, token, userId, replyToCommentId, objectId, objectType, content, callback);
    }

    public void submitCommentReply(Map<String, ?> cookies, String token, long userId, String objectId, String commentId,
            String beReplyId, String content, ApiCallback2<CommentReplyResult> callback) {
        // submitCommentReply and replyComment make one call; objectId, commentId and beReplyId all
        // travel as Strings.
        comments().submitReply(cookies, token, userId, objectId, commentId, beReplyId, content, callback);
    }

    public void replyComment(Map<String, ?> cookies, String token, long userId, String objectId, String commentId,
            String beReplyId, String content, ApiCallback2<CommentReplyResult> callback) {
        comments().submitReply(cookies, token, userId, objectId, commentId, beReplyId, content, callback);
    }

    public void submitRating(Map<String, ?> cookies, String token, long userId, String objectId, int objectType,
            String content, int score, ApiCallback2<CommentRateSubmitResult> callback) {
        // score goes on as given, after the content text; no range is checked here.
        comments().submitRate(cookies, token, userId, objectId, objectType, content, score, callback);
    }

    public void likeComment(Map<String, ?> cookies, String token, long userId, String objectId, String commentId,
            ApiCallback2<JSONObject> callback) {
        comments().fetchCommentExtra(cookies, token, userId, objectId, commentId, callback);
    }

    public void likeReply(Map<String, ?> cookies, String token, long userId, String commentId, String replyId,
            ApiCallback2<CommentReplyLikeResult> callback) {
        // likeReply and likeCommentReply make one call.
        comments().likeReply(cookies, token, userId, commentId, replyId, callback);
    }

    public void likeCommentReply(Map<String, ?> cookies, String token, long userId, String commentId, String replyId,
            ApiCallback2<CommentReplyLikeResult> callback) {
        comments().likeReply(cookies, token, userId, commentId, replyId, callback);
    }

    public void getCommentLikeNum(Map<String, ?> cookies, String token, long userId, String objectId, String objectType,
            ApiCallback2<CommentLikeNumResult> callback) {
        // getCommentLikeNum and loadCommentLikeNum make one call.
        comments().fetchLikeCount(cookies, token, userId, objectId, objectType, callback);
    }

    public void loadCommentLikeNum(Map<String, ?> cookies, String token, long userId, String objectId, String objectType,
            ApiCallback2<CommentLikeNumResult> callback) {
        comments().fetchLikeCount(cookies, token, userId, objectId, objectType, callback);
    }

    public void getCommentFunctionStatus(Map<String, ?> cookies, String token, long userId, ApiCallback2<ApiResponse> callback) {
        // getCommentFunctionStatus and loadCommentFunctionStatus make one call that answers with a
        // raw ApiResponse.
        comments().fetchFunctionStatus(cookies, token, userId, callback);
    }

    public void loadCommentFunctionStatus(Map<String, ?> cookies, String token, long userId, ApiCallback2<ApiResponse> callback) {
        comments().fetchFunctionStatus(cookies, token, userId, callback);
    }

    // community

    public void getPostList(int type, int page, int pageSize, long forumId, int mention, ApiCallback2<PostList> callback) {
        // getPostList and getPostsByPublish make one call to getPostListWithPublishTime, with type
        // first.
        community().getPostListWithPublishTime(type, page, pageSize, forumId, mention, callback);
    }

    public void getPostsByPublish(int type, int page, int pageSize, long forumId, int mention, ApiCallback2<PostList> callback) {
        community().getPostListWithPublishTime(type, page, pageSize, forumId, mention, callback);
    }

    public void getPostsByReply(int page, int pageSize, long forumId, int mention, ApiCallback2<PostList> callback) {
        // getPostsByReply and the five-argument getHotPosts both reach getPostListWithReplyTime.
        // Adding the order argument switches getHotPosts to getHotPostList.
        community().getPostListWithReplyTime(page, pageSize, forumId, mention, callback);
    }

    public void getHotPosts(int page, int pageSize, long forumId, int mention, ApiCallback2<PostList> callback) {
        community().getPostListWithReplyTime(page, pageSize, forumId, mention, callback);
    }

    public void getHotPosts(int page, int pageSize, long forumId, int mention, int order, ApiCallback2<PostList> callback) {
        community().getHotPostList(page, pageSize, forumId, mention, order, callback);
    }

    public void getBestPosts(int page, int pageSize, long forumId, int type, ApiCallback2<PostList> callback) {
        // type comes after forumId here, unlike getPostList, where it comes first.
        community().getBestPostList(page, pageSize, forumId, type, callback);
    }

    public void getRecommendPosts(int page, int pageSize, long forumId, int mention, ApiCallback2<PostList> callback) {
        // getRecommendPosts with paging reaches getRecommendPostList; the form that takes only a
        // callback reaches getRandomHotPosts.
        community().getRecommendPostList(page, pageSize, forumId, mention, callback);
    }

    public void getRecommendPosts(ApiCallback2<PostList> callback) {
        community().getRandomHotPosts(callback);
    }

    public void getTopPosts(int type, long forumId, int mention, ApiCallback2<PostList> callback) {
        // getTopPosts and getTopPostList make one call with no page arguments.
        community().getTopestPostList(type, forumId, mention, callback);
    }

    public void getTopPostList(int type, long forumId, int mention, ApiCallback2<PostList> callback) {
        community().getTopestPostList(type, forumId, mention, callback);
    }

    public void loadGroupPosts(int page, int pageSize, long groupId, ApiCallback2<PostList> callback) {
        community().getGroupOwnerPostList(page, pageSize, groupId, callback);
    }

    public void getAttentionPosts(int page, int pageSize, ApiCallback2<PostList> callback) {
        community().getAttendPostList(page, pageSize, callback);
    }

    public void getUserPosts(long userId, int page, long lastId, ApiCallback2<PostList> callback) {
        // User posts and user replies page with both a page number and a lastId, passed in that
        // order; the favourite list takes no lastId.
        community().getMyPostList(userId, page, lastId, callback);
    }

    public void getFavoritePosts(long userId, int page, ApiCallback2<PostList> callback) {
        community().getMyFavoritePostList(userId, page, callback);
    }

    public void getUserReplies(long userId, int page, long lastId, ApiCallback2<PostReplyList> callback) {
        community().getMyReplyList(userId, page, lastId, callback);
    }

    public void searchPosts(int page, int pageSize, String key, long forumId, ApiCallback2<ApiResponse<PostList>> callback) {
        // searchPosts answers with ApiResponse<PostList>, unlike the plain PostList of the other
        // post lists.
        community().searchPost(page, pageSize, key, forumId, callback);
    }

    public void getForumList(int page, int pageSize, ApiCallback2<ForumList> callback) {
        // getForumList(page, pageSize) and getJoinedForumList make one call. getForumList with a
        // type reaches getVFansForumList instead.
        community().getForumList(page, pageSize, callback);
    }

    public void getJoinedForumList(int page, int pageSize, ApiCallback2<ForumList> callback) {
        community().getForumList(page, pageSize, callback);
    }

    public void getForumList(int page, int pageSize, int type, ApiCallback2<ForumList> callback) {
        community().getVFansForumList(page, pageSize, type, callback);
    }

    public void getForumInfo(int type, long forumId, ApiCallback2<Forum> callback) {
        // getForumInfo, getForum and loadForum make one call.
        community().getForumInfo(type, forumId, callback);
    }

    public void getForum(int type, long forumId, ApiCallback2<Forum> callback) {
        community().getForumInfo(type, forumId, callback);
    }

    public void loadForum(int type, long forumId, ApiCallback2<Forum> callback) {
        community().getForumInfo(type, forumId, callback);
    }

    public void getPostDetail(long postId, ApiCallback2<ApiResponse<PostDetail>> callback) {
        // getPostDetail(postId) and getPostInfo reach CommunityApi.getPostDetail. getPostDetail
        // with page and order reaches getPostView, as getPostComments does.
        community().getPostDetail(postId, callback);
    }

    public void getPostInfo(long postId, ApiCallback2<ApiResponse<PostDetail>> callback) {
        community().getPostDetail(postId, callback);
    }

    public void getPostDetail(long postId, int page, boolean ascending, ApiCallback2<ApiResponse<PostDetail>> callback,
            long... commentIds) {
        // commentIds is varargs and may be empty; it goes on as the same array.
        community().getPostView(postId, page, ascending, callback, commentIds);
    }

    public void getPostComments(long postId, int page, boolean ascending, ApiCallback2<ApiResponse<PostDetail>> callback,
            long... commentIds) {
        community().getPostView(postId, page, ascending, callback, commentIds);
    }

    public void getAuthorComments(long postId, int page, boolean ascending, long userId,
            ApiCallback2<ApiResponse<PostDetail>> callback) {
        // ascending and userId go on in the order given, ahead of the callback.
        community().getPostDetailByUser(postId, page, ascending, userId, callback);
    }

    public void getRefResources(long postId, ApiCallback2<RefResourceList> callback) {
        community().getPostRefResources(postId, callback);
    }

    public void getForumOperations(long userId, long forumId, int type, ApiCallback2<ApiResponse<ForumOperationList>> callback) {
        community().getManagerUserRole(userId, forumId, type, callback);
    }

    public void getForbidReasons(ApiCallback2<ApiResponse> callback) {
        community().getForbidReasons(callback);
    }

    public void getConfig(ApiCallback2<ApiResponse> callback) {
        community().getForbidReasons(callback);
    }

    public void checkCanComment(long postId, long userId, ApiCallback2<ApiResponse<PostCanComment>> callback) {
        // checkCanComment and checkCanSubmit make one call and answer wrapped in ApiResponse.
        // checkCanPost and checkCanEditPost share canSubmitPost and answer with a bare
        // PostCanComment.
        community().canPostComment(postId, userId, callback);
    }

    public void checkCanSubmit(long postId, long userId, ApiCallback2<ApiResponse<PostCanComment>> callback) {
        community().canPostComment(postId, userId, callback);
    }

    public void checkCanPost(long forumId, long postId, ApiCallback2<PostCanComment> callback) {
        community().canSubmitPost(forumId, postId, callback);
    }

    public void checkCanEditPost(long forumId, long postId, ApiCallback2<PostCanComment> callback) {
        community().canSubmitPost(forumId, postId, callback);
    }

    public void checkForumEditPermission(long forumId, int type, ApiCallback2<PostCanComment> callback) {
        // Reaches canEditGroup; it is not an alias of the post checks above, though it shares
        // their answer type.
        community().canEditGroup(forumId, type, callback);
    }

    public void updateForumSetting(long forumId, String name, int type, String labels, ApiCallback2<ApiResponse<ForumResult>> callback) {
        // name, type and labels go on unchanged, with labels as a single String.
        community().editGroup(forumId, name, type, labels, callback);
    }

    public void addPost(String token, boolean savedraft, long forumId, int type, String title, String content,
            List<ContributeImageItem> images, List<McResources> resources, ApiCallback2<ApiResponse<Map<String, Long>>> callback) {
        // savedraft goes on as given. images and resources pass as the caller's lists; this method
        // neither copies nor checks them.
        community().addPost(token, savedraft, forumId, type, title, content, images, resources, callback);
    }

    public void editPost(String token, long forumId, long postId, int type, String title, String content,
            List<ContributeImageItem> images, List<McResources> resources, List<Integer> deletedImages,
            List<McResources> deletedResources, ApiCallback2<ApiResponse> callback) {
        // Carries the new images and resources plus deletedImages, as Integer ids, and
        // deletedResources, all passed as given.
        community().editPost(token, forumId, postId, type, title, content, images, resources, deletedImages, deletedResources, callback);
    }

    public void addComment(int type, long postId, String text, String token, List<ContributeImageItem> images,
            ApiCallback2<ApiResponse<CommentId>> callback, long... parentCommentIds) {
        // addComment and the community form of submitComment make one call. parentCommentIds is
        // varargs after the callback and may be empty.
        community().addComment(type, postId, text, token, images, callback, parentCommentIds);
    }

    public void submitComment(int type, long postId, String text, String token, List<ContributeImageItem> images,
            ApiCallback2<ApiResponse<CommentId>> callback, long... parentCommentIds) {
        community().addComment(type, postId, text, token, images, callback, parentCommentIds);
    }

    public void uploadImages(int action, int type, int waterType, ArrayList<String> paths, Handler handler,
            ApiCallback2<ContributeUploadImagesResult> callback) {
        // uploadImages has three overloads with three targets. This one reaches
        // CommunityApi.uploadImages with a list of paths, the one with a host and one path reaches
        // ContributeApi.uploadCoverImage, and the one with four paths reaches uploadScreenshots.
        community().uploadImages(action, type, waterType, paths, handler, callback);
    }

    public void uploadContributeImages(int action, int type, int waterType, ArrayList<String> paths, Handler handler,
            ApiCallback2<ContributeUploadImagesResult> callback) {
        // uploadContributeImages also reaches CommunityApi.uploadImages, not the contribution
        // group.
        community().uploadImages(action, type, waterType, paths, handler, callback);
    }

    public void likePost(long postId, ApiCallback2<ApiResponse> callback, long... userIds) {
        // userIds is varargs after the callback and may be empty.
        community().lightPost(postId, callback, userIds);
    }

    public void collect(long postId, ApiCallback2<ApiResponse> callback) {
        // collect and collectPost make one call; cancelCollect, cancelCollectPost and
        // removeFavoritePost all reach uncollectPost.
        community().collectPost(postId, callback);
    }

    public void collectPost(long postId, ApiCallback2<ApiResponse> callback) {
        community().collectPost(postId, callback);
    }

    public void cancelCollect(long postId, ApiCallback2<ApiResponse> callback) {
        community().uncollectPost(postId, callback);
    }

    public void cancelCollectPost(long postId, ApiCallback2<ApiResponse> callback) {
        community().uncollectPost(postId, callback);
    }

    public void removeFavoritePost(long postId, ApiCallback2<ApiResponse> callback) {
        community().uncollectPost(postId, callback);
    }

    public void deletePost(long postId, ApiCallback2<ApiResponse> callback) {
        // adminDeletePost and deletePostByAdmin reach deletePostByModerator; adminDeleteComment
        // and deleteCommentByAdmin reach deletePostReplyByModerator.
        community().deletePost(postId, callback);
    }

    public void deleteComment(long commentId, ApiCallback2<ApiResponse> callback) {
        community().deletePostReply(commentId, callback);
    }

    public void adminDeletePost(long postId, ApiCallback2<ApiResponse> callback) {
        community().deletePostByModerator(postId, callback);
    }

    public void deletePostByAdmin(long postId, ApiCallback2<ApiResponse> callback) {
        community().deletePostByModerator(postId, callback);
    }

    public void adminDeleteComment(long commentId, ApiCallback2<ApiResponse> callback) {
        community().deletePostReplyByModerator(commentId, callback);
    }

    public void deleteCommentByAdmin(long commentId, ApiCallback2<ApiResponse> callback) {
        community().deletePostReplyByModerator(commentId, callback);
    }

    public void toggleTop(String postId, ApiCallback2<BaseRespone> callback) {
        // The toggles take the post id as a String, unlike the long ids above. Each pair of names
        // makes one call, and toggleRecommend has no second name.
        community().topestComment(postId, callback);
    }

    public void toggleTopPost(String postId, ApiCallback2<BaseRespone> callback) {
        community().topestComment(postId, callback);
    }

    public void toggleBest(String postId, ApiCallback2<BaseRespone> callback) {
        community().bestComment(postId, callback);
    }

    public void toggleBestPost(String postId, ApiCallback2<BaseRespone> callback) {
        community().bestComment(postId, callback);
    }

    public void toggleLock(String postId, ApiCallback2<BaseRespone> callback) {
        community().lockComment(postId, callback);
    }

    public void toggleLockPost(String postId, ApiCallback2<BaseRespone> callback) {
        community().lockComment(postId, callback);
    }

    public void toggleRecommend(String postId, ApiCallback2<BaseRespone> callback) {
        community().recommendComment(postId, callback);
    }

    public void getActiveMembers(long groupId, int page, int pageSize, ApiCallback2<ApiResponse<VfansMemberResult>> callback) {
        // groupId, page and pageSize go on in that order, and the answer is wrapped in
        // ApiResponse.
        community().getGroupActivityMembers(groupId, page, pageSize, callback);
    }

    public void getBlacklist(long forumId, int page, int pageSize, ApiCallback2<UserInfoItems> callback) {
        community().getGroupBlackList(forumId, page, pageSize, callback);
    }

    public void getAdmins(long forumId, ApiCallback2<UserInfoItems> callback) {
        community().getGroupInfo(forumId, callback);
    }

    public void loadGroupMembers(long groupId, ApiCallback2<GroupMember> callback) {
        community().getGroupMembers(groupId, callback);
    }

    public void loadGroupWorks(int page, int pageSize, long groupId, ApiCallback2<ApiResponse<VfansWorkResult>> callback) {
        // page and pageSize come before groupId here, the reverse of getActiveMembers.
        community().getGroupWorks(page, pageSize, groupId, callback);
    }

    public void joinVfansGroup(long groupId, ApiCallback2<ApiResponse> callback) {
        community().joinGroup(groupId, callback);
    }

    public void quitVfansGroup(long groupId, ApiCallback2<ApiResponse> callback) {
        community().getGroupManagers(groupId, callback);
    }

    public void getVfansInfo(long groupId, ApiCallback2<ApiResponse<VfansInfoResult>> callback) {
        community().quitGroup(groupId, callback);
    }

    public void getTopicList(int page, int pageSize, ApiCallback2<ApiResponse<MTopicResult>> callback) {
        // getTopicList, getForumTopics and searchForumTopics reach three different topic methods;
        // only the last two take a forum id.
        community().getMTopicList(page, pageSize, callback);
    }

    public void getForumTopics(int page, int pageSize, long forumId, ApiCallback2<ApiResponse<MTopicResult>> callback) {
        community().getMTopicOfForum(page, pageSize, forumId, callback);
    }

    public void searchForumTopics(int page, int pageSize, String key, long forumId, ApiCallback2<ApiResponse<MTopicResult>> callback) {
        community().searchMTopic(page, pageSize, key, forumId, callback);
    }

    // the user and the relations between users

    public void addAttention(int type, long userId, ApiCallback2<ApiResponse> callback) {
        // Seven names reach fetchUserState with the same (type, userId): addAttention, attendUser,
        // addRelation, addToBlacklist, follow, followUser and updateRelation. The facade adds
        // nothing to tell them apart, so the request can differ only by the type the caller
        // passes.
        users().fetchUserState(type, userId, callback);
    }

    public void attendUser(int type, long userId, ApiCallback2<ApiResponse> callback) {
        users().fetchUserState(type, userId, callback);
    }

    public void addRelation(int type, long userId, ApiCallback2<ApiResponse> callback) {
        users().fetchUserState(type, userId, callback);
    }

    public void addToBlacklist(int type, long userId, ApiCallback2<ApiResponse> callback) {
        users().fetchUserState(type, userId, callback);
    }

    public void follow(int type, long userId, ApiCallback2<ApiResponse> callback) {
        users().fetchUserState(type, userId, callback);
    }

    public void followUser(int type, long userId, ApiCallback2<ApiResponse> callback) {
        users().fetchUserState(type, userId, callback);
    }

    public void updateRelation(int type, long userId, ApiCallback2<ApiResponse> callback) {
        users().fetchUserState(type, userId, callback);
    }

    public void cancelAttention(int type, long userId, ApiCallback2<ApiResponse> callback) {
        // Six names reach deleteUserItem with the same (type, userId): cancelAttention,
        // cancelAttendUser, removeRelation, removeFromBlacklist, unfollow and unfollowUser. Again
        // only type can differ between them.
        users().deleteUserItem(type, userId, callback);
    }

    public void cancelAttendUser(int type, long userId, ApiCallback2<ApiResponse> callback) {
        users().deleteUserItem(type, userId, callback);
    }

    public void removeRelation(int type, long userId, ApiCallback2<ApiResponse> callback) {
        users().deleteUserItem(type, userId, callback);
    }

    public void removeFromBlacklist(int type, long userId, ApiCallback2<ApiResponse> callback) {
        users().deleteUserItem(type, userId, callback);
    }

    public void unfollow(int type, long userId, ApiCallback2<ApiResponse> callback) {
        users().deleteUserItem(type, userId, callback);
    }

    public void unfollowUser(int type, long userId, ApiCallback2<ApiResponse> callback) {
        users().deleteUserItem(type, userId, callback);
    }

    /** Whether the user may follow the other. */
    public void fetchAttendStatus(long userId, ApiCallback2<ApiResponse> callback) {
        users().removeUserFlags(userId, callback);
    }

    /** Whether the user may send the other a private message. */
    public void fetchPrivateMsgStatus(long userId, ApiCallback2<ApiResponse> callback) {
        // fetchPrivateMsgStatus and checkSendPermission make one call to fetchUserFlags.
        users().fetchUserFlags(userId, callback);
    }

    public void checkSendPermission(long userId, ApiCallback2<ApiResponse> callback) {
        users().fetchUserFlags(userId, callback);
    }

    public void fetchRelaCount(long userId, ApiCallback2<ApiResponse<UserRelaCount>> callback) {
        // fetchRelaCount and getRelaCount make one call.
        users().fetchUserRelaCount(userId, callback);
    }

    public void getRelaCount(long userId, ApiCallback2<ApiResponse<UserRelaCount>> callback) {
        users().fetchUserRelaCount(userId, callback);
    }

    public void fetchUserRelative(long userId, ApiCallback2<ApiResponse<UserRelativeResult>> callback) {
        // fetchUserRelative and getUserRelation make one call.
        users().fetchUserRelative(userId, callback);
    }

    public void getUserRelation(long userId, ApiCallback2<ApiResponse<UserRelativeResult>> callback) {
        users().fetchUserRelative(userId, callback);
    }

    public void fetchUserSettings(long userId, ApiCallback2<UserSettingsResult> callback) {
        users().fetchUserSettings(userId, callback);
    }

    public void getUserSettings(long userId, ApiCallback2<UserSettingsResult> callback) {
        users().fetchUserSettings(userId, callback);
    }

    public void updateUserSettings(long userId, UserSettings settings, int type, ApiCallback2<UserSettingsResult> callback) {
        // type goes on after the settings object; this is the one method here that calls
        // saveUserSettings.
        users().saveUserSettings(userId, settings, type, callback);
    }

    public void getUserSimple(long userId, ApiCallback2<UserSimple> callback) {
        users().fetchUserSimple(userId, callback);
    }

    public void fetchUserInfoList(List<Long> userIds, ApiCallback2<UserInfoList> callback) {
        // fetchUserInfoList and getUserSimpleList make one call with the caller's list of ids.
        users().fetchUserInfoList(userIds, callback);
    }

    public void getUserSimpleList(List<Long> userIds, ApiCallback2<UserInfoList> callback) {
        users().fetchUserInfoList(userIds, callback);
    }

    public void fetchWorkCount(long userId, ApiCallback2<UserWorkCountRespone> callback) {
        users().fetchUserWorkCount(userId, callback);
    }

    public void fetchMedals(long userId, ApiCallback2<ApiResponse<UserMedalResult>> callback) {
        // fetchMedals reaches fetchUserMedals with UserMedalResult, while getUserMedals reaches
        // fetchMedalList with MedalListResult; they are separate requests.
        users().fetchUserMedals(userId, callback);
    }

    public void getUserMedals(long userId, ApiCallback2<ApiResponse<MedalListResult>> callback) {
        users().fetchMedalList(userId, callback);
    }

    public void loadMedalDetails(long userId, long medalId, ApiCallback2<ApiResponse<MedalDetailsResult>> callback) {
        users().fetchMedalDetails(userId, medalId, callback);
    }

    public void getUserGradeDetail(long userId, ApiCallback2<ApiResponse<UserGradeDetailResult>> callback) {
        users().fetchUserGrade(userId, callback);
    }

    public void getSelbeZoToken(ApiCallback2<ApiResponse<SelbeZoTokenResult>> callback) {
        users().fetchSelbeZoToken(callback);
    }

    public void checkAccountCancellation(long userId, ApiCallback2<ApiResponse<AccountCancellationResponse>> callback) {
        users().fetchAccountCancellation(userId, callback);
    }

    /** Asks the server to cancel the user's account (the check above only reads its state). */
    public void requestAccountCancellation(final long userId, final ApiCallback2<ApiResponse> callback) {
        // Runs on the executor from Engine.getInstance() rather than AsyncTask's default one.
        // doInBackground runs on that executor and onPostExecute on the main thread.
        new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                // A new UserApiImpl is built for each call instead of using the cached
                // UserApiClient.
                return new UserApiImpl().fetchAccountCancellation(userId);
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                // A null or cancelled callback drops the answer, so a screen that cancels before
                // the answer arrives gets neither onSuccess nor onError.
                if (callback == null || callback.isCancelled()) {
                    return;
                }
                if (result == null) {
                    // A null result becomes onError with code 502 and a fixed Chinese message
                    // about failing to reach the server. Any non-null result, even one that
                    // reports a failure, goes to onSuccess.
                    callback.onError(502, "连接服务器失败");
                } else {
                    callback.onSuccess(result);
                }
            }
        }.executeOnExecutor(Engine.getInstance().getExecutor());
    }

    public void loadUserList(int type, String key, int page, ApiCallback2<ApiResponse<UserResult>> callback) {
        // loadUserList, searchUser and searchUsers(type, key, page) make one call to
        // fetchUserByName. searchUsers(key, page) without a type goes to the workshop group and
        // answers with a bare UserResult.
        users().fetchUserByName(type, key, page, callback);
    }

    public void searchUser(int type, String key, int page, ApiCallback2<ApiResponse<UserResult>> callback) {
        users().fetchUserByName(type, key, page, callback);
    }

    public void searchUsers(int type, String key, int page, ApiCallback2<ApiResponse<UserResult>> callback) {
        users().fetchUserByName(type, key, page, callback);
    }

    public void getUserList(long type, boolean self, long userId, int page, ApiCallback2<ApiResponse<UserResult>> callback) {
        // getUserList and getRelationUsers make one call. type is a long here, not an int as in
        // the relation changes above.
        users().fetchUserFollowers(type, self, userId, page, callback);
    }

    public void getRelationUsers(long type, boolean self, long userId, int page, ApiCallback2<ApiResponse<UserResult>> callback) {
        users().fetchUserFollowers(type, self, userId, page, callback);
    }

    public void getUserDownloads(int page, int objectType, long userId, int baseType, long lastId,
            ApiCallback2<UserDownloadResult> callback) {
        // page comes first and lastId last; both go on unchanged.
        users().fetchUserDownloads(page, objectType, userId, baseType, lastId, callback);
    }

    public void getMyComments(ApiCallback2<MyCommentResponse> callback, int page, Object... args) {
        // The callback comes first here, then page, then the varargs.
        users().fetchComments(callback, page, args);
    }

    public void reportInstalledApps(int count, String packageNames, String token, ApiCallback2<ApiResponse> callback) {
        // count and packageNames go on as given. packageNames is one String, so joining the names
        // is up to the caller.
        users().postUserData(count, packageNames, token, callback);
    }

    public void likeArticle(String objectType, String objectId, String subType, ApiCallback2<ApiResponse> callback) {
        users().postUserReport(objectType, objectId, subType, callback);
    }

    // sign-in

    public void signIn(ApiCallback2<SignHistoryRespone> callback, Object... args) {
        // signIn passes its varargs to fetchSignHistoryAll; getSignHistory reaches a different
        // method with no arguments.
        users().fetchSignHistoryAll(callback, args);
    }

    public void getSignHistory(ApiCallback2<ApiResponse<SignHistoryResult>> callback) {
        users().fetchSignHistoryResult(callback);
    }

    public void getSignRankList(ApiCallback2<SignRankRespone> callback, int rankType) {
        // The rank calls take the callback first and rankType last; getSignRankList and
        // getMySignRank reach separate methods.
        users().fetchSignRank(callback, rankType);
    }

    public void getMySignRank(ApiCallback2<MySignRankRespone> callback, int rankType) {
        users().fetchMySignRank(callback, rankType);
    }

    public void getLuckyInfo(ApiCallback2<ApiResponse<SignLuckyResult>> callback) {
        users().fetchSignLucky(callback);
    }

    public void getSignActivities(long activityId, long scheduleId, ApiCallback2<ApiResponse<SignActivityResult>> callback) {
        users().fetchSignActivity(activityId, scheduleId, callback);
    }

    public void resign(long ticketId, ApiCallback2<SignHistoryRespone> callback, String date) {
        // resign passes the date String last, after the callback, in the order fetchSignHistory
        // takes it.
        users().fetchSignHistory(ticketId, callback, date);
    }

    // login and the user's profile

    public void login(int type, ApiCallback2<LoginRespone> callback, Object... args) {
        // type goes first and the varargs last; neither is checked here.
        users().loginByType(type, callback, args);
    }

    public void bindAccount(ApiCallback2<LoginRespone> callback, Object... args) {
        users().fetchLoginStatus(callback, args);
    }

    public void logout(ApiCallback2<ApiResponse> callback) {
        // The id comes from Constant.UID, not from an argument, so logout acts on whatever that
        // shared value holds when it is called.
        users().deleteUserRecord(Constant.UID, callback);
    }

    public void modifyNickname(boolean withProp, ApiCallback2<LoginRespone> callback, Object... args) {
        // modifyNickname and updateUserInfo(withProp, callback, args) make one call to
        // fetchLoginInfo.
        users().fetchLoginInfo(withProp, callback, args);
    }

    public void updateUserInfo(boolean withProp, ApiCallback2<LoginRespone> callback, Object... args) {
        users().fetchLoginInfo(withProp, callback, args);
    }

    public void updateUserInfo(ApiCallback2<LoginRespone> callback, Object... args) {
        // Dropping the boolean changes the target: updateUserInfo(callback, args) reaches
        // fetchLoginSession, not fetchLoginInfo.
        users().fetchLoginSession(callback, args);
    }

    public void modifyAvatar(boolean withProp, ApiCallback2<LoginRespone> callback, Object... args) {
        // modifyAvatar and uploadAvatar make one call to fetchLoginAlt.
        users().fetchLoginAlt(withProp, callback, args);
    }

    public void uploadAvatar(boolean withProp, ApiCallback2<LoginRespone> callback, Object... args) {
        users().fetchLoginAlt(withProp, callback, args);
    }

    public void updateUserAttribute(ApiCallback2<LoginRespone> callback, Object... args) {
        users().refreshLogin(callback, args);
    }

    public void modifySchoolOrField(int type, long userId, String value, ApiCallback2<LoginRespone> callback) {
        // type, userId and the new value go on in that order.
        users().loginByAccount(type, userId, value, callback);
    }

    // messages

    public void fetchNotifyMessages(long lastId, long now, ApiCallback2<MessageListNotifyResult> callback) {
        // fetchNotifyMessages reaches fetchNotifyList, and fetchNotifyIndex reaches
        // fetchNotifyMessages. The two answer with different types, so check the target before
        // renaming either.
        messages().fetchNotifyList(lastId, now, callback);
    }

    public void fetchNotifyIndex(long lastId, long now, ApiCallback2<MessageCenterNotifyResult> callback) {
        messages().fetchNotifyMessages(lastId, now, callback);
    }

    public void fetchPrivateIndex(long lastId, long now, ApiCallback2<MessageCenterPrivateResult> callback) {
        messages().fetchPrivateCenterMessages(lastId, now, callback);
    }

    public void fetchPrivateMessages(long userId, ApiCallback2<MessageListPrivateResult> callback) {
        // fetchPrivateMessages and getLatestMessages make one call. getHistoryMessages adds lastId
        // and now and reaches fetchPagedPrivateMessages.
        messages().fetchPrivateMessages(userId, callback);
    }

    public void getLatestMessages(long userId, ApiCallback2<MessageListPrivateResult> callback) {
        messages().fetchPrivateMessages(userId, callback);
    }

    public void getHistoryMessages(long lastId, long now, long userId, ApiCallback2<MessageListPrivateResult> callback) {
        messages().fetchPagedPrivateMessages(lastId, now, userId, callback);
    }

    public void fetchSystemReply(long lastId, long now, int type, ApiCallback2<MessageCenterSystemReplyResult> callback) {
        // fetchSystemReply and loadSystemReply make one call.
        messages().fetchSystemReplies(lastId, now, type, callback);
    }

    public void loadSystemReply(long lastId, long now, int type, ApiCallback2<MessageCenterSystemReplyResult> callback) {
        messages().fetchSystemReplies(lastId, now, type, callback);
    }

    public void getGlobalCounts(ApiCallback2<ApiResponse<MessageGlobalCounts>> callback) {
        messages().fetchGlobalCounts(callback);
    }

    public void getMessageCounts(long queryTime, ApiCallback2<MessageGlobalCounts> callback) {
        // queryTime is the only argument, and the answer comes without the ApiResponse wrapper
        // that getGlobalCounts uses.
        messages().fetchGlobalCountsForUser(queryTime, callback);
    }

    public void getReplyMessages(long lastId, long now, int type, ApiCallback2<MessageListReplyResult> callback) {
        messages().fetchReplyMessages(lastId, now, type, callback);
    }

    public void getSystemMessages(long lastId, long now, ApiCallback2<MessageListSystemResult> callback) {
        messages().fetchSystemList(lastId, now, callback);
    }

    public void sendPrivateMessage(Map<String, ?> cookies, String token, long userId, String content, long toUserId,
            ApiCallback2<MessagePrivateSendResponeEntity> callback) {
        // content comes before toUserId here, and both come after userId.
        messages().sendPrivateMessage(cookies, token, userId, content, toUserId, callback);
    }

    public void deleteSystemMessages(Map<String, ?> cookies, String token, long userId, String ids, ApiCallback2<JSONObject> callback) {
        // deleteSystemMessages reaches queryJson and deleteMessages reaches queryJsonSecondary;
        // both take the ids as one String.
        messages().queryJson(cookies, token, userId, ids, callback);
    }

    public void deleteMessages(Map<String, ?> cookies, String token, long userId, String ids, ApiCallback2<JSONObject> callback) {
        messages().queryJsonSecondary(cookies, token, userId, ids, callback);
    }

    public void confirmNotifyMessages(Map<String, ?> cookies, String token, long userId, int type, String ids,
            ApiCallback2<JSONObject> callback) {
        // confirmNotifyMessages and reportMessagesRead make one call to queryJsonPaged, with type
        // before ids.
        messages().queryJsonPaged(cookies, token, userId, type, ids, callback);
    }

    public void reportMessagesRead(Map<String, ?> cookies, String token, long userId, int type, String ids,
            ApiCallback2<JSONObject> callback) {
        messages().queryJsonPaged(cookies, token, userId, type, ids, callback);
    }

    // contributions

    public void checkAuth(Map<String, ?> cookies, String token, long userId, int type, String version,
            ApiCallback2<ContributeCheckAuthResult> callback) {
        // checkAuth and checkContributeAuth make one call; version travels as a String.
        contribute().checkAuth(cookies, token, userId, type, version, callback);
    }

    public void checkContributeAuth(Map<String, ?> cookies, String token, long userId, int type, String version,
            ApiCallback2<ContributeCheckAuthResult> callback) {
        contribute().checkAuth(cookies, token, userId, type, version, callback);
    }

    public void getContributeDetails(Map<String, ?> cookies, String token, long userId, String resourceId,
            ApiCallback2<ContributeDetailsResult> callback) {
        // getContributeDetails, fetchDetails and getResourceDetails make one call.
        contribute().loadDetails(cookies, token, userId, resourceId, callback);
    }

    public void fetchDetails(Map<String, ?> cookies, String token, long userId, String resourceId,
            ApiCallback2<ContributeDetailsResult> callback) {
        contribute().loadDetails(cookies, token, userId, resourceId, callback);
    }

    public void getResourceDetails(Map<String, ?> cookies, String token, long userId, String resourceId,
            ApiCallback2<ContributeDetailsResult> callback) {
        contribute().loadDetails(cookies, token, userId, resourceId, callback);
    }

    public void checkFile(Map<String, ?> cookies, String token, long userId, String fileName, String md5, int type,
            ApiCallback2<JSONObject> callback) {
        // checkFile, validateResource and postSkinDirect make one call to loadJsonWithCookies with
        // fileName, md5 and type.
        contribute().loadJsonWithCookies(cookies, token, userId, fileName, md5, type, callback);
    }

    public void validateResource(Map<String, ?> cookies, String token, long userId, String fileName, String md5, int type,
            ApiCallback2<JSONObject> callback) {
        contribute().loadJsonWithCookies(cookies, token, userId, fileName, md5, type, callback);
    }

    public void postSkinDirect(Map<String, ?> cookies, String token, long userId, String fileName, String md5, int type,
            ApiCallback2<JSONObject> callback) {
        contribute().loadJsonWithCookies(cookies, token, userId, fileName, md5, type, callback);
    }

    public void getThemeDetails(String id, ApiCallback2<ContributeThemeDetailsResult> callback) {
        // Four names reach loadThemeDetails: getThemeDetails, fetchThemeDetails,
        // getThemeResourceDetails and getThemeContributeDetails.
        contribute().loadThemeDetails(id, callback);
    }

    public void fetchThemeDetails(String id, ApiCallback2<ContributeThemeDetailsResult> callback) {
        contribute().loadThemeDetails(id, callback);
    }

    public void getThemeResourceDetails(String id, ApiCallback2<ContributeThemeDetailsResult> callback) {
        contribute().loadThemeDetails(id, callback);
    }

    public void getThemeContributeDetails(String id, ApiCallback2<ContributeThemeDetailsResult> callback) {
        contribute().loadThemeDetails(id, callback);
    }

    public void getContributeEditInfo(int type, ApiCallback2<ContributeEditResult> callback) {
        // Four names reach loadEdit: getContributeEditInfo, loadContributeEdit,
        // loadContributeEditInfo and loadEditInfo.
        contribute().loadEdit(type, callback);
    }

    public void loadContributeEdit(int type, ApiCallback2<ContributeEditResult> callback) {
        contribute().loadEdit(type, callback);
    }

    public void loadContributeEditInfo(int type, ApiCallback2<ContributeEditResult> callback) {
        contribute().loadEdit(type, callback);
    }

    public void loadEditInfo(int type, ApiCallback2<ContributeEditResult> callback) {
        contribute().loadEdit(type, callback);
    }

    public void validateContribute(int type, String themeId, String name, String md5,
            ApiCallback2<ContributeThemeValidateResult> callback) {
        // The facade's validateContribute reaches ContributeApi.validateTheme, while the facade's
        // own validateTheme below reaches validateThemeByKey; the names do not line up.
        contribute().validateTheme(type, themeId, name, md5, callback);
    }

    public void validateTheme(String fileName, String md5, int type, ApiCallback2<ContributeThemeValidateResult> callback) {
        // Five names reach validateThemeByKey with (fileName, md5, type): validateTheme,
        // validateThemeFile, validateThemeResource, validateThemeContribute and
        // validateSkinUpload.
        contribute().validateThemeByKey(fileName, md5, type, callback);
    }

    public void validateThemeFile(String fileName, String md5, int type, ApiCallback2<ContributeThemeValidateResult> callback) {
        contribute().validateThemeByKey(fileName, md5, type, callback);
    }

    public void validateThemeResource(String fileName, String md5, int type, ApiCallback2<ContributeThemeValidateResult> callback) {
        contribute().validateThemeByKey(fileName, md5, type, callback);
    }

    public void validateThemeContribute(String fileName, String md5, int type, ApiCallback2<ContributeThemeValidateResult> callback) {
        contribute().validateThemeByKey(fileName, md5, type, callback);
    }

    public void validateSkinUpload(String fileName, String md5, int type, ApiCallback2<ContributeThemeValidateResult> callback) {
        contribute().validateThemeByKey(fileName, md5, type, callback);
    }

    public void getReviewDetails(String id, ApiCallback2<ContributeReviewDetailsResult> callback) {
        contribute().loadReviewDetails(id, callback);
    }

    public void verifyResource(String id, int result, ApiCallback2<JSONObject> callback) {
        // verifyResource and submitReview make one call; result is an int passed unchanged.
        contribute().loadContributeJson(id, result, callback);
    }

    public void submitReview(String id, int result, ApiCallback2<JSONObject> callback) {
        contribute().loadContributeJson(id, result, callback);
    }

    public void withdrawContribute(String id, ApiCallback2<JSONObject> callback) {
        contribute().loadJsonByName(id, callback);
    }

    public void getContributeRightInfo(long userId, ApiCallback2<ContributeRightInfoResult> callback) {
        contribute().loadRightInfo(userId, callback);
    }

    public void getContributeStateList(int page, ApiCallback2<ContributeNewStateListResult> callback) {
        // getContributeStateList and getContributeThemeStateList reach different methods and
        // answer with different types.
        contribute().loadNewStateList(page, callback);
    }

    public void getContributeThemeStateList(int page, ApiCallback2<ContributeThemeStateListResult> callback) {
        contribute().loadThemeStateList(page, callback);
    }

    public void getContributeThemeAuth(long themeId, ApiCallback2<ContributeThemeAuthResult> callback) {
        contribute().loadThemeAuth(themeId, callback);
    }

    public void getContributeThemes(ApiCallback2<ContributeThemeResult> callback) {
        contribute().loadTheme(callback);
    }

    public void loadContributeDetails(String id, String resourceId, ApiCallback2<ContributeNewDetailsResult> callback) {
        contribute().loadNewDetails(id, resourceId, callback);
    }

    public void getUserContributions(long userId, int page, ApiCallback2<UserContributeResult> callback) {
        contribute().loadUserContributes(userId, page, callback);
    }

    public void uploadFile(String host, Map<String, ?> cookies, String token, long userId, String dir, String filePath,
            Handler handler, ApiCallback2<ContributeUploadFileResult> callback) {
        contribute().uploadFile(host, cookies, token, userId, dir, filePath, handler, callback);
    }

    public void uploadImages(String host, Map<String, ?> cookies, String token, long userId, String type, String waterType,
            String path, Handler handler, String endpoint, ApiCallback2<ContributeUploadImagesResult> callback) {
        // Five names reach uploadCoverImage with the same ten arguments: the host-and-one-path
        // uploadImages, uploadImage, uploadCoverImage, uploadTempImage and uploadImagesTemporary.
        contribute().uploadCoverImage(host, cookies, token, userId, type, waterType, path, handler, endpoint, callback);
    }

    public void uploadImage(String host, Map<String, ?> cookies, String token, long userId, String type, String waterType,
            String path, Handler handler, String endpoint, ApiCallback2<ContributeUploadImagesResult> callback) {
        contribute().uploadCoverImage(host, cookies, token, userId, type, waterType, path, handler, endpoint, callback);
    }

    public void uploadCoverImage(String host, Map<String, ?> cookies, String token, long userId, String type, String waterType,
            String path, Handler handler, String endpoint, ApiCallback2<ContributeUploadImagesResult> callback) {
        contribute().uploadCoverImage(host, cookies, token, userId, type, waterType, path, handler, endpoint, callback);
    }

    public void uploadTempImage(String host, Map<String, ?> cookies, String token, long userId, String type, String waterType,
            String path, Handler handler, String endpoint, ApiCallback2<ContributeUploadImagesResult> callback) {
        contribute().uploadCoverImage(host, cookies, token, userId, type, waterType, path, handler, endpoint, callback);
    }

    public void uploadImagesTemporary(String host, Map<String, ?> cookies, String token, long userId, String type,
            String waterType, String path, Handler handler, String endpoint, ApiCallback2<ContributeUploadImagesResult> callback) {
        contribute().uploadCoverImage(host, cookies, token, userId, type, waterType, path, handler, endpoint, callback);
    }

    public void uploadImages(String host, Map<String, ?> cookies, String token, long userId, String type, String waterType,
            String path1, String path2, String path3, String path4, Handler handler,
            ApiCallback2<ContributeUploadImagesResult> callback) {
        // Four separate path Strings rather than a list; the four-path uploadImages reaches
        // uploadScreenshots.
        contribute().uploadScreenshots(host, cookies, token, userId, type, waterType, path1, path2, path3, path4, handler, callback);
    }

    public void submitContribute(long neteaseId, int addonId, String themeId, String desc, int official, String note,
            String token, String mcVersion, String appVersion, String md5, String typeId, String baseType, String category,
            String definition, String name, String description, String cover, String size, String fileUrl,
            List<ContributeImageItem> images, ApiCallback2<ContributeSubmitResult> callback) {
        // The two submitContribute overloads are told apart by their first parameter. A long first
        // reaches ContributeApi.submitContribute, with themeId as a String; a String cover first
        // reaches submitContributeWithCookies.
        contribute().submitContribute(neteaseId, addonId, themeId, desc, official, note, token, mcVersion, appVersion, md5,
                typeId, baseType, category, definition, name, description, cover, size, fileUrl, images, callback);
    }

    /** A contribution to a theme. */
    public void submitThemeContribute(long neteaseId, int addonId, String cover, String token, String mcVersion,
            String appVersion, String md5, long themeId, String typeId, String baseType, String versionId, String definition,
            String name, String description, String coverKey, String size, String fileUrl, List<ContributeImageItem> images,
            ApiCallback2<ContributeSubmitResult> callback) {
        // submitThemeContribute, submitSkinToTheme and submitThemeResource make one call to
        // submitContributeTimed, with themeId as a long; all nineteen arguments go on in order.
        contribute().submitContributeTimed(neteaseId, addonId, cover, token, mcVersion, appVersion, md5, themeId, typeId,
                baseType, versionId, definition, name, description, coverKey, size, fileUrl, images, callback);
    }

    public void submitSkinToTheme(long neteaseId, int addonId, String cover, String token, String mcVersion,
            String appVersion, String md5, long themeId, String typeId, String baseType, String versionId, String definition,
            String name, String description, String coverKey, String size, String fileUrl, List<ContributeImageItem> images,
            ApiCallback2<ContributeSubmitResult> callback) {
        contribute().submitContributeTimed(neteaseId, addonId, cover, token, mcVersion, appVersion, md5, themeId, typeId,
                baseType, versionId, definition, name, description, coverKey, size, fileUrl, images, callback);
    }

    public void submitThemeResource(long neteaseId, int addonId, String cover, String token, String mcVersion,
            String appVersion, String md5, long themeId, String typeId, String baseType, String versionId, String definition,
            String name, String description, String coverKey, String size, String fileUrl, List<ContributeImageItem> images,
            ApiCallback2<ContributeSubmitResult> callback) {
        contribute().submitContributeTimed(neteaseId, addonId, cover, token, mcVersion, appVersion, md5, themeId, typeId,
                baseType, versionId, definition, name, description, coverKey, size, fileUrl, images, callback);
    }

    /** A contribution of a resource of the user's own. */
    public void submitContribute(String cover, Map<String, ?> cookies, String token, long userId, String mcVersion,
            String appVersion, String md5, String resourceId, String typeId, String baseType, String versionId,
            String definition, String name, String description, String coverKey, String size, String fileUrl,
            List<ContributeImageItem> images, ApiCallback2<ContributeSubmitResult> callback) {
        // The cookie form of submitContribute, submitResource and submitSkinResource make one call
        // to submitContributeWithCookies; all nineteen arguments go on in order.
        contribute().submitContributeWithCookies(cover, cookies, token, userId, mcVersion, appVersion, md5, resourceId,
                typeId, baseType, versionId, definition, name, description, coverKey, size, fileUrl, images, callback);
    }

    public void submitResource(String cover, Map<String, ?> cookies, String token, long userId, String mcVersion,
            String appVersion, String md5, String resourceId, String typeId, String baseType, String versionId,
            String definition, String name, String description, String coverKey, String size, String fileUrl,
            List<ContributeImageItem> images, ApiCallback2<ContributeSubmitResult> callback) {
        contribute().submitContributeWithCookies(cover, cookies, token, userId, mcVersion, appVersion, md5, resourceId,
                typeId, baseType, versionId, definition, name, description, coverKey, size, fileUrl, images, callback);
    }

    public void submitSkinResource(String cover, Map<String, ?> cookies, String token, long userId, String mcVersion,
            String appVersion, String md5, String resourceId, String typeId, String baseType, String versionId,
            String definition, String name, String description, String coverKey, String size, String fileUrl,
            List<ContributeImageItem> images, ApiCallback2<ContributeSubmitResult> callback) {
        contribute().submitContributeWithCookies(cover, cookies, token, userId, mcVersion, appVersion, md5, resourceId,
                typeId, baseType, versionId, definition, name, description, coverKey, size, fileUrl, images, callback);
    }

    // videos

    public void getGroupVideos(long groupId, int page, int pageSize, long lastId,
            ApiCallback2<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>> callback) {
        // getGroupVideos and loadGroupVideos make one call; lastId goes last, after page and
        // pageSize.
        videos().getGroupItems(groupId, page, pageSize, lastId, callback);
    }

    public void loadGroupVideos(long groupId, int page, int pageSize, long lastId,
            ApiCallback2<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>> callback) {
        videos().getGroupItems(groupId, page, pageSize, lastId, callback);
    }

    public void loadTypeVideos(long typeId, int page, int pageSize, long lastId,
            ApiCallback2<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> callback) {
        videos().getVideoList(typeId, page, pageSize, lastId, callback);
    }

    public void loadVideoCollections(int page, int pageSize, long lastId,
            ApiCallback2<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>> callback) {
        videos().getVideoGroups(page, pageSize, lastId, callback);
    }

    public void loadGlobalRecommend(ApiCallback2<VideoApiResultWrapper<ArrayList<VideoSimpleInfo>>> callback) {
        videos().getRecommendVideos(callback);
    }

    public void loadHeadlines(ApiCallback2<VideoHeadlineListResult> callback) {
        // This loadHeadlines, with only a callback, goes to the video group and answers with
        // VideoHeadlineListResult; the four-argument loadHeadlines goes to the headline group.
        videos().getHeadlines(callback);
    }

    public void loadVideoDetail(long videoId, long groupId, ApiCallback2<VideoApiResultWrapper<VideoDetail>> callback) {
        videos().getVideoDetail(videoId, groupId, callback);
    }

    public void getVideoStat(long videoId, ApiCallback2<VideoApiResultWrapper<VideoStatInfo>> callback) {
        videos().getVideoStat(videoId, callback);
    }

    public void getVideoUserInfo(long videoId, long authorId, ApiCallback2<VideoApiResultWrapper<VideoUserInfo>> callback) {
        videos().getUserInfo(videoId, authorId, callback);
    }

    public void sendDanma(long videoId, int objectType, int subjectType, String content, long showTime,
            ApiCallback2<DanmaSendResult> callback) {
        // showTime goes on as a long after the content; no range is checked here.
        videos().sendDanma(videoId, objectType, subjectType, content, showTime, callback);
    }

    public void loadDanmaList(long videoId, int subjectType, long startTime, ApiCallback2<DanmaCollectionResult> callback) {
        videos().collectDanma(videoId, subjectType, startTime, callback);
    }

    public void reportVideoView(long videoId) {
        videos().deleteVideo(videoId);
    }

    public void reportVideoPlay(long videoId) {
        videos().cancelCollect(videoId);
    }

    // work rooms (workshops)

    public void getWorkRoomList(int type, int page, ApiCallback2<WorkRoomListResult> callback) {
        workshops().getWorkRoomList(type, page, callback);
    }

    public void getWorkRoomHotSortList(int sort, int page, ApiCallback2<WorkRoomListResult> callback) {
        // sort takes the place that type has in getWorkRoomList, and the call reaches
        // getWorkRoomListPaged instead.
        workshops().getWorkRoomListPaged(sort, page, callback);
    }

    public void getAttendedWorkRooms(long userId, int page, int pageSize, ApiCallback2<WorkRoomListResult> callback) {
        workshops().getWorkRoomListForUser(userId, page, pageSize, callback);
    }

    public void searchWorkRooms(String key, long userId, int page, ApiCallback2<ApiResponse<WorkRoomListResult>> callback) {
        // searchWorkRooms answers wrapped in ApiResponse, unlike the other room lists.
        workshops().searchWorkRooms(key, userId, page, callback);
    }

    public void getWorkRoomMainPage(ApiCallback2<WorkRoomMainPageResult> callback) {
        workshops().getWorkRoomMainPage(callback);
    }

    public void getWorkRoomWorkList(int page, ApiCallback2<WorkRoomWorkListResult> callback) {
        workshops().getWorkRoomWorks(page, callback);
    }

    public void getWorkRoomWorkList(int page, int timestamp, ApiCallback2<WorkRoomWorkListResult> callback) {
        // The two-int getWorkRoomWorkList reaches getWorkRoomWorksPaged with an int timestamp; the
        // one-int form reaches getWorkRoomWorks.
        workshops().getWorkRoomWorksPaged(page, timestamp, callback);
    }

    public void loadWorkshopWorks(long workshopId, int type, int page, int pageSize, ApiCallback2<PersonalWorksListResult> callback) {
        // Answers with PersonalWorksListResult, the same type as the personal-works lists below,
        // but through the workshop group.
        workshops().getWorkshopWorks(workshopId, type, page, pageSize, callback);
    }

    public void getWorkshopInfo(long workshopId, ApiCallback2<ApiResponse<WorkshopInfoResult>> callback) {
        workshops().getWorkshopInfo(workshopId, callback);
    }

    public void getWorkshopCreatePermission(ApiCallback2<ApiResponse<WorkshopCreatePermissionResult>> callback) {
        workshops().getCreatePermission(callback);
    }

    public void getWorkshopRecommendCount(long workshopId, ApiCallback2<ApiResponse<WorkshopRecommendCountResult>> callback) {
        workshops().getRecommendCount(workshopId, callback);
    }

    public void getWorkshopRecommendResources(long workshopId, long userId, int page,
            ApiCallback2<ApiResponse<WorkshopRecommendResourceResult>> callback) {
        workshops().getRecommendResources(workshopId, userId, page, callback);
    }

    public void recommendWorkshopResource(long workshopId, long userId, long resourceId, ApiCallback2<ApiResponse> callback) {
        workshops().recommendWorkshopResource(workshopId, userId, resourceId, callback);
    }

    public void getWorkshopMembers(long workshopId, int page, int pageSize, ApiCallback2<WorkRoomMemebersResult> callback) {
        // getWorkshopMembers and getStudioMembers make one call.
        workshops().getWorkRoomMembers(workshopId, page, pageSize, callback);
    }

    public void getStudioMembers(long workshopId, int page, int pageSize, ApiCallback2<WorkRoomMemebersResult> callback) {
        workshops().getWorkRoomMembers(workshopId, page, pageSize, callback);
    }

    public void getStudioManagers(long workshopId, ApiCallback2<WorkShopStudioManagerInfoResult> callback) {
        workshops().getStudioManagerInfo(workshopId, callback);
    }

    public void getInvitableUsers(long workshopId, int page, ApiCallback2<UserInfoItems> callback) {
        workshops().getInviteUsers(workshopId, page, callback);
    }

    public void searchUsers(String key, int page, ApiCallback2<UserResult> callback) {
        // This searchUsers, without a type, goes to WorkshopRemoteSource.getUserByName; the
        // three-argument searchUsers goes to UserApiClient.
        workshops().getUserByName(key, page, callback);
    }

    public void inviteMember(long workshopId, long userId, ApiCallback2<BaseRespone> callback) {
        workshops().inviteMember(workshopId, userId, callback);
    }

    public void removeStudioMember(long workshopId, long userId, ApiCallback2<BaseRespone> callback) {
        workshops().removeStudioMember(workshopId, userId, callback);
    }

    public void setMemberType(long workshopId, long userId, int type, ApiCallback2<BaseRespone> callback) {
        // type goes on unchanged; no range is checked here.
        workshops().setMemberType(workshopId, userId, type, callback);
    }

    public void replyWorkshopInvitation(long workshopId, int verify, ApiCallback2<BaseRespone> callback) {
        workshops().replyWorkshopInvitation(workshopId, verify, callback);
    }

    public void exitWorkshop(long workshopId, ApiCallback2<BaseRespone> callback) {
        workshops().exitWorkshop(workshopId, callback);
    }

    public void followWorkshop(long workshopId, ApiCallback2<ApiResponse> callback) {
        workshops().followWorkshop(workshopId, callback);
    }

    public void unfollowWorkshop(long workshopId, ApiCallback2<ApiResponse> callback) {
        workshops().unfollowWorkshop(workshopId, callback);
    }

    public void getWorkshopBulletins(long workshopId, int page, int pageSize, ApiCallback2<WorkshopBulletinResult> callback) {
        workshops().getWorkshopBulletin(workshopId, page, pageSize, callback);
    }

    public void publishWorkshopBulletin(long workshopId, String title, String content, int top, ApiCallback2<ApiResponse> callback) {
        // title, content and the int top go on unchanged.
        workshops().publishWorkshopBulletin(workshopId, title, content, top, callback);
    }

    public void deleteWorkshopBulletin(long workshopId, long bulletinId, ApiCallback2<ApiResponse> callback) {
        workshops().deleteWorkshopBulletin(workshopId, bulletinId, callback);
    }

    // personal works

    public void loadMyWorks(int type, int page, int pageSize, ApiCallback2<PersonalWorksListResult> callback) {
        // loadMyWorks takes no userId and reaches fetchWorksList; loadUserWorks adds a userId and
        // reaches fetchWorksListPaged.
        works().fetchWorksList(type, page, pageSize, callback);
    }

    public void loadUserWorks(long userId, int type, int page, int pageSize, ApiCallback2<PersonalWorksListResult> callback) {
        works().fetchWorksListPaged(userId, type, page, pageSize, callback);
    }

    public void getPersonalWorkDetail(long workId, long resourceId, ApiCallback2<PersonalWorksResult> callback) {
        // getPersonalWorkDetail and getPersonalWork make one call.
        works().fetchWorksDetail(workId, resourceId, callback);
    }

    public void getPersonalWork(long workId, long resourceId, ApiCallback2<PersonalWorksResult> callback) {
        works().fetchWorksDetail(workId, resourceId, callback);
    }

    public void deleteWork(long workId, ApiCallback2<ApiResponse> callback) {
        works().fetchWorksSummary(workId, callback);
    }

    public void reportWork(long workId, String imagePath, String content, int type, ApiCallback2<ApiResponse> callback) {
        works().fetchWorksByKeyword(workId, imagePath, content, type, callback);
    }
}
