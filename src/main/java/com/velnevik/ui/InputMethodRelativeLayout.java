package com.velnevik.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.velnevik.util.DeviceUtils;

/**
 * 键盘弹出上推组件
 */
public class InputMethodRelativeLayout extends RelativeLayout {
        public interface OnResizeListener
        {
                void onResize(int w, int h, int oldw, int oldh);
        }

        private int mVisibleHeight = -1;
        private int mVerticalOffset;
        private OnResizeListener mResizeListener;

        public void setOnResizeListener(OnResizeListener resizeListener)
        {
                mResizeListener = resizeListener;
        }

        public InputMethodRelativeLayout(Context context, AttributeSet attrs) {
                super(context, attrs);
                
                // The offset is half the screen height for an Activity context, otherwise a fixed
                // 240 px.
                if(context instanceof Activity) {
                        mVerticalOffset = DeviceUtils.getScreenHeight((Activity) context) / 2;
                } else {
                        mVerticalOffset = 240;
                }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                // The first height reported is kept as the full height, with the keyboard hidden.
                if (mVisibleHeight == -1){
                	mVisibleHeight = h;
                }
                
                // A shrinking height counts as the keyboard opening and scrolls content up by
                // mVerticalOffset. Returning to the first height scrolls back to 0. oldh > 0 skips
                // the first layout.
                if (oldh > h)
                {
                        scrollTo(0, mVerticalOffset);
                }
                if(oldh > 0 && h == mVisibleHeight) {
                	scrollTo(0, 0);
                }
                
                if (mResizeListener != null)
                {
                        mResizeListener.onResize(w, h, oldw, oldh);
                }

                super.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec + mVerticalOffset);
        }

        @Override
        public boolean isInEditMode() {
                return true;
        }
        
}
