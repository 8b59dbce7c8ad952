/*
 * A list row view that inflates its layout and shows an avatar, a title and two text rows: row 1
 * for time and row 2 for cost. setRow1Text and setRow2Text store the last values, so
 * setLoading(true) can swap in loading text and setLoading(false) can restore them. setNoResult
 * goes through the same setters, so the no-result text is what a later setLoading(false) brings
 * back.
 */
package evvero.mobile.webservices.journeyplanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltetec.mel.R;

public class JourneyPlannerOverviewItemView extends LinearLayout {
    private Context mContext;
	private ImageView imageViewAvatar;
	private TextView textViewTitle;
	private TextView textViewCost;
	private TextView textViewTime;

	/**
	 * These hold the last values from setRow1Text and setRow2Text for setLoading(false) to
	 * restore; they stay null until set.
	 */
	private String time;
	private String cost;

	private static final String costLoading = "";

	public JourneyPlannerOverviewItemView(Context context) {
		// Delegates to the two-argument constructor, which already sets mContext.
		this(context, null);
        mContext = context;
	}

	public JourneyPlannerOverviewItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
        mContext = context;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.journey_planner_overview_item_layout, this, true);

		// Get reference of all the GUI components
		textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		// This placeholder shows until setTitle is called.
		textViewTitle.setText("TITLE");

		imageViewAvatar = (ImageView) findViewById(R.id.imageViewAvatar);
		textViewCost = (TextView) findViewById(R.id.textViewCost);
		textViewTime = (TextView) findViewById(R.id.textViewTime);
	}

	public void setImageResource(int resId) {
		if (imageViewAvatar != null) {
			imageViewAvatar.setImageResource(resId);
		}
	}

	public void setImageBackgroundResource(int resId) {
		if (imageViewAvatar != null) {
			imageViewAvatar.setBackgroundResource(resId);
		}
	}

	public void setTitle(String title) {
		if (textViewTitle != null) {
			textViewTitle.setText(title);
		}
	}

	/**
	 * Row 2 holds cost; unlike the image and title setters, there is no null check on the view.
	 */
	public void setRow2Text(String cost) {
		this.cost = cost;

		textViewCost.setText(this.cost);
	}

	public void setRow1Text(String time) {
		this.time = time;

		textViewTime.setText(this.time);
	}

	public void setNoResult() {
		setRow2Text(mContext.getString(R.string.journey_planner_no_result_2));
		setRow1Text(mContext.getString(R.string.journey_planner_no_result_1));
	}

	public void setValue(String time, String cost) {
		setRow1Text(time);
		setRow2Text(cost);
	}

	public void setLoading(boolean isLoading) {
		if (isLoading) {
			// The cost row shows costLoading and the time row shows the loading string, while the
			// stored values are kept for restoring.
			textViewCost.setText(costLoading);
			textViewTime.setText(mContext.getString(R.string.loading___));
		} else {
			textViewCost.setText(this.cost);
			textViewTime.setText(this.time);
		}
	}
}
