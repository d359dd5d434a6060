/*
 * Static Android helpers for opening the store, another app or a URL through intents, for enabling
 * or transforming a view tree with exclusions, for checking whether a package is installed, and
 * for testing reachability. ensureInternetReachableBackground runs an AsyncTask that calls
 * ensureInternetReachable. That method checks the active network and then opens a TCP socket
 * through isHostReachable. Exceptions caught in the task go to every handler in the shared static
 * list before the result callback runs.
 */
package com.telvelix.acl.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class AndroidUtil {
    /**
     * Shared across the whole process. A registered handler receives exceptions from every later
     * background reachability check until it is removed.
     */
    private static List<AndroidUtilExceptionHandler> ourExceptionHandler = new ArrayList<>();

    public static void addExceptionHandler(AndroidUtilExceptionHandler d) {
        ourExceptionHandler.add(d);
    }

    public static boolean removeExceptionHandler(AndroidUtilExceptionHandler d) {
        return ourExceptionHandler.remove(d);
    }

    /**
     * The URL scheme depends on whether the named package itself is installed. When getPackageInfo
     * succeeds the market scheme is used. Any exception, such as the package not being found,
     * selects the https store page instead.
     */
    public static void OpenInStore(Context ctx, String packageName) {
        String url;
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            url = "market://details?id=" + packageName;
        } catch (Exception e) {
            url = "https://play.google.com/store/apps/details?id=" + packageName;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Depth-first: the view is changed before its children, and every descendant of a ViewGroup
     * gets the same enabled value.
     */
    public static void setViewAndChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
                setViewAndChildrenEnabled(viewGroup.getChildAt(idx), enabled);
            }
        }
    }

    /**
     * A view is excluded if its id matches an entry of excludeIds, if its exact runtime class
     * equals an entry of excludeClasses (subclasses do not match), or if it equals an entry of
     * excludeViews. A null array skips that test. An excluded view keeps its state. With
     * excludeAffectForExcluded true its whole subtree is skipped; otherwise the walk continues
     * into its children. For example, excluding a layout's id with the flag false leaves the
     * layout unchanged but still enables the buttons inside it.
     */
    public static void setViewAndChildrenEnabled(View view, boolean enabled, boolean excludeAffectForExcluded,
                                                 int[] excludeIds, Class<?>[] excludeClasses, View[] excludeViews) {
        final boolean[] applyChanges = {true};
        if (excludeIds != null) {
            for (int id : excludeIds) {
                if (view.getId() == id) {
                    applyChanges[0] = false;
                }
            }
        }
        if (excludeClasses != null) {
            for (Class<?> excludeClass : excludeClasses) {
                if (excludeClass.equals(view.getClass())) {
                    applyChanges[0] = false;
                }
            }
        }
        if (excludeViews != null) {
            for (View excludeView : excludeViews) {
                if (excludeView.equals(view)) {
                    applyChanges[0] = false;
                }
            }
        }

        if (applyChanges[0]) {
            view.setEnabled(enabled);
        } else if (excludeAffectForExcluded) {
            // Returning here ends the recursion, so the descendants of an excluded view are left
            // untouched.
            return;
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
                View childAt = viewGroup.getChildAt(idx);
                setViewAndChildrenEnabled(childAt, enabled, excludeAffectForExcluded, excludeIds, excludeClasses, excludeViews);
            }
        }
    }

    /**
     * Uses the same matching and subtree rules as the exclusion-aware setViewAndChildrenEnabled.
     * Each view that is not excluded is passed to changeAction instead of being enabled, and the
     * callback's return value is ignored.
     */
    public static void setViewAndChildrenFilter(View view, boolean excludeAffectForExcluded,
                                                 int[] excludeIds, Class<?>[] excludeClasses, View[] excludeViews, ArgCallback<Void, View> changeAction) {
        final boolean[] applyChanges = {true};
        if (excludeIds != null) {
            for (int id : excludeIds) {
                if (view.getId() == id) {
                    applyChanges[0] = false;
                }
            }
        }
        if (excludeClasses != null) {
            for (Class<?> excludeClass : excludeClasses) {
                if (excludeClass.equals(view.getClass())) {
                    applyChanges[0] = false;
                }
            }
        }
        if (excludeViews != null) {
            for (View excludeView : excludeViews) {
                if (excludeView.equals(view)) {
                    applyChanges[0] = false;
                }
            }
        }

        if (applyChanges[0]) {
            changeAction.call(view);
        } else if (excludeAffectForExcluded) {
            return;
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
                View childAt = viewGroup.getChildAt(idx);
                setViewAndChildrenFilter(childAt, excludeAffectForExcluded, excludeIds, excludeClasses, excludeViews, changeAction);
            }
        }
    }


    /**
     * getApplicationInfo throws for a package that is not installed, so any exception yields false
     * and success yields true.
     */
    public static boolean CheckApp(Context ctx, String packageName) {
        boolean bResult = false;

        try {
            ctx.getPackageManager().getApplicationInfo(packageName, 0);
            bResult = true;
        } catch (Exception e) {
            bResult = false;
        }

        return bResult;
    }


    public static void OpenApp(Context ctx, String packageName) {
        PackageManager manager = ctx.getPackageManager();
        Intent i = manager.getLaunchIntentForPackage(packageName);
        // A package that is not installed or has no launcher activity has no launch intent.
        if (i != null) {
            ctx.startActivity(i);
        }
    }

    /**
     * Callers must handle Exception because of the throws clause. When no app handles the URL,
     * startActivity fails with ActivityNotFoundException.
     */
    public static void OpenUrl(Context ctx, String url) throws Exception {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(browserIntent);
    }

    /**
     * Runs the check on an AsyncTask worker thread and reports on the main thread through
     * whenSuccess. whenSuccess receives false both when the host is unreachable and when the
     * context was null.
     */
    public static void ensureInternetReachableBackground(final Context ctx, String address,
                                                         int port, int timeoutMs, final ArgCallback<Void, Boolean> whenSuccess) {
        // address, port and timeout are copied into fields before execute because doInBackground
        // takes no arguments here. ctx and whenSuccess are captured as final locals instead.
        class Req extends AsyncTask<Void, Void, Void>{
            String serverAddress;
            int serverPort;
            int timeoutMS;

            boolean connected = false;
            Exception hasException = null;
            @Override
            protected Void doInBackground(Void... params) {
                try{
                    connected = ensureInternetReachable(ctx, serverAddress, serverPort, timeoutMS);
                }catch(NullContextException ex){
                    hasException = ex;
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Handlers see the NullContextException before the callback fires.
                // processException does nothing when no exception occurred.
                processException(hasException);
                whenSuccess.call(connected);
            }
        }
        Req r = new Req();
        r.serverAddress = address;
        r.serverPort = port;
        r.timeoutMS = timeoutMs;
        r.execute();
    }

    private static void processException(Exception hasException) {
        if (hasException != null) {
            for (AndroidUtilExceptionHandler handler : ourExceptionHandler) {
                handler.receive(hasException);
            }
        }
    }

    /**
     * A null context throws NullContextException before any system service is read. With no
     * connected active network it returns false without touching the network. Otherwise the result
     * is that of a TCP connect, a blocking call, which is why ensureInternetReachableBackground
     * runs it in doInBackground.
     */
    public static boolean ensureInternetReachable(Context ctx, String address, int port, int timeoutMs) throws NullContextException {
        boolean connected = false;

        if (ctx == null) throw new NullContextException();
        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        connected = activeNetwork != null && activeNetwork.isConnected();
        if (connected) {
            connected = isHostReachable(address, port, timeoutMs);
            // Connected to the internet
        }
        return connected;
    }

    /**
     * Reachable means a TCP connect completed within timeoutMs, and per Socket.connect a timeout
     * of zero waits without limit. Unresolvable hosts, refused connections and timeouts surface as
     * IOException and give false.
     */
    public static boolean isHostReachable(String serverAddress, int serverPort, int timeoutMs) {
        Boolean isReachable = false;
        Socket socket = null;
        try {
            socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(serverAddress, serverPort);

            socket.connect(socketAddress, timeoutMs);
            if (socket.isConnected()) {
                isReachable = true;
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();

        }
        return isReachable;
    }

}
