/*
 * Runs each library request end to end against a StubServer through the run and failure helpers
 * that ServerTestBase provides. Each test checks the decoded result and also what is left behind
 * in the shared token storage or on the server. Most tests log in first with the fixed user and
 * password. They then move the account between states with server calls such as grant, pay,
 * expireAccessTokens or cancelPhone, and assert how later requests react. Tests that touch the
 * device seed Robolectric's telephony shadows with StubServer's DEVICE and SIM values before
 * sending requests that take the Context.
 */
package com.telvelix.acl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.telvelix.acl.common.ResourceHelper;
import com.telvelix.acl.exceptions.InvalidGrantException;
import com.telvelix.acl.exceptions.NoActivePhoneOnAccountException;
import com.telvelix.acl.exceptions.OutOfCreditException;
import com.telvelix.acl.model.AccountDeviceActivationResponse;
import com.telvelix.acl.model.AccountDeviceActivationStatusResponse;
import com.telvelix.acl.model.AccountStatusAndMessage;
import com.telvelix.acl.model.Call;
import com.telvelix.acl.model.Contacts;
import com.telvelix.acl.model.Country;
import com.telvelix.acl.model.DataPlan;
import com.telvelix.acl.model.Entitlement;
import com.telvelix.acl.model.IdentityType;
import com.telvelix.acl.model.OAuthTokenWithPhoneNumber;
import com.telvelix.acl.model.PhoneIdentification;
import com.telvelix.acl.model.PhoneRadioType;
import com.telvelix.acl.model.PhoneSimIdentification;
import com.telvelix.acl.model.PlainJsonStatus;
import com.telvelix.acl.model.Plan;
import com.telvelix.acl.model.PlayStoreVersion;
import com.telvelix.acl.model.ProductGroup;
import com.telvelix.acl.model.PromoOffer;
import com.telvelix.acl.model.PushDeviceType;
import com.telvelix.acl.model.SipConfig;
import com.telvelix.acl.model.SmsMessage;
import com.telvelix.acl.model.TokenInfo;
import com.telvelix.acl.model.UpdateType;
import com.telvelix.acl.model.UserIdentityResponse;
import com.telvelix.acl.model.Vm;
import com.telvelix.acl.model.VmListResponse;
import com.telvelix.acl.model.VoicePlan;
import com.telvelix.acl.requests.AddInternationalPlanRequest;
import com.telvelix.acl.requests.AvailableBundleInfoRequest;
import com.telvelix.acl.requests.BalanceRequest;
import com.telvelix.acl.requests.CurrentBundleInfoRequest;
import com.telvelix.acl.requests.DataCallCreditRequest;
import com.telvelix.acl.requests.DeleteFromBlockedNumbersListRequest;
import com.telvelix.acl.requests.DeleteVoiceMailByUrlRequest;
import com.telvelix.acl.requests.DeviceIdAuthRequest;
import com.telvelix.acl.requests.EmailVerifyFinalizeRequest;
import com.telvelix.acl.requests.EntitlementRequest;
import com.telvelix.acl.requests.GetBlockedNumbersListRequest;
import com.telvelix.acl.requests.GetIncomingCallPrefRequest;
import com.telvelix.acl.requests.GetPhoneNumbersRequest;
import com.telvelix.acl.requests.GetUserIdentityConfirmationRequest;
import com.telvelix.acl.requests.IdentificationRequest;
import com.telvelix.acl.requests.IdentificationRequestSim;
import com.telvelix.acl.requests.IdentificationRequestSimSingle;
import com.telvelix.acl.requests.InitializeOttPlanRequest;
import com.telvelix.acl.requests.LandingPageRequest;
import com.telvelix.acl.requests.ListCallsRequest;
import com.telvelix.acl.requests.ListSmsRequest;
import com.telvelix.acl.requests.LoginPasswordAuthRequest;
import com.telvelix.acl.requests.OrderNumberRequest;
import com.telvelix.acl.requests.PhoneAccountInfoRequest;
import com.telvelix.acl.requests.PlayStoreVersionRequest;
import com.telvelix.acl.requests.PromoOfferItemsForGroupRequest;
import com.telvelix.acl.requests.PromoOfferRequest;
import com.telvelix.acl.requests.ReactivateDormantDeviceOrderStatusRequest;
import com.telvelix.acl.requests.ReactivateDormantDeviceRequest;
import com.telvelix.acl.requests.RegisterPushTokenRequest;
import com.telvelix.acl.requests.ReplaceBundlePlanRequest;
import com.telvelix.acl.requests.SendSmsRequest;
import com.telvelix.acl.requests.SetCallDeletedFlagRequest;
import com.telvelix.acl.requests.SetCallReadFlagRequest;
import com.telvelix.acl.requests.SetIncomingCallPrefRequest;
import com.telvelix.acl.requests.SetSmsDeletedFlagRequest;
import com.telvelix.acl.requests.SetSmsReadFlagRequest;
import com.telvelix.acl.requests.SipConfigRequest;
import com.telvelix.acl.requests.StoreUserIdentityRequest;
import com.telvelix.acl.requests.SupportedCountriesRequest;
import com.telvelix.acl.requests.UpdateBlockedNumbersListRequest;
import com.telvelix.acl.requests.UserInfoRequest;
import com.telvelix.acl.requests.ViralInvitesRequest;
import com.telvelix.acl.requests.VoicemailUrlsRequest;
import com.telvelix.acl.requests.ListCallsRequest.CallDirection;
import com.telvelix.acl.requests.auth.AuthorizationRequiredException;
import com.telvelix.acl.requests.auth.LogOutRequest;
import com.telvelix.acl.util.AndroidPermission;
import com.telvelix.acl.util.AndroidUtil;
import com.telvelix.acl.util.DeviceIdUtil;
import com.telvelix.acl.util.ManageApiLevel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import stub.server.StubServer;

public class AccountLibraryTest extends ServerTestBase {

    /**
     * Password login whose result is dropped; it is called for its side effect of filling the
     * shared token storage, which the later requests in the same test use for authorisation.
     */
    private void login() throws Exception {
        run(new LoginPasswordAuthRequest(context, StubServer.USER, StubServer.PASSWORD));
    }

    /**
     * Seeds the TelephonyManager shadow with the server's device id and SIM serial, and returns
     * the shadow so a test can override more fields, as the log-out test does with the SIM serial
     * and phone type.
     */
    private ShadowTelephonyManager onSeededDevice() {
        ShadowTelephonyManager phone = shadowOf(context.getSystemService(TelephonyManager.class));
        phone.setDeviceId(StubServer.DEVICE);
        phone.setSimSerialNumber(StubServer.SIM);
        return phone;
    }

    @Test
    public void deviceLoginIdentifiesTheSimThenStoresTokens() throws Exception {
        // Exactly one active subscription is registered, whose ICC id is the server's SIM, while
        // the device id is set separately on the TelephonyManager shadow.
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setIccId(StubServer.SIM).buildSubscriptionInfo());
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId(StubServer.DEVICE);
        // Asks for two identifiers although only one subscription exists. The assertions below
        // expect index 0 to be the SIM the server marks FPOP, and index 1 to be a second
        // identifier that it does not mark FPOP.
        String[] sims = DeviceIdUtil.getDeviceSims(context, 2);

        PhoneSimIdentification identification = run(new IdentificationRequestSim(context, sims[0], sims[1]));
        assertTrue(identification.getResult().get(sims[0]).isFpop());
        assertFalse(identification.getResult().get(sims[1]).isFpop());
        // Authenticating with the FPOP SIM must also write the tokens to storage: the returned
        // access token equals the stored one, and a refresh token is kept as well.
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
        // Makes the server reject the current access token. The next request is expected to
        // succeed anyway, leaving a different access token in storage, so the library must have
        // refreshed and retried after the 401.
        server.expireAccessTokens();

        assertFalse(run(new EntitlementRequest()).isEmpty());
        assertNotEquals(expired, tokens.getAccessToken());
    }

    @Test
    public void refusedRefreshEndsInAuthorizationRequired() throws Exception {
        // Stores an access and refresh token pair the server never issued, with 0 as the third
        // argument. Because the refresh is refused as well, the request must end in
        // AuthorizationRequiredException as the failure's cause.
        tokens.updateTokens(new TokenInfo("stale", "never-issued", 0));
        assertTrue(failure(new EntitlementRequest()) instanceof AuthorizationRequiredException);
    }

    @Test
    public void voicemailEntitlementOnlyOnceGranted() throws Exception {
        login();
        // A fresh login holds no VOICEMAIL entitlement and server.grant adds it, so the same
        // request run twice tells the two states apart.
        assertFalse(run(new EntitlementRequest()).contains(Entitlement.VOICEMAIL));
        server.grant("VOICEMAIL");
        assertTrue(run(new EntitlementRequest()).contains(Entitlement.VOICEMAIL));
    }

    @Test
    public void voicemailsAreListedServedAndDeletedByUrl() throws Exception {
        // Files written into the voicemails folder become the server's voicemail list. The
        // assertions below expect the leading number of a name, here 1700000000000, to come back
        // as the timestamp, and the file's bytes to be served unchanged at the listed URL.
        Files.write(new byte[]{'R', 'I', 'F', 'F', 1}, new File(voicemails, "1700000000000_1_12125550111.wav"));
        Files.write(new byte[]{'R', 'I', 'F', 'F', 2}, new File(voicemails, "1700000100000_2_12125550122.wav"));
        login();
        // Listing needs the VOICEMAIL entitlement; without it the same request fails with
        // OutOfCreditException, as errorsMapToTheLibraryExceptions shows.
        server.grant("VOICEMAIL");

        List<Vm> listed = run(new VoicemailUrlsRequest()).getVmList();
        assertEquals(2, listed.size());
        String url = listed.get(0).getVm().getUrl();
        // Index 0 is expected to be the file with the smaller leading number, so the list comes
        // back in that order.
        assertEquals(1700000000000L, listed.get(0).getVm().getTstamp());
        assertArrayEquals(new byte[]{'R', 'I', 'F', 'F', 1}, ByteStreams.toByteArray(new URL(url).openStream()));

        // Deletion goes by URL. It must answer 200 and leave one entry with a different URL, and
        // the deleted URL must then answer 404.
        assertEquals(200, run(new DeleteVoiceMailByUrlRequest(url)).getStatus());
        VmListResponse after = run(new VoicemailUrlsRequest());
        assertEquals(1, after.getVmList().size());
        assertNotEquals(url, after.getVmList().get(0).getVm().getUrl());
        assertEquals(404, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    @Test
    public void errorsMapToTheLibraryExceptions() throws Exception {
        // failure() hands back the SpiceException's cause, which the library maps to a typed
        // exception. A wrong password gives InvalidGrantException, and listing voicemail without
        // the entitlement gives OutOfCreditException. A null block list gives a TelveLixException
        // whose error is invalid_request, and after cancelPhone a device login gives
        // NoActivePhoneOnAccountException.
        assertTrue(failure(new LoginPasswordAuthRequest(context, StubServer.USER, "wrong")) instanceof InvalidGrantException);
        login();
        assertTrue(failure(new VoicemailUrlsRequest()) instanceof OutOfCreditException);
        assertEquals("invalid_request", ((TelveLixException) failure(new UpdateBlockedNumbersListRequest(context, null))).getError());
        server.cancelPhone();
        assertTrue(failure(new DeviceIdAuthRequest(context, StubServer.SIM)) instanceof NoActivePhoneOnAccountException);
    }

    @Test
    public void smsAreSentWithMediaListedAndFlagged() throws Exception {
        login();
        // Taken before sending so that it can serve as a date bound. Passed first, it returns both
        // messages; passed second and moved back one millisecond, it returns none, so the first
        // date acts as a lower bound and the second as an upper bound.
        long before = System.currentTimeMillis();
        run(new SendSmsRequest("12125550111", "hello"));
        // A message to two recipients with a null body and three bytes of media, plus a file name
        // and MIME type. The returned media URL must serve those same bytes with image/png as the
        // Content-Type.
        String mediaUrl = run(new SendSmsRequest(Arrays.asList("12125550111", "12125550122"), null,
                new ByteArrayInputStream(new byte[]{1, 2, 3}), "pic.png", "image/png")).getMediaFileUrl();
        HttpURLConnection media = (HttpURLConnection) new URL(mediaUrl).openConnection();
        assertEquals("image/png", media.getContentType());
        assertArrayEquals(new byte[]{1, 2, 3}, ByteStreams.toByteArray(media.getInputStream()));

        // Messages are expected in send order: index 0 is the text-only one and index 1 the one
        // with media.
        List<SmsMessage> sent = run(new ListSmsRequest(new Date(before), null, true, true, true)).getMessages();
        assertEquals("hello", sent.get(0).getBody());
        assertEquals(Arrays.asList("12125550111", "12125550122"), sent.get(1).getRecipients());
        assertEquals(mediaUrl, sent.get(1).getMediaFileUrl());
        assertTrue(run(new ListSmsRequest(null, new Date(before - 1), true, true, true)).getMessages().isEmpty());
        // As these assertions require, the three booleans decide which messages come back. With
        // the third false the sent ones disappear, with the fourth false a read message is left
        // out, and with the fifth false a deleted one is left out.
        assertTrue(run(new ListSmsRequest(null, null, false, true, true)).getMessages().isEmpty());

        List<String> first = Collections.singletonList(sent.get(0).getId());
        List<String> second = Collections.singletonList(sent.get(1).getId());
        // The static factories read, unread, delete and undelete each take a list of ids. Here
        // each is called with a single id, so each flag lands on just one message.
        run(SetSmsReadFlagRequest.read(first));
        run(SetSmsDeletedFlagRequest.delete(second));
        assertTrue(run(new ListSmsRequest(null, null, true, false, false)).getMessages().isEmpty());
        List<SmsMessage> flagged = run(new ListSmsRequest(null, null, true, true, true)).getMessages();
        assertTrue(flagged.get(0).isRead() && flagged.get(1).isDeleted());
        run(SetSmsReadFlagRequest.unread(first));
        run(SetSmsDeletedFlagRequest.undelete(second));
        // Clearing both flags through the inverse factories must restore both messages to the
        // filtered listing.
        assertEquals(2, run(new ListSmsRequest(null, null, true, false, false)).getMessages().size());
    }

    @Test
    public void callsReportedForCreditAreListedByDirectionAndFlagged() throws Exception {
        login();
        // The arguments are from, to and a number. The first call goes out from the account's own
        // PHONE and the second comes in to it. ONLY_INCOMING with a lower bound of 1700000000000
        // therefore keeps only the second call.
        run(new DataCallCreditRequest(StubServer.PHONE, "12125550111", 1700000000000L));
        run(new DataCallCreditRequest("12125550122", StubServer.PHONE, 1700000100000L));
        // Unlike ListSmsRequest, here the first boolean lets deleted calls through and the second
        // lets read calls through, as the assertions below show.
        assertEquals(2, run(new ListCallsRequest(null, null, CallDirection.ANY, false, true)).getCalls().size());
        List<Call> incoming = run(new ListCallsRequest(new Date(1700000000000L), null, CallDirection.ONLY_INCOMING, false, true)).getCalls();
        assertEquals(1, incoming.size());
        assertEquals("12125550122", incoming.get(0).getFrom());

        List<String> id = Collections.singletonList(incoming.get(0).getId());
        run(SetCallReadFlagRequest.read(id));
        assertTrue(run(new ListCallsRequest(null, null, CallDirection.ONLY_INCOMING, false, false)).getCalls().isEmpty());
        run(SetCallReadFlagRequest.unread(id));
        run(SetCallDeletedFlagRequest.delete(id));
        assertTrue(run(new ListCallsRequest(null, null, CallDirection.ONLY_INCOMING, false, false)).getCalls().isEmpty());
        assertTrue(run(new ListCallsRequest(null, null, CallDirection.ONLY_INCOMING, true, false)).getCalls().get(0).isDeleted());
        run(SetCallDeletedFlagRequest.undelete(id));
        assertEquals(1, run(new ListCallsRequest(null, null, CallDirection.ONLY_INCOMING, false, false)).getCalls().size());

        // A new account starts with usePV true, and the value round-trips through
        // SetIncomingCallPrefRequest.
        assertTrue(run(new GetIncomingCallPrefRequest()).isUsePV());
        run(new SetIncomingCallPrefRequest(false));
        assertFalse(run(new GetIncomingCallPrefRequest()).isUsePV());
    }

    @Test
    public void sipConfigIsIssuedOncePerDevice() throws Exception {
        // The device is seeded before SipConfigRequest(context), and the username must be the
        // account's PHONE.
        onSeededDevice();
        login();
        SipConfig config = run(new SipConfigRequest(context));
        assertEquals(StubServer.PHONE, config.getUsername());
        assertEquals(60, config.getSetting(SipConfig.APP_SETTING.PREMIUM_VOICE_CALL_THRESHOLD));
        // Both constructor forms must give the same password, so a second request for the seeded
        // SIM gets the config already issued rather than a fresh one.
        assertEquals(config.getPassword(), run(new SipConfigRequest(context, StubServer.SIM)).getPassword());
        // toString must mask the password, showing only its first four characters followed by
        // dots. A config with no password shows only the dots.
        assertTrue(config.toString().contains("password => " + config.getPassword().substring(0, 4) + "..."));
        assertTrue(new SipConfig().toString().contains("password => ..."));
    }

    @Test
    public void blockListAddsAndRemovesNumbers() throws Exception {
        login();
        // The update takes a comma-separated list, here two numbers. Each response carries the
        // whole list after the change, so removing one number leaves a single entry, which a later
        // get also returns.
        assertEquals(2, run(new UpdateBlockedNumbersListRequest(context, "12125550111,12125550122")).getBlockedNumbers().size());
        assertEquals(Collections.singletonList("12125550122"), run(new DeleteFromBlockedNumbersListRequest(context, "12125550111")).getBlockedNumbers());
        assertEquals(Collections.singletonList("12125550122"), run(new GetBlockedNumbersListRequest(context)).getBlockedNumbers());
    }

    @Test
    public void plansAndOrdersAreRefusedUntilPaid() throws Exception {
        login();
        // BalanceRequest puts the voice plan first and the data plan second. Before paying,
        // replacing the bundle and adding an international plan both fail with
        // OutOfCreditException, and the current SKU stays BUNDLE_BASIC.
        List<Plan> plans = run(new BalanceRequest());
        assertTrue(plans.get(0) instanceof VoicePlan && plans.get(1) instanceof DataPlan);
        assertEquals("BUNDLE_BASIC", run(new CurrentBundleInfoRequest()).getSku());
        String other = run(new AvailableBundleInfoRequest()).get(0).getSku();
        assertTrue(failure(new ReplaceBundlePlanRequest(other)) instanceof OutOfCreditException);
        assertTrue(failure(new AddInternationalPlanRequest("INTL_MX")) instanceof OutOfCreditException);
        assertEquals("BUNDLE_BASIC", run(new BalanceRequest()).get(0).getSku());

        // After server.pay the same two orders succeed. Index 0 becomes the chosen bundle with
        // unlimited SMS, and INTL_MX shows up at index 2.
        server.pay();
        assertEquals(other, run(new ReplaceBundlePlanRequest(other)).getPlan().getSku());
        assertEquals("INTL_MX", run(new AddInternationalPlanRequest("INTL_MX")).getProduct().getSku());
        plans = run(new BalanceRequest());
        assertTrue(other.equals(plans.get(0).getSku()) && plans.get(0).getBalance().isUnlimitedSMS());
        assertEquals("INTL_MX", plans.get(2).getSku());
        assertEquals("OTT_PLAN", run(new InitializeOttPlanRequest()).getSku());

        // After the phone is cancelled, account info offers a Reactivate button. The reactivation
        // order's creation time keys the status request, which is expected to be COMPLETE at once,
        // and the account then reads ACTIVE again.
        server.cancelPhone();
        assertEquals("Reactivate", run(new PhoneAccountInfoRequest()).getAccountStatusAndMessage().getButtons().get(0).getText());
        AccountDeviceActivationResponse order = run(new ReactivateDormantDeviceRequest());
        assertEquals(AccountDeviceActivationStatusResponse.Status.COMPLETE,
                run(new ReactivateDormantDeviceOrderStatusRequest(order.getTimeCreated())).getStatus());
        assertEquals(AccountStatusAndMessage.Status.ACTIVE, run(new PhoneAccountInfoRequest()).getAccountStatusAndMessage().getStatus());
    }

    @Test
    public void offersFollowWhatTheAccountHolds() throws Exception {
        // Counted before login so it can be compared later: once the account holds VOICEMAIL, one
        // landing image fewer is expected and the VVM_MONTHLY offer turns disabled.
        int images = run(new LandingPageRequest()).getImages().size();
        login();
        PromoOffer offer = run(new PromoOfferRequest());
        assertTrue("VVM_MONTHLY".equals(offer.getProductSku()) && offer.isEnabled());
        // A PromoOffer with nothing set must still print, ending in an empty queryParams block.
        assertTrue(new PromoOffer().toString().endsWith("queryParams => {\n}"));
        assertEquals(1, run(new PromoOfferItemsForGroupRequest(ProductGroup.INTERNATIONAL_PHONE_PLAN, 1)).getOffers().size());
        server.grant("VOICEMAIL");
        assertFalse(run(new PromoOfferRequest()).isEnabled());
        assertEquals(images - 1, run(new LandingPageRequest()).getImages().size());
    }

    @Test
    public void orderedNumbersAreTakenFromThoseOffered() throws Exception {
        login();
        // Two numbers are offered for area 415, each starting with 1415. After paying, ordering by
        // 415 takes the first offered number, which then drops out of the offers. An order with no
        // area code also goes through, and the server records both orders in sequence.
        List<String> offered = run(new GetPhoneNumbersRequest(2, "415"));
        assertTrue(offered.size() == 2 && offered.get(0).startsWith("1415"));
        server.pay();
        String ordered = run(new OrderNumberRequest(415)).getPhoneNumber();
        assertEquals(offered.get(0), ordered);
        assertFalse(run(new GetPhoneNumbersRequest(10, "415")).contains(ordered));
        String any = run(new OrderNumberRequest()).getPhoneNumber();
        assertEquals(Arrays.asList(ordered, any), server.orderedNumbers());
    }

    @Test
    public void identityAccountAndSignUpByEmail() throws Exception {
        onSeededDevice();
        // Identification runs before any login, using only the seeded device and SIM, and the
        // supported countries can also be read without tokens.
        assertEquals(PhoneIdentification.DeviceInfo.PHONE_ACCOUNT, run(new IdentificationRequest(context)).getDeviceInfo());
        assertTrue(run(new IdentificationRequestSimSingle(context, StubServer.SIM)).getResult().get(StubServer.SIM).isFpop());
        assertTrue(run(new SupportedCountriesRequest()).contains(Country.US));
        login();
        // The three forms, with no argument, with the Context, and with the Context plus an
        // explicit SIM, must all resolve to the same account id.
        for (PhoneAccountInfoRequest request : Arrays.asList(new PhoneAccountInfoRequest(), new PhoneAccountInfoRequest(context),
                new PhoneAccountInfoRequest(context, StubServer.SIM))) {
            assertEquals(StubServer.ACCOUNT_ID, run(request).getAccountId());
        }

        assertFalse(run(new GetUserIdentityConfirmationRequest()).isIdentityUploadComplete());
        // Files from the TemporaryFolder are uploaded as identity documents, and each response
        // lists exactly the files sent in that call. Only after an upload does the confirmation
        // report the upload complete.
        File front = folder.newFile("front.jpg");
        File back = folder.newFile("back.jpg");
        assertEquals(Collections.singletonList("front.jpg"), run(new StoreUserIdentityRequest("Ana", "Ruiz", IdentityType.DNI, "123",
                Country.ES, Collections.singletonList(front))).getFiles());
        UserIdentityResponse stored = run(new StoreUserIdentityRequest("Ana", "Ruiz", IdentityType.PASSPORT, "X123", Country.ES,
                Arrays.asList(front, back)));
        assertEquals(Arrays.asList("front.jpg", "back.jpg"), stored.getFiles());
        assertEquals(IdentityType.PASSPORT, stored.getIdentityType());
        assertTrue(run(new GetUserIdentityConfirmationRequest()).isIdentityUploadComplete());
        assertEquals("Ana", run(new UserInfoRequest()).getFirstName());

        // The server issues a verification code for the address. Finalising with that code must
        // leave the returned access token in storage and set the account's email, and the phone
        // number given with the token is no longer offered.
        String code = server.sendVerificationCode("new@example.com");
        OAuthTokenWithPhoneNumber token = run(new EmailVerifyFinalizeRequest(context, "new@example.com", "secret", code, "utm_source=invite"));
        assertEquals(token.getAccessToken(), tokens.getAccessToken());
        // For input with two pairs, splitQuery must give back only the utm_source pair;
        // utm_campaign, whose value is 50%off, is expected to be left out.
        assertEquals(Collections.singletonMap("utm_source", "invite"), EmailVerifyFinalizeRequest.splitQuery("utm_campaign=50%off&utm_source=invite"));
        assertEquals("new@example.com", run(new UserInfoRequest()).getEmail());
        assertFalse(run(new GetPhoneNumbersRequest(20, null)).contains(token.getPhoneNumber()));
    }

    @Test
    public void pushTokenVersionAndInvites() throws Exception {
        onSeededDevice();
        login();
        // The server files the push token under the seeded device id, which is why onSeededDevice
        // runs first.
        run(new RegisterPushTokenRequest(context, "push-1", PushDeviceType.FPOP_PHONE));
        assertEquals("push-1", server.pushTokens().get(StubServer.DEVICE));
        PlayStoreVersion version = run(new PlayStoreVersionRequest());
        // The version must be StubServer's LATEST_VERSION, with update type SUGGEST.
        assertTrue(StubServer.LATEST_VERSION.equals(version.getVersion()) && version.getUpdateType() == UpdateType.SUGGEST);
        // The description counts the invites sent. The server's record is compared as a TreeSet,
        // so the order of the numbers does not matter.
        PlainJsonStatus status = run(new ViralInvitesRequest(new Contacts(Arrays.asList("12125550111", "12125550122"))));
        assertTrue(status.isSuccess());
        assertEquals("2 invites sent", status.getDescription());
        assertEquals(new TreeSet<>(Arrays.asList("12125550111", "12125550122")), server.invited());
    }

    @Test
    public void logOutClearsTokensAndLocalLookupsReadResourcesAndDevice() throws Exception {
        login();
        // Logging out must clear both the access and the refresh token from storage.
        run(new LogOutRequest());
        assertNull(tokens.getAccessToken());
        assertNull(tokens.getRefreshToken());

        // These lookups need no server: ResourceHelper maps the MONTHLY key to its display text,
        // and AndroidPermission gives the camera permission a human name.
        assertEquals("Monthly", ResourceHelper.getHumanText(context, "MONTHLY"));
        assertEquals("Camera", AndroidPermission.humanName(context, AndroidPermission.CAMERA));
        ShadowTelephonyManager phone = onSeededDevice();
        // The SIM serial is overridden with a dashed value; getDeviceSim must return it with the
        // dash removed, and the CDMA phone type must map to PhoneRadioType.PHONE_TYPE_CDMA.
        phone.setSimSerialNumber("8901-4103");
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals(StubServer.DEVICE, DeviceIdUtil.getDeviceId(context));
        assertEquals("89014103", DeviceIdUtil.getDeviceSim(context));
        assertEquals(PhoneRadioType.PHONE_TYPE_CDMA, DeviceIdUtil.getDevicePhoneType(context));
        // Opening a package that is not installed must start no activity.
        AndroidUtil.OpenApp(context, "com.example.notinstalled");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void apiLevelWalkTellsWhetherAHandlerRan() {
        // doHighest reports whether a handler ran: the default instance runs one, and the instance
        // built with two false arguments runs none.
        assertTrue(new ManageApiLevel().doHighest());
        assertFalse(new ManageApiLevel(false, false).doHighest());
    }
}
