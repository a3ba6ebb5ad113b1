/*
 * Loads one page of a user list on a background thread and appends the users to a list the caller
 * owns. UserListType picks which of three fetch calls runs, and an optional page token is taken as
 * the first argument to execute. onPostExecute, on the main thread, adds the users, sums two
 * server counts into a total and notifies the listener. As in the other tasks, the list is filled
 * before the success callback.
 */
package com.norratia.android.ui.tasks;

import android.os.AsyncTask;

import com.norratia.android.server.api.client.OAuthRequestBuilder;
import com.norratia.android.server.api.client.UserRelationApi;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.StatusModel;
import com.norratia.android.server.model.sdk.UserFeedModel;
import com.norratia.android.server.model.sdk.UserModel;

import java.util.List;

public final class UserListTask extends AsyncTask<String, Void, GenericResponseModel<UserFeedModel>> {

    public enum UserListType {
        FOLLOWERS, FOLLOWING, RECOMMENDED
    }

    private List<UserModel> users = null;
    private UserListListener listener = null;
    /**
     * This default is always replaced by the constructor argument. If that argument is null, the
     * switch in doInBackground throws.
     */
    private UserListType feedType = UserListType.FOLLOWERS;
    private String ownerId = null;

    public UserListTask(List<UserModel> users, UserListListener listener,
            UserListType feedType, String ownerId) {
        this.users = users;
        this.listener = listener;
        this.feedType = feedType;
        this.ownerId = ownerId;
    }

    @Override
    protected final GenericResponseModel<UserFeedModel> doInBackground(String... params) {
        // Calling execute with no arguments asks for the first page. RECOMMENDED ignores both the
        // token and ownerId.
        String pageToken = params.length > 0 ? params[0] : null;

        switch (feedType) {
        case FOLLOWERS:
            return UserRelationApi.fetchFollowers(pageToken, ownerId);
        case FOLLOWING:
            return OAuthRequestBuilder.fetchFollowing(pageToken, ownerId);
        case RECOMMENDED:
            return OAuthRequestBuilder.fetchRecommended();
        default:
            return null;
        }
    }

    @Override
    protected final void onPostExecute(GenericResponseModel<UserFeedModel> responseModel) {
        if (responseModel != null && responseModel.status != null
                && responseModel.response != null && responseModel.status.equals(StatusModel.ERROR_CODE_OK)) {
                // next_page is handed on as it is, even when the page holds no users, unlike the
                // video tasks, which drop it on an empty page.
                String nextPage = responseModel.response.next_page;
                // The total is the sum of the two counts, for example 12 registered plus 3
                // unregistered gives 15. It is reported even when user_list is null.
                int totalUsers = responseModel.response.registered_user_count +
                                responseModel.response.unregistered_user_count;

                if (responseModel.response.user_list != null) {
                    for (UserModel model : responseModel.response.user_list) {
                            // users must be non-null here, since add is called without a check.
                            users.add(model);
                    }
                }
                if (listener != null) {
                    listener.onLoadSuccess(nextPage, totalUsers);
                }
        } else if (responseModel != null && responseModel.status != null) {
            if (listener != null) {
                listener.onLoadFailure(responseModel.status);
            }
        } else {
            if (listener != null) {
                listener.onLoadFailure(null);
            }
        }

    }

    public interface UserListListener {
        public void onLoadSuccess(String nextPage, int totalUsers);
        public void onLoadFailure(StatusModel status);
    }
}
