/*
 * Builds and tears down the view tree for an embedded video player: a black full-size FrameLayout
 * container, a PlayerView without the built-in controls, and spinner and error-card overlays added
 * to that container on demand. Callers must get the container with getMainLayout before
 * showSpinner or showError, since both return early while it is null. Views are created lazily and
 * cached in fields, so repeated getters return the same instance until close or terminate drops
 * them. Positions are expressed as FrameLayout.LayoutParams with top-left gravity and pixel
 * margins, built from double inputs truncated to int.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

public class LayoutProvider {
    public static final String TAG = "ExoPlayerPlugin";
    /**
     * Delay in milliseconds before a shown error card hides itself; each new showError restarts
     * it.
     */
    private static final long ERROR_CARD_DISMISS_MS = 4500L;
    public PlayerView playerView;
    private FrameLayout main;
    private ProgressBar spinner;
    private FrameLayout errorOverlay;
    private TextView errorText;
    /**
     * Pending auto-hide task for the error card, kept so it can be removed from the overlay's
     * queue and so a stale run can tell it was replaced.
     */
    private Runnable errorDismissRunnable;
    /**
     * Set by close and cleared by open and terminate; nothing here reads it.
     */
    private boolean hidden = false;

    /**
     * Full teardown that cancels the error timer, detaches and empties main, and resets every
     * field so the next getter builds fresh views. Unlike close, it does not clear the
     * PlayerView's player.
     */
    public void terminate() {
        hideError();
        // Removes every child of the player's parent, not only the player itself.
        if( this.playerView != null && this.playerView.getParent() != null )
        {
            ((ViewGroup) this.playerView.getParent()).removeAllViews();
        }
        if( this.main != null )
        {
            if( this.main.getParent() != null )
            {
                ((ViewGroup) this.main.getParent()).removeView(this.main);
            }
            this.main.removeAllViews();
        }
        this.main = null;
        this.playerView = null;
        this.spinner = null;
        this.errorOverlay = null;
        this.errorText = null;
        this.errorDismissRunnable = null;
        this.hidden = false;
    }

    public FrameLayout getExistingMainLayout() {
        return this.main;
    }

    public void close() {
        close(false);
    }

    /**
     * With keepPlayerAttached true the PlayerView keeps its player reference while being detached;
     * otherwise setPlayer(null) unbinds it first. Each view is removed from its own parent before
     * its field is nulled, so all overlays are rebuilt on the next show call.
     */
    public void close(boolean keepPlayerAttached) {
        hideError();
        if( this.playerView != null )
        {
            if( ! keepPlayerAttached )
            {
                this.playerView.setPlayer(null);
            }
            if( this.playerView.getParent() != null )
            {
                ((ViewGroup) this.playerView.getParent()).removeView(this.playerView);
            }
            this.playerView = null;
        }
        if( this.spinner != null )
        {
            if( this.spinner.getParent() != null )
            {
                ((ViewGroup) this.spinner.getParent()).removeView(this.spinner);
            }
            this.spinner = null;
        }
        if( this.errorOverlay != null )
        {
            if( this.errorOverlay.getParent() != null )
            {
                ((ViewGroup) this.errorOverlay.getParent()).removeView(this.errorOverlay);
            }
            this.errorOverlay = null;
            // The text view and dismiss task belong to the overlay, so they are dropped with it;
            // showError recreates all three together.
            this.errorText = null;
            this.errorDismissRunnable = null;
        }
        if( this.main != null )
        {
            if( this.main.getParent() != null )
            {
                ((ViewGroup) this.main.getParent()).removeView(this.main);
            }
            this.main.removeAllViews();
            this.main = null;
        }
        this.hidden = true;
    }

    /**
     * Only makes an existing container visible; it does not recreate views dropped by close, so
     * getMainLayout must be called again after close.
     */
    public void open() {
        if( this.main != null )
        {
            this.main.setVisibility(View.VISIBLE);
        }
        this.hidden = false;
    }

    /**
     * Lazily creates a container that matches its parent and keeps the screen on while attached;
     * later calls return the cached instance, so params set through resizeLayout survive.
     */
    public FrameLayout getMainLayout(Activity activity) {
        if( this.main != null )
        {
            return this.main;
        }
        this.main = new FrameLayout(activity);
        this.main.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.main.setKeepScreenOn(true);
        // Opaque black backing behind the video surface.
        this.main.setBackgroundColor(Color.BLACK);
        return this.main;
    }

    public PlayerView getExoPlayerView(Activity activity, Configuration conf) {
        if( this.playerView != null )
        {
            return this.playerView;
        }
        // Looks up an app-supplied layout named exo_player; getIdentifier returns 0 when it is
        // absent, and a root that is not a PlayerView is ignored, so both cases fall through to a
        // plain PlayerView.
        int layoutId = activity.getResources().getIdentifier("exo_player", "layout", activity.getPackageName());
        if( layoutId != 0 )
        {
            View inflated = activity.getLayoutInflater().inflate(layoutId, null);
            if( inflated instanceof PlayerView )
            {
                this.playerView = (PlayerView) inflated;
            }
        }
        if( this.playerView == null )
        {
            this.playerView = new PlayerView(activity);
        }
        // Applied only on first creation, because the early return above skips it for the cached
        // view.
        this.playerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Fit the whole frame inside the player bounds, preserving aspect ratio.
        this.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // Disable the ExoPlayer SDK's native control overlay.
        this.playerView.setUseController(false);
        return this.playerView;
    }

    /**
     * Show a centered loading spinner over the video surface. Safe to call
     * multiple times — reuses the same view.
     */
    public void showSpinner(Activity activity) {
        // Without a container there is nowhere to attach the spinner, so the call is ignored.
        if( this.main == null ) return;
        if( this.spinner == null )
        {
            this.spinner = new ProgressBar(activity);
            this.spinner.setIndeterminate(true);
            // Tints the indeterminate drawable white so it shows against the black background.
            this.spinner.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            // 36dp converted to pixels for the current density, e.g. 108 px at density 3.0.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, activity.getResources().getDisplayMetrics());
            this.spinner.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
            this.main.addView(this.spinner);
        }
        this.spinner.setVisibility(View.VISIBLE);
        // Raises the spinner above the player and any children added after it.
        this.spinner.bringToFront();
    }

    public void hideSpinner() {
        if( this.spinner != null )
        {
            this.spinner.setVisibility(View.GONE);
        }
    }

    /**
     * Display a transient error card in the bottom-right corner of the player
     * and auto-dismiss it after a few seconds. A second error replaces the
     * first message and resets the timer.
     */
    public void showError(Activity activity, String message) {
        // Same early return as showSpinner; the message is dropped if there is no container.
        if( this.main == null ) return;
        if( this.errorOverlay == null )
        {
            this.errorOverlay = new FrameLayout(activity);
            GradientDrawable bg = new GradientDrawable();
            // Near-black at alpha 190 of 255, about 75% opaque, so the video shows faintly
            // through.
            bg.setColor(Color.argb(190, 18, 18, 18));
            bg.setCornerRadius(dp(activity, 8));
            this.errorOverlay.setBackground(bg);
            int margin = dp(activity, 24);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
            lp.setMargins(margin, margin, margin, margin);
            this.errorOverlay.setLayoutParams(lp);

            this.errorText = new TextView(activity);
            this.errorText.setTextColor(Color.WHITE);
            this.errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            this.errorText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            this.errorText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            this.errorText.setMaxWidth(dp(activity, 360));
            // Long messages are cut to two lines within a 360dp width.
            this.errorText.setMaxLines(2);
            this.errorText.setPadding(dp(activity, 16), dp(activity, 10), dp(activity, 16), dp(activity, 10));
            this.errorText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            this.errorOverlay.addView(this.errorText);

            this.main.addView(this.errorOverlay);
        }
        // Cancels the previous timer before scheduling a new one, so a second error gets the full
        // 4500 ms.
        cancelErrorDismiss();
        this.errorText.setText(message);
        this.errorOverlay.setVisibility(View.VISIBLE);
        this.errorOverlay.bringToFront();
        // Captured so the task can check that the overlay it was scheduled on is still current.
        FrameLayout shownOverlay = this.errorOverlay;
        this.errorDismissRunnable = new Runnable() {
            @Override
            public void run() {
                // Acts only if neither the overlay nor the task has been replaced since
                // scheduling, so a task outliving close or a newer showError does nothing.
                if( errorOverlay == shownOverlay && errorDismissRunnable == this )
                {
                    errorOverlay.setVisibility(View.GONE);
                    errorDismissRunnable = null;
                }
            }
        };
        this.errorOverlay.postDelayed(this.errorDismissRunnable, ERROR_CARD_DISMISS_MS);
    }

    public void hideError() {
        cancelErrorDismiss();
        if( this.errorOverlay != null )
        {
            this.errorOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the queued task when both it and the overlay exist, and always clears the field so a
     * run already in flight fails its identity check.
     */
    private void cancelErrorDismiss() {
        if( this.errorOverlay != null && this.errorDismissRunnable != null )
        {
            this.errorOverlay.removeCallbacks(this.errorDismissRunnable);
        }
        this.errorDismissRunnable = null;
    }

    /**
     * Converts density-independent pixels to whole pixels by truncation, e.g. 24dp at density
     * 2.625 gives 63.
     */
    private int dp(Activity activity, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }

    /**
     * Applies the new bounds immediately.
     */
    public void resizeLayout(FrameLayout target, double top, double left, double width, double height) {
        if( target == null ) return;
        // Replaces the target's params outright, so earlier margins or gravity are lost.
        target.setLayoutParams(resizePlayer(top, left, width, height));
    }

    /**
     * Width and height both 0 mean fill the parent with zero margins; any other pair is a pixel
     * size with left and top as margins, e.g. (10, 20, 640, 360) gives a 640x360 box 20 px from
     * the left and 10 px from the top. A single zero dimension is taken literally.
     */
    public FrameLayout.LayoutParams resizePlayer(double top, double left, double width, double height) {
        FrameLayout.LayoutParams lp;
        if( width == 0 && height == 0 )
        {
            lp = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT);
            lp.setMargins(0, 0, 0, 0);
        }
        else
        {
            lp = new FrameLayout.LayoutParams((int) width, (int) height, Gravity.TOP | Gravity.LEFT);
            lp.setMargins((int) left, (int) top, 0, 0);
        }
        return lp;
    }

    /**
     * Same as the sized branch of resizePlayer but without the fill-parent case, so zero width and
     * height give a zero-size box.
     */
    public FrameLayout.LayoutParams getRect(double top, double left, double width, double height) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) width, (int) height, Gravity.TOP | Gravity.LEFT);
        lp.setMargins((int) left, (int) top, 0, 0);
        return lp;
    }
}
