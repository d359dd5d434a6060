package com.telvelix.vvm.FpVoicemailSystem;

/**
 * Formatting and math helpers for playback time and progress.
 */
public class Utilities {

    public static final int NOTIFICATION_ID = 0;


    /**
     * Function to convert milliseconds time to Timer Format
     * Hours:Minutes:Seconds
     * */



    public static String milliSecondsToTimer(long milliseconds){
        // Hours appear only when non-zero; 3,725,000 ms gives "1:2:05", and minutes are never
        // zero-padded.
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int)( milliseconds / (1000*60*60));
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;}

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        //      return timer string
        return finalTimerString;
    }

    /**
     * Function to get Progress percentage
     * @param currentDuration
     * @param totalDuration
     * */
    public int getProgressPercentage(long currentDuration, long totalDuration){
        Double percentage = (double) 0;

        // Truncated to whole seconds; totalDuration under 1000 ms divides by zero, giving NaN or
        // infinity, which intValue turns into 0 or Integer.MAX_VALUE.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage =(((double)currentSeconds)/totalSeconds)*100;

        // return percentage
        return percentage.intValue();
    }

    /**
     * Function to change progress to timer
     * @param progress -
     * @param totalDuration
     * returns current duration in milliseconds
     * */
    public static int progressToTimer(int progress, int totalDuration) {
        int currentDuration = 0;
        // Whole seconds are kept, so progress 50 of 125,900 ms gives 62 s and returns 62,000.
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double)progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }

    /**
     * Maps v from [slow, shigh] onto [low, high] after clamping; slow equal to shigh divides by
     * zero.
     */
    public static float lerp(float v, float slow, float shigh, float low, float high) {
        float range = shigh - slow;
        v = Math.max(v - slow, 0); // rebase v to be [[0,range]]
        v = Math.min(v, range); // clamp v.
        return v / range * (high - low) + low; //normalize v and then scale it to range.
    }
    /**
     * Solves k / m = b / n for b; for example k 10, m 20, n 30 gives 15.
     */
    public static float calcDimensionSide2(float m, float n, float k) { // a / m = b / n, so b = a / m * n with a = k
        return k / m * n;
    }
}
