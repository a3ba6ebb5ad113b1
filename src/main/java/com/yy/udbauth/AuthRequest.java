package com.yy.udbauth;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The requests the app sends to the sign-in service. Each is marshalled to a JSON object: "cmd"
 * names the request, "context" ties the answer (AuthEvent) to it, the rest are its fields.
 */
public class AuthRequest {

    public abstract static class AuthBaseReq {
        protected final String context;

        protected AuthBaseReq(String context) {
            this.context = context;
        }

        public String getContext() {
            return context;
        }

        protected abstract String cmd();

        protected abstract void fill(JSONObject json) throws JSONException;

        public byte[] marshall() {
            JSONObject json = new JSONObject();
            try {
                json.put("cmd", cmd());
                json.put("context", context);
                fill(json);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Sign in with an account and the SHA-1 of its password (AuthSDK.getPasswdSha1). */
    public static class LoginReq extends AuthBaseReq {
        public final String user;
        public final String password;
        public final int loginType;
        public final String picCode;

        public LoginReq(String user, String password, int loginType, String picCode, String context) {
            super(context);
            this.user = user;
            this.password = password;
            this.loginType = loginType;
            this.picCode = picCode;
        }

        @Override
        protected String cmd() {
            return "login";
        }

        @Override
        protected void fill(JSONObject json) throws JSONException {
            json.put("user", user).put("password", password).put("login_type", loginType);
            if (picCode != null) {
                json.put("pic_code", picCode);
            }
        }
    }

    /** Ask whether a phone number is registered. */
    public static class CheckRegisterReq extends AuthBaseReq {
        public final String user;

        public CheckRegisterReq(String user, String context) {
            super(context);
            this.user = user;
        }

        @Override
        protected String cmd() {
            return "check_register";
        }

        @Override
        protected void fill(JSONObject json) throws JSONException {
            json.put("user", user);
        }
    }

    /** Send a code by SMS to a phone; smsType tells what for (1: registering, 2: a new password). */
    public static class SendSmsReq extends AuthBaseReq {
        public final String user;
        public final int smsType;
        public final int codeLength;
        public final String picCode;

        public SendSmsReq(String user, int smsType, int codeLength, String picCode, String context) {
            super(context);
            this.user = user;
            this.smsType = smsType;
            this.codeLength = codeLength;
            this.picCode = picCode;
        }

        @Override
        protected String cmd() {
            return "send_sms";
        }

        @Override
        protected void fill(JSONObject json) throws JSONException {
            json.put("user", user).put("sms_type", smsType).put("code_length", codeLength);
            if (picCode != null) {
                json.put("pic_code", picCode);
            }
        }
    }

    /** Register a phone with the code sent to it and the SHA-1 of the chosen password. */
    public static class RegisterReq extends AuthBaseReq {
        public final String user;
        public final String smsCode;
        public final String password;

        public RegisterReq(String user, String smsCode, String password, String context) {
            super(context);
            this.user = user;
            this.smsCode = smsCode;
            this.password = password;
        }

        @Override
        protected String cmd() {
            return "register";
        }

        @Override
        protected void fill(JSONObject json) throws JSONException {
            json.put("user", user).put("sms_code", smsCode).put("password", password);
        }
    }

    /** Set a new password (its SHA-1) with the code sent to the account's phone. */
    public static class SmsModPwdReq extends AuthBaseReq {
        public final String user;
        public final String smsCode;
        public final String password;

        public SmsModPwdReq(String user, String smsCode, String password, String context) {
            super(context);
            this.user = user;
            this.smsCode = smsCode;
            this.password = password;
        }

        @Override
        protected String cmd() {
            return "sms_mod_pwd";
        }

        @Override
        protected void fill(JSONObject json) throws JSONException {
            json.put("user", user).put("sms_code", smsCode).put("password", password);
        }
    }
}
