/*
 * Feeds Gson JSON shaped like the server's replies and checks that the model classes read as the
 * netapi code's TypeTokens expect: ApiResponse around a user, a post list, a video wrapper, and
 * card items on their own. The last test walks the compiled classes under com.selbezo.model and
 * asks Gson for an adapter of each concrete Serializable class, which fails when a class and its
 * parent declare a field of the same name. It runs as plain JUnit, without a server or an Android
 * runtime.
 */
package com.selbezo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.model.entity.community.Post;
import com.selbezo.model.entity.community.PostList;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.entity.loginentity.UserSimple;
import com.selbezo.model.entity.video.VideoGroupInfo;
import com.selbezo.model.entity.vip.ApiVipCardDetailsItem;
import com.selbezo.model.result.VideoApiResultWrapper;
import com.selbezo.netapi.response.ApiResponse;

import org.junit.Test;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/** The model as Gson reads the server's answers, through the types the netapi code asks for. */
public class ModelJsonTest {
    /**
     * A default Gson, so JSON keys must match the Java field names exactly.
     */
    private final Gson gson = new Gson();

    @Test
    public void theSignedInUserReadsAsUserApiImplWrapsIt() {
        String json = "{\"code\":200,\"msg\":\"\",\"result\":{\"userSimple\":{\"userId\":7,\"selbezoId\":7,"
                + "\"nickName\":\"Alex\",\"avatarUrl\":\"http://127.0.0.1/a.png\",\"signature\":\"hi\","
                + "\"grade\":\"12\",\"createTime\":1500000000000,\"authTypeImgUrl\":\"\",\"userAuthStatus\":1,"
                + "\"authed\":true,\"huizhang\":\"1,2\"}}}";
        // The anonymous TypeToken subclass keeps the generic argument, so result is read as
        // UserSimple rather than as a map.
        ApiResponse<UserSimple> response = gson.fromJson(json, new TypeToken<ApiResponse<UserSimple>>() {}.getType());
        UserInfo user = response.getResult().getUserSimple();
        assertEquals(7, user.getUserId());
        assertEquals("Alex", user.getNickName());
        assertEquals("hi", user.getSignature());
        assertEquals(1500000000000L, user.getCreateTime());
        assertEquals("12", user.grade);
        assertTrue(user.isAuthed());
        // huizhang stays one comma-separated string; "1,2" splits into two entries.
        assertEquals(2, user.huizhang.split(",").length);
    }

    @Test
    public void aPostListCarriesItsPostsWithAuthorForumAndImages() {
        String json = "{\"code\":200,\"result\":{\"items\":[{\"id\":31,\"title\":\"Castle\",\"replyCounts\":4,"
                + "\"user\":{\"userId\":7,\"nickName\":\"Alex\"},\"tieba\":{\"id\":2,\"name\":\"Maps\"},"
                + "\"tieType\":{\"id\":5,\"name\":\"Show\"},\"imageList\":[{\"bigImageUrl\":\"b.png\",\"width\":640,\"height\":480}]}]}}";
        ApiResponse<PostList> response = gson.fromJson(json, new TypeToken<ApiResponse<PostList>>() {}.getType());
        Post post = response.getResult().items.get(0);
        assertEquals(31, post.id);
        // replyCounts is an Integer object, hence the boxed expected value.
        assertEquals(Integer.valueOf(4), post.replyCounts);
        assertEquals("Alex", post.user.getNickName());
        assertEquals("Maps", post.tieba.name);
        assertEquals("Show", post.tieType.name);
        assertEquals(640, post.imageList.get(0).width);
    }

    @Test
    public void videoAnswersAreWrappedInItems() {
        String json = "{\"code\":200,\"result\":{\"items\":[{\"id\":3,\"name\":\"Redstone\",\"videoCounts\":12}]}}";
        // Two generic levels: the wrapper's items list is read as an ArrayList of VideoGroupInfo.
        ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>> response = gson.fromJson(json,
                new TypeToken<ApiResponse<VideoApiResultWrapper<ArrayList<VideoGroupInfo>>>>() {}.getType());
        VideoGroupInfo group = response.getResult().items.get(0);
        assertEquals("Redstone", group.name);
        assertEquals(12, group.videoCounts);
    }

    @Test
    public void cardKindsFollowTheirTypeId() {
        ApiVipCardDetailsItem coin = gson.fromJson("{\"typeId\":3,\"hebi\":50}", ApiVipCardDetailsItem.class);
        ApiVipCardDetailsItem resource = gson.fromJson("{\"typeId\":2,\"objectId\":9}", ApiVipCardDetailsItem.class);
        // typeId 3 gives a hebi card and typeId 2 a resource card; each kind answers false for the
        // other.
        assertTrue(coin.isHebiCard());
        assertFalse(coin.isBuyResourceCard());
        assertTrue(resource.isBuyResourceCard());
        assertEquals(9, resource.objectId);
    }

    /** A subclass that declared a field of its parent again would make Gson refuse the class. */
    @Test
    public void gsonAcceptsEveryModelClass() throws Exception {
        // Finds the folder that holds Constant's compiled class and scans from there; the scan
        // expects a directory of class files, not an archive.
        File classes = new File(Constant.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        int count = 0;
        for (String name : classNames(new File(classes, "com/selbezo/model"), "com.selbezo.model")) {
            // Passing false loads each class without running its static initializers.
            Class<?> c = Class.forName(name, false, getClass().getClassLoader());
            // Enums and abstract classes are skipped, so only concrete Serializable models are
            // checked.
            if (Serializable.class.isAssignableFrom(c) && !c.isEnum() && !Modifier.isAbstract(c.getModifiers())) {
                // Building the reflective adapter is the check itself: Gson throws here when a
                // class and its parent declare the same field name.
                gson.getAdapter(c);
                count++;
            }
        }
        // Requiring more than 200 classes keeps an empty or wrong scan from passing with nothing
        // checked.
        assertTrue(count > 200);
    }

    /**
     * Walks the tree and turns paths into class names; for example, community/Post.class under
     * com.selbezo.model gives com.selbezo.model.community.Post, with 6 being the length of
     * ".class".
     */
    private static ArrayList<String> classNames(File dir, String pkg) {
        ArrayList<String> names = new ArrayList<String>();
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                names.addAll(classNames(f, pkg + "." + f.getName()));
            } else if (f.getName().endsWith(".class")) {
                names.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
            }
        }
        return names;
    }
}
