/*
 * Draws a horizontal time bar: a row of HH:MM labels over short yellow ticks, and below them
 * colored bars for the recorded spans of one DVR channel. All geometry comes from a TimeBarUtil
 * held in a static field, so every instance draws from the last one passed to setmTimeBarUtil.
 * init supplies the DVR id, channel and per-day recording list, and setHasVideoTime switches the
 * bars on. onDraw first walks the ticks, counting how many calendar days the labels cross. It then
 * walks that many days from the util's first time, turning each matching day's second ranges into
 * x positions through the per-second width.
 */
package com.dallatia.rxcam.timebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dallatia.rxcam.R;

import java.util.Calendar;
import java.util.List;

/**
 * Time bar 进度条控件
 */
public class CalendarProgressBar extends ImageView {

	private static String TAG = CalendarProgressBar.class.getSimpleName();
	/**
	 * Shared by labels, ticks and bars; each step sets its own color before drawing, and the text
	 * size is set again at every tick.
	 */
	private Paint localPaint = new Paint();

	/**
	 * X of the first tick, from getRemainOneTimeWidth; tick i sits at this value plus i times
	 * oneTimeWidth.
	 */
	private float remainMinuteWidth;

	/**
	 * Pixels per second; every second difference in the bar layout is multiplied by this.
	 */
	private float secondWidth;

	private float oneTimeWidth;

	/**
	 * Vertical rows recomputed in onDraw: ticks span lineTop to lineBottom, labels sit on baseline
	 * hourTop, and bars run from lineBottom + 3 to lineBottom + 25.
	 */
	private int lineTop;
	private int lineBottom;
	private int hourTop;

	private List<VideoOneDayInfo> mVideoOneDayInfoList;

	/**
	 * Day values from TimeBarUtil; a midnight crossing counts as a new day only while startDay is
	 * below stopDay, and each counted crossing advances startDay.
	 */
	private int startDay;
	private int stopDay;

	private Calendar drawTime;

	private Rect localRect = new Rect();

	/**
	 * Clock of the first drawn tick, stepped forward label by label during the tick loop.
	 */
	private int hour;

	private int min;

	private Calendar startTime = Calendar.getInstance();

	private int mLayoutWidth;
	private int mLayoutHeight;

	/**
	 * Reused label buffer, cleared at the top of each tick.
	 */
	private StringBuffer strBuffer = new StringBuffer();

	/**
	 * Static, so it is shared by every instance of this class.
	 */
	private static TimeBarUtil mTimeBarUtil;

	private boolean hasVideoTime = false;

	/**
	 * Record type values, compared by equality against each span's type to pick its color.
	 */
	private static final int NORMAL_RECORD_TYPE = 0x0001;

	private static final int ALARM_RECORD_TYPE = 0x0002;

	private static final int MOTION_RECORD_TYPE = 0x0004;

	private static final int IO_RECORD_TYPE = 0x0008;

	/**
	 * Stays -1 until init; only day entries whose DVR id and channel equal these are drawn.
	 */
	private int dvrId = -1;

	private int channel = -1;

	public CalendarProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CalendarProgressBar(Context context) {
		super(context);
	}

	public TimeBarUtil getmTimeBarUtil() {
		return mTimeBarUtil;
	}

	/**
	 * Stores the list reference itself; the bar pass reads it on every draw.
	 */
	public void init(int dvrId, int channel, List<VideoOneDayInfo> mVideoOneDayInfoList) {
		this.dvrId = dvrId;
		this.channel = channel;
		this.mVideoOneDayInfoList = mVideoOneDayInfoList;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mLayoutWidth = getMeasuredWidth();
		mLayoutHeight = getMeasuredHeight();

		// Example: a height of 100 gives lineBottom 69, lineTop 66 and hourTop 63, so labels sit
		// just above the ticks.
		lineBottom = mLayoutHeight * 3 / 4 - 6;
		lineTop = lineBottom - 3;
		hourTop = lineTop - 3;

		// 绘制时间轴刻度及绘制录像时间轴显示
		if (mTimeBarUtil != null) {
			startTime.setTimeInMillis(mTimeBarUtil.getSelectTime().getTimeInMillis());
			secondWidth = mTimeBarUtil.getOneSecWidth();
			oneTimeWidth = mTimeBarUtil.getOneTimeWidth();

			drawTime = mTimeBarUtil.getDrawFirstTime();

			startDay = TimeBarUtil.getTimeOfDayCalendar2Int(mTimeBarUtil.getStartTime());
			stopDay = TimeBarUtil.getTimeOfDayCalendar2Int(mTimeBarUtil.getStopCalendar());

			hour = TimeBarUtil.getTimeOfHourCalendar2Int(drawTime);
			min = TimeBarUtil.getMinuteCalendar2Int(drawTime);
			remainMinuteWidth = mTimeBarUtil.getRemainOneTimeWidth();

			int mAllCount = mTimeBarUtil.getAllCount();
			int mOneDayCount = mTimeBarUtil.getOneDayCount();
			// Days the labels cover, starting at 1; the bar loop walks this many days unless
			// useDay is 1.
			int mNeedDayCount = 1;

			// mRecordHour holds the hour before the last step, so a difference from hour marks an
			// hour rollover.
			int mTime = min;// 记录当前分钟数
			int mRecordHour = hour;

			/* 时间轴的刻度 */
			for (int i = 0; i < mAllCount; i++) {
				localPaint.setColor(Color.GRAY);
				localPaint.setTextSize(mLayoutHeight / 4);
				strBuffer.delete(0, strBuffer.length());
				float textWidth;

				// Label step per tick by use type: 0 is a quarter hour, 1 a half hour, 3 two
				// hours, 4 four hours, and any other value one hour.
				switch (mTimeBarUtil.getUseType()) {
					case 0: // 15minutes

						strBuffer.append(TimeBarUtil.pad(hour)).append(":").append(TimeBarUtil.pad(mTime));
						localPaint.getTextBounds(strBuffer.toString(), 0, strBuffer.length(), localRect);
						textWidth = (localRect.right - localRect.left) / 2.0F;

						canvas.drawText(strBuffer.toString(), remainMinuteWidth + oneTimeWidth * i - textWidth, hourTop, localPaint);

						// Example: hour 23 and mTime 45 draw 23:45; mTime then becomes 0 and hour
						// 24, the rollover check counts a new day and wraps hour to 0, so the next
						// label is 00:00.
						if (mTime == 15) {
							mTime = 30;
						} else if (mTime == 30) {
							mTime = 45;
						} else if (mTime == 45) {
							mTime = 0;
							mRecordHour = hour;
							hour++;
						} else if (mTime == 0) {
							mTime = 15;
						}
						if (mRecordHour != hour) {
							if (hour == 24) {
								if (startDay < stopDay) {
									mNeedDayCount++;
									startDay++;
								}

								hour = hour % 24;
							}
						}
						break;
					case 1: // 30minutes
						strBuffer.append(TimeBarUtil.pad(hour)).append(":").append(TimeBarUtil.pad(mTime));
						localPaint.getTextBounds(strBuffer.toString(), 0, strBuffer.length(), localRect);
						textWidth = (localRect.right - localRect.left) / 2.0F;

						canvas.drawText(strBuffer.toString(), remainMinuteWidth + oneTimeWidth * i - textWidth, hourTop, localPaint);

						if (mTime == 30) {
							mTime = 0;
							mRecordHour = hour;
							hour++;
						} else {
							mTime = 30;
						}

						if (mRecordHour != hour) {
							if (hour == 24) {
								if (startDay < stopDay) {
									mNeedDayCount++;
									startDay++;
								}

								hour = hour % 24;
							}
						}
						break;
					case 3: // 2hours
						strBuffer.append(TimeBarUtil.pad(hour)).append(":").append(TimeBarUtil.pad(0));
						localPaint.getTextBounds(strBuffer.toString(), 0, strBuffer.length(), localRect);
						textWidth = (localRect.right - localRect.left) / 2.0F;

						canvas.drawText(strBuffer.toString(), remainMinuteWidth + oneTimeWidth * i - textWidth, hourTop, localPaint);

						// Midnight counts as crossed when the next label would reach or pass 24,
						// e.g. 22 + 2; the modulo then wraps it to 0.
						if (hour + 2 >= 24) {
							if (startDay < stopDay) {
								mNeedDayCount++;
								startDay++;
							}
						}
						hour = (hour + 2) % 24;
						break;
					case 4: // 4hours
						strBuffer.append(TimeBarUtil.pad(hour)).append(":").append(TimeBarUtil.pad(0));
						localPaint.getTextBounds(strBuffer.toString(), 0, strBuffer.length(), localRect);
						textWidth = (localRect.right - localRect.left) / 2.0F;

						canvas.drawText(strBuffer.toString(), remainMinuteWidth + oneTimeWidth * i - textWidth, hourTop, localPaint);

						if (hour + 4 >= 24) {
							if (startDay < stopDay) {
								mNeedDayCount++;
								startDay++;
							}
						}
						hour = (hour + 4) % 24;
						break;
					default: // 60minutes
						strBuffer.append(TimeBarUtil.pad(hour)).append(":").append(TimeBarUtil.pad(0));
						localPaint.getTextBounds(strBuffer.toString(), 0, strBuffer.length(), localRect);
						textWidth = (localRect.right - localRect.left) / 2.0F;

						canvas.drawText(strBuffer.toString(), remainMinuteWidth + oneTimeWidth * i - textWidth, hourTop, localPaint);
						if (hour + 1 == 24) {
							if (startDay < stopDay) {
								mNeedDayCount++;
								startDay++;
							}
						}
						hour = (hour + 1) % 24;
						break;
				}

				localPaint.setColor(Color.YELLOW);
				// One-pixel-wide tick at the label's center x.
				canvas.drawRect(remainMinuteWidth + oneTimeWidth * i, lineTop, 1 + (remainMinuteWidth + oneTimeWidth * i), lineBottom, localPaint);
			}

			if (hasVideoTime) {
				// 录像条绘制的右边界
				float mVideoItemMaxRight = remainMinuteWidth + oneTimeWidth * mOneDayCount;
				float mVideoItemStart = 0;
				float mVideoItemRight = 0;
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(mTimeBarUtil.getFirstTime().getTimeInMillis());
				int y = c.get(Calendar.YEAR);
				int m = c.get(Calendar.MONTH) + 1;
				int d = c.get(Calendar.DAY_OF_MONTH);
				int startSeconds = TimeBarUtil.getSecondes(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));// 起始秒
				// With useDay 1 the range ends at 23:59:59 of the first day; otherwise it ends on
				// the last day at the same clock time as the first time.
				int endSeconds = TimeBarUtil.getSecondes(23, 59, 59);
				if (mTimeBarUtil.getUseDay() != 1) {// 当不是查询24小时录像列表时候
					endSeconds = TimeBarUtil.getSecondes(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));// 结束秒
				}
				int useDays = 1;
				VideoOneDayInfo mDayInfo = null;
				int mListSize = 0;
				boolean isHasday;
				// isHead stays true until the first span reaching startSeconds is placed;
				// mEndSecondes holds the end second of the last placed span, -1 before any.
				boolean isHead = true;
				int mEndSecondes = -1;
				List<VideoHourOfDayInfo> mHourOfDayInfoList = null;
				int size = 0;
				VideoHourOfDayInfo mHourOf;
				if (mVideoOneDayInfoList != null)
					mListSize = mVideoOneDayInfoList.size();

				if (mTimeBarUtil.getUseDay() != 1) {
					useDays = mNeedDayCount;
				}
				// c starts at the first time and moves one day per pass; y, m and d key the lookup
				// for that day.
				for (int i = 0; i < useDays; i++) {
					if (i != 0) {
						c.add(Calendar.DAY_OF_MONTH, 1);
						y = c.get(Calendar.YEAR);
						m = c.get(Calendar.MONTH) + 1;
						d = c.get(Calendar.DAY_OF_MONTH);
						// Once a bar is placed, its right edge is carried on to this day's
						// midnight, from which this day's seconds count.
						if (!isHead) {
							mVideoItemRight += (TimeBarUtil.getSecondes(24, 0, 0) - mEndSecondes) * secondWidth;
							mEndSecondes = 0;
						}
					}
					isHasday = false;
					// 从列表中找到相应的数据录像列表
					for (int j = 0; j < mListSize; j++) {
						mDayInfo = mVideoOneDayInfoList.get(j);

						if (mDayInfo != null) {
							// Entries with no spans are skipped, so a day holding only empty
							// entries is treated as having no recordings.
							if (mDayInfo.getVideoHourOfDayInfoList().size() <= 0) {
								continue;
							}
							if (mDayInfo.getDvrId() == dvrId
									&& mDayInfo.getChannel() == channel
									&& mDayInfo.getYear() == y
									&& mDayInfo.getMonth() == m
									&& mDayInfo.getDay() == d) {
								isHasday = true;
								break;
							}
						}
					}

					if (isHasday && mDayInfo.getVideoHourOfDayInfoList().size() > 0) {
						mHourOfDayInfoList = mDayInfo.getVideoHourOfDayInfoList();
						size = mHourOfDayInfoList.size();
						for (int j = 0; j < size; j++) {
							mHourOf = mHourOfDayInfoList.get(j);

							if (isHead) {
								// For the first bar, a span containing the start second begins at
								// the util's start-time position plus any skipped days and covers
								// the span's remaining seconds; a span starting later is shifted
								// right by the gap. A span ending before the start second takes
								// neither branch.
								if (startSeconds >= mHourOf.getStartSeconds() && startSeconds <= mHourOf.getEndSeconds()) {
									mVideoItemStart = mTimeBarUtil.getStarTimePosition() + mVideoItemRight;
									mVideoItemRight = mVideoItemStart + (mHourOf.getEndSeconds() - startSeconds) * secondWidth;
									mEndSecondes = mHourOf.getEndSeconds();
									isHead = false;
								} else if (startSeconds < mHourOf.getStartSeconds()) {
									// Example: startSeconds 3600, a span from 3700 to 4000 and
									// secondWidth 0.1 give a bar starting 10 px after the start
									// position and 30 px wide.
									mVideoItemStart = mTimeBarUtil.getStarTimePosition() + mVideoItemRight + (mHourOf.getStartSeconds() - startSeconds) * secondWidth;
									mVideoItemRight = mVideoItemStart + (mHourOf.getEndSeconds() - mHourOf.getStartSeconds()) * secondWidth;
									mEndSecondes = mHourOf.getEndSeconds();
									isHead = false;
								}
							} else {
								int currentStart = mHourOf.getStartSeconds();
								int currentEnd = mHourOf.getEndSeconds();
								// On the last day a span beginning after endSeconds ends the loop,
								// and a span straddling endSeconds is cut to it.
								if (i == (useDays - 1)) {
									if (endSeconds < currentStart) {
										break;// 超出
									} else if (endSeconds > currentStart && endSeconds < currentEnd) {
										currentEnd = endSeconds;
									}
								}
								if (mEndSecondes != -1) {
									// A span not starting exactly one second after the previous
									// end is placed after a gap; e.g. previous end 3600 and a span
									// from 3700 to 4000 at 0.1 px/s start 10 px right of the last
									// edge. An adjacent span continues from the edge.
									if (mEndSecondes < currentStart && (mEndSecondes + 1) != currentStart) {
										mVideoItemStart = mVideoItemRight + (currentStart - mEndSecondes) * secondWidth;
										mVideoItemRight = mVideoItemStart + (currentEnd - currentStart) * secondWidth;
										mEndSecondes = currentEnd;
									} else {
										mVideoItemStart = mVideoItemRight;
										mVideoItemRight += (currentEnd - currentStart) * secondWidth;
										mEndSecondes = mHourOf.getEndSeconds();
									}
								}
							}
							// A type matching none of the four values keeps the paint's current
							// color.
							if (mHourOf.getType() == NORMAL_RECORD_TYPE) {
								localPaint.setColor(getResources().getColor(R.color.timebar_time_color_normal));
							} else if (mHourOf.getType() == ALARM_RECORD_TYPE) {
								localPaint.setColor(getResources().getColor(R.color.timebar_time_color_alarm));
							} else if (mHourOf.getType() == MOTION_RECORD_TYPE) {
								localPaint.setColor(getResources().getColor(R.color.timebar_time_color_motion));
							} else if (mHourOf.getType() == IO_RECORD_TYPE) {
								localPaint.setColor(getResources().getColor(R.color.timebar_time_color_io));
							}

							// Bars starting at or past the clip edge are not drawn; a bar crossing
							// it is cut at the edge.
							if (mVideoItemStart < mVideoItemMaxRight) {
								if (mVideoItemRight > mVideoItemMaxRight) {
									canvas.drawRect(mVideoItemStart, lineBottom + 3, mVideoItemMaxRight, lineBottom + 25, localPaint);
								} else {
									canvas.drawRect(mVideoItemStart, lineBottom + 3, mVideoItemRight, lineBottom + 25, localPaint);
								}
							}
						}
					} else if (isHead) {
						// 当天无录像，跳过剩余的时间
						mVideoItemRight += (TimeBarUtil.getSecondes(23, 59, 59) - startSeconds) * secondWidth;
						// Before the first bar, a day without recordings adds the rest of that day
						// to the offset. The next day is then measured from second 0.
						startSeconds = 0;
					}
				}
			}
		}
	}

	/**
	 * Does not invalidate; the change shows on the next onDraw.
	 */
	public void setHasVideoTime(boolean hasVideoTime) {
		this.hasVideoTime = hasVideoTime;
	}

	/**
	 * Writes the static field, so the util is replaced for every instance of this class.
	 */
	public void setmTimeBarUtil(TimeBarUtil mTimeBarUtil) {
		CalendarProgressBar.mTimeBarUtil = mTimeBarUtil;
	}
}
