/*
 * Edits one string passed in the launching intent and returns the edited text as the result. init
 * reads the input type, length limit, starting text, line count and title, and it sets up the
 * EditText from them. updateTitleBar then shows the title and an OK action whose click runs
 * onClickOK, which writes the text back under EDIT_CONTENT.
 */
package com.cyvinix.fitness;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * 本类继承BaseActivity，用于简单字符串类型的编辑。
 * 传递过来的参数有：
 * EDIT_TYPE：编辑字符类型，默认为文本编辑
 * EDIT_LENGTH：编辑字符串的限定长度，默认为0
 * EDIT_CONTENT：编辑字符串，默认为空
 * EDIT_TITLE：编辑字符串的标题，默认为空，就是TitleBar上显示的标题
 * 
 */
public class SimpleEditActivity  extends BaseActivity{
	
	private TitleBar mtitleBar;
	private String mTitle=null;
	
	public static final String EDIT_TYPE="type";
	public static final String EDIT_LENGTH="length";
	public static final String EDIT_CONTENT="value";
	public static final String EDIT_TITLE="title";
	/**
	 * Number of visible lines, default 1; it also multiplies the layout height.
	 */
	public static final String EDIT_LINE="line";
	
	private int mType;
	private int mLength;
	private String mTextInput;
	
	private EditText mEdit=null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_single_line_edit);
        init();

        updateTitleBar();
	}
	
	private void init() {
		Intent iGet = getIntent();  
		
		mType=iGet.getIntExtra(EDIT_TYPE , InputType.TYPE_CLASS_TEXT );
		mLength=iGet.getIntExtra(EDIT_LENGTH, 0);
		mTextInput=iGet.getStringExtra(EDIT_CONTENT);
		
		int line=iGet.getIntExtra(EDIT_LINE, 1);
		mEdit = (EditText)findViewById(R.id.edit_content);
		ViewGroup.LayoutParams lp=mEdit.getLayoutParams();
		lp.height *= line;
		mEdit.setLayoutParams(lp);
		mEdit.setMinLines(line);
		// With horizontal scrolling off, long text wraps onto the extra lines.
		mEdit.setHorizontallyScrolling(false);
		
		// Only a type other than the default is applied, so with the default the layout's own
		// input type stays.
		if (mType!= InputType.TYPE_CLASS_TEXT )
		   mEdit.setInputType(mType);
		
		InputFilter[] filters = new InputFilter[1];
		// Set before setText, so the starting content is also cut to mLength characters.
		filters[0] = new InputFilter.LengthFilter(mLength);
		mEdit.setFilters(filters);
		
		mEdit.setText(mTextInput);
		
		// Read here because updateTitleBar, called after init in onCreate, shows it.
		mTitle=iGet.getStringExtra(EDIT_TITLE);
		
		ImageView mCancle = (ImageView)findViewById(R.id.cancel);
		mCancle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mEdit.setText("");
			}
		});
	}
	
    protected void onClickOK() {
    	mTextInput = mEdit.getText().toString();
    	
    	// Reuses the launching intent and replaces its EDIT_CONTENT with the edited text.
    	Intent intent = getIntent();
        intent.putExtra(EDIT_CONTENT, mTextInput);
        setResult(RESULT_OK, intent);
    	finish();
	}
    
	private void updateTitleBar() {
	    mTitleBar.showBackButton(R.drawable.back_arrow, R.string.back_button);
	    mTitleBar.setTitle(mTitle);
	    mTitleBar.showCustomAction_Text(R.string.ok);
	    mTitleBar.getCustomAction().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			  SimpleEditActivity.this.onClickOK();	
			}
	    });
    }
}
