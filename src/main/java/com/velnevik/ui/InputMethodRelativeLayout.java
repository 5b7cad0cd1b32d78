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

        private int mVisiableHeight = -1;
        private int mVerticalOffet;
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
                        mVerticalOffet = DeviceUtils.getScreenHeight((Activity) context) / 2;
                } else {
                        mVerticalOffet = 240;
                }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                // The first height reported is kept as the full height, with the keyboard hidden.
                if (mVisiableHeight == -1){
                	mVisiableHeight = h;
                }
                
                // A shrinking height counts as the keyboard opening and scrolls content up by
                // mVerticalOffet. Returning to the first height scrolls back to 0. oldh > 0 skips
                // the first layout.
                if (oldh > h)
                {
                        scrollTo(0, mVerticalOffet);
                }
                if(oldh > 0 && h == mVisiableHeight) {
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
                super.onMeasure(widthMeasureSpec, heightMeasureSpec + mVerticalOffet);
        }

        @Override
        public boolean isInEditMode() {
                return true;
        }
        
}
