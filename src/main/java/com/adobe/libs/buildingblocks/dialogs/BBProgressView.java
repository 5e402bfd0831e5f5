package com.adobe.libs.buildingblocks.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.adobe.libs.buildingblocks.R;

/**
 * A custom implementation of the Dialog that shows a centered "Waiting" animation.
 */
public class BBProgressView extends Dialog
{
    public interface BackPressHandler
    {
        void handleBackPress();
    }
    private BackPressHandler mBackPressHandler;

    /**
     * Create a custom progress view dialog
     *  @param context A activity context.
     * @param backPressHandler notified on back press; if <code>null</code>, the dialog is not cancelable
     */
    public BBProgressView(Context context, BackPressHandler backPressHandler)
    {
        super(context);
        // Window features must be requested before any content is added, so this has to come
        // before addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.progress_bar_view_background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        ProgressBar progressBar = new ProgressBar(getContext());
        addContentView(progressBar, params);
        setCanceledOnTouchOutside(false);
        // With a handler, the dialog stays cancelable, so Back first dismisses it and then
        // notifies the handler.
        if (backPressHandler != null)
        {
            mBackPressHandler = backPressHandler;
        }
        else
        {
            setCancelable(false);
        }
    }

    /**
     * The default search key action for the dialog is not handled.
     *
     * @return <code>false</code> to prevent search from being performed.
     */
    @Override
    public boolean onSearchRequested()
    {
        return false; // don't start search
    }

    @Override
    public void onBackPressed()
    {
        // The default handling runs first (cancelling the dialog when it is cancelable), then the
        // handler is told.
        super.onBackPressed();
        if (mBackPressHandler != null)
        {
            mBackPressHandler.handleBackPress();
        }
    }
}
