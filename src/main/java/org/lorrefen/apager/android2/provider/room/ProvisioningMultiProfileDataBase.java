package org.lorrefen.apager.android2.provider.room;

import androidx.room.RoomDatabase;

/**
 * Room supplies the concrete database; callers reach the multi-profile DAO through dao().
 */
public abstract class ProvisioningMultiProfileDataBase extends RoomDatabase {
    public abstract ProvisioningMultiProfileGetResponseDAO dao();
}
