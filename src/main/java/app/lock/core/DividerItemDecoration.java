/*
 * Draws a divider drawable after every visible RecyclerView child: below each child in vertical
 * orientation, or to its right in horizontal orientation. getItemOffsets reserves matching space
 * for it. The drawable comes from a given resource, or from the theme's listDivider attribute when
 * the resource id is 0. Orientation must be one of LinearLayoutManager's two constants and is
 * checked both on construction and in setOrientation.
 */
package app.lock.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	/**
	 * Attribute array passed to obtainStyledAttributes; index 0 is listDivider.
	 */
	private static final int[] ATTRS = new int[] { android.R.attr.listDivider };

	private Drawable mDivider;
	private int mOrientation;


	public DividerItemDecoration(Context context, int orientation) {
		this(context, orientation, 0);
	}

	public DividerItemDecoration(Context context, int orientation, int resId) {
		if (resId != 0) {
			// A nonzero resId takes precedence over the theme attribute.
			mDivider = context.getResources().getDrawable(resId);
		}
		else {
			final TypedArray a = context.obtainStyledAttributes(ATTRS);
			mDivider = a.getDrawable(0);
			// The TypedArray is recycled as soon as the drawable has been taken from it.
			a.recycle();
		}
		setOrientation(orientation);
	}

	public void setOrientation(int orientation) {
		if (orientation != LinearLayoutManager.HORIZONTAL &&
				orientation != LinearLayoutManager.VERTICAL) {
			// Any other value is rejected, which lets onDraw and getItemOffsets treat every
			// non-vertical value as horizontal.
			throw new IllegalArgumentException("invalid orientation");
		}
		mOrientation = orientation;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent) {
		if (mOrientation == LinearLayoutManager.VERTICAL) {
			drawVertical(c, parent);
		}
		else {
			drawHorizontal(c, parent);
		}
	}




	public void drawVertical(Canvas c, RecyclerView parent) {
		// The divider spans the parent's width minus its left and right padding.
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			new RecyclerView(parent.getContext());
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// Each divider starts just below the child's bottom margin and is as tall as the
			// drawable's intrinsic height. For example, a child bottom of 100, a margin of 4 and a
			// height of 2 give a top of 104 and a bottom of 106.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + mDivider.getIntrinsicHeight();
			mDivider.setBounds(left, top, right, bottom);
			mDivider.draw(c);
		}
	}

	public void drawHorizontal(Canvas c, RecyclerView parent) {
		final int top = parent.getPaddingTop();
		final int bottom = parent.getHeight() - parent.getPaddingBottom();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// Horizontal counterpart: the divider starts past the child's right margin, is as wide
			// as the drawable's intrinsic width, and spans the parent's height minus its top and
			// bottom padding.
			final int left = child.getRight() + params.rightMargin;
			final int right = left + mDivider.getIntrinsicWidth();
			mDivider.setBounds(left, top, right, bottom);
			mDivider.draw(c);
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
		if (mOrientation == LinearLayoutManager.VERTICAL) {
			// Every item gets extra space below it equal to the divider height, which is the space
			// drawVertical paints into.
			outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
		}
		else {
			outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
		}
	}
}
