package com.gallavo.api;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestSignatureTest {

    @Test
    public void googleRequestIsSignedWithHmacSha1OfPathAndQueryInUrlSafeBase64() throws Exception {
        // the order the caller put the parameters in is the order they are signed in
        HashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("origin", "30.2669,-97.7428");
        params.put("client", "placeholder-client-id");
        Method sign = GallaVoApi2.class.getDeclaredMethod("getSignature", String.class, HashMap.class);
        sign.setAccessible(true);
        String signature = (String) sign.invoke(null, "https://maps.googleapis.com/maps/api/directions/json", params);

        // R.string.g_key is the Base64 of this key; only path and query are signed, not the host
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("placeholder-signing-key-0000".getBytes("UTF-8"), "HmacSHA1"));
        byte[] expected = mac.doFinal("/maps/api/directions/json?origin=30.2669,-97.7428&client=placeholder-client-id"
                .getBytes("UTF-8"));
        // this signature has a '+' in plain Base64, which the URL-safe alphabet writes as '-'
        assertEquals(Base64.getUrlEncoder().encodeToString(expected), signature);
        assertEquals("59t064qotz7gi6JUGLK6-djyxzw=", signature);
    }
}
