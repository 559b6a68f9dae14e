package com.healthcare.metallica.ringtones;

import android.os.AsyncTask;

/** Common base of the tasks that fetch track info, so one field can hold and cancel any of them. */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
