package com.cyvinix.fitness;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Title bar with an optional back button, center title and custom action. Each child may be
 * missing from the layout, so every method checks for null first.
 */
public class TitleBar extends RelativeLayout{
    
    private BaseActivity mBaseActivity; 

    private TextView mBackBtn;
    private TextView mTitle;
    private TextView mCustomAction;

    public TitleBar(Context context, AttributeSet attrs) { 
    	super(context, attrs); 
    	
    	// The bar must be inflated with a BaseActivity as its context, or this cast throws
    	// ClassCastException.
    	mBaseActivity = (BaseActivity)context;
    }
    
    @Override
    protected void onFinishInflate(){
        super.onFinishInflate(); 
        
        // The children exist only after inflation has finished, not in the constructor.
        mBackBtn= (TextView)findViewById(R.id.back_actions);
    	if (mBackBtn!=null) {
    		mBackBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Back finishes the owning activity without setting a result, so a caller
					// waiting for one gets RESULT_CANCELED.
					mBaseActivity.finish();
				}
			});
    	}
   	    
    	mTitle=(TextView)findViewById(R.id.title_center);	
        mCustomAction=(TextView)findViewById(R.id.custom_actions);
   }
    
    /**
     * TODO:
     * Enable click of the back button again after disable it while process a click
     */
    public void enableClick_back() {
    }
    
    /**
     * Using specific resource id to display back button
     * @param drawable_id
     * @param String_id
     */
    public void showBackButton(int drawable_id, int String_id) {
        if (mBackBtn!=null) {
            mBackBtn.setText(mBaseActivity.getString(String_id));
            Drawable img = this.getResources().getDrawable(drawable_id);
            mBackBtn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            mBackBtn.setVisibility(View.VISIBLE);
            mBackBtn.setClickable(true);    	
	    }
    }
    
    /**
     * Use a drawable and a back string content to display back button.
     * @param drawable: drawable to the left of the string
     * @param backContent: the description of this back button
     */
    public void showBackButton(Drawable drawable, String backContent) {
        if (mBackBtn!=null) {
            mBackBtn.setText(backContent);
            mBackBtn.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            mBackBtn.setVisibility(View.VISIBLE);
            mBackBtn.setClickable(true);    
	    }
    }
    
    /**
     * Hides the back button.
     */
    public void hideBackButton() {
        if (mBackBtn!=null) {
       	    // GONE frees the space as well as hiding it, and clicks are turned off too.
       	    mBackBtn.setVisibility(View.GONE);
       	    mBackBtn.setClickable(false);
	    }
    }
    
    /**
     * Sets the text shown at the center of the title bar.
     * @param title
     */
    public void setTitle(CharSequence title){
        if(mTitle != null){
        	mTitle.setText(title);
        }
    }
    
    /**
     * The int here is a string resource id, not a number to display.
     */
    public void setTitle(int titleId){
        if(mTitle != null){
        	mTitle.setText(titleId);
        }
    }
    
    /**
     * Display custom action with text
     * @param textString
     */
    public void showCustomAction_Text(String textString) {
        if (mCustomAction!=null) {
            mCustomAction.setText(textString);
            mCustomAction.setVisibility(View.VISIBLE);
            mCustomAction.setClickable(true);
	    }
    }
    
    /**
     * Display custom action with a String resource Id
     * @param String_id
     */
    public void showCustomAction_Text(int String_id) {
        if (mCustomAction!=null) {
            mCustomAction.setText(mBaseActivity.getString(String_id));
            mCustomAction.setVisibility(View.VISIBLE);
            mCustomAction.setClickable(true);
	    }
    }
    
    /**
     * Display custom action with an image(drawable) only
     * @param img
     */
    public  void showCustomAction_Image(Drawable img) {
        if (mCustomAction!=null) {
            mCustomAction.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            mCustomAction.setVisibility(View.VISIBLE);
            mCustomAction.setClickable(true);
	    }
    }
    
    /**
     * Display custom action with an image(resource id) only
     * @param drawable_id
     */
    public  void showCustomAction_Image(int drawable_id) {
        if (mCustomAction!=null) {
            Drawable img = this.getResources().getDrawable(drawable_id);
            mCustomAction.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            // Every show method makes the action visible again after hideCustomAction.
            mCustomAction.setVisibility(View.VISIBLE);
            mCustomAction.setClickable(true);
	    }
    }
    
    /**
     * Display custom action with drawable image and string resource id
     * @param drawable_id
     * @param String_id
     */
    public void showCustomAction(int drawable_id, int String_id) {
        if (mCustomAction!=null) {
            mCustomAction.setText(mBaseActivity.getString(String_id));
            Drawable img = this.getResources().getDrawable(drawable_id);
            mCustomAction.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            mCustomAction.setVisibility(View.VISIBLE);
            mCustomAction.setClickable(true);
	    }
    }
    
    /**
     * Display custom action with an existed drawable image and a custom string
     * @param drawable
     * @param backContent
     */
    public void showCustomAction(Drawable drawable, String backContent) {
        if (mCustomAction!=null) {
            mCustomAction.setText(backContent);
            mCustomAction.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            mCustomAction.setVisibility(View.VISIBLE);
            mCustomAction.setClickable(true);
	    }
    }
    
    public void hideCustomAction() {
        if (mCustomAction!=null) {
        	mCustomAction.setVisibility(View.GONE);
        	mCustomAction.setClickable(false);
	    }
    }
    
    /**
     * This is null when the layout has no custom_actions view, and callers set listeners on it
     * directly.
     */
    public TextView getCustomAction() {
    	return mCustomAction;
    }

}
