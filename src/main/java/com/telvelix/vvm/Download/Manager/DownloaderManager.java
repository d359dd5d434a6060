/*
 * Coordinates downloads across three kinds of thread: callers enqueue and cancel, the processing
 * thread runs session checks and watchers, and download threads run each request's method. Queue
 * and session state sits under mLock, while triggers, notices and thread hand-offs happen outside
 * it, so callbacks may call back in. Each started request gets a DownloaderInstanceBridge whose
 * end() decides which single outcome is reported: finish, exception, time-out, denial or cancel.
 * done then frees the request's slot and either closes the session or pumps the next waiting
 * request.
 */
package com.telvelix.vvm.Download.Manager;

import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Runs queued download requests in sessions. A session begins with the first request enqueued
 * while none runs and is checked once with canDoDownloads; it finishes when sessionEnded was called
 * and every request is done. Each request is checked with canBeginDownload, then fetched by a
 * method from the factory, while a watcher cancels it with the timed-out code when it passes its
 * maximum time or its rate stays under its threshold.
 */
public class DownloaderManager implements DownloadingProtocol {

    /**
     * How often a running download's time and rate are looked at.
     */
    private static final long WATCH_INTERVAL_MS = 500;
    /**
     * The rate is measured over windows of this length.
     */
    private static final long RATE_WINDOW_NS = 5000000000L;

    /**
     * init, setNotices and setupDownloadConditions must all run before the first enqueue; these
     * three fields are not guarded by mLock.
     */
    private OperationalRequirements mRequirements;
    private DownloadableConditions mConditions;
    private Notices mNotices;

    /**
     * Guards mWaiting, mActive, mSession and the flags of the current Session.
     */
    private final Object mLock = new Object();
    /**
     * Requests not yet started, in FIFO order; pump takes them from the front.
     */
    private final LinkedList<BaseUrlRequest> mWaiting = new LinkedList<BaseUrlRequest>();
    /**
     * Bridges handed to a download thread and not yet done; its size is what is compared with
     * getSimultaneousDownloads.
     */
    private final Set<DownloaderInstanceBridge> mActive = new HashSet<DownloaderInstanceBridge>();
    /**
     * Null while no session runs.
     */
    private Session mSession = null;

    /**
     * allowed and denied stay false until checkSession answers, and at most one gets set. Each new
     * session is a new object, which is how checkSession spots a stale answer.
     */
    private static class Session {
        boolean allowed = false;
        boolean denied = false;
        boolean ended = false;
    }

    public void init(OperationalRequirements requirements) {
        mRequirements = requirements;
    }

    public void setNotices(Notices notices) {
        mNotices = notices;
    }

    public void setupDownloadConditions(DownloadableConditions conditions) {
        mConditions = conditions;
        conditions.setDownloadProtocol(this);
    }

    public void enqueue(BaseUrlRequest request) throws DuplicatedUnprocessedRequestException {
        Session toCheck = null;
        synchronized (mLock) {
            // A denied session stays set until sessionEnded, so requests enqueued in between are
            // dropped without notice or exception.
            if (mSession != null && mSession.denied) {
                return;
            }
            // Compared by URL only, so the same URL with another destination is refused too.
            if (isUnprocessed(request.getUrl())) {
                throw new DuplicatedUnprocessedRequestException(request.getUrl());
            }
            mWaiting.add(request);
            if (mSession == null) {
                mSession = new Session();
                toCheck = mSession;
            }
            // Enqueuing after sessionEnded reopens the session; it then needs another sessionEnded
            // before it can finish.
            mSession.ended = false;
        }
        // A new session is checked on the processing thread; for an existing session pump does
        // nothing until that session is allowed.
        if (toCheck != null) {
            checkSession(toCheck);
        } else {
            pump();
        }
    }

    /**
     * No more requests come in this batch.
     */
    public void sessionEnded() {
        boolean nothing = false;
        boolean finished = false;
        synchronized (mLock) {
            // No session sends nothingToDownload; a denied one is just dropped, its denial already
            // sent; a session still being checked only gets ended set, and checkSession or done
            // closes it later.
            if (mSession == null) {
                nothing = true;
            } else {
                mSession.ended = true;
                if (mSession.denied) {
                    mSession = null;
                } else {
                    finished = closeIfDone();
                }
            }
        }
        if (nothing) {
            mNotices.nothingToDownload(this);
        } else if (finished) {
            mNotices.downloadsFinished(this);
        }
    }

    /**
     * Drops the waiting requests and/or cancels the running ones (each hears triggerOnCancel), then
     * tells the notices.
     */
    public void cancel(boolean cancelWaiting, boolean cancelRunning) {
        // Bridges are collected under the lock and cancelled after it, so triggers never run
        // holding mLock.
        List<DownloaderInstanceBridge> stopping = new ArrayList<DownloaderInstanceBridge>();
        synchronized (mLock) {
            if (cancelWaiting) {
                mWaiting.clear();
            }
            if (cancelRunning) {
                stopping.addAll(mActive);
                // Clearing mActive here frees the slots at once and makes done ignore these
                // bridges later.
                mActive.clear();
            }
            // The session is dropped only when nothing is left; cancel(true, false) with two
            // running downloads keeps the session and both downloads. A session cleared here gets
            // no downloadsFinished.
            if (mWaiting.isEmpty() && mActive.isEmpty()) {
                mSession = null;
            }
        }
        for (DownloaderInstanceBridge bridge : stopping) {
            // A finish, exception or time-out may have won end() first; that path then reports,
            // and this bridge is skipped.
            if (bridge.end()) {
                DownloadMethodAdapter method = bridge.getMethod();
                if (method != null) {
                    method.cancel();
                }
                try {
                    bridge.getRequest().triggerOnCancel(this);
                } catch (Exception e) {
                    mRequirements.onException(e);
                }
            }
        }
        // Sent on every call, even when nothing was queued or running; pump then restarts kept
        // waiting requests if the session is still allowed.
        mNotices.downloadsCancelled(this);
        pump();
    }

    private void checkSession(final Session session) {
        mRequirements.runOnProcessingThread(new Runnable() {
            @Override
            public void run() {
                boolean allowed = false;
                try {
                    // An exception from canDoDownloads leaves allowed false, so it counts as a
                    // denial.
                    allowed = mConditions.canDoDownloads();
                } catch (Exception e) {
                    mRequirements.onException(e);
                }
                synchronized (mLock) {
                    // If cancel cleared the session or a new one replaced it during the check, the
                    // answer is dropped without notice.
                    if (mSession != session) {
                        return;
                    }
                    if (allowed) {
                        session.allowed = true;
                    } else {
                        session.denied = true;
                        // Waiting requests are discarded, but the session object stays until
                        // sessionEnded so later enqueues are dropped too.
                        mWaiting.clear();
                        // sessionEnded already came and closeIfDone never closes a denied session,
                        // so it is cleared here.
                        if (session.ended) {
                            mSession = null;
                        }
                    }
                }
                if (allowed) {
                    mNotices.downloadsStarted(DownloaderManager.this);
                    pump();
                } else {
                    // Null tells the notices that the whole session was denied, not one request.
                    mNotices.deniedByDownloadCondition(DownloaderManager.this, null);
                }
            }
        });
    }

    /**
     * Starts waiting requests while fewer than getSimultaneousDownloads() are active.
     */
    private void pump() {
        // With a limit of 2, one active and three waiting, one bridge is made here and the other
        // two wait until done pumps again.
        List<DownloaderInstanceBridge> starting = new ArrayList<DownloaderInstanceBridge>();
        synchronized (mLock) {
            if (mSession == null || !mSession.allowed) {
                return;
            }
            // A limit of 0 or less starts nothing.
            while (!mWaiting.isEmpty() && mActive.size() < mRequirements.getSimultaneousDownloads()) {
                DownloaderInstanceBridge bridge = new DownloaderInstanceBridge(this, mWaiting.removeFirst());
                mActive.add(bridge);
                starting.add(bridge);
            }
        }
        for (final DownloaderInstanceBridge bridge : starting) {
            // Starts are handed to the downloading thread outside the lock.
            mRequirements.runOnDownloadingThread(new Runnable() {
                @Override
                public void run() {
                    begin(bridge);
                }
            });
        }
    }

    /**
     * Runs on a download thread; a method whose start blocks holds that thread until its download
     * ends.
     */
    private void begin(DownloaderInstanceBridge bridge) {
        BaseUrlRequest request = bridge.getRequest();
        try {
            // A refused request ends as denied and is done without any of its triggers being
            // called.
            if (!mConditions.canBeginDownload(request)) {
                // end() fails when a cancel already took this bridge; the cancel then reports
                // instead.
                if (bridge.end()) {
                    mNotices.deniedByDownloadCondition(this, request);
                    done(bridge);
                }
                return;
            }
            DownloadMethodAdapter method = mRequirements.genDownloadMethodFactory().genDownloadMethod();
            // attach fails when a cancel ended the request between pump and here, so the method is
            // never started.
            if (!bridge.attach(method)) {
                return;
            }
            // The length is not known before the method fetches it.
            request.triggerOnStart(this, -1);
            // The watcher is scheduled before start because start may block until the download
            // ends.
            watch(bridge);
            method.start(bridge);
        } catch (Exception e) {
            onDownloadException(bridge, e);
        }
    }

    private void watch(final DownloaderInstanceBridge bridge) {
        mRequirements.runOnProcessingThread(new Runnable() {
            @Override
            public void run() {
                BaseUrlRequest request = bridge.getRequest();
                File file = bridge.getFile();
                long started = System.nanoTime();
                long windowStart = started;
                // The rate baseline is the file's length at this moment; the loop runs until any
                // path ends the bridge, finishing included.
                long windowBytes = file.length();
                // Keeps its processing thread busy for the whole download, looking every 500 ms.
                while (!bridge.isOver()) {
                    try {
                        Thread.sleep(WATCH_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        // Interruption stops watching without ending the request.
                        return;
                    }
                    long now = System.nanoTime();
                    // The time limit is checked first; with a 30 s maximum the time-out comes at
                    // the first look at or after 30 s, at most one interval late.
                    if (request.getMaxDownloadTime() > 0
                            && now - started >= request.getMaxDownloadTime() * 1000000000L) {
                        // timeOut ends the bridge, so the loop exits at its next test.
                        timeOut(bridge, "download took longer than " + request.getMaxDownloadTime() + " s");
                    } else if (now - windowStart >= RATE_WINDOW_NS) {
                        long bytes = file.length();
                        // Example: 250000 new bytes over a 5 s window give 250000*8/1000/5 = 400
                        // kbit/s, which times out against a threshold of 500.
                        double kilobitsPerSecond = (bytes - windowBytes) * 8 / 1000.0 / ((now - windowStart) / 1e9);
                        if (kilobitsPerSecond < request.getDownloadThreshold()) {
                            timeOut(bridge, "download rate " + (int) kilobitsPerSecond
                                    + " kbit/s under " + request.getDownloadThreshold() + " kbit/s");
                        }
                        // Windows do not overlap: each starts where the last one was measured.
                        windowStart = now;
                        windowBytes = bytes;
                    }
                }
            }
        });
    }

    private void timeOut(DownloaderInstanceBridge bridge, String reason) {
        if (bridge.end()) {
            // The method is set here, since watch is only scheduled after attach succeeded.
            bridge.getMethod().cancel();
            BaseUrlRequest request = bridge.getRequest();
            // Time-outs are reported to the request as cancels with the timed-out code, not as
            // exceptions, and reach no session notice.
            request.setCancelCode(mRequirements.getTimedOutCancelCode(), reason);
            try {
                request.triggerOnCancel(this);
            } catch (Exception e) {
                mRequirements.onException(e);
            }
            done(bridge);
        }
    }

    /**
     * Called through the bridge from the method's thread; ignored when the request already ended.
     */
    void onDownloadFinished(DownloaderInstanceBridge bridge) {
        if (bridge.end()) {
            try {
                bridge.getRequest().triggerOnFinish(this);
            } catch (Exception e) {
                mRequirements.onException(e);
            }
            done(bridge);
        }
    }

    void onDownloadException(DownloaderInstanceBridge bridge, Exception e) {
        if (bridge.end()) {
            BaseUrlRequest request = bridge.getRequest();
            // The message, possibly null, becomes the cancel reason.
            request.setCancelCode(mRequirements.getExceptionCancelCode(), e.getMessage());
            try {
                request.triggerOnException(this, e);
            } catch (Exception callbackException) {
                mRequirements.onException(callbackException);
            }
            // Unlike cancels and time-outs, failures also reach the session notices.
            mNotices.onException(this, e);
            done(bridge);
        }
    }

    private void done(DownloaderInstanceBridge bridge) {
        boolean finished;
        synchronized (mLock) {
            // A bridge already removed by cancel is not counted again.
            if (!mActive.remove(bridge)) {
                return;
            }
            finished = closeIfDone();
        }
        // A closed session is announced; otherwise the freed slot lets pump start the next
        // request.
        if (finished) {
            mNotices.downloadsFinished(this);
        } else {
            pump();
        }
    }

    /**
     * True when the URL is waiting or active; enqueuing it again is refused. Call holding mLock.
     */
    private boolean isUnprocessed(String url) {
        // Cost grows with the waiting plus active requests, on every enqueue.
        for (BaseUrlRequest request : mWaiting) {
            if (request.getUrl().equals(url)) {
                return true;
            }
        }
        for (DownloaderInstanceBridge bridge : mActive) {
            if (bridge.getUrl().equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ends the session when it was ended by its owner and nothing is left; call holding mLock.
     */
    private boolean closeIfDone() {
        // allowed is required, so a session still being checked or a denied one is never closed
        // here; checkSession or sessionEnded clears those.
        if (mSession != null && mSession.ended && mSession.allowed
                && mWaiting.isEmpty() && mActive.isEmpty()) {
            mSession = null;
            return true;
        }
        return false;
    }

    /**
     * Session-wide events; they arrive on whichever thread caused them.
     */
    public interface Notices {
        /**
         * Sent by checkSession once a session is allowed, before the first pump.
         */
        void downloadsStarted(DownloaderManager downloaderManager);

        /**
         * Sent once per session, when closeIfDone closes it from sessionEnded or done.
         */
        void downloadsFinished(DownloaderManager downloaderManager);

        /**
         * Sent by each cancel call.
         */
        void downloadsCancelled(DownloaderManager downloaderManager);

        /**
         * Sent when sessionEnded finds no session.
         */
        void nothingToDownload(DownloaderManager downloaderManager);

        /**
         * failedRequest is null when canDoDownloads denied the whole session.
         */
        void deniedByDownloadCondition(DownloaderManager downloaderManager, @Nullable BaseUrlRequest failedRequest);

        /**
         * Sent for each failed download, after the request's triggerOnException.
         */
        void onException(DownloaderManager downloaderManager, Exception e);
    }

    /**
     * What the manager needs from its owner: threads, download methods, limits and cancel codes.
     */
    public interface OperationalRequirements {
        /**
         * Exceptions thrown by callbacks or conditions on the manager's threads.
         */
        void onException(Exception e);

        /**
         * Runs session checks and watchers; each watcher loops until its download ends.
         */
        void runOnProcessingThread(Runnable run);

        /**
         * Runs begin, and with it any method whose start blocks.
         */
        void runOnDownloadingThread(Runnable run);

        DownloadMethodFactory genDownloadMethodFactory();

        /**
         * Stored as the cancel code of a request whose download threw.
         */
        int getExceptionCancelCode();

        /**
         * Cap on mActive, read again on each pump.
         */
        int getSimultaneousDownloads();

        /**
         * Stored as the cancel code of a request stopped by the watcher.
         */
        int getTimedOutCancelCode();
    }

    /**
     * The URL is already waiting or downloading.
     */
    public static class DuplicatedUnprocessedRequestException extends Exception {
        /**
         * The message is the duplicated URL.
         */
        public DuplicatedUnprocessedRequestException(String url) {
            super(url);
        }
    }
}
