/*
 * Builds the game screen as a RelativeLayout that holds a GL surface view, with a hidden text
 * field and confirm button drawn over it, and runs the text entry the game opens there. init must
 * run before updateContentView, showInputView, hideInputView and changeInputView, because those
 * use the views it creates; updateContentView then puts the layout on screen. showInputView and
 * hideInputView toggle isShowGameInput, so each opening is closed only once, and closing hands the
 * typed text to AGMNativeManager.nativeSetInputString. changeInputView places the field and button
 * for a given screen width and stores the size that the getters return.
 */
package com.norlavex.manager.components;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlavex.lib.DemoGLSurfaceView;
import com.norlavex.lib.DemoGLSurfaceViewUpFour;
import com.norlavex.manager.natives.AGMNativeManager;
import com.norlavex.manager.utils.AGMResUtil;

/**
 * 
 * <b>功能描述：</b>管理所有UI控件，包括游戏渲染窗口，输入窗口，按钮等 <br>
 * <b>使用方法：</b>用于初始化和管理游戏主窗口和UI控件。<br>
 */

public class AGMViewContainer {

	/** 游戏主渲染窗口 */
	private DemoGLSurfaceView gameSurfaceView;
	/** 游戏主布局 */
	private RelativeLayout gameLayout;
	/** 游戏输入窗口 */
	private EditText gameTextInput;

	/** 游戏文字输入框确认按钮 */
	private Button textSubmitButton;

	/** 当前管理器实例 */
	private static AGMViewContainer instance = null;

	/** 游戏对应的activity */
	private Activity gameActivity;

	/** 是否弹出了输入框 */
	private boolean isShowGameInput = false;

	/** 游戏文字消息窗口最大宽度 */
	private static final int TEXT_INPUT_WIDTH = 620;

	/**
	 * Both stay 0 until changeInputView stores the size it is given; init does not set them.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	/**
	 * Only getInstance calls this, with the activity AGMAdministrator reports.
	 */
	private AGMViewContainer(Activity activity) {
		this.gameActivity = activity;

	}

	/**
	 * 获取当前实例
	 * 
	 * @return 容器实例
	 */
	public static synchronized AGMViewContainer getInstance() {
		// A new container is made when AGMAdministrator reports another activity, e.g. a game
		// activity created again, so views are not built on a destroyed one.
		if (instance == null || instance.gameActivity != AGMAdministrator.getActivity())
			instance = new AGMViewContainer(AGMAdministrator.getActivity());
		return instance;

	}

	/**
	 * 初始化容器中组件对象，包括游戏渲染view,所有UI元素，并加入到主布局中
	 */
	public void init() {

		// API14以上版本使用新窗口视图
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			gameSurfaceView = new DemoGLSurfaceViewUpFour(gameActivity);
		else
			gameSurfaceView = new DemoGLSurfaceView(gameActivity);

		// Lets the surface view take focus, also by touch, so key input can go to it while the
		// text field is hidden.
		gameSurfaceView.setFocusable(true);
		gameSurfaceView.setFocusableInTouchMode(true);
		// 新建文字输入窗口控件对象
		gameTextInput = new EditText(gameActivity, null,
				android.R.attr.editTextStyle);

		textSubmitButton = new Button(gameActivity, null,
				android.R.attr.buttonStyle);
		// The label is looked up by resource name at run time; if the lookup throws, the catch
		// logs it and the null check below falls back to "Confirm".
		String sureText = null;
		try {
			sureText = gameActivity.getResources().getString(
					AGMResUtil.getStringId(gameActivity, "egls_agm_text_sure"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (sureText == null) {
			sureText = "Confirm";
		}
		textSubmitButton.setText(sureText);
		// Tapping the button ends entry the same way as Enter or the keyboard's done action.
		textSubmitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hideInputView();
			}

		});

		// The field and the button start hidden; showInputView makes them visible.
		textSubmitButton.setVisibility(View.INVISIBLE);

		// Get device screen resolution
		DisplayMetrics dm = new DisplayMetrics();
		gameActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// 新建主布局对象
		gameLayout = new RelativeLayout(gameActivity);
		// 将渲染窗口，输入窗口加入到主布局中
		gameLayout.addView(gameSurfaceView);
		// These are added after the surface view, so they are drawn over it; with no layout rules
		// both sit at the top left until changeInputView sets their margins.
		gameLayout.addView(gameTextInput);
		gameLayout.addView(textSubmitButton);

		// 初始化文字输入窗口控件对象

		gameTextInput.setText("");
		// 保证宽度
		gameTextInput.setMinWidth(TEXT_INPUT_WIDTH);
		gameTextInput.setMaxWidth(TEXT_INPUT_WIDTH);
		gameTextInput.setWidth(TEXT_INPUT_WIDTH);
		gameTextInput.setVisibility(View.INVISIBLE);
		gameTextInput.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent event) {

				// onKey is called for both the down and the up event of Enter; the isShowGameInput
				// check in hideInputView makes the second call do nothing. Returning false leaves
				// the key to the field's normal handling.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					AGMViewContainer.getInstance().hideInputView();

				}
				return false;
			}
		});
		
		//Setup soft keyboard event response
		gameTextInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView tv, int actionId, KeyEvent key) {
				
				// Returning true consumes every editor action, not only done and next, so the
				// keyboard's own handling of those actions does not run.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
					AGMViewContainer.getInstance().hideInputView();
				}
					
				
				return true;
			}
		});

	}

	/**
	 * 将主布局加入游戏Activity,游戏正式开始运行
	 */
	public void updateContentView() {
		// gameLayout is null until init runs.
		gameActivity.setContentView(gameLayout);
	}

	/**
	 * 显示游戏消息输入框，并弹出系统默认软键盘
	 * 
	 * @param text
	 *            预设文字
	 * @param type
	 *            游戏输入类型
	 * @param maxLen
	 *            输入文字最大长度
	 */
	public void showInputView(String text, int type, int maxLen) {

		// A call while the field is already shown is ignored, so its text, type and length limit
		// stay unchanged.
		if (!isShowGameInput) {
			isShowGameInput = true;
			// 先显示输入框控件
			gameTextInput.setVisibility(View.VISIBLE);
			System.out.println("text = "+text);
			System.out.println("type = "+type);
			System.out.println("maxLen = "+maxLen);
			// 根据不同的游戏消息输入类型来设定input:0、1字符，2数字，3网址，4Email，5密码
			switch (type) {
			case 0:
				gameTextInput.setInputType(InputType.TYPE_CLASS_TEXT);
				break;
			case 1:
				gameTextInput.setInputType(InputType.TYPE_CLASS_TEXT);
				break;
			case 2:
				gameTextInput.setInputType(InputType.TYPE_CLASS_NUMBER);
				break;
			case 3:
				gameTextInput.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_URI);
				break;
			case 4:
				gameTextInput
						.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				break;
			case 5:
				gameTextInput
						.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				break;
			}

			// 设定文字最大长度
			gameTextInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					maxLen) });

			// 加载预设文字
			gameTextInput.setText(text);
			// 文字指针移动到文字最后
			Editable editable = gameTextInput.getText();
			Selection.setSelection(editable, editable.length());
			gameTextInput.setFocusable(true);
			gameTextInput.requestFocus();
			// 显示确认按钮
			textSubmitButton.setText(gameActivity.getResources().getString(
					AGMResUtil.getStringId(gameActivity,
							"egls_agm_text_sure")));
			textSubmitButton.setVisibility(View.VISIBLE);

			// 延迟弹出系统软键盘
			gameActivity.getWindow().getDecorView()
					.postDelayed(new Runnable() {
						public void run() {
							InputMethodManager imm = (InputMethodManager) gameActivity
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							if (imm != null) {
								gameTextInput.requestFocus();
								imm.showSoftInput(gameTextInput, 0);
							}
						}
					}, 100);
		}
	}

	/**
	 * 隐藏软键盘和输入框
	 */
	public void hideInputView() {

		// 键入回车后，关闭输入框，接着隐藏软键盘
		if (isShowGameInput) {

			// Clearing the flag first makes a second trigger, such as the Enter up event or a tap
			// after Enter, stop at the check above.
			isShowGameInput = false;
			InputMethodManager inputMManager = (InputMethodManager) gameActivity
					.getApplicationContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			inputMManager.hideSoftInputFromWindow(
					gameTextInput.getWindowToken(), 0);
			gameTextInput.setVisibility(View.INVISIBLE);
			textSubmitButton.setVisibility(View.INVISIBLE);
			Editable inputStr = gameTextInput.getText();
			// The text is sent even when empty; the field keeps it until the next showInputView
			// replaces it.
			AGMNativeManager.nativeSetInputString(inputStr.toString());

		}

	}

	/**
	 * 输入窗口位置调整
	 * 
	 * @param width
	 *            屏幕宽度
	 * @param height
	 *            屏幕高度
	 */
	public void changeInputView(int width, int height) {
		screenWidth  = width;
		screenHeight = height;
		
		// The cast holds because init added the field to a RelativeLayout, which gives it
		// RelativeLayout.LayoutParams.
		RelativeLayout.LayoutParams textViewLayout = (RelativeLayout.LayoutParams) gameTextInput
				.getLayoutParams();

		// Worked example for width 1280: the field starts at (1280 - 620) / 2 = 330 and ends at
		// 950, and the button starts at 1280 / 2 + 620 / 2 = 950, just right of the field. For
		// widths below 620 the field margin goes negative.
		textViewLayout.leftMargin = (width - TEXT_INPUT_WIDTH) / 2;
		textViewLayout.topMargin = 0;

		gameTextInput.setLayoutParams(textViewLayout);
		
		RelativeLayout.LayoutParams btnLayout = (RelativeLayout.LayoutParams) textSubmitButton
				.getLayoutParams();
		
		
		btnLayout.leftMargin = (width / 2 + TEXT_INPUT_WIDTH / 2);
		btnLayout.topMargin = 0;
		
		textSubmitButton.setLayoutParams(btnLayout);
	
		
		
	}

	// 是否打开游戏消息输入框
	public boolean isShowGameInput() {
		return isShowGameInput;
	}
	
	//Get device screen width
	public int getScreenWidth(){
		return screenWidth;
	}
	//Get device screen height
	public int getScreenHeight(){
		return screenHeight;
	}

	public DemoGLSurfaceView getGameView() {
		return gameSurfaceView;
	}

}
