/*
 * Builds a map layer view for a carpark marker by inflating a layout that holds an avatar image
 * and a caption, then exposing a setter for each. The two shorter constructors chain to the
 * three-argument one. That constructor casts the context to Activity to get its layout inflater,
 * so any other context type fails there.
 */
package evvero.mobile.webservices.journeyplanner;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltetec.mel.R;

import evvero.mobile.gis.maps.MapViewLayer;

public class JourneyPlannerCarparkView extends MapViewLayer {

    private TextView textViewText;
    private ImageView imageViewAvatar;

    public JourneyPlannerCarparkView(Context context) {
        this(context, null);
    }

    public JourneyPlannerCarparkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JourneyPlannerCarparkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflate the carpark image layout into this view
        ((Activity)getContext()).getLayoutInflater().inflate(R.layout.journey_planner_carpark_image_layout, this, true);

        // The lookups find children only because the inflate above attached them to this view.
        imageViewAvatar = (ImageView)findViewById(R.id.imageViewAvatar);
        textViewText = (TextView)findViewById(R.id.textViewText);
    }

    public int index;
    public void setText(String value)
    {
        textViewText.setText(value);
    }

    public void setImageResource(int resid)
    {
        imageViewAvatar.setImageResource(resid);
    }
}
