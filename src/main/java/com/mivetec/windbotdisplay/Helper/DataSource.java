/*
 * Reports which setting kind an implementer takes its data from.
 */
package com.mivetec.windbotdisplay.Helper;

import com.mivetec.windbotdisplay.enums.SettingKind;

public interface DataSource {
    SettingKind getDataSource();
}
