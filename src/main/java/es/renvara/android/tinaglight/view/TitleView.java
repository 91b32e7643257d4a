/*
 * Title bar built by inflating the titlebar layout into itself; setters store the title and
 * subtitle and push them into the matching text views, and other methods reveal arrows or toggle a
 * filter icon.
 */
package es.renvara.android.tinaglight.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.renvara.android.tinaglight.R;

public class TitleView extends LinearLayout {
	private String title;
	private String subTitle;
	
	public TitleView (Context context) {
		super(context);
		init();
	}
	
	public TitleView (Context context, AttributeSet attrs) {
		super(context,attrs);
		init();
	}
	
	protected void init() {
		// A LinearLayout skips its own drawing by default; this turns drawing back on.
		setWillNotDraw(false);
		inflate(getContext(), R.layout.titlebar, this);
		
		TextView view = (TextView) findViewById(R.id.title);
		if (view != null && getTitle() != null) {
			view.setText(getTitle());
		}
		view = (TextView) findViewById(R.id.subTitle);
		if (view != null && getSubTitle() != null) {
			view.setText(getSubTitle());
		}
		
		// In a layout editor preview, placeholder text stands in for real titles.
		if (isInEditMode()) {
			setTitle ("Title");
			setSubTitle("Subtitle");
		}
	}
	
	public String getSubTitle() {
		return subTitle;
	}
	public void setSubTitle(String subTitle) {
		// A null value is stored but leaves the shown text unchanged, because setText is skipped.
		this.subTitle = subTitle;
		TextView view = (TextView) findViewById(R.id.subTitle);
		if (view != null && getSubTitle() != null) {
			view.setText(getSubTitle());
		}
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
		TextView view = (TextView) findViewById(R.id.title);
		if (view != null && getTitle() != null) {
			view.setText(getTitle());
		}
	}
	
	public void showLeftArrow () {
		// Arrows can only be shown here; nothing in this class hides them again.
		View v = findViewById(R.id.arrowLeft);
		if (v != null)
			v.setVisibility(View.VISIBLE);
	}
	
	public void showRightArrow () {
		View v = findViewById(R.id.arrowRight);
		if (v != null)
			v.setVisibility(View.VISIBLE);
	}

	public void showFilter () {
		View v = findViewById(R.id.imageFilter);
		if (v != null)
			v.setVisibility(View.VISIBLE);
	}
	
	public void hideFilter () {
		View v = findViewById(R.id.imageFilter);
		// GONE removes the icon from the layout, while showFilter brings it back.
		if (v != null)
			v.setVisibility(View.GONE);
	}
}
