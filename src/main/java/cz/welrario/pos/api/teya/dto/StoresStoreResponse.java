/*
 * Read-only Gson model that maps store_id and name to getters; each is null when the JSON lacks
 * it.
 */
package cz.welrario.pos.api.teya.dto;

import com.google.gson.annotations.SerializedName;

/**
 * One store of the merchant.
 */
public class StoresStoreResponse {
    @SerializedName("store_id")
    private String storeId;
    @SerializedName("name")
    private String name;

    public String getStoreId() {
        return storeId;
    }

    public String getName() {
        return name;
    }
}
