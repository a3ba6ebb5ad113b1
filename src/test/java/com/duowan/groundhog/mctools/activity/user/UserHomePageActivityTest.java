/*
 * Covers the user home page and the screens reached from it. Each test seeds the shared server
 * store, signs in where needed and opens a screen through the SignedInScreenTest helpers. The
 * page's follow and message buttons, its work-room entry and its about-tab rows (reached through
 * openFromAboutTab) are tapped, and the started intents are checked by class and extras. Other
 * tests host the contribution fragment in a bare activity, open the download, favourite, message
 * and reply screens directly, rebuild screens with recreate or with a detach and attach, and serve
 * one reply response from a MockWebServer.
 */
package com.duowan.groundhog.mctools.activity.user;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.community.SignedInScreenTest;
import com.duowan.groundhog.mctools.activity.message.PrivateChatMainActivity;
import com.duowan.groundhog.mctools.activity.user.contribute.UserContributeFragment;
import com.duowan.groundhog.mctools.activity.user.download.UserDownloadActivity;
import com.duowan.groundhog.mctools.activity.user.favorite.UserFavoriteActivity;
import com.duowan.groundhog.mctools.activity.user.message.CommentAllReplyActivity;
import com.duowan.groundhog.mctools.activity.user.message.UserMessageActivity;
import com.duowan.groundhog.mctools.activity.workshop.WorkshopHomePageActivity;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.XorCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A user's home page: the user and their posts; following is stored, a message opens the chat;
 * the work room they are a member of; the user's contributions, downloads, favourites and message board.
 */
@RunWith(RobolectricTestRunner.class)
public class UserHomePageActivityTest extends SignedInScreenTest {

    @Test
    public void thePageShowsTheUserAFollowIsStoredAndAMessageOpensTheChat() throws Exception {
        signInSteve();
        UserHomePageActivity page = open(UserHomePageActivity.class, new Intent().putExtra("userId", 8L));
        shown(page, "Alex");

        tap(page.findViewById(R.id.attention_btn));
        // The follow request completes off the main thread, so the test polls until the store
        // holds exactly one follow record before reading its target.
        main.await(() -> server.store.list("follows").size() == 1);
        assertEquals(8, server.store.list("follows").get(0).get("targetId").getAsLong());

        tap(page.findViewById(R.id.private_msg_btn));
        // opened returns the intent the page started, so the chat screen is identified by its
        // class name and the sendUserId extra.
        Intent chat = opened(page);
        assertEquals(PrivateChatMainActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(8, chat.getLongExtra("sendUserId", -1));
    }

    @Test
    public void aWorkRoomMembersPageLeadsToTheRoom() throws Exception {
        server.store.add("studios", json("{\"id\":401,\"name\":\"Block Works\"}"));
        // The membership ties user 8 to studio 401, which the page is expected to list by name and
        // hand on as the workshopId extra.
        server.store.add("studioMembers", json("{\"studioId\":401,\"userId\":8,\"memberType\":100}"));
        signInSteve();
        UserHomePageActivity page = open(UserHomePageActivity.class, new Intent().putExtra("userId", 8L));
        tap(shown(page, "Block Works"));
        Intent room = opened(page);
        assertEquals(WorkshopHomePageActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(401, room.getLongExtra("workshopId", 0));
    }

    /**
     * A resource owned by user 8 and marked as a contribution. It is shared by the contribution,
     * download, favourite and reply tests so each only adds the records that point at it.
     */
    private static final String SKY_ISLAND = "{\"id\":2001,\"baseTypeId\":1,\"title\":\"Sky Island\",\"userId\":8,\"isContribute\":1,"
            + "\"address\":\"/files/sky.zip\",\"coverImage\":\"\"}";

    /** The home page's about tab: its rows (0 downloads, 1 favourites, 2 messages) open the user's lists. */
    private Intent openFromAboutTab(int row) throws Exception {
        // Every caller reaches the about tab the same way. The returned intent belongs to
        // whichever row was tapped, so callers check its class themselves.
        signInSteve();
        UserHomePageActivity page = open(UserHomePageActivity.class, new Intent().putExtra("userId", 8L));
        // The page's user settings are loaded before the tab is switched, because the message
        // board row depends on the msgBoard setting.
        main.await(() -> page.userSettings != null);
        ((ViewPager) page.findViewById(R.id.viewpager)).setCurrentItem(2);
        // The pager creates the fragment, so it is found by type among the manager's fragments;
        // get() throws if the tab was never built.
        ListView menu = ((UserHomeAboutFragment) page.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UserHomeAboutFragment).findFirst().get()).getListView();
        // A row index needs a count above it. For example, row 2 waits for at least three rows,
        // which the about-tab tests below expect only once msgBoard is set.
        main.await(() -> menu.getAdapter() != null && menu.getAdapter().getCount() > row);
        // getView with a null convertView builds a fresh row view from the adapter, and its layout
        // child is the view tapped.
        tap(menu.getAdapter().getView(row, null, menu).findViewById(R.id.layout));
        return opened(page);
    }

    /** Nothing in the first commit hosts this fragment (the page's works tab is MineWorksFragment): a bare host. */
    @Test
    public void theContributionsListTheUsersResources() throws Exception {
        server.store.add("resources", json(SKY_ISLAND));
        signInSteve();
        // A plain FragmentActivity hosts UserContributeFragment for user 8 in the content frame.
        // commitNow attaches it synchronously, so shown can search its views straight away.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new UserContributeFragment(8)).commitNow();
        shown(host, "Sky Island");
    }

    @Test
    public void theDownloadsRowOpensTheUsersDownloads() throws Exception {
        server.store.add("resources", json(SKY_ISLAND));
        // The download record links user 8 to resource 2001, so the downloads screen the row opens
        // has Sky Island to list.
        server.store.add("downloads", json("{\"userId\":8,\"resourceId\":2001}"));
        Intent next = openFromAboutTab(0);
        assertEquals(UserDownloadActivity.class.getName(), next.getComponent().getClassName());
        // The intent from the row is then started for real, to check the list it leads to and not
        // just its class.
        shown(open(UserDownloadActivity.class, next), "Sky Island");
    }

    /** Nothing in the first commit starts this screen (the favourites row opens MyFavoriteActivity): the row's extras. */
    @Test
    public void theFavouritesListTheUsersFavouriteResourcesAndArticles() throws Exception {
        server.store.add("resources", json(SKY_ISLAND));
        server.store.add("articles", json("{\"id\":3001,\"title\":\"Build a castle\",\"coverImage\":\"\"}"));
        server.store.add("favorites", json("{\"userId\":8,\"objectType\":100,\"subObjectType\":1,\"objectId\":2001}"));
        // The two favourites differ in objectType: one points at resource 2001 and one at article
        // 3001. Each is expected on its own pager page, the resource on the first and the article
        // on the second.
        server.store.add("favorites", json("{\"userId\":8,\"objectType\":2,\"objectId\":3001}"));
        signInSteve();
        UserFavoriteActivity favourites = open(UserFavoriteActivity.class, new Intent().putExtra("userId", 8L).putExtra("userName", "Alex"));
        shown(favourites, "Sky Island");
        ((ViewPager) favourites.findViewById(R.id.pager)).setCurrentItem(1);
        shown(favourites, "Build a castle");
    }

    @Test
    public void theMessagesRowOpensTheUsersMessagesWhereALeftMessageIsStored() throws Exception {
        // User 8's settings get msgBoard 1, so the about tab lists the messages row at index 2.
        server.store.byId("users", 8).add("setting", json("{\"msgBoard\":1}"));
        Intent next = openFromAboutTab(2);
        assertEquals(UserMessageActivity.class.getName(), next.getComponent().getClassName());
        UserMessageActivity messages = open(UserMessageActivity.class, next);
        // the board's first page answered before writing: read before the send but answered after it, it cleared the listed message
        settle();
        EditText input = messages.findViewById(R.id.comment_edittext);
        input.setText("Hi Alex");
        tap(messages.findViewById(R.id.msg_send));
        // The sent comment is checked as the store received it. Its objectId is user 8's id,
        // stored as a string.
        main.await(() -> server.store.list("comments").size() == 1);
        assertEquals("8", server.store.list("comments").get(0).get("objectId").getAsString());
        shown(messages, "Hi Alex");
    }

    /** The settings answered before the pager's first layout, which shows the about tab before its menu exists. */
    @Test
    public void theAboutTabShownFirstListsTheMessageBoard() throws Exception {
        server.store.byId("users", 8).add("setting", json("{\"msgBoard\":1}"));
        signInSteve();
        // The activity is driven by hand through create, start and resume with pageIndex 2. The
        // settings can then arrive before visible() gives the pager its first layout, the order
        // the test's own comment describes.
        ActivityController<UserHomePageActivity> page = Robolectric.buildActivity(UserHomePageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserHomePageActivity.class).putExtra("userId", 8L).putExtra("pageIndex", 2)).create().start().resume();
        main.await(() -> page.get().userSettings != null);
        page.visible();
        ListView menu = ((UserHomeAboutFragment) page.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UserHomeAboutFragment).findFirst().get()).getListView();
        // Reaching exactly three rows shows that the message board row was added even though the
        // menu did not exist when the settings arrived.
        main.await(() -> menu.getAdapter() != null && menu.getAdapter().getCount() == 3);
    }

    /** The about tab's view taken down and built again (as a pager does off screen) keeps the message board. */
    @Test
    public void aRebuiltAboutTabStillListsTheMessageBoard() throws Exception {
        server.store.byId("users", 8).add("setting", json("{\"msgBoard\":1}"));
        signInSteve();
        UserHomePageActivity page = open(UserHomePageActivity.class, new Intent().putExtra("userId", 8L));
        main.await(() -> page.userSettings != null);
        ((ViewPager) page.findViewById(R.id.viewpager)).setCurrentItem(2);
        UserHomeAboutFragment about = (UserHomeAboutFragment) page.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UserHomeAboutFragment).findFirst().get();
        main.await(() -> about.getListView().getAdapter().getCount() == 3);
        // Detaching and then attaching destroys and rebuilds the fragment's view but keeps the
        // fragment instance, so the same about object is checked after its list is rebuilt.
        page.getSupportFragmentManager().beginTransaction().detach(about).commitNow();
        page.getSupportFragmentManager().beginTransaction().attach(about).commitNow();
        // settle lets the work posted by the rebuilt view run before the count is read; without it
        // the check could pass on the old adapter.
        settle();
        assertEquals(3, about.getListView().getAdapter().getCount());
    }

    @Test
    public void recreatedContributionsStillListTheUsersResources() throws Exception {
        server.store.add("resources", json(SKY_ISLAND));
        signInSteve();
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new UserContributeFragment(8)).commitNow();
        shown(host.get(), "Sky Island");
        // recreate rebuilds the host, and the fragment manager restores the fragment itself. The
        // fragment's constructor argument is not passed again, so user 8's resources must still
        // load from whatever state survived.
        host.recreate();
        shown(host.get(), "Sky Island");
    }

    @Test
    public void recreatedDownloadsStillListTheUsersDownloads() throws Exception {
        server.store.add("resources", json(SKY_ISLAND));
        server.store.add("downloads", json("{\"userId\":8,\"resourceId\":2001}"));
        signInSteve();
        ActivityController<UserDownloadActivity> downloads = Robolectric.buildActivity(UserDownloadActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserDownloadActivity.class).putExtra("userId", 8L).putExtra("userName", "Alex")).setup();
        shown(downloads.get(), "Sky Island");
        downloads.recreate();
        shown(downloads.get(), "Sky Island");
    }

    @Test
    public void recreatedRepliesStillListTheCommentsReplies() throws Exception {
        server.store.add("resources", json(SKY_ISLAND));
        // add returns the stored record with its assigned id. That id links the reply to this
        // comment and is passed to the screen as commmendId.
        long id = server.store.add("comments", json("{\"userId\":8,\"objectId\":2001,\"commentSubjectType\":1,\"content\":\"Great map\"}")).get("id").getAsLong();
        server.store.add("commentReplies", json("{\"commentId\":" + id + ",\"userId\":7,\"replyContent\":\"Thanks Alex\",\"floorCount\":1}"));
        signInSteve();
        ActivityController<CommentAllReplyActivity> replies = Robolectric.buildActivity(CommentAllReplyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentAllReplyActivity.class).putExtra("commmendId", id).putExtra("beReplyId", -2L)).setup();
        shown(replies.get(), "Thanks Alex");
        replies.recreate();
        shown(replies.get(), "Thanks Alex");
    }

    @Test
    public void repliesAnsweredWithoutPageDataAddressTheComment() throws Exception {
        // The body is passed through XorCipher.encrypt with the value from CachedValueHolder
        // before it is served, and it deliberately carries no page field, which is the case under
        // test.
        MockResponse replies = new MockResponse().setBody(XorCipher.encrypt("{\"code\":200,\"msg\":\"ok\",\"result\":{"
                + "\"comment\":{\"commentId\":5,\"userSimple\":{\"userId\":8,\"nickName\":\"Alex\"},\"content\":\"Great map\"},"
                + "\"replyList\":[{\"replyId\":1,\"userSimple\":{\"userId\":7,\"nickName\":\"Steve\"},\"replyContent\":\"Thanks Alex\"}]}}",
                CachedValueHolder.getCachedValue())); // no "page"
        MockWebServer web = new MockWebServer();
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the replies path for comment 5 is answered; every other request gets a 404,
                // so the screen has only this body to build from.
                return request.getPath().contains("/comments/replies-5-") ? replies : new MockResponse().setResponseCode(404);
            }
        });
        web.start();
        try {
            // Pointing HttpEngine.serverHost at the mock server sends the app's requests there
            // instead of to the store-backed test server.
            HttpEngine.serverHost = "http://" + web.getHostName() + ":" + web.getPort();
            CommentAllReplyActivity screen = open(CommentAllReplyActivity.class, new Intent().putExtra("commmendId", 5L).putExtra("beReplyId", -2L));
            shown(screen, "Thanks Alex");
            // The input hint names Alex, the comment's author, which shows the screen took the
            // comment from the response even without page data.
            assertEquals("回复Alex: ", String.valueOf(((EditText) screen.findViewById(R.id.comment_edittext)).getHint()));
        } finally {
            // The shutdown is in finally so the mock server stops even when an assertion above
            // fails.
            web.shutdown();
        }
    }

    @Test
    public void aRecreatedAboutTabOpensTheUsersDownloads() throws Exception {
        signInSteve();
        ActivityController<UserHomePageActivity> page = Robolectric.buildActivity(UserHomePageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserHomePageActivity.class).putExtra("userId", 8L)).setup();
        shown(page.get(), "Alex");
        // After recreate the pager and its fragments belong to a new activity instance, so the
        // menu is looked up again through page.get().
        page.recreate();
        ((ViewPager) page.get().findViewById(R.id.viewpager)).setCurrentItem(2);
        ListView menu = ((UserHomeAboutFragment) page.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UserHomeAboutFragment).findFirst().get()).getListView();
        main.await(() -> menu.getAdapter() != null && menu.getAdapter().getCount() > 0);
        tap(menu.getAdapter().getView(0, null, menu).findViewById(R.id.layout));
        // Row 0 is the downloads row, and its intent must still carry user 8 after recreation.
        assertEquals(8, opened(page.get()).getLongExtra("userId", 0));
    }

    @Test
    public void aMessagesRepliesShowUnderIt() throws Exception {
        // This message sits on user 8's board; objectId holds the id as the string "8". No one
        // signs in for this test.
        server.store.add("comments", json("{\"id\":900,\"objectId\":\"8\",\"commentSubjectType\":3,\"userId\":10001,\"content\":\"Hello Alex\"}"));
        server.store.add("commentReplies", json("{\"commentId\":900,\"userId\":8,\"replyContent\":\"Hi Steve\",\"floorCount\":1}"));
        UserMessageActivity messages = open(UserMessageActivity.class, new Intent().putExtra("userId", 8L).putExtra("userName", "Alex"));
        shown(messages, "Hello Alex");
        // The pull-to-refresh wrapper holds the real ExpandableListView. Replies are child rows,
        // so group 0 is expanded before the reply is looked for.
        android.widget.ExpandableListView list = (android.widget.ExpandableListView) ((com.selbezo.app.widget.pulltorefresh.PullToRefreshExpandableListView)
                messages.findViewById(R.id.listview)).getRefreshableView();
        list.expandGroup(0);
        shown(messages, "Hi Steve");
    }
}
