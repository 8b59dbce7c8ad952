/*
 * Pages horizontally through child views held in one horizontal LinearLayout, with each page sized
 * to this scroller's width. Touches go first to a gesture detector: a fast enough fling moves
 * exactly one page left or right. Any other release or cancel snaps the scroll to the nearest
 * page. Both paths update mActivePage and pass the new index to the optional callback. The addPage
 * overloads create or reuse the container, and goToPage and jumpToPage move to a page without
 * firing the callback.
 */
package evvero.mobile.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import evvero.mobile.core.Action1;

public class PanoramicView extends HorizontalScrollView {
	/**
	 * A fling must move more than this many pixels horizontally and also exceed the velocity
	 * below, in pixels per second; otherwise the release snap handles it.
	 */
	private static final int SWIPE_MIN_DISTANCE = 5;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;
	private GestureDetector mGestureDetector;
	/**
	 * Index of the page being shown; set by the fling, snap, goToPage and jumpToPage paths, but
	 * left unchanged by removePage and clearPage.
	 */
	private int mActivePage = 0;
	/**
	 * Width from the last layout pass; it stays 0 until the first layout, so addPage sizes pages
	 * only once this is positive.
	 */
	private int width = 0;
	private LinearLayout linearLayout;
	private Action1<Integer> onPageChangedCallback = null;
	/**
	 * One params object shared by every page; onLayout rewrites its width and reassigns it to all
	 * children.
	 */
	private LinearLayout.LayoutParams defaultParams;
	
	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Stored before the changed check so that pages added later get the current width even
        // when the bounds did not change.
        width = right - left;
        
        if (changed)
        {
            if (linearLayout != null)
            {
                int pageWidth = getMeasuredWidth();
                
                int pageCount = linearLayout.getChildCount();
                for (int i = 0; i < pageCount; i++)
                {
                    // Forces each page to exactly one viewport width, which the page arithmetic
                    // scrollX / pageWidth relies on.
                    defaultParams.width = pageWidth;
                    linearLayout.getChildAt(i).setLayoutParams(defaultParams);
                    
                }
            }
        }
        super.onLayout(changed, left, top, right, bottom);
    }
    
    public PanoramicView(Context context)
    {
        super(context);
        initialize();
    }
    
    public PanoramicView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }
    
    public PanoramicView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize()
    {
    	this.setHorizontalScrollBarEnabled(false);
    	this.setOnTouchListener(new OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			
    			// A handled fling has already started its own scroll, so the snap below must not
    			// run as well.
    			if (mGestureDetector.onTouchEvent(event))
    			{
                    return true;
                } 
    			else if (event.getAction() == MotionEvent.ACTION_UP 
    					|| event.getAction() == MotionEvent.ACTION_CANCEL)
    			{
                    int pageWidth = v.getMeasuredWidth();
                    int scrollX = getScrollX();
                    // Rounds to the nearest page: with pageWidth 400, scrollX 250 gives
                    // (250+200)/400 = 1, so the target is 400; scrollX 150 gives 350/400 = 0.
                    mActivePage = (scrollX + pageWidth/2) / (pageWidth);
                    int scrollto = mActivePage * pageWidth;
                    PanoramicView.this.smoothScrollTo(scrollto, 0);
                    onPageChanged(mActivePage);
                    return true;
                }
                else
                {
                	// Returning false lets HorizontalScrollView process move events itself, so the
                	// content follows the finger during a drag.
                	return false;
                }
    		}
    	});
    	
        mGestureDetector = new GestureDetector(new PageGestureDetector());
        // getWidth() returns 0 before any layout; onLayout replaces this width before the params
        // are applied.
        this.defaultParams = new LinearLayout.LayoutParams(this.getWidth(), LayoutParams.MATCH_PARENT);
    }

    class PageGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            try {
                
                // Finger moved right to left, so advance one page, clamped at the last index: with
                // 3 pages and mActivePage 2, it stays 2.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        
                    int pageWidth = getMeasuredWidth();
                    mActivePage = mActivePage < linearLayout.getChildCount() - 1 ? mActivePage + 1 : linearLayout.getChildCount() -1;
                    int scrollto = mActivePage * pageWidth;
                    PanoramicView.this.smoothScrollTo(scrollto, 0);
                    onPageChanged(mActivePage);
                    return true;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        
                    int pageWidth = getMeasuredWidth();
                    mActivePage = mActivePage > 0 ? mActivePage - 1 : 0;
                    int scrollto = mActivePage * pageWidth;
                    PanoramicView.this.smoothScrollTo(scrollto, 0);
                    onPageChanged(mActivePage);
                    return true;
                }
            } catch (Exception e) {
            }
            // Flings that are too short or too slow fall through here, and the touch listener then
            // snaps on ACTION_UP.
            return false;
        }
    }
    
    public void addPage(View v)
    {
    	// The container is chosen lazily: an existing first child is reused and cast to
    	// LinearLayout, which throws ClassCastException if it is another view type.
    	if (this.linearLayout == null)
    	{
    		if (this.getChildCount() > 0)
    		{
    			// reuse the existing page container
    			this.linearLayout = (LinearLayout)this.getChildAt(0);
    		}
    		else 
    		{
    			this.linearLayout = new LinearLayout(this.getContext());
    			this.linearLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		    	this.linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		    	this.addView(linearLayout);
    		}    		
    	}
    	
    	// Before the first layout the view keeps its own params until onLayout's changed pass
    	// resizes it.
    	if (this.width > 0)
    	{
    		v.setLayoutParams(new LinearLayout.LayoutParams(this.width, LayoutParams.MATCH_PARENT));
    	}
    	
    	this.linearLayout.addView(v);
    }
    
    public void addPage(View v, int pageIndex)
    {
    	if (this.linearLayout == null)
    	{
    		if (this.getChildCount() > 0)
    		{
    			// reuse the existing page container
    			this.linearLayout = (LinearLayout)this.getChildAt(0);
    		}
    		else 
    		{
    			this.linearLayout = new LinearLayout(this.getContext());
    			this.linearLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		    	this.linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		    	this.addView(linearLayout);
    		}    		
    	}
    	
    	if (this.width > 0)
    	{
    		v.setLayoutParams(new LinearLayout.LayoutParams(this.width, LayoutParams.MATCH_PARENT));
    	}
    	
    	// An index at or past the end appends instead, so 5 with 2 pages adds the view as page 2.
    	if (this.linearLayout.getChildCount() > pageIndex)
    	{
    		this.linearLayout.addView(v, pageIndex);
    	}
    	else 
    	{
    		this.linearLayout.addView(v);
		}
    	
    }
    
    public void setOnPageChangedCallback(Action1<Integer> onPageChangedCallback)
    {
    	this.onPageChangedCallback = onPageChangedCallback;
    }
    
    private void onPageChanged(int index)
    {
    	if (this.onPageChangedCallback != null)
    	{
    		this.onPageChangedCallback.doProcess(index);
    	}
    }
    
    public void goToPage(int pageIndex)
    {
    	if (this.linearLayout != null && this.linearLayout.getChildCount() > 0)
    	{
    		// Clamps into range, so 7 with 3 pages becomes 2. The scroll is animated, and the
    		// page-changed callback is not invoked.
    		if (pageIndex < 0)
        		pageIndex = 0;
        	else if (pageIndex > this.linearLayout.getChildCount() - 1)
        		pageIndex = this.linearLayout.getChildCount() - 1;
        	
    		this.mActivePage = pageIndex;
    		this.smoothScrollTo(pageIndex * this.getMeasuredWidth(), 0);
    	}
    }
    
    public void jumpToPage(int pageIndex)
    {
    	if (this.linearLayout != null && this.linearLayout.getChildCount() > 0)
    	{
    		if (pageIndex < 0)
        		pageIndex = 0;
        	else if (pageIndex > this.linearLayout.getChildCount() - 1)
        		pageIndex = this.linearLayout.getChildCount() - 1;
        	
    		this.mActivePage = pageIndex;
    		// Same clamping as goToPage, but scrollTo moves at once without animation.
    		this.scrollTo(pageIndex * this.getMeasuredWidth(), 0);
    	}
    }
    
    public View getCurrentPage()
    {
    	// Returns null when mActivePage is past the end, for example after pages were removed.
    	if (this.linearLayout != null 
    			&& this.linearLayout.getChildCount() >= this.mActivePage + 1)
    	{
    		return this.linearLayout.getChildAt(this.mActivePage);
    	}
    	else 
    	{
			return null;
		}
    }
    
    public View getPage(int pageIndex)
    {
    	if (this.linearLayout == null)
    		return null;
    	
    	if (this.linearLayout.getChildCount() > pageIndex)
    	{
    		return this.linearLayout.getChildAt(pageIndex);
    	}
    	else 
    	{
			return null;
		}
    }
    
    public int getPageCount()
    {
    	if (this.linearLayout == null)
    		return 0;
    	else 
    		return this.linearLayout.getChildCount();
    }
    
    public void removePage(int pageIndex)
    {
    	if (this.linearLayout != null
    			&& this.linearLayout.getChildCount() > pageIndex)
    	{
    		this.linearLayout.removeViewAt(pageIndex);
    	}
    }
    
    public void clearPage()
    {
    	if (this.linearLayout != null)
    	{
    		// Keeps the container itself, so later addPage calls reuse it.
    		this.linearLayout.removeAllViews();
    	}
    }
}
