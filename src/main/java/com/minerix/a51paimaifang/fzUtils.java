/*
 * Supports an Android house-listing screen with highlighting, contact extraction, display
 * formatting, image, file, network, date and process helpers. SpecialNotice finds notice keys in
 * text, marks the matched entries of the shared GlobalVariable.snObject with a "showsn" flag, and
 * returns the text as HTML with matches coloured. speciallyNotice later reads those flags, and
 * initSpeciallyNotice clears them, so the calls run reset, then highlight, then read.
 * AuxiliaryBody cuts contact-style snippets out of listing text for the cities in
 * GlobalVariable.g_contact_citys and keeps them in per-instance state. The instance methods turn
 * one listing JSON object into a house_list_item through small per-field string builders.
 */
package com.minerix.a51paimaifang;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONObject;

public class fzUtils {
    /**
     * Log tag shared by the file, network and bitmap helpers below; printLog uses its own tag.
     */
    private static final String TAG = "SDK_Sample.Util";

    /**
     * Pixel budget for the sampled decode in extractThumbNail: 1920*1440 = 2,764,800.
     */
    private static final int MAX_DECODE_PICTURE_SIZE = 1920*1440;

    /**
     * Logs only while GlobalVariable.gBeDebug is set, prefixed with the activity's simple class
     * name; a null activity leaves an empty prefix followed by a space.
     */
    public static void printLog(Activity activity, String str) {
        if (!GlobalVariable.gBeDebug) return;
        Log.i("DJFKSFKK",
            (activity != null ? activity.getClass().getSimpleName() : "")
            + " "
            + str);
    }

    /**
     * Static helpers that share GlobalVariable.snObject, a JSON array whose entries carry "key",
     * "desc" and a "showsn" flag that these methods set to 0 or 1.
     */
    public static class SpecialNotice {
        /**
         * One match: its start index in the searched string and the matched length.
         */
        public static class PositionItem {
            int start, length;
            public PositionItem(int s, int l) { start = s; length = l; }
            public int getS() { return start; }
            public int getL() { return length; }
        }

        /**
         * One segment of the split text; show 1 marks a highlighted segment, and partIndex is its
         * ordinal in the split.
         */
        public static class NoticePart {
            String text;
            int show, partIndex;

            public NoticePart(String t, int s, int i) {
                text = t;
                show = s;
                partIndex = i;
            }

            public String getC() { return text; }
            public int getShow() { return show; }
            public int getKi() { return partIndex; }
        }

        // 修改GlobalVariable.snObject，注意调用
        public static ArrayList<PositionItem> searchNoticeWords(String info) {
            // Returns one PositionItem per occurrence of each entry's "key", grouped by entry
            // rather than by position, and sets "showsn" to 1 on every entry that matched; it
            // never resets flags to 0. Starting at -klen makes the first indexOf begin at 0, and
            // each later search resumes after the previous match, so one key's occurrences never
            // overlap: key "aa" in "aaaa" gives starts 0 and 2. Occurrences of different keys can
            // overlap. If an entry lacks "key", the exception skips the reassignment and the
            // matches found so far are returned.
            ArrayList<PositionItem> returnArray = new ArrayList<PositionItem>();
            try {
                JSONArray temp = new JSONArray();
                for (int i = 0; i < GlobalVariable.snObject.length(); ++i) {
                    JSONObject obj = GlobalVariable.snObject.getJSONObject(i);
                    String key = obj.getString("key");
                    int klen = key.length();
                    int start = -klen;
                    do {
                        start = info.indexOf(key, start + klen);
                        if ( start >= 0 ) {
                            returnArray.add(new PositionItem(start, klen));
                            obj.put("showsn", 1);
                        }
                    } while (start >= 0);
                    temp.put(obj);
                }
                GlobalVariable.snObject = temp;
            } catch (Exception e) {}

            return returnArray;
        }

        /**
         * Concatenates the parts in list order and wraps each show==1 part in a fixed orange font
         * tag. Newlines anywhere in the result, including inside part text, then become <br/>.
         */
        public static String formartPart(ArrayList<NoticePart> wa) {
            String res = "";
            for (int i = 0; i < wa.size(); ++i) {
                NoticePart part = wa.get(i);
                if (part.getShow() == 1)
                    res = res + "<font color='#ff9759'>" + part.getC() + "</font>";
                else
                    res = res + part.getC();
            }
            return res.replace("\n", "<br/>");
        }

        // 敏感词高亮
        public static String doNoticeSplit(String target) {
            // Splits target into alternating plain and highlighted parts around the matches from
            // searchNoticeWords, which also sets the snObject flags, and renders the parts with
            // formartPart.
            ArrayList<SpecialNotice.NoticePart> waitArray = new ArrayList<SpecialNotice.NoticePart>();

            // This branch returns the text as a single plain part without calling
            // searchNoticeWords, so no flags change.
            if (target == "") {
                waitArray.add(new SpecialNotice.NoticePart(target, 0, 0));
                return formartPart(waitArray);
            }
            ArrayList<SpecialNotice.PositionItem> optArray = searchNoticeWords(target);
            // No match anywhere: the whole text becomes one plain part, so the only change is the
            // newline conversion.
            if (optArray.size() == 0) {
                waitArray.add(new SpecialNotice.NoticePart(target, 0, 0));
                return formartPart(waitArray);
            }

            // Exchange sort by start index, needed because matches arrive grouped by key. Starts
            // [7,2,5] become [2,7,5] after i=0 and [2,5,7] after i=1.
            for (int i = 0; i < optArray.size() - 1; ++i) {
                for (int j = i + 1; j < optArray.size(); ++j) {
                    if (optArray.get(j).getS() < optArray.get(i).getS())
                        Collections.swap(optArray, i, j);
                }
            }

            int pindex = 0;

            // The first match also emits the text before it. Each match then emits its highlighted
            // text followed by the gap up to the next match, or the tail after the last one. For
            // example, "abXYcdZe" with matches (2,2) and (6,1) yields "ab", "XY"*, "cd", "Z"*,
            // "e".
            for (int i = 0; i < optArray.size(); ++i) {
                if (i == 0) {
                    String str = target.substring(0, optArray.get(i).getS());
                    waitArray.add(new SpecialNotice.NoticePart(str, 0, pindex++));
                }

                int ls = optArray.get(i).getS();
                String str = target
                    .substring(ls, ls + optArray.get(i).getL());

                waitArray.add(new NoticePart(str, 1, pindex++));

                SpecialNotice.PositionItem leftNode = optArray.get(i);

                if (i == optArray.size() - 1) {
                    String rest = target
                        .substring(leftNode.getS() + leftNode.getL());
                    waitArray.add(new NoticePart(rest, 0, pindex++));
                } else {
                    // The substring end reduces to the next match's start, so touching matches
                    // give an empty gap. It requires that the next match not begin before this one
                    // ends.
                    int len = leftNode.getS() + leftNode.getL();
                    String rest = target.substring(len,
                        len + optArray.get(i + 1).getS() - leftNode.getS()
                            - leftNode.getL());
                    waitArray.add(new NoticePart(rest, 0, pindex++));
                }
            }

            return formartPart(waitArray);
        }

        /**
         * Sets "showsn" to 0 on every entry so that a following searchNoticeWords pass, and then
         * speciallyNotice, reflect only the new text. Any JSON error skips the reassignment of
         * snObject.
         */
        public static void initSpeciallyNotice() {
            try {
                JSONArray temp = new JSONArray();
                for (int i = 0; i < GlobalVariable.snObject.length(); ++i) {
                    JSONObject obj = GlobalVariable.snObject.getJSONObject(i);
                    obj.put("showsn", 0);
                    temp.put(obj);
                }
                GlobalVariable.snObject = temp;
            } catch (Exception e) {}
        }
    }

    /**
     * Removes contact snippets from text and collects them in infoList. Group1 keywords cut out
     * the span bounded by flags on both sides. Group2 and group3 keywords cut from the keyword
     * itself up to a right flag.
     */
    public static class AuxiliaryBody {
        private String newContent;
        /**
         * Keywords for splitGroup1, tried in array order against text that earlier keywords have
         * already shortened.
         */
        private String[] g_contact_keywords_group1 = {
            "电话：",
            "电话:",
            "拍卖平台管理",
            "看样咨询",
            "预约咨询",
            "房屋咨询",
            "技术咨询",
            "贷款咨询",
            "担保咨询",
            "联系人：",

            "辅助机构",
            "拍卖机构",
            "助拍机构",
            "拍卖联合机构",
            "本院已委托",
            "拍卖公司",
            "助拍公司",
            "拍卖联合公司",
            "咨询方式",
            "预约方式",
            "举报电话",
            "举报方式",
            "纪检电话",
            "置业担保"
        };
        /**
         * Used by onlyRightFlag with g2Right as its stop set.
         */
        private String[] g_contact_keywords_group2 = {
            "咨询竞拍流程"
        };
        /**
         * Used by onlyRightFlag with g3Right as its stop set.
         */
        private String[] g_contact_keywords_group3 = {
            "特别提示：竞买人需要贷款",
            "如有银行贷款需要的",
            "有意者请联系",
            "发送至手机号",
            "编辑短信发送至"
        };
        // 关键词后紧跟这些字时不作为联系信息处理
        private String[] spWord = {
            "。", "，", "；", "联", "与", "向", "的", "咨", "以", "通","实"
        };
        /**
         * Stop characters for group2 snippets; neither is a bracket, so the stop character stays
         * in the text.
         */
        private String[] g2Right = {

            "。",
            "\n"
        };

        /**
         * Stop characters for group3; a closing bracket is taken into the snippet, and the others
         * stay in the text.
         */
        private String[] g3Right = {
            "，",
            "。",
            "\n",
                "）",
                ")"
        };
        /**
         * The split helpers compare the matched entry against the bracket strings to decide
         * whether to keep the boundary; an index of 0 also serves as the default when no flag is
         * found.
         */
        private String[] leftFlags = { "。", "\n", "（", "(" };
        private String[] rightFlags = { "。", "\n", "）", ")" };

        /**
         * Unique snippets found by the last splitContactInfo call. The same list object is cleared
         * and returned on every call, so a list a caller kept from an earlier call changes too.
         */
        private ArrayList<String> infoList = new ArrayList<String>();

        AuxiliaryBody() {
        }

        public String getNewContent() {
            return newContent;
        }

        /**
         * For cities not in the hide list the content passes through unchanged and the list is
         * empty. Otherwise group1, group2 and group3 run in turn, each on the text the previous
         * step left, so a span already removed cannot match again. Read the stripped text through
         * getNewContent.
         */
        public ArrayList<String> splitContactInfo(String content, int city) {
            infoList.clear();
            if (!beHideCity(city)) {
                newContent = content;
                return infoList;
            }
            String s1 = splitGroup1(content);
            String s2 = onlyRightFlag(s1, g_contact_keywords_group2, g2Right);
            newContent = onlyRightFlag(s2, g_contact_keywords_group3, g3Right);

            return infoList;
        }

        /**
         * Appends each item of right that left does not already hold, modifying left in place and
         * returning it; duplicates already inside left remain.
         */
        public ArrayList<String> arrMerage(ArrayList<String> left, ArrayList<String> right) {
            for (int i = 0; i < right.size(); ++i) {
                String info = right.get(i);
                if (!beInfoInArr(left, info)) {
                    left.add(info);
                }
            }
            return left;
        }

        /**
         * Numbers the items from 1, one per line with a trailing newline, so ["a","b"] gives "1.
         * a\n2. b\n"; an empty list gives "".
         */
        public String arrToStringWithIndex(ArrayList<String> arr) {
            String res = "";
            for (int i = 0; i < arr.size(); ++i) {
                res = res + (i + 1) + ". " + arr.get(i) + "\n";
            }
            return res;
        }

        private String splitGroup1(String content) {
            if (content.equals("")) {
                return "";
            }

            int pos = 0;
            // A keyword leaves this loop only after indexOf fails, which resets pos to 0, so each
            // new keyword searches from the start of the current content.
            for (int i = 0; i < g_contact_keywords_group1.length; ++i) {
                String key_word = g_contact_keywords_group1[i];
                int klen = key_word.length();

                pos = content.indexOf(key_word, pos);

                if (pos == -1) {
                    pos = 0;
                    continue;
                }
                else {
                    // A keyword directly followed by an spWord character is not contact text. The
                    // search moves past it and retries the same keyword. A keyword ending the
                    // content has no character after it and counts as contact text.
                    if (posInArray(spWord, content.substring(pos + klen, Math.min(pos + klen + 1, content.length()))) != -1) {
                        pos += klen;
                        i -= 1;
                        continue;
                    }
                }

                // The scan begins one character past the keyword, so the character directly after
                // it is never a right boundary.
                int end = pos + klen + 1;

                // 向左检索
                int choiceLf = -1, choiceRg = -1;
                // Scans left from the character before the keyword. With no flag, pos is set to -1
                // and choiceLf to 0 (a non-bracket), and the pos++ below moves the start to 0.
                pos -= 1;
                while(pos >= 0) {
                    choiceLf = posInArray(leftFlags, content.substring(pos, pos + 1));
                    if (choiceLf != -1)
                        break;
                    --pos;
                }
                if (choiceLf == -1) {
                    pos = -1;
                    choiceLf = 0;
                }

                // 向右检索
                while (end < content.length()) {
                    choiceRg = posInArray(rightFlags, content.substring(end, end + 1));
                    if (choiceRg != -1) {
                        break;
                    }
                    ++end;
                }
                // With no right flag the span runs to the end: end-- and end += 1 cancel, leaving
                // content.length().
                if (choiceRg == -1) {
                    choiceRg = 0;
                    end = content.length();
                }

                // 左边界不是括号时不保留
                if (!leftFlags[choiceLf].equals("（") && !leftFlags[choiceLf].equals("(")) {
                    pos++;
                }

                // 右边界不是括号时不保留
                if (!rightFlags[choiceRg].equals("）") && !rightFlags[choiceRg].equals(")")) {
                    end--;
                }

                // 获取这部分信息并加入列表
                end += 1;
                // Whitespace is removed only from the stored snippet, which is also the form
                // compared for duplicates; the span cut from the content keeps its whitespace.
                String sub = content.substring(pos, end).replaceAll("\\s+","");
                if (!beInfoInArr(infoList, sub)) {
                    infoList.add(sub);
                }

                content = content.substring(0, pos) + content.substring(end);

                // Retries the same keyword, searching from one past where the removed span began.
                i -= 1;
                pos += 1;
            }

            return content;
        }

        /**
         * Same loop as splitGroup1 without the left scan: the snippet starts at the keyword and
         * ends at the first right_flag after the character that follows it.
         */
        private String onlyRightFlag(String content, String[] reg_array, String[] right_flag) {
            if (content.equals("")) {
                return "";
            }

            int pos = 0;
            for (int i = 0; i < reg_array.length; ++i) {
                String key_word = reg_array[i];
                int klen = key_word.length();

                pos = content.indexOf(key_word, pos);
                if (pos == -1) {
                    pos = 0;
                    continue;
                }
                else {
                    if (posInArray(spWord, content.substring(pos + klen, Math.min(pos + klen + 1, content.length()))) != -1) {
                        pos += klen;
                        i -= 1;
                        continue;
                    }
                }

                int choiceRg = -1;

                int end = pos + klen + 1;
                while (end < content.length()) {
                    choiceRg = posInArray(right_flag, content.substring(end, end + 1));
                    if (choiceRg != -1) {
                        break;
                    }
                    ++end;
                }
                if (choiceRg == -1) {
                    choiceRg = 0;
                    end = content.length();
                }

                // 右边界不是括号时不保留
                if (!right_flag[choiceRg].equals("）") && !right_flag[choiceRg].equals(")")) {
                    end--;
                }

                // 获取这部分信息并加入列表
                end += 1;
                String sub = content.substring(pos, end).replaceAll("\\s+","");
                if (!beInfoInArr(infoList, sub)) {
                    infoList.add(sub);
                }

                content = content.substring(0, pos) + content.substring(end);

                i -= 1;
                pos += 1;
            }

            return content;
        }

        /**
         * Returns the index of the first element equal to item, or -1. An empty item, as produced
         * when a keyword ends the content, matches nothing.
         */
        private int posInArray(String[] arr, String item) {
            for (int i = 0; i < arr.length; ++i) {
                if (arr[i].equals(item)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Linear equality check used to keep infoList and merged lists free of duplicates.
         */
        private boolean beInfoInArr(ArrayList<String> arr, String item) {
            for (int i = 0; i < arr.size(); ++i) {
                if (arr.get(i).equals(item))
                    return true;
            }
            return false;
        }
    }

    /**
     * Returns the first entry when every entry in GlobalVariable.focurCityList has the same
     * getiCity(), and null otherwise. Cities [5,5] give the first item, [5,6] give null, and an
     * empty list gives null.
     */
    public static focur_existed_item getOnlyFocusOneCity() {
        focur_existed_item temp = null;
        for (int i = 0; i < GlobalVariable.focurCityList.size(); i++) {
            focur_existed_item item = GlobalVariable.focurCityList.get(i);
            if (temp == null) temp = item;
            else {
                if (item.getiCity() != temp.getiCity()) {
                    temp = null;
                    break;
                }
            }
        }

        return temp;
    }

    /**
     * Encodes as PNG, which is lossless, so the quality argument has no effect on the pixels.
     * Recycling happens after compress has written the bytes, and the bitmap must not be used
     * afterwards when needRecycle is true.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The body is read only on HTTP 200. For any other status, or on an exception, inStream stays
     * null, and inputStreamToByte catches the resulting error and returns null.
     */
    public static byte[] getHtmlByteArray(final String url) {
        URL htmlUrl = null;
        InputStream inStream = null;
        try {
            htmlUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) htmlUrl.openConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inStream = connection.getInputStream();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return inputStreamToByte(inStream);
    }

    /**
     * Copies one byte at a time until end of stream. Any exception, including a null stream,
     * prints a stack trace and returns null.
     */
    public static byte[] inputStreamToByte(InputStream is) {
        try{
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            int ch;
            while ((ch = is.read()) != -1) {
                bytestream.write(ch);
            }
            byte imgdata[] = bytestream.toByteArray();
            bytestream.close();
            return imgdata;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * len -1 means the whole file. The method returns exactly len bytes starting at offset, or
     * null when the path is null, the file is missing, or the range is invalid. For a 100-byte
     * file, offset 90 with len 20 gives 110 > 100, so it returns null.
     */
    public static byte[] readFromFile(String filePath, int offset, int len) {
        if (filePath == null) {
            return null;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            Log.i(TAG, "readFromFile: file not found");
            return null;
        }

        if (len == -1) {
            len = (int) file.length();
        }

        Log.d(TAG, "readFromFile : offset = " + offset + " len = " + len + " offset + len = " + (offset + len));

        if(offset < 0){
            Log.e(TAG, "readFromFile invalid offset:" + offset);
            return null;
        }
        if(len <= 0 ){
            Log.e(TAG, "readFromFile invalid len:" + len);
            return null;
        }
        if(offset + len > (int)file.length() ){
            Log.e(TAG, "readFromFile invalid file len:" + file.length());
            return null;
        }

        byte[] b = null;
        try {
            RandomAccessFile in = new RandomAccessFile(filePath, "r");
            b = new byte[len]; //这里一次读len个字节
            in.seek(offset);
            in.readFully(b);
            in.close();

        } catch (Exception e) {
            Log.e(TAG, "readFromFile : errMsg = " + e.getMessage());
            e.printStackTrace();
        }
        return b;
    }

    /**
     * First decodes only the bounds, then decodes with a sample size and scales to the requested
     * box. With crop set, the smaller ratio is used so the image covers the box before a centred
     * cut; without it, the larger ratio makes the image fit inside the box. Any exception returns
     * null.
     */
    public static Bitmap extractThumbNail(final String path, final int height, final int width, final boolean crop) {
        if (path == null || path.equals("") || height <= 0 || width <= 0) {
            Log.e(TAG, "extractThumbNail : data is invalid!");
            return null;
        }
        // Get bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();

        try {
            // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight.
            options.inJustDecodeBounds = true;
            Bitmap tempBitmap = BitmapFactory.decodeFile(path, options);
            if (tempBitmap != null) {
                tempBitmap.recycle();
                tempBitmap = null;
            }

            Log.d(TAG, "extractThumbNail: round=" + width + "x" + height
                + ", crop=" + crop);
            final double beY = options.outHeight * 1.0 / height;
            final double beX = options.outWidth * 1.0 / width;
            Log.d(TAG, "extractThumbNail: extract beX = " + beX + ", beY = " + beY);
            // The cast truncates. For a 4000x3000 image in a 400x400 box, beY is 7.5 and beX is
            // 10, so crop gives a sample of 7 and no crop gives 10.
            options.inSampleSize = (int) (crop ? (beY > beX ? beX : beY) : (beY < beX ? beX : beY));
            if (options.inSampleSize <= 1) {
                options.inSampleSize = 1;
            }


            // NOTE: out of memory error
            while (options.outHeight * options.outWidth / options.inSampleSize > MAX_DECODE_PICTURE_SIZE) {
                options.inSampleSize++;
            }

            int newHeight = height;
            int newWidth = width;
            // Keeps the source aspect ratio along the axis that was not chosen. With crop, beY <
            // beX gives a width of 400*4000/3000 = 533, so the image is 533x400; without crop it
            // is 400x300.
            if (crop) {
                if (beY > beX) {
                    newHeight = (int) (newWidth * 1.0 * options.outHeight / options.outWidth);
                } else {
                    newWidth = (int) (newHeight * 1.0 * options.outWidth / options.outHeight);
                }
            }
            else {
                if (beY < beX) {
                    newHeight = (int) (newWidth * 1.0 * options.outHeight / options.outWidth);
                } else {
                    newWidth = (int) (newHeight * 1.0 * options.outWidth / options.outHeight);
                }
            }

            options.inJustDecodeBounds = false;
            Log.i(TAG, "bitmap required size=" + newWidth + "x" + newHeight
                + ", orig=" + options.outWidth + "x" + options.outHeight
                + ", sample=" + options.inSampleSize);

            Bitmap bm = BitmapFactory.decodeFile(path, options);
            if (bm == null) {
                Log.e(TAG, "bitmap decode failed");
                return null;
            }

            Log.i(TAG, "bitmap decoded size=" + bm.getWidth() + "x"
                + bm.getHeight());
            final Bitmap scale = Bitmap.createScaledBitmap(bm, newWidth,
                newHeight, true);
            if (scale != null) {
                bm.recycle();
                bm = scale;
            }

            // Takes a centred window of the requested size; >>1 halves the overflow, so the
            // 533x400 image is cut at x=66, y=0.
            if (crop) {
                final Bitmap cropped = Bitmap.createBitmap(bm,
                    (bm.getWidth() - width) >> 1,
                    (bm.getHeight() - height) >> 1, width, height);
                if (cropped == null) {
                    return bm;
                }

                bm.recycle();
                bm = cropped;
                Log.i(TAG, "bitmap croped size=" + bm.getWidth() + "x"
                    + bm.getHeight());
            }
            return bm;

        } catch (Exception e) {
            Log.e(TAG, "decode bitmap failed: " + e.getMessage());
        }
        return null;
    }

    // 编码电话
    public static String enCodePhone(String phone) {
        // Wraps the phone in a random prefix from 1000 to 5998 and a random suffix from 7000 to
        // 9998 (nextInt's upper bound is exclusive), then maps each digit d to tb[d]. Prefix 1234,
        // phone "56" and suffix 7001 give "BCDEFabAAB". The phone must contain only digits, or
        // parseInt throws.
        if (Objects.equals(phone, ""))
            return "";
        // Both variables refer to the same current-thread generator; the two names only mark
        // prefix and suffix.
        ThreadLocalRandom random_prefix = ThreadLocalRandom.current();
        ThreadLocalRandom random_postfix = ThreadLocalRandom.current();
        phone = random_prefix.nextInt(1000, 5999) + phone + random_postfix.nextInt(7000, 9999);

        String pstr = "";

        final String[] tb = {"A", "B", "C", "D", "E", "F", "a", "b", "c", "d"};
        for (int i = 0; i < phone.length(); ++i) {
            pstr += tb[Integer.parseInt(phone.substring(i, i + 1))];
        }

        return pstr;
    }

    /**
     * A null, empty or non-numeric string yields defaultValue.
     */
    public static int parseInt(String str, int defaultValue) {
       try {
           if (str != null && str.length() > 0) {
               return Integer.parseInt(str);
           }
        } catch (Exception e) {
       }
        return defaultValue;
    }

    /**
     * Copies each item into a JSON object with cityId and countyId, sorts by cityId and then by
     * countyId within each city, and keeps only countyId when it is nonzero and only cityId
     * otherwise. For example, (2,0), (1,15), (2,21) become
     * [{"countyId":15},{"cityId":2},{"countyId":21}]. An empty list or any JSON error yields "[]".
     */
    static String formatFocurList(ArrayList<focur_existed_item> arr) {
        try {
            // 0.1 获取长度
            int len = arr.size();
            if (len < 1) return "[]";

            JSONObject obj[] = new JSONObject[len];

            // 0.2 深拷贝
            int index = 0;
            for (focur_existed_item item : arr) {
                JSONObject temp = new JSONObject();
                temp.put("cityId", item.getiCity());
                temp.put("countyId", item.getiCounty());
                obj[index++] = temp;
            }

            // 1.1 只有一项没必要操作
            if (len == 1) {
                JSONArray res = new JSONArray();
                if (obj[0].getInt("countyId") == 0)
                    obj[0].remove("countyId");
                else
                    obj[0].remove("cityId");

                res.put(obj[0]);

                return res.toString();
            }

            // 1.2 把obj按cityId升序排序
            for (int i = 0; i < len - 1; ++i) {
                for (int j = i + 1; j < len; ++j) {
                    if (obj[i].getInt("cityId") > obj[j].getInt("cityId")) {
                        // The swap goes through a copy rebuilt from JSON text. The result is the
                        // same as swapping the references, since both fields are ints.
                        JSONObject tobj = new JSONObject(obj[i].toString());
                        obj[i] = obj[j];
                        obj[j] = tobj;
                    }
                }
            }

            // 2.1 把obj相同cityId为一组排序；排序的结果是countryId为0的放前面
            int i = 0, j;
            while (i < len - 1) {
                // Finds the end j of the run of entries sharing obj[i]'s cityId. j is always at
                // least i+1, so the run is sorted by countyId over [i, j). A final lone entry
                // needs no sort, which is why the loop stops at len - 1.
                for (j = i+1; j < len && obj[j].getInt("cityId") == obj[i].getInt("cityId"); ++j);
                if (i < j) {
                    int k;
                    for (k = i; k < j - 1; ++k) {
                        for (int p = k+1; p < j; ++p) {
                            if (obj[k].getInt("countyId") > obj[p].getInt("countyId")) {
                                JSONObject tobj = new JSONObject(obj[k].toString());
                                obj[k] = obj[p];
                                obj[p] = tobj;
                            }
                        }
                    }
                }
                i = j;
            }

            // 构建资源列表
            JSONArray res = new JSONArray();

            for (i = 0; i < len; ++i) {
                JSONObject temp = obj[i];

                if (temp.getInt("countyId") == 0)
                    temp.remove("countyId");
                else
                    temp.remove("cityId");

                res.put(temp);
            }

            return res.toString();
        }catch (Exception e) {

        }

        // 解析失败返回空列表
        return "[]";
    }

    /**
     * An empty community gives the building name alone; otherwise the community is shown in square
     * brackets before it.
     */
    public String houseTitleStr(String communityName, String buildingName) {
        if (communityName.equals("")) return buildingName;
        return "[" + communityName + "] " + buildingName;
    }

    /**
     * Status codes 1 and 3 have their own labels; every other code falls to the default label.
     */
    public String priceFlagStr(int statusCode) {
        switch (statusCode){
            case 1 : return "当前价:";
            case 3 : return "成交价:";
            default:return "起拍价:";
        }
    }

    /**
     * Codes 1 and 3 show currentPrice and all others show startPrice, both with one decimal, so
     * 120.0 becomes "120.0万".
     */
    public String priceValueStr(int statusCode, double currentPrice, double startPrice) {
        if (statusCode == 1 || statusCode == 3)
            return String.format("%.1f万", currentPrice);
        else
            return String.format("%.1f万", startPrice);
    }

    /**
     * Codes below 3 show area; 3 and above show the number of competing bidders.
     */
    public String ppLeftStr(int statusCode, double bArea, int competePersons) {
        if (statusCode < 3) {
            return String.format("面积：%.1f㎡", bArea);
        }
        return String.format("竞拍人：%d人", competePersons);
    }

    /**
     * Same split as ppLeftStr: unit price below 3, bid count from 3 up.
     */
    public String ppRightStr(int statusCode, double unitPrice, int callTimes) {
        if (statusCode < 3) {
            return String.format("单价：%.1f万/㎡", unitPrice);
        }
        return String.format("总出价：%d次", callTimes);
    }


    /**
     * Code 2 formats startTime and every other code formats endTime. The character class splits on
     * any single whitespace, '+', '|', '/' or ':', so "yyyy/MM/dd HH:mm" gives five fields: month
     * and day lose leading zeros through parseInt, while hour and minute stay as text. The time is
     * parsed before the switch, so a malformed time throws even for codes that return "".
     */
    public String timeInfoStr(int statusCode, String startTime, String endTime) {
        String tn;
        if (statusCode==2)
            tn=startTime;
        else
            tn=endTime;
        String[] times = tn.split("[\\s+|/|:]");
        String timeDesc = String.format("%d月%d日%s:%s",Integer.parseInt(times[1]),Integer.parseInt(times[2]),
                times[3], times[4]);
        switch (statusCode) {
            case 1:
                return "预计"+timeDesc+"结束";
            case 2:
                return "预计"+timeDesc+"开拍";
            case 3:
                return "于"+ timeDesc+"成交";
            case 4:
                return "于"+ timeDesc+"暂缓";
            case 5:
                return "于"+ timeDesc+"中止";
            case 6:
                return "于"+ timeDesc+"流拍";
            case 7:
                return "于"+ timeDesc+"撤拍";
            default:
                return "";
        }
    }

    /**
     * Code 3 shows the rate on a second line with a percent sign; codes 4 to 7 give fixed labels;
     * any other code gives "".
     */
    public String yjlStatusStr(int statusCode, int yijialv) {
        switch (statusCode) {
            case 3: {
                return "溢价率\n" + yijialv + "%";
            }
            case 4:
                return "已暂缓";
            case 5:
                return "已中止";
            case 6:
                return "已流拍";
            case 7:
                return "已撤拍";
        }
        return "";
    }

    /**
     * Values 1 and 2 map to a short or long label chosen by needShort; any other value gives
     * "N/A".
     */
    public String puchaseStr(int purchaseLimit, boolean needShort) {
        if (purchaseLimit==1)
            return (needShort)?"限购":"是";
        else if (purchaseLimit==2)
            return (needShort)?"不限购":"否";
        return "N/A";
    }

    public String taxbyStr(int taxesBy) {
        switch (taxesBy) {
            case 1:{ return "全包"; }
            case 2:{ return "各付"; }
            case 3:{ return "描述矛盾"; }
            default:{ return "N/A"; }
        }
    }

    /**
     * Maps one listing object to a house_list_item. Any missing key or type mismatch prints a
     * stack trace and returns null. The ccode flag is true only when ccode splits into exactly
     * three parts and the third is "1". A discount of 0 prints as "0.0", so it becomes "-- 折",
     * while 8.5 becomes "8.5折".
     */
    public house_list_item hliJson(JSONObject obj) {
        house_list_item res = null;

        try {
            int statusCode = obj.getInt("statusCode");

            final String[] lcode = obj.getString("ccode").split("-");
            String discountStr = "" + obj.getDouble("discountRate");
            if (discountStr.equals("0") || discountStr.equals("0.0"))
                discountStr = "-- ";

            res = new house_list_item(
                obj.getString("fzID"),
                obj.getString("thumb"),                 //房屋图片

                discountStr + "折",                     //折扣
                puchaseStr(obj.getInt("puchaseLimit"), true),
                obj.getString("taxesName"),
                obj.getString("bTypeName"),
                obj.getString("LoanText"),
                obj.getString("countyName"),
                lcode.length == 3&&lcode[2].equals("1"),
                obj.getInt("bemetro")==1,
                houseTitleStr(obj.getString("communityName"), obj.getString("buildingName")),
                priceFlagStr(statusCode),
                priceValueStr(statusCode, obj.getDouble("currentPrice"), obj.getDouble("startPrice")),
                yjlStatusStr(statusCode, (!obj.getString("yijialv").equals("null"))?obj.getInt("yijialv"):0),
                ppLeftStr(statusCode, obj.getDouble("areaSize"), obj.getInt("competePersons")),
                ppRightStr(statusCode, obj.getDouble("unitPrice"), obj.getInt("callTimes")),
                timeInfoStr(statusCode, obj.getString("startTime"), obj.getString("endTime")),
                statusCode,                              //状态码
                obj.getInt("buildingType"),
                obj.getInt("canLoan")                       //是否能贷
            );

        }catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Header row marked by GlobalVariable.hGroupTitleFlag, carrying titleContent in the slot
     * hliJson fills with the house title; every other field is blank, false or 0.
     */
    public house_list_item getGroupTitleItem(final String titleContent) {
        return new house_list_item(GlobalVariable.hGroupTitleFlag, "", "",
            "", "", "", "", "", false, false,
            titleContent, "", "", "", "", "",
            "", 0,0,0);
    }

    /**
     * Text without both '/' and ':' is returned as is. Otherwise "yyyy/MM/dd HH:mm" turns into
     * month, day and the time text followed by a fixed suffix. The date and time must be separated
     * by a space, or terms[1] throws.
     */
    public String foramtSeeHouseTime(String rawTime) {
        if (rawTime.indexOf("/") == -1 || rawTime.indexOf(":") == -1) {
            return rawTime;
        }

        String[] terms = rawTime.split(" ");
        String[] terms1 = terms[0].split("/");
        return Integer.parseInt(terms1[1]) + "月"
                + Integer.parseInt(terms1[2]) + "日"
                + terms[1] + "现场看样";
    }

    public String deltaDay(int day) {
        SimpleDateFormat myFmt = new SimpleDateFormat("yyyy/MM/dd");
        // Offsets the current time by whole days in milliseconds and formats it in the default
        // time zone; the L on the last factor makes the final product a long, and a negative day
        // goes backwards.
        return myFmt.format(new Date(new Date().getTime()+day*24*60*60*1000L));
    }

    /**
     * Day of the month, 1 to 31, in the default time zone.
     */
    public static int todayNum() {
        SimpleDateFormat myFmt = new SimpleDateFormat("yyyy/MM/dd");
        String newTime = myFmt.format(new Date().getTime());
        String[] clock = newTime.split("/");
        return  Integer.parseInt(clock[2]);
    }

    /**
     * Linear membership test against GlobalVariable.g_contact_citys; splitContactInfo uses it to
     * decide whether to strip contacts.
     */
    public static boolean beHideCity(int city) {
        for (int i = 0; i < GlobalVariable.g_contact_citys.length; ++i) {
            if (city==GlobalVariable.g_contact_citys[i])
                return true;
        }
        return false;
    }

    /**
     * Builds a numbered list, one line per snObject entry whose "showsn" is 1, as set by
     * searchNoticeWords; an entry that fails to parse is skipped on its own. When bnotice is 3,
     * taxesByDef is appended with the next number, so two flagged entries give "1. …\n2. …\n3. …".
     */
    public String speciallyNotice(int bnotice) {
        int allNum = GlobalVariable.snObject.length();
        String notice="";
        int conten=1;
        for (int i = 0; i < allNum; ++i) {
            try {
                JSONObject obj = GlobalVariable.snObject.getJSONObject(i);
                if (obj.getInt("showsn") == 1) {
                    if (!notice.equals(""))  notice+="\n";
                    notice+=conten+". "+ obj.getString("desc");

                    conten+=1;
                }
            } catch (Exception e) {
            }
        }

        if (bnotice == 3) {

            if (!notice.equals(""))  notice+="\n";
            notice+=conten+". "+ GlobalVariable.taxesByDef;
        }

        return notice;
    }

    // 把dp转换成px
    public static int dp2px(Context context, int dp)
    {
        // Adding 0.5 before the int cast rounds positive values to nearest: 10dp at density 2.75
        // is 27.5, which becomes 28px.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Returns versionName when isVersionName is true and packageName when it is false; if the
     * lookup throws, the method returns "0.0.0".
     */
    public static String getAPPInfo(Context context, boolean isVersionName) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionCode = "0.0.0";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return (!isVersionName) ? packageInfo.packageName : packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static void exitApp(Context context) {

        // Kills every listed process except this one, then this process last, because nothing
        // after that call runs.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessesList = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            appProcessesList = am.getRunningAppProcesses();
        }
        for (ActivityManager.RunningAppProcessInfo info : appProcessesList) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
                if (info.pid != Process.myPid()) {
                    Process.killProcess(info.pid);
                }
            }
        }

        Process.killProcess(Process.myPid());

    }
}
