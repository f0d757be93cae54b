/*
 * Maps one transport option to a database row through ActiveAndroid, with a name, shipping flag,
 * used flag and a transport type id. getIcon turns the type id into a drawable resource, choosing
 * the white or black variant by its argument. Type ids 1, 2 and 3 map to the walk, car and
 * shipping icons; any other id has no icon.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import cz.welrario.pos.R;

@Table(name = "TransportOptions")
public class TransportOptions extends Model {

    @Column(name = "cloudId")
    private long cloudId;

    @Column(name = "name")
    private String name;

    @Column(name = "shipping")
    private boolean shipping;

    /**
     * Boxed, so getUsed can return null for a row where it was never stored.
     */
    @Column(name = "used")
    private Boolean used;

    @Column(name = "transport_type_id")
    private int transport_type_id;

    public long getCloudId() {
        return cloudId;
    }

    public void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isShipping() {
        return shipping;
    }

    public void setShipping(boolean shipping) {
        this.shipping = shipping;
    }

    public Boolean getUsed() {
        return used;
    }

    public void setUsed(Boolean used) {
        this.used = used;
    }

    /**
     * Example: type id 2 with whiteColor true returns the white car drawable.
     */
    public int getIcon(boolean whiteColor) {
        switch (getTransport_type_id()){
            case 1:
                if (whiteColor) {
                    return R.drawable.ic_directions_walk_white_24dp;
                } else {
                    return R.drawable.ic_directions_walk_black_24dp;
                }
            case 2:
                if (whiteColor) {
                    return R.drawable.ic_directions_car_white_24dp;
                } else {
                    return R.drawable.ic_directions_car_black_24dp;
                }
            case 3:
                if (whiteColor) {
                    return R.drawable.ic_local_shipping_white_24dp;
                } else {
                    return R.drawable.ic_local_shipping_black_24dp;
                }
        }

        // Reached for any id other than 1 to 3, including the default 0. Android treats resource
        // id 0 as no resource, so callers should check for it before use.
        return 0;
    }

    public int getTransport_type_id() {
        return transport_type_id;
    }

    public void setTransport_type_id(int transport_type_id) {
        this.transport_type_id = transport_type_id;
    }

}
