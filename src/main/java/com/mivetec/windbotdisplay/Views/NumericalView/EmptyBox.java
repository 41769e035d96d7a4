/*
 * A DataValue whose data field and unit are both NIL; its constructor leaves the public context
 * field unset.
 */
package com.mivetec.windbotdisplay.Views.NumericalView;

import android.content.Context;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.Helper.DataValue;
import com.mivetec.windbotdisplay.enums.DataField;

public class EmptyBox extends DataValue {

    public Context context;

    public EmptyBox() {
        super(DataField.NIL, Unit.NIL);
    }
}
