/*
 * Shows a user's card: a name, a homepage string built from the user id, and a QR code of that
 * string drawn with an optional logo taken from the intent. The labels differ for the logged-in
 * user and for other users; for others they are set only when a name was passed. The copy button
 * puts the homepage string on the clipboard. The share button logs a statistics event and sends
 * the string as plain text through a chooser.
 */
package com.duowan.groundhog.mctools.activity.mine;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.util.QrCodeUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.ToastUtil;

public class MyCardActivity extends BaseActionBarActivity {

    Button shareButton;
    Button copyButton;
    ImageView qrCodeImage;
    TextView userNameView;
    TextView addressView;
    Bitmap logo;
    String name;
    long userId;
    String homepageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_card_layout);
        logo = getIntent().getParcelableExtra("logo");
        name = getIntent().getStringExtra("name");
        // -1 marks a missing userId extra.
        userId = getIntent().getLongExtra("userId", -1);
        userNameView = (TextView) findViewById(R.id.user_name);
        qrCodeImage = (ImageView) findViewById(R.id.qr_code_img);
        addressView = (TextView) findViewById(R.id.user_adress);
        shareButton = (Button) findViewById(R.id.share_qr_code_img);
        copyButton = (Button) findViewById(R.id.copy_homepage_adress);

        // The logged-in user's own card uses fixed labels, and the name falls back to a fixed
        // caption when none was passed.
        if (userId == MyApplication.getInstance().getLoginUserId()) {
            userNameView.setText(name != null ? name : "\u6211\u7684\u4e8c\u7ef4\u7801\u540d\u7247");
            shareButton.setText("\u5206\u4eab\u6211\u7684\u4e8c\u7ef4\u7801\u540d\u7247");
            copyButton.setText("\u590d\u5236\u6211\u7684\u4e3b\u9875\u5730\u5740");
            setTitleText("");
        } else {
            if (name != null) {
                userNameView.setText(name + "\u7684\u4e8c\u7ef4\u7801\u540d\u7247");
                shareButton.setText("" + name + "\u7684\u4e8c\u7ef4\u7801\u540d\u7247");
                copyButton.setText("" + name + "");

                setTitleText(name + "");
            }
        }

        // The QR code is generated from the same string shown in addressView, with 600 and the
        // logo passed to the generator. Any Throwable is only printed, which leaves the image
        // empty.
        try {
            homepageUrl = "" + userId;
            addressView.setText(homepageUrl);
            qrCodeImage.setImageBitmap(QrCodeUtil.createQrCode(homepageUrl, 600,logo));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        findViewById(R.id.share_qr_code_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Errors from sharing are swallowed here; shareCard already catches its own
                    // and shows a toast.
                    shareCard();
                } catch (Throwable e) {
                }
            }
        });

        findViewById(R.id.copy_homepage_adress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies homepageUrl as plain text, the same value that the QR code encodes.
                clip.setPrimaryClip(ClipData.newPlainText("mctools", homepageUrl));

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.comment_copy_success), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Static, so its value is shared by all instances; shareCard reads it to choose the form of
     * the message.
     */
    public static Bitmap shareBitmap;

    void shareCard() {
        try {
            // The event name depends on whose card is being shared.
            if (userId == MyApplication.getInstance().getLoginUserId()) {
                StatisticsUtil.onEvent(this, "user_share_my_qrcode", "\u5206\u4eab\u6211\u7684\u4e8c\u7ef4\u7801\u540d\u7247");
            } else {
                StatisticsUtil.onEvent(this, "user_share_others_homepage", "\u5206\u4eab\u4ed6\u4eba\u4e3b\u9875");
            }
            String url = homepageUrl == null ? "" : homepageUrl;
            // The title is the shown name plus a trailing space. For example, name text "A" and
            // url "U" give "A U" when shareBitmap is set, and only "U" otherwise.
            String title = userNameView.getText() == null ? "" : userNameView.getText().toString() + " ";
            String content ;
            // the name is only prepended when a share bitmap is set
            if (shareBitmap == null) {
                content = url;
            } else {
                content =  title + url;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, content);
            startActivity(Intent.createChooser(intent, ""));
        } catch (Throwable e) {
            ToastUtil.showToast(this, "");
            return;
        }

    }

}
