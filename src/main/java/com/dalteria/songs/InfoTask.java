package com.dalteria.songs;

import android.os.AsyncTask;

/**
 * The task that brings Audio95369's tracks' cache states up to date; the screen cancels it when it stops.
 */
abstract class InfoTask extends AsyncTask<Void, Void, Void> {
}
