package com.welralio.simplepad;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import actions.ActionHelper;
import app.ui.AccessibilityUtils;
import app.ui.ButtonIconSet;
import app.ui.ButtonOverlayPrefs;
import app.ui.CacheTrimTask;
import app.ui.CrashReporter;
import app.ui.PrefsChangeListener;
import app.ui.StoredItem;

import com.welralio.simplepad.GestureTrace.StrokeRecord;
import com.welralio.simplepad.GestureTrace.GestureStep;
import com.welralio.simplepad.GestureTrace.StrokePoints;
import com.welralio.simplepad.GestureTrace.StrokeSegment;
import com.welralio.simplepad.StrokeUtil.StrokeRecorder;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 無障碍滑動服務：接收來自控制面板的滑動請求並用模擬滑動手勢來命令系統
 */

public class AccService extends AccessibilityService implements SharedPreferences.OnSharedPreferenceChangeListener {
	/** true=背景作業執行中 */
	public static boolean active;

	/** App 的預設設定物件 */
	public SharedPreferences prefs;
	/** true=螢幕開啟時自動啟動 */
	public boolean enabled;
	public boolean calibrated;
	/** true=手勢被取消了 */
	public volatile boolean gestureCancelled;
	/** true=手勢已完成 */
	public volatile boolean gestureCompleted;
	/** true=等待回呼中 */
	public volatile boolean gestureWaiting;

	/** 共用 handler */
	public final Handler handler = new Handler();

	/** 錯誤日誌幫助工具 */
	public CrashReporter helper = null;
	/** 螢幕狀態廣播接收器 */
	public BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;
			final String action = intent.getAction();
			if (action == null)
				return;
			if (action.equals("com.x0.welralio.simplepad.ACTION_SWITCH_ACTIVE")) {
				toggleActive(AccService.this);
			} else if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
				// This action is registered only on API 30+. onConfigurationChanged handles older
				// versions, so each change is handled once.
				handleConfigurationChanged(null);
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				if (active) {
					stopWorker(false);
					postIdleTask(AccService.this, 0);
					postHidePreview(AccService.this, 0);
					removePad(true);
					ButtonOverlayPrefs.saveButtonOverlay(prefs, active, enabled);
				}
				// The preference listener is dropped at screen-off. registerUnlockListener adds it
				// back when the pad is set up again.
				StrApplication app = (StrApplication)getApplication();
				if (app != null) {
					SharedPreferences.OnSharedPreferenceChangeListener listener = prefListener;
					ArrayList<SharedPreferences.OnSharedPreferenceChangeListener> listeners = app.preferenceListeners;
					if ((listeners != null) && (listener != null))
						listeners.remove(listener);
				}
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				if (!enabled)
					return;
				KeyguardManager kgm = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
				// While the keyguard is locked, this waits for ACTION_USER_PRESENT instead.
				if (((kgm != null) && kgm.isKeyguardLocked()) || active)
					return;
				onScreenUnlocked(AccService.this);
			} else if (action.equals(Intent.ACTION_USER_PRESENT)) {
				if (active)
					return;
				if (!enabled)
					return;
				onScreenUnlocked(AccService.this);
			}
		}
	};

	/** 手勢背景執行緒 */
	public HandlerThread gestureThread = null;
	/** 手勢工作隊列 */
	public Handler gestureHandler = null;
	/** 手勢派發結果回呼 */
	public AccessibilityService.GestureResultCallback gestureCallback = null;
	/** 手勢任務 */
	public GestureDispatcher gestureDispatcher = null;
	/** 游標播放任務 */
	public StrokeRunner strokeRunner = null;
	/** 手勢等待同步鎖 */
	public final Object waitLock = new Object();

	/** 延遲隱藏游標的作業 */
	public final Runnable idleTask = new Runnable() {
		@Override
		public void run() {
			OverlayAccCursor cursor = accCursor;
			if (cursor != null)
				cursor.hide();
			if (cursorTracking)
				centerCursor();
			OverlayGlassPad pad = glassPad;
			if ((pad != null) && (!pad.minimized))
				pad.padViews.setExpanded(true);
			// This also ends any virtual touch in progress.
			cursorDrawn = false;
			moving = false;
			touching = false;
		}
	};

	/** 待播放的筆劃數據 */
	public ArrayList<StrokeRecord> pendingStrokes = null;
	/** 滑動紀錄用物件 */
	public StrokeRecorder gestureRecorder = null;
	/** 本次滑動的起始時間戳，負數表示尚未開始 */
	public long touchStartTime = -1;
	/** true = 處於操控手勢中，應記錄滑動手勢用於播放 */
	public boolean touching = false;
	/** true = 正在移動 */
	public boolean moving = false;
	/** 本次記錄的累積滑動 */
	public ArrayList<StrokeRecord> recordedStrokes = null;
	/** 儲存的滑動清單 */
	public SparseArray<ArrayList<StrokeRecord>> savedRecords = null;
	/** 儲存的滑動間隔 */
	public SparseIntArray savedRecordDelays = null;
	/** true=正在記錄滑動 */
	public boolean recording = false;
	/** 當前選擇的記錄編號 */
	public int selectedRecord = 0;
	/** 本次記錄的開始時間戳，負數表示尚未開始 */
	public long lastRecordTime = -1;
	/** 按鍵碼 3 的按鍵事件 */
	public ArrayList<StrokeRecord> homeKeyStrokes = null;
	/** 按鍵碼 4 的按鍵事件 */
	public ArrayList<StrokeRecord> backKeyStrokes = null;
	/** Recents鍵事件 */
	public ArrayList<StrokeRecord> recentsKeyStrokes = null;

	/** 顯示中的游標位置(調整方向) */
	public Point lastCursorPos = new Point();
	/** 控制面板監聽者 */
	public OverlayGlassPad.PadListener padListener = new AccServiceBridge();
	public class AccServiceBridge implements OverlayGlassPad.PadListener {
		/** 所屬的服務 */
		public final AccService service = AccService.this;
		/** 縮小時暫存的 simplifiedMode */
		public boolean savedSimplifiedMode;
		/** 移動中的指定座標點 */
		public Point simPos = new Point();
		/** 預覽與滑動的起點 */
		public Point simTarget = new Point();
		/** 滑動的終點 */
		public Point simEnd = new Point();
		/** true = 觸摸時需要監控移動 */
		public boolean padMoving;
		/** true = 觸摸後的第一次移動 */
		public boolean firstMovePending;
		/** true = 已排程長按作業 */
		public boolean simLongPressing;
		/** 滑動收集範圍 */
		public Rect simRect;
		/** true = 移動超過了觸摸滑動距離 */
		public boolean padDragging = false;
		public boolean simPending = false;
		/** 長按後切換為移動中的游標 */
		public Runnable simLongPressTask = () -> {
			// After tapTimeout without a drag, the cursor switches to its moving icon.
			simLongPressing = false;
			moving = true;
			drawCursor(cursorPos);
		};

		/**
		 * 把游標位置取整到指定大小可容納的螢幕範圍內
		 * 參數：
		 *   size    範圍大小
		 */
		public final void clampTarget(int size) {
			// This keeps a square of `size` pixels centred on the cursor inside the screen. For
			// example, with size 200 on a 1080 px width, a cursor at x = 50 gives x = 100.
			simTarget.set(cursorPos.x, cursorPos.y);
			int off = size / 2;
			int xMax = screenSize.x - 1;
			int yMax = screenSize.y - 1;
			if (simTarget.x - off < 0)
				simTarget.x = off;
			else if (simTarget.x + off > xMax)
				simTarget.x = xMax - off;
			if (simTarget.y - off < 0)
				simTarget.y = off;
			else if (simTarget.y + off > yMax)
				simTarget.y = yMax - off;
		}

		/** 把指定點座標取整到螢幕內部 */
		public final void clampPos() {
			if (simPos.x < 0)
				simPos.x = 0;
			else if (simPos.x >= screenSize.x)
				simPos.x = screenSize.x - 1;
			if (simPos.y < 0)
				simPos.y = 0;
			else if (simPos.y >= screenSize.y)
				simPos.y = screenSize.y - 1;
		}

		@Override
		public boolean runItem(StoredItem item, int direction) {
			PackageManager pm = getPackageManager();
			int value = item.getValue();
			Intent intent = null;
			// A value of 0 with a negative id is a recent-app slot filled by updateRecentApps. Ids
			// 10–15 play record slots 0–5, with direction passed as the repeat count.
			if (value == 0) {
				int id = item.id;
				if (id < 0) {
					String packageName = AppInfoLoader.getPackagePart(item.text);
					if ((packageName != null) && (packageName.length() > 0) && (pm != null)) {
						Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
						if (launchIntent != null) {
							// Starting an activity from a service context needs
							// FLAG_ACTIVITY_NEW_TASK.
							launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent = launchIntent;
						}
					}
				} else if ((id >= 10) && (id <= 15)) {
					return playRecord(AccService.this, id - 10, direction);
				}
			} else if ((value == 1) ||
						(value == 2)) {
				int kind = item.getValue();
				if ((kind == 1) ||
					(kind == 2)) {
					final String text = item.text;
					try {
						// A malformed URI leaves intent null, and the item then reports failure.
						intent = Intent.parseUri(text, 0);
					} catch (URISyntaxException e) {}
				}
			}
			if (intent == null)
				return false;
			if (value == 1) {
				intent.addFlags(ActionHelper.isAlwaysNewLaunch(item) ?
					Intent.FLAG_ACTIVITY_CLEAR_TASK :
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			if (ActionHelper.isHidePanelOnLaunch(item)) {
				OverlayGlassPad pad = glassPad;
				if ((pad != null) && pad.isAttachedToWindow()) {
					scheduleIdle(0);
					scheduleHidePreview(0);
					removePad(true);
					// After the pad is removed, the foreground-app check is scheduled so the pad
					// can come back.
					if (appCheckIntervalMs > 0) {
						gesturePending = true;
						handler.postDelayed(appCheckTask, appCheckIntervalMs);
					}
				}
			}
			if (intent.resolveActivity(pm) != null) {
				try {
					AccService.this.startActivity(intent);
					return true;
				} catch (Exception e) {}
			}
			return false;
		}

		@Override
		public boolean tap(int depth, boolean delayHide, int repeat, int interval) {
			if (touching) {
				if (simLongPressing)
					handler.removeCallbacks(simLongPressTask);
				long lastTime = SystemClock.elapsedRealtime();
				// 移除末尾的樣本
				if (depth > 0) {
					// Trimming removes the last `depth` samples of pointer 0. It only applies when
					// at least one sample would remain.
					int strokeIndex = gestureRecorder.findSlot(1, 0, false);
					if (strokeIndex >= 0) {
						StrokeRecorder.PointerTrack stroke = gestureRecorder.pointers.get(strokeIndex);
						if (stroke != null) {
							int sampleCount = stroke.sampleCount;
							if (sampleCount > depth) {
								int newCount = stroke.sampleCount = sampleCount - depth;
								StrokeRecorder.SamplePoint sample = stroke.samples.get(newCount - 1);
								int oldTime = stroke.lastTime;
								int jumpTime = sample.time;
								stroke.lastTime = jumpTime;
								cursorPos.x = (int)(sample.x * screenSize.x);
								cursorPos.y = (int)(sample.y * screenSize.y);
								// The end time moves back by the same amount as the dropped
								// samples, so the final sample keeps its spacing. For example, a
								// stroke lastTime of 900 and a kept sample at 840 ends the touch
								// 60 ms earlier. The cursor also returns to the kept sample.
								lastTime -= (long)(oldTime - jumpTime);
							}
						}
					}
				}
				if (recordPoint(AccService.this, cursorPos, lastTime, true)) {
					if ((repeat > 1) && (interval > 0)) {
						appendRepeats(pendingStrokes, repeat, interval, recording ? recordedStrokes : null);
					}
					boolean played = playPending(AccService.this);
					resetRecording(false);
					// A played stroke longer than 250 ms shows the cursor during playback, so the
					// cursor is drawn here only when nothing was played that way.
					if (!played) {
						showCursor(cursorPos);
						if (delayHide) {
							postIdleTask(AccService.this, 600);
						}
					}
					return played;
				}
				showCursor(cursorPos);
			} else {
				boolean moved;
				// Without a touch, a positive depth undoes the last move by returning the cursor
				// to lastPos.
				if ((depth > 0) && (accCursor != null)) {
					if ((lastPos.x != cursorPos.x) || (lastPos.y != cursorPos.y)) {
						showCursor(lastPos);
						cursorPos.set(lastPos.x, lastPos.y);
						moved = true;
					} else
						moved = false;
				} else
					moved = false;
				if (!moved && (cursorIcon != 0)) {
					showCursor(lastPos);
				}
			}
			resetRecording(false);
			if (delayHide) {
				postIdleTask(AccService.this, 1000);
			}
			return false;
		}

		@Override
		public Point getDefaultPadPos(int rotationIndex, int padWidth, int padHeight) {
			int left = screenSize.x - padWidth;
			int top = screenSize.y - padHeight;
			Rect r = new Rect(left, top, padWidth + left, padHeight + top);
			AccessibilityUtils.rotateRect(r, rotationIndex, screenSize.x, screenSize.y, 0);
			return new Point(r.left, r.top);
		}

		@Override
		public boolean isMacroActive(boolean strict) {
			if (!recording) return false;
			if (strict) {
				if ((recordedStrokes == null) || (recordedStrokes.size() <= 0)) {
					return false;
				}
			}
			return true;
		}

		@Override
		public void moveCursor(int dx, int dy, boolean updatePos,
				boolean lockX, boolean lockY) {
			if (accCursor == null) return;
			handler.removeCallbacks(idleTask);
			if (updatePos) {
				lastPos.set(cursorPos.x, cursorPos.y);
			}
			int sampleSize = moveStep;
			// While an axis is locked, a step of 4 or more is reduced. For example, a step
			// of 10 becomes 6 and a step of 4 becomes 3.
			if ((sampleSize >= 4) && (lockX || lockY)) {
				sampleSize -= (sampleSize - 2) / 2;
			}
			dx *= sampleSize;
			dy *= sampleSize;
			simPos.set(cursorPos.x, cursorPos.y);
			// Pad deltas are expressed in the pad's orientation and are mapped to screen axes by
			// the display rotation.
			switch (rotation) {
			case Surface.ROTATION_90:
				simPos.x -= dy;
				simPos.y += dx;
				break;
			case Surface.ROTATION_180:
				simPos.x -= dx;
				simPos.y -= dy;
				break;
			case Surface.ROTATION_270:
				simPos.x += dy;
				simPos.y -= dx;
				break;
			default:
				simPos.x += dx;
				simPos.y += dy;
				break;
			}
			clampPos();
			cursorPos.set(simPos.x, simPos.y);
			if (touching) {
				if (padMoving) {
					// The first move after setPointMode resets the slop rectangle to the current
					// point.
					if (firstMovePending) {
						padDragging = false;
						simRect.set(cursorPos.x, cursorPos.y, cursorPos.x, cursorPos.y);
					} else if (!padDragging) {
						simRect.union(cursorPos.x, cursorPos.y);
						// Once the drag exceeds touchSlop on either axis, the long-press is
						// cancelled and the samples collected so far are dropped. If nothing has
						// been recorded yet, the recording clock restarts.
						if ((simRect.width() > touchSlop) || (simRect.height() > touchSlop)) {
							padDragging = true;
							if (simLongPressing) {
								handler.removeCallbacks(simLongPressTask);
							}
							resetRecording(false);
							if (recording && (recordedStrokes.size() <= 0))
								touchStartTime = -1;
						}
					}
				}
				if (touching) {
					recordPoint(AccService.this, cursorPos, SystemClock.elapsedRealtime(), false);
				}
			}
			cursorIcon = (lockX ?
					R.drawable.icol_mod_vert :
					(lockY ? R.drawable.icol_mod_hori : 0));
			drawCursor(cursorPos);
			if (firstMovePending)
				firstMovePending = false;
		}

		@Override
		public boolean performAction(final int type) {
			if ((type != 1) && (type != 2) && (type != 3)) {
				toggleActive(AccService.this);
				return false;
			}
			GestureTrace trace;
			switch (type) {
				case 1:
					if (homeKeyStrokes == null)
						homeKeyStrokes = createKeyStrokes(KeyEvent.KEYCODE_HOME);
					trace = new GestureTrace(homeKeyStrokes);
					break;
				case 2:
					if (backKeyStrokes == null)
						backKeyStrokes = createKeyStrokes(KeyEvent.KEYCODE_BACK);
					trace = new GestureTrace(backKeyStrokes);
					break;
				default:
					if (recentsKeyStrokes == null)
						recentsKeyStrokes = createKeyStrokes(KeyEvent.KEYCODE_APP_SWITCH);
					trace = new GestureTrace(recentsKeyStrokes);
					break;
			}
			if (recording) {
				int eventTime = (touchStartTime < 0) ? 0 : (int)(SystemClock.elapsedRealtime() - touchStartTime);
				switch (type) {
					case 1:
						recordedStrokes.addAll(createTimedKeyStrokes(KeyEvent.KEYCODE_HOME, eventTime));
						break;
					case 2:
						recordedStrokes.addAll(createTimedKeyStrokes(KeyEvent.KEYCODE_BACK, eventTime));
						break;
					default:
						recordedStrokes.addAll(createTimedKeyStrokes(KeyEvent.KEYCODE_APP_SWITCH, eventTime));
						break;
				}
			}
			boolean reshowCursor = simplifiedMode;
			if (gestureDispatcher.offerStrokes(trace, 0, 0, true, false, reshowCursor)) {
				gestureHandler.postDelayed(gestureDispatcher, 0);
			}
			return false;
		}

		@Override
		public boolean finishPinch(int first, int second, float angle, int tapCount) {
			if (touching) return false;
			if ((first > 0) && (second > 0)) {
				// A pinch is injected only right after a tap: within tapTimeout and without
				// dragging. Otherwise only the preview is updated.
				if ((!padDragging) && (SystemClock.elapsedRealtime() <= touchStartTime + tapTimeout)) {
					clampTarget(Math.max(first, second));
					Point target = simTarget;
					if ((target != null) && (first > 0) && (second > 0)) {
						long startTime = SystemClock.elapsedRealtime();
						touching = true;
						// Rotations 1 and 3 add 90° so the angle stays relative to the pad.
						double radians = Math.toRadians(((rotation == 1) || (rotation == 3)) ? angle + 90.0f : angle);
						double cos = Math.cos(radians);
						double sin = Math.sin(radians);
						double firstSize = first;
						int x = target.x;
						int dx1 = (int)(cos * firstSize / 2.0);
						int y = target.y;
						int dy1 = (int)(firstSize * sin / 2.0);
						// Two finger positions are recorded at the first spread and again 400 ms
						// later at the second spread. For example, first = 200 at angle 0 puts the
						// fingers 100 px either side of the target.
						if (recordTwoPoints(x - dx1, y - dy1, x + dx1, y + dy1, startTime, false)) {
							double secondSize = second;
							int x2 = target.x;
							int dx2 = (int)(cos * secondSize / 2.0);
							int y2 = target.y;
							int dy2 = (int)(sin * secondSize / 2.0);
							if (recordTwoPoints(x2 - dx2, y2 - dy2, dx2 + x2, y2 + dy2, startTime + 400, true)) {
								touching = false;
								List<StrokeRecord> recorded = pendingStrokes;
								GestureTrace trace = new GestureTrace(recorded);
								if ((recorded != null) && (recorded.size() > 0)) {
									StrokeRecord firstEntry = trace.records.get(0);
									boolean cursorEnabled;
									if (firstEntry.points.size() > 0) {
										StrokePoints stroke = firstEntry.points.get(0);
										Point pos = new Point();
										if (stroke != null) {
											stroke.toScreenPoint(pos, screenSize.x, screenSize.y);
											cursorEnabled = glassPad.containsPoint(pos, 0, rotation, screenSize.x, screenSize.y);
											if (!cursorEnabled) {
												StrokePoints secondStroke = firstEntry.points.get(1);
												if (secondStroke != null) {
													secondStroke.toScreenPoint(pos, screenSize.x, screenSize.y);
													if (glassPad.containsPoint(pos, 0, rotation, screenSize.x, screenSize.y))
														cursorEnabled = true;
												}
											}
										} else
											cursorEnabled = false;
									} else
										cursorEnabled = false;
									if (gestureDispatcher.offerStrokes(trace, 0, 0, false, cursorEnabled, false)) {
										long delay = 0;
										// When the gesture starts on the pad, the pad's own touch
										// is cancelled and dispatch is postponed by 25 ms.
										if (cursorEnabled) {
											glassPad.cancelTouch();
											delay = 25;
										}
										gestureHandler.postDelayed(gestureDispatcher, delay);
									}
									resetRecording(false);
									return true;
								}
							}
						}
						resetRecording(true);
					}
					return true;
				}
				if (tapCount > 0) {
					Point last = lastPos;
					if (last != null) {
						if ((last.x != cursorPos.x) || (last.y != cursorPos.y)) {
							simPos.set(last.x, last.y);
							clampPos();
							cursorPos.set(simPos.x, simPos.y);
							int maxSize = Math.max(first, second);
							clampTarget(maxSize);
							if (rotation != 0) {
								AccessibilityUtils.rotatePoint(simTarget,
									rotation, screenSize.x, screenSize.y, 0);
							}
							showPreview(AccService.this, simTarget, maxSize, 0, angle);
						}
					}
				}
				return true;
			}
			// With a zero size, pinch only hides the preview. handleConfigurationChanged relies on
			// this.
			hidePreview();
			return true;
		}

		@Override
		public boolean pinch(boolean tap, int dx, int dy, int width,
				int height, int iconRes, float angle, boolean applyPos) {
			if (touching) return false;
			if (applyPos) {
				lastPos.set(cursorPos.x, cursorPos.y);
			}
			if (simRect == null)
				simRect = new Rect();
			if (tap) {
				touchStartTime = SystemClock.elapsedRealtime();
				padDragging = false;
				simRect.set(cursorPos.x, cursorPos.y, cursorPos.x, cursorPos.y);
			} else if (!padDragging) {
				simRect.union(cursorPos.x, cursorPos.y);
				if ((simRect.width() > touchSlop) || (simRect.height() > touchSlop)) {
					padDragging = true;
				}
			}
			int step = moveStep;
			int moveX = dx * step;
			int moveY = dy * step;
			simPos.set(cursorPos.x, cursorPos.y);
			switch (rotation) {
			case Surface.ROTATION_90:
				simPos.x -= moveY;
				simPos.y += moveX;
				break;
			case Surface.ROTATION_180:
				simPos.x -= moveX;
				simPos.y -= moveY;
				break;
			case Surface.ROTATION_270:
				simPos.x += moveY;
				simPos.y -= moveX;
				break;
			default:
				simPos.x += moveX;
				simPos.y += moveY;
				break;
			}
			clampPos();
			cursorPos.set(simPos.x, simPos.y);

			int maxSize = Math.max(width, height);
			clampTarget(maxSize);
			if (rotation != 0) {
				AccessibilityUtils.rotatePoint(simTarget,
					rotation, screenSize.x, screenSize.y, 0);
			}
			showPreview(AccService.this, simTarget, maxSize, iconRes, angle);
			return true;
		}

		@Override
		public boolean playSlot(final int srcIndex, final int dstIndex) {
			int count = getMaxRecordIndex();
			if (count < 0)
				return false;
			if ((srcIndex >= 0) && (count >= srcIndex)) {
				ArrayList<StrokeRecord> strokes = null;
				// A dstIndex of -2 deletes slot srcIndex from memory and from storage. If it was
				// the selected slot, the selection moves to the lowest remaining slot, or to 0 if
				// none is left.
				if (dstIndex == -2) {
					// 刪除指定的記錄
					if (srcIndex >= 0) {
						savedRecords.remove(srcIndex);
						savedRecordDelays.delete(srcIndex);
						RecordStore.saveRecords(getBaseContext(), srcIndex, null, 0);
						if (selectedRecord == srcIndex) {
							if (savedRecords.size() == 0)
								selectedRecord = 0;
							else
								selectedRecord = savedRecords.keyAt(0);
						}
					}
					OverlayGlassPad pad = glassPad;
					if (pad != null) {
						pad.updateSlotAvailability(savedRecords, getMaxRecordIndex(), selectedRecord);
					}
					return true;
				}
				// With dstIndex ≤ 0 this acts as a record toggle. While recording, 0 saves the
				// recording and any other value discards it. When idle, recording starts into slot
				// srcIndex. A positive dstIndex plays the slot with dstIndex as the repeat count.
				if (dstIndex <= 0) {
					if (recording) {
						long eventTime = (dstIndex == 0) ?
							SystemClock.elapsedRealtime() : 0;
						if (eventTime > 0) {
							if (recordedStrokes != null) {
								strokes = new ArrayList<StrokeRecord>(recordedStrokes.size());
								strokes.addAll(recordedStrokes);
							}
							if ((strokes != null) && (strokes.size() > 0)) {
								final StrokeRecord lastStroke = strokes.get(strokes.size() - 1);
								// The stored repeat delay is the smaller of the gap before the
								// first touch and the gap after the last stroke, with a minimum of
								// 50 ms. For example, lastRecordTime 9200, touchStartTime 10000,
								// now 12000 and maxEnd 1500 give head 800 and tail 500, so the
								// delay is 500.
								long tail = Math.max(50, eventTime - touchStartTime - lastStroke.maxEnd);
								long head = Math.max(50, touchStartTime - lastRecordTime);
								int slot = selectedRecord;
								int repeatDelay = (int)Math.min(head, tail);
								if (slot < 0)
									return false;
								savedRecords.put(slot, strokes);
								savedRecordDelays.put(slot, Math.max(repeatDelay, 50));
								RecordStore.saveRecords(getBaseContext(), selectedRecord, strokes,
									Math.max(repeatDelay, 50));
								OverlayGlassPad pad = glassPad;
								if (pad != null) {
									pad.updateSlotAvailability(savedRecords, getMaxRecordIndex(), selectedRecord);
								}
							}
						}
						resetRecording(true);
						OverlayGlassPad pad = glassPad;
						if ((pad != null) && pad.isAttachedToWindow())
							glassPad.postRefresh(handler);
						return true;
					}
					resetRecording(true);
					int maxIndex = getMaxRecordIndex();
					if (maxIndex >= 0) {
						recording = true;
						// srcIndex was already checked against the slot range above, so this
						// fallback to 0 only matters if that check changes.
						selectedRecord = ((srcIndex < 0) || (srcIndex > maxIndex)) ? 0 : srcIndex;
						lastRecordTime = SystemClock.elapsedRealtime();
					}
					return true;
				}
				return playRecord(AccService.this, srcIndex, dstIndex);
			}
			return false;
		}

		@Override
		public void onTouchModeChanged(boolean simplified, boolean updatePos, boolean ignore) {
			// This acts only when one of the two modes changed. The updatePos argument is stored
			// inverted in cursorTracking.
			if ((simplified != simplifiedMode) ||
				(updatePos != (!cursorTracking))) {
				simplifiedMode = simplified;
				cursorTracking = !updatePos;
				resetRecording(false);
				if (simplified) {
					if (!ignore) {
						moveCursor(0, 0, false, false, false);
					}
				} else {
					postIdleTask(AccService.this, 0);
				}
			}
		}

		@Override
		public boolean setPointMode(boolean tracked) {
			padMoving = tracked;
			firstMovePending = true;
			if (simRect == null)
				simRect = new Rect();
			handler.removeCallbacks(idleTask);
			touching = true;
			// A tracked touch waits for a long-press before moving. An untracked touch moves at
			// once.
			if (tracked) {
				moving = false;
				simLongPressing = true;
				handler.postDelayed(simLongPressTask, tapTimeout);
			} else {
				moving = true;
				simLongPressing = false;
			}
			return recordPoint(AccService.this, cursorPos, SystemClock.elapsedRealtime(), false);
		}

		@Override
		public boolean swipe(boolean perform, int area, int dx, int dy, int threshold, int repeat, int interval) {
			if (touching) return false;
			// Movement below the threshold on both axes is not a swipe and only hides the preview.
			if (!((Math.abs(dx) < threshold) && (Math.abs(dy) < threshold))) {
				Point start = simTarget;
				Point end = simEnd;
				Point size = displaySize;
				boolean valid = false;
				if ((start != null) && (end != null) && (size != null) && ((dx != 0) || (dy != 0))) {
					// 依照區域決定滑動的行與列
					int col = 0;
					int row = 0;
					valid = true;
					switch (area) {
						case 1: col = 0; row = 0; break;
						case 2: col = 1; row = 0; break;
						case 3: col = 2; row = 0; break;
						case 4: col = 0; row = 1; break;
						case 5: col = 1; row = 1; break;
						case 6: col = 2; row = 1; break;
						case 7: col = 0; row = 2; break;
						case 8: col = 1; row = 2; break;
						case 9: col = 2; row = 2; break;
						default: valid = false; break;
					}
					if (valid) {
						// Areas 1–9 form a 3 × 3 grid. The dominant axis of dx/dy picks the
						// direction. For example, on a 1080 × 2400 display, area 5 with dx 30 and
						// dy 5 gives a swipe from (216, 1200) to (1079, 1200).
						if (Math.abs(dx) > Math.abs(dy)) {
							int y;
							if (row == 0)
								y = size.y * 3 / 4;
							else if (row == 2)
								y = size.y / 4;
							else
								y = size.y / 2;
							if (dx < 0) {
								// Swipes toward the near edge start at one fifth of the span from
								// the opposite edge. Swipes in the outer column or row start right
								// at the edge.
								start.set((col == 2) ? size.x - 1 : size.x * 4 / 5, y);
								end.set(0, y);
							} else {
								start.set((col == 0) ? 0 : size.x / 5, y);
								end.set(size.x - 1, y);
							}
						} else {
							int x;
							if (col == 0)
								x = size.x / 4;
							else if (col == 2)
								x = size.x * 3 / 4;
							else
								x = size.x / 2;
							if (dy < 0) {
								start.set(x, (row == 0) ? size.y - 1 : size.y * 4 / 5);
								end.set(x, 0);
							} else {
								start.set(x, (row == 2) ? 0 : size.y / 5);
								end.set(x, size.y - 1);
							}
						}
					}
				}
				if (valid) {
					if (perform) {
						long now = SystemClock.elapsedRealtime();
						long startTime = touchStartTime;
						// The injected swipe lasts at most 300 ms, counted back from now. A touch
						// that started more recently gives a shorter swipe.
						if (now > startTime + 300) {
							startTime = now - 300;
						}
						touching = true;
						int rot = rotation;
						// Start and end are computed in display coordinates and are only rotated
						// before being recorded.
						if (rot != 0) {
							int xMax = screenSize.x - 1;
							int yMax = screenSize.y - 1;
							AccessibilityUtils.rotatePointInverse(simTarget, rot, xMax, yMax, 0);
							int rot2 = rotation;
							AccessibilityUtils.rotatePointInverse(simEnd, rot2, xMax, yMax, 0);
						}
						recordPoint(AccService.this, simTarget, startTime, false);
						recordPoint(AccService.this, simEnd, now, true);
						touching = false;
						if ((repeat > 1) && (interval > 0)) {
							appendRepeats(pendingStrokes, repeat, interval, recording ? recordedStrokes : null);
						}
						playPending(AccService.this);
						resetRecording(false);
						postHidePreview(AccService.this, now - startTime);
						return false;
					}
					// 顯示滑動方向的預覽
					if (!previewEnabled) {
						return false;
					}
					OverlayPreview overlay = preview;
					int offset = previewInset;
					boolean changed;
					if ((start != null) && (end != null)) {
						int width = end.x - start.x;
						int height = end.y - start.y;
						int direction;
						if (Math.abs(width) > Math.abs(height)) {
							direction = (width < 0) ? 3 : 1;
						} else {
							direction = (height < 0) ? 0 : 2;
						}
						int left = Math.min(start.x, end.x);
						int top = Math.min(start.y, end.y);
						int cutWidth = 0;
						int cutHeight = 0;
						// The preview is shortened by previewInset on one side and widened to the
						// overlay's minimum size across the swipe line.
						if (offset > 0) {
							switch (direction) {
								case 0:
									top += offset;
									left -= overlay.minSize / 2;
									cutHeight = offset;
									break;
								case 1:
									top -= overlay.minSize / 2;
									cutWidth = offset;
									break;
								case 2:
									left -= overlay.minSize / 2;
									cutHeight = offset;
									break;
								case 3:
									left += offset;
									top -= overlay.minSize / 2;
									cutWidth = offset;
									break;
							}
						}
						overlay.setBounds(left, top, Math.max(Math.abs(width) - cutWidth, overlay.minSize),
								Math.max(Math.abs(height) - cutHeight, overlay.minSize));
						int icon;
						if (direction == 0)
							icon = R.drawable.ol_arrow_u;
						else if (direction == 2)
							icon = R.drawable.ol_arrow_d;
						else if (direction == 3)
							icon = R.drawable.ol_arrow_l;
						else
							icon = R.drawable.ol_arrow_r;
						if (overlay.iconRes != icon) {
							overlay.iconRes = icon;
							overlay.angle = 0.0f;
							overlay.dirty = true;
							changed = true;
						} else
							changed = false;
					} else
						changed = false;
					// The overlay is redrawn only when the arrow icon changed or the preview is
					// not attached.
					if (!changed && preview.isAttachedToWindow()) {
						return false;
					}
					preview.setVisibility(true);
					preview.update(handler);
					return false;
				}
			}
			hidePreview();
			return false;
		}
	}
	/** 控制面板 */
	public OverlayGlassPad glassPad = null;

	/** 游標位置 */
	public Point cursorPos = null;
	/** 上次移動前的游標位置 */
	public Point lastPos = null;
	/** 螢幕尺寸 */
	public Point screenSize = null;
	/** 螢幕顯示尺寸(包含不可觸區域) */
	public Point displaySize = null;
	/** 螢幕方向 */
	public int rotation = -1;
	/** 游標移動步伐 */
	public int moveStep = 3;
	/** 最小觸摸滑動距離 */
	public int touchSlop = 0;
	/** 點擊判定時間(毫秒) */
	public long tapTimeout = 0;
	/** 本機螢幕像素密度(DisplayMetrics.density) */
	public float density = 2.0f;
	/** true=游標已繪製 */
	public boolean cursorDrawn = false;
	/** true=閒置時游標回到中央 */
	public boolean cursorTracking = true;
	public boolean simplifiedMode = false;
	/** 設定變更監聽者 */
	public final SharedPreferences.OnSharedPreferenceChangeListener prefListener = new PrefsChangeListener(this);

	/** 游標 */
	public OverlayAccCursor accCursor = null;

	/** 手勢播放時的游標顯示模式 */
	public int overlayMode = 0;
	/** 游標透明度 */
	public int overlayAlpha = 196;
	/** 游標圖示種類 */
	public int cursorStyle = 0;
	/** 游標播放的更新間隔(毫秒) */
	public long cursorUpdateMs = 100;
	/** 播放後隱藏游標的延遲時間(毫秒) */
	public long cursorHideDelayMs = 250;
	/** 游標繪圖 */
	public ButtonIconSet cursorDrawable = null;
	/** 游標的附加圖示 */
	public int cursorIcon = 0;

	/** true=啟用預覽顯示 */
	public boolean previewEnabled = true;
	/** 預覽物件 */
	public OverlayPreview preview = null;
	/** 預覽透明度 */
	public int previewAlpha = 196;
	/** 滑動預覽的縮減長度 */
	public int previewInset = 64;
	/** 隱藏預覽的作業 */
	public final Runnable hideOverlayTask = () -> hidePreview();
	/** 定時檢查前景應用的作業 */
	public final Runnable appCheckTask = () -> {
		updateRecentApps();
		updatePadVisibility(false);
	};
	/** 前景應用的檢查間隔(毫秒) */
	public long appCheckIntervalMs = 0;
	/** 最近應用的記錄數 */
	public int recentAppCount = 4;
	/** 當前的前景應用套件 */
	public String targetPackage = null;
	public boolean gesturePending = false;
	/** 應用資訊載入完成的監聽者 */
	public final AppInfoLoader.CacheListener usageListener = new CacheTrimTask(this);


	/** 建立按鍵事件的筆劃 */
	public static ArrayList<StrokeRecord> createKeyStrokes(int keyCode) {
		ArrayList<StrokeRecord> strokes = new ArrayList<StrokeRecord>();
		StrokeRecord item = new StrokeRecord(0);
		// For key entries, bit 2 of startTime marks a key event and endTime holds the key code.
		// The dispatcher maps key codes 3, 4 and 187 to global actions 2, 1 and 3. Other codes end
		// playback.
		item.startTime = 2;
		item.endTime = keyCode;
		item.minStart = 0;
		// maxEnd 40 is within the dispatcher's 125 ms threshold, so the key fires without a wait
		// step.
		item.maxEnd = 40;
		strokes.add(item);
		return strokes;
	}

	/** 建立指定時間點的按鍵事件筆劃 */
	public static ArrayList<StrokeRecord> createTimedKeyStrokes(int keyCode, int msec) {
		ArrayList<StrokeRecord> strokes = new ArrayList<StrokeRecord>();
		StrokeRecord item = new StrokeRecord(0);
		item.startTime = 2;
		item.endTime = keyCode;
		// The timed form places the key msec after the touch start of the recording.
		item.minStart = msec;
		item.maxEnd = msec + 40;
		strokes.add(item);
		return strokes;
	}

	/**
	 * 切換控制面板的顯示
	 * 參數：
	 *   service  服務
	 */
	public static void toggleActive(AccService service) {
		// A worker that is active but has no attached pad only rebuilds the pad.
		if (active) {
			OverlayGlassPad pad = service.glassPad;
			if ((pad != null) && pad.isAttachedToWindow()) {
				service.removePad(true);
				service.scheduleIdle(0);
				service.scheduleHidePreview(0);
				service.stopWorker(false);
			} else {
				service.setupPad(false);
			}
		} else {
			service.startWorker();
			service.setupPad(false);
		}
		// enabled follows the new active state, so the pad reopens on the next screen-on only if
		// it was left open.
		service.enabled = active;
		ButtonOverlayPrefs.saveButtonOverlay(service.prefs, active, active);
	}

	/**
	 * 螢幕解鎖後的處理
	 * 參數：
	 *   service  服務
	 */
	public static void onScreenUnlocked(AccService service) {
		service.startWorker();
		// 依據前景應用決定是否顯示控制面板
		boolean showWorker;
		boolean reset = false;
		// visApp 1 shows the pad for listed apps, 2 for unlisted apps, and 3 like 2 but shows the
		// pad anyway and clears targetPackage so the next check decides again. Other values always
		// show it.
		if (PrefsHelper.PadSettings.visApp != 0) {
			String pkg = service.targetPackage;
			if ((pkg != null) && (!pkg.equals(service.getPackageName()))) {
				showWorker = PrefsHelper.PadSettings.isAppHidden("@" + service.targetPackage);
				int mode = PrefsHelper.PadSettings.visApp;
				if (mode != 1) {
					if (mode == 2) {
						showWorker = !showWorker;
					} else if (mode == 3) {
						showWorker = !showWorker;
						reset = true;
					} else {
						showWorker = true;
					}
				}
			} else
				showWorker = true;
		} else
			showWorker = true;
		// While the pad stays hidden, the periodic check keeps running so it can appear later.
		if (!showWorker && !reset) {
			if (service.appCheckIntervalMs > 0)
				service.handler.postDelayed(service.appCheckTask, service.appCheckIntervalMs);
		} else {
			service.setupPad(true);
			if (reset)
				service.targetPackage = null;
			ButtonOverlayPrefs.saveButtonOverlay(service.prefs, active, service.enabled);
		}
	}

	/**
	 * 派發極短的手勢以中斷執行中的手勢
	 * 參數：
	 *   service  服務
	 */
	public static void dispatchInterruptGesture(AccService service) {
		// A 1 ms dot gesture is built once and reused. Dispatching it cancels a gesture in
		// progress.
		if (GestureTrace.gesture == null) {
			GestureDescription.StrokeDescription description = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					? new GestureDescription.StrokeDescription(GestureTrace.getOffscreenPath(), 0, 1, false)
					: new GestureDescription.StrokeDescription(GestureTrace.getOffscreenPath(), 0, 1);
			GestureTrace.gesture = new GestureDescription.Builder().addStroke(description).build();
		}
		service.dispatchGesture(GestureTrace.gesture, service.gestureCallback, service.handler);
	}

	/**
	 * 執行一個手勢步驟
	 * 參數：
	 *   item  欲執行的步驟項目
	 * 回傳：步驟的執行是否成功
	 */
	public static boolean performStep(AccService service, GestureStep item) {
		System.currentTimeMillis();
		final int state = item.state;
		boolean success = false;
		boolean valid;
		// State 3 is a global action with kind 1–3. States 1 and 2 dispatch a gesture, with and
		// without cursor playback.
		if (state == GestureStep.STATE_NEXT_STROKESEGMENT) {
			int kind = item.segment_mode;
			valid = (kind == GLOBAL_ACTION_BACK) || (kind == GLOBAL_ACTION_HOME) || (kind == GLOBAL_ACTION_RECENTS);
		} else if (((state == GestureStep.STATE_SENDING) || (state == GestureStep.STATE_SENT)) && (item.gesture != null)) {
			valid = true;
		} else
			valid = false;
		if (valid) {
			if (state == GestureStep.STATE_SENDING) {
				service.dispatchAndWait(item.gesture, item.segment, true);
			} else if (state == GestureStep.STATE_SENT) {
				service.dispatchAndWait(item.gesture, null, true);
			} else {
				if (state == GestureStep.STATE_NEXT_STROKESEGMENT) {
					if ((item.segment != null) && ((service.overlayMode & 1) != 0)) {
						StrokeRunner runner = service.strokeRunner;
						if (runner != null) {
							service.handler.removeCallbacks(runner);
							if (service.strokeRunner.enqueue(item.segment, SystemClock.uptimeMillis()))
								service.handler.post(service.strokeRunner);
						}
					}
					success = service.performGlobalAction(item.segment_mode);
				}
				return success;
			}
			// A gesture step counts as successful unless it was cancelled.
			success = !service.gestureCancelled;
		}
		return success;
	}

	/**
	 * 記錄對應時間點的滑動資料
	 * 參數：
	 *   pos    螢幕上的位置
	 *   curTime  實際事件發生時間
	 *   end    true=為手指移開時的最終座標
	 * 回傳：成功時為true
	 */
	public static boolean recordPoint(AccService service, final Point pos, long curTime, boolean end) {
		// The first point of a touch fixes the time base. Every later sample is stored as
		// milliseconds after it.
		if (service.touchStartTime < 0) {
			service.touchStartTime = curTime;
		}
		// Samples are stored as fractions of the current screen size, so playback can rescale them
		// to another size.
		float lx = (float)pos.x / service.screenSize.x;
		float ly = (float)pos.y / service.screenSize.y;
		int eventTime = (int)(curTime - service.touchStartTime);
		int pointerIndex = service.gestureRecorder.addPoint(1, 0, eventTime, lx, ly, end);
		// A negative result from the recorder discards the whole touch and any recording in
		// progress.
		if (pointerIndex >= 0) {
			if (end) {
				if (service.gestureRecorder.count > 0) {
					// 複製筆畫資料並重置紀錄器
					ArrayList<StrokeRecord> recorded = service.gestureRecorder.buildStrokes();
					service.gestureRecorder.reset();
					if (recorded == null) {
						service.resetRecording(true);
						if (!service.simplifiedMode)
							service.scheduleIdle(0);
						return false;
					}
					// The built strokes become pending, and are appended to the recording, only
					// while a touch is still active. A touch cleared in the meantime keeps
					// nothing.
					if (service.touching) {
						if (service.recording) {
							service.recordedStrokes.addAll(recorded);
						}
						service.pendingStrokes = StrokeUtil.rebaseStrokes(recorded);
					}
				}
			}
			if (end) {
				service.moving = false;
				service.touching = false;
			}
			return true;
		}
		service.resetRecording(true);
		if (!service.simplifiedMode)
			service.scheduleIdle(0);
		return false;
	}

	/**
	 * 以指定的時間延遲啟動游標的閒置作業
	 */
	public static void postIdleTask(AccService service, long delay) {
		service.handler.removeCallbacks(service.idleTask);
		service.handler.postDelayed(service.idleTask, delay);
	}

	/**
	 * 把筆劃重複附加到清單末尾
	 * 參數：
	 *   pendingStrokes  要重複的滑動資料
	 *   repeat  重複次數
	 *   interval  重複間隔
	 *   recordedStrokes  同時附加的記錄，可為null
	 */
	public static boolean appendRepeats(ArrayList<StrokeRecord> pendingStrokes, int repeat, int interval, ArrayList<StrokeRecord> recordedStrokes) {
		if ((repeat > 1) && (interval > 0) && (pendingStrokes != null) && (pendingStrokes.size() > 0)) {
			// The first copy starts one interval after the end of the last pending entry. For
			// example, maxEnd 300 and interval 200 give step 500. Each further copy is built from
			// the first copy with minStart advanced by another step.
			int step = pendingStrokes.get(pendingStrokes.size() - 1).maxEnd + interval;
			ArrayList<StrokeRecord> strokes = StrokeUtil.sliceStrokes(pendingStrokes, 0, pendingStrokes.size() - 1, step);
			pendingStrokes.addAll(strokes);
			if (recordedStrokes != null)
				recordedStrokes.addAll(strokes);
			int minStart = step;
			for (int index = 2; index < repeat; index++) {
				minStart += step;
				ArrayList<StrokeRecord> next = StrokeUtil.sliceStrokes(strokes, 0, strokes.size() - 1, minStart);
				pendingStrokes.addAll(next);
				if (recordedStrokes != null)
					recordedStrokes.addAll(next);
			}
			return true;
		}
		return false;
	}

	/**
	 * 播放待播放的滑動資料
	 * 回傳：true=滑動時間超過 250 毫秒
	 */
	public static boolean playPending(AccService service) {
		List<StrokeRecord> recorded = service.pendingStrokes;
		boolean longEnough = false;
		if (recorded != null) {
			final GestureTrace trace = new GestureTrace(recorded);
			if (recorded.size() > 0) {
				boolean cursorEnabled = false;
				StrokeRecord first = trace.records.get(0);
				if (first.points.size() > 0) {
					StrokePoints stroke = first.points.get(0);
					Point pos = new Point();
					if (stroke != null) {
						if (stroke.toScreenPoint(pos, service.screenSize.x, service.screenSize.y)) {
							// When the first point falls on the pad, the pad touch is cancelled
							// and dispatch waits 25 ms.
							cursorEnabled = service.glassPad.containsPoint(pos, 0, service.rotation, service.screenSize.x, service.screenSize.y);
						}
					}
				}
				List<StrokeRecord> allStrokes = trace.records;
				StrokeRecord last = allStrokes.get(allStrokes.size() - 1);
				if (last != null) {
					// Strokes over 250 ms play with the cursor shown. The return value tells the
					// caller the cursor is already handled.
					longEnough = (last.maxEnd > 250);
				}
				boolean reshowCursor = longEnough && service.simplifiedMode;
				if (service.gestureDispatcher.offerStrokes(trace, 0, 0, longEnough, cursorEnabled, reshowCursor)) {
					long delay = 0;
					if (cursorEnabled) {
						service.glassPad.cancelTouch();
						delay = 25;
					}
					service.gestureHandler.postDelayed(service.gestureDispatcher, delay);
				}
			}
		}
		return longEnough;
	}

	/**
	 * 在指定位置顯示預覽
	 * 參數：
	 *   pos  預覽的中心位置
	 *   size  預覽大小
	 *   iconRes  非零時變更預覽圖示
	 *   angle  預覽圖示的角度
	 */
	public static void showPreview(AccService service, final Point pos, int size, int iconRes, float angle) {
		if (!service.previewEnabled) return;
		final OverlayPreview overlay = service.preview;
		boolean changed = false;
		if (pos != null) {
			int half = size / 2;
			overlay.setBounds(pos.x - half, pos.y - half, size, size);
			if ((iconRes != 0) && ((overlay.iconRes != iconRes) || (overlay.angle != angle))) {
				overlay.iconRes = iconRes;
				overlay.angle = angle;
				overlay.dirty = true;
				changed = true;
			}
		}
		// Bounds are always updated, but the window is redrawn only on an icon or angle change or
		// when it is not attached.
		if (changed || !service.preview.isAttachedToWindow()) {
			service.preview.setVisibility(true);
			service.preview.update(service.handler);
		}
	}

	/**
	 * 延遲隱藏預覽
	 * 參數：
	 *   service  服務
	 *   delay    延遲隱藏時間(毫秒)
	 */
	public static void postHidePreview(AccService service, long delay) {
		service.handler.removeCallbacks(service.hideOverlayTask);
		service.handler.postDelayed(service.hideOverlayTask, delay);
	}

	/**
	 * 播放儲存的記錄
	 * 參數：
	 *   index 記錄編號
	 *   repeat 重複次數
	 * 回傳：成功便為 true
	 */
	public static boolean playRecord(AccService service, final int index, int repeat) {
		if (index >= 0) {
			final SparseArray<ArrayList<StrokeRecord>> savedRecords = service.savedRecords;
			if (savedRecords != null) {
				ArrayList<StrokeRecord> recorded = savedRecords.get(index);
				int delay = service.savedRecordDelays.get(index);
				if (recorded != null) {
					final GestureTrace trace = new GestureTrace(recorded);
					boolean reshowCursor = service.simplifiedMode;
					service.selectedRecord = index;
					if (service.gestureDispatcher.offerStrokes(trace, repeat, delay, true, true, reshowCursor)) {
						OverlayGlassPad pad = service.glassPad;
						if (pad != null) {
							pad.updateSlotAvailability(service.savedRecords,
									service.getMaxRecordIndex(),
									service.selectedRecord);
							service.glassPad.cancelTouch();
						}
						service.gestureHandler.postDelayed(service.gestureDispatcher, 25);
						// 儲存選擇的記錄編號
						Context baseContext = service.getBaseContext();
						int selected = service.selectedRecord;
						SharedPreferences.Editor editor = baseContext.getSharedPreferences("saverecords", Context.MODE_PRIVATE).edit();
						editor.putInt("selectrecord", selected);
						editor.commit();
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 把游標移動到指定位置
	 * 參數：
	 *   pos    目標位置
	 *   width  位置上限
	 *   height 位置上限
	 *   mode   1~3 時顯示按鍵圖示
	 */
	public static void updateCursorAt(final AccService service, final float[] pos, int width, int height, int mode) {
		int icon;
		// Modes 1–3 show a key icon and move the window directly, clamped to the given bounds. Any
		// other mode draws the normal cursor and returns early.
		if (mode == 1) {
			icon = R.drawable.icol_backkey;
		} else if (mode == 2) {
			icon = R.drawable.icol_homekey;
		} else if (mode == 3) {
			icon = R.drawable.icol_recentapps;
		} else {
			icon = PadConfig.getCursorIcon(service.cursorStyle, false, true);
			if (service.cursorDrawable == null)
				service.cursorDrawable = new ButtonIconSet(service.getResources(), icon);
			else
				service.cursorDrawable.setResource(service.getResources(), icon);
			ButtonIconSet icons = service.cursorDrawable;
			// The icon variant and its shifted position follow ButtonIconSet's corner rule, as in
			// drawCursor.
			Point corner = new Point();
			Drawable newIcon = icons.getIconForCorner(corner, (int)pos[0], (int)pos[1], width, height);
			service.accCursor.setPosition(corner.x, corner.y, width, height,
				newIcon, service.cursorIcon);
			return;
		}
		final OverlayAccCursor cursor = service.accCursor;
		int x = (int)pos[0];
		int y = (int)pos[1];
		int modIcon = service.cursorIcon;
		// 更新圖層參數
		WindowManager.LayoutParams params = cursor.layoutParams;
		params.x = x;
		params.y = y;
		if (x < 0)
			params.x = 0;
		else if (x > width)
			params.x = width;
		if (y < 0)
			params.y = 0;
		else if (y > height)
			params.y = height;
		boolean iconChanged = false;
		if (cursor.currentIcon != modIcon) {
			cursor.currentIcon = modIcon;
			ImageView modView = cursor.modIcon;
			if (modView != null)
				modView.setImageResource(modIcon);
			iconChanged = true;
		}
		if (cursor.iconRes != icon) {
			cursor.iconRes = icon;
			cursor.setBackgroundResource(icon);
			iconChanged = true;
		}
		if (iconChanged)
			cursor.applyAlpha();
		if (cursor.attached) {
			cursor.windowManager.updateViewLayout(cursor, cursor.layoutParams);
		}
	}

	/**
	 * 移除控制面板並儲存記錄
	 * 參數：
	 *   savePos  true=儲存控制面板的位置與大小
	 */
	public final void removePad(boolean savePos) {
		OverlayGlassPad pad = glassPad;
		if (pad != null) {
			pad.cancelTouch();
			if (savePos) {
				OverlayGlassPad current = glassPad;
				int rot = rotation;
				current.savePadPos(rot);
				current.savePadSize(rot);
			}
			pad.removeFromWindow();
			OverlayGlassPad current = glassPad;
			OverlayOshinagaki menu = current.oshinagakiView;
			if (menu != null) {
				menu.removeAllViews();
				Handler padHandler = current.handler;
				if (padHandler != null) {
					padHandler.removeCallbacks(menu.showRunnable);
					padHandler.removeCallbacks(menu.hideRunnable);
				}
				// Pending callbacks are removed first, so the menu is hidden exactly once, right
				// now.
				menu.hideRunnable.run();
				current.oshinagakiView = null;
			}
			glassPad = null;
		}
		if ((savedRecords != null) && (savedRecordDelays != null)) {
			SharedPreferences.Editor editor = getBaseContext().getSharedPreferences("saverecords", Context.MODE_PRIVATE).edit();
			// The file is rewritten in full from memory. Any key not written here, including
			// "selectrecord", is dropped until playRecord stores it again.
			editor.clear();
			for (int i = 0; i < savedRecords.size(); i++) {
				int key = savedRecords.keyAt(i);
				RecordStore.putRecords(editor, key, savedRecords.get(key), savedRecordDelays.get(key, 50));
			}
			editor.commit();
		}
		handler.removeCallbacks(appCheckTask);
	}

	/**
	 * 建立或更新游標
	 */
	public final void setupCursor() {
		OverlayAccCursor cursor = accCursor;
		if ((cursor == null) || (!cursor.canAttach())) {
			OverlayAccCursor newCursor = (OverlayAccCursor)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.overlay_cursor, null);
			accCursor = newCursor;
			int alpha = overlayAlpha;
			updateScreenSize();
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
			newCursor.layoutParams = params;
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.horizontalMargin = 0.0f;
			params.verticalMargin = 0.0f;
			params.windowAnimations = 0;
			params.x = 0;
			params.y = 0;
			newCursor.windowManager = (WindowManager)newCursor.context.getSystemService(Context.WINDOW_SERVICE);
			newCursor.alpha = alpha;
		} else
			accCursor.setAlpha(overlayAlpha);
		OverlayAccCursor current = accCursor;
		Handler h = handler;
		if (h != null) {
			h.removeCallbacks(current.showTask);
			h.post(current.showTask);
		}
	}

	/**
	 * 建立控制面板並讀取儲存的記錄
	 * 參數：
	 *   reset  true=游標回到中央
	 */
	public final void setupPad(boolean reset) {
		lastPos = new Point();
		screenSize = updateScreenSize();
		displaySize = new Point(screenSize);
		boolean rotated = updateRotation();
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		if (displayMetrics != null) {
			density = displayMetrics.density;
		}
		boolean centred = reset || (cursorPos == null) || rotated;
		if (centred) {
			cursorPos = new Point();
			centerCursor();
		}
		gestureRecorder = new StrokeRecorder(3);
		recordedStrokes = new ArrayList<>();
		pendingStrokes = null;
		recording = false;
		lastRecordTime = -1;
		touchStartTime = -1;
		if (savedRecords == null) {
			savedRecords = new SparseArray<>();
		}
		if (savedRecordDelays == null) {
			savedRecordDelays = new SparseIntArray();
		}
		// 讀取儲存的記錄
		SharedPreferences records = getBaseContext().getSharedPreferences("saverecords", Context.MODE_PRIVATE);
		savedRecords.clear();
		savedRecordDelays.clear();
		int selected = records.getInt("selectrecord", -1);
		boolean found = false;
		int firstSlot = -1;
		// Only slots 0–5 are read. Each slot holds Base64 of a little-endian record: an unused
		// int, the repeat delay, the entry count, then the entries.
		for (int slot = 0; slot <= 5; slot++) {
			String string = records.getString("s" + slot, null);
			if (string != null) {
				ArrayList<StrokeRecord> list = new ArrayList<>();
				byte[] bytes = Base64.decode(string, Base64.NO_PADDING | Base64.NO_WRAP);
				int delay = -1;
				// A record shorter than the 12-byte header is ignored.
				if (bytes.length >= 12) {
					ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, bytes.length).order(ByteOrder.LITTLE_ENDIAN);
					try {
						buffer.getInt();
						int storedDelay = buffer.getInt();
						int count = buffer.getInt();
						int index;
						for (index = 0; index < count; index++) {
							StrokeRecord entry = StrokeRecord.read(buffer);
							if (entry == null)
								break;
							list.add(entry);
						}
						// A slot is kept only if all `count` entries decoded. A short or truncated
						// record leaves delay at -1 and is skipped.
						if (index >= count)
							delay = storedDelay;
					} catch (BufferUnderflowException e) {}
				}
				if (delay >= 0) {
					savedRecords.put(slot, list);
					savedRecordDelays.put(slot, delay);
					if (firstSlot < 0) {
						firstSlot = slot;
					}
					if (slot == selected) {
						found = true;
					}
				}
			}
		}
		// If the stored selection is not a loaded slot, the first loaded slot is used, or 0 when
		// none loaded.
		selectedRecord = found ? selected : ((firstSlot < 0) ? 0 : firstSlot);
		// removePad rewrites the "saverecords" file from savedRecords, so it must come after the
		// records are loaded.
		if (glassPad != null) {
			removePad(true);
		}
		// When the pad is not shown in this rotation, records and cursor are still set up but no
		// pad is created.
		if (!PrefsHelper.PadSettings.isOptionVisible(rotation)) {
			return;
		}
		registerUnlockListener();
		glassPad = (OverlayGlassPad)getThemedInflater(this).inflate(R.layout.overlay_grasspad, null);
		Point padSize = PadConfig.computePadSize((displayMetrics == null) ? 0.0f : displayMetrics.xdpi, screenSize, (int)(density * 96.0f));
		PadConfig config = PrefsHelper.PadSettings.currentPad;
		OverlayGlassPad pad = glassPad;
		SharedPreferences padPrefs = prefs;
		OverlayGlassPad.PadListener listener = padListener;
		float padDensity = density;
		int frameWidthDp = config.edgeDp;
		int rot = rotation;
		pad.density = padDensity;
		int frameWidth = (frameWidthDp <= 0) ? 0 : (int)(frameWidthDp * padDensity);
		pad.edgeWidth = frameWidth;
		pad.edgeMask = (frameWidth > 0) ? config.edgeMask : 0;
		pad.minPadSize = (int)(padDensity * 96.0f);
		// The pad is never smaller than 96 dp on either side.
		pad.nativeWidth = Math.max(padSize.x, pad.minPadSize);
		pad.nativeHeight = Math.max(padSize.y, pad.minPadSize);
		pad.prefs = padPrefs;
		pad.setPadState(config.state, config.cursorSkin, rot);
		pad.loadPadSize(rot);
		// In rotations 1 and 3 the window's width and height are swapped.
		boolean portrait = (rot != 1) && (rot != 3);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(portrait ? pad.nativeWidth : pad.nativeHeight,
				portrait ? pad.nativeHeight : pad.nativeWidth,
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, PixelFormat.TRANSLUCENT);
		pad.layoutParams = params;
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.horizontalMargin = 0.0f;
		params.verticalMargin = 0.0f;
		params.windowAnimations = 0;
		params.x = 0;
		params.y = 0;
		pad.windowManager = (WindowManager)pad.context.getSystemService(Context.WINDOW_SERVICE);
		pad.rotationIndex = rot;
		pad.setTint(config.getPadHue(), (config.buttonStyle >= 9) ? config.colorHue : 0);
		pad.setIcons(config.padAlpha, PadConfig.getBackgroundDrawable(config.padSkin),
				config.getButtonBackground(), R.drawable.ol_glassinfo);
		pad.touchOrigin = new Point(-1, -1);
		pad.normalPosition = new Point(-1, -1);
		pad.listener = listener;
		int historySize = 0;
		if (padPrefs != null) {
			pad.touchMode = pad.prefs.getInt("padtouchmode", pad.touchMode);
			int defaultMode = pad.defaultMode = padPrefs.getInt("paddefaultmode", 0);
			// A stored touch mode above 1 is replaced by the default mode and written back.
			if (pad.touchMode > 1) {
				pad.touchMode = defaultMode;
				padPrefs.edit().putInt("padtouchmode", pad.touchMode).apply();
			}
			pad.closeMode = pad.prefs.getInt("padclosemode", pad.closeMode);
			pad.gestureState = pad.prefs.getInt("padpinchmode", pad.gestureState);
		}
		if (pad.repeatHistory == null) {
			pad.repeatHistory = new ArrayList<>();
		}
		if (padPrefs != null) {
			pad.repeatHistory.clear();
			// 以逗號分隔的重複次數清單
			String string = padPrefs.getString("padrepeathistory", "2,3,4,5,6,7,8,9,10");
			List<Integer> list = pad.repeatHistory;
			if ((string != null) && (string.length() > 0)) {
				if (list == null) {
					list = new ArrayList<>();
				}
				// The history is a comma-separated list of counts. Tokens that do not parse are
				// skipped.
				int start = 0;
				while (true) {
					int comma = string.indexOf(',', start);
					if (comma < 0)
						break;
					String value = string.substring(start, comma).trim();
					try {
						list.add(Integer.parseInt(value));
					} catch (NumberFormatException e) {}
					start = comma + 1;
				}
				String value = string.substring(start).trim();
				try {
					list.add(Integer.parseInt(value));
				} catch (NumberFormatException e) {}
			}
		}
		OverlayGlassPad.PadListener currentListener = pad.listener;
		if (currentListener != null) {
			int mode = pad.touchMode;
			currentListener.onTouchModeChanged(mode == 1, (mode == 1) || (mode == 4), true);
		}
		pad.refreshViews();
		// The default position is used only when no position was saved for this rotation.
		if (!pad.loadPadPos(rot) && (listener != null)) {
			pad.setPadPos(listener.getDefaultPadPos(rot, pad.nativeWidth, pad.nativeHeight));
		}
		glassPad.setOshinagaki(config.items, config.flickDp, config.oshinagakiMode,
				PadConfig.getBackgroundDrawable(config.padSkin),
				(int)(((config.padSkin == 5) ? 2.0f : 0.0f) * density),
				config.padAlpha, handler, getThemedInflater(this));
		glassPad.updateSlotAvailability(savedRecords, getMaxRecordIndex(), selectedRecord);
		glassPad.invalidate();
		glassPad.addToWindow();
		if (centred)
			drawCursor(cursorPos);
		long interval = (PrefsHelper.PadSettings.visApp != 0) ? PrefsHelper.PadSettings.appInterval : 0;
		// Foreground checks are switched off when usage permission is still missing after a
		// refresh.
		if (interval > 0) {
			StrApplication app = (StrApplication)getApplication();
			if ((app != null) && !app.hasUsageAccess()) {
				app.refreshUsageAccess();
				if (!app.hasUsageAccess())
					interval = 0;
			}
		}
		appCheckIntervalMs = interval;
		int count = config.countUnplacedItems();
		if (count > 0)
			historySize = count;
		recentAppCount = historySize;
		if ((historySize > 0) || (appCheckIntervalMs > 0)) {
			updateRecentApps();
		}
		ViewConfiguration configuration = ViewConfiguration.get(this);
		PadConfig current = PrefsHelper.PadSettings.currentPad;
		int nativeWidth = glassPad.getNativeWidth();
		int nativeHeight = glassPad.getNativeHeight();
		int padAccel = current.padAccel;
		// A positive padAccel is used directly as the move step. Otherwise the step is computed
		// from the screen and pad size.
		moveStep = (padAccel <= 0) ? PadConfig.computeSampleSize(screenSize, nativeWidth, nativeHeight) : padAccel;
		int scaledTouchSlop = configuration.getScaledTouchSlop();
		int slopDp = PrefsHelper.PadSettings.tapSlopDp;
		// A configured slop in dp overrides the system touch slop.
		touchSlop = (slopDp > 0) ? (int)(slopDp * density) : scaledTouchSlop;
		tapTimeout = ViewConfiguration.getTapTimeout();
	}

	/**
	 * 建立或更新預覽
	 */
	public final void setupPreview() {
		final int size = (int)(density * 32.0f);
		previewEnabled = true;
		this.previewAlpha = 192;
		this.previewInset = size;
		OverlayPreview current = preview;
		if ((current == null) || !current.canAttach()) {
			OverlayPreview newPreview = (OverlayPreview)getThemedInflater(this)
					.inflate(R.layout.overlay_preview, null);
			preview = newPreview;
			int alpha = previewAlpha;
			int minSize = (int)(density * 48.0f);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
			newPreview.layoutParams = params;
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.horizontalMargin = 0.0f;
			params.verticalMargin = 0.0f;
			params.windowAnimations = 0;
			params.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
			params.x = 0;
			params.y = 0;
			newPreview.windowManager = (WindowManager)newPreview.context.getSystemService(Context.WINDOW_SERVICE);
			newPreview.alpha = alpha;
			newPreview.minSize = Math.max(minSize, 16);
			newPreview.iconRes = 0;
			newPreview.angle = 0.0f;
		} else {
			preview.setAlphaInt(previewAlpha);
		}
	}

	/**
	 * 停止背景作業
	 * 參數：
	 *   reset  true=中斷執行中的手勢
	 */
	public final void stopWorker(boolean reset) {
		// gestureHandler is cleared first, so no new playback is posted to a quitting thread.
		gestureHandler = null;
		HandlerThread thread = gestureThread;
		if (thread != null) {
			thread.quitSafely();
			gestureThread = null;
		}
		active = false;
		// This wakes a dispatcher blocked in dispatchAndWait so the thread can end.
		notifyGestureDone();
		if (reset) {
			GestureDispatcher runner = gestureDispatcher;
			if (runner != null) {
				// The interrupt is sent while holding the dispatcher's lock, so offerStrokes
				// cannot accept new strokes in the meantime. finished stops the loop after its
				// current step.
				synchronized (runner) {
					dispatchInterruptGesture(this);
					runner.finished = true;
				}
			}
		}
	}

	/**
	 * 更新螢幕方向與尺寸
	 * 回傳：true=方向已改變
	 */
	public final boolean updateRotation() {
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		if (wm == null) return false;
		Display display = wm.getDefaultDisplay();
		if (display == null) return false;
		int newRotation = display.getRotation();
		// Rotation values outside 0–3 are ignored. The method returns true only when the rotation
		// actually changed.
		if ((newRotation >= 0) && (newRotation <= 3)) {
			updateScreenSize();
			if (PrefsHelper.SystemSettings.screenType == 1) {
				SharedPreferences p = prefs;
				if (p != null) {
					p.edit().putString("sys_screensize",
							PrefsHelper.SystemSettings.formatScreenSize()).apply();
				}
			}
			Point fullSize = DisplaySizes.getRealScreenSize(display);
			if (displaySize == null)
				displaySize = new Point(fullSize.x, fullSize.y);
			else
				displaySize.set(fullSize.x, fullSize.y);
			if (newRotation != rotation) {
				rotation = newRotation;
				return true;
			}
		}
		return false;
	}

	/**
	 * 記錄兩指的滑動資料
	 * 參數：
	 *   x1, y1  第一指的位置
	 *   x2, y2  第二指的位置
	 *   curTime  實際事件發生時間
	 *   end    true=為手指移開時的最終座標
	 * 回傳：成功時為true
	 */
	public final boolean recordTwoPoints(int x1, int y1, int x2, int y2, long curTime, boolean end) {
		if (touchStartTime < 0) {
			touchStartTime = curTime;
		}
		float width = screenSize.x;
		float height = screenSize.y;
		float fx1 = x1 / width;
		float fy1 = y1 / height;
		float fx2 = x2 / width;
		float fy2 = y2 / height;
		// Each finger is clamped to the screen as a fraction in 0–1. Both share one event time
		// under pointer ids 0 and 1.
		fx1 = (fx1 < 0.0f) ? 0.0f : ((fx1 > 1.0f) ? 1.0f : fx1);
		fy1 = (fy1 < 0.0f) ? 0.0f : ((fy1 > 1.0f) ? 1.0f : fy1);
		fx2 = (fx2 < 0.0f) ? 0.0f : ((fx2 > 1.0f) ? 1.0f : fx2);
		fy2 = (fy2 < 0.0f) ? 0.0f : ((fy2 > 1.0f) ? 1.0f : fy2);
		int eventTime = (int)(curTime - touchStartTime);
		if (gestureRecorder.addPoint(1, 0, eventTime, fx1, fy1, end) < 0) {
			resetRecording(true);
			return false;
		}
		if (gestureRecorder.addPoint(1, 1, eventTime, fx2, fy2, end) < 0) {
			resetRecording(true);
			return false;
		}
		if (end) {
			if (gestureRecorder.count > 0) {
				ArrayList<StrokeRecord> list = gestureRecorder.buildStrokes();
				gestureRecorder.reset();
				if (list == null) {
					resetRecording(true);
					return false;
				}
				if (touching) {
					if (recording) {
						recordedStrokes.addAll(list);
					}
					pendingStrokes = StrokeUtil.rebaseStrokes(list);
				}
			}
		}
		if (end) {
			moving = false;
			touching = false;
		}
		return true;
	}

	/**
	 * 以使用狀況統計更新前景應用
	 * 回傳：true=前景應用已改變
	 */
	public final boolean updateForegroundApp(StrApplication app) {
		if (app != null) {
			long now = System.currentTimeMillis();
			int historySize = this.recentAppCount;
			boolean queried;
			// The app's usage state is shared, so it is read and updated under the app's lock.
			synchronized (app) {
				if (!app.hasUsageAccess()) {
					app.listenerRef = null;
					queried = false;
				} else {
					// The first query, or a change in history size, restarts the history and looks
					// back one day.
					if ((app.lastQueryTime == 0) || (app.historySize != historySize)) {
						app.historySize = historySize;
						app.lastQueryTime = now - 86400000L;
						app.lastEventTime = 0;
						app.recentPackages = new LinkedList<>();
						app.lastPackage = null;
					}
					// The query starts 5 s before the last query, but no earlier than the last
					// event already seen, so events are not added twice.
					long begin = now - 5000;
					long lastQuery = app.lastQueryTime;
					if (lastQuery < begin) {
						begin = lastQuery - 5000;
					}
					long lastEvent = app.lastEventTime;
					long from = ((lastEvent != 0) && (begin < lastEvent)) ? lastEvent : begin;
					UsageEvents events = app.usageStats.queryEvents(from, now);
					if (app.lastEvent == null) {
						app.lastEvent = new UsageEvents.Event();
					}
					PackageManager pm = app.getPackageManager();
					while (events.hasNextEvent()) {
						if (events.getNextEvent(app.lastEvent) && (app.lastEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)) {
							app.recordLaunch(app.lastEvent, pm);
						}
					}
					app.lastQueryTime = now;
					queried = true;
				}
			}
			// Without usage permission the periodic check is switched off.
			if (!queried) {
				appCheckIntervalMs = 0;
				return false;
			}
			String pkg = AppInfoLoader.getPackagePart(app.lastPackage);
			boolean changed = !pkg.equals(targetPackage);
			targetPackage = pkg;
			return changed;
		}
		return false;
	}

	/**
	 * 需要時註冊設定變更的監聽者
	 */
	public final void registerUnlockListener() {
		// calibrated caches app.deviceUnlocked. The listener is added only while the device is
		// still locked, and checks stop once it is unlocked.
		if (calibrated) return;
		StrApplication app = (StrApplication)getApplication();
		if ((app != null) && !(calibrated = app.deviceUnlocked)) {
			app.addPreferenceListener(prefListener);
		}
	}

	/**
	 * 重置滑動記錄
	 * 參數：
	 *   all  true=同時結束記錄
	 */
	public final void resetRecording(boolean all) {
		gestureRecorder.reset();
		moving = false;
		touching = false;
		if (all) {
			ArrayList<StrokeRecord> strokes = recordedStrokes;
			if (strokes != null) {
				strokes.clear();
			}
			recording = false;
			lastRecordTime = -1;
			touchStartTime = -1;
		}
		pendingStrokes = null;
	}

	@Override
	@SuppressLint("NewApi")
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (event == null) return;
		event.getEventType();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// On API 30+ the broadcast receiver handles configuration changes instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			handleConfigurationChanged(newConfig);
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 方向調整與方向相關設定變更
	 */
	public final void handleConfigurationChanged(Configuration newConfig) {
		boolean rotated = updateRotation();
		OverlayGlassPad pad = glassPad;
		if (pad != null) {
			int newRotation = rotation;
			int oldRotation = pad.rotationIndex;
			// The pad position and size are saved under the old rotation before rotationIndex
			// switches.
			if (newRotation != oldRotation) {
				pad.savePadPos(oldRotation);
				pad.savePadSize(pad.rotationIndex);
			}
			pad.rotationIndex = newRotation;
			pad.padViews.updateVisibility(null, null, null);
			pad.loadPadSize(newRotation);
			pad.updateWindowSize(newRotation);
			if (!pad.loadPadPos(newRotation)) {
				OverlayGlassPad.PadListener listener = pad.listener;
				if (listener != null) {
					pad.setPadPos(listener.getDefaultPadPos(newRotation, pad.nativeWidth, pad.nativeHeight));
				}
			}
			OverlayGlassPad current = glassPad;
			int rot = rotation;
			current.padViews.applyRotation(rot);
			current.menuLayouts.applyRotation(rot);
			if (current.minimized) {
				current.updateMinimizedPosition();
				current.setWindowPoint(current.minimizedPosition);
				Point targetPos = current.normalPosition;
				if ((targetPos != null)
						&& (targetPos.x >= 0) && (targetPos.y >= 0)
						&& !current.isOnScreen(targetPos)
						&& current.attached) {
					current.moveToNormalPosition();
				}
			}
			OverlayGlassPad.PadListener listener = current.listener;
			if (listener != null) {
				if ((current.touchMode == 4) && !current.minimized) {
					int width = current.getPinchDistance(false);
					int height = current.getPinchDistance(true);
					int iconRes = current.getPinchIcon();
					float angle = current.getFlickAngle();
					listener.pinch(false, 0, 0, width, height, iconRes, angle, false);
				} else {
					// Outside touch mode 4, a zero-size pinch only hides the preview.
					listener.finishPinch(0, 0, 0.0f, 0);
				}
			}
			current.refreshViews();
			if (!current.minimized)
				current.padViews.setExpanded(true);
		}
		if (rotated) {
			updatePadVisibility(true);
		}
		GestureDispatcher runner = gestureDispatcher;
		if (runner != null)
			runner.updateDisplaySize();
		OverlayAccCursor cursor = accCursor;
		if ((cursor != null) && cursor.isAttachedToWindow()) {
			showCursor(cursorPos);
		}
	}

	/**
	 * 以最近使用的應用更新按鈕項目
	 */
	public final void updateRecentApps() {
		List<StoredItem> items = PrefsHelper.PadSettings.currentPad.items;
		if (items == null) {
			updateForegroundApp((StrApplication)getApplication());
			if (this.appCheckIntervalMs > 0) {
				handler.removeCallbacks(appCheckTask);
				handler.postDelayed(appCheckTask, this.appCheckIntervalMs);
			}
			return;
		}
		StrApplication app = (StrApplication)getApplication();
		if (app != null) {
			if (this.appCheckIntervalMs > 0)
				handler.removeCallbacks(appCheckTask);
			updateForegroundApp(app);
			final List<String> recentPackages = app.recentPackages;
			final String activePackage = app.lastPackage;
			if (recentPackages != null) {
				final int maxIndex = recentPackages.size() - 1;
				int activeIndex = (activePackage != null) ? recentPackages.indexOf(activePackage) : -1;
				for (StoredItem item : items) {
					if ((item != null) && (item.getValue() == 0)) {
						int id = item.id;
						if (id < 0) {
							// Id -1 takes the newest entry and lower ids go further back. Entries
							// at or before the active package shift down by one to skip it. For
							// example, with recent [a, b, c, d] and d active, id -1 gives c, id -2
							// gives b, and id -4 is out of range and cleared.
							int index = maxIndex - (-id - 1);
							if ((activeIndex >= 0) && (index <= activeIndex))
								index--;
							if ((index >= 0) && (index <= maxIndex)) {
								item.text = recentPackages.get(index);
								continue;
							}
							item.text = "";
							item.icon = null;
							item.title = null;
						}
					}
				}
			}
			PadConfig.fillItemIcons(items, app.getAppCache());
			AppInfoLoader.CacheListener listener = this.usageListener;
			AppInfoLoader loader = app.getAppCache();
			if (!loader.pendingPackages.isEmpty()) {
				WeakReference<?> ref = app.listenerRef;
				// The listener is held weakly by the app and is replaced only when it changed.
				if ((ref == null) || (ref.get() != listener)) {
					app.listenerRef = new WeakReference<>(listener);
				}
				loader.startLoading();
			}
			long timeout = this.appCheckIntervalMs;
			// The check reschedules itself while appCheckIntervalMs is positive.
			if (timeout > 0)
				handler.postDelayed(appCheckTask, timeout);
		}
	}

	/**
	 * 在指定位置繪製游標
	 */
	public final void drawCursor(Point point) {
		if (point == null) return;
		if (lastCursorPos == null)
			lastCursorPos = new Point(point.x, point.y);
		else
			lastCursorPos.set(point.x, point.y);
		int xMax = screenSize.x - 1;
		int yMax = screenSize.y - 1;
		// The cursor's position, kept in the natural orientation, is rotated into the current
		// display's, where the overlay window is placed. In rotations 1 and 3 the bounds are swapped.
		AccessibilityUtils.rotatePoint(lastCursorPos, rotation, xMax, yMax, 0);
		int icon = PadConfig.getCursorIcon(cursorStyle, moving, false);
		if (cursorDrawable == null)
			cursorDrawable = new ButtonIconSet(getResources(), icon);
		else
			cursorDrawable.setResource(getResources(), icon);
		Drawable drawable;
		int x;
		int y;
		int width;
		int height;
		if ((rotation != 1) && (rotation != 3)) {
			drawable = cursorDrawable.getIconForCorner(lastCursorPos, lastCursorPos.x, lastCursorPos.y, xMax, yMax);
			x = lastCursorPos.x;
			y = lastCursorPos.y;
			width = xMax;
			height = yMax;
		} else {
			x = lastCursorPos.x;
			y = lastCursorPos.y;
			drawable = cursorDrawable.getIconForCorner(lastCursorPos, x, y, yMax, xMax);
			width = yMax;
			height = xMax;
		}
		accCursor.setPosition(x, y, width, height, drawable, cursorIcon);
		accCursor.show();
		cursorDrawn = true;
	}

	/**
	 * 依據前景應用與螢幕方向更新控制面板的顯示
	 * 參數：
	 *   rotated  true=由方向變更呼叫
	 */
	public final void updatePadVisibility(boolean rotated) {
		boolean show;
		boolean minimize;
		if (PrefsHelper.PadSettings.visApp != 0) {
			String pkg = this.targetPackage;
			if ((pkg != null) && !pkg.equals(getPackageName())) {
				show = PrefsHelper.PadSettings.isAppHidden("@" + this.targetPackage);
				int mode = PrefsHelper.PadSettings.visApp;
				if (mode == 1) {
					minimize = false;
				} else if (mode == 2) {
					show = !show;
					minimize = false;
				} else if (mode == 3) {
					show = !show;
					minimize = true;
				} else {
					minimize = false;
					show = true;
				}
			} else {
				minimize = false;
				show = true;
			}
		} else {
			minimize = false;
			show = true;
		}
		if (!PrefsHelper.PadSettings.isOptionVisible(rotation)) {
			show = false;
			minimize = false;
		} else if ((PrefsHelper.PadSettings.visApp == 0) && rotated) {
			return;
		}
		OverlayGlassPad pad = glassPad;
		if ((pad != null) && pad.isAttachedToWindow()) {
			if (!show) {
				if (minimize) {
					glassPad.setMinimized(true);
				} else {
					scheduleIdle(0);
					scheduleHidePreview(0);
					removePad(true);
					// removePad stops the foreground-app check; it keeps running so the pad can
					// come back.
					if (appCheckIntervalMs > 0)
						handler.postDelayed(appCheckTask, appCheckIntervalMs);
				}
			} else {
				OverlayGlassPad current = glassPad;
				if (current.minimized)
					current.setMinimized(false);
			}
		} else if (show && active) {
			setupPad(false);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences pref = PrefsHelper.loadSettings(this, false);
		int mode;
		if (pref != null) {
			mode = AccessibilityUtils.getIntPref(pref, "traceexception", 1);
		} else
			mode = 1;
		if ((mode == 1) || (mode == 2)) {
			// 設定未捕獲錯誤處理
			Thread.setDefaultUncaughtExceptionHandler(getCrashReporter());
		}

		// 註冊螢幕狀態廣播接收器
		IntentFilter screenFilter = new IntentFilter("com.x0.welralio.simplepad.ACTION_SWITCH_ACTIVE");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			screenFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		}
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);
		ContextCompat.registerReceiver(this, screenReceiver, screenFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onDestroy() {
		clearCursor();
		hidePreview();
		preview = null;
		removePad(true);
		stopWorker(false);
		this.unregisterReceiver(screenReceiver);
		SharedPreferences p = prefs;
		if (p != null) {
			ButtonOverlayPrefs.saveButtonOverlay(p, active, enabled);
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
		StrApplication app = (StrApplication)getApplication();
		if (app != null) {
			app.listenerRef = null;
		}
		SharedPreferences reportPrefs = getCrashReporter().prefs;
		if (reportPrefs != null) {
			reportPrefs.edit().putLong("accstop", System.currentTimeMillis()).apply();
		}
		super.onDestroy();
	}

	@Override
	@SuppressLint("InlinedApi")
	public void onServiceConnected() {
		// Without overlay permission no overlay can be shown, so the service disables itself.
		if (AccessibilityUtils.needsOverlayPermission(this)) {
			Toast.makeText(this, R.string.toast_requireoverlaypermission, Toast.LENGTH_LONG).show();
			disableSelf();
			stopSelf();
			return;
		}
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		if (displayMetrics != null) {
			density = displayMetrics.density;
		}
		PrefsHelper.initDefaults(prefs = PrefsHelper.loadSettings(this, true));
		enabled = true;
		active = false;
		prefs.edit().putInt("pid", android.os.Process.myPid()).commit();
		calibrated = false;
		onSharedPreferenceChanged(prefs, null);
		prefs.registerOnSharedPreferenceChangeListener(this);
		SharedPreferences reportPrefs = getCrashReporter().prefs;
		if (reportPrefs != null) {
			reportPrefs.edit().putLong("accstart", System.currentTimeMillis()).apply();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		if (pref == null) return;
		boolean flag = true;
		// A null key means first setup. The service asks for no events and only its own package,
		// so onAccessibilityEvent receives nothing of use.
		if (key == null) {
			// 初始設定
			synchronized (this) {
				AccessibilityServiceInfo serviceInfo = new AccessibilityServiceInfo();
				serviceInfo.flags = AccessibilityServiceInfo.DEFAULT;
				serviceInfo.eventTypes = 0;
				serviceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
				serviceInfo.packageNames = new String[]{getPackageName()};
				setServiceInfo(serviceInfo);

				final PadConfig config = PrefsHelper.PadSettings.currentPad;
				int alpha = config.cursorAlpha;
				int iconIndex = config.cursorSkin;
				overlayMode = 1;
				overlayAlpha = alpha;
				cursorUpdateMs = 100;
				cursorHideDelayMs = 100;
				cursorStyle = iconIndex;
				cursorIcon = 0;
				setupCursor();
				setupPreview();

				if (!isCalibrating(pref)) {
					if (PrefsHelper.PadSettings.currentPad.hasLastConfigTime()) {
						startWorker();
						setupPad(true);
					}
					if ((ButtonOverlayPrefs.loadButtonOverlay(pref) & 2) == 0)
						flag = false;
					enabled = flag;
					ButtonOverlayPrefs.saveButtonOverlay(prefs, active, flag);
				} else {
					registerUnlockListener();
				}
			}
		} else if (key.equals("updateoverlay")) {
			// 變更控制面板
			synchronized (this) {
				OverlayGlassPad pad = glassPad;
				if (pad != null) {
					if (pad.isAttachedToWindow()) {
						removePad(true);
						// An attached pad is rebuilt entirely. A detached pad is updated in place.
						setupPad(false);
					} else {
						registerUnlockListener();
						PadConfig config = PrefsHelper.PadSettings.currentPad;
						glassPad.setPadState(config.state, config.cursorSkin, rotation);
						glassPad.setTint(config.getPadHue(),
								(config.buttonStyle >= 9) ? config.colorHue : 0);
						glassPad.setIcons(config.padAlpha,
								PadConfig.getBackgroundDrawable(config.padSkin),
								config.getButtonBackground(), R.drawable.ol_glassinfo);
						glassPad.setOshinagaki(config.items,
							config.flickDp, config.oshinagakiMode,
							PadConfig.getBackgroundDrawable(config.padSkin),
							(int)(((config.padSkin == 5) ? 2.0f : 0.0f) * density),
							config.padAlpha,
							handler, getThemedInflater(this));
						int count = config.countUnplacedItems();
						recentAppCount = (count <= 0) ? 0 : count;
						updateRecentApps();
					}
					// The cursor is hidden only when it is attached and its icon index changed.
					if ((cursorStyle == PrefsHelper.PadSettings.currentPad.cursorSkin) || !accCursor.isAttachedToWindow()) {
						flag = false;
					}
					PadConfig config = PrefsHelper.PadSettings.currentPad;
					cursorStyle = config.cursorSkin;
					int alpha = config.cursorAlpha;
					if (overlayAlpha != alpha) {
						overlayAlpha = alpha;
						setupCursor();
					}
					if (flag) {
						accCursor.hide();
					}
				} else {
					registerUnlockListener();
				}
				GestureDispatcher runner = gestureDispatcher;
				if (runner != null)
					runner.updateDisplaySize();
			}
		} else if (key.equals("updateoverlayc")) {
			// 變更控制面板位置
			synchronized (this) {
				OverlayGlassPad pad = glassPad;
				if (pad != null) {
					int orientation = rotation;
					pad.loadPadSize(orientation);
					pad.updateWindowSize(orientation);
					if (!pad.loadPadPos(orientation)) {
						OverlayGlassPad.PadListener listener = pad.listener;
						if (listener != null) {
							pad.setPadPos(listener.getDefaultPadPos(orientation, pad.nativeWidth, pad.nativeHeight));
						}
					}
					final PadConfig config = PrefsHelper.PadSettings.currentPad;
					int padW = glassPad.getNativeWidth();
					int padH = glassPad.getNativeHeight();
					int size = config.padAccel;
					moveStep = (size <= 0) ? PadConfig.computeSampleSize(screenSize, padW, padH) : size;
				}
			}
		} else if (key.equals("startcalib")
				    || key.equals("endcalib")) {
			synchronized (this) {
				if (isCalibrating(pref)) {
					if (active) {
						stopWorker(false);
						scheduleIdle(0);
						scheduleHidePreview(0);
						removePad(true);
						ButtonOverlayPrefs.saveButtonOverlay(prefs, active, enabled);
						registerUnlockListener();
					}
				} else if (!active) {
					startWorker();
					setupPad(false);
					enabled = true;
					ButtonOverlayPrefs.saveButtonOverlay(prefs, active, true);
				}
			}
		}
	}

	/**
	 * 取得錯誤日誌幫助工具，需要時建立
	 */
	public final CrashReporter getCrashReporter() {
		if (helper == null)
			helper = new CrashReporter(this);
		return helper;
	}

	/**
	 * 隱藏預覽
	 */
	public final void hidePreview() {
		OverlayPreview overlay = preview;
		if (overlay != null) {
			overlay.setVisibility(false);
			preview.update(null);
		}
	}

	/**
	 * 初始化手勢的背景作業
	 */
	public final boolean startWorker() {
		// Any previous thread and gesture are stopped first, so only one gesture thread exists.
		// The dispatcher and runner are reused across restarts.
		stopWorker(true);
		(gestureThread = new HandlerThread("simplepad")).start();
		gestureHandler = new Handler(gestureThread.getLooper());

		gestureCallback = new AccessibilityService.GestureResultCallback() {
			@Override
			public void onCancelled(GestureDescription gestureDescription) {
				super.onCancelled(gestureDescription);
				gestureCancelled = true;
				notifyGestureDone();
				StrokeRunner runner = strokeRunner;
				if (runner != null) {
					runner.idle = true;
				}
			}

			@Override
			public void onCompleted(GestureDescription gestureDescription) {
				super.onCompleted(gestureDescription);
				gestureCompleted = true;
				notifyGestureDone();
			}
		};

		if (gestureDispatcher == null) {
			gestureDispatcher = new GestureDispatcher(new DisplayInfo(getBaseContext()));
			gestureWaiting = false;
		}

		if (strokeRunner == null) {
			strokeRunner = new StrokeRunner();
		}

		active = true;
		return true;
	}

	/**
	 * 派發手勢，需要時等待結果
	 * 參數：
	 *   description  手勢
	 *   segment  游標播放的資料，可為null
	 *   wait   true=等待手勢完成或取消
	 */
	public final void dispatchAndWait(GestureDescription description, StrokeSegment segment, boolean wait) {
		// Must run off the main thread. The result callback is posted through `handler`, so
		// waiting on that thread would never be woken. Both result flags are cleared before
		// dispatching, so a callback from an earlier gesture cannot count for this one.
		gestureCompleted = false;
		gestureCancelled = false;
		System.currentTimeMillis();
		if (wait) {
			// Only one caller may wait at a time. If another wait is already in progress, this
			// gesture is not dispatched at all.
			if (gestureWaiting) {
				return;
			}
			gestureWaiting = true;
		}
		if (segment != null) {
			StrokeRunner runner = this.strokeRunner;
			if (runner != null) {
				handler.removeCallbacks(runner);
				if (this.strokeRunner.enqueue(segment, SystemClock.uptimeMillis())) {
					handler.post(this.strokeRunner);
				}
			}
		}
		// A gesture the system refuses gets no callback, so it counts as cancelled at once.
		if (!dispatchGesture(description, gestureCallback, handler)) {
			gestureCancelled = true;
			notifyGestureDone();
		}
		// The callback may already have set a result flag by this point, and then there is no
		// wait.
		if (wait && !gestureCancelled && !gestureCompleted) {
			// notifyGestureDone clears gestureWaiting under the same lock. The while loop
			// therefore returns even when the notify came before wait(), and it also survives
			// spurious wakeups.
			synchronized (waitLock) {
				try {
					// 回呼可能在進入等待前就已到達
					while (gestureWaiting)
						waitLock.wait();
				} catch (InterruptedException e) {}
			}
		}
	}

	/**
	 * 游標回到螢幕中央
	 */
	public final void centerCursor() {
		Point pos = cursorPos;
		Point size = screenSize;
		pos.x = size.x / 2;
		pos.y = size.y / 2;
		// lastPos is set just outside the screen, so it never equals a cursor position, which is
		// always clamped to size - 1.
		lastPos.set(size.x, size.y);
	}

	/**
	 * 清除附加圖示並繪製游標
	 */
	public final void showCursor(Point pos) {
		cursorIcon = 0;
		drawCursor(pos);
	}

	/**
	 * 延遲隱藏游標
	 */
	public final void scheduleIdle(long delay) {
		handler.removeCallbacks(idleTask);
		handler.postDelayed(idleTask, delay);
	}

	/**
	 * 延遲隱藏預覽
	 */
	public final void scheduleHidePreview(long delay) {
		handler.removeCallbacks(hideOverlayTask);
		handler.postDelayed(hideOverlayTask, delay);
	}

	/**
	 * 喚醒等待手勢結果的執行緒
	 */
	public final void notifyGestureDone() {
		// This is a cheap exit when nobody is blocked. The flag is cleared and notifyAll is called
		// under waitLock so the waiting loop in dispatchAndWait sees the change.
		if (!gestureWaiting) return;
		synchronized (waitLock) {
			gestureWaiting = false;
			waitLock.notifyAll();
		}
	}

	/**
	 * 更新並返回目前螢幕尺寸
	 */
	public final Point updateScreenSize() {
		Point size = DisplaySizes.getScreenSize(this);
		if (screenSize == null)
			screenSize = new Point(size.x, size.y);
		else
			screenSize.set(size.x, size.y);
		return screenSize;
	}

	/**
	 * 取得套用 AppCompat 主題的 LayoutInflater
	 */
	public final LayoutInflater getThemedInflater(Context ctx) {
		return LayoutInflater.from(new ContextThemeWrapper(ctx, R.style.AppCompatTheme));
	}

	/**
	 * 返回可使用的最大記錄編號
	 */
	public final int getMaxRecordIndex() {
		int index = PrefsHelper.PadSettings.recPlayCount - 1;
		// Until the device has been unlocked, only slot 0 is usable. Zero record slots gives -1,
		// which disables recording.
		return !calibrated ? Math.min(index, 0) : index;
	}

	/**
	 * true=校準進行中
	 */
	public final boolean isCalibrating(SharedPreferences pref) {
		long start = pref.getLong("startcalib", 0);
		if (start == 0) return false;
		// Calibration is in progress when a start time exists and is not older than the end time.
		return (start >= pref.getLong("endcalib", 0));
	}

	@Override
	public void onInterrupt() {
	}

	/**
	 * 停止游標的顯示
	 */
	public final void clearCursor() {
		Runnable runnable = idleTask;
		if (runnable != null)
			handler.removeCallbacks(runnable);
		OverlayAccCursor cursor = accCursor;
		if (cursor != null)
			cursor.hide();
		if (cursorDrawable != null) {
			cursorDrawable = null;
		}
	}

	/**
	 * 依照播放的筆劃移動游標
	 */
	public class StrokeRunner implements Runnable {
		/** 存放當前游標座標 */
		public float[] newLoc = {0, 0};
		/** 待播放的筆劃 */
		public final LinkedList<StrokeSegment> queue = new LinkedList<StrokeSegment>();
		/** true = 沒有要播放的筆劃 */
		public boolean idle = true;

		@Override
		public void run() {
			// Once a cancelled gesture marks the runner idle, it only schedules the idle task and
			// draws nothing more.
			if (idle) {
				postIdleTask(AccService.this, 0);
				return;
			}
			long now = SystemClock.uptimeMillis();
			StrokeSegment item;
			synchronized (queue) {
				if (queue.size() <= 0) return;
				item = queue.getFirst();
			}
			if (item == null) return;
			// The head segment has not started yet, so the runner re-posts itself for that
			// segment's start time.
			if (now < item.startTime) {
				// 等待開始時間
				handler.removeCallbacks(this);
				handler.postAtTime(this, item.startTime);
				return;
			}
			// Segments whose successor has already started are dropped, and null successors are
			// removed. After this, only the latest started segment remains at the head.
			synchronized (queue) {
				if (queue.size() > 1) {
					// 略過已經開始的筆劃之前的筆劃
					StrokeSegment nextStroke = queue.get(1);
					do {
						if ((nextStroke != null) && (now < nextStroke.startTime)) {
							break;
						}
						if (nextStroke == null) {
							queue.remove(1);
						} else {
							queue.pollFirst();
							item = nextStroke;
						}
						if (queue.size() > 1)
							nextStroke = queue.get(1);
					} while (queue.size() > 1);
				}
			}
			// item.endTime is used as the segment's duration, so the stop time is startTime +
			// endTime.
			long duration = item.endTime;
			long startTime = item.startTime;
			final long stepStopTime = duration + startTime;
			if (now >= stepStopTime) {
				// 移動至最終點
				float[] position = item.position;
				if ((position != null) || (item.measure != null)) {
					float[] loc = newLoc;
					PathMeasure measure = item.measure;
					float length;
					if ((measure != null) && ((length = item.length) != 0.0f)) {
						measure.getPosTan(length, loc, null);
					} else if (position != null) {
						loc[0] = position[0];
						loc[1] = position[1];
					}
				} else {
					// A segment without a path or position falls back to its midpoint, but only
					// while the cursor has not been placed yet (both coordinates ≤ 0).
					if ((newLoc[0] <= 0) && (newLoc[1] <= 0)) {
						item.getMidpoint(newLoc);
					}
				}
				updateCursorAt(AccService.this, newLoc, item.max_x, item.max_y, item.private_mode);
				handler.removeCallbacks(idleTask);
				accCursor.show();
				scheduleIdle(cursorHideDelayMs);

				// 前進到下一個筆劃
				synchronized (queue) {
					// The finished segment is removed. The next one is scheduled at its own start
					// time, or at once if that time has passed.
					queue.pollFirst();
					if (queue.size() > 0) {
						StrokeSegment next = queue.getFirst();
						if (next != null) {
							handler.removeCallbacks(this);
							long nextStart = next.startTime;
							if (now < nextStart) {
								handler.postAtTime(this, nextStart);
							} else {
								handler.post(this);
							}
						}
					}
					return;
				}
			}
			// 計算目標位置
			float[] position = item.position;
			if ((position != null) || (item.measure != null)) {
				float[] loc = newLoc;
				long timeGap = now - startTime;
				PathMeasure measure = item.measure;
				if ((measure != null) && (item.length != 0.0f)) {
					long elapsed = (timeGap < 0) ? 0 : timeGap;
					measure.getPosTan(item.speed * elapsed, loc, null);
				} else if (position != null) {
					loc[0] = position[0];
					loc[1] = position[1];
				}
			} else {
				if ((newLoc[0] <= 0) && (newLoc[1] <= 0)) {
					item.getMidpoint(newLoc);
				}
			}
			// 更新游標
			updateCursorAt(AccService.this, newLoc, item.max_x, item.max_y, item.private_mode);
			handler.removeCallbacks(idleTask);
			accCursor.show();

			// 安排下次游標更新
			long deltaT = stepStopTime - now;
			handler.removeCallbacks(this);
			long delay = cursorUpdateMs;
			// The next update comes after cursorUpdateMs, or sooner when the segment ends first. For
			// example, cursorUpdateMs 100 with 40 ms left posts after 40 ms.
			if (delay > deltaT) {
				handler.postDelayed(this, Math.max(0, deltaT));
			} else
				handler.postDelayed(this, delay);
		}

		/**
		 * 加入要播放的筆劃
		 * 回傳：成功便為 true
		 */
		public boolean enqueue(final StrokeSegment item, long startTime) {
			if (item == null) return false;
			// startTime is relative to the segment before this call and absolute in uptime after
			// it. Enqueuing the same segment twice would shift it twice.
			item.startTime += startTime;
			synchronized (queue) {
				queue.addLast(item);
			}
			idle = false;
			return true;
		}
	}

	/**
	 * 在背景執行緒依序派發手勢
	 */
	public class GestureDispatcher implements Runnable {
		/** true = 播放時顯示游標 */
		public boolean withCursor;
		/** true = 完成後通知控制面板 */
		public boolean notifyDone;
		/** true = 完成後重新顯示游標 */
		public boolean reshowCursor;
		/** 顯示參數快取 */
		public DisplayInfo displayInfo;
		/** true = 背景執行中 */
		public boolean running;
		/** true = 已中止或失敗 */
		public boolean finished;
		/** 播放中的手勢軌跡 */
		public GestureTrace trace;
		/** 剩餘重複次數 */
		public int remaining;
		/** 重複播放間隔 */
		public int delay;

		/**
		 * 更新快取的螢幕尺寸
		 */
		public void updateDisplaySize() {
			DisplayInfo info = displayInfo;
			if (info == null) return;
			Point newSize = DisplaySizes.getScreenSize(info.context);
			Point oldSize = info.size;
			// The size Point is shared with the dispatcher, so it is updated in place rather than
			// replaced.
			if ((oldSize.x != newSize.x) || (oldSize.y != newSize.y)) {
				oldSize.set(newSize.x, newSize.y);
			}
		}

		@Override
		public void run() {
			// This re-entry guard pairs with offerStrokes, which refuses new strokes while running
			// is true, so the trace cannot be swapped mid-playback.
			if (running || (trace == null)) return;
			running = true;
			finished = false;
			do {
				// 重置狀態
				GestureTrace current = trace;
				current.index = 0;
				LinkedList<GestureDescription.StrokeDescription> continued = current.strokes;
				if (continued == null) {
					current.strokes = new LinkedList<GestureDescription.StrokeDescription>();
				} else {
					continued.clear();
				}
				current.startTime = SystemClock.uptimeMillis();
				while (!finished) {
					GestureTrace playing = trace;
					DisplayInfo info = this.displayInfo;
					Display display = info.display;
					if (display == null) {
						display = ((WindowManager)info.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
						info.display = display;
					}
					// The display's rotation is read on every step, so a rotation during playback
					// applies to the next step.
					int rot = (display != null) ? (info.display.getRotation() & 3) : -1;
					Point size = this.displayInfo.size;
					boolean showCursor = withCursor && (overlayMode != 0);
					int index = playing.index;
					GestureStep step;
					if ((index >= 0) && (index < playing.records.size())) {
						if (playing.records.get(playing.index) == null) {
							step = null;
						} else {
							StrokeRecord entry = playing.records.get(playing.index);
							int elapsed = (int)(SystemClock.uptimeMillis() - playing.startTime);
							build: {
								if (entry != null) {
									// An entry that ends beyond the maximum gesture duration
									// cannot be dispatched yet, so a tap gesture of the remaining
									// length stands in as a sleep. With M the maximum, maxEnd = M
									// + 3000 and elapsed = 1000, the step waits 2000 ms.
									if (entry.maxEnd - elapsed > GestureDescription.getMaxGestureDuration()) {
										// 超過手勢最長時間時先等待
										int wait = (int)(entry.maxEnd - GestureDescription.getMaxGestureDuration()) - elapsed;
										long waitLong = wait;
										// A single wait step is capped just below the maximum
										// duration. Longer waits are split over several passes.
										if (waitLong >= GestureDescription.getMaxGestureDuration()) {
											int maxWait = (int)(GestureDescription.getMaxGestureDuration() - 1);
											step = new GestureStep(GestureTrace.createTapGesture(maxWait), null, true, maxWait);
										} else {
											int untilStart;
											// When the wait is short (under 200 ms) but the
											// entry's first point is still 500 ms or more away,
											// only half of that gap is waited. For example,
											// untilStart 800 gives a 400 ms step.
											if ((wait < 200) && ((untilStart = entry.minStart - elapsed) >= 500)) {
												int half = untilStart / 2;
												step = new GestureStep(GestureTrace.createTapGesture(half), null, true, half);
											} else {
												step = new GestureStep(GestureTrace.createTapGesture(waitLong), null, true, wait);
											}
										}
									} else if ((entry.startTime & 2) == 0) {
										// 滑動手勢
										if (entry.points == null) {
											step = null;
										} else {
											GestureDescription.Builder builder = new GestureDescription.Builder();
											int count = entry.points.size();
											boolean added = false;
											long longest = 0;
											long firstStart = 0;
											long firstDuration = 0;
											Path firstPath = null;
											StrokePoints firstPoints = null;
											for (int n = 0; n < count; n++) {
												StrokePoints points = entry.points.get(n);
												if (points != null) {
													int pointsStart = points.startTime;
													long start = pointsStart - elapsed;
													if (start < 0) {
														start = 0;
													}
													long end = start + points.endTime - pointsStart;
													if (longest < end) {
														longest = end;
													}
													// Points are stored as fractions of the screen and
													// are scaled by size - 1. For example, x = 0.5 on a
													// 1080 px width gives 539.5. The result is clamped
													// so it never leaves the screen.
													float xMax = size.x - 1.0f;
													float yMax = size.y - 1.0f;
													Path path;
													if (points.count <= 0) {
														path = null;
													} else {
														path = new Path();
														PointF pt = new PointF();
														if (rot == 0) {
															pt.set(points.xs[0] * xMax, points.ys[0] * yMax);
															StrokePoints.clamp(pt, xMax, yMax);
															path.moveTo(pt.x, pt.y);
															for (int k = 1; k < points.count; k++) {
																pt.set(points.xs[k] * xMax, points.ys[k] * yMax);
																StrokePoints.clamp(pt, xMax, yMax);
																path.lineTo(pt.x, pt.y);
															}
														} else {
															float width;
															float height;
															if ((rot != 1) && (rot != 3)) {
																width = xMax;
																height = yMax;
															} else {
																height = xMax;
																width = yMax;
															}
															pt.set(points.xs[0] * xMax, points.ys[0] * yMax);
															StrokePoints.rotate(pt, rot, xMax, yMax);
															StrokePoints.clamp(pt, width, height);
															path.moveTo(pt.x, pt.y);
															for (int k = 1; k < points.count; k++) {
																pt.set(points.xs[k] * xMax, points.ys[k] * yMax);
																StrokePoints.rotate(pt, rot, xMax, yMax);
																StrokePoints.clamp(pt, width, height);
																path.lineTo(pt.x, pt.y);
															}
														}
													}
													// StrokeDescription rejects a non-positive duration,
													// so a single-sample stroke is given 1 ms.
													long duration = points.endTime - points.startTime;
													if (duration <= 0) {
														duration = 1;
													}
													if (firstPoints == null) {
														firstPoints = points;
														firstPath = path;
														firstStart = start;
														firstDuration = duration;
													}
													GestureDescription.StrokeDescription description;
													if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
														GestureDescription.StrokeDescription previous;
														// Flag bit 2 marks points that continue the previous
														// entry's stroke. On API 26+ that stroke is taken
														// from playing.strokes and extended. Strokes that
														// will continue are queued again for the next entry.
														// Below API 26 each entry starts fresh strokes.
														if ((points.flags & 2) != 0) {
															previous = playing.strokes.pollFirst();
														} else {
															previous = null;
														}
														if (previous != null) {
															description = previous.continueStroke(path, start, duration,
																	points.willContinue());
														} else {
															description = new GestureDescription.StrokeDescription(path,
																	start, duration, points.willContinue());
														}
														if (points.willContinue() && (description != null)) {
															playing.strokes.addLast(description);
														}
													} else {
														description = new GestureDescription.StrokeDescription(path,
																start, duration);
													}
													builder.addStroke(description);
													added = true;
												}
											}
											if (!added) {
												step = null;
											} else {
												GestureDescription gesture = builder.build();
												StrokeSegment segment = (showCursor && (firstPath != null))
														? new StrokeSegment(firstPath, firstStart, firstDuration, size, rot) : null;
												step = new GestureStep(gesture, segment, false, (int)longest);
											}
										}
									} else {
										// 按鍵事件
										int wait = entry.maxEnd - elapsed;
										if (wait < 0) {
											wait = 0;
										} else if (wait > 125) {
											step = new GestureStep(GestureTrace.createTapGesture(wait), null, true, wait);
											break build;
										}
										int keyCode = entry.endTime;
										int action;
										if (keyCode == KeyEvent.KEYCODE_HOME) {
											action = GLOBAL_ACTION_HOME;
										} else if (keyCode == KeyEvent.KEYCODE_BACK) {
											action = GLOBAL_ACTION_BACK;
										} else if (keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
											action = GLOBAL_ACTION_RECENTS;
										} else {
											action = 0;
										}
										if (action == 0) {
											step = null;
										} else {
											StrokeSegment segment;
											if (showCursor) {
												segment = new StrokeSegment(action, wait, 0L, size, rot);
											} else {
												segment = null;
											}
											step = new GestureStep(action, segment, wait);
										}
									}
								} else {
									step = null;
								}
							}
							// Steps with state 2 leave the index unchanged. The same entry is
							// built again after that step finishes, with the new elapsed time.
							if ((step != null) && (step.state != GestureStep.STATE_SENT)) {
								playing.index++;
							}
						}
					} else {
						step = null;
					}
					// A null step ends this pass. It counts as a failure only when the index
					// stopped before the end of the records. Reaching the end normally lets the
					// repeat loop continue.
					if (step == null) {
						GestureTrace done = trace;
						if (done.index != done.records.size()) {
							finished = true;
						}
						break;
					}
					if (finished) {
						break;
					}
					finished = !performStep(AccService.this, step);
				}
				// remaining is decremented after every pass. A repeat of 0 or 1, as used by
				// performAction and finishPinch, plays exactly once.
				if (--remaining > 0) {
					int interval = this.delay;
					if (interval > 0) {
						// 重複播放前等待
						GestureDescription waitGesture = GestureTrace.createTapGesture(interval);
						boolean success = false;
						if (waitGesture != null) {
							dispatchAndWait(waitGesture, null, true);
							success = !gestureCancelled;
						}
						finished = !success;
					}
				}
			} while ((!finished) && (remaining > 0));
			running = false;
			// run executes on the gesture thread, so the pad refresh is posted to the main
			// handler.
			if (notifyDone) {
				handler.post(() -> {
					OverlayGlassPad pad = glassPad;
					if ((pad != null) && !pad.minimized)
						pad.padViews.setExpanded(true);
				});
			}
			// The cursor is shown again after cursorHideDelayMs - 50 ms, with a minimum of 50 ms. For
			// example, cursorHideDelayMs 100 gives 50 ms.
			if (reshowCursor) {
				handler.postDelayed(() -> showCursor(cursorPos), Math.max(cursorHideDelayMs - 50, 50));
			}
		}

		public GestureDispatcher(DisplayInfo info) {
			displayInfo = info;
			running = false;
			finished = false;
			trace = null;
			remaining = 0;
			delay = 500;
		}

		/**
		 * 設定要播放的手勢，未執行中時才接受
		 * 參數：
		 *   strokes  手勢軌跡
		 *   repeat  重複次數
		 *   delay  重複播放間隔
		 *   withCursor  true=播放時顯示游標
		 *   notify  true=完成後通知控制面板
		 *   reshowCursor  true=完成後重新顯示游標
		 * 回傳：成功便為 true
		 */
		public synchronized boolean offerStrokes(GestureTrace strokes, int repeat, int delay,
			boolean withCursor, boolean notify, boolean reshowCursor) {
			boolean success;
			// The new trace is accepted only when no playback is running. The caller must post the
			// dispatcher only after this returns true.
			if (!running) {
				this.trace = strokes;
				this.remaining = repeat;
				// The delay between repeats is never below 50 ms.
				this.delay = Math.max(delay, 50);
				this.withCursor = withCursor;
				this.notifyDone = notify;
				this.reshowCursor = reshowCursor;
				success = true;
			} else {
				success = false;
			}
			return success;
		}
	}

	/**
	 * 螢幕顯示資訊
	 */
	public static class DisplayInfo {
		public Display display;
		public Context context;
		public Point size;

		public DisplayInfo(Context context) {
			this.context = context;
			size = DisplaySizes.getScreenSize(context);
		}
	}
}
