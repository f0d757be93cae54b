/*
 * A loader that forces its background load as soon as it starts. The background load returns null,
 * so listeners receive a null Orders result.
 */
package cz.welrario.pos.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import cz.welrario.pos.models.Orders;

public class SendOrderToBoLoader extends AsyncTaskLoader<Orders> {

    public SendOrderToBoLoader(Context context) {
        super(context);
    }

    @Override
    public void onStartLoading() {
        forceLoad();
    }

    @Override
    public Orders loadInBackground() {
        return null;
    }
}
