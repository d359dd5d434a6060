/*
 * Runs version-specific code for the device's API level: a subclass overrides the onNN handlers
 * for levels 14 to 30, and exe dispatches one level to its handler, sending any other level to the
 * fallback setting. doExact runs only the handler for the current level, while doHighest walks
 * down from the current level until a handler returns true, reaching the fallback once it drops
 * below 14. Failures are routed to the onException hook, and construction throws on devices below
 * level 14.
 */
package com.telvelix.acl.util;

import android.os.Build;

@SuppressWarnings("unused")
public class ManageApiLevel {
    /**
     * Read once per instance from the running device's SDK level; doExact and doHighest both start
     * from it.
     */
    public final int MY_LVL = Build.VERSION.SDK_INT;
    public final int MY_LOWEST = 14;

    /**
     * Returned by fallback(); decides whether levels outside 14 to 30 count as handled or raise
     * NoFallbackException.
     */
    private boolean myDefaultFallbackIsOk = true;
    /**
     * Returned by Always(); when true, doHighest reports success even if no handler returned true.
     */
    private boolean myDefaultAlwaysIsOk = false;
    /**
     * When true, a NoSuchMethodException in doHighest restarts the walk one level lower instead of
     * stopping it.
     */
    private boolean myShouldFindOnNoSuchMethod = true;

    public ManageApiLevel() {
        Init();
    }

    /**
     * Init runs before the flags are stored, so on a device below level 14 it throws before either
     * flag is set.
     */
    public ManageApiLevel(boolean myDefaultFallbackIsOk, boolean myDefaultAlwaysIsOk) {
        Init();
        this.myDefaultFallbackIsOk = myDefaultFallbackIsOk;
        this.myDefaultAlwaysIsOk = myDefaultAlwaysIsOk;
    }

    void Init() {
        // Example: on a level 13 device MY_LVL is 13, and 14 > 13, so construction fails with a
        // RuntimeException.
        if (MY_LOWEST > MY_LVL) {
            throw new RuntimeException("Lowest supported API level is " + MY_LOWEST + " and current is " + MY_LVL);
        }
    }

    /**
     * Each handler returns false by default, meaning the level was not handled; a subclass returns
     * true for the levels it serves.
     */
    @SuppressWarnings("unused")
    public boolean on30() {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean on29() {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean on28() {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean on27() {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean on26() {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean on25() {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean on24() {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean on23() {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean on22() {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean on21() {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean on20() {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean on19() {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean on18() {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean on17() {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean on16() {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean on15() {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean on14() {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean Always() {
        return myDefaultAlwaysIsOk;
    }

    @SuppressWarnings("unused")
    public boolean fallback() {
        return myDefaultFallbackIsOk;
    }

    /**
     * Hook that receives a failure and a level; the default ignores it, and no caller here reads
     * its return value.
     */
    public boolean onException(Exception e, int CurrentLevel) {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean shouldFindOnNoSuchMethod() {
        return myShouldFindOnNoSuchMethod;
    }

    @SuppressWarnings("unused")
    public void setShouldFindOnNoSuchMethod(boolean shouldFindOnNoSuchMethod) {
        myShouldFindOnNoSuchMethod = shouldFindOnNoSuchMethod;
    }

    /**
     * Returns the handler's result for CurrentLevel; exceptions from a handler or from the
     * fallback reach the caller unchanged.
     */
    @SuppressWarnings({"RedundantThrows", "UnusedReturnValue"})
    public boolean exe(int CurrentLevel) throws Exception {
        boolean success;
        try {
            switch (CurrentLevel) {
                case 14:
                    success = on14();
                    break;
                case 15:
                    success = on15();
                    break;
                case 16:
                    success = on16();
                    break;
                case 17:
                    success = on17();
                    break;
                case 18:
                    success = on18();
                    break;
                case 19:
                    success = on19();
                    break;
                case 20:
                    success = on20();
                    break;
                case 21:
                    success = on21();
                    break;
                case 22:
                    success = on22();
                    break;
                case 23:
                    success = on23();
                    break;
                case 24:
                    success = on24();
                    break;
                case 25:
                    success = on25();
                    break;
                case 26:
                    success = on26();
                    break;
                case 27:
                    success = on27();
                    break;
                case 28:
                    success = on28();
                    break;
                case 29:
                    success = on29();
                    break;
                case 30:
                    success = on30();
                    break;
                // Any level outside 14 to 30, such as 33 or 13, lands here, so a newer device gets
                // the fallback rather than on30.
                default:
                    success = tryFallback();
                    break;
            }
        } catch (Exception e) {
            throw e;
        }
        return success;
    }

    private boolean tryFallback() throws Exception {
        // With fallback disabled, onException sees the NoFallbackException with the device level
        // before it is thrown to exe's caller.
        if (!fallback()) {
            NoFallbackException e = new NoFallbackException("ManageApiLevel - no fallback behavior");
            onException(e, MY_LVL);
            throw e;
        } else {
            return true;
        }
    }

    /**
     * Example: on a level 28 device this returns on28(); a thrown exception goes to onException
     * and the result is false.
     */
    public boolean doExact() {
        try {
            return exe(MY_LVL);
        } catch (Exception e) {
            onException(e, MY_LVL);
            return false;
        }
    }

    public boolean doHighest() {
        return doHighest(MY_LVL);
    }

    /**
     * Example on a level 23 device where only on21 returns true: exe(23) and exe(22) return false,
     * lvl drops each pass, and exe(21) returns true, ending the loop with unhandled false. On a
     * level 33 device exe(33) goes straight to the fallback, so with fallback enabled the walk
     * ends at once without calling on30.
     */
    @SuppressWarnings("SameParameterValue")
    private boolean doHighest(int lvl) {
        boolean success = false;
        boolean unhandled = !success;

        while (true) {
            try {
                // With exe as shown, a level below 14 reaches tryFallback, which either returns
                // true and ends the loop or throws NoFallbackException into the generic catch, so
                // the walk stops there at the latest.
                unhandled = !exe(lvl);
                if (!unhandled) {
                    break;
                }
            } catch (NoSuchMethodException e) {
                if (myShouldFindOnNoSuchMethod) {
                    // The recursive call's result is returned as is, so Always() is applied inside
                    // that call and not again here.
                    return doHighest(lvl - 1);
                } else {
                    onException(e, MY_LVL);
                    break;
                }
            } catch (Exception e) {
                // A NoFallbackException arrives here after tryFallback already passed it to
                // onException with MY_LVL; this second call passes the current lvl.
                onException(e, lvl);
                break;
            }
            lvl--;
        }
        // After the loop unhandled is false only when a handler returned true; it stays true when
        // an exception stopped the walk, and Always() can force success as well.
        success = !unhandled || Always();
        return success;
    }


    /**
     * Non-static inner class, so creating one needs an enclosing ManageApiLevel instance, which
     * tryFallback supplies.
     */
    public class NoFallbackException extends Exception {
        public NoFallbackException() {
        }

        public NoFallbackException(String message) {
            super(message);
        }

        public NoFallbackException(String message, Throwable cause) {
            super(message, cause);
        }

        public NoFallbackException(Throwable cause) {
            super(cause);
        }
    }
}
