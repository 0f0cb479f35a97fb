package fr.talrira.ui.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.ui.R;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;

/** A full-screen gallery of the pictures URLS of the item REFERENCE, each with its author (NAMES) and copyright. */
public class PicturesActivity extends AbstractActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pictures);
		setTitle(getIntent().getStringExtra("REFERENCE"));
		final String[] urls = getIntent().getStringArrayExtra("URLS");
		final String[] names = getIntent().getStringArrayExtra("NAMES");
		final String[] copyrights = getIntent().getStringArrayExtra("COPYRIGHTS");
		final TextView caption = (TextView) findViewById(R.id.pictures_caption);
		final ViewPager pager = (ViewPager) findViewById(R.id.pictures_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				final RequestFixedWidthImageView image = new RequestFixedWidthImageView(PicturesActivity.this);
				// Each page view is added to the container here and removed in destroyItem; the
				// view itself is the page key that isViewFromObject compares.
				container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				image.setBitmapAsync(urls[position], false, container, null, 0);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
		});
		final ViewPager.SimpleOnPageChangeListener captions = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				final String name = names[position], copyright = copyrights[position];
				caption.setText((name == null ? "" : name) + (copyright == null ? "" : " © " + copyright));
			}
		};
		pager.addOnPageChangeListener(captions);
		// Setting the adapter selects page 0 without calling onPageSelected, so the first caption
		// is set here; an empty URL array leaves the caption as the layout had it.
		if(urls.length > 0)
			captions.onPageSelected(0);
	}
}
