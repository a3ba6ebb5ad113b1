/*
 * Provides fetchUser, which loads a typed user model over HTTP, and computeSignature, which signs
 * a base string with HMAC-SHA1 and returns the result in Base64.
 */
package com.norratia.android.server.api;

import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.request.UserRequest;
import com.norratia.auth.oauth.encoding.Base64Encoder;
import com.norratia.oauth.utils.UrlCodec;

import java.lang.reflect.Type;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * A util class to calculate the signature of an arbitrary base string
 * using an Api Secret key
 */
public final class SignatureUtil {

    /**
     * Unlike the wildcard fetchModel helpers, this parses into GenericResponseModel<UserModel>, so
     * callers get a typed body. It returns null on a non-200 status or any printed exception, and
     * the client is always shut down.
     */
    public static GenericResponseModel<UserModel> fetchUser(String appId) {
        UserRequest r = new UserRequest(appId);
        GenericResponseModel<UserModel> model = null;
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            org.apache.http.HttpResponse resp = client.execute(r);
            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String inputStreamAsString = EntityUtils.toString(resp.getEntity(), "UTF-8");
                Type modelType = new com.google.gson.reflect.TypeToken<GenericResponseModel<UserModel>>() {
                }.getType();
                com.google.gson.Gson jsonMapper = new com.google.gson.Gson();
                model = jsonMapper.fromJson(inputStreamAsString, modelType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return model;
    }

    /**
     * Computes the signature
     *
     * @param baseString api signature base string
     * @param apiSecret api secret
     * @param tokenSecret token secret
     *
     * @return signature
     */
    public static String computeSignature (String baseString, String apiSecret, String tokenSecret)
    {
        // The checks run inside the try, so a failed check is rethrown wrapped in AuthException,
        // like any encoding or crypto error.
        try {
            com.norratia.oauth.utils.Checks.checkNotEmpty(baseString, "Base string cant be null or empty string");
            com.norratia.oauth.utils.Checks.checkNotEmpty(apiSecret, "Api secret cant be null or empty string");
            // The key joins the URL-encoded secrets with '&': secrets s1 and s2 give encode(s1) +
            // "&" + encode(s2), which is then used as UTF-8 bytes.
            String keyString = UrlCodec.encode(apiSecret) + "&" + UrlCodec.encode(tokenSecret);
            byte[] key = (keyString).getBytes("UTF-8");
            SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(baseString.getBytes("UTF-8"));
            // Removes any CRLF pairs the encoder inserts, so the signature is a single line.
            return Base64Encoder.getInstance().encode(rawHmac).replace("\r\n", "");
        }
        catch (Exception e)
        {
            // The base string and the original cause are both passed to the exception.
            throw new com.norratia.oauth.exceptions.AuthException(baseString, e);
        }

    }
}
