/*
 * Positions each child at absolute coordinates taken from its RelativeLayout.LayoutParams: the
 * left and top margins give its position, and its width and height fields give its size. The
 * layout-params overrides make every child carry RelativeLayout params, so the cast in onLayout
 * holds. Children are not clipped to this view's bounds or padding.
 */
package evvero.mobile.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SdCanvasLayout extends ViewGroup {
	public SdCanvasLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

	public SdCanvasLayout(Context context) {
        this(context, null);
    }
	
	public SdCanvasLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	
		// Lets children drawn at large margins show outside this view's bounds.
		this.setClipChildren(false);
        this.setClipToPadding(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Children are measured, but onLayout ignores their measured sizes and uses lp.width and
		// lp.height directly.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();

		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
			final int left = lp.leftMargin;
			final int top = lp.topMargin;
			// For example, leftMargin 10 and width 50 place the child from x 10 to 60; padding is
			// not applied.
			final int right = left + lp.width;
			final int bottom = top + lp.height;

			view.layout(left, top, right, bottom);
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new RelativeLayout.LayoutParams(getContext(), attrs);
	}

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
        return lp instanceof RelativeLayout.LayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new RelativeLayout.LayoutParams(p);
    }
}
