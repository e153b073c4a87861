/*
 * Lets a caller handle a dialog's positive, negative and dismiss events in one object. Each getter
 * builds a new platform listener that forwards its arguments unchanged to the matching abstract
 * method. DialogHelper.showDialogWithCallback takes all three listeners from a single instance.
 */
package com.cyvonex.app_school.dialog;

import android.content.DialogInterface;

/**
 * @ClassName: DialogClickCallback
 */
public abstract class DialogClickCallback {
    public DialogInterface.OnClickListener getPositiveListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPositiveClick(dialog, which);
            }
        };
    }
    
    public DialogInterface.OnClickListener getNegativeListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onNegativeClick(dialog, which);
            }
        };
    }
    
    public DialogInterface.OnDismissListener getDismissListener() {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDialogDismiss(dialog);
            }
        };
    }
    
    /**
     * Runs from the listener returned by getDismissListener, after either button closes the dialog
     * or it is dismissed in any other way.
     */
    public abstract void onDialogDismiss(DialogInterface dialog);
    
    public abstract void onPositiveClick(DialogInterface dialog, int which);
    
    public abstract void onNegativeClick(DialogInterface dialog, int which);
}
