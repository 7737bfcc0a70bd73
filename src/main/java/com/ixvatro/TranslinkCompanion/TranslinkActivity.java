/*
 * Reuses the template MainActivity unchanged and adds no behaviour of its own.
 */
package com.ixvatro.TranslinkCompanion;

import com.ixvatro.template.MainActivity;

public class TranslinkActivity extends MainActivity {
}
