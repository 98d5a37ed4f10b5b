/*
 * Shows a draggable icon over other apps through WindowManager; tapping it opens a full-screen
 * panel of log text, and tapping it again closes the panel. init must run first: once per process
 * it builds the static window manager, layout params, touch listener and inflated views. onResume
 * then reads the screen size and adds the icon, and onDestroy removes the icon and any open panel.
 * The touch listener drives dragging, opening and closing, and posts to floatViewHandler after
 * each release so an icon resting on an edge is half hidden. While the panel is open, a broadcast
 * receiver replaces its text with each new log.
 */
package com.norlavex.manager.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norlavex.manager.background.AGMWatcherService;
import com.norlavex.manager.utils.AGMResUtil;

/**
 * Most state is static, so every instance shares one set of windows and one set of views; isShow
 * and the touch offsets are per instance.
 */
public class AGMWatcherView implements View.OnClickListener {
	
	/**
	 * 自由移动模式
	 */
	public static final int MODEL_FREEDOM = 0;
	/**
	 * 自动横向移动的模式
	 */
	public static final int MODEL_AUTO_HORIZONTAL = 1;
	/**
	 * 自动纵向移动的模式
	 */
	public static final int MODEL_AUTO_VERTICAL = 2;
	
	/**
	 * A new receiver is made on each open and unregistered on each close, so only the latest one
	 * is held here.
	 */
	private AGMWatcherReceiver receiver = null;
	private Context mContext = null;
	
	/**
	 * Set from each broadcast and reset to empty when the panel is closed by tapping the icon.
	 */
	private static String currentLogText = ""; // 当前日志信息内容
	private static int floatViewModel = MODEL_FREEDOM; // 悬浮按钮的模式
	private static WindowManager windowManager;
	/**
	 * Created once and reused on every add and update: the first is for the full-screen panel, the
	 * second for the icon.
	 */
	private static WindowManager.LayoutParams watcherLayoutParams, iconLayoutParams; 
	private static LinearLayout iconLinearLayout, menuLinearLayout;
	
	private static View.OnTouchListener iconOnTouchListener;
	/**
	 * A move must pass 20 px from the down point on either axis before the icon follows. For
	 * example, down at (100,100) and move to (115,130) gives dy 30 > 20, so it drags.
	 */
	private static final int touchMoveRange = 20; // 浮动按钮可处理拖动的最小距离
	private int lastTouchX = 0;
	private int lastTouchY = 0;
	/**
	 * Distance from the finger to the icon's top-left at touch down, kept so the icon does not
	 * jump under the finger while dragging.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Logical top-left of the icon, always kept on screen; the handler may draw it half a width
	 * off-screen without changing these.
	 */
	private static int moveToX = 0; // 按钮将要移动到的X坐标
	private static int moveToY = 0; // 按钮将要移动到的Y坐标
	private boolean isShow = false; // 是否显示
	private boolean isClickIcon = false; // 是否点击了按钮图标
	
	/**
	 * Real display size in pixels from setScreenPoint, used to clamp drags and to pick a side.
	 */
	private static int screenX = 0;
	private static int screenY = 0;
	private static DisplayMetrics displayMetrics;
	
	/**
	 * True while menuLinearLayout is attached; it blocks dragging and half-hiding and tells
	 * hideFloatView to remove the panel.
	 */
	private static boolean isOpenMenu = false; // 是否已经打开菜单
	private static boolean isLeft = true;

	private static ImageView ivIcon;
	private static ScrollView svWatcherContent;
	/**
	 * IDs are looked up by name at runtime through AGMResUtil; onClick compares against them.
	 */
	private int svWatcherContentId;
	private static TextView tvWatcherContent;
	private int tvWatcherContentId;
	private ImageButton ibWatcherClose;
	private int ibWatcherCloseId;
	private ImageButton ibWatcherClean;
	private int ibWatcherCleanId;
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if(viewId == ibWatcherCloseId) {
			// 隐藏日志悬浮窗
			windowManager.removeViewImmediate(menuLinearLayout);
			if(receiver != null && mContext != null) {
				mContext.unregisterReceiver(receiver);
			}
			isOpenMenu = false;
		} else if(viewId == ibWatcherCleanId) {
			// Raises a static flag on AGMWatcherService and empties the shown text; currentLogText
			// is left as is.
			AGMWatcherService.isStartClean = true;
			tvWatcherContent.setText("");
		}
	}
	
	public void onResume() {
		// Re-reads the screen size before the icon is added, so clamping uses the current
		// orientation.
		setScreenPoint();
		showFloatView();
		autoScroll(svWatcherContent, tvWatcherContent);
	}

	public void onDestroy() {
		hideFloatView();
	}
	
	/**
	 * Because of the null checks, later calls only replace mContext; the views, listener and
	 * params stay as the first call built them.
	 */
	public void init(final Context context) {
		// 初始化Context
		mContext = context;
		
		// 总窗口服务
		if(windowManager == null) {
			// Takes the window service from the application context, not from the passed context.
			windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			setScreenPoint();
			
			floatViewModel = MODEL_FREEDOM;
			displayMetrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		}
		
		// 日志内容布局参数
		if(watcherLayoutParams == null) {
			watcherLayoutParams = new LayoutParams();
			// From Android 8.0 an app's floating windows must be application overlays.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				setType(watcherLayoutParams, LayoutParams.TYPE_APPLICATION_OVERLAY);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				setType(watcherLayoutParams, LayoutParams.TYPE_SYSTEM_ALERT);
	        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        	setType(watcherLayoutParams, LayoutParams.TYPE_SYSTEM_ALERT);
	        } else {
	        	setType(watcherLayoutParams, LayoutParams.TYPE_SYSTEM_ALERT);
	        }
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// The flag sets differ only in the translucent status and navigation bits, which
				// are added from KitKat on.
				setFlags(watcherLayoutParams, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_TRANSLUCENT_STATUS | LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
	        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        	setFlags(watcherLayoutParams, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_TRANSLUCENT_STATUS | LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
	        } else {
	        	setFlags(watcherLayoutParams, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_FULLSCREEN);
	        }
			
			setGravity(watcherLayoutParams, Gravity.LEFT | Gravity.TOP);
			// The panel fills the screen from the top-left corner.
			setPoint(watcherLayoutParams, 0, 0);
			setWidth(watcherLayoutParams, LayoutParams.MATCH_PARENT);
			setHeight(watcherLayoutParams, LayoutParams.MATCH_PARENT);
			watcherLayoutParams.format = PixelFormat.RGBA_8888;
		}
		
		// 悬浮图标布局参数
		if(iconLayoutParams == null) {
			iconLayoutParams = new LayoutParams();
			
			// From Android 8.0 an app's floating windows must be application overlays.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				setType(iconLayoutParams, LayoutParams.TYPE_APPLICATION_OVERLAY);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				setType(iconLayoutParams, LayoutParams.TYPE_SYSTEM_ALERT);
	        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        	setType(iconLayoutParams, LayoutParams.TYPE_SYSTEM_ALERT);
	        } else {
	        	setType(iconLayoutParams, LayoutParams.TYPE_SYSTEM_ALERT);
	        }
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				setFlags(iconLayoutParams, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_TRANSLUCENT_STATUS | LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
	        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        	setFlags(iconLayoutParams, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_TRANSLUCENT_STATUS | LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
	        } else {
	        	setFlags(iconLayoutParams, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_FULLSCREEN);
	        }
			
			setGravity(iconLayoutParams, Gravity.LEFT | Gravity.TOP);
			// The icon starts at the static moveToX and moveToY: 0,0 on first use, otherwise the
			// last drag position.
			setPoint(iconLayoutParams, moveToX, moveToY);
			
			
			setWidth(iconLayoutParams, LayoutParams.WRAP_CONTENT);
			setHeight(iconLayoutParams, LayoutParams.WRAP_CONTENT);
			iconLayoutParams.format = PixelFormat.RGBA_8888;
			
			iconOnTouchListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					v.performClick();
					
					// 获取移动的点
					int currentTouchX = (int) event.getRawX();
					// 获取移动的点
					int currentTouchY = (int) event.getRawY();
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastTouchX = currentTouchX;
						lastTouchY = currentTouchY;
						offsetX = currentTouchX - moveToX;
						offsetY = currentTouchY - moveToY;
						
						// With the icon 120 px wide at moveToX 300, a touch at raw x 350 gives
						// offsetX 50 and counts as on the icon; full alpha restores a half-hidden
						// icon.
						if(offsetX <= ivIcon.getMeasuredWidth() && offsetY <= ivIcon.getMeasuredHeight()) {
							isClickIcon = true;
							setAlpha(iconLayoutParams, 1.0f);
							windowManager.updateViewLayout(iconLinearLayout, iconLayoutParams);
						} else {
							isClickIcon = false;
						}
						break;
					case MotionEvent.ACTION_UP:
						if(isClickIcon) { // 点击悬浮按钮
							if(!isOpenMenu) {
								if(isLeft) {
									// Puts the icon back at its logical position, undoing the
									// half-width shift the handler applies at an edge.
									setPoint(iconLayoutParams, moveToX, moveToY);
									windowManager.updateViewLayout(iconLinearLayout, iconLayoutParams);
									
									// 显示日志悬浮窗
									setPoint(watcherLayoutParams, 0, 0);
									// addView fails if the view is already attached, so every open
									// must be matched by a removeViewImmediate on close.
									windowManager.addView(menuLinearLayout, watcherLayoutParams);
								} else {
									setPoint(iconLayoutParams, moveToX, moveToY);
									windowManager.updateViewLayout(iconLinearLayout, iconLayoutParams);

									// 显示日志悬浮窗
									setPoint(watcherLayoutParams, 0, 0);
									windowManager.addView(menuLinearLayout, watcherLayoutParams);
								}
								
								// 注册广播接收器，获取当前日志信息
								receiver = new AGMWatcherReceiver();
								IntentFilter intentFilter = new IntentFilter();
								intentFilter.addAction("com.norlavex.watcher.log");
								// From Android 13 the flag keeps the receiver from getting
								// broadcasts sent by other apps.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
									mContext.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
								} else {
									mContext.registerReceiver(receiver, intentFilter);
								}
								
								// 滚动到底部显示最新日志
								autoScroll(svWatcherContent, tvWatcherContent);
								isOpenMenu = true;
							} else {
								// 点击后再次关闭按钮
								if((currentTouchX - moveToX) > 0 && (currentTouchX - moveToX) <= ivIcon.getMeasuredWidth()
										&& (currentTouchY - moveToY) > 0 && (currentTouchY - moveToY) <= ivIcon.getMeasuredHeight()) {
									setPoint(iconLayoutParams, moveToX, moveToY);
									windowManager.updateViewLayout(iconLinearLayout, iconLayoutParams);
									
									// 隐藏日志悬浮窗
									windowManager.removeViewImmediate(menuLinearLayout);
									
									// 注销广播接收器
									if(receiver != null && mContext != null) {
										mContext.unregisterReceiver(receiver);
									}
									
									currentLogText = "";
									isOpenMenu = false;
								}
							}
						} else {
							// 判断悬浮按钮靠左还是靠右
							updateFloatViewSide(floatViewModel);
						}
						isClickIcon = false;
						// Every release asks the handler whether to half-hide the icon.
						floatViewHandler.sendEmptyMessage(0);
						break;
					case MotionEvent.ACTION_MOVE:
						if(!isOpenMenu) {
							// lastTouchX is not updated during moves, so once the threshold is
							// passed, every later move follows the finger.
							if(Math.abs(lastTouchX - currentTouchX) > touchMoveRange || Math.abs(lastTouchY - currentTouchY) > touchMoveRange)  {
								moveToX = currentTouchX - offsetX;
								moveToY = currentTouchY - offsetY;
								
								// Clamps the icon on screen. With screenX 1080 and width 120, a
								// computed moveToX of 1000 becomes 960.
								if(moveToX < 0) {
									moveToX = 0;
								}
								if(moveToY < 0) {
									moveToY = 0;
								}
								if((moveToX + ivIcon.getMeasuredWidth()) > screenX) {
									moveToX = screenX - ivIcon.getMeasuredWidth();
								}
								if((moveToY + ivIcon.getMeasuredHeight()) > screenY) {
									moveToY = screenY - ivIcon.getMeasuredHeight();
								}
								
								setPoint(iconLayoutParams, moveToX, moveToY);
								windowManager.updateViewLayout(iconLinearLayout, iconLayoutParams);
								// A real drag turns the gesture into a non-click, so its release
								// goes to the side update.
								isClickIcon = false;
							}
						}
						break;
					}
					return true;
				}
		    };
		    
		    // 初始化Views
		    initViews(context);
		}
	}
	
	/**
	 * The no-argument Handler uses the Looper of the thread that first loads this class.
	 */
	private static final Handler floatViewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			// 处理悬浮按钮Icon半隐藏效果
        	if(isLeft) { // 靠左侧显示时，半透明显示并且X坐标不大于0
        		// Half-hides only when the icon is flush with the edge. Width 120 at moveToX 0 is
        		// drawn at x -60 with alpha 0.5; on the right, moveToX 960 on a 1080 screen is
        		// drawn at 1020.
        		if(!isOpenMenu && moveToX <= 0) {
        			setAlpha(iconLayoutParams, 0.5f);
        			setPoint(iconLayoutParams, moveToX - ivIcon.getMeasuredWidth() / 2, moveToY);
        			windowManager.updateViewLayout(iconLinearLayout, iconLayoutParams);
        		}
        	} else {
    			if(!isOpenMenu && (moveToX + ivIcon.getMeasuredWidth()) >= screenX) {
    				setAlpha(iconLayoutParams, 0.5f);
    				setPoint(iconLayoutParams, moveToX + ivIcon.getMeasuredWidth() / 2, moveToY);
    				windowManager.updateViewLayout(iconLinearLayout, iconLayoutParams);
    			}
        	}
        }
    };
    
    private class AGMWatcherReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The -1 default means a broadcast without "status" is ignored.
			int status = intent.getIntExtra("status", -1);
			if(status == 0) { // 成功获取到当前最新的日志信息
				// 赋值当前获取到的日志信息
				currentLogText = intent.getStringExtra("currentLog");
				
				// 设置日志信息到视图上
				tvWatcherContent.setText(Html.fromHtml(currentLogText));
				
				// 滚动到底部显示最新日志
				autoScroll(svWatcherContent, tvWatcherContent);
			}
		}
	}
	
	public void showFloatView() {
		// The guard is per instance, so a second instance would add the same shared icon view
		// again.
		if(!isShow) {
			windowManager.addView(iconLinearLayout, iconLayoutParams);
			isOpenMenu = false; // 默认未打开菜单
			isShow = true;
			floatViewHandler.sendEmptyMessage(0);
		}
	}
	
	public void hideFloatView() {
		if(isShow) {
			// 关闭悬浮按钮以及悬浮栏
			windowManager.removeViewImmediate(iconLinearLayout);
			// The receiver is only registered while the panel is open, so it is only unregistered
			// here in that case.
			if(isOpenMenu) {
				windowManager.removeViewImmediate(menuLinearLayout);
				if(receiver != null && mContext != null) {
					mContext.unregisterReceiver(receiver);
				}
			}
			isShow = false;
		}
	}
	
	public boolean isShow() {
		return isShow;
	}
	
	public int getFloatViewModel() {
		return floatViewModel;
	}
	
	public void reset() {
	}

	public void setScreenPoint() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Point point = new Point();
			// getRealSize includes the system bar areas; older versions fall back to getWidth and
			// getHeight.
			windowManager.getDefaultDisplay().getRealSize(point);
			screenX = point.x;
			screenY = point.y;
        } else {
        	screenX = windowManager.getDefaultDisplay().getWidth();
        	screenY = windowManager.getDefaultDisplay().getHeight();
        }
	}

	private void initViews(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		iconLinearLayout = (LinearLayout) inflater.inflate(AGMResUtil.getLayoutId(context, "egls_agm_floatview_icon_layout"), null);
		menuLinearLayout = (LinearLayout) inflater.inflate(AGMResUtil.getLayoutId(context, "egls_agm_watcher_layout"), null);
		ivIcon = (ImageView) iconLinearLayout.findViewById(AGMResUtil.getId(context, "floatview_main_imageview_icon"));
		ivIcon.setOnTouchListener(iconOnTouchListener);
		// Measuring with UNSPECIFIED gives measured sizes before attachment, which the touch logic
		// and the handler rely on.
		iconLinearLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		menuLinearLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		
		svWatcherContentId = AGMResUtil.getId(context, "sv_watcher_content");
		svWatcherContent = (ScrollView) menuLinearLayout.findViewById(svWatcherContentId);
		tvWatcherContentId = AGMResUtil.getId(context, "tv_watcher_content");
		tvWatcherContent = (TextView) menuLinearLayout.findViewById(tvWatcherContentId);
		ibWatcherCloseId = AGMResUtil.getId(context, "ib_watcher_close");
		ibWatcherClose = (ImageButton) menuLinearLayout.findViewById(ibWatcherCloseId);
		ibWatcherClose.setOnClickListener(this);
		ibWatcherCleanId = AGMResUtil.getId(context, "ib_watcher_clean");
		ibWatcherClean = (ImageButton) menuLinearLayout.findViewById(ibWatcherCleanId);
		ibWatcherClean.setOnClickListener(this);
	}

	/**
	 * 根据按钮位置判断悬浮按钮靠左还是靠右
	 * @param model
	 */
	private void updateFloatViewSide(int model) {
		// Compares the icon's centre to the screen's midpoint. With a 1080 screen, width 120 and
		// moveToX 480, 540 <= 540, so it counts as left.
		if((moveToX + ivIcon.getMeasuredWidth() / 2) <= screenX / 2) {
			isLeft = true;
		} else {
			isLeft = false;
		}
	}
	
	
	/**
	 * These setters only assign the field; nothing is applied until addView or updateViewLayout.
	 */
	private void setType(LayoutParams params, int type) {
		params.type = type;
	}
	
	private void setFlags(LayoutParams params, int flags) {
		params.flags = flags;
	}
	
	private void setGravity(LayoutParams params, int gravity) {
        params.gravity = gravity;
    }
	
	private static void setPoint(LayoutParams params, int x, int y) {
        params.x = x;
        params.y = y;
    }
	
	private void setWidth(LayoutParams params, int width) {
        params.width = width;
    }

	private void setHeight(LayoutParams params, int height) {
        params.height = height;
    }

	private static void setAlpha(LayoutParams params, float alpha) {
		params.alpha = alpha;
	}
	
	private void autoScroll(final ScrollView scrollView, final View childView) {
		if(scrollView != null && childView != null) {
			// 进行ScrollView的自动滚动到底部操作
			// Posted, so that the heights are those of the layout that holds the new text.
			scrollView.post(new Runnable() {
				public void run() {
					// Scrolls to the bottom. A 2000 px text in an 800 px scroll view gives 1200;
					// shorter text is clamped to 0.
					int offSet = childView.getMeasuredHeight() - scrollView.getMeasuredHeight();
					if(offSet < 0) {
						offSet = 0;
					}
					scrollView.scrollTo(0, offSet);
				}
			});
		}
	}
}
