package com.telvelix.vvm.FpVoicemailSystem;

/**
 * Action and extra key names shared by the downloader and its clients; changing a value breaks
 * senders and receivers that still use the old string.
 */
public interface Intents {

    //Broadcast constants begin...
    //A request was made to the downloader.
    String BROADCAST_DOWNLOADER_REQUESTED = "com.telvelix.fpvvm.BROADCAST_REQUESTED";

    //Started downloading.
    String BROADCAST_DOWNLOADER_STARTED = "com.telvelix.fpvvm.BROADCAST_STARTED";

    //after every msg downloaded.
    String BROADCAST_DOWNLOADER_UPDATE  = "com.telvelix.fpvvm.DOWNLOADER_UPDATE";

    //all msg downloaded...
    String BROADCAST_DOWNLOADER_ALL_FINISHED = "com.telvelix.fpvvm.DOWNLOADER_ALL_FINISHED";

    //a single voicemail message is broadcast.
    String BROADCAST_DOWNLOADER_MSG = "com.telvelix.fpvvm.DOWNLOADER_MESSAGE";

    //Broadcast constants end.

    //INTENT constants begin...

    //Message's EXTRA key.
    String EXTRA_BROADCASTED_MESSAGE = "com.telvelix.fpvvm.EXTRA_BROADCASTED_MESSAGE";

    //send a request to the downloader...
    String DOWNLOADER_REQUEST = "com.telvelix.fpvvm.download.request";

    //request load messages.
    String DOWNLOADER_REQUEST_LOAD_MESSAGES = "com.telvelix.fpvvm.download.load_messages";

    //request voicemail update.
    String DOWNLOADER_REQUEST_UPDATE_VM = "com.telvelix.fpvvm.download.update_vm";

    //msg ID
    String DOWNLOADER_MSG_ID = "com.telvelix.fpvvm.download.msg_id";

    //count for downloading
    String DOWNLOADER_DOWNLOAD_COUNT = "com.telvelix.download.count";
}
