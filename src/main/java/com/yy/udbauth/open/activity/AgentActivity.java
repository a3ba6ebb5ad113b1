package com.yy.udbauth.open.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.yy.udbauth.log.ALog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

/** 代理调用第三方页面  */
public class AgentActivity extends Activity {

    /**
     * Saved-state key; when it is true on recreation, onCreate skips the request so the target is
     * not started a second time.
     */
    private static final String FLAG_RESTART = "isRestart";

    /**
     * 获得应用签名的 MD5
     */
    private String getAppSignatureMD5(String packageName) {
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo;
        ByteArrayOutputStream arrayOutputStream = null;
        try {
            // The bytes of every non-null signature are joined in array order and hashed once, so
            // a package with several signers still gives one digest; any exception gives "".
            packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            arrayOutputStream = new ByteArrayOutputStream();
            for (Signature signature : signatures) {
                if (signature != null) {
                    arrayOutputStream.write(signature.toByteArray());
                }
            }
            arrayOutputStream.flush();
            String md5 = getMD5(arrayOutputStream.toByteArray());
            arrayOutputStream.close();
            return md5;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (arrayOutputStream != null) {
                try {
                    arrayOutputStream.close();
                } catch (IOException e) {

                }
            }
        }
        return "";
    }

    /**
     * 生成 MD5
     */
    private String getMD5(byte[] byteStr) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(byteStr);
            byte[] md = messageDigest.digest();
            // Each digest byte becomes two uppercase hex characters, so the 16-byte MD5 result
            // gives a 32-character string.
            char[] str = new char[md.length * 2];
            char hexDigits[] = {'0', '1', '2', '3', '4', '5',
                    '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
            int k = 0;
            for (byte b : md) {
                // The & 0xf masks off sign-extended bits, so byte 0xA7 gives 'A' here and '7' on
                // the next line.
                str[k++] = hexDigits[b >>> 4 & 0xf];
                str[k++] = hexDigits[b & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private ComponentName getTargetComponent() {
        try {
            PackageManager manager = getPackageManager();
            // Reads this activity's own manifest meta-data; the "target" class name is resolved
            // inside this app's package, and no meta-data block gives null.
            ActivityInfo info = manager.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                String target = metaData.getString("target");
                return new ComponentName(getPackageName(), target);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 处理登陆请求
     */
    private void handleLoginRequest(Bundle bundle, int requestCode) {
        String callingPackage = getCallingPackage();
        // Package name and signature digest go into the forwarded bundle so the target screen can
        // see who asked.
        String callingSign = getAppSignatureMD5(callingPackage);
        bundle.putString("calling_package", callingPackage);
        bundle.putString("calling_sign", callingSign);
        if (getTargetComponent() != null) {
            Intent intent = new Intent();
            intent.setComponent(getTargetComponent());
            intent.putExtra("bundle", bundle);
            // The target's reply comes back through onActivityResult, which forwards it unchanged.
            startActivityForResult(intent, requestCode);
        } else {
            setResult(444222104);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ALog.d(this, "onActivityResult");
        // Passes the target's result code and data through unchanged, then closes the proxy.
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed so this result code is in place when the activity
        // finishes.
        setResult(444111002);
        super.onBackPressed();
        ALog.d(this, "onBackPressed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window keeps the proxy from showing while the target is being launched.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (getIntent() == null) {
            setResult(444222000);
            finish();
            return;
        }
        ALog.d(this, "onCreate");
        // The request runs only on a fresh start or when the restart flag is absent.
        if (savedInstanceState == null || !savedInstanceState.getBoolean(FLAG_RESTART)) {
            String action = getIntent().getStringExtra("action");
            int requestCode = getIntent().getIntExtra("request_code", 0);
            Bundle bundle = getIntent().getBundleExtra("bundle");
            if (bundle == null) {
                // An empty bundle lets handleLoginRequest add its keys even when the caller sent
                // none.
                bundle = new Bundle();
            }
            if ("action_login".equals(action)) {
                handleLoginRequest(bundle, requestCode);
            } else {
                setResult(444222001);
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Marks any later recreation as a restart so onCreate does not repeat the launch.
        outState.putBoolean(FLAG_RESTART, true);
        super.onSaveInstanceState(outState);
        ALog.d(this, "onSaveInstanceState");
    }
}
