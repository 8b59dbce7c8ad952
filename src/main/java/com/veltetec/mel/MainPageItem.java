/*
 * Compound view for one home-screen tile: it inflates its own layout into itself, reads optional
 * text1, text2 and image attributes from XML, and forwards clicks on its background image so that
 * a listener set on the tile fires.
 */
package com.veltetec.mel;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class MainPageItem extends FrameLayout {
	
	private ImageView imageViewBackground;
	private TextView textViewText1;
	private TextView textViewText2;
	
	public MainPageItem(Context context) {
		super(context);
		
		initializeLayout(context, null);
	}
	
	public MainPageItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initializeLayout(context, attrs);
	}
	
	public MainPageItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initializeLayout(context, attrs);
	}
	
	/**
	 * Runs from every constructor. With null attrs, as from the code-only constructor, the
	 * layout's own texts and image stay unchanged.
	 */
	private void initializeLayout(Context context, AttributeSet attrs) {
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.main_page_search_item, this);
		
		imageViewBackground = (ImageView)findViewById(R.id.imageViewBackground);
		imageViewBackground.setClickable(true);
		// The image takes touches itself, so its click is forwarded with performClick to reach the
		// OnClickListener set on this tile.
		imageViewBackground.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				performClick();
			}
		});
		
		textViewText1 = (TextView)findViewById(R.id.textViewText1);
		textViewText2 = (TextView)findViewById(R.id.textViewText2);
		
		if (attrs != null) {
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MainPageItemAtrs);
			
			// A missing attribute gives null, or resource id 0 for the image, and either case
			// leaves the inflated default in place.
			String text1 = ta.getString(R.styleable.MainPageItemAtrs_text1);
			if (text1 != null) {
				textViewText1.setText(text1);
			}

			String text2 = ta.getString(R.styleable.MainPageItemAtrs_text2);
			if (text2 != null) {
				textViewText2.setText(text2);
			}
			
			int resId = ta.getResourceId(R.styleable.MainPageItemAtrs_image, 0);
			if (resId != 0) {
				imageViewBackground.setImageResource(resId);
			}

			// The TypedArray has to be recycled once read so the framework can reuse it.
			ta.recycle();
		}
	}
	
	
}
