/*
 * Map pin layer that shows or hides its label panel when the pin is tapped and forwards taps on
 * the label to a callback set by the owner. The visuals come from PinMapLayerBase; this class
 * wires the click handlers and passes setText on to setText1.
 */
package com.veltetec.mel.provider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import evvero.mobile.core.Action;
import evvero.mobile.gis.maps.PinMapLayerBase;

public class MapLayer extends PinMapLayerBase {
	private Context mContext;
	private Action onClickedCallback;
	
	public MapLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public MapLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public MapLayer(Context context) {
		super(context);
		initialize(context);
	}

	private void initialize(Context context) {
		
		mContext = context;
		
		updateTextType(false, true);
		
		imagePin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each pin tap flips the panel between visible and gone.
				if(layout1.getVisibility()==View.VISIBLE) {
					layout1.setVisibility(View.GONE);
				} else {
					layout1.setVisibility(View.VISIBLE);
				}
			}
		});
		
		imageLabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClicked();;
			}
		});
	}
	
	public void setOnClickedCallback(Action callback) {
		onClickedCallback = callback;
	}
	
	/**
	 * Does nothing until setOnClickedCallback has been given a callback.
	 */
	protected void onClicked() {
		if(onClickedCallback!=null) {
			onClickedCallback.doProcess();
		}
	}
	
	public void setText(String text) {
		setText1(text);
	}
	
}
