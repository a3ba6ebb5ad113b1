/*
 * Turns round-trip samples into a server's score, which can also be set directly.
 */
package com.privonix.smartdns.score;

import com.privonix.smartdns.SDnsCommon;

/* 服务器评分：分数越低越好 */
public interface IScoreCalulator {
	void addRtt(SDnsCommon.Rtt rtt);

	long getScore();

	void setScore(long score);
}
