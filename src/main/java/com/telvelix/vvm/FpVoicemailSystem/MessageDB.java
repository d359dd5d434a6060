/*
 * Keeps voicemail records in a private SQLite database: a message table keyed by a unique msgID,
 * plus a separate transcription table that is joined back by msgID whenever rows are read. Opening
 * retries once if the database is locked. The schema is then built or extended only when a stored
 * settings flag differs from the "recent" status. Writes go through storeMessage, putTranscription
 * and putMsgType, and reads turn each cursor row into a VoiceMail through the inner column-index
 * class. The database handle is shared field state, so open must succeed before any query, and
 * deleting by msgID only relabels the row's type to "download_delete" instead of removing it.
 */
package com.telvelix.vvm.FpVoicemailSystem;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.telvelix.vvm.FpVoicemailSystem.DataModels.VoiceMail;
import com.telvelix.vvm.SettingsManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageDB {

	/**
	 * File name handed to openOrCreateDatabase; public so other code can refer to the same
	 * database.
	 */
	public static final String DATABASE_NAME = "vvm.db";
	private final String MESSAGE_TABLE_NAME = "t_messages";
	/**
	 * Assigned by open(); every read, write and schema method in this class goes through this one
	 * handle.
	 */
	private SQLiteDatabase database = null;

	/**
	 * Chooses in storeMessage between inserting a new row and updating the existing row with the
	 * same msgID.
	 */
	public enum StorageIntent {
		INSERT,
		UPDATE
	}

	/**
	 * Chooses the write in putTranscription; EITHER reaches the default branch there, which writes
	 * nothing.
	 */
	public enum Operation {
		UPDATE,
		INSERT,
		EITHER
	}

	private String COLUMN_KEY_ID = "_id";
	private String COLUMN_MESSAGE_TYPE = "messageType";
	private String COLUMN_TIMESTAMP = "tstamp";
	private String COLUMN_DURATION = "duration";
	private String COLUMN_MSGID = "msgID";
	private String COLUMN_FROM_PERSON = "fromPerson";
	private String COLUMN_FROM_PHONE = "fromPhone";
	private String COLUMN_AUDIO_FILENAME = "audioFN";
	private String COLUMN_ANDROID_URI = "android_uri";
	private String COLUMN_TRANSCRIPTION = "transcription";
	private String COLUMN_CONFIDENCE = "confidence";
	private String COLUMN_SERVER_URL = "server_url";
	private String COLUMN_SERVER_DELETE_TIMESTAMP = "server_delete_timestamp";
	private String COLUMN_FILE_CREATED_TIMESTAMP = "file_create_timestamp";
	private String COLUMN_DOWNLOAD_STARTED_TIMESTAMP = "file_download_timestamp";
	private String COLUMN_ERROR = "error";

	/**
	 * Flat list of name/type pairs: even indices hold column names and odd indices hold their SQL
	 * types. buildDataBase skips the first two pairs, which the empty table already creates, and
	 * adds each remaining pair with ALTER TABLE in this order.
	 */
	private String[] myColumns = {
			this.COLUMN_KEY_ID,       "integer primary key autoincrement",
			this.COLUMN_MSGID,        "text unique",
			this.COLUMN_MESSAGE_TYPE, "text not null DEFAULT 'new'",
			this.COLUMN_FROM_PERSON,  "text",
			this.COLUMN_FROM_PHONE,   "text",
			this.COLUMN_AUDIO_FILENAME, "text",
			this.COLUMN_TIMESTAMP,    "long",
			this.COLUMN_DURATION,     "long",
			this.COLUMN_ANDROID_URI,  "text",
			this.COLUMN_TRANSCRIPTION, "text",
			this.COLUMN_SERVER_URL, "text",
			this.COLUMN_FILE_CREATED_TIMESTAMP, "long",
			this.COLUMN_SERVER_DELETE_TIMESTAMP, "long",
			this.COLUMN_DOWNLOAD_STARTED_TIMESTAMP, "long",
			this.COLUMN_ERROR, "text"
	};

	// Database creation sql statement
	// note that the SQL for creating the table is automatically built from myColumns array above!
	private String MESSAGE_TABLE_CREATE_SQL = "create table if not exists " + MESSAGE_TABLE_NAME + " (" + COLUMN_KEY_ID
			+ " integer primary key autoincrement,"
			+ COLUMN_MSGID + " text unique,"
			+ COLUMN_MESSAGE_TYPE + " text not null DEFAULT new,"
			+ COLUMN_FROM_PERSON + " text,"
			+ COLUMN_FROM_PHONE + " text,"
			+ COLUMN_AUDIO_FILENAME + " text,"
			+ COLUMN_ANDROID_URI + " text,"
			+ COLUMN_TIMESTAMP + " long,"
			+ COLUMN_DURATION + " long,"
			+ COLUMN_TRANSCRIPTION + " text,"
			+ COLUMN_SERVER_URL + " text,"
			+ COLUMN_FILE_CREATED_TIMESTAMP + " long,"
			+ COLUMN_SERVER_DELETE_TIMESTAMP + " long"
			+ COLUMN_DOWNLOAD_STARTED_TIMESTAMP + " long"
			+ COLUMN_ERROR + " text);";

	/**
	 * Statement run by dropTable.
	 */
	private String MESSAGE_TABLE_DROP_SQL = "drop table " + MESSAGE_TABLE_NAME;

	private Context context = null;

	/**
	 * Creates only the key and the unique msgID; the other columns are added afterwards one by
	 * one, so a table from an older schema gains missing columns without losing rows.
	 */
	private String MESSAGE_CREATE_EMPTY_TABLE = "create table if not exists " + MESSAGE_TABLE_NAME + " ("
			+ COLUMN_KEY_ID + " integer primary key autoincrement, " + COLUMN_MSGID + " text unique);";

	private String TRANSCRIPTION_TABLE_NAME = "t_transcriptions";
	/**
	 * Transcriptions live apart from messages, with at most one row per msgID because of the
	 * unique constraint; the confidence column is added later by an ALTER in buildDataBase.
	 */
	private String MESSAGE_CREATE_TRANSCRIPTION_TABLE = "create table if not exists " + TRANSCRIPTION_TABLE_NAME
			+ " (" + COLUMN_KEY_ID + " integer primary key autoincrement, " + COLUMN_MSGID + " text unique, "
			+ COLUMN_TRANSCRIPTION + " text);";

	/**
	 * Opens right away, so a constructed instance holds a live handle unless open throws.
	 */
	public MessageDB(Context context) {
		open(context);
	}

	// Annoying build routine for db that is generic
	public void buildDataBase() {
		// The table must exist before the ALTERs below; "if not exists" makes this a no-op on a
		// database that already has it.
		database.execSQL(MESSAGE_CREATE_EMPTY_TABLE);


		// Starts at 4 to skip the _id and msgID pairs at indices 0 to 3; i = 4 adds messageType, i
		// = 6 adds fromPerson, and so on up to i = 28 for error, since the array holds 30 entries.
		for (int i = 4; i < myColumns.length; i += 2) {
			String dmlString = "ALTER TABLE t_messages" + " ADD COLUMN " + myColumns[i] + " " + myColumns[i+1] + ";";
			// Adding a column that already exists throws; catching per column lets the loop go on,
			// so only missing columns are added and the build can be repeated.
			try {
				database.execSQL(dmlString);
			} catch (Exception ex) {
				Log.d("fp_vvm-database build", "", ex);
			}

		}

		try {
			database.execSQL(MESSAGE_CREATE_TRANSCRIPTION_TABLE);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Inside finally so the confidence column is attempted even when creating the
			// transcription table failed; on a table that already has it the ALTER throws and is
			// only logged.
			try {
				String alterSQL = "ALTER TABLE " + TRANSCRIPTION_TABLE_NAME + " ADD COLUMN " + COLUMN_CONFIDENCE + " REAL;";
				database.execSQL(alterSQL);
			} catch (Exception ex) {
				Log.d("fp_vvm-database build", "", ex);
			}
		}
	}

	public void open(Context context) {
		// Kept for the no-argument open, which needs the context for both the database and the
		// settings.
		this.context = context;
		open();
	}

	public void open() {
		// At most two attempts: a lock on the first try sleeps 3 ms and retries, a lock on the
		// second is rethrown, and any other exception propagates at once.
		for (int i = 0; i < 2; i++) {
			try {
				database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			} catch (SQLiteDatabaseLockedException ex) {
				// For over lapping db access
				if (i == 1) {
					throw ex;
				}

				try {
					Thread.sleep(3);
				} catch (InterruptedException e) {
					if(i==2){
						Crashlytics.logException(e);
					}
				}

				continue;
			}

			// Reached only after openOrCreateDatabase returned without a lock error.
			break;
		}

		SettingsManager settingsManager = new SettingsManager(context);
		String dbVer = settingsManager.getSetting(SettingsManager.GROUP_STATUS, SettingsManager.MESSAGE_DB_STATUS);

		// The schema work runs when the status was never stored or differs from the recent value;
		// writing the flag afterwards makes later opens skip the ALTER loop.
		if(dbVer == null || !dbVer.equals(SettingsManager.MESSAGE_DB_STATUS_RECENT)) {
			createMessageTableIfNotExists();
			settingsManager.putSetting(SettingsManager.GROUP_STATUS, SettingsManager.MESSAGE_DB_STATUS, SettingsManager.MESSAGE_DB_STATUS_RECENT);
		}
	}

	/**
	 * A null handle is skipped, and errors from closing are printed rather than rethrown.
	 */
	public void close() {
		try {
			if (database != null) {
				database.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps buildDataBase so schema errors are printed instead of reaching callers such as open
	 * and the "no such table" recovery in the list queries.
	 */
	public void createMessageTableIfNotExists() {
		try {
			buildDataBase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any failure, such as the table being absent, is ignored.
	 */
	void dropTable() {
		try {
			database.execSQL(MESSAGE_TABLE_DROP_SQL);
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads the media DATA column for the given content URI and returns the first row's value; the
	 * cursor is closed in finally even when the lookup throws.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Plain store means insert.
	 */
	public void storeMessage(VoiceMail vm) {
		storeMessage(vm, StorageIntent.INSERT);
	}

	/**
	 * Writes every column except _id, android_uri and transcription from the VoiceMail. Exceptions
	 * are printed, not rethrown, so callers cannot tell a failed write from a successful one.
	 */
	public void storeMessage(VoiceMail vm, StorageIntent intent) {
		String operationString = "MessageDB.storeMessage " + intent.toString();

		Log.d(operationString, "== MessageDB - @storeMessage vm.getId is: " + vm.getId());
		Log.d(operationString, "== MessageDB - @storeMessage vm.getMsgId is: " + vm.getMsgId());
		Log.d(operationString, "== MessageDB - @storeMessage vm.getNumber is: " + vm.getNumber());

		try {
			ContentValues contentValues = new ContentValues();
			// always include stuff that might be different/available for the same number/id
			contentValues.put(this.COLUMN_MESSAGE_TYPE, vm.getMsgType());
			contentValues.put(this.COLUMN_TIMESTAMP, vm.getTimestamp());
			contentValues.put(this.COLUMN_DURATION, vm.getDuration());
			contentValues.put(this.COLUMN_MSGID, vm.getMsgId());
			contentValues.put(this.COLUMN_FROM_PERSON, vm.getName());
			contentValues.put(this.COLUMN_FROM_PHONE, vm.getNumber());
			contentValues.put(this.COLUMN_AUDIO_FILENAME, vm.getFilename());
			contentValues.put(this.COLUMN_SERVER_URL, vm.getUrl());
			contentValues.put(this.COLUMN_SERVER_DELETE_TIMESTAMP, vm.getServerDeleteTimeStamp());
			contentValues.put(this.COLUMN_FILE_CREATED_TIMESTAMP, vm.getFileSavedTimeStamp());
			contentValues.put(this.COLUMN_DOWNLOAD_STARTED_TIMESTAMP, vm.getFileDownloadingTimeStamp());
			contentValues.put(this.COLUMN_ERROR, vm.getError());

			switch(intent) {
				case INSERT:
					// SQLiteDatabase.insert reports a constraint conflict, such as a duplicate
					// msgID, by returning -1 rather than throwing, so nothing reaches the catch in
					// that case.
					database.insert(this.MESSAGE_TABLE_NAME, null, contentValues);
					break;
				case UPDATE:
					// Matches by msgID and overwrites all columns listed above; if no row matches,
					// nothing changes.
					database.update(this.MESSAGE_TABLE_NAME, contentValues, this.COLUMN_MSGID + "=?",
							new String[]{vm.getMsgId()});
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts rows whose type equals the bound argument; any error, such as a missing table, yields
	 * 0.
	 */
	public int getMessageCount(String messageType) {
		int result = 0;
		try {
			Cursor cursor = database.rawQuery("SELECT count(*) FROM " + MESSAGE_TABLE_NAME + " WHERE " + COLUMN_MESSAGE_TYPE + " = ?", new String[] { messageType });
			cursor.moveToFirst();
			result = cursor.getInt(0);
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

    /**
     * Returns FALSE when the query throws, so a database error reads the same as an absent
     * message.
     */
    public Boolean messageExists(String msgId) {

        Log.i(MessageDB.class.getSimpleName()+".messageExists", "Checking for existing message with id = "+msgId);

        Cursor cursor = null;
        Boolean exists = Boolean.FALSE;
        try {
            Log.i(MessageDB.class.getSimpleName() + ".messageExists", "Trying to check for existing message.");

            // Selects every column, but only the row count is used.
            cursor = database.query(MESSAGE_TABLE_NAME, null, "msgID = ?", new String[]{msgId}, null, null, null);

            if(cursor!=null) {

                int count = cursor.getCount();
                exists = count>0 ? Boolean.TRUE : Boolean.FALSE;

                cursor.close();
                cursor = null;
            }
        } catch (Exception e){
            Log.e(MessageDB.class.getSimpleName() + ".messageExists", "Exception caught while checking if message exists.", e);
        }

        Log.i(MessageDB.class.getSimpleName()+".messageExists", "messageExists = "+exists);
        return exists;
    }

	/**
	 * Unlike the typed count, there is no try/catch here, so database errors reach the caller.
	 */
	public Integer getMessageCount() {
		Integer count = 0;

		Cursor cursor = database.rawQuery("select count(*) from " + MESSAGE_TABLE_NAME, null);
		if (cursor != null) {
			cursor.moveToFirst();
			count = cursor.getInt(0);

			cursor.close();
			cursor = null;
		}

		return count;
	}

	public void putTranscription(String msgId, String transcription, float confidence) {
		putTranscription(msgId, transcription, confidence, Operation.INSERT);
	}

	/**
	 * Runs buildDataBase on every call so the transcription table and its confidence column exist
	 * before writing; on an up-to-date database those ALTERs fail and are only logged.
	 */
	public void putTranscription(String msgId, String transcription, float confidence, Operation operation) {
		ContentValues contentValues = new ContentValues(3);
		contentValues.put(this.COLUMN_MSGID, msgId);
		contentValues.put(this.COLUMN_TRANSCRIPTION, transcription);
		contentValues.put(this.COLUMN_CONFIDENCE, confidence);

		this.buildDataBase();

		try {
			switch (operation) {
				case UPDATE:
					database.update(this.TRANSCRIPTION_TABLE_NAME, contentValues, this.COLUMN_MSGID + "=?",
							new String[] { msgId });
					break;
				case INSERT:
					database.insert(this.TRANSCRIPTION_TABLE_NAME, null, contentValues);
					break;
				default:
					break;
			}
			// Logs the whole message table after each write.
			this.showMessageTable("Transcription");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Changes only the type column of the row with this msgID and leaves the other fields alone,
	 * unlike an UPDATE through storeMessage, which rewrites them all.
	 */
	public void putMsgType(String msgId, String messageType) {
		ContentValues contentValues = new ContentValues(1);

		contentValues.put(this.COLUMN_MESSAGE_TYPE, messageType);

		try {
			database.update(this.MESSAGE_TABLE_NAME, contentValues, this.COLUMN_MSGID + "=?",
					new String[] { msgId });
			this.showMessageTable("Transcription");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns every message row, newest timestamp first, each with its transcription attached by
	 * getVoicemail.
	 */
	public List<VoiceMail> getMessages() {

		showMessageTable("getMessagesForDisplay");

		List<VoiceMail> results = new ArrayList<VoiceMail>();

		Cursor cursor = null;

		try {
			String[] ALL_FIELDS = { "*" };
			String orderBy = COLUMN_TIMESTAMP + " DESC";

			cursor = database.query(MESSAGE_TABLE_NAME, ALL_FIELDS, null, null, null, null,
					orderBy, null);

			// Column positions are looked up once and reused for every row.
			VoicemailColumnIndex columnIndex = new VoicemailColumnIndex(cursor);

			if (cursor.moveToFirst()) {
				do {
					results.add(columnIndex.getVoicemail(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			String exceptionString = e.toString();
			// A missing table triggers a schema build so a later call can succeed; this call still
			// returns empty.
			if (exceptionString.contains("no such table"))
				this.createMessageTableIfNotExists();
			// Collections.emptyList is immutable, unlike the ArrayList returned on success, so
			// adding to it throws UnsupportedOperationException.
			return Collections.emptyList();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}
		return results;
	}

	/**
	 * Same as getMessages but keeps only the types "opened", "new" and "fresh", so rows relabelled
	 * "download_delete" by deleteMessage drop out of this list.
	 */
	public List<VoiceMail> getMessagesForDisplay() {
		List<VoiceMail> results = new ArrayList<VoiceMail>();

		Cursor cursor = null;

		try {
			String[] ALL_FIELDS = { "*" };
			String orderBy = COLUMN_TIMESTAMP + " DESC";

			String whereClause = this.COLUMN_MESSAGE_TYPE + " = ?  OR " + this.COLUMN_MESSAGE_TYPE + " = ?  OR "
					+ this.COLUMN_MESSAGE_TYPE + " = ? ";
			String[] whereArgs = new String[] { "opened", "new", "fresh" };

			cursor = database.query(MESSAGE_TABLE_NAME, ALL_FIELDS, whereClause, whereArgs, null, null,
					orderBy, null);
			VoicemailColumnIndex columnIndex = new VoicemailColumnIndex(cursor);

			if (cursor.moveToFirst()) {
				do {
					results.add(columnIndex.getVoicemail(cursor));
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			String exceptionString = e.toString();
			if (exceptionString.contains("no such table"))
				this.createMessageTableIfNotExists();
			return Collections.emptyList();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}
		return results;
	}

	/**
	 * msgID is unique, so at most one row is read; returns null when none matches or the query
	 * throws.
	 */
	public VoiceMail getMessageByMsgId(String msgId) {
		VoiceMail vm = null;
		Cursor cursor = null;
		try {
			String[] ALL_FIELDS = { "*" };
			String orderBy = this.COLUMN_TIMESTAMP + " DESC";

			String whereClause = this.COLUMN_MSGID + "=?";
			cursor = database.query(this.MESSAGE_TABLE_NAME, ALL_FIELDS, whereClause, new String[] { msgId }, null, null,
					orderBy, null);
			VoicemailColumnIndex columnIndex = new VoicemailColumnIndex(cursor);
			if (cursor.moveToFirst()) {
				vm = columnIndex.getVoicemail(cursor);
			}

		} catch (Exception ex) {
			Log.d("tag", "tag", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return vm;
	}

	/**
	 * Builds one line per row in _id order, logs the dump and returns it; a query error is
	 * swallowed and yields an empty string.
	 */
	public String showMessageTable(String prefix) {


		StringBuilder returnString = new StringBuilder();

		Cursor cursor = null;
		try {
			String[] ALL_FIELDS = { "*" };
			cursor = database.query(MESSAGE_TABLE_NAME, ALL_FIELDS, null, null, null, null, COLUMN_KEY_ID, null);

			if (cursor.moveToFirst()) {
				do {
					returnString.append(showRecord(cursor));
					returnString.append("\n");
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}

		Log.d(prefix + "show message table ", "\n" + returnString.toString());

		return returnString.toString();

	}

	/**
	 * Formats each column as " index:name: value" joined by commas, for example " 0:_id: 5,
	 * 1:msgID: m1"; a null value prints as "null", and any error returns "".
	 */
	private String showRecord(Cursor cursor) {
		try {
			StringBuffer strbuff = new StringBuffer();
			String [ ] colNames = cursor.getColumnNames( );
			for ( int i = 0; i < colNames.length; i++ ) {
				if ( i > 0)  strbuff.append( "," );
				strbuff.append(  " " + i + ":" + colNames[i] + ": " + cursor.getString( i ) );
			}

			String out = strbuff.toString();
			Log.d ("database dump", out );
			return out;
		}
		catch  (Exception ex){
			return "";
		}
	}

	/**
	 * Deletes rows whose timestamp is strictly less than the argument, which is concatenated into
	 * the where clause; errors are ignored.
	 */
	public void deleteOlder(long timestamp) {
		try {
			database.delete(this.MESSAGE_TABLE_NAME, this.COLUMN_TIMESTAMP + " < " + timestamp, null);
		} catch (Exception e) {
		}
	}

	/**
	 * Empties the message table; the transcription table is not touched.
	 */
	public void clearAll() {
		try {
			database.delete(this.MESSAGE_TABLE_NAME, null, null);
		} catch (Exception ex) {
		}
	}

	/**
	 * Matches the autoincrement _id, not msgID, and logs the table before and after.
	 */
	public void deleteMessageById(String id) {
		showMessageTable("deleteMessageById:before");
		try {
			String where = this.COLUMN_KEY_ID + " == ?";
			database.delete(this.MESSAGE_TABLE_NAME, where, new String[] { id });
			showMessageTable("deleteMessageById:after");
		} catch (Exception ex) {}
	}

	/**
	 * Delete a message when we won't need the audio
	 */
	public boolean deleteMessageByMsgId( String msgId, boolean recursionCall ) {
		// When no row has this msgID, vm is null and deleteMessage returns false.
		VoiceMail vm = getMessageByMsgId(msgId);
		return deleteMessage( vm );
	}

	/**
	 * Delete a voicemail when we won't need the audio
	 */
	public boolean deleteMessage( VoiceMail vm ) {
		// Soft delete: the row stays and only its type becomes "download_delete". Because
		// storeMessage catches its own errors, true here only means vm was not null.
		boolean ret = false;
		try {
			String msgid = vm.getMsgId();
			String[] whereArgs = {
					msgid
			};
			// Changes the caller's object too, not just the stored row.
			vm.setMsgType( "download_delete" );
			storeMessage( vm, StorageIntent.UPDATE );
			ret = true;
		} catch (Exception ex) {}
		return ret;

	}
	/**
	 * Delete a message when we won't need the audio
	 */
	public void deleteMessageByMsgId( String msgId ) {
		// Logs the table first and discards the result of deleteMessage.
		showMessageTable("deleteMessageByMsgId");
		VoiceMail vm = getMessageByMsgId(msgId);
		deleteMessage( vm );
	}

	/**
	 * Writes each row's showRecord text followed by CRLF, in _id order; the first write error
	 * silently ends the dump, and the stream stays open for the caller.
	 */
	public void dumpToFile(Context context, FileOutputStream fout) {

		Cursor cursor = null;

		try {
			String[] ALL_FIELDS = { "*" };
			cursor = database.query(MESSAGE_TABLE_NAME, ALL_FIELDS, null, null, null, null, COLUMN_KEY_ID, null);

			if (cursor.moveToFirst()) {
				do {
					fout.write(showRecord(cursor).getBytes());
					fout.write("\r\n".getBytes());
				} while (cursor.moveToNext());
			}

		} catch (Exception ex) {} finally {

			if (cursor != null) {
				cursor.close();
			}

		}
	}

	/**
	 * Non-static inner class, so it uses the enclosing instance's column names, table name and
	 * database handle.
	 */
	public class VoicemailColumnIndex {

		/**
		 * All indices stay 0 until retrieveColumnIndices or the setters assign them.
		 */
		public VoicemailColumnIndex() {
		}

		public VoicemailColumnIndex(Cursor cursor) {
			retrieveColumnIndices(cursor);
		}

		int id_index;
		int msgType_index;
		int timestamp_index;
		int duration_index;
		int msgId_index;
		int fromPerson_index;
		int fromPhone_index;
		int filename_index;
		int uri_index;

		public int getId_index() {
			return id_index;
		}

		public void setId_index(int id_index) {
			this.id_index = id_index;
		}

		public int getMsgType_index() {
			return msgType_index;
		}

		public void setMsgType_index(int msgType_index) {
			this.msgType_index = msgType_index;
		}

		public int getTimestamp_index() {
			return timestamp_index;
		}

		public void setTimestamp_index(int timestamp_index) {
			this.timestamp_index = timestamp_index;
		}

		public int getDuration_index() {
			return duration_index;
		}

		public void setDuration_index(int duration_index) {
			this.duration_index = duration_index;
		}

		public int getMsgId_index() {
			return msgId_index;
		}

		public void setMsgId_index(int msgId_index) {
			this.msgId_index = msgId_index;
		}

		public int getFromPerson_index() {
			return fromPerson_index;
		}

		public void setFromPerson_index(int fromPerson_index) {
			this.fromPerson_index = fromPerson_index;
		}

		public int getFromPhone_index() {
			return fromPhone_index;
		}

		public void setFromPhone_index(int fromPhone_index) {
			this.fromPhone_index = fromPhone_index;
		}

		public int getFilename_index() {
			return filename_index;
		}

		public void setFilename_index(int filename_index) {
			this.filename_index = filename_index;
		}

		public int getUrl_index() {
			return url_index;
		}

		public void setUrl_index(int url_index) {
			this.url_index = url_index;
		}

		public int getServer_delete_index() {
			return server_delete_index;
		}

		public void setServer_delete_index(int server_delete_index) {
			this.server_delete_index = server_delete_index;
		}

		public int getFile_create_index() {
			return file_create_index;
		}

		public void setFile_create_index(int file_create_index) {
			this.file_create_index = file_create_index;
		}

		public int getUri_index() {
			return uri_index;
		}

		public void setUri_index(int uri_index) {
			this.uri_index = uri_index;
		}

		public int getFile_download_time_index() {
			return file_download_time_index;
		}

		public void setFile_download_time_index(int file_download_time_index) {
			this.file_download_time_index = file_download_time_index;
		}

		int url_index;
		int server_delete_index;
		int file_create_index;
		int file_download_time_index;
		int error_index;

		/**
		 * Cursor.getColumnIndex returns -1 for any name the cursor lacks, for example a column not
		 * yet added to an older table.
		 */
		public void retrieveColumnIndices(Cursor cursor) {
			this.id_index = cursor.getColumnIndex(COLUMN_KEY_ID);
			this.msgType_index = cursor.getColumnIndex(COLUMN_MESSAGE_TYPE);
			this.timestamp_index = cursor.getColumnIndex(COLUMN_TIMESTAMP);
			this.duration_index = cursor.getColumnIndex(COLUMN_DURATION);
			this.msgId_index = cursor.getColumnIndex(COLUMN_MSGID);
			this.fromPerson_index = cursor.getColumnIndex(COLUMN_FROM_PERSON);
			this.fromPhone_index = cursor.getColumnIndex(COLUMN_FROM_PHONE);
			this.filename_index = cursor.getColumnIndex(COLUMN_AUDIO_FILENAME);
			this.url_index = cursor.getColumnIndex(COLUMN_SERVER_URL);
			this.server_delete_index = cursor.getColumnIndex(COLUMN_SERVER_DELETE_TIMESTAMP);
			this.file_create_index = cursor.getColumnIndex(COLUMN_FILE_CREATED_TIMESTAMP);
			this.file_download_time_index = cursor.getColumnIndex(COLUMN_DOWNLOAD_STARTED_TIMESTAMP);
			this.error_index = cursor.getColumnIndex(COLUMN_ERROR);
		}

		/**
		 * Copies the current row into a new VoiceMail, then runs a second query on the
		 * transcription table by msgID. If that query fails, for example because the table is
		 * missing, the transcription and confidence stay unset.
		 */
		public VoiceMail getVoicemail(Cursor cursor) {
			VoiceMail vm = new VoiceMail();

			vm.setId(cursor.getInt(this.id_index));
			vm.setMsgType(cursor.getString(this.msgType_index));
			vm.setTimestamp(cursor.getLong(this.timestamp_index));
			// Duration is read with getInt even though the column is declared long.
			vm.setDuration(cursor.getInt(this.duration_index));
			vm.setMsgId(cursor.getString(this.msgId_index));
			vm.setName(cursor.getString(this.fromPerson_index));
			vm.setNumber(cursor.getString(this.fromPhone_index));
			vm.setFilename(cursor.getString(this.filename_index));
			vm.setUrl(cursor.getString(this.url_index));
			vm.setServerDeleteTimeStamp(cursor.getLong(this.server_delete_index));
			vm.setFileSavedTimeStamp(cursor.getLong(this.file_create_index));
			vm.setFileDownloadingTimeStamp(cursor.getLong(this.file_download_time_index));
			vm.setError(cursor.getString(this.error_index));

			Cursor tCursor = null;

			try {
				tCursor = database.query(TRANSCRIPTION_TABLE_NAME, new String[] { COLUMN_MSGID,
						COLUMN_TRANSCRIPTION, COLUMN_CONFIDENCE }, COLUMN_MSGID + "=?",
						new String[] { vm.getMsgId() }, null, null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
				tCursor = null;
			}

			// Only the first match is used, and the unique msgID allows at most one.
			if (tCursor != null && tCursor.moveToFirst()) {
				int transcriptionColumn = tCursor.getColumnIndex(COLUMN_TRANSCRIPTION);
				int confidenceColumn = tCursor.getColumnIndex(COLUMN_CONFIDENCE);

				vm.setTranscription(tCursor.getString(transcriptionColumn));
				// A null confidence comes back from getFloat as 0.
				vm.setConfidence(tCursor.getFloat(confidenceColumn));
			}
			if (tCursor != null) {
				tCursor.close();
			}
			return vm;
		}
	}
}
