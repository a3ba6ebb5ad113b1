/*
 * Keeps one rtt-based score per instance, starting at 1000, and pulls it toward each reported rtt
 * by exponential smoothing.
 */
package com.privonix.smartdns.score;

import com.privonix.smartdns.SDnsCommon;

/* 评分逻辑：按 delta 权重对历史分数与新 rtt 做指数平滑 */
public class RttScoreCalulator implements IScoreCalulator {
	public RttScoreCalulator() {
		mScore = 1000;
		delta = 0.7f;
	}

	@Override
	public void addRtt(SDnsCommon.Rtt rtt) {
		// Keeps delta of the old score and the rest from the new rtt, then truncates to long: with
		// delta 0.7, 1000*0.7 + 0.3*200 = 760.
		mScore = (long) (mScore * delta + (1 - delta) * rtt.mRtt);
	}

	@Override
	public long getScore() {
		return mScore;
	}

	@Override
	public void setScore(long score) {
		mScore = score;
	}

	public long mScore; //实现时注意避免溢出
	public float delta;
}
