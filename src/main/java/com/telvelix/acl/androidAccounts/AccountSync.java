/*
 * Hooks into Android's account sync framework: the AbstractThreadedSyncAdapter base starts a
 * worker thread for each sync and calls onPerformSync on it with the account and its provider
 * client.
 */
package com.telvelix.acl.androidAccounts;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

public class AccountSync extends AbstractThreadedSyncAdapter {
    public AccountSync(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String s, ContentProviderClient contentProviderClient, SyncResult syncResult) {
    }
}
