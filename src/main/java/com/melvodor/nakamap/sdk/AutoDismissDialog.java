/*
 * A full-screen translucent dialog with no title that closes itself. show() removes dimming,
 * allows cancelling by an outside touch and posts a task that dismisses the dialog after 3000 ms.
 * Lifting a finger on the dialog dismisses it at once. disableAutoDismiss only takes effect if
 * called before show(), because show() checks the flag when it posts the task.
 */
package com.melvodor.nakamap.sdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

public final class AutoDismissDialog extends Dialog implements StyledDialog {

    public interface Callback {
    }

    protected Dialog dialog;
    private Context context;
    private Callback callback;
    private int delay;
    public boolean autoDismiss;
    private boolean dismissOnTouch;
    private Handler handler;
    private Runnable dismissTask;

    public AutoDismissDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog = this;
        delay = 3000;
        autoDismiss = true;
        dismissOnTouch = true;
        dismissTask = new Runnable() {
            @Override
            public final void run() {
                dismissDialog();
            }
        };
        this.context = context;
        // Android requires window features to be requested before content is set or the dialog is
        // shown, so this call belongs in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public final void disableAutoDismiss() {
        autoDismiss = false;
    }

    protected final void dismissDialog() {
        dialog.dismiss();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && dismissOnTouch) {
            if (callback != null) {
                Callback current = callback;
            }
            dialog.dismiss();
        }
        return false;
    }

    @Override
    public final void setStyle(DialogStyle style) {

    }

    @Override
    public final void show() {
        super.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.dimAmount = 0.0F;
        params.alpha = 1.0F;
        dialog.getWindow().setAttributes(params);
        dialog.setCanceledOnTouchOutside(true);
        if (autoDismiss) {
            handler = new Handler();
            handler.postDelayed(dismissTask, delay);
            // Clearing the field does not cancel the posted task, which still runs after the
            // delay.
            handler = null;
        }
    }
}
