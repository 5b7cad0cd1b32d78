/*
 * Shows launcher icons as a horizontal pager of grid pages, with a row of indicator dots below,
 * and lets items be added and deleted by splitting them into pages of mPageSize entries. Each page
 * is a LauncherPageData kept in the shared LauncherWorkspaceConfig's dataList; it carries its item
 * maps, a SimpleAdapter over them, its grid view and its dot ImageView. The pager adapter and the
 * page-change listener read that list directly. addItemList rebuilds everything through addPage
 * and, in editable mode, appends an add button through addAddItem. addItem and the per-item delete
 * listeners then edit the list in place, moving entries across page boundaries and calling
 * notifyDataSetChanged on the touched page adapters and the pager adapter so the views catch up.
 */
package com.velnevik.ui.launcher;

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

import com.velnevik.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Compound view that inflates its own pager and dot row. Until dataList has a page at pageIndex,
 * addItem does nothing, so callers fill the view with addItemList first.
 */
public class LauncherWorkspace extends LinearLayout {

    /**
     * Shows one LauncherPageGridView per entry of dataList, in list order.
     */
    private LauncherViewPager myViewPager;
    /**
     * Handed to every page grid built after it is set; setOnWorkspaceFromIosListener also pushes
     * it to pages already in dataList.
     */
    private OnLauncherItemChangeListener mOnWorkspaceFromIosListener;
    /**
     * Holds one dot ImageView per page, added and removed in step with dataList, so the dot order
     * follows the page order.
     */
    private LinearLayout tagLayout; // 标志的容器
    /**
     * Shared by every dot. Margins are in pixels, giving 8 pixels between neighbouring dots.
     */
    private LinearLayout.LayoutParams mParams;
    /**
     * State shared with the pager and every page grid: the page list, pages recycled into
     * deleteData, the selected pageIndex, and the editable and open-place flags.
     */
    private final LauncherWorkspaceConfig mWorkspaceConfig;
    private Context mContext;
    /**
     * Read when pages are cut and when addItem checks whether the current page is full. Changing
     * it does not re-split pages already built.
     */
    private int mPageSize = 6; // 每页显示的数量


    public LauncherWorkspace(Context context) {
        super(context);
        // Must exist before init runs, because init hands it to the pager.
        mWorkspaceConfig = new LauncherWorkspaceConfig();
        init(context);
    }


    public LauncherWorkspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWorkspaceConfig = new LauncherWorkspaceConfig();
        init(context);
    }

    /**
     * Within this class only addItemList reads the flag, so a change applies from the next
     * addItemList call.
     */
    public void setEditable(boolean editable) {
        mWorkspaceConfig.isEditable = editable;
    }

    public boolean isEditable() {
        return mWorkspaceConfig.isEditable;
    }

    /**
     * The inflated layout must contain a LauncherViewPager with id ios_viewPager and a
     * LinearLayout with id ios_tab; the casts and calls below depend on both.
     */
    private void init(Context context) {
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.jq_launcher_workspace, this);
        myViewPager = (LauncherViewPager) findViewById(R.id.ios_viewPager);
        myViewPager.setWorkspaceConfig(mWorkspaceConfig);
        tagLayout = (LinearLayout) findViewById(R.id.ios_tab);
        mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mParams.leftMargin = 4;
        mParams.rightMargin = 4;

        // The adapter is installed while dataList may still be empty; pages appear later through
        // notifyDataSetChanged.
        initMyViewPager();
    }

    /**
     * 初始化ViewPager
     */
    private void initMyViewPager() {

        // Page views are built once per LauncherPageData and kept in dataList, so this adapter
        // only attaches and detaches them and never inflates.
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

                // The same view object is returned as the page key, which is what the identity
                // check in isViewFromObject and the search in getItemPosition expect.
                container.addView(mWorkspaceConfig.dataList.get(position).pageView);
                return mWorkspaceConfig.dataList.get(position).pageView;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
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

        myViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pageIndex) {
                // Stored in the config because addItem and the delete listeners act on the page at
                // this index.
                mWorkspaceConfig.pageIndex = pageIndex;

                // Every dot is reset before the selected one is lit, so only the selected page's
                // dot stays on.
                for (LauncherPageData item : mWorkspaceConfig.dataList) {
                    item.tabTag.setImageResource(R.drawable.jq_pager_indicator_off);
                }
                mWorkspaceConfig.dataList.get(pageIndex).tabTag.setImageResource(R.drawable.jq_pager_indicator_on);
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
     * 添加一页
     *
     * @param itemData 这一页显示的数据
     */
    public void addPage(List<LauncherItemData> itemData) {

        // Null or empty input adds no page and no dot.
        if (itemData == null || itemData.size() == 0) {
            return;
        }

        LauncherPageData page = new LauncherPageData();
        page.data = new ArrayList<HashMap<String, Object>>();

        for (LauncherItemData tmp : itemData) {
            // One map per item. The keys feed the SimpleAdapter columns below, and _ITEM_OBJ keeps
            // the source item for deletion and for onBackPressed.
            final HashMap<String, Object> temp = new HashMap<String, Object>();
            temp.put("_ITEM_OBJ", tmp);
            // A disabled item shows its iconDisableId instead of iconId.
            temp.put("_KEY_ICON", tmp.isDisable ? tmp.iconDisableId : tmp.iconId);
            temp.put("_KEY_TXT", tmp.title);
            temp.put("_KEY_TOP", true);
            // Items built here start with the delete status off, unlike addItem, which sets it to
            // true.
            temp.put("_KEY_STATUS_DELETE", false);
            temp.put("_KEY_BADGE_NUMBER", 0);
            // The listener captures this map. Because the listener is a distinct object per item
            // and is stored in the map, the map equals only itself, so remove(temp) below takes
            // out this entry and no lookalike.
            temp.put("_KEY_TAG_DELETE", new OnClickListener() {

                @Override
                public void onClick(View v) {
                    LauncherItemData tmp = (LauncherItemData) temp.get("_ITEM_OBJ");
                    // The deleted item's tag, cast to MenuItem, is recorded in the cache's
                    // deleteItems list.
                    MenuItemCache.getInstance().deleteItems.add((MenuItem) tmp.tag);

                    // Removal acts on the page at pageIndex, the page the pager last selected,
                    // which is where the tapped item is shown.
                    mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).data.remove(temp);
                    mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).adapter.notifyDataSetChanged();

                    // size is the index of the last page. Example: pages hold 6, 6 and 3 entries
                    // and an item on page 0 is deleted. Page 0 drops to 5 and takes page 1's first
                    // entry, then page 1 takes page 2's first entry, ending at 6, 6 and 2.
                    int size = mWorkspaceConfig.dataList.size() - 1;
                    if (mWorkspaceConfig.pageIndex < size) {
                        // 把后面的移动到当前页
                        for (int i = mWorkspaceConfig.pageIndex; i < size; i++) {
                            // Each later page gives its first entry to the page before it, so
                            // items keep their order and the gap closes toward the end.
                            HashMap<String, Object> map = mWorkspaceConfig.dataList.get(i + 1).data.get(0);
                            mWorkspaceConfig.dataList.get(i + 1).data.remove(map);
                            mWorkspaceConfig.dataList.get(i).data.add(map);
                            mWorkspaceConfig.dataList.get(i).adapter.notifyDataSetChanged();
                        }

                        // The last page only lost an entry inside the loop and was never refreshed
                        // there, so its adapter is refreshed separately.
                        mWorkspaceConfig.dataList.get(size).adapter.notifyDataSetChanged();
                    }

                    // Only the last page can end up empty, because every earlier page was refilled
                    // from the page after it.
                    if (mWorkspaceConfig.dataList.get(size).data.size() < 1) {
                        // 需要删除改页
                        LauncherPageData pageItem = mWorkspaceConfig.dataList.get(size);
                        // The page's dot is removed too, and the pager notification makes
                        // getItemPosition drop its view.
                        mWorkspaceConfig.dataList.remove(pageItem);
                        tagLayout.removeView(pageItem.tabTag);
                        myViewPager.getAdapter().notifyDataSetChanged();

                        // Removed pages go to the front of deleteData, and addItem takes
                        // deleteData's first page, so the most recently removed page is reused first.
                        mWorkspaceConfig.deleteData.add(0, pageItem);
                    }
                }
            });

            page.data.add(temp);
        }

        // _KEY_TAG_DELETE and _KEY_STATUS_DELETE both target tag_delete, so LauncherViewBinder is
        // called twice for that view per row: once with the click listener and once with the
        // status flag.
        page.adapter = new SimpleAdapter(mContext, page.data, // 数据来源
                R.layout.jq_launcher_item, // 每一个GridView item的XML

                new String[]{"_KEY_ICON",
                        "_KEY_TXT",
                        "_KEY_TOP",
                        "_KEY_TAG_DELETE",
                        "_KEY_STATUS_DELETE",
                        "_KEY_BADGE_NUMBER"},

                new int[]{R.id.item_img, R.id.item_txt, R.id.layout_top, R.id.tag_delete, R.id.tag_delete, R.id.item_tv_badge_num});
        page.adapter.setViewBinder(new LauncherViewBinder());
        page.tabTag = new ImageView(mContext);
        page.tabTag.setImageResource(R.drawable.jq_pager_indicator_off);
        page.tabTag.setLayoutParams(mParams);
        // The dot starts off; onPageSelected or addItemList switches one on.
        tagLayout.addView(page.tabTag);

        // Inflated without a parent; the pager adapter attaches it when the page is shown.
        page.pageView = (LauncherPageGridView) LayoutInflater.from(mContext)
                .inflate(R.layout.jq_launcher_workspace_page, null);
        page.pageView.setAdapter(page.adapter);
        // Gives the grid the same config object, so it sees the shared page list and flags.
        page.pageView.setWorkspaceConfig(mWorkspaceConfig);
        page.pageView.setOnWorkspaceFromIosListener(mOnWorkspaceFromIosListener);
        // When the grid asks to flip, the pager moves only if the next or previous page exists,
        // and only then does the grid's own onRight or onLeft run first. On the last page onRight
        // does nothing; on the first page onLeft does nothing.
        page.pageView.setOnFlipListener(new OnFlipListener() {

            @Override
            public void onRight(LauncherPageGridView launcherPageGridView) {
                int tab = myViewPager.getCurrentItem();
                tab++;
                if (tab < mWorkspaceConfig.dataList.size()) {
                    launcherPageGridView.onRight();
                    myViewPager.setCurrentItem(tab, true);
                }
            }

            @Override
            public void onLeft(LauncherPageGridView launcherPageGridView) {
                int tab = myViewPager.getCurrentItem();
                tab--;
                if (tab >= 0) {
                    launcherPageGridView.onLeft();
                    myViewPager.setCurrentItem(tab, true);
                }
            }
        });

        // Appended last, so pages keep the order in which addPage is called.
        mWorkspaceConfig.dataList.add(page);

        // Lets the pager pick up the new count and show the new page.
        myViewPager.getAdapter().notifyDataSetChanged();
    }

    /**
     * 添加数据
     *
     * @param itemData 需要显示的数据
     */
    public void addItemList(ArrayList<LauncherItemData> itemData) {
        // Everything is rebuilt: current pages, recycled pages and all dots are dropped before new
        // ones are made.
        mWorkspaceConfig.dataList.clear();
        mWorkspaceConfig.deleteData.clear();
        tagLayout.removeAllViews();
        // With no items, a single page holding only the add button is shown, whatever isEditable
        // is.
        if (itemData == null || itemData.size() == 0) {
            // 没有数据，也显示添加的按钮
            LauncherPageData item = new LauncherPageData();
            item.data = new ArrayList<HashMap<String, Object>>();
            // 添加一个添加项
            addAddItem(item.data);
            // The add button's _KEY_TOP is switched to true here, while addAddItem stores false.
            item.data.get(0).put("_KEY_TOP", true);

            item.adapter = new SimpleAdapter(mContext, item.data, // 数据来源
                    R.layout.jq_launcher_item, // 每一个GridView item的XML

                    new String[]{"_KEY_ICON",
                            "_KEY_TXT",
                            "_KEY_TOP",
                            "_KEY_TAG_DELETE",
                            "_KEY_STATUS_DELETE",
                            "_KEY_BADGE_NUMBER"},

                    new int[]{R.id.item_img, R.id.item_txt, R.id.layout_top, R.id.tag_delete,
                            R.id.tag_delete, R.id.item_tv_badge_num});
            item.adapter.setViewBinder(new LauncherViewBinder());
            item.tabTag = new ImageView(mContext);
            item.tabTag.setImageResource(R.drawable.jq_pager_indicator_off);
            item.tabTag.setLayoutParams(mParams);
            tagLayout.addView(item.tabTag);

            item.pageView = (LauncherPageGridView) LayoutInflater.from(mContext).inflate(
                    R.layout.jq_launcher_workspace_page, null);
            item.pageView.setAdapter(item.adapter);
            item.pageView.setWorkspaceConfig(mWorkspaceConfig);
            item.pageView.setOnWorkspaceFromIosListener(mOnWorkspaceFromIosListener);
            // Same flip handling as in addPage.
            item.pageView.setOnFlipListener(new OnFlipListener() {

                @Override
                public void onRight(LauncherPageGridView launcherPageGridView) {
                    int tab = myViewPager.getCurrentItem();
                    tab++;
                    if (tab < mWorkspaceConfig.dataList.size()) {
                        launcherPageGridView.onRight();
                        myViewPager.setCurrentItem(tab, true);
                    }
                }

                @Override
                public void onLeft(LauncherPageGridView launcherPageGridView) {
                    int tab = myViewPager.getCurrentItem();
                    tab--;
                    if (tab >= 0) {
                        launcherPageGridView.onLeft();
                        myViewPager.setCurrentItem(tab, true);
                    }
                }
            });

            // This page's dot is left off and visible.
            mWorkspaceConfig.dataList.add(item);

            myViewPager.getAdapter().notifyDataSetChanged();
            return;
        }

        // 把所有的数据展开成图标
        // 加入数据，以mPageSize为单位切割
        int index = 0;
        // Pages are cut in mPageSize steps. With 14 items and a size of 6, the sublists are 0-6,
        // 6-12 and 12-14, giving pages of 6, 6 and 2. addPage copies each item into its own map
        // and keeps no reference to the sublist.
        while (index < itemData.size()) {
            addPage(itemData.subList(index, Math.min(index + mPageSize, itemData.size())));
            index += mPageSize;
        }
        myViewPager.getAdapter().notifyDataSetChanged();

        // 这是把加号放在最后一页上
        if (!mWorkspaceConfig.isEditable) {
            // 不添加加减号
            if (mWorkspaceConfig.dataList.size() > 1) {
                mWorkspaceConfig.dataList.get(0).tabTag.setImageResource(R.drawable.jq_pager_indicator_on);
            } else {
                // 只有一页的时候，不显示标志
                mWorkspaceConfig.dataList.get(0).tabTag.setVisibility(View.GONE);
            }
            myViewPager.getAdapter().notifyDataSetChanged();
            return;
        }

        // In edit mode the add button goes after the last item. With 12 items the last page
        // already holds 6, so a new page is made for the button; with 14 items the button joins
        // the 2-item last page.
        if (mPageSize == mWorkspaceConfig.dataList.get(mWorkspaceConfig.dataList.size() - 1).data.size()) {
            // 最后一页已满，添加到新的一页
            LauncherPageData item = new LauncherPageData();
            item.data = new ArrayList<HashMap<String, Object>>();
            addAddItem(item.data);
            item.data.get(0).put("_KEY_TOP", true);

            item.adapter = new SimpleAdapter(mContext, item.data, // 数据来源
                    R.layout.jq_launcher_item, // 每一个GridView item的XML

                    new String[]{"_KEY_ICON",
                            "_KEY_TXT",
                            "_KEY_TOP",
                            "_KEY_TAG_DELETE",
                            "_KEY_STATUS_DELETE",
                            "_KEY_BADGE_NUMBER"},

                    new int[]{R.id.item_img, R.id.item_txt, R.id.layout_top, R.id.tag_delete,
                            R.id.tag_delete});
            item.adapter.setViewBinder(new LauncherViewBinder());
            item.tabTag = new ImageView(mContext);
            item.tabTag.setImageResource(R.drawable.jq_pager_indicator_off);
            item.tabTag.setLayoutParams(mParams);
            tagLayout.addView(item.tabTag);

            item.pageView = (LauncherPageGridView) LayoutInflater.from(mContext).inflate(
                    R.layout.jq_launcher_workspace_page, null);
            item.pageView.setAdapter(item.adapter);
            item.pageView.setWorkspaceConfig(mWorkspaceConfig);
            item.pageView.setOnWorkspaceFromIosListener(mOnWorkspaceFromIosListener);
            item.pageView.setOnFlipListener(new OnFlipListener() {

                @Override
                public void onRight(LauncherPageGridView launcherPageGridView) {
                    int tab = myViewPager.getCurrentItem();
                    tab++;
                    if (tab < mWorkspaceConfig.dataList.size()) {
                        launcherPageGridView.onRight();
                        myViewPager.setCurrentItem(tab, true);
                    }
                }

                @Override
                public void onLeft(LauncherPageGridView launcherPageGridView) {
                    int tab = myViewPager.getCurrentItem();
                    tab--;
                    if (tab >= 0) {
                        launcherPageGridView.onLeft();
                        myViewPager.setCurrentItem(tab, true);
                    }
                }
            });

            // Only the first page's dot is lit; the add page's dot stays off.
            mWorkspaceConfig.dataList.add(item);

            mWorkspaceConfig.dataList.get(0).tabTag.setImageResource(R.drawable.jq_pager_indicator_on);
            myViewPager.getAdapter().notifyDataSetChanged();
        } else {
            // 最后一页未满，添加item进最后一页
            addAddItem(mWorkspaceConfig.dataList.get(mWorkspaceConfig.dataList.size() - 1).data);
            if (mWorkspaceConfig.dataList.size() > 1) {
                mWorkspaceConfig.dataList.get(0).tabTag.setImageResource(R.drawable.jq_pager_indicator_on);
            } else {
                // 只有一页的时候，不显示标志
                mWorkspaceConfig.dataList.get(0).tabTag.setVisibility(View.GONE);
            }
            myViewPager.getAdapter().notifyDataSetChanged();
        }
    }


    public void addItem(LauncherItemData itemData) {
        // There must be a page at pageIndex. If pageIndex is negative or past the last page,
        // including when dataList is empty, the call does nothing.
        if (mWorkspaceConfig.pageIndex < 0 || mWorkspaceConfig.dataList.size() - 1 < mWorkspaceConfig.pageIndex) {
            return;
        }
        final HashMap<String, Object> temp = new HashMap<String, Object>();
        temp.put("_ITEM_OBJ", itemData);
        temp.put("_KEY_ICON", itemData.isDisable ? itemData.iconDisableId : itemData.iconId);
        temp.put("_KEY_TXT", itemData.title);
        temp.put("_KEY_TOP", true);
        // Unlike addPage, the new item starts with the delete status set to true.
        temp.put("_KEY_STATUS_DELETE", true);
        temp.put("_KEY_BADGE_NUMBER", 0);

        // Same delete handling as in addPage, bound to this item's map.
        temp.put("_KEY_TAG_DELETE", new OnClickListener() {

            @Override
            public void onClick(View v) {
                LauncherItemData tmp = (LauncherItemData) temp.get("_ITEM_OBJ");
                MenuItemCache.getInstance().deleteItems.add((MenuItem) tmp.tag);

                mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).data.remove(temp);
                mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).adapter
                        .notifyDataSetChanged();

                int size = mWorkspaceConfig.dataList.size() - 1;
                if (mWorkspaceConfig.pageIndex < size) {
                    // 把后面的移动到当前页
                    for (int i = mWorkspaceConfig.pageIndex; i < size; i++) {
                        HashMap<String, Object> map = mWorkspaceConfig.dataList.get(i + 1).data
                                .get(0);
                        mWorkspaceConfig.dataList.get(i + 1).data.remove(map);
                        mWorkspaceConfig.dataList.get(i).data.add(map);
                        mWorkspaceConfig.dataList.get(i).adapter.notifyDataSetChanged();
                    }

                    mWorkspaceConfig.dataList.get(size).adapter.notifyDataSetChanged();
                }

                if (mWorkspaceConfig.dataList.get(size).data.size() < 1) {
                    // 需要删除改页
                    LauncherPageData pageItem = mWorkspaceConfig.dataList.get(size);
                    mWorkspaceConfig.dataList.remove(pageItem);
                    tagLayout.removeView(pageItem.tabTag);
                    myViewPager.getAdapter().notifyDataSetChanged();

                    mWorkspaceConfig.deleteData.add(0, pageItem);
                }
            }
        });

        // A full current page keeps the new item and pushes out its last entry. Example with the
        // add button last: 5 items plus the button make 6 entries. The button is removed, the new
        // item takes the sixth slot, and the button moves to a page appended after the last one.
        if (mPageSize == mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).data.size()) {
            // 当前页已满，显示在新的一页上
            HashMap<String, Object> map = mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).data
                    .get(mPageSize - 1);
            mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).data.remove(map);
            mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).data.add(temp);
            mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).adapter
                    .notifyDataSetChanged();

            LauncherPageData item;
            // A page recycled by a delete keeps its adapter, grid view, listeners and dot, so it
            // only needs the pushed entry and a refresh.
            if (mWorkspaceConfig.deleteData.size() > 0) {
                // 重用之前被删除的页
                item = mWorkspaceConfig.deleteData.remove(0);
                item.data.add(map);
                item.adapter.notifyDataSetChanged();
            } else {
                // 没有可重用的页，新建一页
                item = new LauncherPageData();
                item.data = new ArrayList<HashMap<String, Object>>();
                item.data.add(map);

                item.adapter = new SimpleAdapter(mContext, item.data, // 数据来源
                        R.layout.jq_launcher_item, // 每一个GridView item的XML

                        new String[]{"_KEY_ICON",
                                "_KEY_TXT",
                                "_KEY_TOP",
                                "_KEY_TAG_DELETE",
                                "_KEY_STATUS_DELETE",
                                "_KEY_BADGE_NUMBER"},

                        new int[]{R.id.item_img, R.id.item_txt, R.id.layout_top, R.id.tag_delete,
                                R.id.tag_delete, R.id.item_tv_badge_num});
                item.adapter.setViewBinder(new LauncherViewBinder());
                item.tabTag = new ImageView(mContext);
                item.tabTag.setImageResource(R.drawable.jq_pager_indicator_off);
                item.tabTag.setLayoutParams(mParams);

                item.pageView = (LauncherPageGridView) LayoutInflater.from(mContext).inflate(
                        R.layout.jq_launcher_workspace_page, null);
                item.pageView.setAdapter(item.adapter);
                item.pageView.setWorkspaceConfig(mWorkspaceConfig);
                item.pageView.setOnWorkspaceFromIosListener(mOnWorkspaceFromIosListener);
                item.pageView.setOnFlipListener(new OnFlipListener() {

                    @Override
                    public void onRight(LauncherPageGridView launcherPageGridView) {
                        int tab = myViewPager.getCurrentItem();
                        tab++;
                        if (tab < mWorkspaceConfig.dataList.size()) {
                            launcherPageGridView.onRight();
                            myViewPager.setCurrentItem(tab, true);
                        }
                    }

                    @Override
                    public void onLeft(LauncherPageGridView launcherPageGridView) {
                        int tab = myViewPager.getCurrentItem();
                        tab--;
                        if (tab >= 0) {
                            launcherPageGridView.onLeft();
                            myViewPager.setCurrentItem(tab, true);
                        }
                    }
                });
            }

            // Recycled and new pages are both appended at the end of dataList. The dot is added
            // here because a delete removed the recycled page's dot from tagLayout.
            tagLayout.addView(item.tabTag);
            mWorkspaceConfig.dataList.add(item);
            myViewPager.getAdapter().notifyDataSetChanged();
        } else {
            // 当前页未满，添加到当前页,添加在最后一个加号的前面
            mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).data
                    .add(mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).data.size() - 1,
                            temp);
            mWorkspaceConfig.dataList.get(mWorkspaceConfig.pageIndex).adapter
                    .notifyDataSetChanged();
        }

        if (!mWorkspaceConfig.isOpenPlace) {
            mWorkspaceConfig.closePlace();
        }
    }

    /**
     * 添加一个添加按钮
     *
     * @param data 要加入按钮的页数据
     */
    private void addAddItem(ArrayList<HashMap<String, Object>> data) {
        // Builds the add button entry. Its item has isShow4AppendingNew set, _KEY_TOP false and a
        // zero badge, and the map has neither a delete listener nor a delete-status key.
        HashMap<String, Object> item = new HashMap<String, Object>();
        LauncherItemData launcherItemData = new LauncherItemData(mContext.getString(R.string.add), R.drawable.jq_launcher_btn_add);
        launcherItemData.isShow4AppendingNew = true;
        item.put("_ITEM_OBJ", launcherItemData);
        item.put("_KEY_TOP", false);
        item.put("_KEY_ICON", launcherItemData.isDisable ? launcherItemData.iconDisableId : launcherItemData.iconId);
        item.put("_KEY_TXT", launcherItemData.title);
        item.put("_KEY_BADGE_NUMBER", 0);

        data.add(item);
    }

    public ArrayList<ArrayList<Object>> onBackPressed() {
        // Only in open-place mode does this close that mode and return data; otherwise it returns
        // null and leaves the state alone.
        if (mWorkspaceConfig.isOpenPlace) {
            mWorkspaceConfig.closePlace();

            // One inner list per page in dataList order, even when a page yields no tags. Each
            // list holds the tags of that page's items in display order, skipping items whose tag
            // is null.
            ArrayList<ArrayList<Object>> result = new ArrayList<>();

            if (mWorkspaceConfig.dataList != null && mWorkspaceConfig.dataList.size() != 0) {
                for (LauncherPageData item : mWorkspaceConfig.dataList) {
                    ArrayList<Object> itemList = new ArrayList<>();
                    result.add(itemList);
                    if (item.data != null && item.data.size() != 0) {
                        for (HashMap<String, Object> data : item.data) {
                            if (data.containsKey("_ITEM_OBJ")) {
                                LauncherItemData launcherItemData = (LauncherItemData) data.get("_ITEM_OBJ");
                                if (launcherItemData.tag != null) {
                                    itemList.add(launcherItemData.tag);
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        return null;
    }

    public void setOnWorkspaceFromIosListener(OnLauncherItemChangeListener onWorkspaceFromIosListener) {
        // Pages already in dataList get the listener in the loop below; pages built later take it
        // from this field.
        mOnWorkspaceFromIosListener = onWorkspaceFromIosListener;

        // 对dataList里的所有view进行刷新
        if (mWorkspaceConfig.dataList == null || mWorkspaceConfig.dataList.size() == 0) {
            return;
        }

        for (LauncherPageData item : mWorkspaceConfig.dataList) {
            item.pageView.setOnWorkspaceFromIosListener(mOnWorkspaceFromIosListener);
        }
    }

    /**
     * Reports the config's open-place flag, the same flag onBackPressed checks.
     */
    public boolean isItemsInEditingMode() {
        return mWorkspaceConfig.isOpenPlace;
    }

    public void updateBadgeNumber(int pageIndex, int itemIndex, int badgeNumber) {
        if (mWorkspaceConfig == null) {
            return;
        }

        // Passes the page index, item index and badge number unchanged to the shared config.
        mWorkspaceConfig.updateBadgeNumber(pageIndex, itemIndex, badgeNumber);
    }

    public int getPageSize() {
        return mPageSize;
    }

    /**
     * 设置页面的大小
     *
     * @param pageSize 每页的大小
     */
    public void setPageSize(int pageSize) {
        // Takes effect for the next addItemList and addItem calls; pages already built keep their
        // current sizes.
        mPageSize = pageSize;
    }

    /**
     * Reports true to every caller of isInEditMode on this view, on a device as well as in a
     * layout editor.
     */
    @Override
    public boolean isInEditMode() {
        return true;
    }
}
