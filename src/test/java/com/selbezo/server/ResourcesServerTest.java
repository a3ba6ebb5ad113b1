/*
 * Checks the calls the resource screens make against four seeded resources: three of base type 1
 * spread over classes 31 and 32, and one of base type 2 that every kind-1 query is expected to
 * leave out. The tests list and search, read a detail with its recommendations, count classes,
 * store favourites and reports, and load ads. Most calls go through one resource ApiClient and are
 * awaited with Answer. The ad test uses a plain ApiCallback and borrows only Answer's looper wait.
 */
package com.selbezo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selbezo.app.api.ApiClient;
import com.selbezo.core.callback.ApiCallback;
import com.selbezo.model.entity.MapReflashResourceRespones;
import com.selbezo.model.entity.MapResourceListItemRespone;
import com.selbezo.model.entity.McResourceClassifyList;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.ResourceDetailRespone;
import com.selbezo.model.result.AdResult;
import com.selbezo.netapi.response.ApiResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Resources of a kind listed by class and sort, searched, shown in detail, counted and made favourites, as the resource screens ask. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesServerTest extends ServerTestBase {
    @Override
    protected String seed() {
        return "{\"users\":[{\"userId\":7,\"nickName\":\"Steve\"}],"
                + "\"types\":[{\"id\":31,\"parentTypeId\":1,\"typeName\":\"Survival\"},{\"id\":32,\"parentTypeId\":1,\"typeName\":\"Parkour\"}],"
                + "\"resources\":["
                + "{\"id\":2001,\"baseTypeId\":1,\"typeId\":31,\"title\":\"Sky Island\",\"address\":\"/files/sky.zip\"},"
                + "{\"id\":2002,\"baseTypeId\":1,\"typeId\":31,\"title\":\"Deep Cave\"},"
                + "{\"id\":2003,\"baseTypeId\":1,\"typeId\":32,\"title\":\"Tower Run\"},"
                + "{\"id\":2004,\"baseTypeId\":2,\"typeId\":41,\"title\":\"Sky Knight\"}]}";
    }

    /**
     * Taken once per test instance, since JUnit builds a new instance for each test.
     */
    private final ApiClient api = ApiClient.getResourceApi();

    /**
     * Keeps the titles in list order, so the assertions check ordering too.
     */
    private static List<String> titles(List<? extends ResourceDetailEntity> items) {
        List<String> out = new ArrayList<String>();
        for (ResourceDetailEntity e : items) out.add(e.getTitle());
        return out;
    }

    @Test
    public void aClassIsListedByTotalDownloadsOnceTheDownloadsAreCounted() throws Exception {
        Answer<ApiResponse<Map<String, String>>> counted = new Answer<ApiResponse<Map<String, String>>>();
        // Counting one download of Deep Cave first gives it a total the list can then sort on.
        api.recordDownload(2002, counted);
        assertTrue(counted.get().isSuccess());

        Answer<MapResourceListItemRespone> list = new Answer<MapResourceListItemRespone>();
        api.loadResourceList(1, "31", "", "3_4", "", 1, list);

        List<ResourceDetailEntity> items = list.get().getDataItems();
        // Deep Cave, with one download, is expected before Sky Island, with none. Tower Run
        // belongs to class 32 and is left out.
        assertEquals(Arrays.asList("Deep Cave", "Sky Island"), titles(items));
        assertEquals(Integer.valueOf(1), items.get(0).getStatDl().getTotalCount());
    }

    @Test
    public void theNewestOfAKindComeGroupedByDayAndSearchFindsThemByTitle() throws Exception {
        Answer<MapReflashResourceRespones> newest = new Answer<MapReflashResourceRespones>();
        api.loadResources(1, 1, "", "", newest);
        // All three kind-1 resources are expected in a single group, with Sky Knight of kind 2
        // excluded.
        assertEquals(1, newest.get().getAllData().size());
        assertEquals(3, newest.get().getAllData().get(0).getDataItems().size());

        Answer<MapResourceListItemRespone> found = new Answer<MapResourceListItemRespone>();
        api.searchResources(1, "sky", 1, found);
        // Lowercase "sky" still matches Sky Island. Sky Knight is left out because it belongs to
        // kind 2.
        assertEquals(Collections.singletonList("Sky Island"), titles(found.get().getDataItems()));
    }

    @Test
    public void theDetailShowsTheResourceItsFileOnTheServerItsClassAndOthersOfTheClass() throws Exception {
        Answer<ResourceDetailRespone> detail = new Answer<ResourceDetailRespone>();
        api.getResourceDetail("2001", detail);
        ResourceDetailEntity res = detail.get().getResources();
        assertEquals("Sky Island", res.getTitle());
        // The relative file path is expected back with the server's base in front. The class name
        // comes from the types table, and the recommendations are limited to the other resource of
        // class 31.
        assertEquals(server.base() + "/files/sky.zip", res.getAddress());
        assertEquals("Survival", res.getTypeName());
        assertEquals(Collections.singletonList("Deep Cave"), titles(detail.get().getRecommend()));

        Answer<McResourceClassifyList> classes = new Answer<McResourceClassifyList>();
        api.requestClassifyList(1, classes);
        // The first class, Survival, holds Sky Island and Deep Cave, so its count is 2.
        assertEquals(2, classes.get().getTypes().get(0).getTotalCount());

        Answer<ResourceDetailRespone> missing = new Answer<ResourceDetailRespone>();
        api.getResourceDetail("9999", missing);
        // An unknown id leaves the answer's result null, whether the callback reported an error or
        // a success with no body.
        assertNull(missing.get());
    }

    @Test
    public void aFavouriteIsKeptForTheSignedInUser() throws Exception {
        signIn(7);
        Answer<JSONObject> before = new Answer<JSONObject>();
        ApiClient.getFavoriteApi().checkFavorite(cookies(), "token-7", 7, "2001", "100", before);
        before.get();
        // A null code means the callback reported success. After the add, the same check answers
        // through onError with 201, which the test takes as the favourite being present.
        assertNull(before.code);

        Answer<JSONObject> added = new Answer<JSONObject>();
        ApiClient.getFavoriteApi().addFavorite(cookies(), "token-7", 7, "2001", "100", "1", added);
        added.get();
        assertNull(added.code);

        Answer<JSONObject> after = new Answer<JSONObject>();
        ApiClient.getFavoriteApi().checkFavorite(cookies(), "token-7", 7, "2001", "100", after);
        after.get();
        assertEquals(Integer.valueOf(201), after.code);
    }

    @Test
    public void aReportKeepsTheWholeReasonTheUserWrote() throws Exception {
        signIn(7);
        Answer<JSONObject> reported = new Answer<JSONObject>();
        api.reportResource("2001", "", "Copied & renamed", 1, reported);
        reported.get();
        assertNull(reported.code);
        // The reason contains an ampersand, so getting the full text back shows it was not cut at
        // a form field separator.
        assertEquals("Copied & renamed", server.store.list("reports").get(0).get("informContent").getAsString());
        assertEquals("1", server.store.list("reports").get(0).get("informType").getAsString());
    }

    @Test
    public void adsAnswerNoneUnlessSomeAreStored() throws Exception {
        final List<AdResult> got = new ArrayList<AdResult>();
        ApiCallback<AdResult> ads = new ApiCallback<AdResult>() {
            @Override
            public void onSuccess(ApiResponse<AdResult> response) { got.add(response.getResult()); }
        };
        ApiClient.getAdApi().loadAds(12, ads);
        new Answer<Object>().await(() -> got.size() == 1);
        // With no ads stored, the list comes back empty rather than as an error. An ad stored for
        // position 12 is then returned by the next load.
        assertTrue(got.get(0).getData().isEmpty());

        server.store.add("ads", json("{\"position\":12,\"title\":\"Server week\",\"imgUrl\":\"/files/ad.png\"}"));
        ApiClient.getAdApi().loadAds(12, ads);
        new Answer<Object>().await(() -> got.size() == 2);
        assertEquals("Server week", got.get(1).getData().get(0).title);
    }
}
