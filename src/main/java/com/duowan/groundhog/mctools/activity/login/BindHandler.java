/*
 * Runs the account-bind step for UserBindYYActivity, driven by message codes the activity sends.
 * Message 0 takes the yyId and yyUid the activity stored and calls ApiClient.bindAccount, and
 * message 4 only reports failure. Each bind outcome ends by making the activity's login button
 * clickable again, except that callbacks do nothing once the activity is finishing.
 */
package com.duowan.groundhog.mctools.activity.login;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.selbezo.app.api.ApiClient;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.loginentity.LoginRespone;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.util.StringUtil;

class BindHandler extends Handler {
    /**
     * The activity whose fields and button this handler reads and toggles, held for the handler's
     * whole lifetime.
     */
    final UserBindYYActivity activity;

    BindHandler(UserBindYYActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Message 4 shows the generic bind-failure text and makes the login button clickable
            // again so the user can retry.
            case 4:
                Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.user_account_bind_fail), Toast.LENGTH_SHORT).show();
                activity.loginButton.setClickable(true);
                break;
            case 0:

                // Both ids are set by the activity's eventWatcher just before it sends message 0,
                // so they come from the most recent successful login event.
                String yyId = activity.yyId;
                String yyUid = activity.yyUid;

                // The trailing arguments are name/value pairs: "yy" with yyId and "yyuid" with
                // yyUid.
                ApiClient.getInstance().bindAccount(new ApiCallback2<LoginRespone>() {
                    @Override
                    public void onApiFailure(int code, String errMsg) {
                        // A finishing activity gets no toast or button change, and isCanceled
                        // below reports the same condition to the client.
                        if (activity.isFinishing()) {
                            return;
                        }
                        Toast.makeText(activity.getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                        activity.loginButton.setClickable(true);
                    }

                    @Override
                    public void onApiSuccess(LoginRespone loginRespone) {
                        Toast toast;
                        if (activity.isFinishing()) {
                            return;
                        }
                        if (loginRespone != null) {
                            // Only code 200 counts as bound: the result's yy value is stored on
                            // the application and the screen closes. A non-blank server message is
                            // shown as it is, and a blank one or a null response falls back to the
                            // bind-failure string.
                            if (loginRespone.getCode() == 200) {
                                UserInfo userInfo = loginRespone.getResult().getUserSimple();
                                ((MyApplication) activity.getApplication()).setYyAccount(userInfo.getYy());
                                //如果成功,finish
                                activity.finish();
                            } else if (!StringUtil.isBlank(loginRespone.getMsg())) {
                                toast = Toast.makeText(activity.getApplicationContext(), loginRespone.getMsg(), Toast.LENGTH_SHORT);
                                toast.show();
                            } else {
                                toast = Toast.makeText(activity.getApplicationContext(),
                                        activity.getResources().getString(R.string.user_account_bind_fail), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } else {
                            toast = Toast.makeText(activity.getApplicationContext(),
                                    activity.getResources().getString(R.string.user_account_bind_fail), Toast.LENGTH_SHORT);
                            toast.show();
                        }

                        // Runs for every outcome that reaches this point, including after finish()
                        // on the 200 path.
                        activity.loginButton.setClickable(true);
                    }

                    @Override
                    public boolean isCanceled() {
                        return activity.isFinishing();
                    }
                }, "yy", yyId, "yyuid", yyUid);
                break;
        }
    }
}
