/*
 * Repairs unbalanced HTML by inserting missing closing tags. formatHtml scans every tag into an
 * HtmlLabel and pairs opening and closing tags using a stack of open tags. When a closing tag
 * arrives early, it attaches an HtmlPatch holding the missing closing tag to it. It then rebuilds
 * the text from the tag positions with each patch inserted, writes the result to a file and
 * returns it.
 */
package com.lanvatia.cube.util;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlParser {
    final static String TAG = "HtmlParser";

    public HtmlParser() {
    }

    public static String formatHtml(String source) {
        if (source != null) {
            // Anything before the first <html> is dropped, so parsing starts at the document root.
            if (!source.startsWith("<html>") && source.contains("<html>"))
                source = source.substring(source.indexOf("<html>"));
            // Matches any angle-bracketed token, opening or closing, including comments and
            // doctype; isHead is true for every tag that does not start with "</".
            Pattern pattern = Pattern.compile("<[/]?[^>]+>");
            Matcher matcher = pattern.matcher(source);
            List<HtmlLabel> list = new ArrayList<HtmlLabel>();
            // headList works as a stack of opening tags still waiting for their closing tag, with
            // the innermost one last.
            List<HtmlLabel> headList = new ArrayList<HtmlLabel>();
            while (matcher.find()) {
                HtmlLabel htmlLabel = new HtmlLabel(matcher.start(), matcher.end(), matcher.group(), !matcher.group().startsWith("</"));
                list.add(htmlLabel);
                Log.d(TAG, htmlLabel.toString());
            }
            Log.d(TAG, "配对前：" + list.size());
            for (HtmlLabel htmlLabel : list) {
                if (htmlLabel.isHead) {
                    Log.e(TAG, "头标签：" + htmlLabel.getLabel());
                    // Doctype, comments, self-closing and void tags have no closing tag to pair with.
                    if (!htmlLabel.getLabel().matches("(?is)<(!|(area|base|br|col|embed|hr|img|input|link|meta|param|source|track|wbr)\\b).*|.*/>"))
                        headList.add(htmlLabel);
                } else {
                    Log.e(TAG, "尾标签：" + htmlLabel.getLabel());
                    // A closing tag with no open tag left is skipped and gets neither a partner
                    // nor a patch.
                    if (headList.isEmpty())
                        continue;
                    int headPos = headList.size() - 1;
                    HtmlLabel headHtmlLabel = headList.get(headPos);
                    Log.d(TAG, "headHtmlLabel:" + headHtmlLabel.getLabel() + " footHtmlLabel:" + htmlLabel.getLabel());
                    // Tag names are compared without attributes: "<div class=a>" becomes "div",
                    // and "</div>" becomes "div".
                    String headLabel = headHtmlLabel.getLabel().split("\\s+")[0].replaceAll("[</>]+", "");
                    String footLabel = htmlLabel.getLabel().replaceAll("[</>]+", "");
                    Log.d(TAG, "headLabel:" + headLabel + " footLabel:" + footLabel);
                    if (headLabel.equals(footLabel)) {
                        headHtmlLabel.setPartner(htmlLabel);
                        headList.remove(headHtmlLabel);
                        Log.d(TAG, "头尾配对成功");
                    } else {
                        Log.d(TAG, "头尾配对失败 " + source.substring(headHtmlLabel.from, htmlLabel.from));
                        // On a mismatch the innermost open tag is treated as unclosed, so its
                        // closing tag is patched in before this one. For "<div><p>x</div>", at
                        // </div> the top of the stack is p, so "</p>" is attached to </div>, p is
                        // popped, and div then pairs with </div>.
                        HtmlPatch htmlPatch = new HtmlPatch(htmlLabel.from - 1, "</" + headLabel + ">");
                        htmlLabel.setHtmlPatch(htmlPatch);
                        headList.remove(headHtmlLabel);
                        headPos = headList.size() - 1;
                        if (headPos >= 0)
                            headHtmlLabel = headList.get(headPos);
                        // Only one level is repaired per closing tag. If the next open tag does
                        // not match either, it stays on the stack and this closing tag stays
                        // unpaired.
                        if (headPos >= 0 && headHtmlLabel.getLabel().split("\\s+")[0].replaceAll("[</>]+", "").equals(footLabel)) {
                            headHtmlLabel.setPartner(htmlLabel);
                            headList.remove(headHtmlLabel);
                            Log.d(TAG, "二次匹配成功");
                        } else {
                            Log.d(TAG, "二次匹配失败");
                        }
                    }
                    Log.i(TAG, "移除头标签：" + headHtmlLabel.getLabel() + " 下一个头标签是：" + (!headList.isEmpty() ? headList.get(headList.size() - 1).getLabel() : "无"));
                }
            }
            Log.d(TAG, "配对后：" + list.size() + " 头标签剩余项：" + headList.size());

            // These counts of unpaired opening tags and patched closing tags are only logged and
            // do not change the result.
            int count1 = 0;
            int count2 = 0;
            for (HtmlLabel htmlLabel : list) {
                if (htmlLabel.isHead) {
                    if (htmlLabel.partner == null) {
                        count1++;
                        Log.e(TAG, "未配对头元素：" + htmlLabel);
                    }
                    continue;
                }
                if (htmlLabel.htmlPatch != null) {
                    count2++;
                    Log.e(TAG, "带补丁尾元素：" + htmlLabel);
                }
            }
            Log.d(TAG, "count1:" + count1 + " count2:" + count2);
            StringBuilder stringBuilder = new StringBuilder();
            // Each step copies the source from one tag's start to the next tag's start, then adds
            // the next tag's patch if it has one. A patch therefore lands directly in front of the
            // closing tag that carries it, giving "<div><p>x</p></div>" for the example above.
            for (int i = 0; i < list.size(); i++) {
                HtmlLabel htmlLabel1 = list.get(i);
                HtmlLabel htmlLabel2 = null;
                if (i != list.size() - 1)
                    htmlLabel2 = list.get(i + 1);
                if (htmlLabel2 != null) {
                    String tmp = source.substring(htmlLabel1.getFrom(), htmlLabel2.getFrom());
                    stringBuilder.append(tmp);
                    Log.d(TAG, "原文：" + tmp);
                    if (htmlLabel2.getHtmlPatch() != null) {
                        tmp = htmlLabel2.getHtmlPatch().getPatcher();
                        stringBuilder.append(tmp);
                        Log.d(TAG, "补丁：" + tmp);
                    }
                } else {
                    // The last tag contributes only its own text, so text after the final tag,
                    // like text before the first, is not copied; with no tags at all the result is
                    // empty.
                    stringBuilder.append(source.substring(htmlLabel1.getFrom(), htmlLabel1.getTo()));
                    Log.d(TAG, "结尾：" + source.substring(htmlLabel1.getFrom(), htmlLabel1.getTo()));
                }
            }
            String result = stringBuilder.toString();
            // A write failure is only printed, and the rebuilt string is returned either way.
            try {
                OutputStream os = new FileOutputStream("mnt/sdcard/html2.txt");
                try {
                    os.write(result.getBytes());
                    os.flush();
                } finally {
                    os.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        // A null source is returned unchanged.
        return source;
    }

    /**
     * One scanned tag: its [from, to) range in the source, its raw text, and whether it opens. An
     * opening tag may hold its matched closing partner, and a closing tag may hold a patch to
     * insert before it.
     */
    static class HtmlLabel {
        private int from;
        private int to;
        private String label;
        private boolean isHead;
        private HtmlPatch htmlPatch;
        private boolean isCouple;
        private HtmlLabel partner;

        public int getFrom() {
            return from;
        }

        public void setFrom(int from) {
            this.from = from;
        }

        public int getTo() {
            return to;
        }

        public void setTo(int to) {
            this.to = to;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public boolean isHead() {
            return isHead;
        }

        public void setHead(boolean isHead) {
            this.isHead = isHead;
        }

        public boolean isCouple() {
            return isCouple;
        }

        public void setCouple(boolean isCouple) {
            this.isCouple = isCouple;
        }

        public HtmlLabel getPartner() {
            return partner;
        }

        public void setPartner(HtmlLabel partner) {
            // isCouple is kept in step with partner, so passing null clears it.
            setCouple(partner != null);
            this.partner = partner;
        }

        public void setHtmlPatch(HtmlPatch htmlPatch) {
            this.htmlPatch = htmlPatch;
        }

        public HtmlPatch getHtmlPatch() {
            return htmlPatch;
        }

        public HtmlLabel() {
            super();
        }

        public HtmlLabel(int from, int to, String label, boolean isHead) {
            setFrom(from);
            setTo(to);
            setLabel(label);
            setHead(isHead);
        }

        @Override
        public String toString() {
            return label + "[" + from + ", " + to + "]" + " " + isHead + " " + isCouple;
        }
    }

    /**
     * Holds the closing-tag text to insert and a position one before the closing tag's start; the
     * rebuild in formatHtml uses only the text.
     */
    static class HtmlPatch {
        private int position;
        private String patcher;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public String getPatcher() {
            return patcher;
        }

        public void setPatcher(String patcher) {
            this.patcher = patcher;
        }

        public HtmlPatch(int position, String patcher) {
            setPosition(position);
            setPatcher(patcher);
        }

        @Override
        public String toString() {
            return patcher + "[" + position + "]";
        }
    }
}
