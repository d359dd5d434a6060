package com.telvelix.acl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.telvelix.acl.exceptions.InvalidGrantException;
import com.telvelix.acl.exceptions.NoActivePhoneOnAccountException;
import com.telvelix.acl.exceptions.OutOfCreditException;
import com.telvelix.acl.model.Entitlement;
import com.telvelix.acl.model.PhoneSimIdentification;
import com.telvelix.acl.model.TokenInfo;
import com.telvelix.acl.model.Vm;
import com.telvelix.acl.model.VmListResponse;
import com.telvelix.acl.requests.DeleteVoiceMailByUrlRequest;
import com.telvelix.acl.requests.DeviceIdAuthRequest;
import com.telvelix.acl.requests.EntitlementRequest;
import com.telvelix.acl.requests.IdentificationRequestSim;
import com.telvelix.acl.requests.LoginPasswordAuthRequest;
import com.telvelix.acl.requests.VoicemailUrlsRequest;
import com.telvelix.acl.requests.auth.AuthorizationRequiredException;
import com.telvelix.acl.util.DeviceIdUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import stub.server.StubServer;

public class AccountLibraryTest extends ServerTestBase {

    private void login() throws Exception {
        run(new LoginPasswordAuthRequest(context, StubServer.USER, StubServer.PASSWORD));
    }

    @Test
    public void deviceLoginIdentifiesTheSimThenStoresTokens() throws Exception {
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setIccId(StubServer.SIM).buildSubscriptionInfo());
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId(StubServer.DEVICE);
        String[] sims = DeviceIdUtil.getDeviceSims(context, 2);

        PhoneSimIdentification identification = run(new IdentificationRequestSim(context, sims[0], sims[1]));
        assertTrue(identification.getResult().get(sims[0]).isFpop());
        assertFalse(identification.getResult().get(sims[1]).isFpop());
        String accessToken = run(new DeviceIdAuthRequest(context, sims[0])).getAccessToken();

        assertEquals(accessToken, tokens.getAccessToken());
        assertNotNull(tokens.getRefreshToken());
    }

    @Test
    public void passwordLoginStoresTokens() throws Exception {
        String accessToken = run(new LoginPasswordAuthRequest(context, StubServer.USER, StubServer.PASSWORD)).getAccessToken();
        assertEquals(accessToken, tokens.getAccessToken());
    }

    @Test
    public void expiredAccessTokenIsRefreshedAfter401() throws Exception {
        login();
        String expired = tokens.getAccessToken();
        server.expireAccessTokens();

        assertFalse(run(new EntitlementRequest()).isEmpty());
        assertNotEquals(expired, tokens.getAccessToken());
    }

    @Test
    public void refusedRefreshEndsInAuthorizationRequired() throws Exception {
        tokens.updateTokens(new TokenInfo("stale", "never-issued", 0));
        assertTrue(failure(new EntitlementRequest()) instanceof AuthorizationRequiredException);
    }

    @Test
    public void voicemailEntitlementOnlyOnceGranted() throws Exception {
        login();
        assertFalse(run(new EntitlementRequest()).contains(Entitlement.VOICEMAIL));
        server.grant("VOICEMAIL");
        assertTrue(run(new EntitlementRequest()).contains(Entitlement.VOICEMAIL));
    }

    @Test
    public void voicemailsAreListedServedAndDeletedByUrl() throws Exception {
        Files.write(new byte[]{'R', 'I', 'F', 'F', 1}, new File(voicemails, "1700000000000_1_12125550111.wav"));
        Files.write(new byte[]{'R', 'I', 'F', 'F', 2}, new File(voicemails, "1700000100000_2_12125550122.wav"));
        login();
        server.grant("VOICEMAIL");

        List<Vm> listed = run(new VoicemailUrlsRequest()).getVmList();
        assertEquals(2, listed.size());
        String url = listed.get(0).getVm().getUrl();
        assertEquals(1700000000000L, listed.get(0).getVm().getTstamp());
        assertArrayEquals(new byte[]{'R', 'I', 'F', 'F', 1}, ByteStreams.toByteArray(new URL(url).openStream()));

        assertEquals(200, run(new DeleteVoiceMailByUrlRequest(url)).getStatus());
        VmListResponse after = run(new VoicemailUrlsRequest());
        assertEquals(1, after.getVmList().size());
        assertNotEquals(url, after.getVmList().get(0).getVm().getUrl());
        assertEquals(404, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    @Test
    public void errorsMapToTheLibraryExceptions() throws Exception {
        assertTrue(failure(new LoginPasswordAuthRequest(context, StubServer.USER, "wrong")) instanceof InvalidGrantException);
        login();
        assertTrue(failure(new VoicemailUrlsRequest()) instanceof OutOfCreditException);
        server.cancelPhone();
        assertTrue(failure(new DeviceIdAuthRequest(context, StubServer.SIM)) instanceof NoActivePhoneOnAccountException);
    }
}
