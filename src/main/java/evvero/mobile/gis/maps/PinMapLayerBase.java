/*
 * Draws a map pin at a geographic point, with a callout box above it that holds text lines and an
 * optional avatar. The constructor inflates the pin layout into this view and sets up six text
 * views. updateTextType shows one arrangement of them, chosen by useAvatar and oneLine; setText1
 * and setText2 write into every variant, so switching arrangement needs no new text. onUpdate
 * turns longitude and latitude into pixels through mapView, puts the pin's bottom centre on that
 * point and sits the callout on top of the pin. animatePin drops the pin from the top edge onto
 * the same point.
 */
package evvero.mobile.gis.maps;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltetec.mel.R;

import evvero.mobile.core.PointF64;
import evvero.mobile.core.ui.SdCanvasLayout;

public class PinMapLayerBase extends MapViewLayer {

    protected ImageView imagePin = null;
    protected ImageView imageLabel = null;

    /**
     * textView1 and textView2 show in two-line mode with an avatar, 1b and 2b without one, 1c in
     * one-line mode with an avatar, and 1d in one-line mode without.
     */
    public ImageView imageAvatar = null;
    public TextView textView1 = null;
    public TextView textView2 = null;
    public TextView textView1b = null;
    public TextView textView2b = null;
    public TextView textView1c = null;
    public TextView textView1d = null;

    public ImageView imageViewArrow = null;
    protected SdCanvasLayout layout1 = null;

    protected boolean oneLine = false;
    protected boolean useAvatar = false;

    /**
     * These must be set before onUpdate or animatePin; geoToPixel is given longitude first, as x.
     */
    public double latitude;
    public double longitude;

    /**
     * Scratch bounds shared by pin and callout; after onUpdate they hold the callout's bounds if
     * it was shown, otherwise the pin's.
     */
    int left, top, right, bottom;

    public PinMapLayerBase(Context context) {
        this(context, null);
    }

    public PinMapLayerBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinMapLayerBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The context must be an Activity, or this cast throws during construction.
        Activity activity = (Activity)getContext();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Attaching to this view lets the findViewById calls below find the inflated children.
        inflater.inflate(R.layout.pin_template_a, this, true);

        imagePin = (ImageView) findViewById(R.id.imageViewPin);
        imageLabel = (ImageView) findViewById(R.id.imageViewLabel);

        imageAvatar = (ImageView) findViewById(R.id.imageViewAvatar);
        layout1 = (SdCanvasLayout) findViewById(R.id.layout1);

        textView1 = (TextView) findViewById(R.id.textView1);
        textView1.setSingleLine();
        textView1.setEllipsize(TextUtils.TruncateAt.END);
        textView2 = (TextView) findViewById(R.id.textView2);
        textView2.setSingleLine();
        textView2.setEllipsize(TextUtils.TruncateAt.END);
        textView1b = (TextView) findViewById(R.id.textView1b);
        textView1b.setSingleLine();
        textView1b.setEllipsize(TextUtils.TruncateAt.END);
        textView2b = (TextView) findViewById(R.id.textView2b);
        textView2b.setSingleLine();
        textView2b.setEllipsize(TextUtils.TruncateAt.END);
        textView1c = (TextView) findViewById(R.id.textView1c);
        // The one-line variants allow two wrapped lines, since that mode shows only the first
        // text.
        textView1c.setMaxLines(2);
        textView1c.setEllipsize(TextUtils.TruncateAt.END);
        textView1d = (TextView) findViewById(R.id.textView1d);
        textView1d.setMaxLines(2);
        textView1d.setEllipsize(TextUtils.TruncateAt.END);

        imageViewArrow = (ImageView) findViewById(R.id.imageViewArrow);
    }

    /**
     * Keeps the current oneLine setting and re-applies visibility.
     */
    public void avatarVisible(boolean visible) {
        useAvatar = visible;

        updateTextType();
    }

    protected void setText1(String text) {
        textView1.setText(text);
        textView1b.setText(text);
        textView1c.setText(text);
        textView1d.setText(text);
    }

    protected void setText2(String text) {
        textView2.setText(text);
        textView2b.setText(text);
    }

    protected void updateTextType(boolean useAvatar, boolean oneLine) {
        this.useAvatar = useAvatar;
        this.oneLine = oneLine;

        updateTextType();
    }

    /**
     * Hides all six text views first, so exactly one arrangement is visible after any call.
     */
    protected void updateTextType() {
        textView1.setVisibility(View.GONE);
        textView2.setVisibility(View.GONE);
        textView1b.setVisibility(View.GONE);
        textView2b.setVisibility(View.GONE);
        textView1c.setVisibility(View.GONE);
        textView1d.setVisibility(View.GONE);

        if (useAvatar) {
            imageAvatar.setVisibility(View.VISIBLE);
            imageViewArrow.setVisibility(View.VISIBLE);

            if (oneLine) {
                textView1c.setVisibility(View.VISIBLE);
            } else {
                textView1.setVisibility(View.VISIBLE);
                textView2.setVisibility(View.VISIBLE);
            }
        } else {
            imageAvatar.setVisibility(View.GONE);
            imageViewArrow.setVisibility(View.GONE);

            if (oneLine) {
                textView1d.setVisibility(View.VISIBLE);
            } else {
                textView1b.setVisibility(View.VISIBLE);
                textView2b.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only makes the callout visible again; onUpdate lays it out only while it is shown.
     */
    public void reset() {
        layout1.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onUpdate() {
        try {
            // A gone layer is skipped entirely, so hidden pins cost no projection.
            if (this.getVisibility() == View.GONE)
                return;

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imagePin.getLayoutParams();
            // Example: p=(300,500) with a 40x60 pin gives left 280, top 440, right 320, bottom
            // 500, so the pin's tip is on the point.
            PointF64 p = mapView.geoToPixel(longitude, latitude);
            left = (int)p.x - lp.width / 2;
            top = (int)p.y - lp.height;
            right = left + lp.width;
            bottom = top + lp.height;
            // Margins are updated alongside the direct layout call, so a later RelativeLayout pass
            // starts from the new position rather than an old one.
            lp.leftMargin = (int)p.x - lp.width / 2;
            lp.topMargin = (int)p.y - lp.height;
            lp.rightMargin = lp.leftMargin + lp.width;
            lp.bottomMargin = lp.topMargin + lp.height;
            int pinH = lp.height;
            imagePin.layout(left, top, right, bottom);

            // isShown is false if layout1 or any ancestor is not visible.
            if (layout1.isShown()) {

            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) layout1.getLayoutParams();
            left = (int)p.x - lp1.width / 2;
            // Example: a 200x80 callout over that 60-high pin at (300,500) gives left 200, top
            // 360, bottom 440, which is the pin's top.
            top = (int)p.y - lp1.height - pinH;
            right = left + lp1.width;
            bottom = top + lp1.height;
            lp1.leftMargin = (int)p.x - lp1.width / 2;
            lp1.topMargin = (int)p.y - lp1.height - pinH;
            lp1.rightMargin = lp1.leftMargin + lp1.width;
            lp1.bottomMargin = lp1.topMargin + lp1.height;
            layout1.layout(left, top, right, bottom);

            }
        } catch (Exception e) {}
    }

    /**
     * Kept so a new drop can reset the previous animation.
     */
    PinAnimation pinAnimation = null;

    /**
     * Moves only imagePin, straight from (fromX,fromY) to (toX,toY) in pixels, with the bottom
     * centre anchored as in onUpdate.
     */
    public class PinAnimation extends Animation {
        public double fromX;
        public double toX;
        public double fromY;
        public double toY;

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Example: fromY 0, toY 500 at interpolatedTime 0.5 gives dY 250, so the pin's tip is
            // at y 250.
            double dX = toX - fromX;
            dX *= interpolatedTime;
            double dY = toY - fromY;
            dY *= interpolatedTime;

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imagePin.getLayoutParams();
            int left = (int)fromX + (int)dX - lp.width / 2;
            int top = (int)fromY + (int)dY - lp.height;
            int right = left + lp.width;
            int bottom = top + lp.height;
            imagePin.layout(left, top, right, bottom);
        }
    }

    public void animatePin() {
        // Resets the earlier animation before it is replaced.
        if (pinAnimation != null)
            pinAnimation.reset();

        pinAnimation = new PinAnimation();

        PointF64 p = mapView.geoToPixel(longitude, latitude);
        pinAnimation.toX = p.x;
        pinAnimation.toY = p.y;

        // Drop the pin from the top edge down to its position
        pinAnimation.fromX = p.x;
        // Starting at y 0 places the pin's tip on the top edge, so the pin body begins above the
        // view.
        pinAnimation.fromY = 0;

        // Accelerating over 200 ms makes the pin speed up as it falls.
        pinAnimation.setInterpolator(new AccelerateInterpolator());
        pinAnimation.setDuration(200);
        // The animation runs on this layer, but applyTransformation moves the pin by laying it
        // out, not through the transformation matrix.
        this.startAnimation(pinAnimation);
    }
}
