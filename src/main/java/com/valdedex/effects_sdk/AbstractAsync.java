package com.valdedex.effects_sdk;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * An AsyncTask whose work is doBackground. The task can hand values to onPostExecute with addParam
 * and getParam, in the order they were added.
 */
abstract class AbstractAsync extends AsyncTask<Void, Void, Void> {
    private final List<Object> params = new ArrayList<Object>();

    protected abstract void doBackground();

    @Override
    protected Void doInBackground(Void... voids) {
        doBackground();
        return null;
    }

    public void addParam(Object param) {
        params.add(param);
    }

    public Object getParam(int index) {
        return params.get(index);
    }
}
