/*
 * Shows a help overlay with an optional title and body sized to most of the screen, and keeps
 * error dialogs away while it is open. show() switches ErrorDialogManager suppression on and
 * dismiss() switches it off, so errors reported meanwhile wait until the help closes. The layout
 * is built once in the constructor, which also logs a help-requested analytics event, so the event
 * fires for each dialog built, whether shown or not.
 */
package com.mivetec.windbotdisplay.Helper;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.Views.AutoResizeTextView;

public class HelpDialog extends Dialog {
    private String body;
    private String title;

    private final double widthRatio = 0.85;
    private final double heightRatio = 0.85;

    public HelpDialog(Context context, String title, String body) {
        super(context);

        this.title = title;
        this.body = body;

        buildLayout(context);
    }

    public HelpDialog(Context context, Integer titleId, Integer bodyId) {
        super(context);

        // A null resource id leaves that text null, and buildLayout then keeps the layout's own
        // text for it.
        String title = null;
        if (titleId != null) {
            title = context.getString(titleId);
        }

        String body = null;
        if (bodyId != null) {
            body = context.getString(bodyId);
        }

        this.title = title;
        this.body = body;

        buildLayout(context);
    }

    private void buildLayout(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.overlay_help);
        setCanceledOnTouchOutside(false);
        // Touches outside are ignored, but the back key can close the dialog.
        setCancelable(true);

        ImageView close = findViewById(R.id.close_button);

        if (title != null) {
            AutoResizeTextView titleText = findViewById(R.id.title);
            titleText.setText(title);
        }

        if (body != null) {
            AutoResizeTextView bodyText = findViewById(R.id.body);
            bodyText.setText(body);
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismiss();
            }
        });

        Answers.getInstance().logContentView(new ContentViewEvent().putContentId("Help requested"));

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Takes 0.85 of each screen side, e.g. 1080 x 1920 pixels gives 918 x 1632.
        int width = (int) (metrics.widthPixels * widthRatio);
        int height = (int) (metrics.heightPixels * heightRatio);
        if (getWindow() != null) {
            getWindow().setLayout(width, height);
        }
    }

    @Override
    public void dismiss() {
        ErrorDialogManager.getInstance().setSuppressed(false);

        super.dismiss();
    }

    @Override
    public void show() {
        ErrorDialogManager.getInstance().setSuppressed(true);

        super.show();
    }
}
