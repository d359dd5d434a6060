/*
 * Drives the app's launch, sign-in and paywall flows end to end through a Start.Host, which runs
 * activities and the main looper, against a StubServer started fresh for every test. Each test
 * first builds a host for a SIM id. It then launches the splash or starts a screen directly, and
 * uses reach and dialog to poll until an expected activity or AlertDialog appears. It acts on that
 * screen through button clicks and typed fields. Results are checked through
 * SharedPreferencesAuthTokenStorage bound to the host's application and through TokenUtil's stored
 * account values. Every helper except click and fields reads host or tokens, so host() must run
 * first.
 */
package com.telvelix.vvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.octo.android.robospice.SpiceManager;
import com.telvelix.acl.common.SharedPreferencesAuthTokenStorage;
import com.telvelix.acl.model.Entitlement;
import com.telvelix.acl.model.TokenInfo;
import com.telvelix.vvm.FpVoicemailSystem.TokenUtil;
import com.telvelix.vvm.acl.AclServicer;
import com.telvelix.vvm.network.RestWebService;
import com.telvelix.vvm.utils.MyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stub.server.StubServer;

/** Launch, sign-in and paywall, run by a host as Android would against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.PendingResults.class)
public class LaunchJobsTest {
    /**
     * Launching with this id leads to the login dialog instead of device sign-in, which the
     * by-name and wrong-password tests rely on.
     */
    private static final String UNKNOWN_SIM = "89014103219999999999";
    private StubServer server;
    private Start.Host host;
    private SharedPreferencesAuthTokenStorage tokens;

    @Before
    public void startServer() throws Exception {
        // As in a fresh process: no token in memory, no REST call in progress.
        TokenUtil.setCurrentToken(null);
        RestWebService.isDownloadInProgress = false;
        // No voicemail folder is given to the server here, unlike MainScreenTest, since none of
        // these tests serve messages.
        server = new StubServer(null).start();
    }

    /**
     * Drops the activity handed to AclServicer before stopping the server, so no screen from this
     * test stays referenced by that static.
     */
    @After
    public void stopServer() {
        AclServicer.setActivity(null);
        server.stop();
    }

    /**
     * Builds a new host for each test and binds the token storage to its application; launch,
     * reach, dialog and the tests all read these two fields.
     */
    private Start.Host host(String sim) {
        host = new Start.Host(sim);
        tokens = new SharedPreferencesAuthTokenStorage(host.app);
        return host;
    }

    /**
     * Returns the first activity the host creates, which the tests treat as the splash screen.
     */
    private Activity launch(String sim) {
        return host(sim).launch();
    }

    /**
     * Polls until the top activity is an instance of screen, calling follow before each check so
     * started activities get created; the simple class name labels the wait, then the top activity
     * is returned cast to that type.
     */
    private <T extends Activity> T reach(final Class<T> screen) throws Exception {
        host.until(screen.getSimpleName(), () -> {
            host.follow();
            return screen.isInstance(host.top());
        });
        return screen.cast(host.top());
    }

    /** Waits for the dialog whose title or message begins with the text. */
    private AlertDialog dialog(int text) throws Exception {
        // The title must equal the resource text exactly, while the message only has to start with
        // it, so a message that continues past the text still matches.
        final String wanted = host.app.getString(text);
        host.until(wanted, () -> {
            Dialog d = Start.Host.dialog();
            return d instanceof AlertDialog && (wanted.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                    || String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(wanted));
        });
        // Reads the current dialog again after the wait, relying on it still being the one just
        // matched.
        return (AlertDialog) Start.Host.dialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs whatever the button posted, such as a dismissal or the next
        // dialog, before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first walk collecting EditText views in layout order; signIn relies on that order
     * putting the user name first and the password second.
     */
    private static void fields(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fields(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private void signIn(String password) throws Exception {
        AlertDialog login = dialog(R.string.login);
        List<EditText> found = new ArrayList<>();
        fields(login.getWindow().getDecorView(), found);
        // Indexes 0 and 1 follow the depth-first order; a dialog with fewer than two fields makes
        // get throw.
        found.get(0).setText(StubServer.USER);
        found.get(1).setText(password);
        click(login, AlertDialog.BUTTON_POSITIVE);
    }

    private PaywallActivity promo() throws Exception {
        final PaywallActivity paywall = reach(PaywallActivity.class);
        // By the time the promo image has a loaded bitmap background, the progress overlay must
        // already be gone.
        host.until("promo image", () -> paywall.findViewById(R.id.promoImage).getBackground() instanceof BitmapDrawable);
        assertEquals(View.GONE, paywall.findViewById(R.id.progressBarLayout).getVisibility());
        return paywall;
    }

    @Test
    public void knownSimSignsInByDeviceAndUnpaidGoesToPaywall() throws Exception {
        Activity splash = launch(StubServer.SIM);
        reach(PaywallActivity.class);
        assertTrue(splash.isFinishing());
        assertNotNull(tokens.getAccessToken());
        // Account details arrive after the paywall appears, so the phone is polled; device sign-in
        // then stores the account id as user name and leaves the use-login flag false.
        host.until("account info", () -> StubServer.PHONE.equals(TokenUtil.loadPhone(splash)));
        assertEquals(StubServer.ACCOUNT_ID, TokenUtil.loadUserName(splash));
        assertFalse(TokenUtil.loadUseLogin(splash));
    }

    @Test
    public void entitledLaunchOpensMain() throws Exception {
        server.grant("VOICEMAIL");
        Activity splash = launch(StubServer.SIM);
        // follow() is never called here, so MainActivity is only recorded as started and the test
        // checks the started intent's component instead.
        host.until("a started activity", () -> shadowOf(host.app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void paywallSignsInShowsPromoAndNoThanksSignsOut() throws Exception {
        // Starting the paywall directly, with no splash, still signs in by device and stores the
        // offer settings under the MESSAGE_DB_STATUS section.
        host(StubServer.SIM).start(new Intent(host.app, PaywallActivity.class));
        PaywallActivity paywall = promo();
        assertNotNull(tokens.getAccessToken());
        SettingsManager settings = new SettingsManager(paywall);
        assertEquals("/api/phone/vm/order", settings.getSetting(SettingsManager.MESSAGE_DB_STATUS, SettingsManager.VVM_PURCHASE_URL));
        assertEquals(SettingsManager.VVM_PURCHASE_TYPE_API_DIRECT, settings.getSetting(SettingsManager.MESSAGE_DB_STATUS, SettingsManager.VVM_PURCHASE_TYPE));
        assertEquals("true", settings.getSetting(SettingsManager.MESSAGE_DB_STATUS, SettingsManager.VVM_PURCHASE_ENABLED));
        // The bottom button both finishes the paywall and clears the stored access token.
        paywall.findViewById(R.id.bottom).performClick();
        assertTrue(paywall.isFinishing());
        assertNull(tokens.getAccessToken());
    }

    @Test
    public void noOffersAsksForTheOtherApp() throws Exception {
        // A null offer makes the paywall show a dialog that can't be cancelled, asking for the
        // other app; confirming it finishes the paywall.
        server.offer(null);
        launch(StubServer.SIM);
        PaywallActivity paywall = reach(PaywallActivity.class);
        AlertDialog ott = dialog(R.string.get_voicemail_via_ott);
        assertFalse(shadowOf(ott).isCancelable());
        click(ott, AlertDialog.BUTTON_POSITIVE);
        assertTrue(paywall.isFinishing());
    }

    @Test
    public void subscribeOrdersAndTheUnpaidOrderIsRefused() throws Exception {
        launch(StubServer.SIM);
        PaywallActivity paywall = promo();
        // The order needs the phone number from account info, so the test waits for it before
        // pressing the top button.
        host.until("account info", () -> TokenUtil.loadPhone(paywall) != null);
        paywall.findViewById(R.id.top).performClick();
        click(dialog(R.string.activate_vvm_dialog_title), AlertDialog.BUTTON_POSITIVE);
        // Right after confirming, a ProgressDialog with the processing text is the current dialog
        // until the server answers.
        assertEquals(paywall.getString(R.string.processing), String.valueOf(shadowOf((ProgressDialog) Start.Host.dialog()).getMessage()));
        AlertDialog refused = dialog(R.string.general_error_dialog_title);
        // The unpaid order is refused with an error naming ORDER_VVM_SERVICE, and the paywall
        // stays open.
        assertTrue(String.valueOf(shadowOf(refused).getMessage()).contains("ORDER_VVM_SERVICE"));
        assertFalse(paywall.isFinishing());
    }

    @Test
    public void disabledOfferGetsTheDisabledPurchaseDialog() throws Exception {
        // offer(false) makes confirming activation lead to the disabled-purchase dialog; its
        // negative button leaves no dialog showing.
        server.offer(false);
        launch(StubServer.SIM);
        PaywallActivity paywall = promo();
        host.until("account info", () -> TokenUtil.loadPhone(paywall) != null);
        paywall.findViewById(R.id.top).performClick();
        click(dialog(R.string.activate_vvm_dialog_title), AlertDialog.BUTTON_POSITIVE);
        click(dialog(R.string.vvm_purchase_title_disabled), AlertDialog.BUTTON_NEGATIVE);
        assertNull(Start.Host.dialog());
    }

    @Test
    public void cancelingSubscribeExits() throws Exception {
        launch(StubServer.SIM);
        PaywallActivity paywall = promo();
        paywall.findViewById(R.id.top).performClick();
        // Declining activation ends like the bottom button: the paywall finishes and the token is
        // cleared. No account-info wait is needed because nothing is ordered.
        click(dialog(R.string.activate_vvm_dialog_title), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(paywall.isFinishing());
        assertNull(tokens.getAccessToken());
    }

    @Test
    public void unknownSimSignsInByName() throws Exception {
        launch(UNKNOWN_SIM);
        signIn(StubServer.PASSWORD);
        reach(PaywallActivity.class);
        // By-name sign-in sets the use-login flag, the opposite of device sign-in.
        assertTrue(TokenUtil.loadUseLogin(host.app));
        assertNotNull(tokens.getAccessToken());
    }

    @Test
    public void simWithoutIccidSignsInByName() throws Exception {
        // A null SIM id falls back to the login dialog just as an unrecognised one does.
        launch(null);
        signIn(StubServer.PASSWORD);
        reach(PaywallActivity.class);
        assertTrue(TokenUtil.loadUseLogin(host.app));
    }

    @Test
    public void wrongPasswordFailsWithRetryAndCloseEndsTheScreen() throws Exception {
        Activity splash = launch(UNKNOWN_SIM);
        signIn("wrong");
        AlertDialog failed = dialog(R.string.failed);
        // The failure dialog's positive button reads Retry and brings the login dialog back; that
        // dialog's negative button then finishes the splash with no token stored.
        assertEquals(splash.getString(R.string.retry), failed.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(failed, AlertDialog.BUTTON_POSITIVE);
        click(dialog(R.string.login), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        assertNull(tokens.getAccessToken());
    }

    @Test
    public void closingSignInOnThePaywallExits() throws Exception {
        // An unknown SIM on a directly started paywall asks for sign-in there, and closing that
        // dialog finishes the paywall.
        host(UNKNOWN_SIM).start(new Intent(host.app, PaywallActivity.class));
        click(dialog(R.string.login), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(host.top().isFinishing());
    }

    @Test
    public void refusedTokensAskForSignInOnTheCurrentScreen() throws Exception {
        launch(StubServer.SIM);
        PaywallActivity paywall = promo();
        // The server now rejects every issued access token, and local storage holds a stale pair.
        // An entitlement check through a fresh SpiceManager is therefore refused and opens the
        // login dialog on the paywall itself.
        server.expireAccessTokens();
        tokens.updateTokens(new TokenInfo("stale", "stale", 0));
        SpiceManager spiceManager = new SpiceManager(AclServicer.class);
        spiceManager.start(paywall);
        // A one-slot array lets the lambda hand its answer back; null means the callback has not
        // run yet.
        final Boolean[] entitled = new Boolean[1];
        MyUtils.hasEntitlement(paywall, spiceManager, Entitlement.VOICEMAIL, value -> {
            entitled[0] = value;
            return null;
        });
        signIn(StubServer.PASSWORD);
        host.until("the entitlement answer", () -> entitled[0] != null);
        // After signing in again the check completes with false, since the account is unpaid, and
        // the stale token has been replaced.
        assertFalse(entitled[0]);
        assertNotEquals("stale", tokens.getAccessToken());
        // Stops the manager started in this test so its service binding does not outlive it.
        spiceManager.shouldStop();
    }
}
