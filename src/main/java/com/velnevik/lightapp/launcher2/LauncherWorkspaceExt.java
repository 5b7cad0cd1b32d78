/*
 * Shows launcher items as a paged grid: a LauncherViewPager whose pages are grid views, plus a row
 * of indicator dots with one ImageView per page. addItemList splits an item list into pages of
 * mPageSize entries. Each page is a LauncherPageData holding its row maps, SimpleAdapter,
 * indicator and grid view, and it is appended to the shared LauncherWorkspaceConfig.dataList that
 * the pager adapter reads live. Delete buttons and addItem later edit that list in place, shifting
 * rows between pages and adding or dropping whole pages, with notifyDataSetChanged after each
 * change. The same config object is handed to the pager and to every grid view, so pageIndex,
 * isOpenPlace and isEditable are shared state that all of them read.
 */
package com.velnevik.lightapp.launcher2;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.velnevik.lightapp.R;
import com.velnevik.ui.launcher.LauncherPageData;
import com.velnevik.ui.launcher.LauncherPageGridView;
import com.velnevik.ui.launcher.LauncherViewPager;
import com.velnevik.ui.launcher.LauncherWorkspaceConfig;
import com.velnevik.ui.launcher.OnFlipListener;
import com.velnevik.ui.launcher.OnLauncherItemChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 桌面类，使用方式：直接通过addItemList加载数据列表，有需要知道何时长按的情况可以实现
 * OnLauncherItemChangeListener接口，并注册监听事件
 */
public class LauncherWorkspaceExt extends LinearLayout {

    //上下文对象
    private Context mContext;
    //ViewPage对象
    private LauncherViewPager myViewPager;
    //TabTag布局
    private LinearLayout tagLayout;
    //当前图表布局对象
    private LinearLayout.LayoutParams mParams;
    //桌面回调接口
    private OnLauncherItemChangeListener mOnWorkspaceFromIosListener;
    //每页显示数量
    private int mPageSize = 6;
    //每页显示列数
    private  int mColumnSize = 3;
    //桌面的大部分信息配置类
    private final LauncherWorkspaceConfig mWorkspaceConfig = new LauncherWorkspaceConfig();

    /**
     * Both constructors run init, so the pager, the indicator row and the pager adapter exist
     * before any data method can be called.
     */
    public LauncherWorkspaceExt(Context context, AttributeSet attr){
        super(context, attr);
        init(context);
    }

    public LauncherWorkspaceExt(Context context){
        super(context);
        init(context);
    }

    /**
     * Returns true in every context, not only inside a layout editor, so any check of
     * View.isInEditMode on this view takes its editor branch.
     */
    @Override
    public boolean isInEditMode() {
        return true;
    }

    /**
     * Read by addItemList when it decides whether to append the add placeholder, so set this
     * before loading data; pages already built are not rebuilt here.
     */
    public void setEditable(boolean isEdit) {
        this.mWorkspaceConfig.isEditable = isEdit;
    }

    public boolean isEditable() {
        return mWorkspaceConfig.isEditable;
    }

    /** 初始化桌面控件 */
    private void init(Context context) {
        this.mContext = context;
        // Inflating with this view as root attaches the layout's children to this LinearLayout,
        // which is why the findViewById calls below can find the pager and the indicator row.
        LayoutInflater.from(context).inflate(R.layout.jq_launcher_workspace_ext, this);
        myViewPager = (LauncherViewPager)findViewById(R.id.ios_viewPager);
        // The pager gets the config before any page exists, so it shares the same dataList and
        // flags that the pages later receive.
        myViewPager.setWorkspaceConfig(mWorkspaceConfig);
        tagLayout = (LinearLayout)findViewById(R.id.ios_tab);

        // One LayoutParams instance is shared by every indicator dot, giving each a 4 px margin on
        // the left and right.
        mParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mParams.leftMargin = 4;
        mParams.rightMargin = 4;

        initMyViewPager();
    }

    /**
     * The adapter keeps no list of its own: count, page views and positions all come from
     * mWorkspaceConfig.dataList, so that list must change before notifyDataSetChanged is called.
     */
    private void initMyViewPager(){
        myViewPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return mWorkspaceConfig.dataList.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page's prebuilt grid view is attached as is and returned as the page key. It
                // is inflated with no parent, and destroyItem detaches it again, so the same view
                // can be re-added later.
                container.addView(mWorkspaceConfig.dataList.get(position).pageView);
                return mWorkspaceConfig.dataList.get(position).pageView;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The key object is the page view itself, so identity comparison is enough.
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                // A page that addItemList or a delete has taken out of dataList leaves the pager.
                for (int i = 0; i < mWorkspaceConfig.dataList.size(); i++) {
                    if (mWorkspaceConfig.dataList.get(i).pageView == object) {
                        return i;
                    }
                }
                return POSITION_NONE;
            }
        });

        // pageIndex, set here, is the page that delete handlers and addItem act on. All dots are
        // reset first so exactly one dot is lit after each selection.
        myViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mWorkspaceConfig.pageIndex = position;
                for (LauncherPageData d : mWorkspaceConfig.dataList) {
                    d.tabTag.setImageResource(R.drawable.jq_pager_indicator_off);
                }
                mWorkspaceConfig.dataList.get(position).tabTag.setImageResource(R.drawable.jq_pager_indicator_on);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
    /**
     * 添加一页数据
     * @param data 当前页的数据集合
     */
    public void addPage(List<NewLauncherItemData> data){
        // A null or empty list adds no page and leaves the indicator row unchanged.
        if (data != null && data.size() != 0){
            final LauncherPageData launcherData = new LauncherPageData();
            launcherData.data = new ArrayList<HashMap<String, Object>>();
            for (final NewLauncherItemData d : data) {
                final HashMap<String, Object> map = new HashMap<String, Object>();
                //绑定对象
                map.put("_ITEM_OBJ", d);
                //绑定图标
                map.put("_KEY_ICON", d.iconId == 0? d.iconExt : d.iconId);
                //绑定标题
                map.put("_KEY_TXT", d.title);
                //绑定长按显示删除按钮的背景
                map.put("_KEY_TOP", true);
                //绑定是否显示删除按钮，只有长按之后该字段为true
                map.put("_KEY_STATUS_DELETE", false);
                //绑定徽标数，默认为0
                map.put("_KEY_BADGE_NUMBER", 0);
                map.put("_LINE_KEY_1", d.lineText1);
                map.put("_LINE_KEY_2", d.lineText2);
                map.put("_LINE_KEY_3", d.lineText3);
                map.put("_LINE_KEY_4", d.messageNum);
                map.put("_WEATHER_ICON", d.weatherIcon);
                //删除按钮事件
                map.put("_KEY_TAG_DELETE", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is removed from the page at pageIndex, which is the page the
                        // pager last reported as selected. The map is matched through List.remove,
                        // and it holds its own listener instance.
                        mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).data.remove(map);
                        mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).adapter.notifyDataSetChanged();
                        int last = mWorkspaceConfig.dataList.size() - 1;
                        if (mWorkspaceConfig.pageIndex < last) {//如果移除的不是最后一页，就将下一页的第一个移到当前页的最后一个
                            for (int index = mWorkspaceConfig.pageIndex; index < last; index ++) {
                                HashMap<String, Object> m = mWorkspaceConfig.dataList.get(index + 1).data.get(0);
                                mWorkspaceConfig.dataList.get(index + 1).data.remove(m);
                                mWorkspaceConfig.dataList.get(index).data.add(m);
                                mWorkspaceConfig.dataList.get(index).adapter.notifyDataSetChanged();
                            }
                            // In the last loop pass the final page lost its first row, so its
                            // adapter is refreshed here.
                            mWorkspaceConfig.dataList.get(last).adapter.notifyDataSetChanged();
                        }
                        // Shifting refills every earlier page from the one after it, so only the
                        // last page can end up empty. For example, [6,6,1] minus one row becomes
                        // [6,6,0], and that page is dropped.
                        if (mWorkspaceConfig.dataList.get(last).data.size() < 1) {
                            LauncherPageData data = mWorkspaceConfig.dataList.get(last);
                            mWorkspaceConfig.dataList.remove(data);
                            tagLayout.removeView(data.tabTag);
                            myViewPager.getAdapter().notifyDataSetChanged();
                            // A dropped page keeps its adapter and grid view. It is pushed to the
                            // front of deleteData, and addItem takes it from there before building
                            // a new page.
                            mWorkspaceConfig.deleteData.add(0, data);
                        }
                    }
                });
                launcherData.data.add(map);
            }

            // The from keys and to ids are paired by position. Both _KEY_TAG_DELETE and
            // _KEY_STATUS_DELETE target tag_delete_ext, so that view is offered to the view binder
            // twice per row: once with the click listener and once with the flag.
            launcherData.adapter = new SimpleAdapter(mContext, launcherData.data, R.layout.jq_launcher_item_ext,
                    new String[]{"_KEY_ICON", "_KEY_TXT", "_KEY_TOP", "_KEY_TAG_DELETE", "_KEY_STATUS_DELETE", "_KEY_BADGE_NUMBER", "_LINE_KEY_1", "_LINE_KEY_2", "_LINE_KEY_3","_LINE_KEY_4","_WEATHER_ICON"},
                    new int[]{R.id.item_img_ext, R.id.item_txt_ext, R.id.layout_top_ext, R.id.tag_delete_ext, R.id.tag_delete_ext, R.id.item_tv_badge_num, R.id.item_line1_text, R.id.item_line2_text, R.id.item_line3_text, R.id.item_messageNum_text,R.id.item_img_weather_icon});
            // LauncherViewBinderExt is given every key/view pair first, before SimpleAdapter's
            // default binding.
            launcherData.adapter.setViewBinder(new LauncherViewBinderExt());
            launcherData.tabTag = new ImageView(mContext);
            launcherData.tabTag.setImageResource(R.drawable.jq_pager_indicator_off);
            launcherData.tabTag.setLayoutParams(mParams);

            // Dots are added in the same order as pages enter dataList, so dot i matches page i.
            // Removal paths take out both together to keep that order.
            tagLayout.addView(launcherData.tabTag);

            // Inflated without a parent so that the pager can attach it in instantiateItem.
            launcherData.pageView = (LauncherPageGridView) LayoutInflater.from(mContext).inflate(R.layout.jq_launcher_workspace_page_ext, null);
            launcherData.pageView.setNumColumns(mColumnSize);
            launcherData.pageView.setAdapter(launcherData.adapter);
            launcherData.pageView.setWorkspaceConfig(mWorkspaceConfig);
            // Only the listener current at build time is set here; setOnWorkspaceFromIosListener
            // pushes later listeners to pages that already exist.
            launcherData.pageView.setOnWorkspaceFromIosListener(mOnWorkspaceFromIosListener);
            // A grid view asks to flip through these callbacks. The pager moves one page only when
            // the target page exists, and the grid's own onRight or onLeft is called only in that
            // case; at the first or last page nothing happens.
            launcherData.pageView.setOnFlipListener(new OnFlipListener() {
                @Override
                public void onRight(LauncherPageGridView v) {
                    int p = myViewPager.getCurrentItem() + 1;
                    if (p < mWorkspaceConfig.dataList.size()) {
                        v.onRight();
                        myViewPager.setCurrentItem(p, true);
                    }
                }

                @Override
                public void onLeft(LauncherPageGridView v) {
                    int p = myViewPager.getCurrentItem() - 1;
                    if (p >= 0) {
                        v.onLeft();
                        myViewPager.setCurrentItem(p, true);
                    }
                }
            });
            // The page is appended after it is fully built, so the pager's count and
            // instantiateItem never see a half-built page.
            mWorkspaceConfig.dataList.add(launcherData);
            myViewPager.getAdapter().notifyDataSetChanged();
        }
    }

    public void addItemList(ArrayList<NewLauncherItemData> data) {
        // Full reset: pages, reusable deleted pages and dots are all discarded, so no page from an
        // earlier load can be reused by addItem.
        mWorkspaceConfig.dataList.clear();
        mWorkspaceConfig.deleteData.clear();
        tagLayout.removeAllViews();
        // With no items the workspace still shows one page holding only the add placeholder.
        if (data == null || data.size() == 0) {
            LauncherPageData d = new LauncherPageData();
            d.data = new ArrayList<HashMap<String, Object>>();
            addAddItem(d.data);
            // addAddItem sets _KEY_TOP to false; this page overrides it to true.
            d.data.get(0).put("_KEY_TOP", true);
            d.adapter = new SimpleAdapter(mContext, d.data, R.layout.jq_launcher_item_ext,
                    new String[]{"_KEY_ICON", "_KEY_TXT", "_KEY_TOP", "_KEY_TAG_DELETE", "_KEY_STATUS_DELETE", "_KEY_BADGE_NUMBER", "_LINE_KEY_1", "_LINE_KEY_2", "_LINE_KEY_3","_LINE_KEY_4","_WEATHER_ICON"},
                    new int[]{R.id.item_img_ext, R.id.item_txt_ext, R.id.layout_top_ext, R.id.tag_delete_ext, R.id.tag_delete_ext, R.id.item_tv_badge_num, R.id.item_line1_text, R.id.item_line2_text, R.id.item_line3_text,R.id.item_messageNum_text,R.id.item_img_weather_icon});
            d.adapter.setViewBinder(new LauncherViewBinderExt());
            d.tabTag = new ImageView(mContext);
            d.tabTag.setImageResource(R.drawable.jq_pager_indicator_off);
            d.tabTag.setLayoutParams(mParams);
            tagLayout.addView(d.tabTag);
            d.pageView = (LauncherPageGridView) LayoutInflater.from(mContext).inflate(R.layout.jq_launcher_workspace_page_ext, null);
            d.pageView.setNumColumns(mColumnSize);
            d.pageView.setAdapter(d.adapter);
            d.pageView.setWorkspaceConfig(mWorkspaceConfig);
            d.pageView.setOnWorkspaceFromIosListener(mOnWorkspaceFromIosListener);
            d.pageView.setOnFlipListener(new OnFlipListener() {
                @Override
                public void onRight(LauncherPageGridView v) {
                    int p = myViewPager.getCurrentItem() + 1;
                    if (p < mWorkspaceConfig.dataList.size()) {
                        v.onRight();
                        myViewPager.setCurrentItem(p, true);
                    }
                }

                @Override
                public void onLeft(LauncherPageGridView v) {
                    int p = myViewPager.getCurrentItem() - 1;
                    if (p >= 0) {
                        v.onLeft();
                        myViewPager.setCurrentItem(p, true);
                    }
                }
            });
            mWorkspaceConfig.dataList.add(d);
            myViewPager.getAdapter().notifyDataSetChanged();
        } else {
            //遍历集合，进行分页处理
            for (int i = 0; i < data.size(); i += mPageSize) {
                addPage(data.subList(i, Math.min(mPageSize + i, data.size())));
            }
            myViewPager.getAdapter().notifyDataSetChanged();
            // When editing is allowed and the last page is exactly full, the placeholder cannot
            // fit there, so it gets a page of its own.
            if (mWorkspaceConfig.isEditable && mPageSize == mWorkspaceConfig.dataList.get(mWorkspaceConfig.dataList.size() -1).data.size()
                    ) {
                LauncherPageData d = new LauncherPageData();
                d.data = new ArrayList<HashMap<String, Object>>();
                addAddItem(d.data);
                d.data.get(0).put("_KEY_TOP", true);
                // This adapter maps fewer keys than the other pages because the placeholder row
                // carries no line, message or weather values.
                d.adapter = new SimpleAdapter(mContext, d.data, R.layout.jq_launcher_item_ext,
                        new String[]{"_KEY_ICON", "_KEY_TXT", "_KEY_TOP", "_KEY_TAG_DELETE", "_KEY_STATUS_DELETE", "_KEY_BADGE_NUMBER"},
                        new int[]{R.id.item_img_ext, R.id.item_txt_ext, R.id.layout_top_ext, R.id.tag_delete_ext, R.id.tag_delete_ext});
                d.adapter.setViewBinder(new LauncherViewBinderExt());
                d.tabTag = new ImageView(mContext);
                d.tabTag.setImageResource(R.drawable.jq_pager_indicator_off);
                d.tabTag.setLayoutParams(mParams);
                tagLayout.addView(d.tabTag);
                d.pageView = (LauncherPageGridView) LayoutInflater.from(mContext).inflate(R.layout.jq_launcher_workspace_page_ext, null);
                d.pageView.setNumColumns(mColumnSize);
                d.pageView.setAdapter(d.adapter);
                d.pageView.setWorkspaceConfig(mWorkspaceConfig);
                d.pageView.setOnWorkspaceFromIosListener(mOnWorkspaceFromIosListener);
                d.pageView.setOnFlipListener(new OnFlipListener() {
                    @Override
                    public void onRight(LauncherPageGridView v) {
                        int p = myViewPager.getCurrentItem() + 1;
                        if (p < mWorkspaceConfig.dataList.size()) {
                            v.onRight();
                            myViewPager.setCurrentItem(p, true);
                        }
                    }

                    @Override
                    public void onLeft(LauncherPageGridView v) {
                        int p = myViewPager.getCurrentItem() - 1;
                        if (p >= 0) {
                            v.onLeft();
                            myViewPager.setCurrentItem(p, true);
                        }
                    }
                });
                mWorkspaceConfig.dataList.add(d);
                // There are always at least two pages on this path, so the first dot is lit and
                // the method returns before the single-page hiding below.
                mWorkspaceConfig.dataList.get(0).tabTag.setImageResource(R.drawable.jq_pager_indicator_on);
                myViewPager.getAdapter().notifyDataSetChanged();
                d.adapter.notifyDataSetChanged();
                return;
            } else if (mWorkspaceConfig.isEditable) {
                // A partly filled last page takes the placeholder at its end. For 14 items with a
                // page size of 6, the last page holds 2 items plus the placeholder, 3 rows in all.
                addAddItem(mWorkspaceConfig.dataList.get(mWorkspaceConfig.dataList.size() - 1).data);
            }
            // A lone page needs no indicator, so its dot is hidden. With several pages the first
            // dot is lit to match the pager's first page.
            if (mWorkspaceConfig.dataList.size() > 1) {
                mWorkspaceConfig.dataList.get(0).tabTag.setImageResource(R.drawable.jq_pager_indicator_on);
            } else {
                mWorkspaceConfig.dataList.get(0).tabTag.setVisibility(View.GONE);
            }

            myViewPager.getAdapter().notifyDataSetChanged();
        }

    }

    /**
     * 添加单个数据项，插到当前页最后一项之前；当前页已满时，替换当前页的最后一项，被替换的项移到另一页
     * @param item 要添加的数据项
     */
    public void addItem(final NewLauncherItemData item) {
        // Returns without changes when pageIndex does not point at an existing page.
        if (mWorkspaceConfig.pageIndex < 0 || mWorkspaceConfig.dataList.size() - 1 < mWorkspaceConfig.pageIndex) return;
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("_ITEM_OBJ", item);
        // The icon rule differs from addPage: here isDisable selects iconDisableId over iconId.
        map.put("_KEY_ICON", item.isDisable ? item.iconDisableId : item.iconId);
        map.put("_KEY_TXT", item.title);
        map.put("_KEY_TOP", true);
        // Unlike rows built by addPage, a row added here starts with the delete flag set to true.
        map.put("_KEY_STATUS_DELETE", true);
        map.put("_KEY_BADGE_NUMBER", 0);
        // The same repacking delete handler as in addPage: remove from the page at pageIndex, pull
        // the head of each following page back by one, and drop the last page if it ends up empty.
        map.put("_KEY_TAG_DELETE", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).data.remove(map);
                mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).adapter.notifyDataSetChanged();
                int last = mWorkspaceConfig.dataList.size() - 1;
                if (mWorkspaceConfig.pageIndex < last) {//如果移除的不是最后一页，就将下一页的第一个移到当前页的最后一个
                    for (int index = mWorkspaceConfig.pageIndex; index < last; index ++) {
                        HashMap<String, Object> m = mWorkspaceConfig.dataList.get(index + 1).data.get(0);
                        mWorkspaceConfig.dataList.get(index + 1).data.remove(m);
                        mWorkspaceConfig.dataList.get(index).data.add(m);
                        mWorkspaceConfig.dataList.get(index).adapter.notifyDataSetChanged();
                    }
                    mWorkspaceConfig.dataList.get(last).adapter.notifyDataSetChanged();
                }
                if (mWorkspaceConfig.dataList.get(last).data.size() < 1) {
                    LauncherPageData data = mWorkspaceConfig.dataList.get(last);
                    mWorkspaceConfig.dataList.remove(data);
                    tagLayout.removeView(data.tabTag);
                    myViewPager.getAdapter().notifyDataSetChanged();
                    mWorkspaceConfig.deleteData.add(0, data);
                }
            }
        });
        // Full current page: its last row m is displaced by the new row. Example with page size 6
        // and page [A,B,C,D,E,+]: it becomes [A,B,C,D,E,new], and + moves to a page appended at
        // the end of dataList, even when other pages follow the current one.
        if (mPageSize == mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).data.size() ) {
            HashMap<String, Object> m = mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).data.get(mPageSize - 1);
            mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).data.remove(m);
            mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).data.add(map);
            mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).adapter.notifyDataSetChanged();
            LauncherPageData d;
            // A page from deleteData already has its adapter, grid view and dot. Its dot was
            // removed from the row when the page was dropped, so it is added back below.
            if (mWorkspaceConfig.deleteData.size() > 0) {
                d = mWorkspaceConfig.deleteData.remove(0);
                d.data.add(m);
                d.adapter.notifyDataSetChanged();
            } else {
                d = new LauncherPageData();
                d.data = new ArrayList<HashMap<String, Object>>();
                d.data.add(m);
                d.adapter = new SimpleAdapter(mContext, d.data, R.layout.jq_launcher_item_ext,
                        new String[]{"_KEY_ICON", "_KEY_TXT", "_KEY_TOP", "_KEY_TAG_DELETE", "_KEY_STATUS_DELETE", "_KEY_BADGE_NUMBER", "_LINE_KEY_1", "_LINE_KEY_2", "_LINE_KEY_3","_LINE_KEY_4","_WEATHER_ICON"},
                        new int[]{R.id.item_img_ext, R.id.item_txt_ext, R.id.layout_top_ext, R.id.tag_delete_ext, R.id.tag_delete_ext, R.id.item_tv_badge_num, R.id.item_line1_text, R.id.item_line2_text, R.id.item_line3_text, R.id.item_messageNum_text,R.id.item_img_weather_icon});
                d.adapter.setViewBinder(new LauncherViewBinderExt());
                d.tabTag = new ImageView(mContext);
                d.tabTag.setImageResource(R.drawable.jq_pager_indicator_off);
                d.tabTag.setLayoutParams(mParams);
                d.pageView = (LauncherPageGridView) LayoutInflater.from(mContext).inflate(R.layout.jq_launcher_workspace_page_ext, null);
                d.pageView.setNumColumns(mColumnSize);
                d.pageView.setAdapter(d.adapter);
                d.pageView.setWorkspaceConfig(mWorkspaceConfig);
                d.pageView.setOnWorkspaceFromIosListener(mOnWorkspaceFromIosListener);
                d.pageView.setOnFlipListener(new OnFlipListener() {
                    @Override
                    public void onRight(LauncherPageGridView v) {
                        int p = myViewPager.getCurrentItem() + 1;
                        if (p < mWorkspaceConfig.dataList.size()) {
                            v.onRight();
                            myViewPager.setCurrentItem(p, true);
                        }
                    }

                    @Override
                    public void onLeft(LauncherPageGridView v) {
                        int p = myViewPager.getCurrentItem() - 1;
                        if (p >= 0) {
                            v.onLeft();
                            myViewPager.setCurrentItem(p, true);
                        }
                    }
                });
            }
            tagLayout.addView(d.tabTag);
            mWorkspaceConfig.dataList.add(d);
            myViewPager.getAdapter().notifyDataSetChanged();
        } else {
            // The new row goes just before the page's current last row, so [A,B,+] becomes
            // [A,B,new,+]. The page must hold at least one row, or the index here is -1.
            mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).data.add(mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).data.size() - 1, map);
            mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).adapter.notifyDataSetChanged();
        }
        // closePlace is called on the config after inserting only when isOpenPlace is false.
        if (!mWorkspaceConfig.isOpenPlace) {
            mWorkspaceConfig.closePlace();
        }
    }

    /**
     * 向页面数据中添加一个用于新增应用的项
     * @param pageData 页面数据
     */
    private void addAddItem(ArrayList<HashMap<String, Object>> pageData) {
        // The placeholder wraps a NewLauncherItemData flagged isShow4AppendingNew. It has no
        // delete listener or delete flag, and _KEY_TOP is false.
        HashMap<String, Object> addItemMap = new HashMap<String, Object>();
        NewLauncherItemData d = new NewLauncherItemData("", "");
        d.isShow4AppendingNew = true;
        addItemMap.put("_ITEM_OBJ", d);
        addItemMap.put("_KEY_TOP", false);
        addItemMap.put("_KEY_ICON", d.isDisable ? d.iconDisableId : d.iconId);
        addItemMap.put("_KEY_TXT", d.title);
        addItemMap.put("_KEY_BADGE_NUMBER", 0);
        pageData.add(addItemMap);
    }

    /**
     * 返回按钮事件，如果处于编辑模式，就退出编辑模式
     * @return 当前桌面数据
     */
    public ArrayList<NewLauncherItemData> onBackPressed() {
        // Rows are collected only when isOpenPlace was set; otherwise the list comes back empty.
        // The order is page by page, row by row, and the add placeholder is included because it
        // also carries _ITEM_OBJ.
        ArrayList<NewLauncherItemData> data = new ArrayList<NewLauncherItemData>();
        if (mWorkspaceConfig.isOpenPlace) {
            mWorkspaceConfig.closePlace();
            if (mWorkspaceConfig.dataList == null || mWorkspaceConfig.dataList.size() == 0) {
                return data;
            }
            for (LauncherPageData d : mWorkspaceConfig.dataList) {
                if (d.data == null || d.data.size() == 0) {
                    continue;
                }
                for (HashMap<String, Object> map : d.data) {
                    if (map.containsKey("_ITEM_OBJ")) {
                        data.add((NewLauncherItemData) map.get("_ITEM_OBJ"));
                    }
                }
            }
        }
        return data;
    }

    /**
     * 设置桌面事件监听接口
     * @param listener 桌面回调接口
     */
    public void setOnWorkspaceFromIosListener(OnLauncherItemChangeListener listener) {
        // Stored for pages built later and also pushed to every existing page's grid view.
        this.mOnWorkspaceFromIosListener = listener;
        if (mWorkspaceConfig.dataList == null || mWorkspaceConfig.dataList.size() == 0) {
            return;
        }
        for (LauncherPageData d : mWorkspaceConfig.dataList) {
            d.pageView.setOnWorkspaceFromIosListener(mOnWorkspaceFromIosListener);
        }
    }

    /**
     * 获取是否处于编辑模式
     * @return true：处于编辑模式，false：未处于编辑模式
     */
    public boolean isItemsInEditingMode(){
        // Reports isOpenPlace, which is separate from isEditable: isEditable only controls whether
        // addItemList appends the add placeholder.
        return mWorkspaceConfig.isOpenPlace;
    }

    /**
     * 更新徽标
     * @param pageIndex 位于第几页
     * @param itemIndex 位于当前页的第几项
     * @param badgeNumber 徽标数
     */
    public void updateBadgeNumber(int pageIndex, int itemIndex, int badgeNumber) {
        // The page and row indexes are passed unchanged to the shared config, which owns the
        // lookup.
        if (mWorkspaceConfig != null) {
            mWorkspaceConfig.updateBadgeNumber(pageIndex, itemIndex, badgeNumber);
        }
    }

    /**
     * 获取每页显示的数量
     * @return 显示数量
     */
    public int getPageSize(){
        return mPageSize;
    }
    /**
     * 设置每页显示的数量
     * @param pageSize 显示数量
     */
    public void setPageSize(int pageSize){
        // Only slicing in later addItemList calls and the full-page test in addItem read this, so
        // pages already loaded keep their sizes. It must be positive.
        mPageSize = pageSize;
    }

    /**
     * 设置每页显示的列数
     * @param columnSize 显示列数
     */
    public void setColumnSize(int columnSize){
        // Applied through setNumColumns only when a page is built, so existing grid views keep
        // their column count.
        mColumnSize = columnSize;
    }
}
