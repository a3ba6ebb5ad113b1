/*
 * An on/off switch drawn from three bitmaps: an on background, an off background and a slider
 * knob. init decodes the bitmaps and derives all sizes from them. onTouch tracks the finger in
 * nowX and decides the new state on release. onDraw picks the background from nowX and places the
 * knob from checked, or from nowX while dragging. Every accepted release changes the state, and
 * setLayoutParams forces the view to the bitmap-derived width and a fixed height.
 */
package com.selbezo.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.duowan.groundhog.mctools.R;
import com.selbezo.util.LogUtil2;

/**
 * 开关控件
 */
public class WiperSwitch extends View implements View.OnTouchListener {
	private Bitmap onBitmap; // 开背景
	private Bitmap offBitmap; // 关背景
	private Bitmap slideBitmap; //滑块
	private float downX; // 按下时x坐标
	private float nowX; // 当前x滚动
	private int onWidth = 0; // 开关on背景的宽度
	private int offHeight = 0; // 开关off背景的高度
	private int slideHeight = 0;//滑块高度
	private int slideWidth = 0;//滑块宽度
	private int slideY = 0;//滑块y坐标
	private int slideOffset = 0; //滑块左右便宜，为滑块宽度的一半
	private int switchHeight = 80; //控件高度
	private boolean touching = false; // 是否在滑动中
	private boolean checked = false;
	private boolean prevChecked = false;

	Context context;

	private OnSwitchChangedListener changedListener;

	public WiperSwitch(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public WiperSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		// In the layout editor no bitmaps are loaded, and onDraw returns early to match.
		if (this.isInEditMode()) {
			return;
		}
		onBitmap = BitmapFactory
				.decodeResource(getResources(), R.drawable.wiper_on);
		offBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.wiper_off);
		slideBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.wiper_kaiguang);
		onWidth = onBitmap.getWidth();
		offHeight = offBitmap.getHeight();
		slideHeight = slideBitmap.getHeight();
		slideWidth = slideBitmap.getWidth();
		slideOffset = slideWidth/2;
		// Centres the knob on a background drawn at a quarter of the height. For example, height
		// 80, knob 60 and background 40 give 20 - 10 = 10.
		slideY = switchHeight/4-(slideHeight-offHeight)/2;
		setOnTouchListener(this);
	}
	public boolean getChecked(){
		return this.checked;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.isInEditMode()) {
			return;
		}
		Matrix matrix = new Matrix();
		Paint paint = new Paint();
		Bitmap bgBimp = null;
		
				
		// The background turns to on once nowX passes half the on-background width plus the left
		// margin slideOffset.
		if (nowX < (onWidth / 2)+slideOffset) {
			bgBimp = offBitmap;
			
		} else {
			bgBimp = onBitmap;
		}
		
		canvas.drawBitmap(bgBimp, slideOffset, switchHeight/4, paint); // 画出背景
		float x = 0;
		// While dragging, the knob jumps to the on position only after nowX reaches the full
		// on-width plus the margin; otherwise it sits at 0.
		if(touching){
			if (nowX >= onWidth+slideOffset) {
				x = onWidth-slideWidth/2+slideOffset; // 画出打开时的滑块
			} else {
				x = 0;
			}
		}else{
			if(checked){
				x = onWidth-slideWidth/2+slideOffset;//checked
			}
		}		
		
		canvas.drawBitmap(slideBitmap, x, slideY, paint);// 画出滑块

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE: // 滑动
			nowX = event.getX();

			LogUtil2.log("switch", "come into ACTION_MOVE nowX=" + nowX);
			break;
		case MotionEvent.ACTION_DOWN:
			int slideHeight = this.slideHeight;
			int slideWidth = this.onWidth;
			
			float downX = event.getX();
			float downY = event.getY();			
			// The local slideWidth holds onWidth. A press at or past twice that width, or below
			// three knob heights, returns false so the gesture is not tracked.
			if(downX>=(slideWidth*2)||downY>(slideHeight*3)) return false;
			touching = true;
			this.downX = event.getX();
			nowX = this.downX;
			LogUtil2.log("switch", "come into ACTION_UP nowX=" + nowX);
			break;
		// Cancel ends the drag and keeps the current state.
		case MotionEvent.ACTION_CANCEL:
			LogUtil2.log("switch", "come into ACTION_CANCEL nowX=" + nowX);
			touching = false;
			// The resting x for on matches the threshold used on release.
			nowX = checked ? (onBitmap.getWidth() / 2)+slideOffset : 0;
			break;
		case MotionEvent.ACTION_UP: // 松开				
			touching = false;
			prevChecked = checked;
			// For example, with an on-width of 100 and slideOffset 30, a release at x 80 or more
			// chooses on.
			if (event.getX() >= (onBitmap.getWidth() / 2)+slideOffset) {
				checked = true;
				nowX = (onBitmap.getWidth() / 2)+slideOffset;
			} else {
				checked = false;
				nowX = 0;
			}
			// A release that would keep the current state flips it instead, so checked always
			// differs from prevChecked here and a set listener is always called.
			if(prevChecked==checked){
				if(checked){
					checked = false;
					nowX = 0;
				}else{
					checked = true;
					nowX = (onBitmap.getWidth() / 2)+slideOffset;
				}
			}
			if (changedListener != null && prevChecked!=checked) {
				changedListener.onChanged(WiperSwitch.this, checked);
			}
			LogUtil2.log("switch", "come into ACTION_UP nowX=" + nowX);
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

	/**
	 * Does not notify the listener; when checked, nowX is set to the off-background width.
	 */
	public void setChecked(boolean checked) {
		float x = 0;
		if (checked) {
			x = offBitmap.getWidth();
		}

		nowX = x;
		this.checked = checked;
		invalidate();
	}


	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// Ignores the caller's sizes: the width is the on-background plus half a knob on each
		// side, and the height is the fixed switchHeight.
		params.width = onWidth+slideOffset*2;
		params.height = switchHeight;
		super.setLayoutParams(params);
	}

	public void setOnChangedListener(OnSwitchChangedListener listener) {

		changedListener = listener;
	}

	public interface OnSwitchChangedListener {
		void onChanged(WiperSwitch view, boolean checkedState);
	}

}
