package org.lorrefen.apager.android2.provider.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import org.lorrefen.apager.android2.model.provisioning.ProvisioningGetResponseWrapper;
import org.lorrefen.apager.android2.provider.room.typeconverters.DateConverter;
import org.lorrefen.apager.android2.provider.room.typeconverters.ProvisioningDataConverter;

/**
 * The single-profile provisioning store that predates ProvisioningMultiProfileDataBase; its
 * newest installed profile is migrated into that one.
 */
@Database(entities = {ProvisioningGetResponseWrapper.class}, version = 1, exportSchema = false)
@TypeConverters({DateConverter.class, ProvisioningDataConverter.class})
public abstract class ProvisioningDataBase extends RoomDatabase {
    public abstract ProvisioningGetResponseDAO provisioningGetResponseDAO();
}
