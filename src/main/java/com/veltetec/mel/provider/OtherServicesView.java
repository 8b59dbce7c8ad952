/*
 * Lays out service buttons in wrapping rows on a RelativeLayout. addService creates a gray button
 * per service, tags it with the service item and keeps it in add order. On each measure pass,
 * onMeasure rebuilds the relative rules so each button sits right of the previous one until the
 * running width would exceed the available width. It then starts a new row below the previous
 * button, before RelativeLayout measures and places the children with those rules.
 */
package com.veltetec.mel.provider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.veltetec.mel.R;
import com.veltetec.mel.services.GetServiceService;

import java.util.ArrayList;

public class OtherServicesView extends RelativeLayout
{
	private Context mContext;

	/**
	 * Buttons in the order added, which is also their order in the flowing layout.
	 */
	private ArrayList<Button> mButtonList = new ArrayList<>();

	public OtherServicesView(Context context) {
		super(context);
		initialize(context);
	}

	public OtherServicesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public OtherServicesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	private void initialize(Context context)
	{
		mContext = context;
	}

	public void addService(GetServiceService.ServiceItem service)
	{
		Button btnServices = new Button(mContext);
		btnServices.setText(service.name);
		// The service item is stored as the tag so code reading the button can get its service
		// back.
		btnServices.setTag(service);
		btnServices.setBackgroundResource(R.drawable.btn_gray_selector);
		btnServices.setTextSize(13f);
		mButtonList.add(btnServices);

		addView(btnServices);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// RelativeLayout places its children while measuring, so the rules are set before that.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);

		Button prevButton = null;
		int totalWidth = 0;
		// Ids are reassigned from 1 in list order on every pass so the rules can refer to the
		// previous button.
		int id = 1;

		// wrap buttons onto a new row when they no longer fit the width
		for (Button button : mButtonList) {
			// Rules of an earlier pass, made for another width, are cleared first.
			RelativeLayout.LayoutParams oldParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
			// Adding a rule with anchor 0 clears it.
			oldParams.addRule(RelativeLayout.BELOW, 0);
			oldParams.addRule(RelativeLayout.RIGHT_OF, 0);
			oldParams.addRule(RelativeLayout.ALIGN_TOP, 0);

			// For example, with width 300 and three buttons 120 wide, the second goes right of the
			// first (240), and the third (360 > 300) drops below the second at the left edge.
			if (totalWidth + button.getMeasuredWidth() > width) {
				// The first button gets no rule even when it is wider than the row.
				if (prevButton != null) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
					layoutParams.addRule(RelativeLayout.BELOW, prevButton.getId());
				}

				totalWidth = 0;
			}
			else if (prevButton != null) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
				layoutParams.addRule(RelativeLayout.RIGHT_OF, prevButton.getId());
				layoutParams.addRule(RelativeLayout.ALIGN_TOP, prevButton.getId());
			}

			totalWidth += button.getMeasuredWidth();

			button.setId(id++);

			prevButton = button;
		}

		// RelativeLayout now measures and positions the buttons using the rules just set.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
