/*
 * Shows a pin and a label box for a journey planner map item at its geographic position. The
 * constructor finds child views by id, sets up two text modes and routes label clicks to a
 * callback. The two modes are avatar with single-line texts, or a title with a scrolling
 * description. onUpdate projects longitude and latitude to screen pixels through mapView, stands
 * the pin on that point and stacks the label on the pin. Both are shifted down by yModifier unless
 * the item is an EndPoint. Callers set the public item, longitude and latitude before updates run.
 */
package evvero.mobile.webservices.journeyplanner;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltetec.mel.R;

import evvero.mobile.core.Action1;
import evvero.mobile.core.MathTools;
import evvero.mobile.core.PointF64;
import evvero.mobile.core.ui.SdCanvasLayout;
import evvero.mobile.gis.maps.PinMapLayerBase;

public class JourneyPlannerDescriptionLayer extends PinMapLayerBase {
    /**
     * The last bounds computed in onUpdate, reused first for the pin and then for the label.
     */
    int left, top, right, bottom;
    public double longitude;
    public double latitude;
    public JourneyPlannerService.IJpMapItem item = null;
    /**
     * Downward shift in pixels for items other than EndPoint; it stays 0 when the context is not
     * an Activity.
     */
    private int yModifier = 0;

    protected ImageView imagePin = null;
    protected ImageView imageLabel = null;

    public ImageView imageAvatar = null;

    public TextView textView1 = null;
    public TextView textView2 = null;

    public TextView textView1b = null;
    public TextView textView2b = null;

    protected SdCanvasLayout layout1 = null;

    private Action1<JourneyPlannerDescriptionLayer> onClickedCallback;

    public JourneyPlannerDescriptionLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        imagePin = (ImageView) findViewById(R.id.imageViewPin);

        imageLabel = (ImageView) findViewById(R.id.imageViewLabel);


        imageAvatar = (ImageView) findViewById(R.id.imageViewAvatar);

        layout1 = (SdCanvasLayout) findViewById(R.id.layout1);
        layout1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClicked();
            }
        });

        textView1 = (TextView) findViewById(R.id.textView1);
        textView1.setSingleLine();
        textView1.setEllipsize(TextUtils.TruncateAt.END);

        textView2 = (TextView) findViewById(R.id.textView2);
        textView2.setSingleLine();
        textView2.setEllipsize(TextUtils.TruncateAt.END);

        textView1b = (TextView) findViewById(R.id.textView1b);
        textView1b.setEllipsize(TextUtils.TruncateAt.END);

        textView2b = (TextView) findViewById(R.id.textView2b);
        textView2b.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 scrolls forever, and the view must be selected for the marquee to
        // run.
        textView2b.setMarqueeRepeatLimit(-1);
        textView2b.setLines(1);
        textView2b.setSelected(true);

        avatarVisible(false);
        imagePin.setVisibility(INVISIBLE);

        if (context instanceof Activity) {
            // Worked out once at construction from 20 dp.
            yModifier = MathTools.dpToPixel(20, (Activity)context);
        }
    }

    public JourneyPlannerDescriptionLayer(Context context) {
        this(context, null);
        // Only this constructor calls updateTextType(false, false); the other two do not.
        updateTextType(false, false);
    }

    public JourneyPlannerDescriptionLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Fills the title and description views, which are the ones visible while the avatar is
     * hidden.
     */
    public void updateDescription()
    {
        if (item != null)
        {
            textView1b.setText(item.getTitle());
            textView2b.setText(item.getDescription());
        }
    }

    @Override
    public void avatarVisible(boolean value) {
        // The two modes are exclusive: one set of views is gone while the other is visible.
        if (value == false)
        {
            imageAvatar.setVisibility(GONE);
            textView1.setVisibility(GONE);
            textView2.setVisibility(GONE);

            textView1b.setVisibility(VISIBLE);
            textView2b.setVisibility(VISIBLE);
        }
        else
        {
            imageAvatar.setVisibility(VISIBLE);
            textView1.setVisibility(VISIBLE);
            textView2.setVisibility(VISIBLE);

            textView1b.setVisibility(GONE);
            textView2b.setVisibility(GONE);
        }

    }





    @Override
    protected void onUpdate() {
        try {
            // Nothing is placed without an item, or while the layer is gone.
            if (item == null) return;
            if (getVisibility() == GONE) return;
            PointF64 pt;
            RelativeLayout.LayoutParams layoutParams;

            layoutParams = (RelativeLayout.LayoutParams) imagePin.getLayoutParams();

            pt = mapView.geoToPixel(longitude, latitude);
            // Example: a 40x60 pin at pixel (200, 300) with yModifier 40 gets left 180 and top 300
            // - 60 + 40 = 280, so right is 220 and bottom is 340.
            left = (int) pt.x - layoutParams.width / 2;
            top = (int) pt.y - layoutParams.height;
            if (!(item instanceof JourneyPlannerService.EndPoint))
                top = top + yModifier;
            right = left + layoutParams.width;
            bottom = top + layoutParams.height;

            // The same placement is stored in the layout params' margins, alongside the direct
            // layout call below.
            layoutParams.leftMargin = (int) pt.x - layoutParams.width / 2;
            layoutParams.topMargin = (int) pt.y - layoutParams.height;
            if (!(item instanceof JourneyPlannerService.EndPoint))
                layoutParams.topMargin = layoutParams.topMargin + yModifier;
            layoutParams.rightMargin = layoutParams.leftMargin + layoutParams.width;
            layoutParams.bottomMargin = layoutParams.topMargin + layoutParams.height;
            // The pin height is saved before layoutParams is reassigned to the label's params.
            int pinHeight = layoutParams.height;

            imagePin.layout(left, top, right, bottom);


            // isShown is true only if the label and all its ancestors are visible, so a hidden
            // label is not repositioned.
            if (layout1.isShown()) {
                layoutParams = (RelativeLayout.LayoutParams) layout1.getLayoutParams();

                left = (int) pt.x - layoutParams.width / 2;
                // Continuing the example with an 80 px label: top is 300 - 80 - 60 + 40 = 200 and
                // bottom is 280, which is the pin's top edge.
                top = (int) pt.y - layoutParams.height - pinHeight;
                if (!(item instanceof JourneyPlannerService.EndPoint))
                    top = top + yModifier;
                right = left + layoutParams.width;
                bottom = top + layoutParams.height;

                layoutParams.leftMargin = (int) pt.x - layoutParams.width / 2;
                layoutParams.topMargin = (int) pt.y - layoutParams.height - pinHeight;
                if (!(item instanceof JourneyPlannerService.EndPoint))
                    layoutParams.topMargin = layoutParams.topMargin + yModifier;
                layoutParams.rightMargin = layoutParams.leftMargin + layoutParams.width;
                layoutParams.bottomMargin = layoutParams.topMargin + layoutParams.height;

                layout1.layout(left, top, right, bottom);
            }
        } catch (Exception e) {

        }
    }

    public void setOnClickedCallback(Action1<JourneyPlannerDescriptionLayer> callback) {
        onClickedCallback = callback;
    }

    /**
     * Runs on a label click and does nothing until setOnClickedCallback supplies a callback.
     */
    protected void onClicked() {
        if (onClickedCallback != null) {
            onClickedCallback.doProcess(this);
        }
    }
}
