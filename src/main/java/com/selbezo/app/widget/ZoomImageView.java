/*
 * Image view that draws its bitmap itself through imageMatrix, lets the user pan, pinch-zoom and
 * double-tap it, and reports single taps to an OnImageClickListener. setViewSize must be called
 * once a BitmapDrawable is set: it fits the whole image and centres it, and until then onDraw
 * draws nothing. Touch handling builds each candidate transform in workMatrix from prevMatrix and
 * copies it to imageMatrix only when the scale or edge checks accept it. On finger up,
 * constrainMatrix snaps the image back so it covers or is centred in the view.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {
	// 拖动，缩放，点击处理，双击处理

	private int mode = 0; // 0: none, 1: drag, 2: zoom
	private int viewWidth, viewHeight, imageWidth, imageHeight;
	/**
	 * Upper bound of the pinch scale, and the fixed scale a double tap jumps to.
	 */
	private static float MAX_ZOOM = 10;
	private float startDistance;
	private PointF lastPoint = new PointF();
	private PointF midPoint = new PointF();
	private Matrix imageMatrix = new Matrix();
	private Matrix workMatrix = new Matrix();
	private Matrix prevMatrix = new Matrix();

	/**
	 * True while the double-tap zoom at MAX_ZOOM is shown; the next double tap restores the fitted
	 * view.
	 */
	private boolean isFitted = false;
	private long lastClickTime = 0;

	/**
	 * The smaller of the width and height ratios, so the whole image fits: a 1080x720 image in a
	 * 1080x1920 view gives min(1, 2.67) = 1.
	 */
	private float fitScale;
	private Bitmap bitmap = null;
	/**
	 * Stays true only for a down and up with no double tap, drag or pinch in between; it is
	 * checked on ACTION_UP.
	 */
	private boolean isClick;

	public ZoomImageView(Context context) {
		super(context);
	}

	public void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
		if (bitmap == null) {
			imageMatrix = getImageMatrix();
			return;
		} else {
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
		}

		float scaleWidth = (float) viewWidth / imageWidth;
		float scaleHeight = (float) viewHeight / imageHeight;
		fitScale = scaleWidth < scaleHeight ? scaleWidth : scaleHeight;

		// Centres the fitted image: (1920 - 480 * 2) / 2 = 480.
		float translateX = (viewWidth - imageWidth * fitScale) / 2;
		float translateY = (viewHeight - imageHeight * fitScale) / 2;

		setScaleType(ImageView.ScaleType.MATRIX);
		workMatrix.reset();
		workMatrix.postScale(fitScale, fitScale);
		workMatrix.postTranslate(translateX, translateY);

		imageMatrix.set(workMatrix);// 显示imageview 居中缩放后的bitmap内容
		invalidate();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			canvas.save();
			canvas.drawBitmap(bitmap, imageMatrix, null);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			isClick = true;
			mode = 1; // drag
			lastPoint.x = event.getX();
			lastPoint.y = event.getY();
			prevMatrix.set(imageMatrix);
			long now = event.getEventTime();
			// Event times are in milliseconds: a down within 300 ms of the previous down counts as
			// a double tap, and lastClickTime is updated either way.
			if (now - lastClickTime < 300) {
				// double tap
				toggleZoom(event.getX(), event.getY());
				isClick = false;
			}
			lastClickTime = now;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startDistance = getPointerSpacing(event);
			// A pinch starts only when the fingers are more than 10 px apart; prevMatrix and
			// midPoint then fix the base transform and the zoom centre.
			if (startDistance > 10f) {
				mode = 2; // zoom
				isClick = false;
				prevMatrix.set(imageMatrix);
				computeMidPoint(midPoint, event);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mode = 0; // none
			break;
		case MotionEvent.ACTION_UP:
			mode = 0; // none
			constrainMatrix();
			if (isClick && clickListener != null) {
				clickListener.onClick();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == 2) { // zoom
				float pointerSpacing = getPointerSpacing(event);
				// The scale is relative to the spacing at pinch start and is applied to prevMatrix
				// rather than compounded: 200 px growing to 300 px gives 1.5. Changes within 1%
				// are ignored, and a result that fails isScaleInRange is dropped.
				float scale = pointerSpacing / startDistance;
				if (scale > 1.01 || scale < 0.99) {
					workMatrix.set(prevMatrix);
					workMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
					if (isScaleInRange()) {
						imageMatrix.set(workMatrix);
						invalidate();
					}
				}
			} else if (mode == 1) {
				// Direction codes follow isAtEdge: a finger moving right (1) needs the image to
				// extend past the view's left edge, and likewise 0 for left, 3 for down and 2 for
				// up. If the image cannot scroll that way, the parent is allowed to intercept and
				// false is returned, so the parent gets the move.
				if ((event.getX() > lastPoint.x && canScroll(1))
						|| (event.getX() < lastPoint.x && canScroll(0))
						|| (event.getY() > lastPoint.y && canScroll(3))
						|| (event.getY() < lastPoint.y && canScroll(2))) {
					// 告诉父亲组件不要拦截事件
					getParent().requestDisallowInterceptTouchEvent(true);
					float moveDistance = getDistanceFromPoint(event, lastPoint);
					// Moves of 1 px or less neither count as a drag nor move the image.
					if (moveDistance > 1) {
						isClick = false;
						workMatrix.set(prevMatrix);
						workMatrix.postTranslate(event.getX() - lastPoint.x, 0);
						// The horizontal and vertical shifts are tried separately. Each is kept
						// only if isAtEdge accepts it for that direction and is otherwise
						// reverted, so one axis can move while the other is blocked.
						if (event.getX() > lastPoint.x ? isAtEdge(1) : isAtEdge(0))
							prevMatrix.set(workMatrix);
						else
							workMatrix.set(prevMatrix);
						workMatrix.postTranslate(0, event.getY() - lastPoint.y);
						if (event.getY() > lastPoint.y ? isAtEdge(3) : isAtEdge(2))
							prevMatrix.set(workMatrix);
						else
							workMatrix.set(prevMatrix);
						imageMatrix.set(workMatrix);
						invalidate();
						lastPoint.x = event.getX();
						lastPoint.y = event.getY();
						prevMatrix.set(imageMatrix);
					}
				} else {
					getParent().requestDisallowInterceptTouchEvent(false);
					return false;
				}

			}
			break;
		}

		return true;
	}

	private OnImageClickListener clickListener;

	public interface OnImageClickListener {
		public void onClick();
	}

	public void setOnClickListenerNative(OnImageClickListener l) {
		clickListener = l;
	}

	private static float getPointerSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		x = x < 0 ? -x : x;
		float y = event.getY(0) - event.getY(1);
		y = y < 0 ? -y : y;
		return (float) Math.sqrt(x * x + y * y);
	}

	private static float getDistanceFromPoint(MotionEvent event, PointF pt) {
		float x = pt.x - event.getX();
		x = x < 0 ? -x : x;
		float y = pt.y - event.getY();
		y = y < 0 ? -y : y;
		return (float) Math.sqrt(x * x + y * y);
	}

	private void constrainMatrix() {
		float width, height;
		workMatrix.set(imageMatrix);
		final float[] workCorners = new float[4];
		final float[] corners = new float[4];
		// workCorners receives the x coordinates and corners the y coordinates of the mapped
		// bitmap corners.
		mapCorners(workCorners, corners);

		width = workCorners[1] - workCorners[0];
		height = corners[2] - corners[0];

		// If the image is wider than the view, any gap is closed by moving the left edge to 0 or
		// the right edge to viewWidth. If it is narrower by more than 1 px, it is centred: width
		// 540 at x 100 in a 1080 view shifts by (1080 - 540) / 2 - 100 = 170.
		if (width > viewWidth) {
			if (workCorners[0] > 0) {
				workMatrix.postTranslate(-workCorners[0], 0);
				imageMatrix.set(workMatrix);
				invalidate();
			} else if (workCorners[1] < viewWidth) {
				workMatrix.postTranslate(viewWidth - workCorners[1], 0);
				imageMatrix.set(workMatrix);
				invalidate();
			}
		} else if (workCorners[1] - workCorners[0] < viewWidth - 1) {
			workMatrix.postTranslate((viewWidth - (workCorners[1] - workCorners[0])) / 2
					- workCorners[0], 0);
			imageMatrix.set(workMatrix);
			invalidate();
		}

		// The vertical pass follows the same rules, but returns early when no vertical change is
		// needed, after the horizontal result has already been stored.
		if (height > viewHeight) {
			if (corners[0] > 0) {
				workMatrix.postTranslate(0, -corners[0]);
			} else {
				if (!(corners[2] < viewHeight)) {
					return;
				}
				workMatrix.postTranslate(0, viewHeight - corners[2]);
			}
		} else if (!(corners[2] - corners[0] < viewHeight - 1)) {
			return;
		} else {
			workMatrix.postTranslate(0, (viewHeight - (corners[2] - corners[0])) / 2
					- corners[0]);
		}
		imageMatrix.set(workMatrix);
		invalidate();
	}

	private void toggleZoom(float x, float y) {
		float width, height, translateX, translateY;
		// Both branches rebuild the matrix from scratch and centre the scaled image in the view:
		// at MAX_ZOOM 10, a 540 px wide image in a 1080 view gets translateX = (1080 - 5400) / 2 =
		// -2160.
		if (isFitted) {
			isFitted = false;

			width = imageWidth * fitScale;
			height = imageHeight * fitScale;
			translateX = (viewWidth - width) / 2;
			translateY = (viewHeight - height) / 2;
			workMatrix.reset();
			workMatrix.postScale(fitScale, fitScale);
			workMatrix.postTranslate(translateX, translateY);
			imageMatrix.set(workMatrix);
			invalidate();
		} else {
			isFitted = true;
			width = imageWidth * MAX_ZOOM;
			height = imageHeight * MAX_ZOOM;
			translateX = (viewWidth - width) / 2;
			translateY = (viewHeight - height) / 2;
			workMatrix.reset();
			workMatrix.postScale(MAX_ZOOM, MAX_ZOOM);
			workMatrix.postTranslate(translateX, translateY);
			imageMatrix.set(workMatrix);
			invalidate();
		}
	}

	private static void computeMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	// Maps the bitmap corners (top-left, top-right, bottom-left, bottom-right)
	// through workMatrix: x coordinates into xCoords, y coordinates into yCoords
	private void mapCorners(float[] xCoords, float[] yCoords) {
		final float[] M = new float[9]; // Temp array to hold the matrix

		if (bitmap == null)
			return;
		workMatrix.getValues(M);
		// Each corner (x, y) maps as scaleX*x + skewX*y + transX and skewY*x + scaleY*y + transY;
		// perspective terms are not used.
		xCoords[0] = M[Matrix.MSCALE_X] * 0 + M[Matrix.MSKEW_X] * 0 + M[Matrix.MTRANS_X];
		yCoords[0] = M[Matrix.MSKEW_Y] * 0 + M[Matrix.MSCALE_Y] * 0 + M[Matrix.MTRANS_Y];
		xCoords[1] = M[Matrix.MSCALE_X] * bitmap.getWidth() + M[Matrix.MSKEW_X] * 0
				+ M[Matrix.MTRANS_X];
		yCoords[1] = M[Matrix.MSKEW_Y] * bitmap.getWidth() + M[Matrix.MSCALE_Y] * 0
				+ M[Matrix.MTRANS_Y];
		xCoords[2] = M[Matrix.MSCALE_X] * 0 + M[Matrix.MSKEW_X] * bitmap.getHeight()
				+ M[Matrix.MTRANS_X];
		yCoords[2] = M[Matrix.MSKEW_Y] * 0 + M[Matrix.MSCALE_Y] * bitmap.getHeight()
				+ M[Matrix.MTRANS_Y];
		xCoords[3] = M[Matrix.MSCALE_X] * bitmap.getWidth() + M[Matrix.MSKEW_X]
				* bitmap.getHeight() + M[Matrix.MTRANS_X];
		yCoords[3] = M[Matrix.MSKEW_Y] * bitmap.getWidth() + M[Matrix.MSCALE_Y]
				* bitmap.getHeight() + M[Matrix.MTRANS_Y];
	}

	private boolean canScroll(int direction) {
		float[] workCorners = new float[4];
		float[] corners = new float[4];

		mapCorners(workCorners, corners);

		// A 3 px slack means an edge within 3 px of the view border already counts as reached.
		if (direction == 1 && workCorners[0] > -3) {
			return false;
		}
		if (direction == 0 && workCorners[1] < viewWidth + 3) {
			return false;
		}
		if (direction == 3 && corners[0] > -3) {
			return false;
		}

		if (direction == 2 && corners[2] < viewHeight + 3) {
			return false;
		}
		return true;
	}

	private boolean isScaleInRange() {
		boolean result = true;
		float[] workCorners = new float[4];
		float[] corners = new float[4];
		mapCorners(workCorners, corners);

		// The width is the length of the mapped top edge, so skew does not distort it; it must lie
		// within 1 px of the range between the fitted width and the MAX_ZOOM width.
		double width = Math.sqrt((workCorners[0] - workCorners[1])
				* (workCorners[0] - workCorners[1])
				+ (corners[0] - corners[1]) * (corners[0] - corners[1]));
		double height = Math.sqrt((workCorners[0] - workCorners[2])
				* (workCorners[0] - workCorners[2])
				+ (corners[0] - corners[2]) * (corners[0] - corners[2]));
		if (width < (imageWidth * fitScale) - 1) {
			result = false;
		}
		if (width > imageWidth * MAX_ZOOM + 1) {
			result = false;
		}
		return result;
	}

	/**
	 * @param direction
	 *            //0:左 1:右 2:上 3:下
	 */
	private boolean isAtEdge(int direction) {
		float[] workCorners = new float[4];
		float[] corners = new float[4];
		mapCorners(workCorners, corners);
		// Returns false when the image leaves a gap against the view both horizontally and
		// vertically. Otherwise it checks that both corners on the requested side still reach or
		// pass the view border.
		if ((workCorners[0] > 0 || workCorners[2] > 0 || workCorners[1] < viewWidth || workCorners[3] < viewWidth)
				&& (corners[0] > 0 || corners[1] > 0 || corners[2] < viewHeight || corners[3] < viewHeight))
			return false;

		if (direction == 0 && workCorners[1] >= viewWidth
				&& workCorners[3] >= viewWidth) {
			return true;
		}
		if (direction == 1 && workCorners[0] <= 0 && workCorners[2] <= 0) {
			return true;
		}

		if (direction == 2 && corners[2] >= viewHeight
				&& corners[3] >= viewHeight) {
			return true;
		}

		if (direction == 3 && corners[0] <= 0 && corners[1] <= 0) {
			return true;
		}
		return false;
	}

}
