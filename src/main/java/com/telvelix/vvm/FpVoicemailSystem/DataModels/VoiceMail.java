/*
 * Holds one voicemail's record fields and turns them into display values through a callback.
 * Callers fill it with setters. exeInfoAssistant then resolves the caller against the device
 * contacts via lookUp and formats the number, duration, transcription state, dates and confidence.
 * It pushes each result into an InfoAssistant in a fixed order. Contact results are cached on the
 * instance, so the lookup runs at most once per object once it passes the permission check. When
 * no transcription exists after the window following the message time, it also marks the
 * transcription as unavailable in MessageDB and sends a report.
 */
package com.telvelix.vvm.FpVoicemailSystem.DataModels;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.telvelix.acl.util.AndroidPermission;
import com.telvelix.vvm.FpVoicemailSystem.MessageDB;
import com.telvelix.vvm.R;
import com.telvelix.vvm.utils.DataStore;
import com.telvelix.vvm.utils.MyUtils;
import com.telvelix.vvm.utils.PhoneNumberFormatter;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class VoiceMail
{
    /**
     * Status strings stored in msgType. isAny compares against them by exact string equality, so
     * case and spelling must match what was stored.
     */
    public static final String MSG_TYPE_NEW         = "new";
    public static final String MSG_TYPE_DOWNLOADING = "downloading";
    public static final String MSG_TYPE_DL_TIMEOUT  = "download_timeout";
    public static final String MSG_TYPE_ENQUEUED = "download_enqueued";
    public static final String MSG_TYPE_FRESH = "fresh";
    public static final String MSG_TYPE_OPENED = "opened";
    public static final String MSG_TYPE_EXCEPTION = "download_exception";
    public static final String MSG_TYPE_DOWNLOAD_FAILED = "download_failed";
    
    public static final String MSG_TYPE_DELETED = "download_delete";
    public static final String MSG_TYPE_CANCELLED = "download_timeout";
    public static final String MSG_TYPE_NOT_FOUND = "not_found";

    /*
     * Special values of the server deletion time stamp.
     * Value = -1 => Server deletion failed.
     * Value = -2 => Server deletion request issued, but not confirmed yet.
     * Value = -3 => Server deletion exception. Something goes wrong.
     */
    public static final int SERVER_DELETE_TIME_STAMP_FAILED    = -1;
    public static final int SERVER_DELETE_TIME_STAMP_REQUEST   = -2;
    public static final int SERVER_DELETE_TIME_STAMP_EXCEPTION = -3;
    
    /**
     * Ten minutes in milliseconds (10*60*1000 = 600000). A message younger than this with no
     * transcription is shown as still being transcribed.
     */
    public static final int TRANSCRIPTION_WINDOW = 10*60*1000;


    /**
     * Receives the derived display values from exeInfoAssistant one callback at a time. T is the
     * type of workData's argument, which exeInfoAssistant does not call.
     */
    public interface InfoAssistant <T>
    {
        void                    shortDate(String date);
        void                    fullDate(String date, String time, String day);
        void                    duration(int durationMillis, String duration);
        void                    hasName(String name);
        void                    contactUri(Uri uri);
        void                    hasNumber(String c_number, String c_number_formatted);
        void                    noContact(String phone);
        void                    hasTranscription(String transcription);
        void                    hasThumbnail(Uri uri);
        void                    messageType(String message_type);
        void                    confidenceScore(boolean hasScore, float score, int voicemailpercent);
        void                    workData(T data);
    }

    private int id                              = 0;
    private String name 	                    = "";
    private String number	                    = "";
    /**
     * Defaults to the construction time, so an object whose timestamp is never set counts as a new
     * message for the transcription window.
     */
    private long timestamp		                = new Date().getTime();
    private int duration                        = 0;
    private String filename                     = "";
    private String msgId                        = "";
    private String msgType                      = "";
    private String msgTranscription             = null;
    private Uri uri                             = new Uri.Builder().build();
    private String url                          = "";

    /**
     * Set once lookUp gets past its permission check, even if the query threw or found no contact.
     * exeInfoAssistant uses it to skip further lookups.
     */
    private boolean myInfoCached;
    private String myThumbnailUri;
    private Uri myContactUri;

    private float myTranscriptionConfidence;
    private long serverDeleteTimeStamp;
    private long fileSavedTimeStamp;
    private long fileDownloadingTimeStamp;
    private String error;
    /**
     * Created on first use in exeInfoAssistant and closed after the unavailable-transcription
     * write.
     */
    MessageDB messageDB         = null;

    public VoiceMail() {}
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof VoiceMail) {
            return ((VoiceMail) o).getMsgId().equals(getMsgId());
        }
        return super.equals(o);
    }
    
    @Override
    public int hashCode() {
    	return getMsgId().hashCode();
    }
    
    public String getMsgType() {
        return msgType;
    }

    public String getTranscription() {
        return msgTranscription;
    }

    public void setTranscription(String transcription) {
        msgTranscription = transcription;
    }

    public float getConfidence() { return myTranscriptionConfidence; }

    public void setConfidence(float confidence) { this.myTranscriptionConfidence = confidence; }
    
    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String id) {
        msgId = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Besides returning the path, this marks the file readable by its owner, the app, as a side
     * effect on every call.
     */
    public String getFilename() {
        File attachmentFile = new File(filename);
        attachmentFile.setReadable(true, true);
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Fills name, myThumbnailUri and myContactUri from the first contacts row matching number.
     * Without READ_CONTACTS it returns at once and leaves the cache flag unset, so the next
     * exeInfoAssistant call tries again.
     */
    public void lookUp(Context c) {
        if ( ContextCompat.checkSelfPermission(c, AndroidPermission.READ_CONTACTS)==PackageManager.PERMISSION_DENIED ) {
            return;
        }

        // look up the caller's number in the contacts
        Uri phoneLookUpUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = new String[] {
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
                ContactsContract.PhoneLookup.LOOKUP_KEY
        };

        Cursor cur = c.getContentResolver().query(phoneLookUpUri, projection, null, null, null);

        // Cleared before reading, so a number with no matching contact leaves name null.
        // exeInfoAssistant treats that as an unknown caller and shows the formatted number
        // instead.
        name=null;

        try {

            if(cur != null && cur.moveToNext()) {
                name = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                myThumbnailUri =  cur.getString(cur.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                String lookUpKey = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.PhoneLookup.LOOKUP_KEY));
                Long id =  cur.getLong(cur.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                // Builds the contact URI from both the row id and the lookup key, the pair the
                // contacts provider uses to find the contact again.
                myContactUri = ContactsContract.Contacts.getLookupUri(id, lookUpKey);
                cur.close();
            }

        } catch (Exception e) {
            // Query or column errors are logged rather than thrown. Fields read before the failure
            // keep their values, and the cache flag is still set in finally.
            Crashlytics.logException(e);
        }finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
            myInfoCached = true;
        }
    }


    public String getThumbnailUri() {
        return myThumbnailUri;
    }

    /**
     * True when filename is empty, meaning no local audio file path is recorded for this message.
     */
    public boolean shouldUseUri() {
        return getFilename() == null || getFilename().equals("");
    }

    /**
     * Reads the duration in milliseconds from the local audio file's metadata and stores it. If
     * the file cannot be opened or has no duration entry, the exception from setDataSource or
     * parseInt reaches the caller. The retriever is released either way. The Context argument is
     * not used.
     */
    public void calcDurationTime(Context c) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(getFilename());
            setDuration(Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        } finally {
            try {
                metaRetriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String getFormattedDuration() {
        // Duration milliseconds as minutes and seconds; for example 95000 gives "1:35", and an
        // hour and 95 seconds gives "61:35".
        return String.format(Locale.getDefault(), "%d:%02d", getDuration() / 60000, getDuration() / 1000 % 60);
    }

    /**
     * True when msg's type equals any of the given strings, and false when none are given.
     * Example: isAny(m, MSG_TYPE_NEW, MSG_TYPE_FRESH) for a message of type "fresh" returns true.
     */
    public static boolean isAny(VoiceMail msg, String ...oneOfTypes)
    {
        for(String type: oneOfTypes)
            if(msg.getMsgType().equals(type))
                return true;

        return false;
    }

    /**
     * Pushes display values to worker in this order: messageType, then either hasNumber and
     * noContact or hasName and contactUri, then hasThumbnail, duration, hasTranscription,
     * shortDate, fullDate and confidenceScore. The contact query and any database write run on the
     * calling thread.
     */
    public void exeInfoAssistant(Context ctx, InfoAssistant worker){

        if(messageDB == null){
            messageDB = new MessageDB(ctx);
        }

        worker.messageType(getMsgType());

        if (!myInfoCached) {
            lookUp(ctx);
        }

        // A null or empty name, from no matching contact or a skipped lookup, gives the number
        // formatted for the country kept in DataStore.
        if ((name == null) || (name.equals(""))) {
            String countryIso = DataStore.getCountry(ctx.getApplicationContext());
            String c_number_formatted = PhoneNumberFormatter.formatForUI(number, countryIso);
            worker.hasNumber(getNumber(), c_number_formatted);
           	worker.noContact(getNumber());
        }
        else {
            worker.hasName(getName());
            worker.contactUri(myContactUri);
        }

        // hasThumbnail is always called, with null when the contact has no photo or no contact
        // matched. A worker reused across messages therefore gets an explicit null.
        if (getThumbnailUri() != null)
        {
            worker.hasThumbnail(Uri.parse(getThumbnailUri()));
        }
        else
        {
            worker.hasThumbnail(null);
        }

        // Set the duration
        String durationString = getFormattedDuration();
        worker.duration(getDuration(), durationString);


        // Set the transcription
        String transcription = getTranscription();

        // There are four outcomes. A null value inside the window shows the transcribing text. The
        // stored marker "###N/A" shows not available. A null or blank value after the window shows
        // not available and records the marker. A blank value still inside the window is passed
        // through unchanged.
        boolean hasTranscriptionValue = transcription != null;

        // Example: a message at time T with no transcription shows the transcribing text until
        // T+600000 ms, after which the third branch applies.
        boolean transcriptingInProgress = (getTimestamp() + VoiceMail.TRANSCRIPTION_WINDOW) > System.currentTimeMillis();

        if( !hasTranscriptionValue && transcriptingInProgress ){

            transcription = ctx.getString(R.string.transcribing_message);
        }
        else if( transcription!=null && transcription.equals("###N/A") ){

            transcription = ctx.getString(R.string.transcripting_na);
        }
        else if( !transcriptingInProgress && (!hasTranscriptionValue || transcription.trim().isEmpty()) ) {

            // The marker is written with confidence 0 for this msgId. The in-memory transcription
            // field is not changed, so a later call on this same object takes this branch again.
            // Failures are logged, and the database is closed in any case.
            transcription = ctx.getString(R.string.transcripting_na);
            try{
                messageDB.putTranscription(getMsgId(), "###N/A", 0, MessageDB.Operation.UPDATE);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            } finally {
                messageDB.close();
            }
            MyUtils.SendReport(ctx, "transcription_not_available");
        }

        worker.hasTranscription(transcription);


        // Set the timestamp
        final Calendar todayCalendar = Calendar.getInstance();

        // Day and year come from the device's default time zone for both today and the message, so
        // the comparison below counts calendar days, not 24-hour spans.
        final int dayOfYear  = todayCalendar.get(Calendar.DAY_OF_YEAR);
        final int year       = todayCalendar.get(Calendar.YEAR);

        final Calendar msgCalendar = Calendar.getInstance();
        msgCalendar.setTimeInMillis(getTimestamp());
         
        final int msgDayOfYear  = msgCalendar.get(Calendar.DAY_OF_YEAR);
        final int msgYear       = msgCalendar.get(Calendar.YEAR);

        String shortDate;

         // If year is different than current year then use LONG date format of date.
        if(year != msgYear)
        {
            // Across a year boundary the long date is used even for a message from yesterday, for
            // example one sent on 31 December and viewed on 1 January.
            shortDate = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG).format(msgCalendar.getTime());
        }
        else
        //If week day is less 6 days from current week day
        {
            // Difference in day of year within the same year. Example: with today on day 45, a
            // message on day 44 gives 1 (Yesterday), day 40 gives 5 (weekday name) and day 30
            // gives 15 (short date). A message dated later this year gives a negative value, which
            // falls into the weekday branch.
            final int daysDiff = dayOfYear - msgDayOfYear;
            
            if (daysDiff == 0)
            {
                final DateFormat deviceDateTimeFormatter = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
                deviceDateTimeFormatter.setCalendar(msgCalendar);
               
                // If message was received today then use SHORT TIME format. (format as it set on the phone)
                shortDate = deviceDateTimeFormatter.format(msgCalendar.getTime());
            }
            else if (daysDiff == 1)
            {
                // If message was received one day ago (yesterday) then use word Yesterday.
                shortDate = ctx.getString(R.string.yesterday);
            }
            else if (daysDiff < 7)
            {
                // If message was received 2-6 days ago then use FULL week day name.
                shortDate = msgCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
            }
            else
            {
                // Otherwise use SHORT date format of date.
                shortDate = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(msgCalendar.getTime());
            }
        }

        worker.shortDate(shortDate);

        // The full date and time use the default styles, independent of the short form chosen
        // above.
        final String date_str       = SimpleDateFormat.getDateInstance().format(msgCalendar.getTime());
        final String time_str       = SimpleDateFormat.getTimeInstance().format(msgCalendar.getTime());
        final String day_of_week    = msgCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());


        worker.fullDate(date_str, time_str, day_of_week);

        final float score = getConfidence();

        // Scores at or below 0.01 count as no score. Otherwise the percent is truncated, so 0.876
        // gives 87.
        if( score <= 0.01f )
            worker.confidenceScore(false, 0.0f, 0);
        else
            worker.confidenceScore(true, score, (int)(score*100));
    }

    public long getServerDeleteTimeStamp()
    {
        return serverDeleteTimeStamp;
    }

    public void setServerDeleteTimeStamp(long serverDeleteTimeStamp)
    {
        this.serverDeleteTimeStamp = serverDeleteTimeStamp;
    }

    public long getFileSavedTimeStamp()
    {
        return fileSavedTimeStamp;
    }

    public void setFileSavedTimeStamp(long fileSavedTimeStamp)
    {
        this.fileSavedTimeStamp = fileSavedTimeStamp;
    }

    public long getFileDownloadingTimeStamp()
    {
        return fileDownloadingTimeStamp;
    }

    public void setFileDownloadingTimeStamp(long fileDownloadingTimeStamp)
    {
        this.fileDownloadingTimeStamp = fileDownloadingTimeStamp;
    }

    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }


    private static class ContactCache
    {
        public Long Id;
        public String DisplayName;
        public String PhotoUri;
        public String LookUpKey;
        public Uri          myContactUri;
    }
}
