/*
 * Declares the Room operations on stored provisioning profiles, which are keyed by an
 * auto-assigned id and looked up by personId or osId. The installed column acts as a 0/1 flag: the
 * two setProfileNotInstalled updates clear it without removing rows, and several queries read only
 * rows where it is 1. Single-returning variants run their query when subscribed, while the other
 * methods run on the calling thread. Inserts replace a row on conflict, so storing a profile whose
 * id already exists overwrites that row.
 */
package org.lorrefen.apager.android2.provider.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import io.reactivex.Single;

import java.util.List;

import org.lorrefen.apager.android2.model.provisioning.ProvisioningMultiProfileGetResponseWrapper;

/**
 * Data access for the stored provisioning profiles, one row per profile (type 'primary' or
 * 'secondary'). The Rx variants run their query on subscription.
 */
@Dao
public interface ProvisioningMultiProfileGetResponseDAO {

    /**
     * @return the row id of the stored profile
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertProvisioningResponse(ProvisioningMultiProfileGetResponseWrapper provisioningMultiProfileGetResponseWrapper);

    /**
     * Rows are matched by primary key. The return value is the number of rows actually removed, so
     * entries that are no longer stored count as zero.
     */
    @Delete
    int deleteAll(List<ProvisioningMultiProfileGetResponseWrapper> toDelete);

    @Delete
    int delete(ProvisioningMultiProfileGetResponseWrapper toDelete);

    @Update
    void update(ProvisioningMultiProfileGetResponseWrapper provisioningMultiProfileGetResponseWrapper);

    /**
     * Clears the flag on every row with this personId, however many there are, and leaves the rows
     * themselves in place.
     */
    @Query("UPDATE ProvisioningMultiProfileGetResponseWrapper SET installed = 0 WHERE personId = :personId")
    void setProfileNotInstalledByPersonId(long personId);

    /**
     * Clears the flag on every row with this osId. A single call can therefore mark several
     * profiles as not installed at once.
     */
    @Query("UPDATE ProvisioningMultiProfileGetResponseWrapper SET installed = 0 WHERE osId = :osId")
    void setProfileNotInstalledByOsId(long osId);

    @Query("SELECT * FROM ProvisioningMultiProfileGetResponseWrapper")
    List<ProvisioningMultiProfileGetResponseWrapper> getAll();

    /**
     * The Single emits the whole table as a list, and emits an empty list rather than an error
     * when the table is empty.
     */
    @Query("SELECT * FROM ProvisioningMultiProfileGetResponseWrapper")
    Single<List<ProvisioningMultiProfileGetResponseWrapper>> getAllRx();

    @Query("SELECT * FROM ProvisioningMultiProfileGetResponseWrapper WHERE id = :id")
    ProvisioningMultiProfileGetResponseWrapper getById(long id);

    @Query("SELECT * FROM ProvisioningMultiProfileGetResponseWrapper WHERE osId = :osId")
    List<ProvisioningMultiProfileGetResponseWrapper> getByOnlineServiceId(long osId);

    @Query("SELECT * FROM ProvisioningMultiProfileGetResponseWrapper WHERE installed = 1 AND osId = :osId")
    List<ProvisioningMultiProfileGetResponseWrapper> getByOnlineServiceIdOnlyInstalled(long osId);

    @Query("SELECT * FROM ProvisioningMultiProfileGetResponseWrapper WHERE installed = 1")
    List<ProvisioningMultiProfileGetResponseWrapper> getAllInstalled();

    /**
     * NOT IN with one bound value behaves like id != :id. For example, passing 5 returns every
     * primary row except row 5.
     */
    @Query("SELECT * FROM ProvisioningMultiProfileGetResponseWrapper WHERE type = 'primary' AND id NOT IN (:id)")
    List<ProvisioningMultiProfileGetResponseWrapper> getAllPrimaryExceptSpecifiedId(long id);

    /**
     * Same exclusion rule as the primary query, but limited to rows typed 'secondary'.
     */
    @Query("SELECT * FROM ProvisioningMultiProfileGetResponseWrapper WHERE type = 'secondary' AND id NOT IN (:id)")
    List<ProvisioningMultiProfileGetResponseWrapper> getAllSecondaryExceptSpecifiedId(long id);

    @Query("SELECT * FROM ProvisioningMultiProfileGetResponseWrapper WHERE id NOT IN (:id)")
    List<ProvisioningMultiProfileGetResponseWrapper> getAllExceptSpecifiedId(long id);

    @Query("SELECT * FROM ProvisioningMultiProfileGetResponseWrapper WHERE personId = :personId")
    List<ProvisioningMultiProfileGetResponseWrapper> getByPersonId(long personId);

    @Query("SELECT * FROM ProvisioningMultiProfileGetResponseWrapper WHERE personId = :personId")
    Single<List<ProvisioningMultiProfileGetResponseWrapper>> getByPersonIdRx(long personId);

    /**
     * Ends in an EmptyResultSetException error when no row matches; personId 0 never matches.
     */
    @Query("SELECT * FROM ProvisioningMultiProfileGetResponseWrapper WHERE personId != 0 AND personId = :personId")
    Single<ProvisioningMultiProfileGetResponseWrapper> getByPersonIdIgnoreEmptyIdRx(long personId);

    /**
     * Same filter as getAllPrimaryInstalled below, delivered through a Single that runs on
     * subscription.
     */
    @Query("Select * from ProvisioningMultiProfileGetResponseWrapper WHERE type = 'primary' AND installed = 1")
    Single<List<ProvisioningMultiProfileGetResponseWrapper>> getAllPrimaryInstalledRx();

    @Query("Select * from ProvisioningMultiProfileGetResponseWrapper WHERE type = 'primary' AND installed = 1")
    List<ProvisioningMultiProfileGetResponseWrapper> getAllPrimaryInstalled();
}
