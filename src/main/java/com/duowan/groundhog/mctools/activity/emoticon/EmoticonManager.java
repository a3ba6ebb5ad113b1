/*
 * Builds emoticon packs from string-array resources and turns bracketed tags in text into image
 * spans. loadPacks fills the shared static packs list once with three groups, and buildPages and
 * slicePage split each group into fixed-size grid pages, some ending with a delete cell. The build
 * methods match tags shaped like [pack name_item name], find the pack by name and the item by name
 * in that pack's pages, then set an ImageSpan over the tag before passing the text to owo. packs
 * must be loaded first (init, getPacks or loadPacks), because parsing and counting read the list
 * directly and find nothing in an empty one.
 */
package com.duowan.groundhog.mctools.activity.emoticon;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.selbezo.compat.RuleApiBridge;
import com.selbezo.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情管理器
 */
public class EmoticonManager {
    /**
     * Created lazily by getInstance; all pack state is static, so the instance only carries the
     * parsing methods.
     */
    static EmoticonManager instance = null;
    /**
     * Page size used when a pack has no positive column and row counts; it equals 6*3-1, the MC
     * grid minus its delete cell.
     */
    private static int defaultPageSize=17;

    /**
     * 已加载的表情包列表
     */
    public static List<EmoticonGroup> packs=new ArrayList<EmoticonGroup>();

    //表情尺寸
    static int iconSize=0;

    public static EmoticonManager getInstance() {
        if (instance == null) {
            instance = new EmoticonManager();
        }
        return instance;
    }

    /**
     * 获取表情资源所在的包名，失败时使用应用包名
     */
    private static String resPkg(Context ctx) {
        // Asks which package owns the mcEmoticon array, so drawable names are looked up there; any
        // failure falls back to the app's own package name.
        try {
            return ctx.getResources().getResourcePackageName(R.array.mcEmoticon);
        } catch (Throwable t) {
            return ctx.getPackageName();
        }
    }

    /**
     * 读取表情包数据
     *
     @return 返回初始化所有表情组
     */
    public static synchronized List<EmoticonGroup> loadPacks() {
        // Returning the cached list means a second call neither rebuilds nor appends duplicates;
        // synchronized keeps two first callers from both filling it.
        if (packs.size() > 0) {
            return packs;
        }
        /** 第一个表情包：MC */
        EmoticonGroup mcPack = new EmoticonGroup();
        // 6 columns by 3 rows gives 18 cells; with the delete cell reserved, each page holds 17
        // emoticons.
        mcPack.numColumns = 6;//每行显示的表情数量
        mcPack.id = 1;
        mcPack.numRows = 3;//行数
        mcPack.itemWidth = 60;
        mcPack.itemHeight = 60;
        // Parsing compares the first half of a tag against this exactly, so [MC表情_x] selects this
        // pack.
        mcPack.name = "MC表情";//表情包名称,用来构建名称和表情解析
        mcPack.iconRes = R.drawable.emoticon_pack_nor;//表情包小图标
        mcPack.lockTips.put(1, Html.fromHtml("<font color=\"#ccac92\">登录盒子，升级到</font><font color=\"#80c269\">LV5</font><font color=\"#ccac92\">或通过签到取得</font><font color=\"#80c269\"><a href=\"activity://{\"body\":{\"activity\":\"com.duowan.groundhog.mctools.activity.mycontribute.MedalInfoActivity\",\"after_open\":\"\"},\"extra\":{\"medalId\":43}}\">年度勋章</a></font><font color=\"#ccac92\">即可解锁</font>"));

        mcPack.lockTips.put(2, Html.fromHtml("<font color=\"#ccac92\">登录盒子，升级到</font><font color=\"#80c269\">LV6</font><font color=\"#ccac92\">或通过签到取得</font><font color=\"#80c269\"><a href=\"activity://{\"body\":{\"activity\":\"com.duowan.groundhog.mctools.activity.mycontribute.MedalInfoActivity\",\"after_open\":\"\"},\"extra\":{\"medalId\":43}}\">年度勋章</a></font><font color=\"#ccac92\">即可解锁</font>"));
        mcPack.keyPrefix = "mc_";//表情key前缀
        // true reserves the last cell of every page for the delete button.
        mcPack.pages = buildPages(mcPack, MyApplication.getInstance().getResources().getStringArray(R.array.mcEmoticon), true);
        mcPack.pageCount = mcPack.pages.size();
        packs.add(mcPack);

        /** 第二个表情包：VIP */
        EmoticonGroup vipPack = new EmoticonGroup();
        // 4 by 2 gives 8 cells, all holding emoticons, because this pack is built without a delete
        // cell.
        vipPack.numColumns = 4;
        vipPack.id = 2;
        vipPack.numRows = 2;
        vipPack.itemWidth = 200;
        vipPack.itemHeight = 200;
        vipPack.name = "VIP表情";
        vipPack.iconRes = R.drawable.emoticon_pack_vip;
        vipPack.lockTips.put(0, Html.fromHtml("<font color=\\\"#ccac92\\\">当前表情属于锁定状态，您需要成为</font><font color=\\\"#80c269\\\"><a href=\\\"activity://{\\\"body\\\":{\\\"activity\\\":\\\"com.duowan.groundhog.mctools.activity.vip.VipPayNeedActivity\\\"}}\\\"*/>盒子会员</a></font><font color=\\\"#ccac92\\\">才可以使用</font>"));
        vipPack.lockTips.put(1, Html.fromHtml("<font color=\\\"#ccac92\\\">当前表情属于锁定状态，您需要成为</font><font color=\\\"#80c269\\\"><a href=\\\"activity://{\\\"body\\\":{\\\"activity\\\":\\\"com.duowan.groundhog.mctools.activity.vip.VipPayNeedActivity\\\"}}\\\"*/>盒子会员</a></font><font color=\\\"#ccac92\\\">才可以使用</font>"));
        vipPack.lockTips.put(2, Html.fromHtml("<font color=\\\"#ccac92\\\">当前表情属于锁定状态，您需要成为</font><font color=\\\"#80c269\\\"><a href=\\\"activity://{\\\"body\\\":{\\\"activity\\\":\\\"com.duowan.groundhog.mctools.activity.vip.VipPayNeedActivity\\\"}}\\\"*/>盒子会员</a></font><font color=\\\"#ccac92\\\">才可以使用</font>"));
        vipPack.lockTips.put(3, Html.fromHtml("<font color=\\\"#ccac92\\\">当前表情属于锁定状态，您需要成为</font><font color=\\\"#80c269\\\"><a href=\\\"activity://{\\\"body\\\":{\\\"activity\\\":\\\"com.duowan.groundhog.mctools.activity.vip.VipPayNeedActivity\\\"}}\\\"*/>盒子会员</a></font><font color=\\\"#ccac92\\\">才可以使用</font>"));

        vipPack.keyPrefix = "vip_";
        vipPack.pages = buildPages(vipPack, MyApplication.getInstance().getResources().getStringArray(R.array.vipEmoticon), false);
        vipPack.pageCount = vipPack.pages.size();
        packs.add(vipPack);

        /** 第三个表情包：VIP-1 */
        EmoticonGroup vip_1 = new EmoticonGroup();
        // Same 6 by 3 grid as the MC pack, also with a delete cell; its name starts with VIP表情, so
        // countVipEmoticons counts its tags too.
        vip_1.numColumns = 6;
        vip_1.id = 3;
        vip_1.numRows = 3;
        vip_1.itemWidth = 60;
        vip_1.itemHeight = 60;
        vip_1.name = "VIP表情-1";
        vip_1.iconRes = R.drawable.emoticon_pack_cao;
        vip_1.lockTips.put(0, Html.fromHtml("<font color=\\\"#ccac92\\\">当前表情属于锁定状态，您需要成为</font><font color=\\\"#80c269\\\"><a href=\\\"activity://{\\\"body\\\":{\\\"activity\\\":\\\"com.duowan.groundhog.mctools.activity.vip.VipPayNeedActivity\\\"}}\\\"*/>盒子会员</a></font><font color=\\\"#ccac92\\\">才可以使用</font>"));
        vip_1.lockTips.put(1, Html.fromHtml("<font color=\\\"#ccac92\\\">当前表情属于锁定状态，您需要成为</font><font color=\\\"#80c269\\\"><a href=\\\"activity://{\\\"body\\\":{\\\"activity\\\":\\\"com.duowan.groundhog.mctools.activity.vip.VipPayNeedActivity\\\"}}\\\"*/>盒子会员</a></font><font color=\\\"#ccac92\\\">才可以使用</font>"));
        vip_1.keyPrefix = "vip-1_";
        vip_1.pages = buildPages(vip_1, MyApplication.getInstance().getResources().getStringArray(R.array.vip_1Emoticon), true);
        vip_1.pageCount = vip_1.pages.size();
        packs.add(vip_1);

        return packs;
    }

    /** Loads the packs once, before the panel reads them. */
    public static void init() {
        // Loading here means later parsing, which reads packs without loading, can find tags.
        loadPacks();
    }

    public static List<EmoticonGroup> getPacks() {
        // Not synchronized itself, but loadPacks is and re-checks the size inside its lock, so a
        // race still loads only once.
        if(packs.size()<1){
            loadPacks();
        }
        return packs;
    }

    /**
     * SpannableString格式化获取解析的消息
     */
    public SpannableString buildEmoticonText(Context ctx, String content, boolean showDeleteItem) {
        // A null context or empty content returns an empty span without touching the packs.
        if (ctx == null || TextUtils.isEmpty(content)) {
            return new SpannableString("");
        }
        SpannableString ss = new SpannableString(content);
        try {
            // false keeps each drawable at its own intrinsic size.
            applyEmoticonSpans(ctx, ss,
                    Pattern.compile("\\[[^\\]]+_[^\\]]+\\]", Pattern.CASE_INSENSITIVE), 0, false, showDeleteItem);
        }catch (Exception ex){
            // An exception here keeps the spans already set and still runs owo.
            ex.printStackTrace();
        }
        ss = owo(ctx, ss);
        return ss;
    }

    /**
     * SpannableString格式化获取解析的消息
     */
    public SpannableString buildEmoticonSpannable(Context ctx, CharSequence content, boolean showDeleteItem) {
        // Spans already present in a Spanned input are carried into the new SpannableString before
        // tags are added.
        SpannableString ss = new SpannableString(content);
        try {
            applyEmoticonSpans(ctx, ss,
                    Pattern.compile("\\[[^\\]]+_[^\\]]+\\]", Pattern.CASE_INSENSITIVE), 0, false, showDeleteItem);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        ss = owo(ctx, ss);
        return ss;
    }

    /**
     * SpannableString格式化获取解析的消息（不同长度的表情显示在统一尺寸上）
     */
    public SpannableString buildScaledEmoticonSpannable(Context ctx, CharSequence content, boolean showDeleteItem) {
        if (ctx == null || TextUtils.isEmpty(content)) {
            return new SpannableString("");
        }
        SpannableString ss = new SpannableString(content);
        try {
            // true draws every matched emoticon in an iconSize square, whatever the bitmap's own
            // size.
            applyEmoticonSpans(ctx, ss,
                    Pattern.compile("\\[[^\\]]+_[^\\]]+\\]", Pattern.CASE_INSENSITIVE), 0, true, showDeleteItem);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        ss = owo(ctx, ss);
        return ss;
    }

    /**
     * SpannableString格式化获取解析的消息（不同长度的表情显示在统一尺寸上）
     */
    public SpannableString buildScaledEmoticonText(Context ctx, String content, boolean showDeleteItem) {
        if (ctx == null || TextUtils.isEmpty(content)) {
            return new SpannableString("");
        }
        SpannableString ss = new SpannableString(content);
        try {
            // Same as buildScaledEmoticonSpannable, but for a plain String.
            applyEmoticonSpans(ctx, ss,
                    Pattern.compile("\\[[^\\]]+_[^\\]]+\\]", Pattern.CASE_INSENSITIVE), 0, true, showDeleteItem);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        ss = owo(ctx, ss);
        return ss;
    }

    private void applyEmoticonSpans(Context ctx, SpannableString ss, Pattern emotionPattern, int base,
                                    boolean scaleToWrapHeight, boolean showDeleteItem) {
        // Each bracket side must hold at least one character and no closing bracket, so a match
        // such as [MC表情_smile] needs text on both sides of an underscore.
        Matcher m = emotionPattern.matcher(ss);
        while (m.find()) {
            String key = m.group();
            try {
                // Strips the brackets and splits on underscores; [a_b_c] gives three parts and is
                // skipped, so pack and item names cannot contain an underscore.
                String pn[] = key.substring(1, key.length() - 1).split("_");
                if(pn==null || pn.length!=2){
                    continue;
                }

                List<EmoticonItem> packItems = null;
                EmoticonGroup tempemoticonpack = null;
                // The loop does not break, so if two packs shared a name the last one would win.
                for (EmoticonGroup emoticonPack : packs) {
                    if (emoticonPack.name.equals(pn[0])) {
                        tempemoticonpack = emoticonPack;
                    }
                }
                // Only the matched pack's pages are searched; padding items with a null name are
                // passed over.
                if (tempemoticonpack != null && tempemoticonpack.pages != null && tempemoticonpack.pages.size() >= 1) {
                    for (List<EmoticonItem> items : tempemoticonpack.pages) {
                        for (EmoticonItem item : items) {
                            if (item.name != null && item.name.equals(pn[1])) {
                                packItems = items;
                                break;
                            }
                        }
                        if (packItems != null) {
                            break;
                        }
                    }
                }

                if (packItems == null) {
                    continue;
                }

                // Scans the page found above again; the first item on it with that name is used.
                EmoticonItem tempemoticon = null;
                for (EmoticonItem emoticon : packItems) {
                    if (emoticon.name != null && emoticon.name.equals(pn[1])) {
                        tempemoticon = emoticon;
                        break;
                    }
                }
                if (tempemoticon == null) {
                    continue;
                }

                // The drawable is resolved again by resName in the emoticon resource package, not
                // taken from item.imageRes.
                int resourceId = ctx.getResources().getIdentifier(tempemoticon.resName,
                        "drawable", resPkg(ctx));
                // Zero means no drawable has that name, so the tag stays as plain text.
                if (resourceId == 0) {
                    continue;
                }
                // A drawable that is not a BitmapDrawable throws here; the catch below leaves that
                // tag as text.
                BitmapDrawable drawable = (BitmapDrawable) ctx.getResources().getDrawable(
                        resourceId);
                // Computed once from the first caller's context and reused by every later call,
                // whatever context they pass.
                if (iconSize == 0) {
                    iconSize = DensityUtil.dip2px(ctx, 30);
                }


                if (scaleToWrapHeight) {
                    drawable.setBounds(0, 0, iconSize, iconSize);
                } else {
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight());
                }
                ImageSpan span = new ImageSpan(drawable);
                // The span covers exactly the tag, m.start() to m.end(); EXCLUSIVE_EXCLUSIVE keeps
                // text typed at either edge out of the span.
                ss.setSpan(span, m.start(), m.start() + key.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                // Each tag fails on its own, so later tags in the same text are still parsed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts each tag naming an existing item in a pack whose name starts with VIP表情, which covers
     * both VIP packs; repeated tags count separately and drawables are not checked.
     */
    public int countVipEmoticons(CharSequence content) {
        SpannableString ss = new SpannableString(content);
        Pattern emotionPattern = Pattern.compile("\\[[^\\]]+_[^\\]]+\\]", Pattern.CASE_INSENSITIVE);
        Matcher m = emotionPattern.matcher(ss);
        int count = 0;
        while (m.find()) {
            String key = m.group();
            try {
                String pn[] = key.substring(1, key.length() - 1).split("_");
                if(pn==null || pn.length!=2){
                    continue;
                }

                List<EmoticonItem> packItems =null;
                EmoticonItem tempemoticon=null;
                EmoticonGroup tempemoticonpack=null;
                for (EmoticonGroup emoticonPack : packs) {
                    if (emoticonPack.name.equals(pn[0])) {
                        tempemoticonpack=emoticonPack;
                    }
                }
                // When no pack name matched, tempemoticonpack is null and this loop throws; the
                // catch skips the tag, so it is not counted.
                for (List<EmoticonItem> items : tempemoticonpack.pages) {
                    for (EmoticonItem item : items) {
                        if (item.name != null && item.name.equals(pn[1])) {
                            packItems = items;
                            tempemoticon = item;
                            break;
                        }
                    }
                    if (packItems != null) {
                        break;
                    }
                }

                if (tempemoticon != null) {
                    if (tempemoticonpack.name.startsWith("VIP表情")) {
                        count++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return  count;
    }

    /**
     * 把表情资源配置分页
     *
     */
    private static List<List<EmoticonItem>> buildPages(EmoticonGroup pack,
                                                              String[] itemNames, boolean withDelete) {
        // A null array gives null pages rather than an empty list.
        if (itemNames == null) {
            return null;
        }

        List<List<EmoticonItem>> pages = new ArrayList<List<EmoticonItem>>();
        try {
            List<EmoticonItem> items = new ArrayList<EmoticonItem>();
            for (String itemname : itemNames) {
                // Each entry is resName,name, e.g. a,b shows drawable a under tag name b; entries
                // without exactly one comma, or whose drawable is missing, are dropped, so later
                // items move up.
                String tempinfo[] = itemname.split(",");
                if(tempinfo==null || tempinfo.length!=2){
                    continue;
                }
                int resourceId = MyApplication.getInstance().getResources()
                        .getIdentifier(tempinfo[0], "drawable", resPkg(MyApplication.getInstance()));
                if (resourceId == 0) {
                    continue;
                }
                EmoticonItem item = new EmoticonItem();
                item.imageRes = resourceId;
                item.resName = tempinfo[0];
                item.name = tempinfo[1];
                items.add(item);
            }
            int pageCount;
            if(pack.numColumns>0&&pack.numRows>0){
                // 40 MC items give 40/(18-1) = 2.35, rounded up to 3 pages; 10 VIP items give
                // 10/8, rounded up to 2; no items give no pages.
                pageCount=(int)Math.ceil((double) items.size()/(pack.numColumns*pack.numRows-(withDelete?1:0)));
            }else{
                pageCount=(int)Math.ceil((double) items.size()/defaultPageSize);
            }
            // slicePage works out the same page size, and the two formulas must stay in step or
            // pages are cut at the wrong points.
            for (int i = 0; i < pageCount; i++) {
                List<EmoticonItem> list = slicePage(items, pack, i, withDelete);
                pages.add(list);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return pages;
    }

    private static List<EmoticonItem> slicePage(List<EmoticonItem> items, EmoticonGroup pack, int pageIndex, boolean withDelete) {

        int pageSize=defaultPageSize;
        //如果设置了格式参数，就按格式计算
        if(pack.numColumns>0&&pack.numRows>0){
            pageSize=pack.numColumns*pack.numRows-(withDelete?1:0);
        }

        // Page 2 of 40 items at size 17 starts at 34 and ends at 51, cut to 40, which leaves 6
        // items.
        int start = pageIndex * pageSize;
        int end = start + pageSize;
        if (end > items.size()) {//最后一页不足时截断到列表末尾
            end = items.size();
        }
        List<EmoticonItem> result = new ArrayList<EmoticonItem>();
        result.addAll(items.subList(start, end));//从开始选择默认的数量存入集合
        // Blank EmoticonItems pad a short page up to pageSize, so every page has the same number
        // of cells before the delete cell.
        if(result.size()<pageSize){//不足默认数量，空图标占位
            for(int i=result.size();i<pageSize;i++){
                result.add(new EmoticonItem());
            }
        }

        //末尾追加删除按钮
        if (withDelete) {
            // Appended after the padding, so with 17 slots per page the MC grid is filled to
            // exactly 18 cells.
            EmoticonItem e = new EmoticonItem();
            e.resName = "";
            // Empty names never equal a split tag part, since each part has at least one
            // character, so tag lookups cannot pick this cell.
            e.name = "";
            e.imageRes = R.drawable.emoticon_delete;
            result.add(e);
        }
        return result;
    }

    /**
     * 尝试 owo 表情解析
     */
    private SpannableString owo(Context ctx, SpannableString input) {
        try {
            // The result is used only when it is a SpannableString; any other type, or any
            // Throwable, returns the input with its emoticon spans unchanged.
            CharSequence result = RuleApiBridge.applyOwo(ctx, input);
            if (result instanceof SpannableString) {
                return (SpannableString) result;
            }
        } catch (Throwable t) {
        }
        return input;
    }

}
