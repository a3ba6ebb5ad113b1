package com.belnevik.sdk.kpay.poll;

public class TextExtractor {

    /**
     * 截取 source 中 start 之后、end 之前的文本; end 为 null 时截取到末尾
     *
     * @param source string
     * @param start  string
     * @param end    string
     * @return 截取结果; source 或 start 为 null 时返回空串, 截取出错时返回 source
     */
    public static String extractBetween(String source, String start, String end) {
        if (source == null || start == null) {
            return "";
        }
        // Example: source "a=1&b=2", start "a=" and end "&" give beginIndex 2 and the result "1".
        int startIndex = source.indexOf(start);
        if (startIndex < 0) {
            return source;
        }
        int beginIndex = startIndex + start.length();
        String extraction = source;
        try {
            if (end != null) {
                extraction = source.substring(beginIndex, source.indexOf(end, beginIndex));
            } else {
                extraction = source.substring(beginIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extraction;
    }
}
