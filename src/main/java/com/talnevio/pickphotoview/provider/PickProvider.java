/*
 * Subclasses the support library FileProvider without adding or overriding any behavior.
 */
package com.talnevio.pickphotoview.provider;

import android.support.v4.content.FileProvider;

public class PickProvider extends FileProvider {
}
