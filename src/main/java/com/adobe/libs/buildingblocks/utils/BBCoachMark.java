/*
 * Shows a coach mark bubble in a PopupWindow next to an anchor view, with an arrow pointing at the
 * anchor. The constructor inflates coachmark_layout once and keeps its text view and its up and
 * down arrow views. Both public show methods fill in content and then share showCoachmarkForView,
 * which measures the bubble, centres it on the anchor where the screen allows, and places it above
 * or below on whichever side has more room. A tap on the bubble calls the onCoachmarkClicked hook
 * and then dismisses it; subclasses can block showing through shouldShowCoachmark.
 */
package com.adobe.libs.buildingblocks.utils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.adobe.libs.buildingblocks.R;

@SuppressWarnings("deprecation")
public class BBCoachMark implements View.OnClickListener
{
    public enum CoachMarkTheme
    {
        DEFAULT_THEME,
        DARK_THEME
    };

    private PopupWindow mWindow;
    private View mCoachmarkLayout;
    private TextView mCoachmarkTextView;
    private View mCoachmarkArrow_up;
    private View mCoachmarkArrow_down;

    public BBCoachMark(Context context)
    {
        try
        {
            mWindow = new PopupWindow(context);
            LayoutInflater layoutInflator =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mCoachmarkLayout = layoutInflator.inflate(R.layout.coachmark_layout, null);

            mWindow.setContentView(mCoachmarkLayout);
            mWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources()));

            mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            mWindow.setTouchable(true);
            mWindow.setFocusable(true);
            mWindow.setOutsideTouchable(true);

            // Layout
            mCoachmarkLayout.setOnClickListener(this);
            mCoachmarkTextView = (TextView)(mCoachmarkLayout.findViewById(R.id.coachmark_text));
            mCoachmarkArrow_up = mCoachmarkLayout.findViewById(R.id.coachmark_arrow_up);
            mCoachmarkArrow_down = mCoachmarkLayout.findViewById(R.id.coachmark_arrow_down);
        }
        catch (Exception ex)
        {
            // Any failure while building the window leaves mWindow null; showCoachmarkForView and
            // dismissCoachmark then do nothing, and isShowing reports false.
            mWindow = null;
        }
    }

    public void showCoachmarkForAnchorView(View anchorView, String text)
    {
        if (anchorView == null)
        {
            return;
        }
        // The height is reset to WRAP_CONTENT so the window sizes to the new text.
        mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mCoachmarkTextView.setText(text);
        showCoachmarkForView(anchorView);
    }

    public void showCoachmarkForAnchorView(View anchorView, View coachMarkView)
    {
        if (anchorView == null || coachMarkView == null)
        {
            return;
        }

        // Whatever sits in the coachmark_view container is replaced with coachMarkView, so
        // repeated calls do not stack views.
        LinearLayout coachMarkiewLayout = (LinearLayout)(mCoachmarkLayout.findViewById(R.id.coachmark_view));
        coachMarkiewLayout.removeAllViews();
        coachMarkiewLayout.addView(coachMarkView);

        showCoachmarkForView(anchorView);
    }

    private void showCoachmarkForView(View anchorView)
    {
        if (mWindow != null && shouldShowCoachmark() && anchorView != null)
        {
            int[] location = new int[2];
            anchorView.getLocationInWindow(location);
            // A window location of (0,0) is taken as an anchor not yet placed, so nothing is
            // shown; an anchor sitting exactly at the window's top-left corner is skipped as well.
            if(location[0]==0 && location[1]==0)
            {
                return;
            }

            Rect anchorRect =
                    new Rect(location[0], location[1], location[0] + anchorView.getWidth(), location[1] + anchorView.getHeight());
            if(anchorRect.height() == 0 || anchorRect.width() == 0)
            {
                return;
            }

            // MeasureSpec.UNSPECIFIED used as a whole spec has size 0 and mode UNSPECIFIED, so the
            // layout reports its natural size, which the placement below needs before the window
            // is shown.
            mCoachmarkLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int coachMarkViewHeight = mCoachmarkLayout.getMeasuredHeight();
            int coachMarkViewWidth = mCoachmarkLayout.getMeasuredWidth();

            DisplayMetrics metrics = anchorView.getContext().getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            int coachmarkArrowHeight = (int)(anchorView.getContext().getResources().getDimension(R.dimen.coachmark_arrow_dimen));

            //Calculate optimal X position of the coachmark
            int xPosFinal =  (screenWidth / 2);
            int xCenterAnchorRect = anchorRect.centerX();
            int xRemainingFromCenterAnchorRect = screenWidth - xCenterAnchorRect;
            int xHalfCoachmarkViewWidth = coachMarkViewWidth / 2;
            int leftMargin = 0, topMargin = 0, rightMargin = 0, bottomMargin = 0;
            // The bubble is centred on the anchor when half its width fits on both sides; e.g.
            // screen 1080, bubble 600 (half 300), anchor centre 540 gives x 240 and no arrow
            // margins.
            if (xCenterAnchorRect >= xHalfCoachmarkViewWidth && xRemainingFromCenterAnchorRect >= xHalfCoachmarkViewWidth)
            {
                xPosFinal = xCenterAnchorRect - xHalfCoachmarkViewWidth;
            }
            else if (xCenterAnchorRect < xHalfCoachmarkViewWidth && xRemainingFromCenterAnchorRect > xHalfCoachmarkViewWidth)
            {
                // Near the left edge the bubble is pinned at x 0 and the arrow gets a right margin
                // equal to the shortfall; e.g. anchor centre 100 gives rightMargin 200.
                xPosFinal = 0;
                rightMargin = xHalfCoachmarkViewWidth - xCenterAnchorRect;
            }
            else if (xCenterAnchorRect > xHalfCoachmarkViewWidth && xHalfCoachmarkViewWidth > xRemainingFromCenterAnchorRect)
            {
                // Near the right edge the bubble's right side meets the screen edge and the arrow
                // gets a left margin of the shortfall; e.g. anchor centre 1000 leaves 80, so x is
                // 480 and leftMargin is 220.
                xPosFinal = screenWidth - xHalfCoachmarkViewWidth * 2;
                leftMargin = xHalfCoachmarkViewWidth - xRemainingFromCenterAnchorRect;
            }

            // Any other case, such as a bubble wider than the space on both sides, keeps x at half
            // the screen width with zero margins. Both arrows get the same margins on every call,
            // which also clears margins from an earlier placement.
            ViewGroup.MarginLayoutParams coachmarkArrowParamsUp = (ViewGroup.MarginLayoutParams) mCoachmarkArrow_up.getLayoutParams();
            coachmarkArrowParamsUp.setMargins(leftMargin, topMargin, rightMargin , bottomMargin);
            ViewGroup.MarginLayoutParams coachmarkArrowParamsDown = (ViewGroup.MarginLayoutParams) mCoachmarkArrow_down.getLayoutParams();
            coachmarkArrowParamsDown.setMargins(leftMargin, topMargin, rightMargin , bottomMargin);

            //Calculate optimal Y position of the coachmark
            int yPosFinal =  0;
            int yPosBelow = 0;
            int yPosAbove = 0;
            int yCenterAnchorRect = anchorRect.centerY();

            // Each candidate position moves half the arrow height toward the anchor, so the arrow
            // overlaps the anchor's edge.
            yPosBelow = anchorRect.bottom;
            yPosBelow -= coachmarkArrowHeight/2; //overlapping the arrow
            yPosAbove = anchorRect.top;
            yPosAbove -= coachMarkViewHeight;
            yPosAbove += coachmarkArrowHeight/2; //overlapping the arrow

            // The bubble goes above when there is more room above than below, and the down arrow
            // is shown; e.g. screen 1920, anchor 1500 to 1600, bubble 300, arrow 40: 1500 > 320,
            // so y is 1500 - 300 + 20 = 1220.
            if (anchorRect.top > screenHeight - anchorRect.bottom)
            {
                yPosFinal = yPosAbove;
                mCoachmarkArrow_up.setVisibility(View.GONE);
                mCoachmarkArrow_down.setVisibility(View.VISIBLE);
            }
            else
            {
                yPosFinal = yPosBelow;
                mCoachmarkArrow_down.setVisibility(View.GONE);
                mCoachmarkArrow_up.setVisibility(View.VISIBLE);
            }

            //Show coachmark at specified X and Y position
            mWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, xPosFinal, yPosFinal);
        }
    }

    public void setOnClickListenerForAccessibility(View.OnClickListener listener)
    {
        // This replaces this object as the layout's click listener, so a tap no longer calls
        // onCoachmarkClicked or dismisses the window on its own.
        mCoachmarkLayout.setOnClickListener(listener);
    }

    @Override
    public void onClick(View v)
    {
        onCoachmarkClicked();
        dismissCoachmark();
    }

    protected void onCoachmarkClicked()
    {
    }

    public void dismissCoachmark()
    {
        if (mWindow != null)
        {
            mWindow.dismiss();
        }
    }

    public boolean isShowing()
    {
        return mWindow != null ? mWindow.isShowing() : false;
    }

    public void setFocusable(boolean value)
    {
        mWindow.setFocusable(value);
    }

    public void setTouchable(boolean value)
    {
        mWindow.setTouchable(value);
    }

    /**
     * This subclass hook is checked on every show; returning false makes showCoachmarkForView skip
     * the window.
     */
    protected boolean shouldShowCoachmark()
    {
        return true;
    }

    public void setContentDescripition(String contentDescription)
    {
        if(mCoachmarkLayout != null) {
            mCoachmarkLayout.setContentDescription(contentDescription);
        }
    }

    public void setIndicatorTheme(CoachMarkTheme coachmarkTheme)
    {
        int resourceId;

        // Only the up arrow's image changes; the down arrow keeps its drawable. DEFAULT_THEME and
        // the default branch both use the light indicator.
        switch (coachmarkTheme) {
            case DEFAULT_THEME:
                resourceId = R.drawable.coachmark_arrow_indicator;
                break;
            case DARK_THEME:
                resourceId = R.drawable.coachmark_arrow_indicator_dark;
                break;
            default:
                resourceId = R.drawable.coachmark_arrow_indicator;
                break;
        }

        ((ImageView)mCoachmarkArrow_up).setImageResource(resourceId);
    }

    public void setCoachMarkArrowUpImage(Drawable icon)
    {
        ImageView dialogIcon = (ImageView) mCoachmarkArrow_up;
        // Width and height are set to WRAP_CONTENT and a layout is requested, so the arrow takes
        // the new drawable's size instead of its previous one.
        dialogIcon.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogIcon.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogIcon.requestLayout();

        dialogIcon.setImageDrawable(icon);
    }

    public void setCoachMarkArrowDownImage(Drawable icon)
    {
        ImageView dialogIcon = (ImageView) mCoachmarkArrow_down;
        dialogIcon.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogIcon.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogIcon.requestLayout();

        dialogIcon.setImageDrawable(icon);
    }
}
