/*
 * Robolectric tests that build an AspectRatioImageView from attribute sets, give it a 100 by 50
 * bitmap (width twice the height), and check the sizes it measures under given specs.
 */
package com.obviZo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The view's sizing rules, from the attributes a layout gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AspectRatioImageView view(Robolectric.AttributeSetBuilder attributes)
	{
		AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
		BitmapDrawable image = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
		// Matching the target density to the bitmap's keeps the drawable's intrinsic size at 100
		// by 50, with no density scaling.
		image.setTargetDensity(image.getBitmap().getDensity());
		view.setImageDrawable(image);
		return view;
	}

	@Test
	public void theHeightFollowsTheWidthByTheImagesRatio()
	{
		AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height"));
		// With adjust "height", the exact width of 280 fixes the height by the image's ratio: 280
		// × 50 / 100 = 140, under the 1000 limit.
		view.measure(View.MeasureSpec.makeMeasureSpec(280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(280, view.getMeasuredWidth());
		assertEquals(140, view.getMeasuredHeight());
	}

	@Test
	public void anAncestorCapsTheSpaceByItsRatio()
	{
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.recycler);
		// The ancestor is 400 wide and carries the id that the view's relativeTo attribute names.
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
		AspectRatioImageView view = view(Robolectric.buildAttributeSet()
			.addAttribute(R.attr.adjust, "height|width")
			.addAttribute(R.attr.relativeTo, "@id/recycler")
			.addAttribute(R.attr.widthRatio, "0.5"));
		ancestor.addView(view);
		// A widthRatio of 0.5 on the ancestor's 400 caps the width at 200, and the image ratio
		// then gives a height of 200 / 2 = 100.
		view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}
}
