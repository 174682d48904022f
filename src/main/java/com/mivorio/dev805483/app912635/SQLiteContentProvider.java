/*
 * Abstract ContentProvider base whose only state is a private per-thread Boolean.
 */
package com.mivorio.dev805483.app912635;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
