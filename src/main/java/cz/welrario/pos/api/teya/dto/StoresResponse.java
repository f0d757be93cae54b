/*
 * Gson wrapper for the top-level "stores" array, which is null when the key is absent.
 */
package cz.welrario.pos.api.teya.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StoresResponse {

    @SerializedName("stores")
    private List<StoresStoreResponse> stores;

    public List<StoresStoreResponse> getStores() {
        return stores;
    }

    public void setStores(List<StoresStoreResponse> stores) {
        this.stores = stores;
    }
}
