/*
 * Declares a Room database at schema version 1, with schema export off, holding the multi-profile
 * provisioning wrapper entity and one DAO accessor. The date and data JSON converters are
 * registered for its columns.
 */
package org.lorrefen.apager.android2.provider.room;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import org.lorrefen.apager.android2.model.provisioning.ProvisioningMultiProfileGetResponseWrapper;
import org.lorrefen.apager.android2.provider.room.typeconverters.DateConverter;
import org.lorrefen.apager.android2.provider.room.typeconverters.ProvisioningDataConverter;

@Database(entities = {ProvisioningMultiProfileGetResponseWrapper.class}, version = 1, exportSchema = false)
@TypeConverters({DateConverter.class, ProvisioningDataConverter.class})
public abstract class ProvisioningMultiProfileDataBase extends RoomDatabase {
    public abstract ProvisioningMultiProfileGetResponseDAO dao();
}
