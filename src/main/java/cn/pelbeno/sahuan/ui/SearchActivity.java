/*
 * Shows a search box above a list of previously used keywords. A chosen keyword reaches
 * SearchResultActivity through the shared TazuApplication.mHashMap under "id", not as an Intent
 * extra. The keyword list is rebuilt from MainManager on every onResume, so keywords that
 * SearchResultActivity records appear when the user comes back. The input area and cancel text
 * appear when the edit box gains focus and are hidden again by cancel. Taps in the KeywordsView
 * open TravelListActivity with Intent extras instead.
 */
package cn.pelbeno.sahuan.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pelbeno.sahuan.R;
import cn.pelbeno.sahuan.TazuApplication;
import cn.pelbeno.sahuan.cotroller.MainManager;
import cn.pelbeno.sahuan.util.UIUtil;
import cn.pelbeno.sahuan.widget.KeywordsView;
import cn.yohoutils.StringUtil;
import cn.yohoutils.SystemUtil;

import java.util.List;

public class SearchActivity extends BaseActivity 
{

	private ImageButton vBack;
	private EditText vKeyWordEdit;
	private ImageButton vDel;
	private LinearLayout vKeywordsView;
	private TextView vCancel;
	private LinearLayout vInputLayout;
	private KeywordsView vKeywords;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	public SearchActivity()
	{
		super(R.layout.activity_search,false,false);
	}

	@Override
	protected void findViews() 
	{
		vBack = (ImageButton)findViewById(R.id.back);
		vKeyWordEdit = (EditText)findViewById(R.id.editKeyword);
		vDel = (ImageButton)findViewById(R.id.del);
		vKeywordsView = (LinearLayout)findViewById(R.id.keyword_view);
		vCancel = (TextView)findViewById(R.id.cancel);
		vInputLayout = (LinearLayout)findViewById(R.id.input_layout);
		vKeywords = (KeywordsView)findViewById(R.id.keywords_view);
	}

	@Override
	protected void init() 
	{
	}
	
	/**
	 * Rebuilds the used-keyword rows from scratch. It removes every child first, so repeated calls
	 * from onResume and after a delete don't duplicate rows. A null list leaves the container
	 * empty, and blank entries are skipped.
	 */
	private void setKeywordView() 
	{
		List<String> dataList = MainManager.instance().getUsedKeywordList();
		
		this.vKeywordsView.removeAllViews();
		
		if(dataList!=null)
		{
			for(int i=0;i<dataList.size();i++)
			{
				final String keyword = dataList.get(i);
				if(StringUtil.isEmpty(keyword))
					continue;
				
				LinearLayout keywordLayout = getKeyWordView(keyword);
				if(keywordLayout!=null)
				{
					this.vKeywordsView.addView(keywordLayout);
				}
			}
		}
	}

	@Override
	protected void setListeners() 
	{
		this.vBack.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		this.vDel.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// Setting empty text fires afterTextChanged below, which hides this button again.
				vKeyWordEdit.setText("");
			}
		});
		
		this.vKeyWordEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) 
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) 
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				String text = s.toString();
				// The delete button is visible only while the box holds non-empty text.
				if(StringUtil.isEmpty(text))
				    vDel.setVisibility(View.GONE);
				else
				    vDel.setVisibility(View.VISIBLE);
			}
		});
		
		this.vKeyWordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Searches on the Done action or IME_NULL, for a hardware Enter key only on its key
				// down (its key up comes here too). Other actions fall through with nothing done.
				if ((actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_NULL)
						&& (event == null || event.getAction() == KeyEvent.ACTION_DOWN))
				{
					Intent intent = new Intent(getApplicationContext(),SearchResultActivity.class);
					String query = vKeyWordEdit.getText().toString();
					if(!StringUtil.isEmpty(query))
					{
						// The query is passed through the shared map; SearchResultActivity reads
						// "id" and removes it in its init, so each value is used once.
						TazuApplication.mHashMap.put("id", query);
						startActivity(intent);
						// Passing true hides the soft keyboard.
						showOrHideKeyboard(true);
					}
					else
					{
						// Empty input starts nothing and only shows a short prompt.
						UIUtil.showShortMessage("请输入关键词");
					}
				}
				
				// Returning false reports the action as not consumed, so the editor's default
				// handling still runs.
				return false;
			}
		});
		
		this.vCancel.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// Cancel collapses the search state: it clears the text, hides the input area and
				// drops focus. Dropping focus lets the focus listener fire again on the next tap.
				vKeyWordEdit.setText("");
				vInputLayout.setVisibility(View.GONE);
				vCancel.setVisibility(View.INVISIBLE);
				vKeyWordEdit.clearFocus();
				
				SystemUtil.hideKeyboard(vKeyWordEdit);
			}
		});
		
		this.vKeyWordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				// Only gaining focus is handled here; losing focus leaves the input area visible
				// until cancel is pressed.
				if(hasFocus)
				{
					vInputLayout.setVisibility(View.VISIBLE);
					vCancel.setVisibility(View.VISIBLE);
				}
			}
		});
		
		this.vKeywords.setKeywordsOnClickListener(new KeywordsView.OnKeywordsClick() 
		{
			
			@Override
			public void onClick(String keyword) 
			{
				// Unlike history rows, keyword taps pass "type" and "id" as Intent extras to
				// TravelListActivity.
				Intent intent = new Intent(getApplicationContext(),TravelListActivity.class);
				intent.putExtra("type", "activity");
				intent.putExtra("id", keyword);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Passing true hides the keyboard for the edit box's window; false forces it open. This file
	 * calls it only with true.
	 */
	private void showOrHideKeyboard(boolean isHide)
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(isHide)
        {
        	imm.hideSoftInputFromWindow(vKeyWordEdit.getWindowToken(), 0);
        }
        else
        {
        	imm.showSoftInput(vKeyWordEdit, InputMethodManager.SHOW_FORCED);
        }
	}
	
	
	/**
	 * Builds one history row whose text tap searches again and whose delete icon removes the
	 * keyword. For an empty keyword it returns null, which setKeywordView checks.
	 */
	private LinearLayout getKeyWordView(final String keyword)
	{
		LinearLayout keywordLayout = null;
		
		if(!StringUtil.isEmpty(keyword))
		{
			// Inflating with a null parent means the layout_ attributes on the item's root are not
			// applied.
			keywordLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.item_keyword, null);
			TextView tvKeyword = (TextView)keywordLayout.findViewById(R.id.keyword);
			ImageView imgDel = (ImageView)keywordLayout.findViewById(R.id.del);
			
			tvKeyword.setText(keyword);
			
			keywordLayout.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					Intent intent = new Intent(getApplicationContext(),SearchResultActivity.class);
					TazuApplication.mHashMap.put("id", keyword);
					startActivity(intent);
				}
			});
			
			imgDel.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// After removing the keyword, the whole list is rebuilt rather than just
					// dropping this row.
					MainManager.instance().removeKeyword(keyword);
					
					setKeywordView();
				}
			});
		}
			
		return keywordLayout;
	}
	
	@Override
	protected void onResume()
	{
		// Refreshed before super.onResume, so keywords added during a search show on return.
		this.setKeywordView();
		super.onResume();
	}
}
