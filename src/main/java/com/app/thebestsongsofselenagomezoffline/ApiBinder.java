package com.app.thebestsongsofselenagomezoffline;

import android.os.Binder;

/**
 * The Binder that a service returns from onBind. A client bound in the same process gets the
 * service's API from it.
 */
public class ApiBinder<T> extends Binder {

    private final T api;

    public ApiBinder(T api) {
        this.api = api;
    }

    public T getApi() {
        return api;
    }
}
