/*
 * Embeds a WebView in a panel widget that shows either a web address or an inline HTML string
 * taken from io.url, chosen by io.previewType. setSettings sizes the view, configures and loads
 * the page, and restarts a Handler loop that reloads it every reloadTime seconds while it is not
 * hidden. lifePulse watches an optional hide pin and sets isHidden and visibility, which the
 * reload loop also checks. In edit mode touches are taken from the WebView and used to select the
 * widget, drag it on a grid and open its settings dialog; otherwise they reach the page.
 */
package com.lorvovik.virtuino_hmi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.Calendar;

@SuppressLint("ClickableViewAccessibility")
public class CustomView_webView extends CustomView_baseRelative implements View.OnClickListener {

    public ClassComponentWebView io; //settings
    WebView webView;
    private Context context_;
    private float dX, dY, x0, y0;
    Paint paintFrame;
    boolean clickDown = false;
    Paint paint;
    private int DX, DY;
    private static final int MAX_CLICK_DURATION = 300;
    long startClickTime = 0;
    /**
     * Last hide-pin reading applied by lifePulse. It starts at this fixed value, and onConnect
     * restores it, so the first reading after connecting that differs from it is applied.
     */
    double hideValueOld = 0.000456600233;
    private final Handler refreshHandler = new Handler();
    /**
     * Reloads only while the view is not hidden but always reschedules itself, so the loop runs
     * until setSettings or onDestroy removes it. reloadTime is in seconds, so 5 posts after 5000
     * ms.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isHidden) webView.reload();
            refreshHandler.postDelayed(refreshRunnable, io.reloadTime * 1000);
        }
    };

    public CustomView_webView(Context context, ClassComponentWebView io) {
        super(context);
        super.setClickable(true);
        setOnClickListener(this);
        this.io = io;
        this.context_ = context;
        setWillNotDraw(false);

        setX(this.io.x);
        setY(this.io.y);

        paintFrame = new Paint();
        paintFrame.setColor(Color.parseColor("#FFFFFF"));
        paintFrame.setStrokeWidth(PublicVoids.dpToPx(ActivityMain.widgetEditFrameWidth));

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);

        // touchView is added after the WebView, making it the topmost child. setSettings runs last
        // because it configures and loads webView.
        removeAllViews();
        webView = new WebView(context);
        webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWillNotDraw(false);
        webView.setBackgroundColor(this.io.backgroundColor);

        webView.reload();
        // Outside edit mode the back key steps back through the page history when possible;
        // previewType 1 removes this listener in setSettings.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (ActivityMain.editMode) return false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        addView(webView);
        addView(touchView);
        setSettings();
    }

    @Override
    public View cloneOfWidget(ClassDatabase db, int panelID, int newServerID, int oldServerID) {
        try {
            ClassComponentWebView objectNew = (ClassComponentWebView) io.clone();
            objectNew.panelID = panelID;
            long index = db.insertWebView(objectNew);
            if (index > 0) {
                objectNew.ID = (int) index;
                return new CustomView_webView(context_, objectNew);
            }
        } catch (CloneNotSupportedException e) {
        }
        return null;
    }

    @Override
    public int getDatabaseID() {
        return io.ID;
    }

    @Override
    public int getType() {
        return 43000;
    }

    @Override
    public int getViewOrder() {
        return io.viewOrder;
    }

    boolean isViewSelected() {
        // Selection is stored as a child index in the parent layout.
        int index = ((RelativeLayout) getParent()).indexOfChild(this);
        return (ActivityMain.selectedView == index);
    }

    @Override
    public void lifePulse() {
        // A negative hidePinMode disables hiding. Only a numeric reading that differs from the
        // last applied one changes state: a value equal to hideValue hides the view, and any other
        // value shows it.
        if (io.hidePinMode >= 0) {
            double dataValue = ActivityMain.getPinValue(io.hidePinMode, io.hidePin, io.hideServerID, -1, 0);
            if (dataValue != ActivityMain.noNumerialValue && hideValueOld != dataValue) {
                hideValueOld = dataValue;
                if (dataValue == io.hideValue) {
                    isHidden = true;
                    // In edit mode a hidden view stays visible so it can still be edited, while
                    // isHidden still stops the periodic reload.
                    if (!ActivityMain.editMode) setVisibility(INVISIBLE);
                    else setVisibility(VISIBLE);
                } else {
                    isHidden = false;
                    setVisibility(VISIBLE);
                }
            }
        }
    }

    @Override
    public void onConnect() {
        super.onConnect();
        hideValueOld = 0.000456600233;
    }

    @Override
    public void onDelete() {
        ClassDatabase db = new ClassDatabase(context_);
        db.deleteWebView(io.ID);
        ((RelativeLayout) getParent()).removeView(this);
    }

    @Override
    public void onDestroy() { // remove handlers and call super
        refreshHandler.removeCallbacks(refreshRunnable);
        super.onDestroy();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // In edit mode every touch is taken from the WebView and handled by onTouchEvent.
        // Otherwise the page receives it, and the panel scroller is told not to intercept, so
        // scrolling inside the page works.
        if (ActivityMain.editMode) {
            invalidate();
            return true;
        } else {
            ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (ActivityMain.editMode) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    if (!clickDown) clickDown = true;
                    x0 = event.getX();
                    y0 = event.getY();
                    ActivityMain.setSelectedView(this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    // Dragging starts only after startMoveDelay milliseconds from the press.
                    if (currentTime - startClickTime > startMoveDelay) {

                        dX = getX() + event.getX() - x0;
                        dY = getY() + event.getY() - y0;

                        // Positions are truncated to the grid, and the right limit allows one
                        // extra grid cell past the parent edge. For example, with a parent width
                        // of 1000, a grid of 10 and a view width of 300, x is capped at
                        // (1010-300)/10*10 = 710.
                        dX = (int) (dX / ActivityMain.gridSize) * ActivityMain.gridSize;
                        dY = (int) (dY / ActivityMain.gridSize) * ActivityMain.gridSize;

                        if (dX < 0) dX = 0;
                        int width = ((View) getParent()).getWidth() + ActivityMain.gridSize;
                        if ((dX + getWidth()) > width) {
                            dX = (width - getWidth()) / ActivityMain.gridSize * ActivityMain.gridSize;
                        }
                        if (dY < 0) {
                            dY = 0;
                        }

                        io.x = dX;
                        io.y = dY;

                        animate().x(dX).y(dY).setDuration(0).start();

                        invalidate();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // The position is saved on every release; a press shorter than
                    // MAX_CLICK_DURATION then opens the settings dialog.
                    ActivityMain.reCalculatePanelHeight(-1);

                    ClassDatabase db = new ClassDatabase(context_);
                    db.updateWebViewPosition(io.ID, getX(), getY());
                    if (ActivityMain.editMode) {
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        clickDown = false;
                        if (clickDuration < MAX_CLICK_DURATION)
                            new Class_IO_settings(context_).showDialogWebViewSettings(this);
                    }
                    break;
            }
        }
        // Runs in and out of edit mode, and the event is always reported as handled.
        ActivityMain.SV_panels.requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public void saveToPanel(ClassDatabase db) {
        db.insertWebView(io);
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void setSettings() {
        setX(io.x);
        setY(io.y);

        DX = io.width;
        DY = io.height;

        // A zero width or height stretches the view to the screen edge from its position: a screen
        // width of 1080 and an x of 100 give a DX of 980. Both sizes are then at least 2 px.
        if (DX == 0 || DY == 0) {
            Point size = new Point();
            ((Activity) context_).getWindowManager().getDefaultDisplay().getSize(size);
            if (DX == 0) DX = (int) (size.x - io.x);
            if (DY == 0) DY = (int) (size.y - io.y);
        }

        if (DX <= 2) DX = 2;
        if (DY <= 2) DY = 2;

        int dx_tmp, dy_tmp;
        dx_tmp = DX;
        dy_tmp = DY;
        // The layout is raised to the app's minimum view size when smaller.
        if (dx_tmp < ActivityMain.minViewDX) dx_tmp = ActivityMain.minViewDX;
        if (dy_tmp < ActivityMain.minViewDY) dy_tmp = ActivityMain.minViewDY;
        setLayoutParams(new RelativeLayout.LayoutParams(dx_tmp, dy_tmp));

        // Removing the pending reload first keeps repeated setSettings calls from starting
        // parallel reload loops.
        refreshHandler.removeCallbacks(refreshRunnable);
        if (io.previewType == 0) {
            // previewType 0 treats io.url as an address, loads it with a wide viewport in overview
            // mode, and clears history and cache. It starts the reload loop when reloadTime is
            // positive.
            String site = io.url.trim();
            webView.setWebViewClient(new WebViewClient());
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setScrollContainer(false);
            webView.getSettings().setDomStorageEnabled(true);

            webView.loadUrl(site);
            webView.clearHistory();
            webView.clearCache(true);

            if (io.reloadTime > 0) refreshHandler.postDelayed(refreshRunnable, io.reloadTime * 1000);
        } else if (io.previewType == 1) {
            // previewType 1 treats io.url as HTML markup loaded as data, with a WebChromeClient,
            // no back-key handling and no periodic reload.
            String data = io.url.trim();
            webView.setOnKeyListener(null);
            WebChromeClient webChromeClient = new WebChromeClient();
            webView.setWebChromeClient(webChromeClient);
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setUseWideViewPort(false);
            webView.getSettings().setDomStorageEnabled(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) webView.getSettings().setPluginState(WebSettings.PluginState.ON);

            // On API 17 and above this view is exposed to page scripts under the name
            // "jsinterface".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) webView.addJavascriptInterface(this, "jsinterface");
            webView.setVerticalScrollBarEnabled(false);
            webView.loadData(data, "text/html", null);
        }
        invalidate();
    }

    @Override
    public void setViewOrder(int viewOrder, ClassDatabase db) {
        io.viewOrder = viewOrder;
        db.updateWebView_viewOrder(io.ID, io.viewOrder);
    }

    @Override
    public void showSettingsWindow() {
        new Class_IO_settings(context_).showDialogWebViewSettings(this);
    }

}
