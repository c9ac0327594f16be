/*
 * Shows pictures as full-screen pages: a ViewPager fills the window and its adapter creates one
 * ImageView per GalleryPicture, loading each URL with the Universal Image Loader. The first page
 * comes from the intent, and the current page is saved so that a recreated screen returns to it.
 */
package de.seltato.meinchatportal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.seltato.meinchatportal.json.GalleryPicture;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends Activity {

	/**
	 * startPosition is the index of the first picture shown.
	 */
	public static Intent getStartIntent(Context ctx, int startPosition, ArrayList<GalleryPicture> data) {
		Intent intent = new Intent(ctx, GalleryActivity.class);
		intent.putExtra("keyData", data);
		intent.putExtra("keyPos", startPosition);
		return intent;
	}

	private ViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPager = new ViewPager(this);
		mPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(mPager);
		ArrayList<GalleryPicture> data = getIntent().getParcelableArrayListExtra("keyData");

		mPager.setAdapter(new GalleryAdapter(data));
		// A saved position wins over the intent's start position, so rotation keeps the current
		// picture. Passing false jumps to the page without a scroll animation.
		if(savedInstanceState != null){
			mPager.setCurrentItem(savedInstanceState.getInt("keyPos", 0), false);
		}else{
			mPager.setCurrentItem(getIntent().getIntExtra("keyPos", 0), false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("keyPos", mPager.getCurrentItem());
	}

	private static class GalleryAdapter extends PagerAdapter {

		private List<GalleryPicture> mData;

		public GalleryAdapter(List<GalleryPicture> data) {
			mData = data;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so a page matches only
			// its own view.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView img = new ImageView(container.getContext());
			img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			container.addView(img);
			// The image loads asynchronously into a view that is already in the container.
			ImageLoader.getInstance().displayImage(mData.get(position).getUrl(), img);
			return img;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view made for this page when the pager discards it.
			container.removeView((View) object);
		}
	}
}
