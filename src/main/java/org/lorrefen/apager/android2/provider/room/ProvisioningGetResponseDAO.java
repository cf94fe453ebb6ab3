package org.lorrefen.apager.android2.provider.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import org.lorrefen.apager.android2.model.provisioning.ProvisioningGetResponseWrapper;

/**
 * Data access for the single-profile provisioning table that predates the multi-profile one;
 * rows are keyed by profile version.
 */
@Dao
public interface ProvisioningGetResponseDAO {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertProvisioningResponse(ProvisioningGetResponseWrapper provisioningGetResponseWrapper);

    @Update
    void update(ProvisioningGetResponseWrapper provisioningGetResponseWrapper);

    @Query("DELETE from ProvisioningGetResponseWrapper")
    void deleteAll();

    @Query("SELECT * FROM ProvisioningGetResponseWrapper")
    List<ProvisioningGetResponseWrapper> getAll();

    @Query("SELECT * FROM ProvisioningGetResponseWrapper WHERE versionPK = :version")
    ProvisioningGetResponseWrapper getByVersion(long version);

    /**
     * 0 when no installed row exists.
     */
    @Query("Select MAX(versionPK) from ProvisioningGetResponseWrapper WHERE installed = 1")
    int getHighestVersion();
}
