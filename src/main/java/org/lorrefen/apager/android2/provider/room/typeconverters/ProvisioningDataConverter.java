package org.lorrefen.apager.android2.provider.room.typeconverters;

import androidx.room.TypeConverter;

import com.google.gson.Gson;

import de.jaldavo.firemergency.fe2.data.ProvisioningData;

/**
 * Stores {@link ProvisioningData} as its Gson JSON text. A null value is written as the text
 * "null", which reads back as null.
 */
public class ProvisioningDataConverter {

    @TypeConverter
    public String toJson(ProvisioningData data) {
        return new Gson().toJson(data);
    }

    @TypeConverter
    public ProvisioningData fromJson(String json) {
        return new Gson().fromJson(json, ProvisioningData.class);
    }
}
