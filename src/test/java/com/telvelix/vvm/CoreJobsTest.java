/*
 * Checks the application's startup work, MessageDB storage and upgrade, and the UriDelivery bus,
 * using the FpopApp that Robolectric builds from the manifest. The helpers store voicemail rows
 * backed by a real empty file, read a row's message type back, and send requests the way the
 * screens do. Requests wait up to five seconds on a latch for the result status. UriDelivery
 * registrations and RemoteReporting reporters outlive a single test, so dropRegistrations removes
 * the ones the app added, and each bus test discards what it registered itself.
 */
package com.telvelix.vvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.net.Uri;

import com.telvelix.vvm.FpVoicemailSystem.DataModels.VoiceMail;
import com.telvelix.vvm.FpVoicemailSystem.MessageDB;
import com.telvelix.vvm.FpVoicemailSystem.UriPackage;
import com.telvelix.vvm.UriDeliverySystem.UriDelivery;
import com.telvelix.vvm.UriDeliverySystem.UriDelivery.Response.Status;
import com.telvelix.vvm.utils.RemoteReporting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The app's core jobs through FpopApp (made from the manifest), its MessageDB and UriDelivery. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    private final FpopApp app = (FpopApp) RuntimeEnvironment.getApplication();

    // UriDelivery's registry and RemoteReporting are static: drop what this test's app registered.
    @After
    public void dropRegistrations() {
        // Removes the RESPONSE registrations for both delete packages and the firebase reporter,
        // which the application itself registers.
        UriDelivery u = new UriDelivery(app);
        u.discard(UriPackage.DeleteVoicemail, UriDelivery.Intent.RESPONSE);
        u.discard(UriPackage.DeleteAllVoicemails, UriDelivery.Intent.RESPONSE);
        RemoteReporting.singleton().removeReporter("firebase");
    }

    private File store(String id, String type, long t) throws Exception {
        File f = new File(app.getFilesDir(), id + ".wav");
        // createNewFile must succeed, so each id can be stored only once per test.
        assertTrue(f.createNewFile());
        VoiceMail v = new VoiceMail();
        v.setMsgId(id); v.setMsgType(type); v.setTimestamp(t); v.setNumber("+15550100"); v.setFilename(f.getPath());
        // Opens and closes its own MessageDB, so the helper holds no database between the steps of
        // a test.
        MessageDB db = new MessageDB(app);
        db.storeMessage(v);
        db.close();
        return f;
    }

    private String type(String id) {
        MessageDB db = new MessageDB(app);
        try { return db.getMessageByMsgId(id).getMsgType(); } finally { db.close(); }
    }

    /** Sends the request as the screens do; the status of its result, null if none came. */
    private Status send(UriPackage p, String msgId) throws Exception {
        // The return value of done.await is ignored, so if no result arrives within five seconds
        // the method returns null instead of failing.
        final Status[] s = {null};
        final CountDownLatch done = new CountDownLatch(1);
        UriDelivery.Sender r = new UriDelivery(this).request(p, new UriDelivery.Result() {
            @Override
            public void result(Uri u, Collection<Uri> rs, Status st) { s[0] = st; done.countDown(); }
        });
        // With msgId left out, the request is sent without that parameter, a case the delete-one
        // test expects to be answered as not OK.
        if (msgId != null) r.add("msgId", msgId);
        r.send();
        done.await(5, TimeUnit.SECONDS);
        return s[0];
    }

    private static int columns(SQLiteDatabase raw, String table) {
        Cursor c = raw.rawQuery("pragma table_info(" + table + ")", null);
        try { return c.getCount(); } finally { c.close(); }
    }

    private String marker() {
        // The group_status preference message_db_status records the schema marker, which reads
        // ver5 once MessageDB has opened a current database.
        return app.getSharedPreferences("group_status", 0).getString("message_db_status", null);
    }

    @Test
    public void applicationRegistersReporterOpensDatabaseAndDeleteResponders() throws Exception {
        assertTrue(app.getDatabasePath(MessageDB.DATABASE_NAME).exists());
        assertEquals("ver5", marker());
        RemoteReporting.singleton().report(app, "probe_event");
        // The app must already have registered a reporter that logs under the FirebaseAnalytics
        // tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("probe_event")));
        // It must also answer delete requests: an unknown id still gets some status, and
        // delete-all on an empty store is OK.
        assertNotNull(send(UriPackage.DeleteVoicemail, "no_such_id"));
        assertEquals(Status.OK, send(UriPackage.DeleteAllVoicemails, null));
    }

    @Test
    public void storeCreatesUpgradesStoresUpdatesFindsListsAndSoftDeletes() throws Exception {
        // Opened raw beside MessageDB to inspect and rewrite the schema directly; the current
        // schema has 15 message columns and 4 transcription columns.
        SQLiteDatabase raw = app.openOrCreateDatabase(MessageDB.DATABASE_NAME, 0, null);
        assertEquals(15, columns(raw, "t_messages"));
        assertEquals(4, columns(raw, "t_transcriptions"));
        // an older vvm.db: fewer columns, no transcriptions, marker ver4
        raw.execSQL("drop table t_messages");
        raw.execSQL("drop table t_transcriptions");
        raw.execSQL("create table t_messages (_id integer primary key autoincrement, msgID text unique, messageType text, tstamp long)");
        ContentValues old = new ContentValues();
        old.put("msgID", "old"); old.put("messageType", "opened"); old.put("tstamp", 1L);
        raw.insert("t_messages", null, old);
        // With the reduced table in place, rolling the marker back to ver4 makes the next
        // MessageDB open upgrade it. Both tables regain their full column counts, and the old row
        // keeps its type.
        app.getSharedPreferences("group_status", 0).edit().putString("message_db_status", "ver4").commit();

        MessageDB db = new MessageDB(app);
        assertEquals("ver5", marker());
        assertEquals(15, columns(raw, "t_messages"));
        assertEquals(4, columns(raw, "t_transcriptions"));
        raw.close();
        assertEquals("opened", db.getMessageByMsgId("old").getMsgType());

        db.close();
        // store opens its own MessageDB, so db is closed first and reopened afterwards.
        store("b", "new", 3);
        store("c", "fresh", 2);
        store("d", "downloading", 4);
        db.open();
        VoiceMail b = db.getMessageByMsgId("b");
        b.setNumber("+15550199");
        // UPDATE rewrites the existing row for that msgId, and putTranscription attaches text that
        // is read back through the message.
        db.storeMessage(b, MessageDB.StorageIntent.UPDATE);
        db.putTranscription("b", "call me", 0.5f);
        b = db.getMessageByMsgId("b");
        assertEquals("+15550199", b.getNumber());
        assertEquals("call me", b.getTranscription());
        // Display order is by timestamp, highest first: b at 3, c at 2, old at 1. d has the
        // highest timestamp, 4, but its type is downloading and it is left out.
        assertEquals(Arrays.asList("b", "c", "old"), ids(db.getMessagesForDisplay()));

        // Deleting is soft: the row stays with type MSG_TYPE_DELETED and is hidden from display.
        db.deleteMessageByMsgId("c");
        assertEquals(Arrays.asList("b", "old"), ids(db.getMessagesForDisplay()));
        assertEquals(VoiceMail.MSG_TYPE_DELETED, db.getMessageByMsgId("c").getMsgType());
        // getMessageCount still counts all four rows, old, b, c and d, including the deleted one
        // and the downloading one.
        assertEquals(4, (int) db.getMessageCount());
        db.close();
    }

    // The audio stays the app's own: reading a message's file name leaves other apps out.
    @Test
    public void fileNameKeepsTheAudioPrivate() throws Exception {
        File f = store("a", "fresh", 1);
        // The file is made owner-only before the read, and the assertion below checks that the
        // permissions are unchanged afterwards.
        Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------"));
        MessageDB db = new MessageDB(app);
        assertEquals(f.getPath(), db.getMessageByMsgId("a").getFilename());
        db.close();
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
    }

    // A database still locked at the second try to open it is told to the caller.
    @Test(expected = SQLiteDatabaseLockedException.class)
    public void openTellsADatabaseThatStaysLocked() {
        // Overriding openOrCreateDatabase makes every attempt throw, so the constructor itself
        // must let the exception out.
        new MessageDB(new ContextWrapper(app) {
            @Override
            public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory f) {
                throw new SQLiteDatabaseLockedException("database is locked");
            }
        });
    }

    private static List<String> ids(List<VoiceMail> l) {
        List<String> r = new ArrayList<>();
        for (VoiceMail v : l) r.add(v.getMsgId());
        return r;
    }

    @Test
    public void deleteOneMarksRowDeletedRemovesFileAnswersOk() throws Exception {
        File f = store("a", "new", 1);
        // Deleting one message removes its audio file and marks the row deleted instead of
        // removing it.
        assertEquals(Status.OK, send(UriPackage.DeleteVoicemail, "a"));
        assertFalse(f.exists());
        assertEquals(VoiceMail.MSG_TYPE_DELETED, type("a"));
    }

    @Test
    public void deleteOneWithUnknownOrMissingIdIsNotOk() throws Exception {
        File f = store("a", "new", 1);
        // Neither an unknown id nor a missing one may touch the stored row or its file.
        assertNotEquals(Status.OK, send(UriPackage.DeleteVoicemail, "no_such_id"));
        assertNotEquals(Status.OK, send(UriPackage.DeleteVoicemail, null));
        assertTrue(f.exists());
        assertEquals("new", type("a"));
    }

    // A single delete closes the app's database; delete-all must still find and delete the rest.
    @Test
    public void deleteAllAfterSingleDeleteClosedTheDatabase() throws Exception {
        store("a", "new", 1);
        // b and c carry different types, opened and fresh, and both must still be deleted by
        // delete-all.
        File b = store("b", "opened", 2), c = store("c", "fresh", 3);
        assertEquals(Status.OK, send(UriPackage.DeleteVoicemail, "a"));
        assertEquals(Status.OK, send(UriPackage.DeleteAllVoicemails, null));
        assertFalse(b.exists());
        assertFalse(c.exists());
        assertEquals(VoiceMail.MSG_TYPE_DELETED, type("b"));
        assertEquals(VoiceMail.MSG_TYPE_DELETED, type("c"));
    }

    // A row kept from before audioFN existed cannot be deleted; the status says not all went.
    @Test
    public void deleteAllTellsWhenNotAllWent() throws Exception {
        File a = store("a", "new", 1);
        // Inserted raw with only msgID, type and timestamp, so this row carries no file name.
        // Delete-all still deletes a before answering ERROR, and old keeps its type.
        SQLiteDatabase raw = app.openOrCreateDatabase(MessageDB.DATABASE_NAME, 0, null);
        ContentValues old = new ContentValues();
        old.put("msgID", "old"); old.put("messageType", "opened"); old.put("tstamp", 2L);
        raw.insert("t_messages", null, old);
        raw.close();
        assertEquals(Status.ERROR, send(UriPackage.DeleteAllVoicemails, null));
        assertFalse(a.exists());
        assertEquals(VoiceMail.MSG_TYPE_DELETED, type("a"));
        assertEquals("opened", type("old"));
    }

    @Test
    public void deliveryOrderNoticesChecksAndDiscards() throws Exception {
        // Each round sends one delivery on t/a and then an idle notice. Waiting for the idle latch
        // ends the round, which relies on the bus delivering t/a before the later notice.
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch[] idle = {null};
        final boolean[] pass = {true};
        UriDelivery u = new UriDelivery(this);
        u.receive("t", "idle", new UriDelivery.Receive() {
            @Override public void receive(Uri x) { idle[0].countDown(); }
        });
        u.receive("t", "a", new UriDelivery.Receive() {
            // Path segment 2 carries the kind of delivery, REQUEST or NOTICE, as the expected logs
            // show.
            @Override public void receive(Uri x) { log.add("receive " + x.getPathSegments().get(2)); }
        });
        u.check("t", "a", new UriDelivery.Check() {
            // The status set inside the check is the one that the result callbacks receive.
            @Override public Uri check(Uri x) { log.add("check"); setStatus(pass[0] ? Status.OK : Status.FAILED); return x; }
        });
        u.respond("t", "a", new UriDelivery.Response() {
            @Override public Uri response(Uri x) { log.add("respond " + x.getQueryParameter("k")); return x; }
        });
        u.result("t", "a", new UriDelivery.Result() {
            @Override public void result(Uri x, Collection<Uri> r, Status s) { log.add("subscriber " + s); discardRequest(); }
        });
        // rd belongs to the requester: result gets the status and the number of collected URIs,
        // and exeResultFeedback runs after the subscriber.
        UriDelivery.Result rd = new UriDelivery.Result() {
            @Override public void result(Uri x, Collection<Uri> r, Status s) { log.add("result " + s + " " + r.size()); }
            @Override public void exeResultFeedback(Uri x, Collection<Uri> r, Status s) { log.add("feedback"); }
        };
        List<List<String>> rounds = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // pass is false only in round 3.
            pass[0] = i != 3;
            // Round 1 sends a notice with no parameter, which reaches only receivers. The other
            // rounds send a request with k=v that also goes through check, respond and result.
            if (i == 1) u.notify("t", "a").send(); else u.request("t", "a", rd).add("k", "v").send();
            idle[0] = new CountDownLatch(1);
            u.notify("t", "idle").send();
            assertTrue(idle[0].await(5, TimeUnit.SECONDS));
            rounds.add(new ArrayList<>(log));
            log.clear();
        }
        // Removes every registration this instance made, so none is left in the static registry
        // for other tests.
        u.discardAll();
        assertEquals(Arrays.asList("receive REQUEST", "check", "respond v", "result OK 1", "subscriber OK", "feedback"), rounds.get(0));
        assertEquals(Arrays.asList("receive NOTICE"), rounds.get(1));
        // the subscriber discarded itself during the first request
        assertEquals(Arrays.asList("receive REQUEST", "check", "respond v", "result OK 1", "feedback"), rounds.get(2));
        // a failed check stops the request before the responders
        assertEquals(Arrays.asList("receive REQUEST", "check", "result FAILED 1"), rounds.get(3));
    }

    @Test
    public void aThrowingResponderDoesNotHoldUpTheResult() throws Exception {
        UriDelivery u = new UriDelivery(this);
        // This responder always throws, and the request's result must still arrive.
        u.respond("t", "fails", new UriDelivery.Response() {
            @Override public Uri response(Uri x) { throw new IllegalStateException("no answer"); }
        });
        final CountDownLatch done = new CountDownLatch(1);
        u.request("t", "fails", new UriDelivery.Result() {
            @Override public void result(Uri x, Collection<Uri> r, Status s) { done.countDown(); }
        }).send();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        u.discardAll();
    }

    // The listener was registered through another instance than the one that sends the requests.
    @Test
    public void aListenerOfAnotherInstanceThatAsksToBeDiscardedHearsOneRequestOnly() throws Exception {
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        // other is built from a string name instead of a context, so the listener is held by a
        // separate instance.
        UriDelivery requester = new UriDelivery(this), other = new UriDelivery("other");
        other.respond("t", "d", new UriDelivery.Response() {
            @Override public Uri response(Uri x) { return x; }
        });
        other.result("t", "d", new UriDelivery.Result() {
            @Override public void result(Uri x, Collection<Uri> r, Status s) { log.add("result"); discardRequest(); }
        });
        // Both requests pass null as their own Result. other's listener discards itself during the
        // first one, so only one result is logged.
        requester.request("t", "d", null).send();
        requester.request("t", "d", null).send();
        // Sent after both requests, the idle notice marks the point at which both are taken as
        // processed.
        final CountDownLatch idle = new CountDownLatch(1);
        requester.receive("t", "idle", new UriDelivery.Receive() {
            @Override public void receive(Uri x) { idle.countDown(); }
        });
        requester.notify("t", "idle").send();
        assertTrue(idle.await(5, TimeUnit.SECONDS));
        requester.discardAll();
        other.discardAll();
        assertEquals(Collections.singletonList("result"), log);
    }

    @Test
    public void aListenerRegisteredWhileANoticeIsDeliveredLetsTheNoticeReachTheOthers() throws Exception {
        // a's receiver blocks on go while the notice is being delivered. Meanwhile the test thread
        // registers another receiver on a, and the notice must still reach b.
        final CountDownLatch inside = new CountDownLatch(1), go = new CountDownLatch(1), reached = new CountDownLatch(1);
        UriDelivery a = new UriDelivery("a"), b = new UriDelivery("b");
        a.receive("t", "n", new UriDelivery.Receive() {
            @Override public void receive(Uri x) {
                inside.countDown();
                try { go.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            }
        });
        b.receive("t", "n", new UriDelivery.Receive() {
            @Override public void receive(Uri x) { reached.countDown(); }
        });
        a.notify("t", "n").send();
        assertTrue(inside.await(5, TimeUnit.SECONDS));
        // Registered while a's first receiver is still inside the delivery of the notice.
        a.receive("t", "n", new UriDelivery.Receive() {
            @Override public void receive(Uri x) { }
        });
        go.countDown();
        assertTrue(reached.await(5, TimeUnit.SECONDS));
        a.discardAll();
        b.discardAll();
    }
}
