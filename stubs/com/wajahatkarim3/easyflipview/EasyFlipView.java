/*
 * Stand-in for the EasyFlipView library (not served by a registry): a two-sided layout. Its first
 * child is the back side, its second the front, which shows first; flipTheView shows the other
 * side and tells the listener. Only the members that the app calls.
 */
package com.wajahatkarim3.easyflipview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class EasyFlipView extends FrameLayout {

    public enum FlipState { FRONT_SIDE, BACK_SIDE }

    public interface OnFlipAnimationListener {
        void onViewFlipCompleted(EasyFlipView easyFlipView, FlipState newCurrentSide);
    }

    private FlipState flipState = FlipState.FRONT_SIDE;
    private OnFlipAnimationListener onFlipListener;

    public EasyFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showSide();
    }

    public void setOnFlipListener(OnFlipAnimationListener onFlipListener) {
        this.onFlipListener = onFlipListener;
    }

    /** The stand-in flips at once, with or without animation. */
    public void flipTheView(boolean withAnimation) {
        flipState = flipState == FlipState.FRONT_SIDE ? FlipState.BACK_SIDE : FlipState.FRONT_SIDE;
        showSide();
        if (onFlipListener != null) {
            onFlipListener.onViewFlipCompleted(this, flipState);
        }
    }

    private void showSide() {
        getChildAt(0).setVisibility(flipState == FlipState.BACK_SIDE ? VISIBLE : GONE);
        getChildAt(1).setVisibility(flipState == FlipState.FRONT_SIDE ? VISIBLE : GONE);
    }
}
