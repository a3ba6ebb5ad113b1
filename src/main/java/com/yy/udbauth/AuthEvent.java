package com.yy.udbauth;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The answers of the sign-in service, as the engine hands them to the app: a JSON object whose
 * "event" names the kind (e.g. "LoginEvent"), with "context" (that of the request), "uiAction"
 * (0: done, else what the UI is to do about a failure) and "description".
 */
public class AuthEvent {
    /** With it set, an answer that timed out comes as a TimeoutEvent rather than its own kind. */
    public static volatile boolean useSeparateTimeoutEvent = false;

    public static class AuthBaseEvent {
        public String context;
        public int uiAction;
        public String description;

        public String getContext() {
            return context;
        }

        void read(JSONObject json) {
            context = json.optString("context", null);
            uiAction = json.optInt("uiAction");
            description = json.optString("description", "");
        }
    }

    public static class LoginEvent extends AuthBaseEvent {
        public String uid;
        public String yyid;
        public String passport;

        @Override
        void read(JSONObject json) {
            super.read(json);
            uid = json.optString("uid", null);
            yyid = json.optString("yyid", null);
            passport = json.optString("passport", null);
        }
    }

    public static class AnonymousEvent extends AuthBaseEvent {
    }

    public static class CheckModPwdEvent extends AuthBaseEvent {
    }

    public static class CheckRegisterEvent extends AuthBaseEvent {
    }

    public static class CreditRenewEvent extends AuthBaseEvent {
    }

    public static class QueryEvent extends AuthBaseEvent {
    }

    public static class RefreshPicEvent extends AuthBaseEvent {
    }

    public static class RegisterEvent extends AuthBaseEvent {
    }

    public static class SendSmsEvent extends AuthBaseEvent {
    }

    public static class SmsModPwdEvent extends AuthBaseEvent {
    }

    public static class TimeoutEvent extends AuthBaseEvent {
    }

    public static class VerifySmsCodeEvent extends AuthBaseEvent {
    }

    private static AuthBaseEvent create(String kind) {
        switch (kind) {
            case "LoginEvent": return new LoginEvent();
            case "AnonymousEvent": return new AnonymousEvent();
            case "CheckModPwdEvent": return new CheckModPwdEvent();
            case "CheckRegisterEvent": return new CheckRegisterEvent();
            case "CreditRenewEvent": return new CreditRenewEvent();
            case "QueryEvent": return new QueryEvent();
            case "RefreshPicEvent": return new RefreshPicEvent();
            case "RegisterEvent": return new RegisterEvent();
            case "SendSmsEvent": return new SendSmsEvent();
            case "SmsModPwdEvent": return new SmsModPwdEvent();
            case "TimeoutEvent": return new TimeoutEvent();
            case "VerifySmsCodeEvent": return new VerifySmsCodeEvent();
            default: return null;
        }
    }

    /** The event the bytes hold; null for bytes that hold none. */
    public static AuthBaseEvent toAuthEvent(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            String kind = json.getString("event");
            if (useSeparateTimeoutEvent && json.optBoolean("timeout")) {
                kind = "TimeoutEvent";
            }
            AuthBaseEvent event = create(kind);
            if (event != null) {
                event.read(json);
            }
            return event;
        } catch (JSONException e) {
            return null;
        }
    }
}
